package o0;

import M.Q_2;

import n0.k_2;

/** Stand-in for the Flutter engine's method-call handler. */
public interface n_2 {
    void l(Q_2 call, k_2 result);
}

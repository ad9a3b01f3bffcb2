package h;

import android.graphics.Typeface;

/** Stand-in for androidx.core's font callback, which ResultPoster's caller hands in. */
public interface s_2 {
    void b(Typeface typeface);
}

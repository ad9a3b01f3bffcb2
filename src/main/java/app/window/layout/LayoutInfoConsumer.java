package app.window.layout;

import androidx.window.extensions.layout.WindowLayoutInfo;

import core.UnitValue;
import functions.SingleArgFunction;
import runtime.BoundFunctionReference;
import runtime.Checks;

/**
 * Adapts a bound reference into a one-argument function. The receiver must be a
 * LayoutInfoDispatcher, or the cast in apply fails.
 */
public final class LayoutInfoConsumer extends BoundFunctionReference implements SingleArgFunction {
    public LayoutInfoConsumer(int arity, Object receiver, Class owner, String name, String signature, int flags, int syntheticFlags) {
        super(arity, receiver, owner, name, signature, flags, syntheticFlags);
    }

    @Override
    public final Object apply(Object obj) {
        WindowLayoutInfo info = (WindowLayoutInfo) obj;
        // A null layout info fails here, before dispatch is reached.
        Checks.requireNonNullParam(info, "p0");
        ((LayoutInfoDispatcher) this.receiver).dispatch(info);
        return UnitValue.INSTANCE;
    }
}

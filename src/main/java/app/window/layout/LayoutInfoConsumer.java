/*
 * Wraps a Kotlin function reference so that each WindowLayoutInfo it receives is passed to
 * dispatch on the bound receiver.
 */
package app.window.layout;

import androidx.window.extensions.layout.WindowLayoutInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class LayoutInfoConsumer extends FunctionReferenceImpl implements Function1 {
    public LayoutInfoConsumer(int arity, Object receiver, Class owner, String name, String signature, int flags, int syntheticFlags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object obj) {
        WindowLayoutInfo info = (WindowLayoutInfo) obj;
        Intrinsics.checkNotNullParameter(info, "p0");
        ((LayoutInfoDispatcher) this.receiver).dispatch(info);
        return Unit.INSTANCE;
    }
}

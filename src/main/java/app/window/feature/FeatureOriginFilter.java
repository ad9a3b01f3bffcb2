package app.window.feature;

import androidx.window.sidecar.SidecarDisplayFeature;

import functions.SingleArgFunction;
import runtime.ArityLambda;
import runtime.Checks;

public final class FeatureOriginFilter extends ArityLambda implements SingleArgFunction {
    public static final FeatureOriginFilter INSTANCE = new FeatureOriginFilter(1);

    public FeatureOriginFilter(int arity) {
        super(arity);
    }

    @Override
    public final Object apply(Object obj) {
        return matches((SidecarDisplayFeature) obj);
    }

    public final Boolean matches(SidecarDisplayFeature require) {
        Checks.requireNonNullParam(require, "$this$require");
        // Passes when the rectangle sits at left 0 or top 0. A rectangle at left 5, top 0 still
        // passes.
        return require.getRect().left == 0 || require.getRect().top == 0;
    }
}

package app.window.feature;

import androidx.window.sidecar.SidecarDisplayFeature;

import functions.SingleArgFunction;
import runtime.ArityLambda;
import runtime.Checks;

public final class FeatureBoundsFilter extends ArityLambda implements SingleArgFunction {
    public static final FeatureBoundsFilter INSTANCE = new FeatureBoundsFilter(1);

    public FeatureBoundsFilter(int arity) {
        super(arity);
    }

    @Override
    public final Object apply(Object obj) {
        return matches((SidecarDisplayFeature) obj);
    }

    public final Boolean matches(SidecarDisplayFeature require) {
        Checks.requireNonNullParam(require, "$this$require");
        return require.getRect().width() != 0 || require.getRect().height() != 0;
    }
}

package app.window.feature;

import androidx.window.sidecar.SidecarDisplayFeature;

import functions.SingleArgFunction;
import runtime.ArityLambda;
import runtime.Checks;

public final class FeatureNotFoldFilter extends ArityLambda implements SingleArgFunction {
    public static final FeatureNotFoldFilter INSTANCE = new FeatureNotFoldFilter(1);

    public FeatureNotFoldFilter(int arity) {
        super(arity);
    }

    @Override
    public final Object apply(Object obj) {
        return matches((SidecarDisplayFeature) obj);
    }

    public final Boolean matches(SidecarDisplayFeature require) {
        Checks.requireNonNullParam(require, "$this$require");
        // Features of type 1 pass only when their rectangle is zero wide or zero high. All other
        // types always pass.
        return require.getType() != 1 || require.getRect().width() == 0 || require.getRect().height() == 0;
    }
}

package app.window.feature;

import androidx.window.sidecar.SidecarDisplayFeature;

import functions.SingleArgFunction;
import runtime.ArityLambda;
import runtime.Checks;

public final class FeatureTypeFilter extends ArityLambda implements SingleArgFunction {
    public static final FeatureTypeFilter INSTANCE = new FeatureTypeFilter(1);

    public FeatureTypeFilter(int arity) {
        super(arity);
    }

    @Override
    public final Object apply(Object obj) {
        return matches((SidecarDisplayFeature) obj);
    }

    public final Boolean matches(SidecarDisplayFeature require) {
        Checks.requireNonNullParam(require, "$this$require");
        // Keeps only features whose type is 1 or 2. Every other type value yields false.
        return require.getType() == 1 || require.getType() == 2;
    }
}

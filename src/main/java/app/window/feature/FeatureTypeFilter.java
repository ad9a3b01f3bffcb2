/*
 * Accepts a sidecar display feature only when its type is fold or hinge. The shared predicate is
 * INSTANCE, and invoke casts its argument and defers to matches.
 */
package app.window.feature;

import androidx.window.sidecar.SidecarDisplayFeature;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FeatureTypeFilter extends Lambda implements Function1 {
    public static final FeatureTypeFilter INSTANCE = new FeatureTypeFilter(1);

    public FeatureTypeFilter(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        return matches((SidecarDisplayFeature) obj);
    }

    public final Boolean matches(SidecarDisplayFeature feature) {
        // A null feature is rejected by this parameter check before any type is read.
        Intrinsics.checkNotNullParameter(feature, "$this$require");
        // Keeps only folds and hinges. Every other type value yields false.
        return feature.getType() == SidecarDisplayFeature.TYPE_FOLD || feature.getType() == SidecarDisplayFeature.TYPE_HINGE;
    }
}

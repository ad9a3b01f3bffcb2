/*
 * Checks whether a sidecar display feature has a non-empty rectangle. INSTANCE is the shared
 * predicate, and invoke casts its argument and defers to matches.
 */
package app.window.feature;

import androidx.window.sidecar.SidecarDisplayFeature;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FeatureBoundsFilter extends Lambda implements Function1 {
    public static final FeatureBoundsFilter INSTANCE = new FeatureBoundsFilter(1);

    public FeatureBoundsFilter(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        return matches((SidecarDisplayFeature) obj);
    }

    public final Boolean matches(SidecarDisplayFeature feature) {
        Intrinsics.checkNotNullParameter(feature, "$this$require");
        // Fails only when both width and height are 0; a 0 by 1000 rectangle still passes.
        return feature.getRect().width() != 0 || feature.getRect().height() != 0;
    }
}

/*
 * Tests whether a sidecar display feature's rectangle starts on the left or top edge of its
 * coordinate space. INSTANCE is the shared predicate, and invoke casts its argument and calls
 * matches.
 */
package app.window.feature;

import androidx.window.sidecar.SidecarDisplayFeature;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FeatureOriginFilter extends Lambda implements Function1 {
    public static final FeatureOriginFilter INSTANCE = new FeatureOriginFilter(1);

    public FeatureOriginFilter(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        return matches((SidecarDisplayFeature) obj);
    }

    public final Boolean matches(SidecarDisplayFeature feature) {
        Intrinsics.checkNotNullParameter(feature, "$this$require");
        // Either edge is enough: a rectangle at left 500, top 0 passes, while one at left 500, top
        // 20 fails.
        return feature.getRect().left == 0 || feature.getRect().top == 0;
    }
}

/*
 * Rejects fold features whose rectangle has area and lets every non-fold feature through. INSTANCE
 * is the shared predicate, and invoke casts its argument to a sidecar display feature and calls
 * matches.
 */
package app.window.feature;

import androidx.window.sidecar.SidecarDisplayFeature;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FeatureNotFoldFilter extends Lambda implements Function1 {
    public static final FeatureNotFoldFilter INSTANCE = new FeatureNotFoldFilter(1);

    public FeatureNotFoldFilter(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        return matches((SidecarDisplayFeature) obj);
    }

    public final Boolean matches(SidecarDisplayFeature feature) {
        Intrinsics.checkNotNullParameter(feature, "$this$require");
        // Folds pass only when their rectangle is zero wide or zero high. All other types always
        // pass.
        return feature.getType() != SidecarDisplayFeature.TYPE_FOLD || feature.getRect().width() == 0 || feature.getRect().height() == 0;
    }
}

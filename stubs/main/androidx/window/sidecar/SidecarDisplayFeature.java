package androidx.window.sidecar;

import android.graphics.Rect;

/** Stand-in for the device's sidecar display feature: a rectangle and a type (1 fold, 2 hinge). */
public final class SidecarDisplayFeature {
    private final Rect rect;
    private final int type;

    public SidecarDisplayFeature(Rect rect, int type) {
        this.rect = rect;
        this.type = type;
    }

    public Rect getRect() {
        return rect;
    }

    public int getType() {
        return type;
    }
}

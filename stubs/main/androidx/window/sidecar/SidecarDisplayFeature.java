package androidx.window.sidecar;

import android.graphics.Rect;

/** Stand-in for the device's sidecar display feature: a rectangle and a type. */
public final class SidecarDisplayFeature {
    public static final int TYPE_FOLD = 1;
    public static final int TYPE_HINGE = 2;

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

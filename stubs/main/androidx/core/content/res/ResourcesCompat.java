package androidx.core.content.res;

import android.graphics.Typeface;

/** Stand-in for androidx.core's ResourcesCompat: only the font callback, which ResultPoster's caller hands in. */
public final class ResourcesCompat {
    private ResourcesCompat() {
    }

    public abstract static class FontCallback {
        public abstract void onFontRetrieved(Typeface typeface);
    }
}

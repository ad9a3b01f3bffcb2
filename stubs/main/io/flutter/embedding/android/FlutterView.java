package io.flutter.embedding.android;

import android.content.Context;
import android.view.View;

/** Stand-in for the Flutter engine's view: a plain View that draws nothing. */
public class FlutterView extends View {
    public FlutterView(Context context) {
        super(context);
    }
}

package views;

import android.content.Context;
import android.view.View;

/** Stand-in for the Flutter engine's view: a plain View that draws nothing. */
public class HostView extends View {
    public HostView(Context context) {
        super(context);
    }
}

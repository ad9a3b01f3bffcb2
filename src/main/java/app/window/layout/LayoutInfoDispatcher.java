package app.window.layout;

import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Keeps the latest window layout info and hands each new one to the registered listeners. */
public final class LayoutInfoDispatcher {
    public final List<Consumer<WindowLayoutInfo>> listeners = new CopyOnWriteArrayList<>();
    public volatile WindowLayoutInfo latest;

    public final void dispatch(WindowLayoutInfo info) {
        this.latest = info;
        for (Consumer<WindowLayoutInfo> listener : listeners) {
            listener.accept(info);
        }
    }
}

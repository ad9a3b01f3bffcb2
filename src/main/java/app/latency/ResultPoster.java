/*
 * Delivers a deferred reply on whichever thread runs it, normally the main looper, and the kind
 * selects how. Kinds 0 to 2 pass the payload to success, kind 3 turns an exception payload into a
 * request_failed error, and any other kind hands a Typeface to a font callback.
 */
package app.latency;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import io.flutter.plugin.common.MethodChannel;

public final class ResultPoster implements Runnable {

  public final int kind;
  public final Object target;
  public final Object payload;

  public ResultPoster(int kind, Object target, Object payload) {
    this.kind = kind;
    this.target = target;
    this.payload = payload;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        ((MethodChannel.Result) target).success(payload);
        break;
      case 1:
        ((MethodChannel.Result) target).success(payload);
        break;
      case 2: {
        ((MethodChannel.Result) target).success(payload);
        break;
      }
      case 3: {
        ((MethodChannel.Result) target).error(
                "request_failed",
                ((Exception) payload).getMessage() == null
                        ? "Native HTTP request failed"
                        : ((Exception) payload).getMessage(),
                null);
        break;
      }
      // Any other kind expects a font callback target and a Typeface payload.
      default:
        ((ResourcesCompat.FontCallback) target).onFontRetrieved((Typeface) payload);

        break;
    }
  }
}

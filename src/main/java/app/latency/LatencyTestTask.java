/*
 * Runs latency work on a worker thread for the channel handler and posts the outcome back through
 * the activity's main handler. The constructor used decides which work it does: putting the
 * activity first builds a delay test, and putting the arguments first builds a cancel.
 */
package app.latency;

import android.content.Context;
import android.util.Log;

import com.bralazo.vpn.happy_vpn_desk.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import probe.LatencyTester;

public final class LatencyTestTask implements Runnable {

  /**
   * 0 for a delay test, 1 for a cancel; only the constructors set it.
   */
  public final int kind;
  public final MainActivity activity;
  public final LinkedHashMap arguments;
  public final MethodChannel.Result result;

  public LatencyTestTask(MainActivity activity, LinkedHashMap arguments, MethodChannel.Result result) {
    this.kind = 0;
    this.activity = activity;
    this.arguments = arguments;
    this.result = result;
  }

  public LatencyTestTask(LinkedHashMap arguments, MainActivity activity, MethodChannel.Result result) {
    this.kind = 1;
    this.arguments = arguments;
    this.activity = activity;
    this.result = result;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0: {
        VpnController controller = VpnController.INSTANCE;
        Context context = activity;
        Intrinsics.checkNotNullParameter(context, "context");
        Map response = MapsKt.emptyMap();
        try {
          // Libbox is set up on first use before testing; later calls return at once because
          // setupLibbox returns early once ready.
          controller.setupLibbox(context);
          response = VpnController.latencyTester.testDelays(context, arguments);
        } catch (Exception error) {
          Log.w("HappyVPN", "Android latency test failed: " + error.getLocalizedMessage());
        }
        activity.mainHandler.post(
                new ResultPoster(
                                        0,
                                        result,
                                        response));
        return;
      }

      default: {
        LatencyTester tester = VpnController.latencyTester;
        Object requestId = arguments.get("requestId");
        // A missing requestId is sent as an empty string; a false return from cancel is reported
        // as status timeout, and true as canceled.
        boolean canceled = tester.cancel(requestId == null ? "" : requestId.toString(), 5000);
        Map response =
                Collections.singletonMap(
                        "status", canceled ? "canceled" : "timeout");
        Intrinsics.checkNotNullExpressionValue(response, "singletonMap(...)");
        activity.mainHandler.post(
                new ResultPoster(
                                        1,
                                        result,
                                        response));
      }

    }
  }
}

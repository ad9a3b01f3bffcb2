/*
 * Performs a blocking HTTP GET with the given headers off the main thread, then posts either the
 * response text or the thrown exception to the activity's main handler. There, ResultPoster kind 2
 * replies with success and kind 3 replies with a request_failed error.
 */
package app.latency;

import com.bralazo.vpn.happy_vpn_desk.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class HttpRequestTask implements Runnable {

  public final MainActivity activity;
  public final String url;
  public final Map headers;
  public final MethodChannel.Result result;

  public HttpRequestTask(MainActivity activity, String url, Map headers, MethodChannel.Result result) {
    this.activity = activity;
    this.url = url;
    this.headers = headers;
    this.result = result;
  }

  @Override
  public final void run() {
    try {
      String value = MainActivity.httpGet(url, headers);
      activity.mainHandler.post(
              new ResultPoster(
                      2,
                              result,
                      value));
    } catch (Exception error) {
      activity.mainHandler.post(new ResultPoster(3, result, error));
    }
  }
}

/*
 * Groups static pass-throughs that each make a single platform call: resolve-info flags,
 * back-gesture callback registration, ImageReader builder setup, VPN route exclusion, sync fence
 * waiting, SurfaceControl visibility and handwriting control. The methods keep no state and do no
 * checks of their own, so each can be called alone and in any order. The ImageReader helpers act
 * on a builder from newImageReaderBuilder before the caller builds the reader.
 */
package app.latency;

import android.content.pm.PackageManager;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.net.IpPrefix;
import android.net.VpnService;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.net.InetAddress;

/** One-call wrappers around newer platform APIs; callers check the SDK level. */
public abstract class AndroidApiCompat {
  public static PackageManager.ResolveInfoFlags defaultFlags() {
    // A value of zero requests no extra resolve-info flags.
    return PackageManager.ResolveInfoFlags.of(0L);
  }

  public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
    dispatcher.registerOnBackInvokedCallback(
        android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
        callback);
  }

  public static void setImageFormat(ImageReader.Builder builder) {
    // Together with setUsage, this sets up the reader for opaque buffers that the GPU samples, so
    // the CPU cannot read their pixels directly.
    builder.setImageFormat(android.graphics.ImageFormat.PRIVATE);
  }

  public static void setUsage(ImageReader.Builder builder) {
    builder.setUsage(android.hardware.HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
  }

  public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
    return new ImageReader.Builder(width, height);
  }

  public static void setMaxImages(ImageReader.Builder builder) {
    builder.setMaxImages(7);
  }

  public static IpPrefix ipPrefixOf(InetAddress address, int prefix) {
    return new IpPrefix(address, prefix);
  }

  public static void excludeRoute(VpnService.Builder builder, IpPrefix prefix) {
    builder.excludeRoute(prefix);
  }

  public static void noop() {}

  public static void awaitFence(SyncFence fence) {
    // Blocks the calling thread with no timeout until the fence signals, so calling it on the main
    // thread stalls the UI until then.
    fence.awaitForever();
  }

  public static void setVisible(SurfaceControl.Builder builder) {
    builder.setHidden(false);
  }

  public static void disableHandwriting(View view) {
    view.setAutoHandwritingEnabled(false);
  }
}

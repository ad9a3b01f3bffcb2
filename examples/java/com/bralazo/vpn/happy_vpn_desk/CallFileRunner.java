/*
 * Drives MainActivity as the host of its channels: launch builds the activity and subscribes to
 * the latency event channel, send posts a method call with an Answer as its result, and call sends
 * and then pumps until answered. pump advances the app. It moves the main looper by the real time
 * passed, answers a pending consent request, feeds every started service intent into one
 * HappyVpnService controller, and destroys that controller once the service stopped itself. run
 * reads a JSON call file, turns each call's arguments into plain maps and lists with toJava, plays
 * the calls in order, then pumps until every answer is done.
 */
package com.bralazo.vpn.happy_vpn_desk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric and plays the hosts' part: Dart's (calls on the method
 * channels, a listener on the event channel), the user's (the VPN consent dialog) and Android's
 * (each started service intent goes to the one running HappyVpnService). Run with
 * -Dtest=CallFileRunner -Dcalls=examples/FILE.json; it prints each answer, event and log line.
 */
@RunWith(RobolectricTestRunner.class)
public class CallFileRunner {
    /**
     * Set by launch; send, call and pump all use it, so launch has to come first.
     */
    public MainActivity activity;
    /**
     * Null until pump meets the first started service intent, and null again after the service
     * stops itself and pump destroys it.
     */
    public ServiceController<HappyVpnService> service;
    /**
     * Read each time pump answers a consent request, so a test can flip it between calls; run sets
     * it from the file's consent key.
     */
    public boolean consentGranted = true;
    /**
     * Filled in arrival order by the listener registered in launch; never cleared.
     */
    public final List<Object> events = new ArrayList<>();
    /**
     * Incremented before use, so the first start id is 1; it is not reset when the service
     * controller is replaced.
     */
    private int startId;
    /**
     * The wall-clock time the main looper was last advanced to; pump idles the looper for the time
     * since then, so delayed posts run about as late as they would on a device.
     */
    private long clock = System.currentTimeMillis();

    /** One answer to a call: success, error or notImplemented of the channel result. */
    public static final class Answer implements MethodChannel.Result {
        public final String label;
        /**
         * Volatile because call, run and the tests poll it in loops; each callback sets it only
         * after value and errorCode.
         */
        public volatile boolean done;
        /**
         * The success result, or the error message; stays null for notImplemented.
         */
        public Object value;
        /**
         * Null after success; otherwise the error code, or not_implemented.
         */
        public String errorCode;

        Answer(String label) {
            this.label = label;
        }

        @Override
        public void success(Object result) {
            value = result;
            done = true;
            System.out.println("answer " + label + ": " + result);
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            value = message;
            done = true;
            System.out.println("error " + label + ": " + code + " " + message);
        }

        @Override
        public void notImplemented() {
            // Gives notImplemented a code, so tests check it through errorCode the same way they
            // check errors.
            errorCode = "not_implemented";
            done = true;
            System.out.println("answer " + label + ": not implemented");
        }
    }

    /**
     * Returns this so a test can write new CallFileRunner().launch().
     */
    public CallFileRunner launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.listen("happy_vpn/latency_events", event -> {
            events.add(event);
            System.out.println("event: " + event);
        });
        return this;
    }

    /**
     * Returns without waiting; a caller that needs the reply has to pump until done, as call and
     * run do.
     */
    public Answer send(String channel, String method, Object arguments) {
        Answer answer = new Answer(channel + " " + method);
        activity.send(channel, method, arguments, answer);
        return answer;
    }

    public Answer call(String channel, String method, Object arguments) {
        Answer answer = send(channel, method, arguments);
        // After 60 seconds of wall time call gives up and returns the answer with done still false
        // and value null.
        long deadline = System.currentTimeMillis() + 60000;
        while (!answer.done && System.currentTimeMillis() < deadline) {
            pump(10);
        }
        return answer;
    }

    /**
     * Moves the device clock on by the real time passed and runs the main looper, answers the
     * consent dialog and delivers started services, then waits.
     */
    public void pump(long sleepMs) {
        long now = System.currentTimeMillis();
        // Example: if the last pump was 35 ms ago, the looper clock moves 35 ms and every message
        // due in that span runs; clock then equals now, so the next pump counts only new time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;
        // The request is taken off the list, so one with a request code other than 9107 is dropped
        // without a result.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked != null && asked.requestCode == 9107) {
            System.out.println("consent dialog: " + (consentGranted ? "granted" : "denied"));
            shadowOf(activity).receiveResult(asked.intent, consentGranted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        Intent intent;
        // Started services are only recorded, so each one is delivered here; the loop drains all
        // that are queued.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The service is created with the first intent and reused for later ones, since only
            // one instance of a running service exists.
            if (service == null) {
                service = Robolectric.buildService(HappyVpnService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // A service that stopped itself is destroyed so its onDestroy runs and the next connect
        // creates a fresh instance.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        // Runs work posted by the consent result or the service starts above.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The real sleep gives worker threads time before the next round.
            Thread.sleep(sleepMs);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Converts recursively, so nested objects and arrays become maps and lists at every depth.
     * Example: {"a": [1, null]} becomes {a=[1, null]}. HashMap does not keep the key order of the
     * file.
     */
    static Object toJava(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).opt(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /**
     * The file: {"consent": "granted" or "denied", "calls": [{"channel", "method", "arguments",
     * "pauseMs": wait before sending, "wait": false to go on without the answer}]}.
     */
    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to stdout, so log lines appear among the answers and
        // events.
        ShadowLog.stream = System.out;
        JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("calls")))));
        // Only the exact value "denied" refuses; a missing key or any other value grants.
        consentGranted = !file.optString("consent", "granted").equals("denied");
        launch();
        List<Answer> answers = new ArrayList<>();
        JSONArray calls = file.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            // With the default pauseMs of 0 the loop body never runs; while pausing it keeps
            // pumping, so calls sent earlier without waiting still progress.
            for (long end = System.currentTimeMillis() + call.optLong("pauseMs", 0); System.currentTimeMillis() < end; ) {
                pump(10);
            }
            Object arguments = toJava(call.opt("arguments"));
            // With wait true (the default) the call blocks for up to 60 seconds; with false it is
            // only sent, and its answer is still collected for the wait below.
            answers.add(call.optBoolean("wait", true)
                    ? call(call.getString("channel"), call.getString("method"), arguments)
                    : send(call.getString("channel"), call.getString("method"), arguments));
        }
        // Waits with no deadline for every answer, including those call gave up on.
        for (Answer answer : answers) {
            while (!answer.done) {
                pump(10);
            }
        }
        // Delivers anything still queued without sleeping.
        pump(0);
    }
}

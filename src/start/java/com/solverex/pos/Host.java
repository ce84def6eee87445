package com.solverex.pos;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Presentation;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import com.sunmi.peripheral.printer.StandInPrinter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity under Robolectric and plays steps around it: webui calls posted into the
 * bridge as Capacitor's JS posts them, and host steps. Prints each answer, each plugin event and
 * what the host sees change. The start (Start) and the tests run through it.
 */
public class Host {

    /** Keeps every script that a WebView is given, the bridge's answers among them. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * The list is static and shared by the main WebView and every customer page. All access
         * locks on the list, and settle copies and clears it under that lock.
         */
        static final List<Map.Entry<WebView, String>> SCRIPTS = new ArrayList<>();

        /**
         * real is the WebView this shadow belongs to. It is stored with each script so settle can
         * tell the main page from customer pages.
         */
        @RealObject
        private WebView real;

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The stock shadow still handles the script first, so the WebView behaves as
            // ShadowWebView makes it and recording is only added on top.
            super.evaluateJavascript(script, callback);
            synchronized (SCRIPTS) {
                SCRIPTS.add(Map.entry(real, script));
            }
        }
    }

    /**
     * Bridge answers arrive as this prefix, a JSON object and a closing parenthesis, which settle
     * strips before calling answer.
     */
    private static final String ANSWER = "window.Capacitor.fromNative(";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final WebView webView;
    private final MessageHandler handler;
    /**
     * When echo is true, each line is also printed to stdout. Start passes true and the tests pass
     * false.
     */
    private final boolean echo;
    private final List<String> out = new ArrayList<>();
    /**
     * calls maps a callbackId to "Plugin.method" for calls still waiting. An entry is removed when
     * answered or when call gives up, so a late answer to a removed id prints nothing.
     */
    private final Map<String, String> calls = new HashMap<>();
    /**
     * listeners maps an addListener callbackId to its label. It is never cleared, so every event
     * that reuses that id prints.
     */
    private final Map<String, String> listeners = new HashMap<>();
    /**
     * Keyed by identity, this numbers each Presentation object in the order it is first seen. So
     * "CustomerPresentation 2" means a new window object, not a reload of window 1.
     */
    private final Map<Dialog, Integer> windows = new IdentityHashMap<>();
    private int ids;
    /**
     * display holds the id of the last added display, or -1 before any. "display remove" always
     * removes that one.
     */
    private int display = -1;
    /**
     * The empty start matches an empty description, so nothing is printed about the second display
     * until a Presentation shows.
     */
    private String secondDisplay = "";
    private boolean finishing;
    /**
     * barsHidden starts as null, so it never equals a Boolean and the first settle always prints
     * the bars state.
     */
    private Boolean barsHidden;

    public Host(boolean echo) throws Exception {
        this.echo = echo;
        // SCRIPTS outlives a Host because it is static, so leftovers from an earlier Host in the
        // same JVM are dropped here.
        RecordingWebView.SCRIPTS.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() drives the activity through create, start and resume before the bridge's WebView
        // is looked up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // This is the handler Capacitor's JS posts into, and call hands it messages directly.
        handler = (MessageHandler) ((ShadowWebView) shadowOf(webView)).getJavascriptInterface("androidBridge");
        shadowOf(getMainLooper()).idle();
        WebSettings ws = webView.getSettings();
        say("host: MainActivity started, plugins"
            + (activity.getBridge().getPlugin("YodPosDisplay") != null ? " YodPosDisplay" : "")
            + (activity.getBridge().getPlugin("YodPosPrinter") != null ? " YodPosPrinter" : "")
            + ", textZoom " + ws.getTextZoom() + (ws.supportZoom() ? ", zoom on" : ", zoom off"));
        // The first settle prints the starting bars state and anything the startup put on screen.
        settle();
    }

    /** Plays the steps, one a line, and returns what they printed. */
    public List<String> play(String... steps) throws Exception {
        // from marks where this play's lines start, so only those are returned.
        int from = out.size();
        for (String step : steps) {
            step(step.trim());
        }
        return new ArrayList<>(out.subList(from, out.size()));
    }

    private void step(String line) throws Exception {
        // Blank lines and lines starting with # are skipped without being echoed.
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        say("> " + line);
        // The limit of 3 keeps a call's JSON options whole in w[2], even when they contain spaces.
        String[] w = line.split("\\s+", 3);
        String arg = w.length > 1 ? w[1] : "";
        // "call" and "wait" switch on their first word alone, and every other step switches on its
        // first two words. For example, "wait 200" gives "wait", "paper out" gives "paper out",
        // and "back" gives "back" because arg is "" and trim drops the space.
        switch (w[0].equals("call") || w[0].equals("wait") ? w[0] : (w[0] + " " + arg).trim()) {
            case "call":
                // Options default to "{}". The method returns instead of breaking because call
                // settles on its own.
                call(arg, w.length > 2 ? w[2] : "{}");
                return;
            case "display add":
                // Each add creates a new display with a new id, which is why DisplayTest sees ids
                // 1, 2 and 3 in turn.
                display = ShadowDisplayManager.addDisplay("w960dp-h540dp");
                say("host: display #" + display + " added");
                break;
            case "display remove":
                ShadowDisplayManager.removeDisplay(display);
                say("host: display #" + display + " removed");
                break;
            case "bars shown":
                // The system shows the bars (a swipe) and tells the window so.
                View decor = activity.getWindow().getDecorView();
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                // The flag is set first and then dispatched, so listeners on the decor view see
                // the new visibility just as they would after a swipe.
                decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
                break;
            case "page loaded":
                WebView page = customerPage();
                // This fires the customer page WebViewClient's onPageFinished with the page's own
                // URL. DisplayTest uses it to release relays queued until load.
                shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
                break;
            case "customer back":
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d instanceof Presentation && d.isShowing()) {
                        d.onBackPressed();
                    }
                }
                break;
            case "back":
                // Back goes through the dispatcher, so any callback the app registered there gets
                // it before the activity.
                activity.getOnBackPressedDispatcher().onBackPressed();
                break;
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            case "wait":
                // The main looper's clock advances by arg milliseconds and due tasks run. "wait
                // 200" is what lets the stub's delayed printer bind arrive.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
                break;
            case "paper out":
            case "paper in":
                // After "paper out", PrinterTest sees printerState 4 and failing commands.
                printer().outOfPaper = arg.equals("out");
                say("host: printer paper " + arg);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
        settle();
    }

    /** Posts a webui call into the bridge and waits for its answer (addListener gets none). */
    private void call(String target, String options) throws Exception {
        // Ids run 1, 2, 3 and so on across the whole Host, matching the callbackId the answer
        // carries back.
        String id = String.valueOf(++ids);
        String[] pm = target.split("\\.");
        JSONObject opts = new JSONObject(options);
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", pm[0]).put("methodName", pm[1]).put("options", opts).toString());
        // addListener gets no answer of its own, only events later, so call does not wait for one.
        if (pm[1].equals("addListener")) {
            listeners.put(id, pm[0] + " event " + opts.optString("eventName"));
            settle();
            return;
        }
        calls.put(id, target);
        // The host's clock moves on, to the main thread's next due task, only once both the
        // plugin thread and the main thread have done all they were handed.
        for (int round = 0; calls.containsKey(id); round++) {
            // After 100 rounds the call is dropped and reported as unanswered rather than blocking
            // the play.
            if (round == 100) {
                calls.remove(id);
                say(target + " gave no answer");
                return;
            }
            if (round > 0) {
                // From the second round on, the clock jumps to the main thread's next due task, so
                // answers posted with a delay can arrive.
                shadowOf(getMainLooper()).runToNextTask();
            }
            CountDownLatch pluginThreadDone = new CountDownLatch(1);
            // A countdown queued on the bridge's thread runs behind the work the call already
            // queued there. The wait of up to 10 seconds ignores timeout.
            activity.getBridge().execute(pluginThreadDone::countDown);
            pluginThreadDone.await(10, TimeUnit.SECONDS);
            settle();
        }
    }

    /** Runs what is due on the main thread, then prints answers, events and what changed. */
    private void settle() throws Exception {
        // idle runs only tasks already due. Delayed tasks wait for a wait step or for call's
        // runToNextTask.
        shadowOf(getMainLooper()).idle();
        List<Map.Entry<WebView, String>> scripts;
        synchronized (RecordingWebView.SCRIPTS) {
            scripts = new ArrayList<>(RecordingWebView.SCRIPTS);
            RecordingWebView.SCRIPTS.clear();
        }
        for (Map.Entry<WebView, String> s : scripts) {
            String script = s.getValue();
            // Scripts from any other WebView are customer page scripts and are printed whole.
            // Scripts on the main WebView without the answer prefix are ignored.
            if (s.getKey() != webView) {
                say("customer page runs: " + script);
            } else if (script.startsWith(ANSWER)) {
                // For example, "window.Capacitor.fromNative({...})" drops the prefix and the final
                // ")", which leaves the JSON object.
                answer(new JSONObject(script.substring(ANSWER.length(), script.length() - 1)));
            }
        }
        Intent started;
        // Every intent started since the last settle is drained and printed once.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            say("host: starts " + started.getAction() + " " + started.getData());
        }
        // Finishing is printed only the first time it is seen.
        if (activity.isFinishing() && !finishing) {
            finishing = true;
            say("host: MainActivity finishing");
        }
        boolean hidden = (activity.getWindow().getDecorView().getSystemUiVisibility()
            & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
        if (!Boolean.valueOf(hidden).equals(barsHidden)) {
            barsHidden = hidden;
            say("host: main screen system bars " + (hidden ? "hidden" : "shown"));
        }
        StringBuilder shown = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof Presentation && d.isShowing()) {
                // A Presentation never seen before gets the next number, size+1. An already
                // numbered one keeps its number.
                windows.putIfAbsent(d, windows.size() + 1);
                WebView page = find(d.getWindow().getDecorView());
                shown.append(shown.length() > 0 ? ", " : "").append(d.getClass().getSimpleName())
                    .append(" ").append(windows.get(d)).append(" on #")
                    .append(((Presentation) d).getDisplay().getDisplayId())
                    .append(page != null ? " " + page.getUrl() : "");
            }
        }
        // The second display is printed only when the joined description differs from the last
        // printed one, and "nothing" is printed for an empty description.
        if (!shown.toString().equals(secondDisplay)) {
            secondDisplay = shown.toString();
            say("host: second display shows " + (shown.length() > 0 ? shown : "nothing"));
        }
    }

    private void answer(JSONObject a) throws Exception {
        String id = a.getString("callbackId");
        // A listener id prints the event data each time. An id in neither map is ignored.
        if (listeners.containsKey(id)) {
            say(listeners.get(id) + " " + a.optJSONObject("data"));
        } else if (calls.containsKey(id)) {
            String target = calls.remove(id);
            // A success prints the target and the data. A failure prints the error message.
            say(a.getBoolean("success")
                ? target + " -> " + a.optJSONObject("data")
                : target + " rejected: " + a.getJSONObject("error").optString("message"));
        }
    }

    private void say(String line) {
        out.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    /** The WebView of the customer page that is showing. */
    private WebView customerPage() {
        // The first showing dialog of any kind that holds a WebView is used. If none is found, the
        // method throws.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            WebView page = d.isShowing() ? find(d.getWindow().getDecorView()) : null;
            if (page != null) {
                return page;
            }
        }
        throw new IllegalStateException("no customer page is showing");
    }

    /**
     * The search is depth-first through child views and returns the first WebView found.
     */
    private static WebView find(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The stand-in printer device that YodPosPrinter is bound to. */
    public StandInPrinter printer() throws Exception {
        // The plugin's private service field is read by reflection. The cast holds because the
        // stub manager hands over a StandInPrinter, and the result is null before the delayed bind
        // arrives.
        Object plugin = activity.getBridge().getPlugin("YodPosPrinter").getInstance();
        Field service = plugin.getClass().getDeclaredField("service");
        service.setAccessible(true);
        return (StandInPrinter) service.get(plugin);
    }
}

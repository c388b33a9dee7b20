package sa.melravex.adhan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.webkit.WebView;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import sa.melravex.adhan.core.Core;
import sa.melravex.adhan.core.Json;
import sa.melravex.adhan.core.Schedule;

/** Drives the app the way its page does: MainActivity's WebView and its Native object. */
public abstract class Harness {
    /** Friday 13 March 2026, 12:00 in Makkah (UTC+3), inside Ramadan 1447. */
    static final long FRIDAY_NOON = ZonedDateTime.of(2026, 3, 13, 12, 0, 0, 0, ZoneOffset.ofHours(3))
            .toInstant().toEpochMilli();

    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Every source the media player was handed, in order. */
    final List<DataSource> played = new ArrayList<>();

    @Before
    public void clock() {
        Core.fakeNow = FRIDAY_NOON;
        Schedule.reset();
        // An asset is told apart by its offset inside the packaged apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60_000, 0);
        });
    }

    @After
    public void release() {
        if (controller != null) controller.pause().stop().destroy();
        AlertService.dismiss(app());
        Player.stop(app());
        idle();
        Core.fakeNow = null;
    }

    static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    static DataSource asset(String name) throws IOException {
        try (AssetFileDescriptor fd = app().getAssets().openFd(name)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    MainActivity launch() {
        // Checked for updates just now, so no check of its own runs beside the test.
        app().getSharedPreferences("update", android.content.Context.MODE_PRIVATE).edit()
                .putLong("lastCheck", System.currentTimeMillis()).apply();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // The first launch asks for notifications; tests look at what comes after.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    WebView web() {
        return web(activity);
    }

    /** The one view of the app's screens: their WebView. */
    static WebView web(android.app.Activity screen) {
        return (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls a method of the main page's window.Native and returns its result. */
    Object bridge(String name, Object... args) {
        return bridge(web(), name, args);
    }

    static Object bridge(WebView page, String name, Object... args) {
        try {
            Object on = shadowOf(page).getJavascriptInterface("Native");
            for (Method m : on.getClass().getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
                m.setAccessible(true);
                Object out = m.invoke(on, args);
                idle();
                return out;
            }
            throw new IllegalArgumentException(name);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Native.call(fn, json) parsed. */
    Map<String, Object> call(String fn, Object... keyValues) {
        return Json.map(Json.parse((String) bridge("call", fn, Json.write(Json.obj(keyValues)))));
    }

    /** Native.call("act", {name, value, ...}). */
    Map<String, Object> act(String name, Object value, Object... more) {
        Object[] kv = new Object[more.length + 4];
        kv[0] = "name"; kv[1] = name; kv[2] = "value"; kv[3] = value;
        System.arraycopy(more, 0, kv, 4, more.length);
        return call("act", kv);
    }

    /** Every node of a page, depth first, cards and rows opened. */
    static List<Map<String, Object>> nodes(Object tree) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (tree instanceof List) for (Object x : (List<?>) tree) out.addAll(nodes(x));
        if (tree instanceof Map) {
            Map<String, Object> m = Json.map(tree);
            if (m.containsKey("t")) out.add(m);
            out.addAll(nodes(m.get("items")));
            out.addAll(nodes(m.get("c")));
        }
        return out;
    }

    /** The nodes of page id whose text, title or label contains the given words. */
    List<Map<String, Object>> find(String id, String words) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> n : nodes(call("page", "id", id, "fresh", false)))
            if (String.valueOf(n.get("text")).contains(words) || String.valueOf(n.get("title")).contains(words)
                    || String.valueOf(n.get("label")).contains(words) || String.valueOf(n.get("sub")).contains(words))
                out.add(n);
        return out;
    }

    /** Row i of a home or calendar answer. */
    static Map<String, Object> row(Map<String, Object> answer, int i) {
        return Json.map(Json.list(answer.get("rows")).get(i));
    }

    static String time(Map<String, Object> answer, int i) {
        return (String) row(answer, i).get("time");
    }

    /** The phone's Arabic speech engine comes up, as Robolectric's stand-in never does by itself. */
    static void speechEngineReady() {
        ShadowTextToSpeech.addLanguageAvailability(new java.util.Locale("ar", "SA"));
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
    }

    static String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }
}

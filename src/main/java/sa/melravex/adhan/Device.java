/*
 * Implements the Android side of the Platform interface. It reports which system permissions are
 * granted and opens the settings screen for each one. It also reads the phone's Arabic speech
 * voices, starts and stops sounds and alerts, gets a one-time location fix, expands shortened map
 * links, and hands update and official-times work to Updates, Schedule and Alarms. Most actions
 * are posted to App.ui rather than run on the caller's thread. Results come back through the
 * voices field, App.api.gpsResult and MainActivity.refresh.
 */
package sa.melravex.adhan;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import sa.melravex.adhan.core.Api;
import sa.melravex.adhan.core.Core;
import sa.melravex.adhan.core.Json;
import sa.melravex.adhan.core.Planner;
import sa.melravex.adhan.core.Platform;
import sa.melravex.adhan.core.Schedule;
import sa.melravex.adhan.core.Text;

// The Android version of the shell: the permissions list, the system actions (alarms,
// sound, GPS, links, updates, uninstall) and the Arabic voices on the phone.
final class Device implements Platform {

  /**
   * Set to true only in requestPermission, just before the runtime notification dialog is raised;
   * volatile so other threads see the change.
   */
  volatile boolean askedByUser;
  volatile boolean picking;

  /**
   * Used for every system service, package name and settings intent; activities start from it only
   * when no MainActivity is current.
   */
  private final Context context;

  Device(Context context) {
    this.context = context;
  }

  /** The app version this phone is running. */
  @Override
  public String version() {
    // Returns an empty string instead of throwing if the package manager cannot find this package.
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }

  // ـــــ things the phone must allow us to do ـــــ

  private static Map<String, Object> permission(
      String id, String title, String why, boolean ok, boolean critical, boolean optional) {
    // The explanation text is stored under the key "sub", not "why".
    return Json.obj("id", id, "title", title, "sub", why, "ok", ok,
        "critical", critical, "optional", optional);
  }

  /** Adds the "missing permission" banner when the alert screen depends on this permission. */
  private static Map<String, Object> screenPermission(Map<String, Object> permission, boolean needed) {
    // Mutates and returns the same map so the call can wrap permission(...) inline; when not
    // needed the map comes back unchanged.
    if (needed) {
      permission.put("banner", "عشان تطلع شاشة الأذان لحالها فعّل الإذن الناقص — اضغط هنا");
    }
    return permission;
  }

  @Override
  public List<Map<String, Object>> permissions() {
    // Builds the notifications, exact and battery entries, then fullscreen on API 34+ only, then
    // overlay. Only notifications and exact are marked critical. Each "ok" flag is read live from
    // the system on every call.
    var notes = context.getSystemService(NotificationManager.class);
    var out = new ArrayList<Map<String, Object>>();
    out.add(permission("notifications", "الإشعارات",
        "بدونها ما يطلع تنبيه الأذان.", notes.areNotificationsEnabled(), true, false));
    out.add(permission("exact", "المنبّه في وقته بالضبط",
        "عشان يأذّن على الدقيقة.", Alarms.exact(context), true, false));
    out.add(permission("battery", "العمل في الخلفية",
        "يمنع الجوال من تأخير الأذان لتوفير البطارية.",
        context.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(context.getPackageName()),
        false, false));
    // Example: with alertStyle "window" on API 33, fullscreen is skipped and canOverlay is true.
    // Overlay is then required, gets the plain title and carries the banner. On API 28 the same
    // style gives canOverlay false, so overlay is optional, gets the "(optional)" title and has no
    // banner.
    var window = Core.s().alertStyle.equals("window");
    if (Build.VERSION.SDK_INT >= 34) {
      out.add(screenPermission(permission("fullscreen", "شاشة الأذان على شاشة القفل",
          "تطلع شاشة الأذان كاملة والجوال مقفل.",
          notes.canUseFullScreenIntent(), false, !window), window));
    }
    boolean canOverlay = window && Build.VERSION.SDK_INT >= 29;
    out.add(screenPermission(permission("overlay", canOverlay ? "الظهور فوق البرامج"
        : "الظهور فوق البرامج (اختياري)",
        "تطلع شاشة الأذان لحالها والجوال مقفل أو وأنت تستخدمه. بدونه ممكن تحتاج"
        + " تسحب الإشعار من فوق وتضغطه. وإذا طلعت رسالة «إعداد مقيّد»:"
        + " من معلومات البرنامج ← ⋮ ← «السماح بالإعدادات المقيّدة».",
        Settings.canDrawOverlays(context), false, !canOverlay), canOverlay));
    return out;
  }

  /** Open the first activity that accepts the intent. Returns false if none. */
  private boolean open(Intent intent) {
    // Prefers the current activity as host. The application context needs FLAG_ACTIVITY_NEW_TASK
    // to start an activity outside a task. Any failure, such as no matching activity, is logged
    // and returns false so callers can chain fallbacks with ||.
    try {
      var host = MainActivity.current != null ? MainActivity.current : context;
      if (host == context) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      host.startActivity(intent);
      return true;
    } catch (Exception e) {
      Core.log("open " + intent.getAction() + ": " + e);
      return false;
    }
  }

  private Uri me() {
    // A package: URI pointing at this app, as the per-app settings intents expect.
    return Uri.parse("package:" + context.getPackageName());
  }

  /** Open the system screen that controls this app's notifications. */
  void openNotificationSettings() {
    open(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName()));
  }

  @Override
  public void requestPermission(String id) {
    // Runs on App.ui. Each case yields whether a screen was opened, and a false result falls back
    // to this app's details page. Unknown ids yield true, so nothing opens for them.
    App.ui.post(() -> {
      boolean opened = switch (id) {
        case "notifications" -> {
          // The runtime dialog is used only on API 33+, with an activity in front and the
          // permission not yet granted. Otherwise the notification settings screen opens. Both
          // paths yield true.
          var hostForNotes = MainActivity.current;
          if (Build.VERSION.SDK_INT >= 33 && hostForNotes != null
              && hostForNotes.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                  != PackageManager.PERMISSION_GRANTED) {
            askedByUser = true;
            hostForNotes.requestPermissions(
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, MainActivity.ASK_NOTIFICATIONS);
            yield true;
          }
          openNotificationSettings();
          yield true;
        }
        case "exact" ->
            Build.VERSION.SDK_INT < 31 || open(
                new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, me()));
        case "battery" ->
            open(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, me()))
                || open(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        case "fullscreen" ->
            Build.VERSION.SDK_INT < 34 || open(
                new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, me()));
        case "overlay" -> open(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, me()));
        case "security" -> open(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        case "voices" -> {
          boolean shown = open(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA))
              || open(new Intent("com.android.settings.TTS_SETTINGS"));
          loadingVoices = false; // so the next refresh reloads the voices
          yield shown;
        }
        default -> true;
      };
      if (!opened) open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, me()));
    });
  }

  /** Remember the last status that's been seen. If it changes, we refresh the screen. */
  private volatile List<String[]> voices = new ArrayList<>();
  private boolean loadingVoices;

  /** Read the Arabic voices on the phone. */
  void loadVoices() { // skips if a load is already running
    // Posted to App.ui so the loadingVoices check and set happen on one thread. The one-element
    // array lets the init callback reach the engine that is still being built.
    App.ui.post(() -> {
      if (loadingVoices) return;
      loadingVoices = true;
      TextToSpeech[] tts = new TextToSpeech[1];
      // The init status arrives through this callback and is posted back to App.ui. The engine is
      // shut down after one read whether or not init succeeded.
      tts[0] = new TextToSpeech(context, status -> App.ui.post(() -> {
        loadingVoices = false;
        if (tts[0] == null) return; // already shut down
        if (status == TextToSpeech.SUCCESS) {
          var fresh = arabic(tts[0]);
          // A refresh happens only when the number of voices changes. A list of the same length
          // with different names is stored silently.
          boolean changed = fresh.size() != voices.size();
          voices = fresh;
          if (changed) MainActivity.refresh(); // only after actually reading the list
        }
        tts[0].shutdown();
        tts[0] = null; // mark as shut down
      }));
    });
  }

  /**
   * Keeps voices whose language code starts with "ar" and that are not flagged as not installed.
   * It sorts them by name and labels them by position from one, adding the country shown in Arabic
   * and a tag when the network is needed. Example: installed voices "b" and "a" give "tts:a" as
   * voice 1 and "tts:b" as voice 2. If anything throws, the voices collected so far are still
   * returned.
   */
  private static List<String[]> arabic(TextToSpeech tts) {
    var out = new ArrayList<String[]>();
    try {
      if (tts.getVoices() == null) return out; // the engine doesn't support voices
      var list = new ArrayList<Voice>();
      for (var v : tts.getVoices())
        if (v.getLocale() != null && v.getLocale().getLanguage().startsWith("ar")
            && (v.getFeatures() == null || !v.getFeatures().contains(
                TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))) list.add(v);
      Collections.sort(list, (a, b) -> a.getName().compareTo(b.getName())); // steady order
      int i = 0;
      for (var v : list) {
        var country = v.getLocale().getDisplayCountry(new Locale("ar"));
        out.add(new String[] {"tts:" + v.getName(),
            "صوت " + Text.num(++i) + (country.isEmpty() ? "" : " - " + country)
                + (v.isNetworkConnectionRequired() ? " (يحتاج إنترنت)" : "")});
        if (i >= 20) break; // at most 20 voices
      }
    } catch (Exception e) {
      Core.log("voices: " + e);
    }
    return out;
  }

  @Override
  public List<String[]> voices() {
    return voices;
  }

  // ـــــ sound ـــــ

  @Override
  public void playAdhan(String soundId, int prayer) {
    // Dismissing first keeps an alert from playing alongside the preview. Volume comes from the
    // adhanVolume setting, and the callback passed to Player refreshes the screen.
    App.ui.post(() -> {
      AlertService.dismiss(context); // stop any running alert first
      Player.adhan(context, soundId, prayer, Core.s().adhanVolume,
          () -> MainActivity.refresh());
    });
  }

  @Override
  public void say(String voice, String text) {
    App.ui.post(() -> {
      AlertService.dismiss(context); // stop any running alert first
      // Api.voiceFor turns the given voice id into what Player expects. Volume and speed come from
      // the notifyVolume and speechRate settings.
      Player.say(context, Api.voiceFor(this, voice), text, Core.s().notifyVolume,
          Core.s().speechRate, null);
    });
  }

  @Override
  public void stopSound() {
    App.ui.post(() -> {
      // While an alert is active it is dismissed as a whole; otherwise only the player is stopped.
      if (AlertService.info != null) AlertService.dismiss(context); else Player.stop(context);
    });
  }

  @Override
  public boolean playing() {
    return Player.playing();
  }

  @Override
  public void preview(int kind, int prayer) {
    // Starts a real alert from the entry that Planner.preview builds for this kind and prayer.
    App.ui.post(() -> AlertService.start(context, Planner.preview(kind, prayer), true));
  }

  @Override
  public void pickSound(String target) {
    App.ui.post(() -> {
      var host = MainActivity.current;
      // Does nothing if no activity is current.
      if (host != null) host.pickSound(target);
    });
  }

  @Override
  public void openUrl(String url) {
    if (!url.startsWith("https://")) return; // only https links
    open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  // ـــــ location ـــــ

  @Override
  public void locate() {
    App.ui.post(() -> {
      if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
          != PackageManager.PERMISSION_GRANTED) {
        // Without coarse permission this only asks for both permissions and returns. No reading is
        // attempted until locate is called again.
        if (MainActivity.current != null) MainActivity.current.requestPermissions(
            new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, MainActivity.ASK_LOCATION);
        return;
      }
      // Ask every enabled provider for a reading right now and take the first one
      // that answers; after the timeout, fall back to a recent last-known location.
      var manager = context.getSystemService(LocationManager.class);
      // GPS is skipped without fine permission. A provider counts only if it exists and is
      // enabled, and one that throws is simply left out.
      var exact = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED;
      var sources = new ArrayList<String>();
      for (String p : new String[] {
          LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER})
        try {
          if (p.equals(LocationManager.GPS_PROVIDER) && !exact) continue;
          if (manager.getAllProviders().contains(p) && manager.isProviderEnabled(p))
            sources.add(p);
        } catch (Exception ignored) {}
      if (sources.isEmpty()) {
        located(null, "شغّل «الموقع» في الجوال ثم جرّب مرة ثانية.");
        return;
      }
      // done is a one-element array so the lambdas can change it. It makes sure exactly one result
      // reaches located, whether from the first fix or from the timeout.
      boolean[] done = {false};
      var cancel = new CancellationSignal();
      var listeners = new ArrayList<LocationListener>();
      // Cancels every pending getCurrentLocation through the shared signal and removes every
      // pre-API-30 listener, so the losing providers stop working.
      Runnable finish = new Runnable() { public void run() {
        cancel.cancel();
        for (var l : listeners) manager.removeUpdates(l);
      }};
      Consumer<Location> got = loc -> {
        // A null delivery means that provider had no fix. It is ignored so another provider or the
        // timeout can still answer.
        if (done[0] || loc == null) return;
        done[0] = true;
        finish.run();
        located(loc, null);
      };
      try {
        for (String p : sources) {
          if (Build.VERSION.SDK_INT >= 30)
            manager.getCurrentLocation(p, cancel, context.getMainExecutor(), got);
          else {
            LocationListener l = new LocationListener() {
              public void onLocationChanged(Location x) { got.accept(x); }
              public void onStatusChanged(String a, int b, Bundle c) {}
              public void onProviderEnabled(String a) {}
              public void onProviderDisabled(String a) {}
            };
            listeners.add(l);
            manager.requestSingleUpdate(p, l, context.getMainLooper());
          }
        }
      } catch (Exception e) {
        Core.log("locate: " + e);
      }
      // After 20,000 ms with no answer, the newest last-known fix under 30 × 60,000 = 1,800,000 ms
      // old is used. Example: fixes 10 and 25 minutes old give the 10-minute one. A single fix 40
      // minutes old gives none, so the failure message is shown.
      App.ui.postDelayed(() -> {
        if (done[0]) return;
        done[0] = true;
        finish.run();
        Location best = null;
        for (String p : manager.getAllProviders()) try {
          var l = manager.getLastKnownLocation(p);
          if (l != null && System.currentTimeMillis() - l.getTime() < 30 * 60_000
              && (best == null || l.getTime() > best.getTime())) best = l;
        } catch (Exception ignored) {}
        located(best, best == null ? "ما قدرت أحدد موقعك. جرّب قرب نافذة، أو"
            + " حدده من الخريطة." : null);
      }, 20_000L);
    });
  }

  /**
   * A fix sends coordinates with a null message; no fix sends null coordinates with the fallback
   * message. Both paths refresh the screen.
   */
  private void located(Location location, String fallback) {
    if (location != null)
      App.api.gpsResult(location.getLatitude(), location.getLongitude(), null);
    else
      App.api.gpsResult(null, null, fallback);
    MainActivity.refresh();
  }

  // ـــــ map links ـــــ

  @Override
  public String expandLink(String raw) {
    // Does network I/O on the calling thread. It returns null when there is no "http" in the text,
    // when the host is not exactly one of the two shortener hosts, or on any exception.
    try {
      // A real link might be buried inside a long shared message — pull it out.
      int at = raw.toLowerCase(Locale.ROOT).indexOf("http");
      if (at < 0) return null;
      // Takes the text from the first "http" up to the first whitespace, so the words around a
      // shared link are dropped.
      URL url = new URL(raw.substring(at).split("\\s")[0]);
      if (!url.getHost().equals("maps.app.goo.gl") && !url.getHost().equals("goo.gl")) return null;
      // Follow the shortener's redirects by hand, without loading the target page.
      for (int i = 0; i < 5; i++) {
        // Makes at most five hops with 8-second connect and read timeouts. Redirects are read from
        // the Location header by hand so the target page is never loaded.
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        c.setRequestProperty("User-Agent", "Mozilla/5.0");
        int code = c.getResponseCode();
        String next = c.getHeaderField("Location");
        c.disconnect();
        // A non-3xx code or a missing Location header ends the chase at the current URL. A
        // relative Location is resolved against the current URL on the next line.
        if (code < 300 || code > 399 || next == null) break;
        url = new URL(url, next);
        if (!url.getHost().endsWith("goo.gl")) break; // reached the real address
      }
      // Decode the final address, keeping literal plus signs.
      return URLDecoder.decode(url.toString().replace("+", "%2B"), "UTF-8");
    } catch (Exception e) {
      Core.log("link: " + e);
      return null;
    }
  }

  /** Open the (unknown sources) setting for this app. */
  void openInstallSettings() {
    // Opens this app's "install unknown apps" permission screen.
    App.ui.post(() -> open(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, me())));
  }

  // ـــــ updates and uninstall ـــــ

  @Override
  public Map<String, Object> update() {
    return Updates.state(context);
  }

  @Override
  public void checkUpdate() {
    Updates.check(context);
  }

  @Override
  public void installUpdate() {
    Updates.install(context);
  }

  @Override
  public void uninstall() {
    // Opens the system uninstall confirmation for this app.
    open(new Intent(Intent.ACTION_DELETE, me()));
  }

  /** Fetch the official times in the background; reschedules and refreshes the screen on success. */
  @Override
  public void fetchOfficial() {
    // Each call starts a new thread. Alarms are rescheduled and the screen refreshed only when
    // Schedule.fetchOfficial returns true; exceptions are logged and nothing changes.
    new Thread(() -> {
      try {
        if (Schedule.fetchOfficial()) {
          Alarms.schedule(context); // reschedule with the fetched times
          MainActivity.refresh();
        }
      } catch (Exception e) {
        Core.log("official: " + e);
      }
    }).start();
  }
}

/*
 * Dispatches named requests from a host UI, each with an optional JSON argument, to handlers that
 * read the shared Settings from Core and return JSON text for the home screen, calendar, city
 * search, map readout or a user action. The entry point and the host callbacks are synchronized on
 * the instance, so the location-page fields below change under one lock, and Pages.build reads
 * them through this Api. Actions only change settings, then save at most once and afterwards may
 * ask the platform to fetch official times. Errors are logged and returned as an error object
 * instead of being thrown to the host.
 */
package sa.melravex.adhan.core;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Api {

  // Set by the host
  public final Platform platform;

  // Location page state
  String region;
  /**
   * Country and region are the location page's current picks: choosing a country clears region,
   * and applying a city clears both.
   */
  String country;
  /**
   * True from a locate action until gpsResult arrives.
   */
  boolean locating;
  /**
   * locateError comes from the host's GPS callback; linkError is set by the link and
   * national-address actions and cleared when their input is accepted.
   */
  String locateError;
  String linkError;

  public Api(Platform platform) { this.platform = platform; }

  /**
   * Always returns JSON text: a null or empty argument reaches Json.map as null instead of being
   * parsed, an unknown name gives the error "unknown", and any exception is logged with the
   * request name and its message returned as the error.
   */
  public synchronized String call(String fn, String json) {
    try {
      Map<String, Object> in = Json.map(json != null && !json.isEmpty() ? Json.parse(json) : null);
      Map<String, Object> r;
      switch (fn) {
        case "app": r = app(); break;
        case "home": r = home(); break;
        case "page": r = open(Json.str(in, "id", "settings"), Json.bool(in, "fresh", false)); break;
        case "calendar":
          // A year of 0 asks calendar for the current month and day.
          r = calendar(Json.integer(in, "year", 0), Json.integer(in, "month", 0), Json.integer(in, "day", 0));
          break;
        case "search": r = search(Json.str(in, "q", "")); break;
        case "mapInfo": r = mapInfo(Json.num(in, "lat", 0.0), Json.num(in, "lng", 0.0)); break;
        case "act": r = act(Json.str(in, "name", ""), in); break;
        default: r = Json.obj("error", "unknown"); break;
      }
      return Json.write(r);
    } catch (Exception e) {
      Core.log("api " + fn + ": " + e);
      return Json.write(Json.obj("error", String.valueOf(e.getMessage())));
    }
  }

  // The key if it names a known voice or sound, otherwise empty.
  public static String voiceFor(Platform p, String key) {
    if (key.equals(Sounds.NONE) || key.equals(Sounds.CHIME) || Sounds.file(key) != null) return key;
    // Each host voice is an array whose first element is its key.
    for (String[] v : p.voices()) if (v[0].equals(key)) return key;
    return "";
  }

  // ---------- app shell ----------

  private Map<String, Object> app() {
    // update here is true for any non-null available entry, while home only shows a banner when
    // that entry is a map.
    Settings s = Core.s();
    return Json.obj("name", "أذان غلّتي", "theme", s.theme, "arabicDigits", s.arabicDigits,
        "update", platform.update().get("available") != null,
        "locationChosen", s.locationChosen, "playing", platform.playing(), "alertsOff", s.alertsOff);
  }

  private Map<String, Object> open(String id, boolean fresh) {
    // Only a fresh open of the location page resets its state, so re-rendering keeps the user's
    // picks and error messages.
    if (id.equals("location") && fresh) {
      region = null; country = null; locating = false; locateError = null; linkError = null;
    }
    return Pages.build(this, id);
  }

  // ---------- request builders ----------

  private static Map<String, Object> row(int prayer, LocalDate day, long at,
                                         boolean current, boolean coming) {
    // The current and coming flags let the view highlight one row each.
    return Json.obj("prayer", prayer, "name", Text.prayerName(prayer, day), "time", Text.time(Schedule.local(at), true),
        "current", current, "coming", coming);
  }

  private static Map<String, Object> end(Schedule.Mark m) {
    return Json.obj("name", Text.prayerName(m.prayer, m.date), "time", Text.time(Schedule.local(m.at), false));
  }

  private Map<String, Object> home() {
    Settings s = Core.s();
    long now = Core.now();
    // Schedule.around gives the last mark at or before now and the next one after it.
    Schedule.Mark[] pair = Schedule.around(now);
    Schedule.Mark prev = pair[0], next = pair[1];
    LocalDate today = Schedule.local(now).toLocalDate();

    String label, count;
    // For 30 minutes (30 × 60,000 ms) after a mark other than index 1 the label counts up from it;
    // otherwise it counts down to the next mark, with index 1 getting its own label.
    if (prev.prayer != 1 && now - prev.at < 30L * 60_000) {
      label = "مضى على أذان " + Text.prayerName(prev.prayer, prev.date);
      count = Text.span(now - prev.at);
    } else if (next.prayer == 1) {
      label = "باقي على الشروق";
      // Adding 999 ms lifts any partial second to the next whole one, e.g. 59,001 ms becomes
      // 60,000, so truncating to seconds cannot show a second less than remains.
      count = Text.span(next.at - now + 999);
    } else {
      label = "باقي على أذان " + Text.prayerName(next.prayer, next.date);
      count = Text.span(next.at - now + 999);
    }

    // Iqama reminder countdown while it is still ahead
    String sub = "";
    // The reminder shows only for a mark with iqama on and alerts enabled.
    Settings.Prayer pp = s.prayers[prev.prayer];
    if (prev.prayer != 1 && pp.iqamaOn && !s.alertsOff) {
      // Minutes left until adhan plus iqamaMin: adhan 10.8 minutes ago with iqamaMin 15 gives 4.2,
      // shown as 5 after ceil; at zero or below the subtitle stays empty.
      double left = (prev.at + pp.iqamaMin * 60_000L - now) / 60_000.0;
      if (left > 0) sub = "تذكير الإقامة بعد " + Text.minutes((int) Math.ceil(left));
    }

    // Fraction of the gap between the two marks, clamped to 0..1; a zero or negative gap gives 0
    // instead of dividing by zero. E.g. prev 12:00, next 15:30, now 13:45 gives 105/210 = 0.5.
    double prog = next.at - prev.at <= 0 ? 0
        : Math.max(0, Math.min(1, (double) (now - prev.at) / (next.at - prev.at)));

    long[] times = Schedule.times(today);
    List<Object> rows = new ArrayList<>();
    // Flags compare dates as well as indices, so a next mark on tomorrow's date does not highlight
    // today's row of the same index.
    for (int i = 0; i < 6; i++) {
      rows.add(row(i, today, times[i], prev.date.equals(today) && prev.prayer == i,
          next.date.equals(today) && next.prayer == i));
    }
    // The two night instants are shown as the midnight and third entries.
    long[] night = Schedule.night(today);

    Map<String, Object> upd = platform.update().get("available") instanceof Map
        ? Json.map(platform.update().get("available")) : null;

    return Json.obj(
        "theme", s.theme, "place", s.locName, "locationChosen", s.locationChosen,
        "update", upd != null
            ? "فيه تحديث جديد " + Text.digits(Json.str(upd, "version", "")) + " — اضغط للتحديث" : null,
        "warn", s.alertsOff ? null : Pages.warning(this),
        "alertsOff", s.alertsOff,
        "period", prev.prayer,
        "label", label, "count", count,
        "sub", sub,
        "prev", end(prev), "next", end(next), "progress", prog,
        "day", Text.dayName(today), "date", Hijri.format(today) + "  •  " + Text.gregorian(today),
        "rows", rows,
        "midnight", Text.time(Schedule.local(night[0]), true),
        "third", Text.time(Schedule.local(night[1]), true),
        "playing", platform.playing());
  }

  // ---------- calendar ----------

  // Hijri months that span this Gregorian month, labelled with their Hijri year.
  private static String hijriRange(LocalDate first, LocalDate last) {
    // The user's hijriAdjust in days shifts both ends before conversion; Hijri.of is read as year,
    // month, day.
    long adj = Core.s().hijriAdjust;
    int[] a = Hijri.of(first.plusDays(adj)), b = Hijri.of(last.plusDays(adj));
    if (a == null || b == null) return "";
    // Same Hijri month and year gives one name, the same year only gives two months and one year,
    // and otherwise each month carries its own year.
    if (a[0] == b[0] && a[1] == b[1]) return Hijri.monthName(a[1]) + " " + Text.num(a[0]);
    if (a[0] == b[0]) return Hijri.monthName(a[1]) + " - " + Hijri.monthName(b[1]) + " " + Text.num(a[0]);
    return Hijri.monthName(a[1]) + " " + Text.num(a[0]) + " - " + Hijri.monthName(b[1]) + " " + Text.num(b[0]);
  }

  private Map<String, Object> calendar(int year, int month, int day) {
    LocalDate today = Schedule.today();
    // Year 0 means open on today.
    if (year == 0) { year = today.getYear(); month = today.getMonthValue(); day = today.getDayOfMonth(); }
    // Years are clamped to 1950..2076, the same bounds that decide whether prev and next links
    // exist.
    year = Math.max(1950, Math.min(2076, year));
    month = Math.max(1, Math.min(12, month));
    LocalDate first = LocalDate.of(year, month, 1);
    int len = first.lengthOfMonth();
    // With no day given, today is selected when viewing the current month, otherwise the 1st.
    if (day < 1)
      day = (year == today.getYear() && month == today.getMonthValue()) ? today.getDayOfMonth() : 1;
    // A day past the month's end is clamped, e.g. day 31 in February 2024 selects the 29th.
    LocalDate sel = first.withDayOfMonth(Math.min(day, len));

    List<Object> days = new ArrayList<>();
    for (int d = 1; d <= len; d++) {
      LocalDate date = first.withDayOfMonth(d);
      // Each day gets its Hijri day number, and Hijri month 9 is flagged as ramadan.
      int[] h = Hijri.of(date.plusDays(Core.s().hijriAdjust));
      days.add(Json.obj("n", d, "label", Text.num(d), "hijri", h == null ? "" : Text.num(h[2]),
          "ramadan", h != null && h[1] == 9, "today", date.equals(today), "selected", date.equals(sel)));
    }
    long[] times = Schedule.times(sel);
    List<Object> rows = new ArrayList<>();
    for (int i = 0; i < 6; i++) rows.add(row(i, sel, times[i], false, false));

    LocalDate prev = first.minusMonths(1), nxt = first.plusMonths(1);
    // offset turns ISO Monday=1..Sunday=7 into Sunday=0, the number of blank cells before the 1st
    // in a Sunday-first grid; back is true whenever the selection is not today.
    return Json.obj(
        "year", year, "month", month, "title", Text.monthName(month) + " " + Text.num(year),
        "hijriTitle", hijriRange(first, first.withDayOfMonth(len)),
        "offset", first.getDayOfWeek().getValue() % 7, "days", days,
        "selected", Text.dayName(sel) + "  " + Text.gregorian(sel),
        "selectedHijri", Hijri.format(sel), "rows", rows, "back", !sel.equals(today),
        "prev", prev.getYear() >= 1950 ? Json.obj("year", prev.getYear(), "month", prev.getMonthValue()) : null,
        "next", nxt.getYear() <= 2076 ? Json.obj("year", nxt.getYear(), "month", nxt.getMonthValue()) : null);
  }

  private Map<String, Object> search(String q) {
    List<Object> results = new ArrayList<>();
    // At most 6 matches; each carries an act naming its country and the city's index in that
    // country's list, the pair the city action reads back.
    for (Cities.City c : Cities.search(q, 6))
      results.add(Json.obj("name", c.name, "sub", c.region.isEmpty() ? c.country.name : c.region,
          "act", "city:" + c.country.name, "value", c.country.cities.indexOf(c)));
    // The not-found message appears only when nothing matched and the query has at least two
    // non-space characters.
    return Json.obj("results", results,
        "none", results.isEmpty() && q.trim().length() >= 2
            ? "ما لقيناها في القائمة. حددها من الخريطة تحت." : null);
  }

  private Map<String, Object> mapInfo(double lat, double lng) {
    // The readout pairs the tapped coordinates, wrapped in direction marks, with the nearest city
    // and its distance rounded to whole units.
    Cities.City near = Cities.nearest(lat, lng);
    double dist = Cities.distance(lat, lng, near.mapLat, near.mapLng);
    Settings s = Core.s();
    Cities.City on = Cities.chosen();
    // The returned lat and lng are the chosen city's map point, or the saved coordinates, not the
    // tapped point.
    return Json.obj(
        "info", "\u200e" + Text.digits(String.format(Locale.US, "%.5f, %.5f", lat, lng))
            + "\u200f    أقرب مدينة: " + near.name + " (" + Text.num((int) Math.round(dist)) + " كم)",
        "lat", on != null ? on.mapLat : s.lat, "lng", on != null ? on.mapLng : s.lng);
  }

  // ---------- host callbacks ----------

  public synchronized void gpsResult(Double lat, Double lng, String error) {
    // Locating always ends here, and the error is stored even when coordinates also arrive.
    locating = false;
    locateError = error;
    if (lat != null && lng != null) {
      // A fix is applied, saved and only then used to fetch official times.
      Cities.applyPoint(lat, lng, "", "map");
      Core.save();
      platform.fetchOfficial();
    }
  }

  // The host's file picker chose a sound for one or many prayers.
  public synchronized void soundPicked(String actName, String key) {
    if (key == null) return; // cancelled
    Settings s = Core.s();
    // The action name is the one passed to pickSound, e.g. "sound:3" sets prayer 3's sound and
    // "allVoice:0" sets every pre voice; a null key saves nothing.
    String[] p = actName.split(":");
    if (p[0].equals("sound")) {
      s.prayers[Integer.parseInt(p[1])].sound = key;
    } else if (p[0].equals("allSound")) {
      for (int i : Sounds.sharedPrayers()) s.prayers[i].sound = key;
    } else if (p[0].equals("preVoice")) {
      s.prayers[Integer.parseInt(p[1])].preVoice = key;
    } else if (p[0].equals("iqamaVoice")) {
      s.prayers[Integer.parseInt(p[1])].iqamaVoice = key;
    } else if (p[0].equals("allVoice")) {
      setAllVoice(Integer.parseInt(p[1]), key);
    }
    Core.save();
  }

  /**
   * Kind 0 sets the pre voice of all six prayers; any other kind sets the iqama voice of all but
   * index 1.
   */
  private void setAllVoice(int kind, String key) {
    for (int i = 0; i < 6; i++) {
      if (kind == 0) Core.s().prayers[i].preVoice = key;
      else if (i != 1) Core.s().prayers[i].iqamaVoice = key;
    }
  }

  // ---------- actions ----------

  private Map<String, Object> act(String name, Map<String, Object> in) {
    Settings s = Core.s();
    // A limit of 2 keeps later colons in arg, so "say:2:1" yields arg "2:1".
    String[] parts = name.split(":", 2);
    String a = parts[0], arg = parts.length > 1 ? parts[1] : "";
    // Single-digit index from the name, 0 otherwise.
    int iarg = arg.matches("\\d") ? Integer.parseInt(arg) : 0;
    // The value in each type an action may use; other types read as defaults.
    Object raw = in.get("value");
    String val = raw instanceof String ? (String) raw : "";
    int ival = raw instanceof Number ? ((Number) raw).intValue() : 0;
    double dval = raw instanceof Number ? ((Number) raw).doubleValue() : 0;
    boolean bval = raw instanceof Boolean && (Boolean) raw;
    // Saving and refetching are deferred to the end so one action saves at most once and refetches
    // after the save.
    boolean save = false, refetch = false;

    switch (a) {
      case "say": {
        String[] pp = arg.split(":");
        // arg holds two integers, passed to Planner.preview to build the event that is spoken.
        Schedule.Event ev = Planner.preview(Integer.parseInt(pp[0]), Integer.parseInt(pp[1]));
        Settings.Prayer q = s.prayers[ev.prayer];
        // A second press stops playback instead of speaking again; IQAMA events use the iqama
        // voice, others the pre voice.
        if (platform.playing()) platform.stopSound();
        else platform.say(ev.kind == Schedule.IQAMA ? q.iqamaVoice : q.preVoice, Schedule.phrase(ev));
        break;
      }
      case "preVoice": case "iqamaVoice":
        platform.stopSound();
        // Browsing hands the full action name to the host picker, whose answer comes back through
        // soundPicked; nothing is saved now.
        if (val.equals(Pages.BROWSE)) platform.pickSound(name);
        else {
          if (a.equals("preVoice")) s.prayers[iarg].preVoice = val;
          else s.prayers[iarg].iqamaVoice = val;
          save = true;
        }
        break;
      case "allVoice":
        platform.stopSound();
        if (val.equals(Pages.BROWSE)) platform.pickSound(name);
        else if (val.equals("*mixed*")) { /* picking *mixed* keeps what is there */ }
        else { setAllVoice(iarg, val); save = true; }
        break;
      case "speechRate": s.speechRate = dval; save = true; break;
      case "alertStyle": s.alertStyle = val; save = true; break;
      case "notifyVolume": s.notifyVolume = ival; save = true; break;
      case "playSound": {
        int p = Integer.parseInt(arg);
        if (platform.playing()) platform.stopSound();
        else platform.playAdhan(Sounds.effective(s.prayers[p].sound, p), p);
        break;
      }
      case "testAdhan":
        if (platform.playing()) platform.stopSound();
        else platform.playAdhan(s.prayers[2].sound, 2);
        break;
      case "stop": platform.stopSound(); break;
      case "testNotify": platform.say(s.prayers[3].iqamaVoice, "اقتربت إقامة صلاة العصر"); break;

      case "locate":
        // locating is set before calling the host so the page can show progress until gpsResult
        // clears it.
        locating = true; locateError = null;
        platform.locate();
        break;
      case "method": s.method = val; refetch = save = true; break;
      case "highLat": s.highLat = val; save = true; break;
      case "asr": s.asr = val; refetch = save = true; break;
      // The step is added to the current adjustment and clamped to ±60, e.g. 58 plus 5 stays at
      // 60.
      case "adjust": s.adjust[iarg] = Math.max(-60, Math.min(60, s.adjust[iarg] + ival)); save = true; break;
      case "url": platform.openUrl(val); break;

      case "city": {
        Cities.Country c = Cities.find(arg);
        // An index outside the country's list ends the action with nothing saved.
        if (ival < 0 || ival >= c.cities.size()) break;
        Cities.apply(c.cities.get(ival));
        region = null; country = null;
        refetch = save = true;
        break;
      }
      case "theme": s.theme = val; save = true; break;
      case "country": country = val; region = null; break;
      case "region": region = val; break;
      case "link": {
        String input = Json.str(in, "link", "").trim();
        if (input.isEmpty()) { linkError = "الصق الرابط أو اكتب الإحداثيات أول."; break; }
        // The input is parsed directly first; only if that fails is the host asked to expand it
        // and the result parsed again, and a second failure leaves the location unchanged.
        double[] coords = Cities.parseLocation(input);
        if (coords == null) {
          // The host may expand a short link into one that carries the coordinates.
          String expanded = platform.expandLink(input);
          if (expanded != null) coords = Cities.parseLocation(expanded);
        }
        if (coords == null) { linkError = "ما قدرت أقرأ الإحداثيات. مثال صحيح: 27.6283, 38.5480 أو رابط من خرائط قوقل."; break; }
        linkError = null;
        Cities.applyPoint(coords[0], coords[1], Json.str(in, "place", ""), "coords");
        refetch = save = true;
        break;
      }
      case "national": {
        // Short national address: four Latin letters then four digits (ABCD1234),
        // opened as a map search.
        String code = Text.latin(Json.str(in, "national", "")).replace(" ", "").toUpperCase(Locale.ROOT);
        // After conversion to Latin digits, spaces are removed and letters upper-cased, so "abcd
        // 1234" passes as ABCD1234; a valid code only opens a map search and does not change the
        // location.
        if (!code.matches("^[A-Z]{4}\\d{4}$")) {
          linkError = "العنوان الوطني المختصر: ٤ حروف إنجليزية ثم ٤ أرقام، مثل ABCD1234.";
          break;
        }
        linkError = null;
        platform.openUrl("https://www.google.com/maps/search/" + code);
        break;
      }
      case "mapPick":
        // Missing coordinates fall back to the saved ones.
        Cities.applyPoint(Json.num(in, "lat", s.lat), Json.num(in, "lng", s.lng),
            Json.str(in, "place", ""), "map");
        refetch = save = true;
        break;

      case "tzMode": s.tzMode = val; refetch = save = true; break;
      case "tzOffset": s.tzOffset = dval; save = true; break;
      case "summer": s.summerTime = bval; save = true; break;
      case "hijriAdjust": s.hijriAdjust = ival; save = true; break;

      case "adhanVolume": s.adhanVolume = ival; save = true; break;
      case "silentPlay": s.silentPlay = bval; save = true; break;
      case "digits": s.arabicDigits = bval; save = true; break;
      case "hour24": s.hour24 = bval; save = true; break;

      case "addSound": platform.pickSound("add"); break;
      case "sound": case "allSound":
        platform.stopSound();
        if (val.equals(Pages.BROWSE)) platform.pickSound(name);
        else if (a.equals("sound")) { s.prayers[iarg].sound = val; save = true; }
        else if (!val.equals("*mixed*")) { // picking *mixed* keeps what is there
          for (int i : Sounds.sharedPrayers()) s.prayers[i].sound = val;
          save = true;
        }
        break;
      case "removeSound": {
        platform.stopSound();
        // The file is deleted only if val names a stored sound; a failed delete is logged and
        // settings are still saved.
        File gone = Sounds.file(val);
        if (gone != null && !gone.delete()) Core.log("delete failed " + gone.getName());
        save = true;
        break;
      }

      // A true value means alerts on; turning them off also stops any sound playing.
      case "alerts": s.alertsOff = !bval; if (!bval) platform.stopSound(); save = true; break;
      case "adhanOn": s.prayers[iarg].adhanOn = bval; save = true; break;
      case "iqamaOn": s.prayers[iarg].iqamaOn = bval; save = true; break;
      case "preOn": s.prayers[iarg].preOn = bval; save = true; break;
      case "preMin": s.prayers[iarg].preMin = ival; save = true; break;
      // customMinutes hold minutes since midnight; this keeps the hour and replaces the minute,
      // e.g. 125 (2:05) with 30 gives 150.
      case "customMinute": s.customMinutes[iarg] = (s.customMinutes[iarg]/60)*60
          + ival; save = true; break;
      // This keeps the minute and replaces the hour, e.g. 125 with 4 gives 245.
      case "customHour": s.customMinutes[iarg] = ival*60 + (s.customMinutes[iarg]%60);
        save = true;
        break;
      case "custom": s.customEnabled = bval; save = true; break;
      case "adhanType": s.prayers[iarg].adhanType = val; save = true; break;
      case "iqamaMin": s.prayers[iarg].iqamaMin = ival; save = true; break;
      // Close delays are kept within 0..MAX_CLOSE.
      case "preClose": s.preClose = Math.max(0, Math.min(Settings.MAX_CLOSE, ival)); save = true; break;
      case "adhanClose": s.adhanClose = Math.max(0, Math.min(Settings.MAX_CLOSE, ival)); save = true; break;
      case "iqamaClose": s.iqamaClose = Math.max(0, Math.min(Settings.MAX_CLOSE, ival)); save = true; break;
      case "adjustReset": s.adjust = new int[6]; save = true; break;
      case "officialOnline": s.officialOnline = bval; refetch = save = true; break;

      case "permission": platform.requestPermission(arg); break;
      case "checkUpdate": platform.checkUpdate(); break;
      case "installUpdate": platform.installUpdate(); break;
      case "uninstall": platform.uninstall(); break;
      case "preview": {
        String[] pp = arg.split(":");
        platform.preview(Integer.parseInt(pp[0]), Integer.parseInt(pp[1]));
        break;
      }
      default: Core.log("unknown act " + name);
    }
    if (save) Core.save();
    if (refetch) platform.fetchOfficial();
    // The reply is the same for every action, carrying the theme so the view can restyle at once.
    return Json.obj("ok", true, "theme", s.theme);
  }
}

/*
 * Holds the user's configuration as public mutable fields with defaults, and converts it to and
 * from a map built with the Json helpers. from starts from a default instance, overwrites each
 * field whose key it finds, then calls fix, which forces the enumerated strings to known values
 * and clamps the numbers into ranges; toMap writes the same keys back. The six per-prayer slots in
 * prayers run parallel to the six-element adjust and customMinutes arrays, and fix indexes all
 * three from 0 to 5.
 */
package sa.melravex.adhan.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** User configuration with defensive validation and defaults. */
public final class Settings {
  /**
   * Upper bound that fix applies to adhanClose, preClose and iqamaClose.
   */
  public static final int MAX_CLOSE = 5999;

  /**
   * Alert options for one prayer slot; the constructor overrides some of these defaults for slot
   * 1.
   */
  public static final class Prayer {
    public boolean preOn = true;
    public boolean adhanOn = true;
    public boolean iqamaOn = true;
    public int preMin = 10;
    public int iqamaMin = 10;
    public String adhanType = "screen";
    public String sound = "";
    public String preVoice = "";
    public String iqamaVoice = "";
  }

  public boolean locationChosen = false;
  public String locName = "مكة المكرمة";
  public String country = "السعودية";
  public String city = "مكة المكرمة";
  public String locSource = "city";
  public double lat = 21.4225;
  public double lng = 39.8262;
  public int cityId = 0;
  public String tzMode = "city";
  public String tzId = "Arab Standard Time";
  public double tzOffset = 3.0;

  public String method = "ummalqura";
  public String asr = "standard";
  public String highLat = "angle";
  /**
   * Per-slot offsets that fix clamps to -60..60; from keeps the default if the stored list has any
   * length other than six.
   */
  public int[] adjust = new int[6];
  public boolean summerTime = false;
  public boolean officialOnline = true;

  public boolean customEnabled = false;
  /**
   * Per-slot values that fix clamps to 0..1439, so 1500 becomes 1439 and -5 becomes 0.
   */
  public int[] customMinutes = {300, 390, 750, 960, 1110, 1200};

  public boolean hour24 = false;
  public boolean arabicDigits = true;
  public String theme = "dark";
  public int hijriAdjust = 0;
  public int adhanVolume = 80;
  public int notifyVolume = 70;
  public String alertStyle = "window";
  public boolean silentPlay = false;
  public int adhanClose = 300;
  public int preClose = 60;
  public int iqamaClose = 180;
  public double speechRate = 1.0;
  public boolean alertsOff = false;

  /**
   * Filled by the constructor, so from and fix can read every slot without null checks.
   */
  public Prayer[] prayers = new Prayer[6];

  public Settings() {
    // Default iqama minutes per slot; slot 1 gets 0 with iqama and adhan off and type "notice".
    int[] iqama = {10, 0, 10, 10, 5, 10};
    for (int i = 0; i < 6; i++) {
      prayers[i] = new Prayer();
      prayers[i].adhanOn = i != 1;
      prayers[i].adhanType = i == 1 ? "notice" : "screen";
      prayers[i].iqamaOn = i != 1;
      prayers[i].iqamaMin = iqama[i];
    }
  }

  private static int clamp(int v, int lo, int hi) {
    return Math.max(lo, Math.min(hi, v));
  }

  /**
   * Normalizes the loaded values in place; it is idempotent, so calling it again leaves an already
   * fixed instance unchanged.
   */
  public void fix() {
    // Any theme other than "light", including null, becomes "dark"; alertStyle works the same way
    // with "popup".
    if (!"light".equals(theme)) theme = "dark";
    if (!"popup".equals(alertStyle)) alertStyle = "window";
    adhanClose = clamp(adhanClose, 0, MAX_CLOSE);
    preClose = clamp(preClose, 0, MAX_CLOSE);
    iqamaClose = clamp(iqamaClose, 0, MAX_CLOSE);
    for (int i = 0; i < 6; i++) {
      // A preMin of 0 becomes 1 and 130 becomes 120.
      prayers[i].preMin = clamp(prayers[i].preMin, 1, 120);
      // Slot 1 is skipped, so its iqamaMin of 0 survives even though the range is 1..90.
      if (i != 1) prayers[i].iqamaMin = clamp(prayers[i].iqamaMin, 1, 90);
    }
    // Slot 1 is forced back to no iqama and a notice alert whatever the stored map held.
    prayers[1].iqamaOn = false;
    prayers[1].adhanType = "notice";
    lat = Math.max(-90, Math.min(90, lat));
    lng = Math.max(-180, Math.min(180, lng));
    adhanVolume = clamp(adhanVolume, 0, 100);
    notifyVolume = clamp(notifyVolume, 0, 100);
    hijriAdjust = clamp(hijriAdjust, -2, 2);
    // Written as negated comparisons so that NaN, which fails both tests, is also reset to 1.0.
    if (!(speechRate >= 0.5) || !(speechRate <= 1.5)) speechRate = 1.0;
    for (int i = 0; i < 6; i++) {
      adjust[i] = clamp(adjust[i], -60, 60);
      customMinutes[i] = clamp(customMinutes[i], 0, 1439);
    }
  }

  /**
   * Reads a list of exactly fallback.length numbers; a list of any other length returns the
   * fallback array itself, and a non-number element keeps the fallback value at that position.
   */
  private static int[] ints(Object value, int[] fallback) {
    List<Object> items = Json.list(value);
    if (items.size() != fallback.length) return fallback;
    int[] out = new int[fallback.length];
    for (int i = 0; i < out.length; i++) {
      // intValue truncates, so a stored 2.7 becomes 2 and -2.7 becomes -2.
      out[i] = items.get(i) instanceof Number
          ? ((Number) items.get(i)).intValue() : fallback[i];
    }
    return out;
  }

  /**
   * Each field passes its current default as the fallback, so a missing key keeps the default; fix
   * runs last, so the result is always normalized.
   */
  public static Settings from(Map<String, Object> root) {
    Settings s = new Settings();
    s.locationChosen = Json.bool(root, "locationChosen", s.locationChosen);
    s.locName = Json.str(root, "locName", s.locName);
    s.country = Json.str(root, "country", s.country);
    s.city = Json.str(root, "city", s.city);
    s.locSource = Json.str(root, "locSource", s.locSource);
    s.lat = Json.num(root, "lat", s.lat);
    s.lng = Json.num(root, "lng", s.lng);
    s.cityId = Json.integer(root, "cityId", s.cityId);
    s.tzMode = Json.str(root, "tzMode", s.tzMode);
    s.tzId = Json.str(root, "tzId", s.tzId);
    s.tzOffset = Json.num(root, "tzOffset", s.tzOffset);
    s.method = Json.str(root, "method", s.method);
    s.asr = Json.str(root, "asr", s.asr);
    s.highLat = Json.str(root, "highLat", s.highLat);
    s.adjust = ints(root.get("adjust"), s.adjust);
    s.summerTime = Json.bool(root, "summerTime", s.summerTime);
    s.officialOnline = Json.bool(root, "officialOnline", s.officialOnline);
    s.customEnabled = Json.bool(root, "customEnabled", s.customEnabled);
    s.customMinutes = ints(root.get("customMinutes"), s.customMinutes);
    s.hour24 = Json.bool(root, "hour24", s.hour24);
    s.arabicDigits = Json.bool(root, "arabicDigits", s.arabicDigits);
    s.theme = Json.str(root, "theme", s.theme);
    s.hijriAdjust = Json.integer(root, "hijriAdjust", s.hijriAdjust);
    s.adhanVolume = Json.integer(root, "adhanVolume", s.adhanVolume);
    s.notifyVolume = Json.integer(root, "notifyVolume", s.notifyVolume);
    s.alertStyle = Json.str(root, "alertStyle", s.alertStyle);
    s.silentPlay = Json.bool(root, "silentPlay", s.silentPlay);
    s.adhanClose = Json.integer(root, "adhanClose", s.adhanClose);
    s.preClose = Json.integer(root, "preClose", s.preClose);
    s.iqamaClose = Json.integer(root, "iqamaClose", s.iqamaClose);
    s.speechRate = Json.num(root, "speechRate", s.speechRate);
    s.alertsOff = Json.bool(root, "alertsOff", s.alertsOff);
    List<Object> prayers = Json.list(root.get("prayers"));
    // Reads at most six entries; a shorter list leaves the remaining slots at their constructor
    // defaults, and extra entries are ignored.
    for (int i = 0; i < 6 && i < prayers.size(); i++) {
      Map<String, Object> pm = Json.map(prayers.get(i));
      Prayer p = s.prayers[i];
      p.preOn = Json.bool(pm, "preOn", p.preOn);
      p.preMin = Json.integer(pm, "preMin", p.preMin);
      p.adhanOn = Json.bool(pm, "adhanOn", p.adhanOn);
      p.adhanType = Json.str(pm, "adhanType", p.adhanType);
      p.sound = Json.str(pm, "sound", p.sound);
      p.iqamaOn = Json.bool(pm, "iqamaOn", p.iqamaOn);
      p.iqamaMin = Json.integer(pm, "iqamaMin", p.iqamaMin);
      p.preVoice = Json.str(pm, "preVoice", p.preVoice);
      p.iqamaVoice = Json.str(pm, "iqamaVoice", p.iqamaVoice);
    }
    s.fix();
    return s;
  }

  /**
   * Uses the same key names that from reads, so a map written here loads back into equal field
   * values.
   */
  public Map<String, Object> toMap() {
    List<Object> out = new ArrayList<Object>();
    for (Prayer p : prayers) {
      out.add(Json.obj("preOn", p.preOn, "preMin", p.preMin,
          "adhanOn", p.adhanOn, "adhanType", p.adhanType,
          "sound", p.sound, "iqamaOn", p.iqamaOn, "iqamaMin", p.iqamaMin,
          "preVoice", p.preVoice, "iqamaVoice", p.iqamaVoice));
    }
    return Json.obj("locationChosen", locationChosen, "locName", locName,
        "country", country, "city", city, "locSource", locSource,
        "lat", lat, "lng", lng, "cityId", cityId, "tzMode", tzMode,
        "tzId", tzId, "tzOffset", tzOffset, "method", method, "asr", asr,
        "highLat", highLat, "adjust", adjust, "summerTime", summerTime,
        "officialOnline", officialOnline, "customEnabled", customEnabled,
        "customMinutes", customMinutes, "hour24", hour24,
        "arabicDigits", arabicDigits, "theme", theme,
        "hijriAdjust", hijriAdjust, "adhanVolume", adhanVolume,
        "notifyVolume", notifyVolume, "alertStyle", alertStyle,
        "silentPlay", silentPlay, "adhanClose", adhanClose,
        "preClose", preClose, "iqamaClose", iqamaClose,
        "speechRate", speechRate, "alertsOff", alertsOff,
        "prayers", out);
  }
}

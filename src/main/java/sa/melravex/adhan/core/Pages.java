/*
 * Builds every settings page as a tree of maps and lists that the platform draws, reading saved
 * values through Core.s() and live device state through the Api it is given. build maps a page
 * name to one private builder, and each builder puts its pieces together from the small factory
 * helpers near the top. Optional pieces are written as "condition ? piece : null", and list drops
 * those nulls, so a hidden piece never reaches the tree. Every action a piece triggers is a string
 * such as "adjust:3", which the platform hands back to be handled. Pages name their parent page,
 * so back navigation follows the same names that build accepts.
 */
package sa.melravex.adhan.core;

import java.io.File;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All of the app's settings pages, as data.
 *
 * Each page is a plain {@code Map<String,Object>} tree of pieces (cards, links,
 * switches, selects and so on) that the platform draws.
 */
final class Pages {
    /**
     * Used as an option value in the sound and voice pickers, and it is always the last option in
     * each of them.
     */
    static final String BROWSE = "*browse*";

    private Pages() {}

    /**
     * Fetches the current settings on every call, so builders that call it many times all read
     * whatever Core.s() holds at that moment.
     */
    private static Settings s() {
        return Core.s();
    }

    /**
     * Drops null entries so callers can pass "cond ? piece : null" for optional pieces. An empty
     * or all-null argument list gives an empty, mutable list.
     */
    private static List<Object> list(Object... a) {
        List<Object> l = new ArrayList<>();
        for (Object x : a) {
            if (x != null) {
                l.add(x);
            }
        }
        return l;
    }

    /**
     * Every piece is one map with its type under "t", followed by the key/value pairs in kv, given
     * in turn as key, value, key, value.
     */
    private static Map<String, Object> node(String type, Object... kv) {
        Map<String, Object> n = Json.obj("t", type);
        n.putAll(Json.obj(kv));
        return n;
    }

    /// A rounded card holding pieces.
    private static Map<String, Object> card(Object... kids) {
        return node("card", "c", list(kids));
    }

    /// A small heading inside a card.
    private static Map<String, Object> title(String text) {
        return node("title", "text", text);
    }

    /**
     * cls holds space-separated style words such as "teal strong" or "danger small", which the
     * platform reads.
     */
    private static Map<String, Object> text(String text, String cls) {
        return node("text", "text", text, "cls", cls);
    }

    private static Map<String, Object> muted(String text) {
        return node("text", "text", text, "cls", "muted");
    }

    private static Map<String, Object> line() {
        return node("line");
    }

    /**
     * go names the page to open, and it is one of the names that build accepts.
     */
    private static Map<String, Object> link(String icon, String head, String sub, String go) {
        return node("link", "icon", icon, "title", head, "sub", sub, "go", go);
    }

    /**
     * act is the action string sent when the switch changes. The current state goes in as on.
     */
    private static Map<String, Object> toggle(String head, String sub, boolean on, String act) {
        return node("switch", "title", head, "sub", sub, "on", on, "act", act);
    }

    private static Map<String, Object> button(String text, String kind, String act) {
        return node("btn", "text", text, "kind", kind, "act", act);
    }

    private static Map<String, Object> button(String icon, String text, String kind, String act) {
        return node("btn", "icon", icon, "text", text, "kind", kind, "act", act);
    }

    /// One selectable option of a dropdown: value first, label second.
    private static List<Object> option(Object value, String label) {
        // Arrays.asList gives a fixed-size two-element list. Values may be strings, numbers or
        // booleans, and they must match the type of the value passed to select or seg for the
        // current choice to show.
        return Arrays.asList(value, label);
    }

    private static Map<String, Object> select(String head, List<Object> options, Object value, String act) {
        return node("select", "label", head, "options", options, "value", value, "act", act);
    }

    /**
     * A segmented control. Its options are option pairs, and value picks the highlighted one.
     */
    private static Map<String, Object> seg(Object value, String act, Object... options) {
        return node("seg", "value", value, "act", act, "options", list(options));
    }

    /**
     * A null parent marks the root page. Every other page names the page it is reached from,
     * either "settings" or "alerts".
     */
    private static Map<String, Object> page(String title, String parent, Object... items) {
        return Json.obj("title", title, "parent", parent, "items", list(items));
    }

    // ---- the registry: page name to page ----

    /// Builds one page as data; unknown names fall back to the main settings page.
    static Map<String, Object> build(Api api, String page) {
        // Switching on a String throws NullPointerException for a null page, so callers must pass
        // a name, even an unknown one, to land on the settings page.
        switch (page) {
            case "general":      return general(api);
            case "theme":        return theme();
            case "location":     return location(api);
            case "method":       return method();
            case "adjust":       return adjust();
            case "summer":       return summer();
            case "format":       return format();
            case "alerts":       return alerts(api);
            case "pre":          return pre(api);
            case "adhan":        return adhan(api);
            case "iqama":        return iqama(api);
            case "permissions":  return permissions(api);
            case "update":       return update(api);
            default:             return settings(api);
        }
    }

    /// Counts the permissions the app needs that this device has not granted yet.
    static int missingPermissions(Api api, boolean criticalOnly) {
        // An entry counts as missing only when "ok" is not true and "optional" is not true.
        // Entries without those keys count as not granted and not optional.
        int missing = 0;
        for (Map<String, Object> perm : api.platform.permissions()) {
            if (Json.bool(perm, "ok", false) || Json.bool(perm, "optional", false)) {
                continue;
            }
            // With criticalOnly, entries that are not marked "critical" are skipped as well. The
            // settings page passes false, so it counts every non-optional gap.
            if (criticalOnly && !Json.bool(perm, "critical", false)) {
                continue;
            }
            missing++;
        }
        return missing;
    }

    /// The line for the platform's warning bar: a missing critical permission
    /// comes first, then the banner of any other missing permission.
    static String warning(Api api) {
        // The list is read once and scanned twice, so a missing critical entry wins over an
        // earlier entry that has a banner, whatever their order.
        List<Map<String, Object>> perms = api.platform.permissions();
        for (Map<String, Object> p : perms) {
            // This first pass does not look at "optional". Any critical entry that is not ok gives
            // the fixed message.
            if (!Json.bool(p, "ok", false) && Json.bool(p, "critical", false)) {
                return "الأذان محتاج أذونات عشان يشتغل — اضغط هنا";
            }
        }
        for (Map<String, Object> p : perms) {
            // Falls through to the first entry that is not ok and carries a banner. The result is
            // null when nothing qualifies, meaning no warning bar.
            if (!Json.bool(p, "ok", false) && Json.str(p, "banner", null) != null) {
                return Json.str(p, "banner", null);
            }
        }
        return null;
    }

    // ---- pages ----

    private static Map<String, Object> settings(Api api) {
        Settings s = s();
        // True as soon as any prayer has a non-zero minute adjustment. An all-zero array keeps it
        // false.
        boolean anyAdjust = false;
        for (int v : s.adjust) {
            anyAdjust |= v != 0;
        }
        // Fixed custom times come first in the subtitle, then minute adjustments, then the generic
        // hint.
        String adjustSub = s.customEnabled ? "مفعّل: أوقات ثابتة كتبتها بنفسك" : (anyAdjust ? "فيه أوقات معدّلة بالدقائق" : "زيادة ونقصان بالدقائق، أو أوقات ثابتة تكتبها بنفسك");

        int permMissing = missingPermissions(api, false);
        Map<String, Object> permsLink = link("check", "أذونات الأذان", permMissing == 0 ? "كل الأذونات مفعّلة ✓" : "فيه أذونات ناقصة، اضغط وفعّلها", "permissions");
        // Only a missing permission adds the "warn" key, so the link is plain when everything is
        // granted.
        if (permMissing > 0) {
            permsLink.put("warn", true);
        }
        // Link order here is the order on screen. The method name comes from
        // Astro.method(s.method), and any theme other than "light" is labelled dark.
        return page("الإعدادات", null, permsLink, link("pin", "الموقع", s.locName, "location"), link("calendar", "طريقة الحساب", Astro.method(s.method).name, "method"), link("plus", "تعديل الأوقات", adjustSub, "adjust"), link("sun", "التوقيت الصيفي", s.summerTime ? "مفعّل: ساعة زيادة على كل المواقيت" : "مطفأ", "summer"), link("clock", "تنسيق الوقت", s.hour24 ? "٢٤ ساعة" : "١٢ ساعة", "format"), link("moon", "المظهر", s.theme.equals("light") ? "نهاري" : "ليلي", "theme"), link("bell", "التنبيهات والأصوات", s.alertsOff ? "كل التنبيهات متوقفة" : "قبل الأذان، وقت الأذان، الإقامة، وشكل التنبيه", "alerts"), link("gear", "عام", "الأرقام، التاريخ الهجري، حذف البرنامج", "general"));
    }

    private static Map<String, Object> permissions(Api api) {
        List<Object> items = new ArrayList<>();
        items.add(muted("أندرويد يحتاج هذي الأذونات عشان يأذّن في الوقت بالضبط، حتى والجوال مقفل."));
        // One card per permission the platform reports. The enable button appears only for entries
        // that are not ok, and its action carries the entry's id after "permission:".
        for (Map<String, Object> p : api.platform.permissions()) {
            boolean ok = Json.bool(p, "ok", false);
            items.add(card(node("status", "title", Json.str(p, "title", ""), "ok", ok), muted(Json.str(p, "sub", "")), ok ? null : button("فعّل", "primary", "permission:" + Json.str(p, "id", ""))));
        }
        // This last card always shows, granted or not. Its preview button uses the same
        // "preview:1:3" action as the alerts page.
        items.add(card(title("إذا تأخر الأذان أو ما طلعت شاشته"), muted("بعض الأجهزة (شاومي، هواوي، أوبو، ريلمي وغيرها) تقفل البرامج في الخلفية. من إعدادات الجوال ← البرامج ← أذان سراج: فعّل «التشغيل التلقائي» وخلّ البطارية «بدون قيود»."), muted("وفي شاومي وريدمي: من «أذونات أخرى» فعّل «العرض على شاشة القفل» و«فتح النوافذ أثناء العمل في الخلفية»."), button("play", "معاينة تنبيه الأذان", "primary", "preview:1:3")));
        return page("أذونات الأذان", "settings", items.toArray());
    }

    private static Map<String, Object> location(Api api) {
        Settings s = s();
        // Locale.US keeps a dot as the decimal mark before Text.digits reshapes the digits.
        String coords = String.format(Locale.US, "%.4f, %.4f", s.lat, s.lng);
        long nowEpoch = Core.now();
        // The local clock's offset from UTC, rounded to the minute, in seconds.
        int offsetMin = (int) Math.floorDiv(Schedule.local(nowEpoch).toEpochSecond(ZoneOffset.UTC) - Math.floorDiv(nowEpoch, 1000L) + 30, 60);
        int offsetSec = offsetMin * 60;
        Cities.City bound = Cities.chosen();
        // sourceOf reports where today's times came from. Only BUNDLED and FETCHED are compared
        // against here.
        int src = Schedule.sourceOf(Schedule.today());
        // Fixed custom times take precedence. BUNDLED and FETCHED get the two official wordings,
        // and anything else falls back to the computed wording.
        String trust = s.customEnabled ? "الأوقات: ثابتة كتبتها بنفسك" : src == Schedule.BUNDLED ? "✓ من جدول تقويم أم القرى الرسمي، حتى " + Text.gregorian(Official.last()) : src == Schedule.FETCHED ? "✓ من محرك تقويم أم القرى الرسمي لمكانك، ومحفوظة على جوالك" : (Schedule.officialApplies() && s.officialOnline) ? "الأوقات محسوبة مؤقتاً، ويجيب الرسمي أول ما يتوفر الإنترنت" : "الأوقات محسوبة فلكياً على إحداثيات الموقع";
        // Set only when a bound city exists and is flagged as corrected. That adds a gold note
        // explaining the small gap from the published times.
        boolean mismatch = bound != null && bound.corrected;
        Map<String, Object> header = card(node("place", "text", s.locName), text("\u200e" + Text.digits(coords), "muted"), muted("التوقيت: \u200eUTC" + offsetText(offsetSec) + "\u200f"), text(trust, "teal strong"), mismatch ? text("الموقع الرسمي مسجّل " + bound.name + " بمكان غير مكانها، فهذي أوقات محرك التقويم الرسمي على مكانها الصحيح، وتختلف عن المنشور باسمها بدقيقة أو دقيقتين.", "gold small") : null);
        header.put("gold", true);

        // A country picked in the current session (api.country) takes priority over the saved one.
        // This lets the dropdowns follow the user's choice before any city is saved.
        Cities.Country sel = Cities.find(api.country != null ? api.country : s.country);
        List<Object> countries = new ArrayList<>();
        for (Cities.Country c : Cities.all()) {
            countries.add(option(c.name, c.name));
        }
        Cities.City b = Cities.chosen();

        String region = null;
        List<Object> regions = new ArrayList<>();
        List<Object> cityOpts = new ArrayList<>();
        if (!sel.regions.isEmpty()) {
            // The region is the session's region if it belongs to this country, else the saved
            // city's region when that city is in this country, else the country's first region.
            // Countries without regions leave region null, and every city is then listed.
            region = (api.region != null && sel.regions.contains(api.region))
                ? api.region
                : (b != null && b.country == sel) ? b.region : sel.regions.get(0);
            for (String g : sel.regions) {
                regions.add(option(g, g));
            }
        }

        // Cities are values (their index in the selected country).
        int cityValue = -1;
        // Values are indices into sel.cities as a whole, not into the filtered list. A city at
        // index 7 keeps value 7 even when only three cities of its region are shown.
        for (int i = 0; i < sel.cities.size(); i++) {
            Cities.City c = sel.cities.get(i);
            if (region == null || c.region.equals(region)) {
                cityOpts.add(option(i, c.name));
                if (c == b) {
                    cityValue = i;
                }
            }
        }
        // When the saved city is not among the listed ones, a -1 placeholder is put first, so the
        // select's value of -1 matches an option.
        if (cityValue < 0) {
            cityOpts.add(0, option(-1, "اختر المدينة"));
        }

        // The city action carries the country name, so the index chosen in the city select is read
        // against this same country's list.
        Map<String, Object> cityCard = card(title("١. اختيار المدينة"), node("search", "label", "ابحث باسم المدينة"), node("row", "c", list(select("البلد", countries, sel.name, "country"), region != null ? select("المنطقة", regions, region, "region") : null)), select("المدينة", cityOpts, cityValue, "city:" + sel.name));

        Map<String, Object> mapCard = card(title("٢. موقع الجوال أو الخريطة"), muted("لأي مكان حتى لو ما له اسم في القائمة: قرية أو هجرة أو مزرعة. تاخذ أوقاته على إحداثياته بالضبط."), api.locating ? text("يحدد موقعك الحين…", "teal") : button("pin", "استخدم موقعي الحالي", "primary", "locate"), node("btn", "icon", "map", "text", "افتح الخريطة وحدد مكانك", "kind", "plain", "go", "map"), api.locateError != null ? text(api.locateError, "danger small") : null);

        // Each "send" list names the input ids whose fields belong with that button: the
        // national-address field for the search, and the link and place fields for applying the
        // location.
        Map<String, Object> linkCard = card(title("٣. إحداثيات أو رابط أو عنوان وطني"), node("input", "id", "national", "label", "العنوان الوطني المختصر", "ltr", true, "max", 12), node("btn", "text", "ابحث في خرائط قوقل", "kind", "plain", "act", "national", "send", list("national")), muted("يفتح لك قوقل: انسخ رابط المكان وارجع والصقه تحت."), node("input", "id", "link", "label", "الرابط أو الإحداثيات (خط العرض، خط الطول)", "ltr", true, "max", 500), node("input", "id", "place", "label", "اسم المكان (اختياري)", "max", 60), api.linkError != null ? text(api.linkError, "danger small") : null, node("btn", "text", "اعتماد هذا الموقع", "kind", "primary", "act", "link", "send", list("link", "place")));

        // The switch only stores s.officialOnline. The trust line above uses it to show the
        // "computed for now" wording when official times apply.
        Map<String, Object> officialCard = card(toggle("جلب الأوقات الرسمية لمكانك", "لمواقع الخريطة في السعودية: يرسل إحداثيات المكان لخادم تقويم أم القرى (\u200eumqserv.kacst.gov.sa\u200f) ويحفظ جدول السنة على جوالك", s.officialOnline, "officialOnline"));

        return page("الموقع", "settings", header, cityCard, mapCard, linkCard, officialCard);
    }

    static String offsetText(int seconds) {
        // Returns "+H:MM" or "-H:MM". For -12600, m = 12600 and 12600/3600 = 3, while (12600/60) %
        // 60 = 30, giving "-3:30". Zero gives "+0:00". The hours part is not zero-padded.
        int m = Math.abs(seconds);
        return (seconds < 0 ? "-" : "+") + (m / 3600) + ":" + String.format(Locale.US, "%02d", (m / 60) % 60);
    }

    private static Map<String, Object> method() {
        Settings s = s();
        List<Object> methods = new ArrayList<>();
        for (Astro.Method m : Astro.METHODS) {
            methods.add(option(m.id, m.name));
        }
        List<Object> tzOpts = new ArrayList<>();
        // Steps of 0.5 are exact in binary, so the loop gives all 53 values from -12 to 14 with no
        // drift. -5.5 hours becomes -19800 seconds, shown as "UTC-5:30".
        for (double h = -12; h <= 14; h += 0.5) {
            tzOpts.add(option(h, "\u200eUTC" + offsetText((int) (h * 3600))));
        }
        // The offset picker is added only in manual mode. When fixed custom times are on, a second
        // card says that the computed settings here are not what is displayed.
        return page("طريقة الحساب", "settings", card(select("الجهة", methods, s.method, "method"), select("وقت العصر (المذهب)", list(option("standard", "الجمهور (شافعي، مالكي، حنبلي)"), option("hanafi", "الحنفي")), s.asr, "asr"), select("قاعدة البلدان البعيدة شمالاً وجنوباً", list(option("angle", "حسب الزاوية"), option("middle", "منتصف الليل"), option("seventh", "سُبع الليل"), option("none", "بدون")), s.highLat, "highLat"), select("المنطقة الزمنية", list(option("city", "حسب البلد المختار"), option("auto", "من ساعة الجوال"), option("manual", "أحدده بنفسي")), s.tzMode, "tzMode"), s.tzMode.equals("manual") ? select("فرق التوقيت", tzOpts, s.tzOffset, "tzOffset") : null), s.customEnabled ? card(text("الأوقات الثابتة مفعّلة من «تعديل الأوقات»، فالمعروض هو اللي كتبته بنفسك.", "gold")) : null);
    }

    private static Map<String, Object> adjust() {
        Settings s = s();
        List<Object> items = new ArrayList<>();

        // The page shows one of two forms. Fixed times show a clock row per prayer, and otherwise
        // it shows a minute stepper per prayer. The switch at the top toggles "custom" in both
        // forms.
        if (s.customEnabled) {
            items.add(toggle("أوقات ثابتة أكتبها بنفسي", "بدل الحساب: نفس الأوقات كل يوم", true, "custom"));
            items.add(line());
            // One clock row per prayer: an hour picker and a minute picker.
            List<Object> hours = new ArrayList<>();
            List<Object> minutes = new ArrayList<>();
            for (int h = 0; h < 24; h++) {
                // Maps 24-hour values to 12-hour labels: 0 becomes 12 AM, 12 stays 12 PM, and 13
                // becomes 1 PM. The option value is always the 0–23 hour, so only the labels
                // change with hour24.
                int h12 = h % 12;
                if (h12 == 0) {
                    h12 = 12;
                }
                hours.add(option(h, s.hour24 ? Text.digits(String.format(Locale.US, "%02d", h)) : (Text.num(h12) + (h < 12 ? " ص" : " م"))));
            }
            for (int m = 0; m < 60; m++) {
                minutes.add(option(m, Text.digits(String.format(Locale.US, "%02d", m))));
            }
            for (int i = 0; i < 6; i++) {
                // customMinutes holds minutes since midnight. 750 splits into hour 12 and minute
                // 30.
                int minuteValue = s.customMinutes[i];
                int hour = minuteValue / 60;
                int minute = minuteValue % 60;
                items.add(node("clockrow", "label", Text.PRAYERS[i], "hours", hours, "minutes", minutes, "hour", hour, "minute", minute, "actHour", "customHour:" + i, "actMinute", "customMinute:" + i));
            }
            // Compares each prayer with the one before it. Any time equal to or earlier than its
            // predecessor adds a red warning, one per bad pair.
            for (int i = 1; i < 6; i++) {
                if (s.customMinutes[i] <= s.customMinutes[i - 1]) {
                    items.add(text("انتبه: وقت " + Text.PRAYERS[i] + " قبل " + Text.PRAYERS[i - 1] + " أو مثله.", "danger small"));
                }
            }
        } else {
            items.add(toggle("أوقات ثابتة أكتبها بنفسي", "بدل الحساب: نفس الأوقات كل يوم", false, "custom"));
            items.add(line());
            items.add(text("تعديل بالدقائق", "strong"));
            items.add(muted("إذا فيه فرق دقيقة أو أكثر عن تقويم مسجدكم، قدّم أو أخّر. الوقت المعروض هو وقت اليوم بعد التعديل."));
            // The stepper subtitle shows today's time for each prayer, which the page text
            // describes as already adjusted.
            long[] times = Schedule.times(Schedule.today());
            boolean any = false;
            for (int i = 0; i < 6; i++) {
                int a = s.adjust[i];
                any |= a != 0;
                // Positive values get "+", and negative ones get U+2212 (the true minus sign)
                // before the absolute value. The "zero" flag lets the platform style an unadjusted
                // row differently.
                items.add(node("stepper", "label", Text.PRAYERS[i], "sub", Text.time(Schedule.local(times[i]), true), "value", (a > 0 ? "+" : a < 0 ? "\u2212" : "") + Text.num(Math.abs(a)), "zero", a == 0, "act", "adjust:" + i));
            }
            // The reset button appears only when at least one adjustment is non-zero.
            if (any) {
                items.add(button("إلغاء كل التعديلات", "plain", "adjustReset"));
            }
        }
        // Built with node rather than card because items is already a list. card would wrap it
        // inside another list.
        return page("تعديل الأوقات", "settings", node("card", "c", items));
    }

    private static Map<String, Object> summer() {
        Settings s = s();
        return page("التوقيت الصيفي", "settings", card(toggle("التوقيت الصيفي", "يضيف ساعة على كل المواقيت (السعودية ما تستخدمه)", s.summerTime, "summer")));
    }

    private static Map<String, Object> format() {
        Settings s = s();
        // The example uses the fourth of today's times, formatted the same way as elsewhere, so
        // the user sees the chosen format on a real time.
        return page("تنسيق الوقت", "settings", card(seg(s.hour24, "hour24", option(false, "١٢ ساعة"), option(true, "٢٤ ساعة")), muted("مثال: العصر اليوم " + Text.time(Schedule.local(Schedule.times(Schedule.today())[3]), true))));
    }

    private static Map<String, Object> theme() {
        Settings s = s();
        return page("المظهر", "settings", card(seg(s.theme, "theme", option("dark", "ليلي"), option("light", "نهاري")), muted("يغيّر ألوان البرنامج كله وشاشة تنبيه الأذان.")));
    }

    private static Map<String, Object> alerts(Api api) {
        Settings s = s();
        // Any alertStyle other than "window" gets the description for the pop-up notice.
        boolean screen = s.alertStyle.equals("window");
        // The rates are speech multipliers. 1.00 is normal speed, and their values must match
        // s.speechRate for the current choice to show.
        List<Object> rates = list(option(0.80, "أبطأ"), option(0.90, "هادئة"), option(1.00, "عادية"), option(1.10, "أسرع"));
        // The three links to the per-alert pages show "off" while the master switch is off. For
        // the iqama link, the condition is written the other way round, with the same result.
        return page("التنبيهات والأصوات", "settings", card(toggle("كل التنبيهات", s.alertsOff ? "متوقفة: ما يشتغل أذان ولا تذكير. اختياراتك محفوظة" : "الأذان والتذكيرات والشروق. طفّها لإيقاف الكل مرة وحدة", !s.alertsOff, "alerts")), card(node("slider", "title", "صوت الأذان", "sub", "الأذان وقت دخول الصلاة", "value", s.adhanVolume, "act", "adhanVolume", "play", "testAdhan"), line(), node("slider", "title", "صوت الإشعارات", "sub", "التذكير قبل الأذان وتذكير الإقامة", "value", s.notifyVolume, "act", "notifyVolume", "play", "testNotify"), button("إيقاف الصوت", "plain", "stop"), muted("النسبة من «صوت المنبّه» في الجوال: ارفعه من أزرار الصوت أو الإعدادات.")), card(toggle("أذّن حتى والجوال على الصامت", s.silentPlay ? "يطلع الصوت حتى لو الجوال صامت أو هزاز" : "إذا الجوال صامت أو هزاز يطلع التنبيه بدون صوت", s.silentPlay, "silentPlay")), card(title("شكل تنبيه الأذان"), seg(s.alertStyle, "alertStyle", option("window", "شاشة كاملة"), option("popup", "إشعار من فوق")), muted(screen ? "شاشة فيها الشعار واسم الصلاة والدعاء، وتطلع حتى والجوال مقفل." : "إشعار صغير من أعلى الشاشة فيه اسم الصلاة وأزرار الإغلاق والكتم."), button("play", "معاينة تنبيه الأذان", "primary", "preview:1:3")), link("clock", "قبل الأذان", s.alertsOff ? "متوقف" : "تذكير قبل كل صلاة بالمدة اللي تحددها", "pre"), link("bell", "وقت الأذان", s.alertsOff ? "متوقف" : "التشغيل ونوع التنبيه وصوت المؤذن", "adhan"), link("clock", "تذكير الإقامة", !s.alertsOff ? "بعد الأذان: اقتربت إقامة الصلاة" : "متوقف", "iqama"), card(title("صوت التذكيرات"), muted("تختار الصوت من صفحتي «قبل الأذان» و«تذكير الإقامة». النطق من صوت الجوال العربي، وإذا ما فيه صوت عربي تطلع نغمة قصيرة."), select("سرعة الكلام", rates, s.speechRate, "speechRate"), node("btn", "text", "تنزيل أصوات عربية للجوال", "kind", "plain", "act", "permission:voices")));
    }

    /// Page heads: icon + name + on/off, the shape of every prayer row here.
    private static Map<String, Object> head(int prayer, boolean on, String toggleAct) {
        boolean globalOff = s().alertsOff;
        // While the master switch is off, every row reads as off and locked, whatever the row's
        // own setting is. The saved per-prayer flag is left untouched.
        return node("head", "icon", prayer, "title", Text.PRAYERS[prayer], "on", on && !globalOff, "locked", globalOff, "act", toggleAct);
    }

    /// Appears at the top of a page while the master switch is off, so a toggle
    /// looking ON never hides that nothing will play until the master comes back.
    private static void offBanner(List<Object> items) {
        // Adds nothing while alerts are on. The pages that call it do so first, so the banner sits
        // at the top.
        if (!s().alertsOff) {
            return;
        }
        items.add(button("كل التنبيهات متوقفة — اضغط لتشغيلها", "danger banner", "alerts"));
        items.add(muted("الأذان والتذكيرات كلها مقفلة. اختياراتك محفوظة وترجع لما تشغّلها."));
    }

    private static Map<String, Object> closeAfter(String head, int seconds, String act) {
        // seconds is shown as given, and Text.closeSummary turns it into the subtitle. The note
        // tells the user that zero in both fields keeps the alert open until it is closed.
        return card(node("duration", "title", head, "value", seconds, "sub", Text.closeSummary(seconds), "act", act, "note", "اكتب المدة اللي تبغاها، وصفر في الخانتين يخليه لين تقفله. وإذا انقفل التنبيه يوقف صوته معه."));
    }

    private static List<Object> minuteOptions(String prefix, int current) {
        // A value not in the preset list, such as 8, is added and the list is sorted, so it lands
        // between 7 and 10. contains keeps presets from being added twice.
        List<Integer> list = new ArrayList<>(Arrays.asList(1, 2, 3, 5, 7, 10, 12, 15, 20, 25, 30, 35, 40, 45, 60));
        if (!list.contains(current)) {
            list.add(current);
            Collections.sort(list);
        }
        List<Object> options = new ArrayList<>();
        for (int m : list) {
            options.add(option(m, prefix + " " + Text.minutes(m)));
        }
        return options;
    }

    /// Arabic voices the phone has, plus the usual escape hatches.
    private static List<Object> voiceOptions(Api api) {
        List<Object> list = new ArrayList<>();
        // The empty-string value stands for the phone's default Arabic voice. It comes first,
        // before the platform's voices given as {id, label} pairs.
        list.add(option("", "صوت الجوال العربي (الافتراضي)"));
        for (String[] v : api.platform.voices()) {
            list.add(option(v[0], v[1]));
        }
        list.add(option(Sounds.CHIME, "نغمة قصيرة (بدون كلام)"));
        // Saved sound files appear between the chime and the "no sound" option, using their file
        // name as the value.
        for (File f : Sounds.files()) {
            list.add(option(f.getName(), Sounds.label(f.getName())));
        }
        list.add(option(Sounds.NONE, "بدون صوت"));
        // Always last: Browse… opens the phone's own file picker, it is not a sound to select.
        list.add(option(BROWSE, "ملف صوتي من الجوال…"));
        return list;
    }

    private static String effectiveVoice(Api api, String value) {
        return Api.voiceFor(api.platform, value);
    }

    /// A voice picker with a play button.
    private static Map<String, Object> voiceRow(Api api, String title, String value, String act, String play, List<Object> options) {
        // Adds a play action to a plain select. The api argument is not read here.
        Map<String, Object> row = select(title, options, value, act);
        row.put("play", play);
        return row;
    }

    /// One voice for every listed prayer, or "*mixed*" when they differ.
    private static Map<String, Object> commonVoice(Api api, int mode, int[] order, List<Object> options) {
        String common = null;
        boolean shared = true;
        // mode 0 reads each prayer's pre-adhan voice, and any other mode reads the iqama voice.
        // Voices are compared after effectiveVoice, so two stored values that resolve to the same
        // voice count as shared.
        for (int p : order) {
            Settings.Prayer pr = s().prayers[p];
            String v = effectiveVoice(api, mode == 0 ? pr.preVoice : pr.iqamaVoice);
            // The first prayer in order sets the reference value, and every later one is compared
            // with it.
            if (common == null) {
                common = v;
            } else {
                shared &= v.equals(common);
            }
        }
        List<Object> choices = options;
        if (!shared) {
            // Copies before inserting "*mixed*". The same options list is passed to every
            // per-prayer row, and adding to it directly would put "mixed" in all of them.
            choices = new ArrayList<>(options);
            choices.add(0, option("*mixed*", "مختلفة"));
        }
        return card(title("صوت واحد لكل الصلوات"), voiceRow(api, null, shared ? common : "*mixed*", "allVoice:" + mode, "say:" + mode + ":3", choices), muted("أو اختر لكل صلاة صوتها من تحت."));
    }

    private static Map<String, Object> pre(Api api) {
        List<Object> voices = voiceOptions(api);

        List<Object> items = new ArrayList<>();
        offBanner(items);
        items.add(muted("تذكير قبل دخول الوقت بالمدة اللي تحددها لكل صلاة."));
        // The page order is banner, intro, auto-close, shared voice, then one card per prayer.
        items.add(closeAfter("إغلاق تنبيه «قبل الأذان» تلقائياً بعد", s().preClose, "preClose"));
        items.add(commonVoice(api, 0, new int[] {0, 1, 2, 3, 4, 5}, voices));
        for (int i = 0; i < 6; i++) {
            Settings.Prayer p = s().prayers[i];
            // The minute and voice pickers show only when the prayer's reminder is on and the
            // master switch is on. Index 2 gets an extra note that its name changes on Friday.
            List<Object> kids = list(head(i, p.preOn, "preOn:" + i), p.preOn && !s().alertsOff ? select("وقت التذكير", minuteOptions("قبل", p.preMin), p.preMin, "preMin:" + i) : null, p.preOn && !s().alertsOff ? voiceRow(api, "الصوت", effectiveVoice(api, p.preVoice), "preVoice:" + i, "say:0:" + i, voices) : null, i == 2 ? muted("تصير «الجمعة» يوم الجمعة") : null);
            items.add(card(kids.toArray()));
        }
        items.add(button("play", "جرّب تذكير ما قبل الأذان", "primary", "preview:0:4"));
        return page("قبل الأذان", "alerts", items.toArray());
    }

    private static Map<String, Object> iqama(Api api) {
        List<Object> voices = voiceOptions(api);
        // Sunrise (index 1) has no iqama, so its row is left out here.
        List<Object> items = new ArrayList<>();
        offBanner(items);
        items.add(muted("بعد الأذان بالمدة اللي تحددها، يقول: «اقتربت إقامة الصلاة»."));
        items.add(closeAfter("إغلاق تذكير الإقامة تلقائياً بعد", s().iqamaClose, "iqamaClose"));
        // The order leaves out index 1, so sunrise's stored voice never turns the shared picker to
        // "mixed".
        items.add(commonVoice(api, 2, new int[] {0, 2, 3, 4, 5}, voices));
        for (int i = 0; i < 6; i++) {
            if (i == 1) {
                continue;
            }
            Settings.Prayer p = s().prayers[i];
            // Follows the same pattern as pre, but with the iqama fields and action names.
            List<Object> kids = list(head(i, p.iqamaOn, "iqamaOn:" + i), p.iqamaOn && !s().alertsOff ? select("التذكير", minuteOptions("بعد", p.iqamaMin), p.iqamaMin, "iqamaMin:" + i) : null, p.iqamaOn && !s().alertsOff ? voiceRow(api, "الصوت", effectiveVoice(api, p.iqamaVoice), "iqamaVoice:" + i, "say:2:" + i, voices) : null, i == 2 ? muted("تصير «الجمعة» يوم الجمعة") : null);
            items.add(card(kids.toArray()));
        }
        items.add(button("play", "جرّب تذكير الإقامة", "primary", "preview:2:4"));
        return page("تذكير الإقامة", "alerts", items.toArray());
    }

    private static List<Object> soundOptions(int prayer) {
        List<Object> options = new ArrayList<>();
        // Built-in recordings come first, then saved files, then the app tone, with BROWSE last.
        // The prayer argument is not read.
        for (Sounds.Recording s : Sounds.RECORDINGS) {
            options.add(option(s.id, s.name));
        }
        for (File f : Sounds.files()) {
            options.add(option(f.getName(), Sounds.label(f.getName())));
        }
        options.add(option(Sounds.TONE, "نغمة البرنامج (بدون مؤذن)"));
        options.add(option(BROWSE, "اختيار ملف من الجوال…"));
        return options;
    }

    private static Map<String, Object> adhan(Api api) {
        Settings s = s();
        List<Object> items = new ArrayList<>();
        offBanner(items);
        items.add(closeAfter("إغلاق تنبيه الأذان تلقائياً بعد", s.adhanClose, "adhanClose"));

        // One muezzin for the shared prayers, or "*mixed*" when they differ.
        int[] shared = Sounds.sharedPrayers();
        String common = Sounds.effective(s.prayers[shared[0]].sound, shared[0]);
        boolean sameCommon = true;
        for (int p : shared) {
            sameCommon &= Sounds.effective(s.prayers[p].sound, p).equals(common);
        }
        List<Object> sharedOptions = soundOptions(-1);
        if (!sameCommon) {
            sharedOptions.add(0, option("*mixed*", "مختلفة"));
        }
        Map<String, Object> sharedRow = select(null, sharedOptions, sameCommon ? common : "*mixed*", "allSound");
        sharedRow.put("play", "playSound:2");
        // The shared-muezzin subtitle uses the "except Fajr" wording when exactly four prayers are
        // shared.
        List<Object> sharedCard = new ArrayList<>(list(title("المؤذن"), muted(shared.length == 4 ? "مؤذن واحد للصلوات (غير الفجر)" : "مؤذن واحد لكل الصلوات"), sharedRow, muted("أو اختر لكل صلاة مؤذنها من تحت."), line(), text("أصواتك", "strong")));
        // Saved sounds, each removable.
        List<File> saved = Sounds.files();
        if (saved.isEmpty()) {
            sharedCard.add(muted("أضف ملفات أذان من جوالك (mp3 أو m4a أو wav)، وتطلع في قائمة المؤذن."));
        } else {
            // Each saved file row carries its file name as the value for "removeSound", so removal
            // targets that exact file.
            for (File f : saved) {
                sharedCard.add(node("file", "text", Sounds.label(f.getName()), "act", "removeSound", "value", f.getName()));
            }
        }
        sharedCard.add(button("folder", "إضافة ملف صوتي من الجوال", "primary", "addSound"));
        items.add(node("card", "c", sharedCard));

        // Fajr comes first and sunrise last. The loop follows this order, not the index order.
        int[] order = {0, 2, 3, 4, 5, 1};
        for (int i : order) {
            Settings.Prayer p = s.prayers[i];
            List<Object> kids = new ArrayList<>();
            kids.add(head(i, p.adhanOn, "adhanOn:" + i));
            if (i == 1) {
                // Sunrise gets a small notice, so it has no picker.
                kids.add(muted("تنبيه صغير عند طلوع الشمس، بدون أذان"));
            } else if (p.adhanOn && !s.alertsOff) {
                kids.add(select("نوع التنبيه", list(option("screen", "تنبيه + أذان"), option("notice", "إشعار صغير بدون أذان")), p.adhanType, "adhanType:" + i));
                // The muezzin picker exists only for the "screen" type. The "notice" type plays no
                // adhan.
                if (p.adhanType.equals("screen")) {
                    String value = Sounds.effective(p.sound, i);
                    Map<String, Object> row = select("المؤذن", soundOptions(i), value, "sound:" + i);
                    row.put("play", "playSound:" + i);
                    kids.add(row);
                    Sounds.Recording fajrRecording = Sounds.recording(value);
                    // This warns when Fajr is picked separately (four shared prayers) and its
                    // value is a built-in recording. It does not check for a saved file.
                    if (i == 0 && shared.length == 4 && fajrRecording != null) {
                        kids.add(text("هذا ما هو أذان فجر: ما فيه «الصلاة خير من النوم».", "gold small"));
                    }
                    // A non-empty stored choice that Sounds.effective replaces with another value
                    // means the chosen file is gone, so a gold note says the default plays
                    // instead.
                    if (!p.sound.isEmpty() && !value.equals(p.sound)) {
                        kids.add(text("الملف اللي اخترته ما عاد موجود، فيشتغل المؤذن الافتراضي.", "gold small"));
                    }
                }
            }
            // Shown for every Fajr row that is switched on, whatever muezzin is picked.
            if (i == 0 && p.adhanOn && !s.alertsOff) {
                kids.add(muted("تأكد إن صوت الفجر فيه «الصلاة خير من النوم»."));
            }
            if (i == 2) {
                kids.add(muted("تصير «الجمعة» يوم الجمعة"));
            }
            items.add(node("card", "c", kids));
        }
        return page("وقت الأذان", "alerts", items.toArray());
    }

    private static Map<String, Object> general(Api api) {
        Settings s = s();
        List<Object> adjustOpts = new ArrayList<>();
        // Gives five options from -2 to +2 days, labelled "no change", one day, or two days ahead
        // or back. The values must match s.hijriAdjust.
        for (int d = -2; d <= 2; d++) {
            adjustOpts.add(option(d, d == 0 ? "بدون تعديل" : (d > 0 ? "زيادة " : "نقص ") + (Math.abs(d) == 1 ? "يوم" : "يومين")));
        }
        // Today's Hijri date is shown next to the adjustment, so the user can see the effect of
        // the current offset.
        return page("عام", "settings", card(title("شكل الأرقام"), seg(s.arabicDigits, "digits", option(true, "عربية ٠١٢٣"), option(false, "إنجليزية 0123"))), card(title("التاريخ الهجري (أم القرى)"), text("اليوم: " + Hijri.format(Schedule.today()), "gold"), select(null, adjustOpts, s.hijriAdjust, "hijriAdjust")), card(title("حذف البرنامج"), muted("يشيل البرنامج من جوالك مع إعداداته وأصواتك."), button("حذف أذان سراج من الجوال", "danger", "uninstall")), card(node("logo"), text("أذان سراج  " + Text.digits(api.platform.version()), "strong center"), text("المواقيت محفوظة على جوالك وتشتغل بدون إنترنت", "muted center"), node("btn", "text", "موقع سراج \u200esiraj.example\u200f", "kind", "plain", "url", "https://siraj.example/programs")));
    }

    private static Map<String, Object> update(Api api) {
        Map<String, Object> u = api.platform.update();
        boolean checking = Json.bool(u, "checking", false);
        boolean busy = Json.bool(u, "busy", false);
        // "available" counts only when it is a Map. Any other value, or none, leaves avail null.
        Map<String, Object> avail = u.get("available") instanceof Map ? Json.map(u.get("available")) : null;
        String err = Json.str(u, "error", null);
        // A lastCheck of 0 means no check has been done yet, which changes the status wording and
        // hides the last-check line.
        long last = (long) Json.num(u, "lastCheck", 0);

        // Precedence: checking, then busy downloading, then a new version, then an error, then "up
        // to date" after any past check, otherwise a prompt to check.
        String status = checking ? "يفحص الموقع الحين…" : busy ? "جاري تنزيل التحديث… بعدها يطلب منك الجوال تأكيد التثبيت." : avail != null ? "فيه إصدار جديد: " + Text.digits(Json.str(avail, "version", "")) : err != null ? "تعذر الفحص: " + err : last > 0 ? "عندك آخر إصدار ✓" : "اضغط «افحص الآن» عشان يفحص الموقع.";

        List<Object> top = new ArrayList<>();
        top.add(text("إصدارك الحالي: " + Text.digits(api.platform.version()), "strong"));
        // The color follows avail before err. When both are set, the status shows the new version
        // in gold and the error gets its own red line below.
        top.add(text(status, (avail != null ? "gold" : err != null ? "danger" : "teal") + " strong"));
        if (avail != null && err != null) {
            top.add(text("تعذر التحديث: " + err, "danger small"));
        }
        if (avail != null && !Json.str(avail, "notes", "").isEmpty()) {
            top.add(muted(Json.str(avail, "notes", "")));
        }
        if (last > 0) {
            top.add(muted("آخر فحص: " + Text.time(Schedule.local(last), true)));
        }
        // The install button needs a new version and neither a check nor a download running.
        if (avail != null && !busy && !checking) {
            top.add(node("btn", "text", "تحديث الآن", "kind", "primary big", "act", "installUpdate"));
        }
        if (!busy && !checking) {
            // The check button is hidden during work. It drops to plain when an install button is
            // present, so that install stays the primary action.
            top.add(button("refresh", "افحص الآن", avail != null ? "plain" : "primary", "checkUpdate"));
        }

        List<Object> cards = new ArrayList<>();
        cards.add(node("card", "c", top));
        // The help card for blocked installs appears only when there is a new version or an error.
        if (avail != null || err != null) {
            cards.add(card(title("إذا انمنع التحديث أو ما طلعت شاشة التثبيت"), text("• جوال سامسونج: الإعدادات ← الأمان والخصوصية ← الحظر التلقائي (Auto Blocker) ← اطفئه.", "small"), text("• باقي الجوالات: متجر Play ← صورتك ← Play Protect ← الإعدادات ← اطفئ «فحص التطبيقات بحثاً عن تهديدات».", "small"), text("• لو طلب الجوال «السماح بالتثبيت من هذا المصدر» فعّله.", "small"), text("بعد ما يخلص التحديث رجّع الحماية تشتغل.", "muted small"), button("فتح إعدادات الأمان", "plain", "permission:security")));
        }
        cards.add(card(muted("البرنامج يفحص لحاله مرة كل يوم، ويطلع لك تنبيه إذا فيه جديد. التحديث بضغطة، وإعداداتك وأصواتك تبقى.")));

        return page("تحديث البرنامج", "settings", cards.toArray());
    }
}

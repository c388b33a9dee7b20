// Stand-in, not the real servers: answers on this machine for the official Umm al-Qura times
// server (umqserv.kacst.gov.sa), the update feed (updates.example) and the short map links
// (maps.app.goo.gl, goo.gl), which can't be reached here. Its times come from its own sun-position
// arithmetic, not from published figures, and its feed is signed with a key made at start, which
// the app rightly refuses.
//
//   java stubs/Server.java serve KEYSTORE.p12 PASSWORD     HTTPS on 127.0.0.1:443
//   java stubs/Server.java table CITIES.txt OUT.bin        the stand-in bundled table (UMQ1 layout)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
    static final String[] NAMES = {"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && args[0].equals("table")) table(Path.of(args[1]), Path.of(args[2]));
        else if (args.length == 3 && args[0].equals("serve")) serve(args[1], args[2].toCharArray());
        else throw new IllegalArgumentException("serve KEYSTORE PASSWORD | table CITIES OUT");
    }

    // ---- times: Umm al-Qura's rules on a plain solar model ----

    /** Six minutes of the day at UTC+zone: fajr, sunrise, dhuhr, asr, maghrib, isha. */
    static int[] times(LocalDate date, double lat, double lng, double zone) {
        // Days from J2000.0 to the local noon of the date.
        double d = date.toEpochDay() - 10957 - lng / 360.0;
        double g = Math.toRadians(357.529 + 0.98560028 * d);
        double q = 280.459 + 0.98564736 * d;
        double sunLng = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double tilt = Math.toRadians(23.439 - 0.00000036 * d);
        double ra = Math.toDegrees(Math.atan2(Math.cos(tilt) * Math.sin(sunLng), Math.cos(sunLng))) / 15.0;
        double decl = Math.asin(Math.sin(tilt) * Math.sin(sunLng));
        // Equation of time in hours, folded into -12..12.
        double eqt = q / 15.0 - ra;
        eqt -= 24 * Math.floor((eqt + 12) / 24);
        double noon = 12 + zone - lng / 15.0 - eqt;
        double phi = Math.toRadians(lat);
        // Asr: the shadow is as long as the object plus its noon shadow.
        double asrAltitude = Math.toDegrees(Math.atan(1 / (1 + Math.tan(Math.abs(phi - decl)))));
        double maghrib = noon + hours(-0.833, phi, decl);
        // Isha is 90 minutes after Maghrib, 120 in Ramadan (month 9 of the Umm al-Qura calendar).
        double isha = maghrib + (HijrahDate.from(date).get(ChronoField.MONTH_OF_YEAR) == 9 ? 2 : 1.5);
        double[] h = {noon - hours(-18.5, phi, decl), noon - hours(-0.833, phi, decl), noon,
                noon + hours(asrAltitude, phi, decl), maghrib, isha};
        int[] out = new int[6];
        for (int i = 0; i < 6; i++) out[i] = (int) Math.round(h[i] * 60);
        return out;
    }

    /** Hours from transit until the sun stands at the given altitude. */
    static double hours(double altitude, double phi, double decl) {
        double c = (Math.sin(Math.toRadians(altitude)) - Math.sin(phi) * Math.sin(decl))
                / (Math.cos(phi) * Math.cos(decl));
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, c)))) / 15.0;
    }

    /** The year as the official server gives it: one item per day. */
    static String year(int year, double lat, double lng, double zone) {
        StringBuilder out = new StringBuilder("[");
        for (LocalDate day = LocalDate.of(year, 1, 1); day.getYear() == year; day = day.plusDays(1)) {
            int[] t = times(day, lat, lng, zone);
            out.append(out.length() > 1 ? "," : "").append("{\"date\":\"").append(day).append("T00:00:00\",\"prayerTimes\":{");
            for (int i = 0; i < 6; i++)
                out.append(i > 0 ? "," : "").append(String.format(Locale.US, "\"%s\":\"%02d:%02d\"", NAMES[i], t[i] / 60, t[i] % 60));
            out.append("}}");
        }
        return out.append("]").toString();
    }

    // ---- the bundled table ----

    /** Every gazetteer city with an id, 2026-01-01 to 2027-12-31, at UTC+3, gzipped UMQ1. */
    static void table(Path cities, Path target) throws IOException {
        LocalDate first = LocalDate.of(2026, 1, 1);
        int days = (int) (LocalDate.of(2028, 1, 1).toEpochDay() - first.toEpochDay());
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(cities)) {
            String[] f = line.trim().split("\\|", -1);
            if (f.length > 7 && !line.startsWith("#") && !line.startsWith("@")) rows.add(f);
        }
        ByteBuffer b = ByteBuffer.allocate(16 + rows.size() * (4 + 6 * (2 + days))).order(ByteOrder.LITTLE_ENDIAN);
        b.put("UMQ1".getBytes(StandardCharsets.US_ASCII)).putInt(20260101).putInt(days).putInt(rows.size());
        for (String[] f : rows) {
            b.putInt(Integer.parseInt(f[6]));
            double lat = Double.parseDouble(f[1]), lng = Double.parseDouble(f[2]);
            int[][] all = new int[days][];
            for (int d = 0; d < days; d++) all[d] = times(first.plusDays(d), lat, lng, 3);
            // Each column: its first value, then one signed byte per day for the change.
            for (int c = 0; c < 6; c++) {
                b.putShort((short) all[0][c]);
                for (int d = 1; d < days; d++) b.put((byte) (all[d][c] - all[d - 1][c]));
            }
        }
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(target.toFile()))) {
            out.write(b.array(), 0, b.position());
        }
    }

    // ---- the HTTPS server ----

    static void serve(String keystore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        Feed feed = new Feed();
        Map<String, String> links = new ConcurrentHashMap<>();
        server.createContext("/", exchange -> {
            try {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
                String path = exchange.getRequestURI().getPath();
                if (host.equals("umqserv.kacst.gov.sa") && path.equals("/api/v1/Prayer/GetPrayerByYear")) official(exchange);
                else if (host.equals("updates.example")) feed.answer(exchange, path);
                else if (host.equals("maps.app.goo.gl") || host.equals("goo.gl")) shortLink(exchange, host, path, links);
                else send(exchange, 404, "text/plain", new byte[0]);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("stand-in servers on 127.0.0.1:443");
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }

    static void official(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String body;
        try {
            int year = Integer.parseInt(q.get("yg"));
            double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lon"));
            double zone = Double.parseDouble(q.get("zone"));
            if (year < 1900 || year > 2200 || Math.abs(lat) > 90 || Math.abs(lng) > 180) throw new IllegalArgumentException();
            body = year(year, lat, lng, zone);
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", "bad query".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    /** POST / with a long address makes a short one on the same host; GET /code redirects to it. */
    static void shortLink(HttpExchange exchange, String host, String path, Map<String, String> links) throws IOException {
        if (exchange.getRequestMethod().equals("POST") && path.equals("/")) {
            String target = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            String code = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
            links.put(host + path + code, target);
            send(exchange, 200, "text/plain", ("https://" + host + "/" + code).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String target = links.get(host + path);
        if (target == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Location", target);
        send(exchange, 302, "text/plain", new byte[0]);
    }

    /** A release feed signed with a key made here, and the file it names. */
    static final class Feed {
        final byte[] apk = new byte[150_000];
        final String file = "Ghallati-Adhan-99.0.0.apk";
        final byte[] manifest;

        Feed() throws Exception {
            new SecureRandom().nextBytes(apk);
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", x & 0xff));
            byte[] payload = ("{\"app\":\"miqat-android\",\"version\":\"99.0.0\",\"file\":\"" + file + "\",\"sha256\":\""
                    + hex + "\",\"size\":" + apk.length + ",\"notes\":\"نسخة من الخادم البديل\"}").getBytes(StandardCharsets.UTF_8);
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            KeyPair pair = gen.generateKeyPair();
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(pair.getPrivate());
            signer.update(payload);
            Base64.Encoder b64 = Base64.getEncoder();
            manifest = ("{\"payload\":\"" + b64.encodeToString(payload) + "\",\"signature\":\""
                    + b64.encodeToString(signer.sign()) + "\"}").getBytes(StandardCharsets.UTF_8);
        }

        void answer(HttpExchange exchange, String path) throws IOException {
            if (path.equals("/app/android.json")) send(exchange, 200, "application/json", manifest);
            else if (path.equals("/app/" + file)) send(exchange, 200, "application/vnd.android.package-archive", apk);
            else send(exchange, 404, "text/plain", new byte[0]);
        }
    }
}

package sa.melravex.adhan.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Process-wide state: data directory, asset access, log sink and settings.
 */
public final class Core {

    /** Injected asset access. */
    public interface Assets {
        InputStream open(String name) throws IOException;
    }

    /** Injected log sink. */
    public interface Logger {
        void log(String line);
    }

    private static File dataDir;
    private static Assets assets;
    private static Logger logger;
    // Volatile, so s() needs no lock: a thread that holds Schedule's lock while it reads settings
    // must not wait for save(), which holds Core's lock while it takes Schedule's.
    private static volatile Settings settings;
    private static Runnable changed;

    private Core() {}

    /** Wire up and load settings, falling back to the backup, then defaults. */
    public static synchronized void init(File dir, Assets a, Logger l, Runnable onChange) {
        dataDir = dir;
        assets = a;
        logger = l;
        changed = onChange;
        if (!dataDir.exists()) dataDir.mkdirs();
        settings = read(new File(dataDir, "settings.json"));
        // The backup is used when settings.json is missing or cannot be parsed.
        if (settings == null) settings = read(new File(dataDir, "settings.bak"));
        // Defaults only when neither file gives settings.
        if (settings == null) settings = new Settings();
        Cities.sync();
    }

    /** When set, overrides the system clock in now(). */
    public static Long fakeNow;

    /** The shared, injectable source of now. */
    public static long now() {
        // Read once into a local so a concurrent reset to null cannot land between the check and
        // the unboxing.
        Long fake = fakeNow;
        return fake != null ? fake : System.currentTimeMillis();
    }

    public static File dataDir() {
        return dataDir;
    }

    public static InputStream asset(String name) throws IOException {
        return assets.open(name);
    }

    public static void log(String line) {
        // Log lines before init() are dropped.
        Logger l = logger;
        if (l != null) l.log(line);
    }

    /**
     * Returns the live instance; changes reach disk only through save().
     */
    public static Settings s() {
        return settings;
    }

    private static Settings read(File f) {
        try {
            // A missing file returns null without logging; parse errors are logged.
            if (!f.exists()) return null;
            byte[] bytes = readAll(new FileInputStream(f));
            return Settings.from(Json.map(Json.parse(new String(bytes, StandardCharsets.UTF_8))));
        } catch (Exception e) {
            log("settings: " + e);
            return null;
        }
    }

    /** Persist via a tmp file, keep one backup, then refresh listeners. */
    public static synchronized void save() {
        settings.fix();
        try {
            File main = new File(dataDir, "settings.json");
            File tmp = new File(dataDir, "settings.tmp");
            // Written to the tmp file first, so a failed write leaves settings.json and
            // settings.bak untouched.
            write(tmp, Json.write(settings.toMap()).getBytes(StandardCharsets.UTF_8));
            if (main.exists()) {
                File bak = new File(dataDir, "settings.bak");
                // The old main file becomes the single backup. If the next rename does not happen,
                // init() finds no settings.json and falls back to this backup.
                bak.delete();
                main.renameTo(bak);
            }
            tmp.renameTo(main);
        } catch (IOException e) {
            log("save: " + e);
        }
        // Runs even when writing failed, so listeners see the in-memory settings.
        Schedule.reset();
        Runnable c = changed;
        if (c != null) c.run();
    }

    /**
     * Closes the given stream, even on error.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[1 << 14];
            int n;
            while ((n = i.read(buf)) > 0) b.write(buf, 0, n);
            return b.toByteArray();
        }
    }

    /**
     * Replaces any existing content.
     */
    public static void write(File f, byte[] data) throws IOException {
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
    }

    /**
     * Fetch a URL using the timeout for both connect and read; fails on a
     * non-200 status or when the body exceeds maxBytes.
     */
    public static byte[] download(String url, int readTimeoutMs, int maxBytes) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The same timeout is used for connecting and for each read.
            c.setConnectTimeout(readTimeoutMs);
            c.setReadTimeout(readTimeoutMs);
            c.setRequestProperty("User-Agent", "MelravexAdhan/1.0");
            // Any status other than 200, including other 2xx codes, is an error.
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[1 << 14];
                int n, total = 0;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // Checked before buffering, so at most maxBytes are held; a body of exactly
                    // maxBytes is accepted.
                    if (total > maxBytes) throw new IOException("too large");
                    b.write(buf, 0, n);
                }
                return b.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }
}

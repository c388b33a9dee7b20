/*
 * Sets up the process: Core.init gets asset access, a file logger and a callback that reschedules
 * alarms, then notification channels, the Device and the Api are created and alarms are scheduled
 * once. The ui Handler on the main looper is the shared way for other classes to post work to the
 * main thread.
 */
package sa.melravex.adhan;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sa.melravex.adhan.core.Api;
import sa.melravex.adhan.core.Core;

public class App extends Application {
    static Device device;
    static Api api;
    /**
     * Main-thread handler used across the app for posted and delayed work.
     */
    static final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        File dir = getFilesDir();
        Core.init(dir,
                new Core.Assets() {
                    public InputStream open(String name) throws IOException {
                        return getAssets().open(name);
                    }
                },
                new Core.Logger() {
                    public void log(String message) {
                        App.write(dir, message);
                    }
                },
                new Runnable() {
                    public void run() {
                        Alarms.schedule(App.this);
                    }
                });
        // Channels must exist before any alert note is posted.
        Notes.channels(this);
        device = new Device(this);
        api = new Api(device);
        // Make sure alarms are current.
        Alarms.schedule(this);
    }

    // Appends to a log file capped at about 200 KB; synchronized so lines don't interleave.
    static synchronized void write(File dir, String message) {
        Log.i("adhan", message);
        try {
            File file = new File(dir, "log.txt");
            // Past 200,000 bytes the file is deleted and restarted; if deletion fails, the line
            // goes only to logcat.
            if (file.length() > 200_000 && !file.delete()) return;
            try (FileWriter out = new FileWriter(file, true)) {
                // Local-time stamp; US locale keeps the digits ASCII.
                String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                out.write(stamp + "  " + message + "\n");
            }
        } catch (IOException ignored) {
        }
    }
}

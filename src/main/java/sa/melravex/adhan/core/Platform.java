package sa.melravex.adhan.core;

import java.util.List;
import java.util.Map;

/** Operations whose implementation differs by platform. */
public interface Platform {
    /** Permission rows to display. */
    List<Map<String, Object>> permissions();
    /** Asks for one permission. */
    void requestPermission(String key);
    /** Starts locating the device. */
    void locate();
    void fetchOfficial();
    /** Expands a short link. */
    String expandLink(String url);
    /** Plays the chosen adhan for the given prayer. */
    void playAdhan(String sound, int prayer);
    /**
     * Stops sound started by playAdhan.
     */
    void stopSound();
    /**
     * True while a sound is playing.
     */
    boolean playing();
    /** Opens a sound picker. */
    void pickSound(String target);
    /** Shows a preview of a cue. */
    void preview(int kind, int prayer);
    /** Available voices as pairs. */
    List<String[]> voices();
    void say(String voice, String text);
    void checkUpdate();
    Map<String, Object> update();
    void installUpdate();
    String version();
    void uninstall();
    void openUrl(String url);
}

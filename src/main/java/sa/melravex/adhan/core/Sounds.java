/*
 * Resolves the audio used for prayer alerts: three bundled recordings identified by id, files the
 * user placed in the app's sounds folder, and a tone generated on first use and cached as a WAV
 * file. effective checks a stored selection against these sources and falls back to defaultFor
 * when none matches. file and safeName keep imported names confined to single entries inside
 * folder().
 */
package sa.melravex.adhan.core;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Bundled adhan recordings and user-imported audio files. */
public final class Sounds {
  /**
   * Only TONE is accepted as a selection by effective; any other value that is neither a recording
   * id nor an existing file falls back to the default.
   */
  public static final String TONE = "tone";
  public static final String CHIME = "chime";
  public static final String NONE = "none";

  public static final class Recording {
    public final String id, name, file;
    public final boolean fajr;

    /**
     * The file name is derived as id plus ".mp3", and fajr is always false for recordings built
     * here.
     */
    Recording(String id, String name) {
      this.id = id;
      this.name = name;
      this.fajr = false;
      this.file = id + ".mp3";
    }
  }

  public static final Recording[] RECORDINGS = {
      new Recording("makka1", "أذان الحرم المكي ١"),
      new Recording("makka2", "أذان الحرم المكي ٢"),
      new Recording("makka-ramal", "أذان الحرم المكي - محمد رمل")
  };

  private static final String[] TYPES = {
      ".mp3", ".wav", ".m4a", ".mp4", ".aac", ".ogg", ".opus", ".flac", ".amr"
  };

  private Sounds() {}
  /**
   * Throws NullPointerException if any RECORDINGS entry is null, then returns the fixed slot
   * indexes 0, 2, 3, 4 and 5.
   */
  public static int[] sharedPrayers() {
    Recording[] sources = RECORDINGS;
    for (Recording source : sources) Objects.requireNonNull(source);
    return new int[] {0, 2, 3, 4, 5};
  }

  public static Recording recording(String id) {
    for (Recording r : RECORDINGS) if (r.id.equals(id)) return r;
    return null;
  }

  /**
   * The extension test ignores case, so "Adhan.MP3" is supported, while a name that merely
   * contains ".mp3" in the middle is not.
   */
  public static boolean supported(String name) {
    String lower = name.toLowerCase(Locale.ROOT);
    for (String type : TYPES) if (lower.endsWith(type)) return true;
    return false;
  }

  public static File folder() {
    return new File(Core.dataDir(), "sounds");
  }

  public static List<File> files() {
    List<File> out = new ArrayList<File>();
    // listFiles returns null when the folder is missing or cannot be read, which yields an empty
    // list.
    File[] listed = folder().listFiles();
    if (listed != null) {
      for (File f : listed) {
        if (f.isFile() && supported(f.getName())) out.add(f);
      }
    }
    File[] arr = out.toArray(new File[0]);
    // Sorts case-insensitively by name, so "b.mp3" comes after "A.wav"; the returned list is a
    // new, mutable ArrayList.
    Arrays.sort(arr, new Comparator<File>() {
      public int compare(File a, File b) {
        return a.getName().compareToIgnoreCase(b.getName());
      }
    });
    return new ArrayList<File>(Arrays.asList(arr));
  }

  public static String safeName(String raw, String ext) {
    // Path separators, reserved characters and control characters become spaces, so "a/b.txt" with
    // ext ".mp3" becomes "a b.txt.mp3".
    String n = raw == null ? "" : raw.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ").trim();
    while (n.startsWith(".")) n = n.substring(1).trim();
    if (!supported(n)) n += ext;
    // Keeps the last 80 characters so that the extension survives truncation.
    if (n.length() > 80) n = n.substring(n.length() - 80);
    // An empty or all-stripped input leaves only the extension, which is replaced with a fixed
    // base name plus ext.
    return n.equals(ext) ? "صوت" + ext : n;
  }

  /** Resolves only a direct child of the app sound folder, never a path. */
  public static File file(String name) {
    // Rejecting both separator characters means the result can only be a direct child of folder();
    // missing or unsupported files also return null.
    if (name == null || name.isEmpty() || name.contains("/")
        || name.contains("\\")) {
      return null;
    }
    File file = new File(folder(), name);
    return file.isFile() && supported(name) ? file : null;
  }

  public static String label(String file) {
    // dot > 0 leaves a name that only starts with a dot whole, while "Adhan.mp3" gives "Adhan".
    int dot = file.lastIndexOf('.');
    String base = dot > 0 ? file.substring(0, dot) : file;
    return base.trim();
  }

  public static String effective(String selected, int prayer) {
    // file(selected) already rejects null, so a null selection also falls back to defaultFor.
    if (TONE.equals(selected) || recording(selected) != null || file(selected) != null) {
      return selected;
    }
    return defaultFor(prayer);
  }

  /** Generated fallback, including single-chime notices. */
  public static synchronized File tone(boolean fullAdhan)
      throws IOException {
    File out = new File(Core.dataDir(),
        fullAdhan ? "adhan-tone.wav" : "chime.wav");
    // A cached file is returned as is, so changes to the synthesis below apply only once the file
    // has been deleted.
    if (out.exists()) return out;
    double[] notes = fullAdhan
        ? new double[] {523.25, 659.25, 783.99, 659.25, 783.99, 1046.50,
            783.99, 1046.50}
        : new double[] {783.99, 1046.50};
    double delay = fullAdhan ? .62 : .22;
    double duration = fullAdhan ? 2.6 : .9;
    int rate = 44100;
    // Sample count for the last note's start plus one full duration: for fullAdhan (2.6 + 0.62 ×
    // 7) × 44100 = 306054, for the chime (0.9 + 0.22) × 44100 = 49392.
    int total = (int) ((duration + delay * (notes.length - 1)) * rate);
    double[] pcm = new double[total];
    for (int n = 0; n < notes.length; n++) {
      // Notes start delay seconds apart and overlap, their samples being added into pcm.
      int start = (int) (n * (rate * delay));
      for (int i = 0; start + i < total && i < rate * duration; i++) {
        double t = i / (double) rate;
        // 12 ms linear attack, exponential decay over duration, and an 80 ms linear fade to zero
        // at the end of each note.
        double env = Math.min(1, t / .012) * Math.exp(-3.2 * t / duration * 1.4)
            * Math.min(1, (duration - t) / .08);
        double x = 2 * Math.PI * notes[n] * t;
        pcm[start + i] += env * (Math.sin(x) + .35 * Math.sin(2 * x)
            + .12 * Math.sin(3 * x));
      }
    }
    double peak = 0;
    for (double v : pcm) peak = Math.max(peak, Math.abs(v));
    ByteBuffer b = ByteBuffer
        .allocate(44 + total * 2).order(ByteOrder.LITTLE_ENDIAN);
    // Standard 44-byte WAV header: PCM format 1, one channel, 16-bit samples, byte rate rate × 2
    // and block align 2.
    b.put("RIFF".getBytes("US-ASCII")).putInt(36 + total * 2)
        .put("WAVEfmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
        .putShort((short) 16).put("data".getBytes("US-ASCII"))
        .putInt(total * 2);
    for (double v : pcm) {
      // Scales the loudest sample to ±26000, leaving headroom below the 16-bit limit of 32767.
      b.putShort((short) ((v / peak) * 26000));
    }
    Core.write(out, b.array());
    return out;
  }

  public static String defaultFor(int prayer) {
    // Returns the same bundled recording id for every prayer index.
    return "makka1";
  }
}

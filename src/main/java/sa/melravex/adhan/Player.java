package sa.melravex.adhan;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.File;
import java.util.Locale;

import sa.melravex.adhan.core.Core;
import sa.melravex.adhan.core.Sounds;

/**
 * The single audio output.
 *
 * Every start carries a token. When a sound ends, it may return the slot only if it still holds the live
 * token, so a stale completion never ends a sound which has taken the slot since.
 */
final class Player {
    private Player() {
    }

    private static MediaPlayer media;
    private static TextToSpeech tts;
    private static AudioFocusRequest focus;
    /**
     * Raised by every begin and stop; callbacks act only while their captured value still matches.
     */
    private static int token;
    private static boolean playing;
    private static boolean muted;
    // Set while an utterance is in flight, so mute can interrupt it.
    private static boolean speaking;
    /**
     * Kept in 0..1: begin maps a percent of 40 to 0.4, 150 to 1 and -5 to 0.
     */
    private static float volume = 1f;
    /**
     * Runs at most once per sound, from end or stop, and is cleared first.
     */
    private static Runnable finished;

    static boolean playing() {
        return playing;
    }

    static boolean muted() {
        return muted;
    }

    // -------- Audio focus --------

    private static void takeFocus(Context context) {
        // Kept in a field so leaveFocus abandons the same request that was granted.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes(false))
                .build();
        context.getSystemService(AudioManager.class).requestAudioFocus(focus);
    }

    private static void leaveFocus(Context context) {
        if (focus == null)
            return;
        context.getSystemService(AudioManager.class).abandonAudioFocusRequest(focus);
        focus = null;
    }

    private static AudioAttributes attributes(boolean speech) {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(speech
                        ? AudioAttributes.CONTENT_TYPE_SPEECH
                        : AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** Claims the slot and returns its token. */
    private static int begin(Context context, int percent, Runnable done) {
        // Stopping first runs the previous sound's callback and bumps the token, so its late
        // completions are ignored.
        stop(context);
        muted = false;
        // clamp to 0..100, in case the caller has not
        volume = Math.max(0, Math.min(100, percent)) / 100f;
        playing = true;
        finished = done;
        takeFocus(context);
        return ++token;
    }

    /**
     * A no-op for a stale token or an idle slot, so a completion and an error from one player run
     * the callback only once.
     */
    private static void end(Context context, int expected) {
        // outdated token, or nothing playing
        if (expected != token || !playing)
            return;
        release();
        playing = false;
        leaveFocus(context);
        // Clear before the callback, in case it starts a new sound itself.
        Runnable done = finished;
        finished = null;
        if (done != null)
            done.run();
    }

    /**
     * Always bumps the token, even when idle; the callback runs only if a sound was playing.
     */
    static void stop(Context context) {
        boolean was = playing;
        // invalidates outstanding callbacks of the sound which was just stopped
        token++;
        release();
        playing = false;
        leaveFocus(context);
        Runnable done = finished;
        finished = null;
        // The callback is promised, whatever stops the sound.
        if (was && done != null)
            done.run();
    }

    /** Frees the media player and the speech engine, if any. */
    private static void release() {
        // Failures are ignored so the fields are cleared whatever the engine does.
        if (media != null) {
            try {
                media.release();
            } catch (Exception ignored) {
            }
            media = null;
        }
        if (tts != null) {
            try {
                tts.stop();
                tts.shutdown();
            } catch (Exception ignored) {
            }
            tts = null;
        }
        speaking = false;
    }

    /**
     * Silences or restores the media player; muting also stops an utterance in flight.
     */
    static void mute(boolean next) {
        muted = next;
        if (media != null)
            media.setVolume(next ? 0 : volume, next ? 0 : volume);
        if (next && speaking && tts != null)
            tts.stop();
    }

    // -------- Files --------

    static void adhan(Context context, String override, int prayer, int percent, Runnable done) {
        // The override, then the prayer's default, then the adhan tone, all under one ticket.
        int ticket = begin(context, percent, done);
        if (file(context, ticket, Sounds.effective(override, prayer)))
            return;
        // fall back to the default sound, then to the tone
        if (file(context, ticket, Sounds.defaultFor(prayer)))
            return;
        // If even the tone fails, tone ends the slot so the callback still runs.
        tone(context, ticket, true);
    }

    private static void tone(Context context, int ticket, boolean adhan) {
        try {
            // A tone that cannot start ends the slot rather than leaving it held with nothing
            // playing.
            if (!start(context, ticket, Sounds.tone(adhan), null))
                end(context, ticket);
        } catch (Exception e) {
            Core.log("tone: " + e);
            end(context, ticket);
        }
    }

    /**
     * Returns false on any failure, so the caller can fall back; the name "tone" plays the adhan
     * tone.
     */
    private static boolean file(Context context, int ticket, String name) {
        try {
            if (name.equals(Sounds.TONE))
                return start(context, ticket, Sounds.tone(true), null);
            Sounds.Recording recording = Sounds.recording(name);
            // bundled recordings play from assets
            if (recording != null)
                return start(context, ticket, null, "adhan/" + recording.file);
            File preset = Sounds.file(name);
            return preset != null && start(context, ticket, preset, null);
        } catch (Exception e) {
            Core.log("play " + name + ": " + e);
            return false;
        }
    }

    /**
     * The asset is used when given, otherwise the local file.
     */
    private static boolean start(Context context, int ticket, File local, String asset) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(attributes(false));
            // Keep the CPU awake while the audio plays.
            player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

            if (asset != null) {
                // MediaPlayer allows closing the descriptor as soon as setDataSource returns.
                try (AssetFileDescriptor fd = context.getAssets().openFd(asset)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else
                player.setDataSource(local.getAbsolutePath());

            // Synchronous prepare: blocks the calling thread until the source is ready.
            player.prepare();
            // Applied after prepare so a mute set beforehand holds from the first sample.
            player.setVolume(muted ? 0 : volume, muted ? 0 : volume);
            // Both listeners carry this ticket, so a replaced player's events fall through end's
            // token check.
            player.setOnCompletionListener(next -> end(context, ticket));
            player.setOnErrorListener((next, what, extra) -> {
                Core.log("media error " + what + " " + extra);
                end(context, ticket);
                // handled: no completion callback follows
                return true;
            });
            player.start();
            // Assigned only on success; on failure this method releases its own player, so release
            // never sees it.
            media = player;
            return true;
        } catch (Exception e) {
            Core.log("start: " + e);
            player.release();
            return false;
        }
    }

    // -------- Forewarning --------

    static void say(Context context,
                    String voice, String message, int percent, double rate, Runnable done) {
        int ticket = begin(context, percent, done);

        // No sound, but the slot is still ended so the callback runs.
        if (voice.equals(Sounds.NONE)) {
            end(context, ticket);
            return;
        }
        if (voice.equals(Sounds.CHIME)) {
            tone(context, ticket, false);
            return;
        }
        // A downloaded reminder takes the place of the speech synthesis.
        if (Sounds.file(voice) != null) {
            // A downloaded reminder that cannot play falls back to the chime.
            if (!file(context, ticket, voice))
                tone(context, ticket, false);
            return;
        }

        speak(context, ticket, voice, message, (float) rate);
    }

    private static void speak(Context context, int ticket, String voice, String message, float rate) {
        // Shared by the init callback and the timeout, so only the first of them proceeds.
        boolean[] done = {false};

        Runnable fallback = new Runnable() {
            public void run() {
                // Ignored if another sound took the slot or the engine already started speaking.
                if (ticket != token || done[0])
                    return;
                done[0] = true;
                if (tts != null) {
                    // The engine is dropped before the chime, since tone does not touch it.
                    tts.shutdown();
                    tts = null;
                }
                tone(context, ticket, false);
            }
        };

        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            public void onInit(final int status) {
                // continue on the UI thread, where the token is checked
                App.ui.post(new Runnable() {
                    public void run() {
                        // A null engine means the slot was released while init was pending.
                        if (ticket != token || done[0] || tts == null)
                            return;
                        if (status != TextToSpeech.SUCCESS || !choose(tts, voice)) {
                            fallback.run();
                            return;
                        }
                        // Set before speaking so the pending timeout does nothing.
                        done[0] = true;
                        tts.setAudioAttributes(attributes(true));
                        tts.setSpeechRate(rate);
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            public void onStart(String id) {
                            }

                            public void onDone(String id) {
                                finish();
                            }

                            public void onError(String id) {
                                finish();
                            }

                            // A stopped engine, as after mute, reports onStop and neither of the
                            // two above.
                            public void onStop(String id, boolean interrupted) {
                                finish();
                            }

                            private void finish() {
                                // Progress callbacks arrive off the UI thread; ending on the UI
                                // thread keeps all token checks on one thread.
                                App.ui.post(new Runnable() {
                                    public void run() {
                                        end(context, ticket);
                                    }
                                });
                            }
                        });
                        Bundle args = new Bundle();
                        args.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, muted ? 0 : volume);
                        speaking = true;
                        // QUEUE_FLUSH drops anything queued on this engine.
                        if (tts.speak(message, TextToSpeech.QUEUE_FLUSH, args, "adhan")
                                != TextToSpeech.SUCCESS) {
                            // A rejected utterance plays the chime under the same ticket.
                            speaking = false;
                            tone(context, ticket, false);
                        }
                    }
                });
            }
        });

        // If the engine never reports back, play the tone instead.
        App.ui.postDelayed(fallback, 8000);
    }

    /**
     * Selects the stored "tts:" voice if present, otherwise Arabic (Saudi Arabia, then generic).
     */
    private static boolean choose(TextToSpeech engine, String name) {
        try {
            if (name.startsWith("tts:") && engine.getVoices() != null)
                for (Voice voice : engine.getVoices()) {
                    // substring(4) drops the four-character "tts:" prefix, so "tts:abc" matches a
                    // voice named "abc".
                    if (voice.getName().equals(name.substring(4)))
                        return engine.setVoice(voice) == TextToSpeech.SUCCESS;
                }

            Locale want = new Locale("ar", "SA");
            // Negative results mean the language is missing or unsupported.
            if (engine.isLanguageAvailable(want) >= 0)
                return engine.setLanguage(want) >= 0;
            return engine.setLanguage(new Locale("ar")) >= 0;
        } catch (Exception e) {
            Core.log("voice: " + e);
            // Returning false makes the caller play the chime.
            return false;
        }
    }
}

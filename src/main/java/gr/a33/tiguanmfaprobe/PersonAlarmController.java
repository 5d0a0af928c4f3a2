/*
 * A loud alert is played for about five seconds, at most once per 1.8 s and never while call audio
 * seems active. The music, alarm and accessibility streams are raised to at least the requested
 * share of their maximum. Tone bursts and a synthesized siren then play on each of those streams,
 * and `tinyplay` plays a cached WAV copy on a background thread. A main-looper callback after 5.2
 * s releases the players and puts the three volumes back. The returned JSON records each step, or
 * the reason nothing played.
 */
package gr.a33.tiguanmfaprobe;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class PersonAlarmController {
    /**
     * Because this handler is bound to the main looper, the tone starts and the final cleanup run
     * on the main thread whatever thread calls `play`.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Kept as a static field so the debounce applies to all callers; it starts at zero, so the
     * first call always passes.
     */
    private static long lastAlarmMs;

    private PersonAlarmController() { }

    static JSONObject play(Context context, int volumePercent) {
        JSONObject out = new JSONObject();
        long now = System.currentTimeMillis();
        // Example: a call 1200 ms after the last accepted alarm is refused, while one at 1800 ms
        // plays.
        if (now - lastAlarmMs < 1800) {
            ProbeUtils.put(out, "played", false);
            ProbeUtils.put(out, "reason", "debounced");
            return out;
        }

        Context app = context.getApplicationContext();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            ProbeUtils.put(out, "played", false);
            ProbeUtils.put(out, "error", "AudioManager unavailable");
            return out;
        }

        ProbeUtils.put(out, "audioModeAtStart", am.getMode());
        ProbeUtils.put(out, "bluetoothScoAtStart", am.isBluetoothScoOn());
        if (PhoneRouteGuard.isLikelyCallActive(app, MfaBridgeCandidate.get().snapshot(), "")) {
            ProbeUtils.put(out, "played", false);
            ProbeUtils.put(out, "reason", "call audio active");
            ProbeUtils.put(out, "routeProtected", true);
            return out;
        }

        // The timestamp is set only after the call check passes, so a refused call does not start
        // a debounce window.
        lastAlarmMs = now;
        // The percent is kept between 30 and 100: a request of 10 plays at 30 and 150 plays at
        // 100.
        int percent = Math.max(30, Math.min(100, volumePercent));
        int oldMusic = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int oldAlarm = am.getStreamVolume(AudioManager.STREAM_ALARM);
        int oldAccessibility = am.getStreamVolume(AudioManager.STREAM_ACCESSIBILITY);

        // Each target is computed from that stream's own maximum, so streams with different step
        // counts reach the same relative level.
        int musicTarget = targetVolume(am, AudioManager.STREAM_MUSIC, oldMusic, percent);
        int alarmTarget = targetVolume(am, AudioManager.STREAM_ALARM, oldAlarm, percent);
        int accessTarget = targetVolume(am, AudioManager.STREAM_ACCESSIBILITY, oldAccessibility, percent);
        ProbeUtils.put(out, "played", true);
        ProbeUtils.put(out, "routeProtected", false);
        ProbeUtils.put(out, "volumePercent", percent);
        ProbeUtils.put(out, "musicPreviousVolume", oldMusic);
        ProbeUtils.put(out, "musicTargetVolume", musicTarget);
        ProbeUtils.put(out, "alarmPreviousVolume", oldAlarm);
        ProbeUtils.put(out, "alarmTargetVolume", alarmTarget);
        ProbeUtils.put(out, "accessibilityPreviousVolume", oldAccessibility);
        ProbeUtils.put(out, "accessibilityTargetVolume", accessTarget);

        try {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, musicTarget, 0);
            am.setStreamVolume(AudioManager.STREAM_ALARM, alarmTarget, 0);
            am.setStreamVolume(AudioManager.STREAM_ACCESSIBILITY, accessTarget, 0);

            final List<ToneGenerator> tones = new ArrayList<>();
            final List<AudioTrack> tracks = new ArrayList<>();
            addTone(tones, AudioManager.STREAM_MUSIC);
            addTone(tones, AudioManager.STREAM_ALARM);
            addTone(tones, AudioManager.STREAM_ACCESSIBILITY);
            // All generators are scheduled together, so the streams beep in step.
            for (ToneGenerator tone : tones) { playBurst(tone); }
            addTrack(tracks, playSirenTrack(AudioManager.STREAM_MUSIC));
            addTrack(tracks, playSirenTrack(AudioManager.STREAM_ALARM));
            addTrack(tracks, playSirenTrack(AudioManager.STREAM_ACCESSIBILITY));
            ProbeUtils.put(out, "audioTracks", tracks.size());
            ProbeUtils.put(out, "tinyplay", startTinyplay(app));
            // The 5200 ms delay outlasts the 4600 ms siren and the last tone, which ends at 3810 +
            // 230 = 4040 ms, before players are released and volumes restored.
            HANDLER.postDelayed(() -> {
                for (ToneGenerator tone : tones) {
                    try { tone.release(); } catch (Exception ignored) { }
                }
                for (AudioTrack track : tracks) {
                    try {
                        track.stop();
                        track.release();
                    } catch (Exception ignored) { }
                }
                try {
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, oldMusic, 0);
                    am.setStreamVolume(AudioManager.STREAM_ALARM, oldAlarm, 0);
                    am.setStreamVolume(AudioManager.STREAM_ACCESSIBILITY, oldAccessibility, 0);
                } catch (Exception ignored) { }
            }, 5200);
        } catch (Throwable t) {
            // On failure the saved volumes are restored at once, since the delayed cleanup was
            // never posted.
            ProbeUtils.put(out, "played", false);
            ProbeUtils.put(out, "error", t.toString());
            try {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, oldMusic, 0);
                am.setStreamVolume(AudioManager.STREAM_ALARM, oldAlarm, 0);
                am.setStreamVolume(AudioManager.STREAM_ACCESSIBILITY, oldAccessibility, 0);
            } catch (Exception ignored) { }
        }
        return out;
    }

    private static int targetVolume(AudioManager am, int stream, int old, int percent) {
        int max = am.getStreamMaxVolume(stream);
        int target = Math.round(max * (percent / 100.0f));
        target = Math.max(1, Math.min(max, target));
        // The volume is never lowered. Example: max 15 at 70% rounds 10.5 up to 11, but an
        // existing level of 13 is kept.
        return Math.max(old, target);
    }

    private static void addTone(List<ToneGenerator> tones, int stream) {
        try {
            // A stream whose generator cannot be created is skipped, and the others still play.
            tones.add(new ToneGenerator(stream, ToneGenerator.MAX_VOLUME));
        } catch (Throwable ignored) { }
    }

    private static void playBurst(ToneGenerator tone) {
        // Four groups of three beeps; each beep lasts 230 ms and starts 280 ms after the previous
        // one, leaving 50 ms gaps.
        int[] starts = {0, 280, 560, 950, 1230, 1510, 2100, 2380, 2660, 3250, 3530, 3810};
        for (int start : starts) {
            HANDLER.postDelayed(() -> {
                try { tone.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 230); } catch (Throwable ignored) { }
            }, start);
        }
    }

    private static void addTrack(List<AudioTrack> tracks, AudioTrack track) {
        if (track != null) { tracks.add(track); }
    }

    /**
     * Static mode with a buffer exactly the size of the clip means the whole siren is loaded
     * before `play()`; any failure returns null, which `addTrack` drops.
     */
    private static AudioTrack playSirenTrack(int stream) {
        try {
            int sampleRate = 44100;
            // 4600 ms at 44100 Hz gives 202,860 samples, which is 405,720 bytes of 16-bit audio.
            byte[] pcm = sirenPcm(sampleRate, 4600);
            AudioTrack track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setLegacyStreamType(stream)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(sampleRate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(pcm.length)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build();
            track.write(pcm, 0, pcm.length);
            track.setVolume(1.0f);
            track.play();
            return track;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String startTinyplay(Context context) {
        try {
            File wav = tinyplayWav(context);
            // `tinyplay` runs on its own thread because `runCommandTimed` can block for up to 6.5
            // s, so the returned path does not show whether playback succeeded.
            new Thread(() -> ProbeUtils.runCommandTimed(6500, "tinyplay", wav.getAbsolutePath()), "probe-tinyplay-alarm").start();
            return wav.getAbsolutePath();
        } catch (Throwable t) {
            return "ERROR: " + t;
        }
    }

    private static File tinyplayWav(Context context) throws Exception {
        File out = new File(context.getCacheDir(), "person-alarm.wav");
        // A cached file larger than 1000 bytes is reused; a smaller one is rewritten from scratch.
        if (out.exists() && out.length() > 1000) { return out; }
        int sampleRate = 44100;
        byte[] pcm = sirenPcm(sampleRate, 4600);
        FileOutputStream os = new FileOutputStream(out, false);
        try {
            // 44-byte PCM WAV header: mono, 16-bit
            writeAscii(os, "RIFF");
            // The RIFF chunk size counts everything after this field: the 36 header bytes that
            // follow plus the sample data.
            writeIntLe(os, 36 + pcm.length);
            writeAscii(os, "WAVE");
            writeAscii(os, "fmt ");
            writeIntLe(os, 16);
            // Audio format 1 (integer PCM), followed by a channel count of 1.
            writeShortLe(os, 1);
            writeShortLe(os, 1);
            writeIntLe(os, sampleRate);
            // The byte rate and block align both use 2 bytes per frame, which follows from mono
            // 16-bit samples.
            writeIntLe(os, sampleRate * 2);
            writeShortLe(os, 2);
            writeShortLe(os, 16);
            writeAscii(os, "data");
            writeIntLe(os, pcm.length);
            os.write(pcm);
        } finally {
            os.close();
        }
        // The file is made readable by every user so the separate `tinyplay` process can open it
        // from the app cache.
        out.setReadable(true, false);
        return out;
    }

    private static byte[] sirenPcm(int sampleRate, int durationMs) {
        int samples = sampleRate * durationMs / 1000;
        byte[] buf = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            double t = (double) i / sampleRate;
            double a = Math.sin(2.0 * Math.PI * 1150.0 * t);
            double b = Math.sin(2.0 * Math.PI * 1850.0 * t);
            // `sampleRate / 12` gives segments of 3675 samples (about 83 ms) that alternate
            // between full and 0.55 amplitude, producing the warble.
            boolean high = ((i / (sampleRate / 12)) % 2) == 0;
            // Two unit sines scaled by 0.48 peak at 0.96, just under full scale; the clamp on the
            // next line guards the conversion.
            double s = (a + b) * 0.48 * (high ? 1.0 : 0.55);
            short v = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s * Short.MAX_VALUE));
            // Each sample is stored low byte first, as 16-bit PCM in WAV and `AudioTrack` expects.
            buf[i * 2] = (byte) (v & 0xff);
            buf[i * 2 + 1] = (byte) ((v >> 8) & 0xff);
        }
        return buf;
    }

    private static void writeAscii(FileOutputStream os, String value) throws Exception {
        os.write(value.getBytes("US-ASCII"));
    }

    /**
     * WAV header fields are little-endian, so the lowest byte is written first.
     */
    private static void writeIntLe(FileOutputStream os, int value) throws Exception {
        os.write(value & 0xff);
        os.write((value >> 8) & 0xff);
        os.write((value >> 16) & 0xff);
        os.write((value >> 24) & 0xff);
    }

    private static void writeShortLe(FileOutputStream os, int value) throws Exception {
        os.write(value & 0xff);
        os.write((value >> 8) & 0xff);
    }
}

/*
 * Keeps the latest radio, Bluetooth phone, media and vehicle profile values in one process-wide
 * instance and turns them into a JSON candidate of what an MFA display could show. onMedia,
 * onNotification and onRemoteUpdate each update fields under the instance lock and then call
 * publishIfChanged. publishIfChanged rebuilds the full snapshot and stores it in ProbeStore. Only
 * when the priority list changes does it log an event and hand the snapshot to MfaAutoSourceBridge
 * on a single worker thread. The priority list orders phone before media before radio, and each
 * entry carries two display lines cut to 32 and 64 characters.
 */
package gr.a33.tiguanmfaprobe;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class MfaBridgeCandidate {
    /**
     * Eagerly built singleton; every caller of get shares these fields and this lock.
     */
    private static final MfaBridgeCandidate INSTANCE = new MfaBridgeCandidate();
    /**
     * Three hours in milliseconds: 3 × 60 × 60 × 1000 = 10,800,000. A call state older than this
     * no longer makes the phone active.
     */
    private static final long PHONE_FRESH_MS = 3L * 60L * 60L * 1000L;
    /**
     * One worker thread, so queued bridge callbacks never overlap and run in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Boxed so null can mean no value has arrived yet; the label and format helpers turn null into
     * an empty string or null.
     */
    private Integer radioPower;
    private Integer radioBand;
    private Integer radioFreq;
    private Integer radioChannel;
    private String radioRdsText;
    private String radioRdsRt;

    private Integer btPhoneState;
    private Integer btHfp;
    private String btPhoneName;
    private String btPhoneNumber;
    private String btPhoneType;
    /**
     * Wall-clock times of the last update for each phone group. Zero means never set, which
     * phoneJson reports as an age of -1.
     */
    private long btPhoneStateAtMs;
    private long btHfpAtMs;
    private long btPhoneTextAtMs;

    private String mediaPackage;
    private String mediaTitle;
    private String mediaArtist;
    private String mediaAlbum;
    /**
     * -1 means no playback state has been seen yet, and mediaJson still treats that as playing
     * when a title exists.
     */
    private int mediaState = -1;
    private String mainAudioTitle;
    private String mainAudioArtist;
    private String mainAudioAlbum;
    private Integer canbusId;
    private Integer mainAppId;

    private Integer canbusRadioEnable;
    private Integer radioCanbusRadioEnable;
    private Integer canbusOutTempEnable;
    private Integer canbusTempOut;
    /**
     * The priority array text always starts with "[", so it never equals this initial value and
     * the first publish always fires the event.
     */
    private String lastSummaryKey = "";

    private MfaBridgeCandidate() {}

    static MfaBridgeCandidate get() {
        return INSTANCE;
    }

    /**
     * Title tries "title", then "displayTitle", then the previous value; artist tries "artist",
     * then "displaySubtitle". A missing "package" key keeps the old package, but a present blank
     * one clears it to null.
     */
    synchronized void onMedia(JSONObject media) {
        if (media == null) {
            return;
        }
        mediaPackage = clean(media.optString("package", mediaPackage));
        JSONObject metadata = media.optJSONObject("metadata");
        if (metadata != null) {
            mediaTitle = firstClean(metadata.optString("title", null), metadata.optString("displayTitle", null), mediaTitle);
            mediaArtist = firstClean(metadata.optString("artist", null), metadata.optString("displaySubtitle", null), mediaArtist);
            mediaAlbum = firstClean(metadata.optString("album", null), mediaAlbum);
        }
        JSONObject playback = media.optJSONObject("playback");
        // A missing or non-numeric state keeps the previous mediaState.
        if (playback != null && playback.has("state")) {
            mediaState = playback.optInt("state", mediaState);
        }
        publishIfChanged("media");
    }

    /**
     * Only notifications from the com.aspiro.tidal package that carry an extras object are used.
     * Title, text and subText fill title, artist and album, keeping earlier values when blank. The
     * playback state is left unchanged.
     */
    synchronized void onNotification(JSONObject notification) {
        if (notification == null) {
            return;
        }
        String pkg = notification.optString("package", "");
        if (!"com.aspiro.tidal".equals(pkg)) {
            return;
        }
        JSONObject extras = notification.optJSONObject("extras");
        if (extras == null) {
            return;
        }
        mediaPackage = pkg;
        mediaTitle = firstClean(extras.optString("title", null), mediaTitle);
        mediaArtist = firstClean(extras.optString("text", null), mediaArtist);
        mediaAlbum = firstClean(extras.optString("subText", null), mediaAlbum);
        publishIfChanged("notification");
    }

    /**
     * Routes one id/value update to its field. Ids not listed return before publishing, so they
     * cause no snapshot. Integer ids keep their old value when the value can't be parsed. Text ids
     * are overwritten, so a null or blank value clears them.
     */
    synchronized void onRemoteUpdate(String source, JSONObject update) {
        if (update == null) {
            return;
        }
        String id = update.optString("id", "");
        if (id.length() == 0) {
            return;
        }
        Object value = update.opt("value");
        if ("radio.freq".equals(id)) {
            radioFreq = intValue(value, radioFreq);
        } else if ("radio.band".equals(id)) {
            radioBand = intValue(value, radioBand);
        } else if ("radio.channel".equals(id)) {
            radioChannel = intValue(value, radioChannel);
        } else if ("radio.power".equals(id)) {
            radioPower = intValue(value, radioPower);
        } else if ("radio.rdsText".equals(id)) {
            radioRdsText = clean(stringValue(value));
        } else if ("radio.rdsRt".equals(id)) {
            radioRdsRt = clean(stringValue(value));
        } else if ("radio.canbusRadioEanble".equals(id)) {
            radioCanbusRadioEnable = intValue(value, radioCanbusRadioEnable);
        } else if ("main.appId".equals(id)) {
            mainAppId = intValue(value, mainAppId);
        } else if ("main.audioPlayerId3Tilte".equals(id)) {
            mainAudioTitle = clean(stringValue(value));
        } else if ("main.audioPlayerId3Artist".equals(id)) {
            mainAudioArtist = clean(stringValue(value));
        } else if ("main.audioPlayerId3Album".equals(id)) {
            mainAudioAlbum = clean(stringValue(value));
        } else if ("canbus.id".equals(id)) {
            canbusId = intValue(value, canbusId);
        } else if ("canbus.canbusRadioEnable".equals(id)) {
            canbusRadioEnable = intValue(value, canbusRadioEnable);
        } else if ("canbus.outTempEnable".equals(id)) {
            canbusOutTempEnable = intValue(value, canbusOutTempEnable);
        } else if ("canbus.tempOut".equals(id)) {
            canbusTempOut = intValue(value, canbusTempOut);
        } else if ("bt.phoneState".equals(id)) {
            btPhoneState = intValue(value, btPhoneState);
            // Stamped even when the value didn't parse, so freshness tracks the arrival of an
            // update, not a change of value.
            btPhoneStateAtMs = System.currentTimeMillis();
        } else if ("bt.hfp".equals(id)) {
            btHfp = intValue(value, btHfp);
            btHfpAtMs = System.currentTimeMillis();
        } else if ("bt.phoneName".equals(id)) {
            btPhoneName = clean(stringValue(value));
            btPhoneTextAtMs = System.currentTimeMillis();
        } else if ("bt.phoneNumber".equals(id)) {
            btPhoneNumber = clean(stringValue(value));
            btPhoneTextAtMs = System.currentTimeMillis();
        } else if ("bt.phoneType".equals(id)) {
            btPhoneType = clean(stringValue(value));
            btPhoneTextAtMs = System.currentTimeMillis();
        } else {
            return;
        }
        // The caller's source label is passed through to the event and the bridge callback.
        publishIfChanged(source);
    }

    /**
     * Builds a fresh view of all state on each call. The phone, media and radio sections are
     * computed again inside priorityJson, so the two phone sections read the clock separately.
     */
    synchronized JSONObject snapshot() {
        JSONObject out = new JSONObject();
        ProbeUtils.put(out, "mode", "read-only");
        ProbeUtils.put(out, "writerEnabled", true);
        ProbeUtils.put(out, "note", "Auto source writer enabled. It sends MFA source/frequency frames only; RDS/text remains diagnostic.");
        ProbeUtils.put(out, "profile", profileJson());
        ProbeUtils.put(out, "radio", radioJson());
        ProbeUtils.put(out, "phone", phoneJson());
        ProbeUtils.put(out, "media", mediaJson());
        ProbeUtils.put(out, "priority", priorityJson());
        return out;
    }

    /**
     * Called only from synchronized methods. The bridge callback runs on this instance's own
     * thread, in the order of the changes, once this instance's lock is released. The key covers
     * only the priority entries, so raw values and ages alone never fire the event.
     */
    private void publishIfChanged(String source) {
        // Stored on every publish, even when the key is unchanged, so ProbeStore holds the current
        // raw values and ages.
        JSONObject snapshot = snapshot();
        ProbeStore.get().putSnapshot("mfaBridgeCandidate", snapshot);
        String key = summaryKey(snapshot);
        if (!key.equals(lastSummaryKey)) {
            lastSummaryKey = key;
            JSONObject event = new JSONObject();
            ProbeUtils.put(event, "source", source);
            ProbeUtils.put(event, "candidate", snapshot);
            ProbeStore.get().addEvent("bridge-candidate", source, "MFA bridge candidate updated", event);
            executor.execute(() -> MfaAutoSourceBridge.get().onCandidateChanged(snapshot, source));
        }
    }

    private JSONObject profileJson() {
        JSONObject out = new JSONObject();
        ProbeUtils.put(out, "canbusId", canbusId);
        ProbeUtils.put(out, "canbusIdLabel", canbusIdLabel(canbusId));
        ProbeUtils.put(out, "mainAppId", mainAppId);
        ProbeUtils.put(out, "canbusRadioEnable", canbusRadioEnable);
        ProbeUtils.put(out, "radioCanbusRadioEnable", radioCanbusRadioEnable);
        ProbeUtils.put(out, "outTempEnable", canbusOutTempEnable);
        ProbeUtils.put(out, "tempOutRaw", canbusTempOut);
        return out;
    }

    private JSONObject radioJson() {
        JSONObject out = new JSONObject();
        String freqDisplay = formatRadioFreq(radioBand, radioFreq);
        String rdsRt = stableRdsText(radioRdsRt);
        String mfaLine1 = firstClean(rdsRt, radioRdsText, freqDisplay, "Radio");
        String mfaLine2 = firstClean(freqDisplay, radioRdsText, "");
        // Only power exactly 1 counts; null or any other value keeps the radio out of the priority
        // list.
        boolean active = radioPower != null && radioPower == 1;
        ProbeUtils.put(out, "active", active);
        ProbeUtils.put(out, "power", radioPower);
        ProbeUtils.put(out, "band", radioBand);
        ProbeUtils.put(out, "bandLabel", radioBandLabel(radioBand, radioChannel));
        ProbeUtils.put(out, "channel", radioChannel);
        ProbeUtils.put(out, "freqRaw", radioFreq);
        ProbeUtils.put(out, "freqDisplay", freqDisplay);
        ProbeUtils.put(out, "rdsText", radioRdsText);
        ProbeUtils.put(out, "rdsRt", radioRdsRt);
        ProbeUtils.put(out, "rdsStable", rdsRt);
        ProbeUtils.put(out, "mfaLine1", limit(mfaLine1, 32));
        ProbeUtils.put(out, "mfaLine2", limit(mfaLine2, 64));
        return out;
    }

    private JSONObject phoneJson() {
        JSONObject out = new JSONObject();
        long now = System.currentTimeMillis();
        // An unset timestamp gives an age of -1 instead of a huge value measured from the epoch.
        long stateAge = btPhoneStateAtMs <= 0L ? -1L : now - btPhoneStateAtMs;
        long hfpAge = btHfpAtMs <= 0L ? -1L : now - btHfpAtMs;
        long textAge = btPhoneTextAtMs <= 0L ? -1L : now - btPhoneTextAtMs;
        // For example, state 5 stamped four hours ago has age 14,400,000 > 10,800,000, so
        // freshState and active are false.
        boolean freshState = stateAge >= 0L && stateAge <= PHONE_FRESH_MS;
        boolean active = isPhoneCallActive(btPhoneState) && freshState;
        String mfaLine1 = firstClean(btPhoneNumber, btPhoneName, "Phone");
        String mfaLine2 = firstClean(btPhoneType, phoneStateLabel(btPhoneState), "");
        ProbeUtils.put(out, "active", active);
        ProbeUtils.put(out, "phoneState", btPhoneState);
        ProbeUtils.put(out, "phoneStateLabel", phoneStateLabel(btPhoneState));
        ProbeUtils.put(out, "hfp", btHfp);
        ProbeUtils.put(out, "stateAgeMs", stateAge);
        ProbeUtils.put(out, "hfpAgeMs", hfpAge);
        ProbeUtils.put(out, "textAgeMs", textAge);
        ProbeUtils.put(out, "freshState", freshState);
        ProbeUtils.put(out, "phoneName", btPhoneName);
        ProbeUtils.put(out, "phoneNumber", btPhoneNumber);
        ProbeUtils.put(out, "phoneType", btPhoneType);
        ProbeUtils.put(out, "mfaLine1", limit(mfaLine1, 32));
        ProbeUtils.put(out, "mfaLine2", limit(mfaLine2, 64));
        return out;
    }

    private JSONObject mediaJson() {
        JSONObject out = new JSONObject();
        // Needs a non-blank title from the media session or notification, not the main audio
        // title, and a state of 3, 6 or -1. Any other state, such as 2, makes media inactive.
        boolean active = mediaTitle != null && mediaTitle.length() > 0 && (mediaState == 3 || mediaState == 6 || mediaState == -1);
        ProbeUtils.put(out, "active", active);
        ProbeUtils.put(out, "package", mediaPackage);
        ProbeUtils.put(out, "playbackState", mediaState);
        ProbeUtils.put(out, "title", mediaTitle);
        ProbeUtils.put(out, "artist", mediaArtist);
        ProbeUtils.put(out, "album", mediaAlbum);
        ProbeUtils.put(out, "mainAudioTitle", mainAudioTitle);
        ProbeUtils.put(out, "mainAudioArtist", mainAudioArtist);
        ProbeUtils.put(out, "mainAudioAlbum", mainAudioAlbum);
        ProbeUtils.put(out, "mfaLine1", limit(firstClean(mediaTitle, mainAudioTitle, "Media"), 32));
        ProbeUtils.put(out, "mfaLine2", limit(firstClean(mediaArtist, mainAudioArtist, mediaAlbum, mainAudioAlbum, ""), 64));
        return out;
    }

    /**
     * Fixed order: phone, media, radio. The array is empty when no source is active.
     */
    private JSONArray priorityJson() {
        JSONArray out = new JSONArray();
        JSONObject phone = phoneJson();
        JSONObject media = mediaJson();
        JSONObject radio = radioJson();
        if (phone.optBoolean("active")) {
            out.put(priorityItem("phone", phone));
        }
        if (media.optBoolean("active")) {
            out.put(priorityItem("media", media));
        }
        if (radio.optBoolean("active")) {
            out.put(priorityItem("radio", radio));
        }
        return out;
    }

    /**
     * Carries only the mode and the two lines, so raw values and ages never change the summary
     * key.
     */
    private JSONObject priorityItem(String mode, JSONObject source) {
        JSONObject out = new JSONObject();
        ProbeUtils.put(out, "mode", mode);
        ProbeUtils.put(out, "mfaLine1", source.optString("mfaLine1", ""));
        ProbeUtils.put(out, "mfaLine2", source.optString("mfaLine2", ""));
        return out;
    }

    /**
     * A change in which sources are active, in their order, or in any line's text changes this
     * text.
     */
    private static String summaryKey(JSONObject candidate) {
        JSONArray priority = candidate.optJSONArray("priority");
        return priority == null ? "" : priority.toString();
    }

    /**
     * Numbers are truncated (87.9 becomes 87). Strings are trimmed and parsed in base 10. Null,
     * JSON null, blank, "true" or other unparsable text returns the fallback, so a bad update
     * keeps the previous value.
     */
    private static Integer intValue(Object value, Integer fallback) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = stringValue(value);
        if (text == null || text.length() == 0) {
            return fallback;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * JSON null maps to null so it never becomes the text "null".
     */
    private static String stringValue(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        }
        return String.valueOf(value);
    }

    /**
     * Returns the first argument that is non-blank after clean and isn't the word null in any
     * case. For example, ("NULL", "  ", " Abc ") gives "Abc", and all-blank input gives null.
     */
    private static String firstClean(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            String clean = clean(value);
            if (clean != null && clean.length() > 0 && !"null".equalsIgnoreCase(clean)) {
                return clean;
            }
        }
        return null;
    }

    // Replaces NUL characters, collapses whitespace and maps empty results to null.
    private static String clean(String value) {
        if (value == null) {
            return null;
        }
        // For example, " a\0\tb " becomes "a b".
        String cleaned = value.replace('\0', ' ').replaceAll("\\s+", " ").trim();
        return cleaned.length() == 0 ? null : cleaned;
    }

    /**
     * Returns "" instead of null so the line fields are always strings. A 40-character title with
     * max 32 keeps its first 32 characters.
     */
    private static String limit(String value, int max) {
        String cleaned = clean(value);
        if (cleaned == null) {
            return "";
        }
        return cleaned.length() <= max ? cleaned : cleaned.substring(0, max);
    }

    /**
     * Zero or negative raw values give null so the line falls through to other text. AM prints raw
     * as is, so 1008 gives "1008 AM". Other bands divide by 100 with two decimals in the US
     * locale, so the separator is always a dot: 10170 gives "101.70 FM".
     */
    private static String formatRadioFreq(Integer band, Integer raw) {
        if (raw == null || raw <= 0) {
            return null;
        }
        if (isAmBand(band)) {
            return raw + " AM";
        }
        return String.format(Locale.US, "%.2f FM", raw / 100.0d);
    }

    /**
     * A null band counts as not AM, so formatRadioFreq formats it as FM.
     */
    private static boolean isAmBand(Integer band) {
        if (band == null) {
            return false;
        }
        return band == 0 || band == 1
                || band == 0x00020000 || band == 0x00020001 || band == 0x00020002;
    }

    /**
     * For the first FM or first AM band, the bank is taken from the preset channel in groups of
     * six. Band 0x00010000 with channel 0x00010007 gives 7 / 6 = 1, so "FM2". Bank 0 falls through
     * to the switch.
     */
    private static String radioBandLabel(Integer band, Integer channel) {
        if (band == null) {
            return "";
        }
        if (band == 0x00010000 && channel != null && channel >= 0x00010000) {
            int bank = Math.max(0, (channel - 0x00010000) / 6);
            if (bank == 1) {
                return "FM2";
            }
            if (bank >= 2) {
                return "FM3";
            }
        }
        if ((band == 0 || band == 0x00020000) && channel != null) {
            // Channels below 0x00020000 are counted from 1. Band 0 with channel 8 gives (8 - 1) /
            // 6 = 1, so "AM2"; channel 0 gives -1 / 6 = 0, so "AM1".
            int base = channel >= 0x00020000 ? (channel - 0x00020000) : (channel - 1);
            int bank = Math.max(0, base / 6);
            if (bank == 1) {
                return "AM2";
            }
            if (bank >= 2) {
                return "AM3";
            }
        }
        switch (band) {
            case 0:
            case 0x00020000:
                return "AM1";
            case 1:
            case 0x00020001:
                return "AM2";
            case 0x00010000:
                return "FM1";
            case 0x00010001:
                return "FM2";
            case 0x00010002:
                return "FM3";
            case 0x00020002:
                return "AM3";
            // Unknown bands show the raw decimal, for example "band=5".
            default:
                return "band=" + band;
        }
    }

    private static String stableRdsText(String rdsRt) {
        String text = clean(rdsRt);
        if (text == null) {
            return null;
        }
        int www = text.toLowerCase(Locale.US).indexOf("www.");
        if (www > 0) {
            text = text.substring(0, www);
        }
        return clean(text);
    }

    /**
     * Only ids 2 and 3 have names; others show as "canbus.id=" plus the number.
     */
    private static String canbusIdLabel(Integer id) {
        if (id == null) {
            return "";
        }
        if (id == 2) {
            return "Raise PQ";
        }
        if (id == 3) {
            return "Raise MQB";
        }
        return "canbus.id=" + id;
    }

    /**
     * Unknown states show as "state-" plus the number, for example "state-9".
     */
    private static String phoneStateLabel(Integer state) {
        if (state == null) {
            return "";
        }
        switch (state) {
            case 0: return "disconnected";
            case 1: return "link";
            case 2: return "connected";
            case 3: return "dialing";
            case 4: return "ringing";
            case 5: return "talking";
            case 6: return "pairing";
            case 7: return "active";
            case 8: return "terminated";
            default: return "state-" + state;
        }
    }

    /**
     * The call states are dialing, ringing, talking and active by the labels above; link,
     * connected and terminated don't count.
     */
    private static boolean isPhoneCallActive(Integer state) {
        if (state == null) {
            return false;
        }
        return state == 3 || state == 4 || state == 5 || state == 7;
    }
}

/*
 * A single shared store keeps the probe's diagnostic state in memory: a bounded log of events,
 * newest first, a map of named snapshots that each hold the latest value, and labelled captures
 * that freeze the snapshots and recent events together. Every instance method is synchronized on
 * the one instance, so callers on any thread see a consistent view, and nested calls such as
 * saveCapture into snapshotsCopy re-enter the same monitor. updateTask and finishTask publish
 * progress as the "activeTask" snapshot. stateJson and exportJson assemble read-only views, with
 * snapshots deep-copied by reparsing their text.
 */
package gr.a33.tiguanmfaprobe;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProbeStore {
    /**
     * Upper bound on retained events; addEvent trims the oldest beyond it, and exportJson returns
     * up to this many.
     */
    private static final int MAX_EVENTS = 1000;

    /**
     * Held newest first, because addEvent uses addFirst, so iterating from the head and stopping
     * at a limit yields the most recent events.
     */
    private final ArrayDeque<JSONObject> events = new ArrayDeque<JSONObject>();
    private final JSONObject snapshots = new JSONObject();
    /**
     * Keeps insertion order; saving an existing label again replaces the capture but keeps the
     * key's original position.
     */
    private final LinkedHashMap<String, JSONObject> captures = new LinkedHashMap<String, JSONObject>();
    private String status = "starting";
    private String activeProfile = "unlabeled";

    private static final ProbeStore INSTANCE = new ProbeStore();

    private ProbeStore() {
    }

    static ProbeStore get() {
        return INSTANCE;
    }

    synchronized void setStatus(String status) {
        this.status = status;
    }

    synchronized void setActiveProfile(String profile) {
        // Null, empty or whitespace-only input becomes "unlabeled"; otherwise the trimmed text is
        // used, e.g. "  cold " becomes "cold". It is mirrored into the snapshots so captures and
        // exports carry it.
        this.activeProfile = profile == null || profile.trim().length() == 0 ? "unlabeled" : profile.trim();
        putSnapshot("activeMcuProfile", activeProfile);
    }

    synchronized String getActiveProfile() {
        return activeProfile;
    }

    synchronized void putSnapshot(String name, Object value) {
        try {
            // A null value is stored as JSONObject.NULL so the key stays present instead of being
            // dropped; a JSONException leaves the snapshot unchanged without notice.
            snapshots.put(name, value == null ? JSONObject.NULL : value);
        } catch (JSONException ignored) {
        }
    }

    synchronized void updateTask(String id, String label, String state, String detail, int current, int total) {
        // The -1 byte counts mark byte progress as unknown, so percent falls back to step
        // progress.
        updateTask(id, label, state, detail, current, total, -1L, -1L);
    }

    synchronized void updateTask(String id, String label, String state, String detail, int current, int total, long bytesDone, long bytesTotal) {
        // Each call builds a new task object and replaces the whole "activeTask" snapshot, so only
        // one task is visible at a time.
        JSONObject task = new JSONObject();
        try {
            task.put("id", id == null ? "" : id);
            task.put("label", label == null ? "" : label);
            task.put("state", state == null ? "" : state);
            task.put("detail", detail == null ? "" : detail);
            task.put("current", current);
            task.put("total", total);
            task.put("bytesDone", bytesDone);
            task.put("bytesTotal", bytesTotal);
            task.put("updatedAt", timestamp());
            // Byte progress takes precedence over step progress when known
            int percent = -1;
            if (bytesTotal > 0 && bytesDone >= 0) {
                // Arithmetic is in long and clamped to 0..100: bytesDone 512 of 2048 gives 25, and
                // current 3 of 10 gives 30 in the branch below.
                percent = (int) Math.min(100L, Math.max(0L, bytesDone * 100L / bytesTotal));
            } else if (total > 0 && current >= 0) {
                percent = (int) Math.min(100L, Math.max(0L, current * 100L / total));
            }
            // Stays -1 when neither byte nor step totals are positive.
            task.put("percent", percent);
            snapshots.put("activeTask", task);
        } catch (JSONException ignored) {
        }
    }

    synchronized void finishTask(String id, String label, boolean ok, String detail) {
        // Byte counts of 1/1 or 0/1 make percent 100 on success and 0 on failure.
        updateTask(id, label, ok ? "done" : "error", detail, 1, 1, ok ? 1L : 0L, 1L);
    }

    synchronized void addEvent(String type, String source, String message) {
        addEvent(type, source, message, null);
    }

    synchronized void addEvent(String type, String source, String message, JSONObject data) {
        JSONObject event = new JSONObject();
        try {
            event.put("ts", timestamp());
            // The profile is captured at event time, so a later setActiveProfile does not relabel
            // older events.
            event.put("profile", activeProfile);
            event.put("type", type);
            event.put("source", source);
            event.put("message", message == null ? "" : message);
            if (data != null) {
                event.put("data", data);
            }
            events.addFirst(event);
            // With the cap at 1000, adding the 1001st event removes the oldest one.
            while (events.size() > MAX_EVENTS) {
                events.removeLast();
            }
        } catch (JSONException ignored) {
        }
    }

    synchronized JSONObject stateJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("status", status);
            root.put("activeProfile", activeProfile);
            root.put("generatedAt", timestamp());
            // Reparsing the serialized text gives callers an independent copy that later
            // putSnapshot calls do not change.
            root.put("snapshots", new JSONObject(snapshots.toString()));
            root.put("captures", capturesJson());
            // Only the 200 newest events are included, unlike exportJson.
            root.put("events", eventsJson(200));
        } catch (JSONException ignored) {
        }
        return root;
    }

    synchronized JSONObject snapshotsCopy() {
        try {
            return new JSONObject(snapshots.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * The label is the capture key, so a repeated label overwrites the earlier capture.
     */
    synchronized void saveCapture(String label) {
        JSONObject capture = new JSONObject();
        try {
            capture.put("name", label);
            capture.put("ts", timestamp());
            capture.put("profile", activeProfile);
            capture.put("snapshots", snapshotsCopy());
            capture.put("recentEvents", eventsJson(250));
            captures.put(label, capture);
        } catch (JSONException ignored) {
        }
    }

    synchronized JSONObject capturesJson() {
        JSONObject out = new JSONObject();
        for (Map.Entry<String, JSONObject> entry : captures.entrySet()) {
            try {
                out.put(entry.getKey(), entry.getValue());
            } catch (JSONException ignored) {
            }
        }
        return out;
    }

    synchronized JSONArray eventsJson(int limit) {
        JSONArray out = new JSONArray();
        int count = 0;
        for (JSONObject event : events) {
            out.put(event);
            if (++count >= limit) {
                break;
            }
        }
        return out;
    }

    synchronized JSONObject exportJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("generatedAt", timestamp());
            root.put("status", status);
            root.put("activeProfile", activeProfile);
            root.put("snapshots", new JSONObject(snapshots.toString()));
            root.put("captures", capturesJson());
            // Includes the whole retained log.
            root.put("events", eventsJson(MAX_EVENTS));
        } catch (JSONException ignored) {
        }
        return root;
    }

    static String timestamp() {
        // SimpleDateFormat is not meant for shared concurrent use, so this static, unsynchronized
        // method builds a new formatter per call; it uses the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}

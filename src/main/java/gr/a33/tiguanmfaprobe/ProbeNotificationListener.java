/*
 * Turns each posted notification into two kinds of JSON record for the MfaBridgeCandidate
 * singleton. Every notification first gives a plain-text record: the package plus title, text and
 * subText taken from its extras. If the extras also hold a media session token, a MediaController
 * built from that token gives a second record with the track metadata and playback state. A media
 * notification therefore makes two calls on the singleton, onNotification and then onMedia. Fields
 * that are missing are stored as JSON null through ProbeUtils.put, so each record always has the
 * same keys.
 */
package gr.a33.tiguanmfaprobe;

import android.app.Notification;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;

/**
 * Hands every posted notification to MfaBridgeCandidate, and the now-playing data of one that
 * carries a media session.
 */
public final class ProbeNotificationListener extends NotificationListenerService {
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Bundle extras = sbn.getNotification().extras;
        JSONObject text = new JSONObject();
        // charSequence gives plain strings, and null for an absent key, so a notification with no
        // sub text still gets a "subText" key holding JSON null.
        ProbeUtils.put(text, "title", charSequence(extras, Notification.EXTRA_TITLE));
        ProbeUtils.put(text, "text", charSequence(extras, Notification.EXTRA_TEXT));
        ProbeUtils.put(text, "subText", charSequence(extras, Notification.EXTRA_SUB_TEXT));
        JSONObject notification = new JSONObject();
        ProbeUtils.put(notification, "package", sbn.getPackageName());
        ProbeUtils.put(notification, "extras", text);
        // The text record is sent before the token check, so notifications without a media session
        // reach the candidate as well.
        MfaBridgeCandidate.get().onNotification(notification);

        MediaSession.Token token = extras.getParcelable(Notification.EXTRA_MEDIA_SESSION);
        // Notifications that carry no media session token end here, after only the text record.
        if (token == null) return;
        // The controller is read once, when the notification is posted; later track changes are
        // seen only when the app posts again.
        MediaController controller = new MediaController(this, token);
        MediaMetadata metadata = controller.getMetadata();
        JSONObject meta = new JSONObject();
        // When the session has no metadata, meta stays an empty object but is still sent under
        // "metadata".
        if (metadata != null) {
            ProbeUtils.put(meta, "title", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
            ProbeUtils.put(meta, "artist", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
            ProbeUtils.put(meta, "album", metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
            ProbeUtils.put(meta, "displayTitle", metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE));
            ProbeUtils.put(meta, "displaySubtitle", metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE));
        }
        JSONObject playback = new JSONObject();
        PlaybackState state = controller.getPlaybackState();
        // state.getState() is the PlaybackState integer constant; with no state, "playback" is an
        // empty object.
        if (state != null) ProbeUtils.put(playback, "state", state.getState());
        JSONObject media = new JSONObject();
        ProbeUtils.put(media, "package", sbn.getPackageName());
        ProbeUtils.put(media, "metadata", meta);
        ProbeUtils.put(media, "playback", playback);
        MfaBridgeCandidate.get().onMedia(media);
    }

    private static String charSequence(Bundle extras, String key) {
        // Converting through toString drops any styling spans, so rich text becomes its plain
        // characters.
        CharSequence value = extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }
}

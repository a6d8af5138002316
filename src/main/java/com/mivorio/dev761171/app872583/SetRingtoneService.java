/*
 * Handles each intent on the IntentService worker thread: takes the track, its asset folder and
 * the sound type from prefixed extras, copies the track into the public folder for that type,
 * registers the copy with the media store and makes it the default sound. On Q and later the media
 * store creates the file from a relative path; before that the service writes the file itself and
 * registers its absolute path. The outcome goes out as a local broadcast, RINGTONE_SET after
 * success and ERROR after any failure.
 */
package com.mivorio.dev761171.app872583;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it to the
 * matching folder of external storage, adds it to the media store and sets it as that default.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra name and broadcast action starts with this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev761171.app872583.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the error broadcast; only a finished copy and default change switch its
        // action.
        Intent result = new Intent(PREFIX + "ERROR");
        try {
            // Live streams cannot be copied, so they fail the same way as a missing track.
            if (item == null || item.uri == null || item.type.isLiveStream()) {
                throw new IOException("No track to set");
            }
            // Any type other than alarm or notification, such as TYPE_ALL, goes to the ringtones
            // folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The copy takes the last path segment of the track's uri as its file name, and the
            // MIME type is guessed from that name's extension, null when unknown.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // Asset tracks are read from the playlist's asset folder, all others from their URL.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file in the folder and hands it out.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A refused insert leaves both uri and out null, which the check below turns into
                // an error.
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked; a folder that cannot be made shows up as an
                // error when the stream is opened.
                dir.mkdirs();
                File file = new File(dir, name);
                out = new FileOutputStream(file);
                // Before Q the media store row points at the written file through its absolute
                // path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            try {
                if (uri == null || out == null) {
                    throw new IOException("The media store refused " + name);
                }
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed even when the copy fails.
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            // Reached only after a complete copy, so the default never points at a partial file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Adds CATEGORY_DEFAULT so that receivers whose filters list that category match the
        // broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

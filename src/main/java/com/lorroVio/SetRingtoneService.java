package com.lorroVio;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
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

/**
 * Makes a playlist track the device's default ringtone, notification sound or alarm sound. It is
 * started with the track ({@link #EXTRA_AUDIO_ITEM}), the playlist's asset folder
 * ({@link #EXTRA_AUDIO_FOLDER}) and a RingtoneManager type ({@link #EXTRA_RINGTONE_TYPE}). It
 * copies the track, an asset or a remote file, into the public folder of that type on external
 * storage, enters the copy in the media store and sets it as the type's default sound. It answers
 * with the local broadcast {@link #ACTION_RINGTONE_SET}, or {@link #ACTION_ERROR} when the track
 * is a live stream or cannot be copied. The caller has obtained the permissions to write settings
 * and external storage.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.lorroVio.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.lorroVio.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.lorroVio.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.lorroVio.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.lorroVio.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Uri sound = null;
        // A live stream never ends, so it cannot be copied.
        if (!item.type.isLiveStream()) {
            try (InputStream in = open(item, folder)) {
                String name = Uri.parse(item.url).getLastPathSegment();
                sound = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? store(in, name, soundValues(item, type), publicFolder(type))
                        : storeFile(in, name, soundValues(item, type), publicFolder(type));
            } catch (IOException | RuntimeException e) {
                // Not copied, or refused by the media store (e.g. a name it takes for no audio).
                e.printStackTrace();
            }
        }
        if (sound != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        }
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(sound != null ? ACTION_RINGTONE_SET : ACTION_ERROR));
    }

    /**
     * Opens the track: an asset from the playlist's asset folder (its url alone when there is
     * none), as the screens open it, or else the downloaded file.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        }
        return new URL(item.url).openStream();
    }

    private static String publicFolder(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The media store columns that mark the copy as a sound of the type.
     */
    private static ContentValues soundValues(AudioItem item, int type) {
        ContentValues values = new ContentValues();
        if (item.title != null) {
            values.put(MediaStore.MediaColumns.TITLE, item.title);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /**
     * Android 10 and later: the media store keeps the file in the public folder and hands out the
     * stream to write it. A copy of the same name already there is overwritten, not added again.
     */
    private Uri store(InputStream in, String name, ContentValues values, String folder) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String relativePath = folder + "/";
        Uri sound = null;
        try (Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[]{relativePath, name}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                sound = ContentUris.withAppendedId(table, cursor.getLong(0));
            }
        }
        if (sound == null) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            sound = resolver.insert(table, values);
        }
        try (OutputStream out = resolver.openOutputStream(sound, "wt")) {
            copy(in, out);
        }
        return sound;
    }

    /**
     * Before Android 10: the file is written into the public folder, then entered in the media
     * store in place of the entry an earlier copy to the same path left.
     */
    private Uri storeFile(InputStream in, String name, ContentValues values, String folder) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return getContentResolver().insert(table, values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
    }
}

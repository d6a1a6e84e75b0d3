/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent opens the item's
 * audio through open and names the copy after its title and URL extension. It then inserts a
 * MediaStore audio row flagged for the requested sound type, streams the bytes into that row and
 * makes it the type's default. It always sends exactly one local broadcast carrying the requested
 * type: RINGTONE_SET on success, or ERROR with a message.
 */
package com.telsaria.vegedream.frrrgshg;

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
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies AUDIO_ITEM (an asset under AUDIO_FOLDER, a file, or a remote track, read from its cached
 * download when there is one, else from its URL) into the shared media folder of RINGTONE_TYPE
 * (1 ringtone, 2 notification, 4 alarm), makes it that type's default sound and broadcasts
 * RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and broadcast action here starts with this prefix, except the error-message
     * extra, which has its own key.
     */
    private static final String PREFIX = "com.telsaria.vegedream.frrrgshg.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // When the intent carries no type, it is treated as a ringtone (1).
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The success reply is built up front and is replaced only if something in the try block
        // throws.
        Intent reply = new Intent(PREFIX + "RINGTONE_SET");
        try (InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"))) {
            // Types 1 and 2 get their own folders. Any other value, 4 or not, goes to the alarms
            // folder.
            String folder = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            String url = item.url;
            String name = item.title.replaceAll("[^A-Za-z0-9 ._-]", "_")
                    + (url.lastIndexOf('.') > url.lastIndexOf('/') ? url.substring(url.lastIndexOf('.')) : "");
            ContentValues values = new ContentValues();
            // From Android 10 (Q), MediaStore takes a relative folder and places the file itself.
            // Before that, the absolute path inside the public folder goes in DATA, and the folder
            // is created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            } else {
                File shared = Environment.getExternalStoragePublicDirectory(folder);
                shared.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(shared, name).getAbsolutePath());
            }
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // For types 1, 2 and 4 exactly one of these flags is true; for any other type all
            // three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The URI of the new row is both where the bytes are written and what becomes the
            // default sound.
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            // Reached only after the whole stream has been copied, so a copy that throws never
            // becomes the default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            // Both I/O and runtime failures end up here. The message names the item's title and
            // the exception's message.
            reply = new Intent(PREFIX + "ERROR").putExtra("com.telsaria.vegedream.frrrgshg.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_set_sound, item.title, e.getMessage()));
        }
        // CATEGORY_DEFAULT and the requested type are added to whichever reply is being sent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
    }

    /** An asset under the folder, the cached download of a remote track or else its URL, or a file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are checked first. After that, a remote item uses its cached download from
        // AudioCacheMap, and any other item's url is read as a file path.
        if (item.isAsset()) {
            return getAssets().open(item.assetPath(folder));
        }
        File cached = item.isRemote() ? AudioCacheMap.cachedFile(item.url) : new File(item.url);
        if (cached == null) {
            // Only a remote item with no cached download gets here, so it is read straight from
            // the network.
            return new URL(item.url).openStream();
        }
        return new FileInputStream(cached);
    }
}

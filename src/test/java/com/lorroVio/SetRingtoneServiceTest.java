package com.lorroVio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicReference<String> reply = new AtomicReference<>();
    private final byte[] chime;
    private StationServer station;

    public SetRingtoneServiceTest() throws Exception {
        chime = Files.readAllBytes(new File("src/main/assets/audio/chime.mp3").toPath());
    }

    @Before
    public void listenAsTheScreenDoes() throws Exception {
        MediaStoreHost.install();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorroVio.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.lorroVio.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reply.set(intent.getAction());
            }
        }, filter);
        station = new StationServer(0, new File("src/main/assets"));
        station.start();
    }

    @After
    public void stopStation() {
        station.stop();
    }

    /** Starts the service as the screen does, lets the system run it and returns its reply. */
    private String setSound(AudioItem item, String folder, int type) throws InterruptedException {
        reply.set(null);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.lorroVio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.lorroVio.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.lorroVio.SetRingtoneService.RINGTONE_TYPE", type);
        app.startService(intent);
        Robolectric.buildIntentService(SetRingtoneService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        return Await.value(reply);
    }

    /** Checks that the type's default sound is a copy of the chime in the type's public folder. */
    private void assertDefaultSound(int type, String folder) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        ContentResolver resolver = app.getContentResolver();
        try (InputStream in = resolver.openInputStream(sound)) {
            assertArrayEquals(chime, in.readAllBytes());
        }
        try (Cursor row = resolver.query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(folder + "/", row.getString(0));
            assertEquals("chime.mp3", row.getString(1));
        }
    }

    @Test
    public void assetBecomesTheDefaultNotificationSound() throws Exception {
        AudioItem item = new AudioItem("chime.mp3", "Chime", "A chime", AudioItem.Type.ASSET);
        assertEquals("com.lorroVio.SetRingtoneService.RINGTONE_SET",
                setSound(item, "audio", RingtoneManager.TYPE_NOTIFICATION));
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        // Set again, the copy is written over, not added a second time.
        Uri first = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        setSound(item, "audio", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(first, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void remoteFileIsDownloadedAndBecomesTheDefaultAlarm() throws Exception {
        AudioItem item = new AudioItem(station.url("/audio/chime.mp3"), "Chime", "", AudioItem.Type.REMOTE);
        assertEquals("com.lorroVio.SetRingtoneService.RINGTONE_SET",
                setSound(item, null, RingtoneManager.TYPE_ALARM));
        assertDefaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void liveStreamOrMissingFileAnswersError() throws Exception {
        AudioItem stream = new AudioItem(station.url(StationServer.STREAM_PATH), "Radio", "",
                AudioItem.Type.STREAM);
        assertEquals("com.lorroVio.SetRingtoneService.ERROR",
                setSound(stream, null, RingtoneManager.TYPE_RINGTONE));
        AudioItem missing = new AudioItem(station.url("/audio/gone.mp3"), "Gone", "", AudioItem.Type.REMOTE);
        assertEquals("com.lorroVio.SetRingtoneService.ERROR",
                setSound(missing, null, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}

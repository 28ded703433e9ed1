/*
 * Checks that the two metadata tasks always hand their callback a TrackInfo. The first test reads
 * tags from a bundled asset, and the second reads them from a URL that a local StationServer
 * serves from the app's assets folder. The third makes the shadow retriever throw for a URL, and
 * the TrackInfo then comes back without tags. Each test stores the callback's argument in an
 * AtomicReference and reads it through Await.value before asserting.
 */
package com.lorroVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    /**
     * Only remoteFileTagsReachCallback sets this, so it stays null in the other tests, and
     * stopStation checks for that.
     */
    private StationServer station;

    @After
    public void stopStation() {
        if (station != null) {
            station.stop();
        }
    }

    private static void assertChimeTags(TrackInfo info) {
        assertNotNull(info);
        assertEquals("Chime", info.title);
        assertEquals("lorroVio", info.artist);
        assertEquals("Placeholder Tones", info.album);
        assertEquals("2024", info.year);
    }

    @Test
    public void assetTagsReachCallback() throws Exception {
        TagHost.install();
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets()
                .openFd("audio/chime.mp3");
        AtomicReference<TrackInfo> result = new AtomicReference<>();
        new AssetMetadataTask(result::set).execute(file);
        assertChimeTags(Await.value(result));
    }

    @Test
    public void remoteFileTagsReachCallback() throws Exception {
        // The port argument is 0, so the test builds its URL with station.url rather than by hand.
        station = new StationServer(0, new File("src/main/assets"));
        station.start();
        String url = station.url("/audio/chime.mp3");
        TagHost.registerUrl(url);
        AtomicReference<TrackInfo> result = new AtomicReference<>();
        new UrlMetadataTask(result::set).execute(url);
        assertChimeTags(Await.value(result));
    }

    @Test
    public void unreadableFileStillAnswersWithoutTags() throws Exception {
        String url = "http://localhost:1/missing.mp3";
        // Robolectric's shadow retriever throws this exception when its data source is set to this
        // URL.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url),
                new IllegalArgumentException("unreachable"));
        AtomicReference<TrackInfo> result = new AtomicReference<>();
        new UrlMetadataTask(result::set).execute(url);
        TrackInfo info = Await.value(result);
        // A failed read must still call back, with a TrackInfo whose tags stay null.
        assertNotNull(info);
        assertNull(info.title);
        assertNull(info.artist);
    }
}

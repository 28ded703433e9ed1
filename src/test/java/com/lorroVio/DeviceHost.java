package com.lorroVio;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import station.StationServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the device's part for the app under Robolectric, and no more: services that the app starts
 * or binds are created and given their intents (one instance per service, as on a device), and
 * the media player is given every source it is handed. It also runs the station stand-in on the
 * port the playlist data names, serving a podcast feed of two episodes.
 */
final class DeviceHost {

    /** The port of the station URLs in the playlist arrays. */
    static final int STATION_PORT = 8879;
    /** Robolectric decodes nothing: every file plays this long (ms). */
    static final int TRACK_DURATION = 185000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private StationServer station;
    private File stationFolder;
    private int startId;

    DeviceHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION, 0));
        // The screens bind the audio service.
        bindable(AudioService.class);
    }

    private void bindable(Class<? extends Service> serviceClass) {
        ComponentName component = new ComponentName(app, serviceClass);
        Service service = service(component).get();
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent().setComponent(component)));
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(ComponentName component) {
        ServiceController<? extends Service> controller = services.get(component);
        if(controller == null) {
            try {
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(component.getClassName())).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component, controller);
        }
        return controller;
    }

    /** The running instance of a service. */
    <T extends Service> T get(Class<T> serviceClass) {
        return serviceClass.cast(service(new ComponentName(app, serviceClass)).get());
    }

    /**
     * Hands the intents started since the last call to their services.
     */
    void deliverStartedServices() {
        Intent intent;
        while((intent = shadowOf(app).getNextStartedService()) != null) {
            service(intent.getComponent()).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Runs the main looper and hands on started services until the condition holds; fails after
     * ten seconds.
     */
    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while(true) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if(condition.getAsBoolean()) {
                return;
            }
            if(System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts the station stand-in with a feed of two episodes (copies of the asset track).
     */
    StationServer startStation() throws IOException {
        File folder = Files.createTempDirectory("station").toFile();
        stationFolder = folder;
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Local Podcast</title>");
        for(int i = 1; i <= 2; ++i) {
            try(InputStream in = app.getAssets().open(Playlist.ASSET_FOLDER + "/chime.mp3")) {
                Files.copy(in, new File(folder, "episode" + i + ".mp3").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            feed.append("<item><title>Episode ").append(i).append("</title><description>Episode ").append(i)
                    .append(" of the local podcast.</description><enclosure url=\"http://localhost:")
                    .append(STATION_PORT).append("/episode").append(i).append(".mp3\" type=\"audio/mpeg\"/></item>");
        }
        feed.append("</channel></rss>");
        Files.write(new File(folder, "feed.xml").toPath(), feed.toString().getBytes(StandardCharsets.UTF_8));
        station = new StationServer(STATION_PORT, folder);
        station.start();
        return station;
    }

    void shutDown() {
        if(station != null) {
            station.stop();
            for(File file : stationFolder.listFiles()) {
                file.delete();
            }
            stationFolder.delete();
        }
    }
}

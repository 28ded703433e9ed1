package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio station and the web server that the playlists' remote URLs
 * point at (neither can be had here): a small HTTP server on this machine's loopback address.
 * <ul>
 * <li>{@code /stream}: a never-ending MP3 stream (silent 32 kbit/s frames, sent in real time).</li>
 * <li>{@code /7.html}: the station's status page, computed from its own state: current listeners
 * (open stream connections), stream status, peak listeners, max listeners, unique listener
 * addresses among the open connections, bitrate and song title.</li>
 * <li>any other path: the file of that name in the served folder, if one is given.</li>
 * </ul>
 * Run standalone: {@code java -cp target/classes station.StationServer PORT [FOLDER [SONG TITLE]]}.
 */
public class StationServer {

    public static final String STREAM_PATH = "/stream";
    public static final int BITRATE = 32;
    public static final int MAX_LISTENERS = 32;

    /**
     * One MPEG-1 Layer III frame: 32 kbit/s, 48 kHz, mono, no CRC. Its side information and main
     * data are all zero, which decodes as 24 ms of silence.
     */
    private static final byte[] SILENT_FRAME = new byte[144 * BITRATE * 1000 / 48000];
    private static final int FRAME_MS = 24;
    private static final int FRAMES_PER_WRITE = 10;

    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x14;
        SILENT_FRAME[3] = (byte) 0xC0;
    }

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<HttpExchange, InetAddress> listeners = new ConcurrentHashMap<>();
    private volatile boolean running;
    private volatile String songTitle = "Silence";
    private int peakListeners;

    /**
     * A station on the given port (0 picks a free one) serving files from the folder (may be null).
     */
    public StationServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public void start() {
        running = true;
        server.start();
    }

    /**
     * Stops the server and ends the open streams.
     */
    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL of the path on this server, e.g. {@code url(STREAM_PATH)}. */
    public String url(String path) {
        return "http://localhost:" + getPort() + path;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (STREAM_PATH.equals(path)) {
                stream(exchange);
            } else if ("/7.html".equals(path)) {
                send(exchange, 200, "text/html; charset=UTF-8",
                        statusPage().getBytes(StandardCharsets.UTF_8));
            } else {
                serveFile(exchange, path);
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String statusPage() {
        HashSet<InetAddress> unique = new HashSet<>(listeners.values());
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + listeners.size() + "," + (running ? 1 : 0) + "," + peakListeners + ","
                + MAX_LISTENERS + "," + unique.size() + "," + BITRATE + "," + songTitle
                + "</body></html>";
    }

    private synchronized void addListener(HttpExchange exchange) {
        listeners.put(exchange, exchange.getRemoteAddress().getAddress());
        peakListeners = Math.max(peakListeners, listeners.size());
    }

    private void stream(HttpExchange exchange) throws IOException {
        addListener(exchange);
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (running) {
                for (int i = 0; i < FRAMES_PER_WRITE; i++) {
                    out.write(SILENT_FRAME);
                }
                out.flush();
                Thread.sleep(FRAME_MS * FRAMES_PER_WRITE);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the station stops.
        } finally {
            listeners.remove(exchange);
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        File file = folder == null ? null : new File(folder, path).getCanonicalFile();
        if (file == null || !file.isFile()
                || !file.getPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(exchange, 200, type != null ? type : "application/octet-stream",
                Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StationServer PORT [FOLDER [SONG TITLE]]");
            System.exit(2);
        }
        StationServer station = new StationServer(Integer.parseInt(args[0]),
                args.length > 1 ? new File(args[1]) : null);
        if (args.length > 2) {
            station.setSongTitle(args[2]);
        }
        station.start();
        System.out.println("Station on " + station.url(STREAM_PATH) + ", status page "
                + station.url("/7.html"));
    }
}

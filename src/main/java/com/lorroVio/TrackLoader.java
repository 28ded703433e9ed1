package com.lorroVio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's status from its station's status page, {@code /7.html} on the
 * stream's host, whose body is one line of seven comma-separated fields: current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate and song title (the
 * title, last, may hold commas itself). Executed with the stream's URL. The listener is called on
 * the main thread with the status, or with {@link Track#empty()} when there is none.
 */
public class TrackLoader extends MetadataTask<String, Track> {

    /**
     * Receives the stream's status, and before it how the status page answered: the stream URL
     * with one of the codes {@link #SOURCE_OK}, {@link #SOURCE_UNREACHABLE},
     * {@link #SOURCE_HTTP_ERROR} or {@link #SOURCE_NOT_STATUS_PAGE}.
     */
    public interface LoadListener {
        void onTrackResolved(Track track);

        void onSourceUpdated(String url, int code);
    }

    /** The status page was read. */
    public static final int SOURCE_OK = 0;
    /** The station could not be reached (it is down, or the address is wrong). */
    public static final int SOURCE_UNREACHABLE = -1;
    /** The station answered with an HTTP error status, e.g. when it is full for now. */
    public static final int SOURCE_HTTP_ERROR = -2;
    /** The station answered with something that is not a status line. */
    public static final int SOURCE_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MS = 10000;
    private static final Pattern BODY =
            Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LoadListener listener;
    private String url;
    private int code;

    public TrackLoader(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Track doInBackground(String... urls) {
        url = urls[0];
        String page;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Stations send the stream itself instead of the page to agents other than browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                code = SOURCE_HTTP_ERROR;
                return Track.empty();
            }
            page = read(connection.getInputStream());
        } catch (IOException e) {
            code = SOURCE_UNREACHABLE;
            return Track.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        Track track = parse(page);
        code = track != null ? SOURCE_OK : SOURCE_NOT_STATUS_PAGE;
        return track != null ? track : Track.empty();
    }

    @Override
    protected void onPostExecute(Track track) {
        listener.onSourceUpdated(url, code);
        listener.onTrackResolved(track);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Reads the status line inside the page's body, e.g. {@code 2,1,5,32,1,128,Artist - Song}.
     * Returns null when the page holds no such line.
     */
    private static Track parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new Track(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

package com.lorroVio;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks a screen shows and the audio service plays, with a cursor (the current track) and
 * a play order for shuffling. Track indexes are list positions; the play order only decides where
 * next and previous go while shuffling.
 * <p>
 * A playlist is built by a {@link PlaylistExpander} from a screen's track arrays (see
 * {@link AudioItem.Type} for the track types); one holding a podcast feed is expandable: the
 * playlist manager expands it (fetches the feed) and keeps it as JSON through a
 * {@link PlaylistLoader}.
 */
public class Playlist {

    /**
     * The one folder under the app's assets that holds the asset tracks.
     */
    static final String ASSET_FOLDER = "audio";

    /**
     * How a track's source is chosen: AUTOMATIC, by the track's type.
     */
    public enum Source { AUTOMATIC }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Why the cursor moves on: MANUAL (next pressed: repeat-one does not hold it) or COMPLETED
     * (a track ended: repeat-one plays the same track again).
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The playlist's storage name, e.g. "Audio596879/playlist_0"; playlists with one id are the same list. */
    public String id;
    public String title;
    public String author;
    public String description;
    public String coverImage;
    public String genre;
    /** The folder under the assets that asset tracks are opened from. */
    public String assetFolder = ASSET_FOLDER;
    /** Class name of the screen that shows this playlist; the playing notification opens it. */
    public String activityName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State state = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /** Track indexes in play order (used while shuffling). */
    private int[] order;
    private int currentTrack = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<>(items);
        this.order = new int[items.size()];
        for(int i = 0; i < order.length; ++i) {
            order[i] = i;
        }
    }

    /**
     * True when the types array names a feed: the playlist is then expanded by the manager.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for(String type : context.getResources().getStringArray(typesRes)) {
            if(AudioItem.Type.fromName(type) == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a playlist is handed to the service; a playlist keeps no state that needs
     * checking, so this does nothing.
     */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    /**
     * Null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentTrack() {
        return currentTrack;
    }

    public void setCurrentTrack(int index) {
        currentTrack = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public boolean isCurrentTrack(int index) {
        return isValidIndex(index) && index == currentTrack;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * The same list (same id), not necessarily the same instance.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * The very same instance.
     */
    public boolean isSameAs(Playlist other) {
        return other == this;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && (other == this || Arrays.equals(order, other.order));
    }

    public int indexOf(AudioItem item) {
        for(int i = 0; i < items.size(); ++i) {
            if(AudioItem.same(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for(int i = 0; i < items.size(); ++i) {
            if(url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A new random play order.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for(int i = 0; i < items.size(); ++i) {
            indexes.add(i);
        }
        Collections.shuffle(indexes, new Random());
        for(int i = 0; i < order.length; ++i) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves the cursor to the next track in play order. At the end it wraps round only when
     * repeating all tracks; a track that ended while repeating one track stays current. Returns
     * false when there is no next track (the cursor stays).
     */
    public boolean next(AdvanceReason reason) {
        if(items.isEmpty()) {
            return false;
        }
        if(reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentTrack != -1) {
            return true;
        }
        int position = positionOf(currentTrack) + 1;
        if(position >= order.length) {
            if(repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentTrack = playOrder()[position];
        return true;
    }

    /**
     * Moves the cursor to the previous track in play order; at the start it wraps round only when
     * repeating all tracks. Returns false when there is no previous track.
     */
    public boolean previous() {
        if(items.isEmpty()) {
            return false;
        }
        int position = currentTrack == -1 ? 0 : positionOf(currentTrack) - 1;
        if(position < 0) {
            if(repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.length - 1;
        }
        currentTrack = playOrder()[position];
        return true;
    }

    private int[] playOrder() {
        if(shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        int[] sequential = new int[items.size()];
        for(int i = 0; i < sequential.length; ++i) {
            sequential[i] = i;
        }
        return sequential;
    }

    private int positionOf(int track) {
        int[] playOrder = playOrder();
        for(int i = 0; i < playOrder.length; ++i) {
            if(playOrder[i] == track) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from track arrays (files, titles, descriptions, types). Feed entries are
     * fetched while building and replaced by their episodes, so build() may take a while and
     * gives up when cancelled.
     */
    public static class PlaylistExpander {
        public String storageDirectory;
        public Source forcedSource = Source.AUTOMATIC;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String activityName;
        public String author;
        public String description;
        public String coverImage;
        public String genre;

        private final String id;
        private final String title;
        private final List<String[]> tracks = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        /**
         * A screen's expander: its id is the storage directory set afterwards.
         */
        public PlaylistExpander(Context context) {
            this(null, null);
        }

        /**
         * A manager's expander for the playlist with this id and title.
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * One track per file, with the title, description and type of the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for(int i = 0; i < files.length; ++i) {
                tracks.add(new String[]{files[i], titles[i], descriptions[i], types[i]});
            }
            return this;
        }

        /**
         * The playlist, or null when a feed could not be read or the build was cancelled.
         */
        public Playlist build() {
            running = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                for(String[] track : tracks) {
                    if(cancelled) {
                        return null;
                    }
                    AudioItem.Type type = AudioItem.Type.fromName(track[3]);
                    if(type == AudioItem.Type.FEED) {
                        items.addAll(readFeed(track[0]));
                    }
                    else {
                        items.add(new AudioItem(track[0], track[1], track[2], type));
                    }
                }
                if(cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(id != null ? id : storageDirectory, title, items);
                playlist.author = author;
                playlist.description = description;
                playlist.coverImage = coverImage;
                playlist.genre = genre;
                playlist.activityName = activityName;
                if(repeatMode != null) {
                    playlist.repeatMode = repeatMode;
                }
                if(shuffleMode != null) {
                    playlist.shuffleMode = shuffleMode;
                    if(shuffleMode == ShuffleMode.SHUFFLE) {
                        playlist.shuffle();
                    }
                }
                return playlist;
            }
            catch(IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            }
            finally {
                running = false;
                done = true;
            }
        }

        /**
         * Reads a podcast RSS feed: each item with an enclosure url becomes a remote track with
         * the item's title and description.
         */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> items = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed " + feedUrl + " answered " + connection.getResponseCode());
                }
                try(InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    String url = null, itemTitle = null, itemDescription = null;
                    boolean inItem = false;
                    for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if(cancelled) {
                            break;
                        }
                        if(event == XmlPullParser.START_TAG) {
                            String name = parser.getName();
                            if("item".equals(name)) {
                                inItem = true;
                                url = itemTitle = itemDescription = null;
                            }
                            else if(inItem && "enclosure".equals(name)) {
                                url = parser.getAttributeValue(null, "url");
                            }
                            else if(inItem && "title".equals(name)) {
                                itemTitle = parser.nextText().trim();
                            }
                            else if(inItem && "description".equals(name)) {
                                itemDescription = parser.nextText().trim();
                            }
                        }
                        else if(event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                            inItem = false;
                            if(url != null && url.length() > 0) {
                                items.add(new AudioItem(url, itemTitle, itemDescription, AudioItem.Type.REMOTE));
                            }
                        }
                    }
                }
            }
            finally {
                connection.disconnect();
            }
            return items;
        }

        public boolean isPending() {
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's files folder. The file
     * holds the save time, the playlist's id, title, screen and modes, its play order and cursor,
     * and its items.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved, in epoch ms. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, an unreadable one
         * IOException.
         */
        public void load(Context context, String fileName) throws IOException {
            setState(LoadState.RUNNING);
            try(InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName))) {
                byte[] buffer = new byte[8192];
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                for(int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                setState(LoadState.DONE);
            }
            catch(JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException("Bad playlist file " + fileName, e);
            }
            catch(IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        /** A cancel that came in meanwhile stands. */
        private synchronized void setState(LoadState newState) {
            if(state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * The playlist read by load.
         */
        public Playlist toPlaylist(Context context) {
            if(json == null) {
                return null;
            }
            List<AudioItem> items = new ArrayList<>();
            JSONArray array = json.optJSONArray("items");
            for(int i = 0; array != null && i < array.length(); ++i) {
                JSONObject item = array.optJSONObject(i);
                items.add(new AudioItem(string(item, "url"), string(item, "title"),
                        string(item, "description"), AudioItem.Type.fromName(string(item, "type"))));
            }
            Playlist result = new Playlist(string(json, "id"), string(json, "title"), items);
            result.activityName = string(json, "activityName");
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            JSONArray order = json.optJSONArray("order");
            if(order != null && order.length() == result.order.length) {
                for(int i = 0; i < order.length(); ++i) {
                    result.order[i] = order.optInt(i, i);
                }
            }
            result.setCurrentTrack(json.optInt("currentTrack", -1));
            return result;
        }

        private static String string(JSONObject object, String key) {
            return object == null || object.isNull(key) ? null : object.optString(key, null);
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time. Author,
         * description, cover image, genre and the items' artist, album and year are left out, as
         * nothing sets them; so is the asset folder, which is always the one folder.
         */
        public void save(Context context, String fileName) throws IOException {
            setState(LoadState.RUNNING);
            try {
                JSONObject object = new JSONObject();
                object.put("timestamp", System.currentTimeMillis());
                object.put("id", playlist.id);
                object.put("title", playlist.title);
                object.put("activityName", playlist.activityName);
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("currentTrack", playlist.currentTrack);
                JSONArray order = new JSONArray();
                for(int index : playlist.order) {
                    order.put(index);
                }
                object.put("order", order);
                JSONArray items = new JSONArray();
                for(AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("url", item.url);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("type", item.type.typeName);
                    items.put(entry);
                }
                object.put("items", items);
                File file = new File(context.getFilesDir(), fileName);
                File temp = new File(file.getPath() + ".tmp");
                try(OutputStream out = new FileOutputStream(temp)) {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                }
                if(!temp.renameTo(file)) {
                    throw new IOException("Could not write " + file);
                }
                setState(LoadState.DONE);
            }
            catch(JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
            catch(IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }
    }
}

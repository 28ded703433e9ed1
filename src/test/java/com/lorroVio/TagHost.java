package com.lorroVio;

import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The host's part for the platform's metadata retriever, which Robolectric only shadows: reads
 * the ID3v2 text tags of the audio the retriever is handed and registers them with the shadow,
 * so that the retriever answers with the file's own tags.
 */
final class TagHost {

    private TagHost() {
    }

    /** From now on, a file descriptor handed to a retriever has its tags read at that moment. */
    static void install() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = fd + "@" + offset;
            try {
                register(DataSource.toDataSource(key), read(fd, offset));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return key;
        });
    }

    /** Reads the tags of the file at the URL, for a retriever that will be handed the URL. */
    static void registerUrl(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            register(DataSource.toDataSource(url), in.readAllBytes());
        }
    }

    private static byte[] read(FileDescriptor fd, long offset) throws IOException {
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteBuffer header = ByteBuffer.allocate(10);
        channel.read(header, offset);
        ByteBuffer tag = ByteBuffer.allocate(10 + syncsafe(header.array(), 6));
        channel.read(tag, offset);
        return tag.array();
    }

    private static void register(DataSource source, byte[] b) {
        if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3') {
            return;
        }
        int end = Math.min(b.length, 10 + syncsafe(b, 6));
        for (int pos = 10; pos + 10 <= end && b[pos] != 0; ) {
            String id = new String(b, pos, 4, StandardCharsets.ISO_8859_1);
            int size = b[3] >= 4 ? syncsafe(b, pos + 4) : ByteBuffer.wrap(b, pos + 4, 4).getInt();
            int key = keyOf(id);
            if (key >= 0 && size > 1) {
                ShadowMediaMetadataRetriever.addMetadata(source, key, text(b, pos + 10, size));
            }
            pos += 10 + size;
        }
    }

    private static int keyOf(String frameId) {
        switch (frameId) {
            case "TIT2": return MediaMetadataRetriever.METADATA_KEY_TITLE;
            case "TPE1": return MediaMetadataRetriever.METADATA_KEY_ARTIST;
            case "TALB": return MediaMetadataRetriever.METADATA_KEY_ALBUM;
            case "TYER":
            case "TDRC": return MediaMetadataRetriever.METADATA_KEY_YEAR;
            default: return -1;
        }
    }

    private static String text(byte[] b, int start, int size) {
        Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        return new String(b, start + 1, size - 1, charsets[b[start] & 3]).replaceAll("\u0000+$", "");
    }

    private static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | b[at + 3] & 0x7f;
    }
}

/*
 * Reads one word picture in one of three styles from a packed asset archive, and returns null for
 * any path, entry or archive it cannot use. get hashes the word into one of 256 shards, reads that
 * shard's byte range from the header, scans the shard's records for the word and passes the
 * record's layout to decode. Found layouts go into a small LRU cache, so a repeat request for the
 * same word seeks straight to its image.
 */
package studio.valroto.senses;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

final class OfflineArt {
    private static final int MAX_IMAGE = 1 << 20;
    /**
     * Maps a word to {payload offset, normal size, playful size, gentle size}, with offsets
     * counted from the archive start; holds up to 96 words.
     */
    private static final LruCache<String, int[]> locations = new LruCache<>(96);

    private static Bitmap decode(
        FileInputStream file, DataInputStream data, long archiveStart, int[] sizes, int variant
    ) throws IOException {
        // The three images are stored back to back after the payload offset, so variant 2 starts
        // at the payload offset plus the first two sizes.
        int offset = sizes[0];
        for (int i = 0; i < variant; i++) offset += sizes[i + 1];
        file.getChannel().position(archiveStart + offset);
        byte[] image = new byte[sizes[variant + 1]];
        data.readFully(image);
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    static Bitmap get(AssetManager assets, String path) {
        String[] parts = path.split("/", -1);
        // Only paths shaped word-pictures/<word>/<style>.webp are served, and the style's position
        // in the list becomes the variant.
        if (parts.length != 3 || !parts[0].equals("word-pictures")) return null;
        int variant = Arrays.asList(
            "normal.webp", "playful.webp", "gentle.webp").indexOf(parts[2]);
        if (variant < 0) return null;
        byte[] key = parts[1].getBytes(StandardCharsets.UTF_8);
        CRC32 checksum = new CRC32();
        checksum.update(key);
        // The low byte of the word's CRC32 picks the shard; shard 3, for example, reads its start
        // and end offsets from the ints 16 and 20 bytes into the archive.
        int shard = (int) (checksum.getValue() & 0xff);
        try (AssetFileDescriptor archive = assets.openFd("library-thumbs.fcp");
             FileInputStream file = new FileInputStream(archive.getFileDescriptor())
        ) {
            DataInputStream data = new DataInputStream(file);
            long start = archive.getStartOffset();
            int[] sizes = locations.get(parts[1]);
            // A cached layout skips both the header check and the scan.
            if (sizes != null) return decode(file, data, start, sizes, variant);
            file.getChannel().position(start);
            if (data.readInt() != 0x46435031) return null;
            file.getChannel().position(start + 4L + shard * 4);
            int position = data.readInt(); int end = data.readInt();
            // A range that starts before byte 1032, ends before it starts, or runs past the
            // asset's length is rejected as unusable.
            if (position < 1024 + 8 || end < position
                || end > archive.getLength()) return null;
            while (position < end) {
                file.getChannel().position(start + position);
                int keyLength = data.readUnsignedByte();
                byte[] name = new byte[keyLength];
                data.readFully(name);
                int[] lengths = {data.readInt(), data.readInt(), data.readInt()};
                // A record is a one-byte key length, the key bytes, three big-endian sizes and
                // then the images; a record at position 2000 with a three-byte key has its payload
                // at 2016.
                int payload = position + 1 + keyLength + 12;
                for (int size : lengths) {
                    // Any size outside 1 to MAX_IMAGE, or a record running past the shard's end,
                    // ends the lookup with null instead of skipping ahead.
                    if (size <= 0 || size > MAX_IMAGE) return null;
                }
                if (payload + lengths[0] + lengths[1] + lengths[2] > end) return null;
                if (Arrays.equals(name, key)) {
                    sizes = new int[] {payload, lengths[0], lengths[1], lengths[2]};
                    locations.put(parts[1], sizes);
                    return decode(file, data, start, sizes, variant);
                }
                position = payload + lengths[0] + lengths[1] + lengths[2];
            }
        } catch (IOException e) {
            // Unreadable archive: no picture.
        }
        return null;
    }
}

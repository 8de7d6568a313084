/*
 * Loads a three-picture WebP pack for a title and returns the picture for one of the MODES. It
 * checks, in order, an in-memory recent map, a zip in the cache directory and then a Source.
 * Concurrent callers for the same title share one FutureTask keyed by the pack's absolute path, so
 * the disk and the Source are hit once per title at a time. Fetched zips are checked by unpack
 * before they are written through a temp file, and the directory is then trimmed to the KEEP most
 * recently used packs. download matches the Source signature and reads the pack over HTTP with
 * timeouts, no redirects and a size cap.
 */
package studio.valroto.senses;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class LibraryPack {
    /**
     * Supplies the raw zip bytes for a title, which get then checks with unpack.
     */
    interface Source { byte[] fetch(String title) throws IOException; }

    static final String ORIGIN = "https://pictures.example/v1/";
    static final String[] MODES = {"normal", "playful", "gentle"};

    /**
     * LIMIT is 1 << 20 = 1,048,576 bytes and caps the download, the cached file and each picture.
     * KEEP is how many .zip files survive a trim.
     */
    private static final int LIMIT = 1 << 20, KEEP = 64;
    /**
     * In-flight loads keyed by absolute pack path; its monitor also guards recent.
     */
    private static final Map<String, FutureTask<byte[][]>> pending = new HashMap<>();
    /**
     * The access-ordered map (third argument true) moves an entry to the end on each get, and
     * removeEldestEntry drops the least recently used pack once there are more than 4.
     */
    private static final LinkedHashMap<String, byte[][]> recent = new LinkedHashMap<String, byte[][]>(8, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, byte[][]> eldest) { return size() > 4; }
    };
    /**
     * Serializes cache-file reads, writes and trims across tasks for different titles.
     */
    private static final Object disk = new Object();

    /**
     * Copies in 8 KiB chunks and throws before a chunk would take the total past limit, so exactly
     * limit bytes is still accepted.
     */
    private static byte[] read(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] part = new byte[8192];
        for (int read; (read = in.read(part)) != -1; ) {
            if (out.size() + read > limit) throw new IOException("Picture too large");
            out.write(part, 0, read);
        }
        return out.toByteArray();
    }

    static byte[] download(String title) throws IOException {
        // URLEncoder turns spaces into "+", so they are swapped for "%20" to suit a URL path; "red
        // fox" becomes ORIGIN + "red%20fox.zip".
        HttpURLConnection c = (HttpURLConnection) new URL(ORIGIN
                + URLEncoder.encode(title, "UTF-8").replace("+", "%20") + ".zip").openConnection();
        try {
            // A redirect is not followed, so its 3xx status fails the 200 check below.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(5500);
            c.setReadTimeout(12000);
            if (c.getResponseCode() != 200) throw new IOException("Picture service: " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) { return read(in, LIMIT); }
        } finally { c.disconnect(); }
    }

    /**
     * Returns the pictures indexed like MODES.
     */
    static byte[][] unpack(byte[] zip) throws IOException {
        byte[][] out = new byte[3][];
        if (zip.length > LIMIT) throw new IOException("Picture pack too large");
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Finds the entry name among MODES + ".webp"; index 3 means no match.
                int index; for (index = 0; index < 3 && !(MODES[index] + ".webp").equals(e.getName()); index++);
                // Rejects unknown names, a second copy of a name and any entry that is not STORED
                // (uncompressed).
                if (index == 3 || out[index] != null || e.getMethod() != ZipEntry.STORED) throw new IOException("Invalid picture pack");
                byte[] image = read(in, LIMIT);
                // Expect a "RIFF....WEBP" header
                if (image.length < 16 || image[0] != 82 || image[1] != 73 || image[2] != 70 || image[3] != 70
                        || image[8] != 87 || image[9] != 69 || image[10] != 66 || image[11] != 80)
                    throw new IOException("Invalid WebP");
                out[index] = image;
            }
        }
        // All three slots must be filled; an empty zip fails here.
        for (byte[] missing : out) if (missing == null) throw new IOException("Incomplete picture pack");
        return out;
    }

    static byte[] get(File cache, String title, String mode, Source source) throws Exception {
        int index = Arrays.asList(MODES).indexOf(mode);
        // Only letters, digits, _ ' + - are allowed, 1 to 80 characters, so the title has no '/'
        // or '.' and stays one file name inside dir.
        if (index < 0 || !title.matches("[\\p{L}0-9_'+-]{1,80}")) throw new IOException("Invalid picture name");
        File dir = new File(cache, "library-packs-v1"), file = new File(dir, title + ".zip");
        String key = file.getAbsolutePath();
        FutureTask<byte[][]> task; boolean owner;
        synchronized (pending) {
            byte[][] ready = recent.get(key);
            // A hit skips the disk and, through the access order, marks the pack as recently used.
            if (ready != null) return ready[index];
            // The first caller becomes the owner and creates the task; later callers for the same
            // key wait on it.
            task = pending.get(key); owner = task == null;
            if (owner) pending.put(key, task = new FutureTask<>(() -> {
                synchronized (disk) {
                    // An unreadable or invalid cached zip is deleted and the fetch below runs
                    // instead; a good one gets its mtime refreshed so the trim treats it as
                    // recent.
                    if (file.isFile()) try (FileInputStream in = new FileInputStream(file)) {
                        byte[][] saved = unpack(read(in, LIMIT));
                        file.setLastModified(System.currentTimeMillis()); return saved;
                    } catch (IOException ignored) { file.delete(); }
                }
                // Fetching happens outside the disk lock so a slow network does not hold up other
                // titles, and unpacking first means a bad pack is never written.
                byte[] zip = source.fetch(title); byte[][] parsed = unpack(zip);
                synchronized (disk) {
                    File temp = null;
                    try {
                        if (dir.isDirectory() || dir.mkdirs()) {
                            // The file is written under a ".tmp" name and then renamed, so a
                            // half-written file never carries the .zip name that the trim and the
                            // cache read look for.
                            temp = File.createTempFile("pack-", ".tmp", dir);
                            try (FileOutputStream out = new FileOutputStream(temp)) { out.write(zip); }
                            if (temp.renameTo(file)) {
                                // Keep only the most recently used packs on disk
                                File[] old = dir.listFiles((parent, name) -> name.endsWith(".zip"));
                                // Sorted oldest mtime first, the surplus is deleted; with 66 packs
                                // the 2 oldest go.
                                if (old != null && old.length > KEEP) {
                                    Arrays.sort(old, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
                                    for (int i = 0; i < old.length - KEEP; i++) old[i].delete();
                                }
                            }
                        }
                    } catch (IOException ignored) {
                    } finally {
                        // A temp file is left over only when the rename failed or the write threw.
                        if (temp != null && temp.exists()) temp.delete();
                    }
                } return parsed;
            }));
        }
        // The owner runs the load on its own thread; other callers block in task.get.
        if (owner) task.run();
        // A failure reaches every waiter as an ExecutionException, and nothing goes into recent.
        // The owner always removes the pending entry, so the next call starts a new load.
        try {
            byte[][] loaded = task.get();
            synchronized (pending) { recent.put(key, loaded); }
            return loaded[index];
        } finally { if (owner) synchronized (pending) { pending.remove(key); } }
    }
}

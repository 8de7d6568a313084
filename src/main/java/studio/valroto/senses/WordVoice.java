package studio.valroto.senses;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;

final class WordVoice {
    static final String KEY = "wordVoice";
    private final SharedPreferences prefs;
    // One flag byte per word id: bit 1 = "mix" recording, bit 2 = "mark" recording.
    private final byte[] banks;

    WordVoice(SharedPreferences prefs, AssetManager assets) {
        this.prefs = prefs;
        byte[] data;
        // The index is a big-endian int count followed by that many flag bytes, so the array index
        // is the word id.
        try (DataInputStream in = new DataInputStream(assets.open("word-audio/banks.idx"))) {
            int size = in.readInt();
            if (size < 0 || size > 100_000) throw new IOException("Invalid voice index size");
            data = new byte[size];
            in.readFully(data);
        } catch (IOException e) {
            Log.w("FoxCue", "Word recordings unavailable", e);
            // On any read failure an empty table makes every lookup false, so every word falls
            // back to the mix folder.
            data = new byte[0];
        }
        banks = data;
    }

    private boolean has(int id, int bit) {
        // Ids outside the table count as having no recording.
        return id >= 0 && id < banks.length && (banks[id] & bit) != 0;
    }

    boolean hasMix(int id) { return has(id, 1); }
    /**
     * An unset preference reads as mix.
     */
    boolean isMark() { return "mark".equals(prefs.getString(KEY, "mix")); }

    String asset(String file) {
        // The file name is the word id followed by a four-character extension.
        String voice = isMark() && has(Integer.parseInt(file.substring(0, file.length() - 4)), 2) ? "mark" : "mix";
        return "word-audio/" + voice + "/" + file;
    }
}

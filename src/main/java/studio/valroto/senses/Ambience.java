/*
 * Plays looped background sound assets, one MediaPlayer per id, with switches and volumes read
 * from shared preferences. Each sync brings the players in line with the current settings by
 * creating, adjusting or releasing each one. release frees all of them.
 */
package studio.valroto.senses;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/** Loops the enabled background sounds from the assets. */
final class Ambience {
    static final String[] IDS = {"lofi", "rain", "sea", "birds"};
    /**
     * Labels paired with IDS by index, so both arrays must keep the same length and order.
     */
    static final String[] LABELS = {
            "\u041b\u043e\u0444\u0430\u0439-\u043c\u0443\u0437\u044b\u043a\u0430",
            "\u0414\u043e\u0436\u0434\u044c",
            "\u041c\u043e\u0440\u0441\u043a\u043e\u0439 \u043f\u0440\u0438\u0431\u043e\u0439",
            "\u041f\u0435\u043d\u0438\u0435 \u043f\u0442\u0438\u0446"};

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Index i plays IDS[i]; null means that track is not playing.
     */
    private final MediaPlayer[] tracks = new MediaPlayer[IDS.length];

    Ambience(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    void sync(boolean lessonAudible) {
        // Master defaults to 35 and each track's level to 100, and the two multiply: master 35 and
        // track 50 give 0.35 × 50 / 100 = 0.175.
        float master = prefs.getInt("ambientVolume", 35) / 100f;
        for (int i = 0; i < IDS.length; i++) {
            float level = master * prefs.getInt("ambient.level." + IDS[i], 100) / 100f;
            // A track plays only while the lesson is audible, its level is above zero and its own
            // switch is on; the switch defaults to off.
            boolean wanted = lessonAudible && level > 0f
                    && prefs.getBoolean("ambient." + IDS[i], false);
            if (!wanted) { stop(i); continue; }
            try {
                // A player is created once; later syncs only change its volume, so a running loop
                // is not restarted.
                if (tracks[i] == null) {
                    MediaPlayer player = new MediaPlayer();
                    tracks[i] = player;
                    player.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    try (AssetFileDescriptor file = context.getAssets()
                            .openFd("sounds/ambience/" + IDS[i] + ".ogg")) {
                        player.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                                file.getLength());
                    }
                    player.setLooping(true);
                    player.setVolume(level, level);
                    player.prepare();
                    player.start();
                } else {
                    tracks[i].setVolume(level, level);
                }
            } catch (IOException | RuntimeException error) {
                stop(i); // A track that fails to play is dropped silently.
            }
        }
    }

    private void stop(int index) {
        if (tracks[index] != null) {
            tracks[index].release();
            tracks[index] = null;
        }
    }

    /**
     * Stops and frees every player; a later sync creates them again from scratch.
     */
    void release() {
        for (int i = 0; i < tracks.length; i++) stop(i);
    }
}

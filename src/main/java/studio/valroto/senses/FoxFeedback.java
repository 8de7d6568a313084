/*
 * Plays short sound effects through a two-stream SoundPool and runs small entrance and emphasis
 * animations on views, both gated by user or system settings. The constructor starts loading every
 * effect sample and maps each raw resource to its pool sample id. The load listener records
 * finished samples and plays one that was asked for while it was still loading, if that request is
 * under 300 ms old. sound always stops the current stream first, so this object plays one effect
 * at a time. release must come last, since it marks the object closed and frees the pool.
 */
package studio.valroto.senses;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.SparseIntArray;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;

import java.util.HashSet;
import java.util.Set;

final class FoxFeedback {
    /**
     * Decelerating cubic curve used by enter; growTrack and spreadCard build their own with the
     * same control points.
     */
    private static final Interpolator EASE_OUT = new PathInterpolator(0.2f, .8f, 0.2f, 1f);
    private final SoundPool pool;
    private final SharedPreferences prefs;
    private final Context context;
    /**
     * Sample ids whose load finished with status 0; only these are played at once, others wait
     * through pending.
     */
    private final Set<Integer> ready = new HashSet<>();
    /**
     * Maps a raw resource id to the sample id that SoundPool.load returned for it.
     */
    private final SparseIntArray samples = new SparseIntArray();
    /**
     * Set by release so late load callbacks and later sound calls do nothing.
     */
    private boolean closed;
    /**
     * stream is the playing stream id and pending a sample still loading; 0 means none for both,
     * which is what stop resets them to.
     */
    private int stream, pending;
    /**
     * Uptime in ms when pending was set, used for the 300 ms freshness check in the load listener.
     */
    private long requested;

    FoxFeedback(Context context, SharedPreferences preferences) {
        this.context = context;
        prefs = preferences;
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        pool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attributes).build();
        pool.setOnLoadCompleteListener((pool, id, status) -> {
            if (closed || status != 0) return;
            ready.add(id);
            // A late load is only marked ready, not played: asked for at uptime 1000 and loaded at
            // 1350 gives 350 ≥ 300, so it stays silent.
            if (pending == id && SystemClock.uptimeMillis() - requested < 300) {
                playLoaded(id);
            }
        });
        int[] ids = {
                R.raw.fx_tap, R.raw.fx_turn, R.raw.fx_mark,
                R.raw.fx_again, R.raw.fx_hard, R.raw.fx_good, R.raw.fx_easy,
                R.raw.fx_finish, R.raw.fx_placement,
                R.raw.fx_wheel_tick, R.raw.fx_test_start, R.raw.fx_test_prompt,
                R.raw.fx_test_pick, R.raw.fx_test_clear, R.raw.fx_test_ten
        };
        // Loading is asynchronous, so sound calls made right after construction usually go through
        // pending.
        for (int id : ids) samples.put(id, pool.load(context, id, 1));
    }

    /**
     * Plays the sample for a raw resource or queues it, replacing any queued or playing effect.
     */
    void sound(int resource) {
        stop();
        if (closed || !prefs.getBoolean("effects", true)) return;
        // A resource missing from the table gives 0 from SparseIntArray, which is never in ready.
        int id = samples.get(resource);
        if (ready.contains(id)) playLoaded(id);
        else { pending = id; requested = SystemClock.uptimeMillis(); }
    }

    private void playLoaded(int id) {
        pending = 0;
        // effectVolume is a 0–100 percent, so the default 45 gives 0.45 on both channels; effects
        // is checked again because it may change while a sample loads.
        float value = prefs.getInt("effectVolume", 45) / 100f;
        if (value <= 0 || !prefs.getBoolean("effects", true)) return;
        // Priority 1, no loop, normal rate; the returned stream id is what volume and stop act on.
        stream = pool.play(id, value, value, 1, 0, 1f);
    }

    void volume(float value) {
        // Changes only the live stream and stores nothing, so the next effect uses effectVolume
        // again.
        if (stream != 0) pool.setVolume(stream, value, value);
    }

    void stop() {
        pending = 0;
        if (stream != 0) {
            pool.stop(stream);
            stream = 0;
        }
    }

    /**
     * stop runs before closed is set so the current stream is halted while the pool is still
     * usable.
     */
    void release() {
        stop();
        closed = true;
        pool.release();
    }

    boolean motion() {
        return motion(context);
    }

    /**
     * An animator duration scale of 0 means animations are off in system settings; an unset value
     * counts as 1.
     */
    static boolean motion(Context context) {
        return Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0;
    }

    static void enter(View view, int delay, int offset) {
        if (!motion(view.getContext())) return;
        view.setAlpha(.65f);
        // offset is in dp and is scaled by density: 12 at density 2 starts the view 24 px lower.
        view.setTranslationY(offset * view.getResources().getDisplayMetrics().density);
        view.animate().alpha(1).translationY(0).setStartDelay(delay)
                .setDuration(185).setInterpolator(EASE_OUT).start();
    }

    static void growTrack(View track) {
        if (!motion(track.getContext())) return;
        track.setPivotX(0);
        track.setScaleX(0);
        track.animate().scaleX(1).setDuration(360)
                .setInterpolator(new PathInterpolator(.2f, .8f, .2f, 1f)).start();
    }

    /**
     * Without motion the card jumps straight to its final rotation and offset, which is in pixels
     * here, not dp.
     */
    static void spreadCard(View card, float rotation, int offset, int delay) {
        if (!motion(card.getContext())) {
            card.setRotation(rotation);
            card.setTranslationX(offset);
            return;
        }
        card.animate().rotation(rotation).translationX(offset).setStartDelay(delay)
                .setDuration(350).setInterpolator(new PathInterpolator(.2f, .8f, .2f, 1f)).start();
    }

    /**
     * Pops the view from 82% to full size with a slight overshoot.
     */
    void markStatus(View status) {
        if (!motion()) return;
        status.setScaleX(.82f);
        status.setScaleY(.82f);
        status.animate().scaleX(1).scaleY(1).setStartDelay(0).setDuration(235)
                .setInterpolator(new OvershootInterpolator(1.5f)).start();
    }

    /**
     * Scales the view up from 86% and untilts it from −5 degrees with an overshoot.
     */
    void greet(View fox) {
        if (!motion()) return;
        fox.setScaleX(.86f);
        fox.setScaleY(.86f);
        fox.setRotation(-5);
        fox.animate().scaleX(1).scaleY(1).rotation(0).setDuration(460)
                .setInterpolator(new OvershootInterpolator(1.45f)).start();
    }
}

/*
 * Draws the study-streak flame, cut from one shared sprite sheet as the frame that matches the
 * current streak length. In tally mode it also paints the streak number over the flame; otherwise
 * it acts as a ripple button. While attached it listens for preference changes to answer counters
 * or the reset minute, and it schedules its own refresh for the next day boundary so the flame
 * changes at rollover even without input.
 */
package studio.valroto.senses;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

final class StreakFlame extends ImageButton implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Streak lengths at which each next frame starts; with 7 thresholds the sheet must hold 8
     * square frames side by side.
     */
    private static final int[] STARTS = {1, 3, 7, 30, 90, 180, 270};
    /**
     * Decoded once and shared by every instance.
     */
    private static Bitmap atlas;
    private final SharedPreferences prefs;
    private final boolean numbered;
    private final int idleInk;
    private final Paint numerals = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable refresh = this::update;
    /**
     * -1 makes the first update always set an image; onDraw skips the number until then.
     */
    private int stage = -1;
    private String number = "";

    StreakFlame(LessonActivity activity, SharedPreferences preferences, boolean tallyMark) {
        super(activity);
        prefs = preferences;
        numbered = tallyMark;
        idleInk = activity.colors.ink;
        if (atlas == null) {
            try (InputStream stream = activity.getAssets().open("streak-flames.png")) {
                atlas = BitmapFactory.decodeStream(stream);
            } catch (IOException error) {
                throw new IllegalStateException("Missing streak artwork", error);
            }
        }
        int pad = tallyMark ? 0 : activity.dp(9);
        setPadding(pad, pad, pad, pad);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (tallyMark) {
            setBackground(null); setClickable(false); setFocusable(false);
            numerals.setTypeface(Typeface.create(activity.semibold, Typeface.BOLD));
            numerals.setTextAlign(Paint.Align.CENTER);
            numerals.setStrokeJoin(Paint.Join.ROUND);
        } else {
            TypedValue ripple = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true);
            setBackgroundResource(ripple.resourceId);
        }
    }

    // Index of the flame frame for a streak length: number of thresholds reached.
    static int stageFor(int streak) {
        // A streak of 10 passes 1, 3 and 7 but not 30, so it gets frame 3.
        int stage = 0;
        while (stage < STARTS.length && streak >= STARTS[stage]) stage++;
        return stage;
    }
    private void update() {
        // Clears any pending refresh so only one stays scheduled.
        removeCallbacks(refresh);
        long now = System.currentTimeMillis(); Calendar reset = ReviewLimits.dayStart(now, prefs.getInt("resetMinute", 240));
        int streak = StudyStreak.current(prefs, reset); int nextStage = stageFor(streak); String description = "Серия занятий · " + StudyStreak.label(streak);
        setContentDescription(numbered ? description : description + ". Открыть статистику");
        String tally = Integer.toString(streak);
        // Redraws only when the digits change.
        if (!number.equals(tally)) { number = tally; invalidate(); }
        if (stage != nextStage) {
            stage = nextStage; int size = atlas.getHeight();
            // Frame n sits at x = n × height in the sheet.
            setImageBitmap(Bitmap.createBitmap(atlas, stage * size, 0, size, size));
        }
        // The next refresh falls at the following day start; the floor of 1 ms keeps the delay
        // positive.
        reset.add(Calendar.DAY_OF_MONTH, 1); postDelayed(refresh, Math.max(1, reset.getTimeInMillis() - now));
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!numbered || stage < 0) return;
        float size = Math.min(getWidth(), getHeight()), cx = getWidth() * .5f, cy = getHeight() * .5f + size * .166f;
        // Text may take 28% of the size for frames 0–1, 45% for 2–3 and 56% above, and shrinks to
        // fit. With size 100 at frame 3, text measuring 60 at size 28 shrinks to 28 × 45 / 60 =
        // 21.
        numerals.setTextSize(size * .28f); float available = size * (stage < 2 ? .28f : stage < 4 ? .45f : .56f), measured = numerals.measureText(number);
        if (measured > available) numerals.setTextSize(numerals.getTextSize() * available / measured);
        // Centres the glyphs on cy, which already sits 16.6% of the size below the middle.
        float baseline = cy - (numerals.ascent() + numerals.descent()) * .5f;
        // The outline is drawn first, so the fill painted next sits on top of it.
        if (stage > 0) { numerals.setStyle(Paint.Style.STROKE); numerals.setStrokeWidth(size * .037f); numerals.setColor(0xFFFFDFA7); canvas.drawText(number, cx, baseline, numerals); }
        numerals.setStyle(Paint.Style.FILL); numerals.setColor(stage > 0 ? 0xFF341E19 : idleInk); canvas.drawText(number, cx, baseline, numerals);
    }
    @Override public CharSequence getAccessibilityClassName() { return numbered ? "android.widget.ImageView" : super.getAccessibilityClassName(); }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); prefs.registerOnSharedPreferenceChangeListener(this); update(); }
    @Override protected void onDetachedFromWindow() { prefs.unregisterOnSharedPreferenceChangeListener(this); removeCallbacks(refresh); super.onDetachedFromWindow(); }
    @Override public void onSharedPreferenceChanged(SharedPreferences changed, String key) {
        // A null key also triggers a refresh; posting replaces any refresh already waiting.
        if (key == null || key.equals("resetMinute") || key.startsWith("again.") || key.startsWith("recall.") || key.startsWith("practiceAnswers.")) { removeCallbacks(refresh); post(refresh); }
    }
}

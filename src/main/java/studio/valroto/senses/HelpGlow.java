/*
 * Draws a circular help mark as the icon's own drawable and makes it pulse until the user has
 * opened the help once. A boolean preference under the given key records that; the constructor
 * reads it, installs the drawable and hooks the view's attach and detach events. While the view is
 * attached the glow listens for preference changes, and sync() starts or stops a looping animator
 * from that flag. Each animation frame stores a phase in 0..1 and repaints, and draw() turns that
 * phase into an expanding, fading ring.
 */
package studio.valroto.senses;

import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;

final class HelpGlow extends Drawable implements View.OnAttachStateChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    private final ImageView icon;
    private final SharedPreferences prefs;
    private final String key;
    private final boolean dark;
    private final int accent;
    private final int size;
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator motion;
    private float phase;
    private boolean seen;

    HelpGlow(ImageView icon, SharedPreferences prefs, String key, boolean dark) {
        this.icon = icon;
        this.prefs = prefs;
        this.key = key;
        this.dark = dark;
        accent = dark ? 0xFFFFBA85 : 0xFFAD502B;
        // The intrinsic size is 32 dp in pixels. For example, a density of 2.0 gives 64 px.
        size = Math.round(32f * icon.getResources().getDisplayMetrics().density);
        // The view may already carry an older glow. Disposing it drops that glow's preference and
        // attach listeners so two instances never animate the same view.
        if (icon.getDrawable() instanceof HelpGlow) {
            ((HelpGlow) icon.getDrawable()).dispose();
        }
        // The white oval is only the ripple's mask, so the touch ripple stays circular. There is
        // no content layer, so nothing opaque is painted under the mark.
        if (icon instanceof ImageButton) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0xFFFFFFFF);
            icon.setBackground(new RippleDrawable(ColorStateList.valueOf(
                    dark ? 0x24FFFFFF : 0x19000000), null, circle));
        } else {
            icon.setBackground(null);
        }
        // Padding, colour filter and tint are cleared, and CENTER scaling is set, so the mark is
        // drawn in its own colours at its intrinsic size instead of being recoloured or stretched.
        icon.setPadding(0, 0, 0, 0);
        icon.clearColorFilter();
        icon.setImageTintList(null);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        seen = prefs.getBoolean(key, false);
        icon.setImageDrawable(this);
        icon.addOnAttachStateChangeListener(this);
        // The attach callback only fires on later attachments, so an already attached view has to
        // be started by hand here.
        if (icon.isAttachedToWindow()) onViewAttachedToWindow(icon);
    }

    @Override public void onViewAttachedToWindow(View view) {
        prefs.registerOnSharedPreferenceChangeListener(this);
        sync();
    }

    @Override public void onViewDetachedFromWindow(View view) {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        stop();
    }

    private void dispose() {
        onViewDetachedFromWindow(icon);
        icon.removeOnAttachStateChangeListener(this);
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences changed, String changedKey) {
        // A null key is reported when the preferences are cleared. That can reset the flag too, so
        // it also triggers a resync.
        if (changedKey == null || key.equals(changedKey)) sync();
    }

    void opened() {
        // apply() updates the in-memory value at once, so the following sync() reads true and
        // stops the pulse without waiting for the change listener.
        prefs.edit().putBoolean(key, true).apply();
        sync();
    }

    private void stop() {
        if (motion != null) {
            motion.cancel();
            motion = null;
        }
        phase = 0;
        invalidateSelf();
    }

    private void sync() {
        seen = prefs.getBoolean(key, false);
        // The pulse runs only while the flag is false, the view is attached and FoxFeedback.motion
        // allows animation. Otherwise any running animator is cancelled.
        if (seen || !icon.isAttachedToWindow() || !FoxFeedback.motion(icon.getContext())) {
            stop();
            return;
        }
        // At most one animator exists, so repeated syncs while it is running do not restart the
        // cycle.
        if (motion == null) {
            motion = ValueAnimator.ofFloat(0, 1);
            motion.setDuration(2100);
            motion.setRepeatCount(ValueAnimator.INFINITE);
            motion.setInterpolator(new LinearInterpolator());
            motion.addUpdateListener(animator -> {
                phase = (float) animator.getAnimatedValue();
                invalidateSelf();
            });
            motion.start();
        }
        invalidateSelf();
    }

    /**
     * One Paint is shared by every shape, so each drawing step must call this first to reset
     * colour, style and stroke width.
     */
    private void ink(int color, boolean ring, float width) {
        pen.setColor(color);
        pen.setStyle(ring ? Paint.Style.STROKE : Paint.Style.FILL);
        pen.setStrokeWidth(width);
        pen.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override public void draw(Canvas canvas) {
        int layer = canvas.save();
        // Coordinates below are in a 32-unit square centred on the bounds. Bounds of 64×48 give a
        // scale of 1.5.
        float scale = Math.min(getBounds().width(), getBounds().height()) / 32f;
        canvas.translate(getBounds().exactCenterX(), getBounds().exactCenterY());
        canvas.scale(scale, scale);
        if (!seen && motion != null) {
            ink(accent, true, 1.2f);
            // Alpha and radius follow the phase. At phase 0.5 the ring has alpha 70 and radius
            // 12.5, and it fades to nothing at radius 15.
            pen.setAlpha(Math.round(140f * (1f - phase)));
            canvas.drawCircle(0, 0, 10f + phase * 5f, pen);
        }
        // Once the help has been seen, the mark switches from the accent colour to a neutral
        // colour for the current theme.
        int mark = seen ? (dark ? 0xFFFFFFFF : 0xFF554B43) : accent;
        ink(mark, true, 1.8f);
        canvas.drawCircle(0, 0, 9f, pen);
        canvas.drawLine(0, -0.3f, 0, 4f, pen);
        ink(mark, false, 0);
        canvas.drawCircle(0, -3.8f, 1.15f, pen);
        canvas.restoreToCount(layer);
    }

    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter filter) {}
}

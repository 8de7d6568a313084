/*
 * Builds the theme switch wholly in code: a rounded track, a round thumb padded by a transparent
 * spacer, and sun and moon icons painted after the base drawing. Each colour is a two-entry state
 * list, one value for checked and one for all other states. The initial checked state follows the
 * activity's dark flag.
 */
package studio.valroto.senses;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Switch;

/** Theme switch that draws sun and moon icons on its track. */
final class DrawerThemeSwitch extends Switch {
    private final Drawable sun, moon;
    private final int iconSize;

    DrawerThemeSwitch(LessonActivity context) {
        super(context);
        setContentDescription("Тёмная тема");
        setShowText(false);
        setSwitchPadding(0);
        setSwitchMinWidth(context.dp(64));
        setPadding(0, 0, 0, 0);
        setGravity(Gravity.CENTER_VERTICAL);
        // Default tints are cleared so the state-list colours set below show unchanged.
        setTrackTintList(null);
        setThumbTintList(null);
        setSplitTrack(false);

        GradientDrawable track = new GradientDrawable();
        track.setSize(context.dp(64), context.dp(32));
        track.setCornerRadius(context.dp(16));
        track.setColor(tints(0xfff5e6d6, 0xff30364a));
        track.setStroke(context.dp(1), tints(0xffe4c8ac, 0xff59617a));
        setTrackDrawable(track);

        // The transparent 32-dp spacer makes the thumb half the 64-dp track, and the 26-dp circle
        // is centred inside it.
        GradientDrawable spacer = new GradientDrawable();
        spacer.setSize(context.dp(32), context.dp(32));
        spacer.setColor(0);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(tints(0xfffffcf6, 0xffe5e9f8));
        circle.setStroke(context.dp(1), tints(0xffdfbd99, 0xffc9d1eb));
        LayerDrawable thumb = new LayerDrawable(new Drawable[]{spacer, circle});
        thumb.setLayerSize(1, context.dp(26), context.dp(26));
        thumb.setLayerGravity(1, Gravity.CENTER);
        setThumbDrawable(thumb);

        iconSize = context.dp(17);
        // mutate keeps these tint lists from reaching other users of the same drawables.
        sun = context.getDrawable(R.drawable.ic_theme_sun).mutate();
        moon = context.getDrawable(R.drawable.ic_theme_moon).mutate();
        sun.setTintList(tints(0xff9c5521, 0xffb4bbcf));
        moon.setTintList(tints(0xff806b5b, 0xff343b59));
        setChecked(context.colors.dark);
    }

    private static ColorStateList tints(int light, int dark) {
        // The checked entry must come first: the empty set matches every state, so listed first it
        // would always win.
        return new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, {}},
                new int[]{dark, light});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect track = getTrackDrawable().getBounds();
        // With a 64-dp track the icon centres sit at 16 and 48 dp, where the 32-dp thumb is
        // centred at each end.
        int offLeft = track.left + track.width() / 4;
        int onRight = track.right - track.width() / 4;
        // Under RTL the switch is mirrored, so the icons swap sides.
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        drawIcon(canvas, sun, rtl ? onRight : offLeft, track.centerY());
        drawIcon(canvas, moon, rtl ? offLeft : onRight, track.centerY());
    }

    private void drawIcon(Canvas canvas, Drawable icon, int cx, int cy) {
        // Copying the view's drawable state lets the icon tint follow the checked state.
        icon.setState(getDrawableState());
        // Size is added to the left edge, not cx + iconSize / 2, so odd sizes stay exact: 17 px at
        // cx 40 spans 32 to 49.
        icon.setBounds(cx - iconSize / 2, cy - iconSize / 2,
                cx - iconSize / 2 + iconSize, cy - iconSize / 2 + iconSize);
        icon.draw(canvas);
    }
}

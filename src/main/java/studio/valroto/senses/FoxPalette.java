/*
 * Holds the app's colour set for light or dark mode, chosen once at construction, and applies it
 * to activities. load decides the mode from a stored preference, falling back to the system night
 * setting. apply sets the matching theme and status bar, and fitSystemBars pads edge-to-edge
 * content on newer Android versions.
 */
package studio.valroto.senses;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

final class FoxPalette {
    final boolean dark;
    /**
     * Colour ints in ARGB form; each pair passed to pick lists the light value first and the dark
     * value second.
     */
    final int canvas, surface, soft, ink, muted, edge, warm, accent, primary, onPrimary, fog, blue, green, danger;
    final int[] ratings, calendar;

    FoxPalette(boolean dark) {
        this.dark = dark;
        canvas = pick(-1, -15132649); surface = pick(-197897, -14343391);
        soft = pick(-657931, -13488340); ink = pick(-15133164, -527635);
        muted = pick(-10329502, -3818316); edge = pick(-2171170, -11975874);
        warm = pick(-3096, -12833757); accent = pick(-7910618, -17787);
        primary = pick(-14080734, -17017); onPrimary = pick(-1, -14214381);
        fog = pick(-854541, -14341080); blue = pick(-13602627, -7685377);
        green = pick(-14188462, -8333662); danger = pick(-6668756, -22116);
        // Both variants of ratings hold four colours and both variants of calendar hold five, so
        // an index valid in one mode is valid in the other.
        ratings = dark ? new int[]{-10011583, -10335698, -13348034, -13349272}
                : new int[]{-18248, -11894, -5906515, -5187585};
        calendar = dark ? new int[]{-13159633, -10008784, -6987718, -3834810, -18567}
                : new int[]{-1250843, -12386, -614049, -2721739, -7256808};
    }

    int pick(int light, int night) { return dark ? night : light; }
    /**
     * In dark mode, blends one part darkRgb with two parts canvas per channel and returns an
     * opaque colour; for example, a channel of 90 over a canvas channel of 30 gives (90 + 60) / 3
     * = 50.
     */
    int level(int lightRgb, int darkRgb) {
        if (!dark) return lightRgb;
        return Color.rgb((Color.red(darkRgb) + Color.red(canvas) * 2) / 3,
                (Color.green(darkRgb) + Color.green(canvas) * 2) / 3,
                (Color.blue(darkRgb) + Color.blue(canvas) * 2) / 3);
    }

    /** Returns the shared custom palette, following the system choice until changed. */
    static FoxPalette load(Context context) {
        // A stored dark choice wins; without one, the current night mode decides.
        boolean system = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        return new FoxPalette(context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .getBoolean("dark", system));
    }

    /** Keep edge-to-edge pages clear of the system bars, display cutout and keyboard. */
    static void fitSystemBars(Activity activity) { fitSystemBars(activity.getWindow()); }

    static void fitSystemBars(Window window) {
        // Only needed from API 35 on.
        if (Build.VERSION.SDK_INT < 35) return;
        View content = window.findViewById(android.R.id.content);
        // Padding the content root by the union of bar, cutout and keyboard insets, and then
        // consuming them, stops child views from applying the same insets again.
        content.setOnApplyWindowInsetsListener((root, insets) -> {
            Insets area = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            root.setPadding(area.left, area.top, area.right, area.bottom);
            return WindowInsets.CONSUMED;
        });
        // Triggers a first inset pass, so the padding is set without waiting for a later change.
        content.requestApplyInsets();
    }

    void apply(Activity activity) {
        activity.setTheme(dark ? R.style.FoxThemeDark : R.style.FoxTheme);
        // Replace the activity's theme with a fresh copy of the chosen style.
        Resources.Theme theme = activity.getResources().newTheme();
        theme.applyStyle(dark ? R.style.FoxThemeDark : R.style.FoxTheme, true);
        activity.getTheme().setTo(theme);
        Window window = activity.getWindow();
        // The status bar takes the canvas colour. The light-status-bar flag is set in light mode
        // so the icons draw dark, and cleared in dark mode.
        window.setStatusBarColor(canvas);
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(dark ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}

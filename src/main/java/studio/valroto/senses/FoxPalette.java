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
        canvas = pick(Color.WHITE, 0xFF191817); surface = pick(0xFFFCFAF7, 0xFF252321);
        soft = pick(0xFFF5F5F5, 0xFF322F2C); ink = pick(0xFF191614, 0xFFF7F2ED);
        muted = pick(0xFF626262, 0xFFC5BCB4); edge = pick(0xFFDEDEDE, 0xFF49433E);
        warm = pick(0xFFFFF3E8, 0xFF3C2C23); accent = pick(0xFF874B26, 0xFFFFBA85);
        primary = pick(0xFF292522, 0xFFFFBD87); onPrimary = pick(Color.WHITE, 0xFF271B13);
        fog = pick(0xFFF2F5F3, 0xFF252C28); blue = pick(0xFF3070BD, 0xFF8ABAFF);
        green = pick(0xFF278052, 0xFF80D6A2); danger = pick(0xFF9A3E2C, 0xFFFFA99C);
        // Both variants of ratings hold four colours and both variants of calendar hold five, so
        // an index valid in one mode is valid in the other.
        ratings = dark ? new int[]{0xFF673C41, 0xFF624A2E, 0xFF34533E, 0xFF344E68}
                : new int[]{0xFFFFB8B8, 0xFFFFD18A, 0xFFA5DFAD, 0xFFB0D7FF};
        calendar = dark ? new int[]{0xFF37332F, 0xFF674730, 0xFF95603A, 0xFFC57C46, 0xFFFFB779}
                : new int[]{0xFFECE9E5, 0xFFFFCF9E, 0xFFF6A15F, 0xFFD67835, 0xFF914518};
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

/*
 * Builds a drop-down menu for the lesson host. The constructor sets up an empty scrolling panel
 * inside a focusable PopupWindow. The caller then adds rows with action, choice, timeRemaining,
 * destination and divider, and calls show to size and open it. Every clickable row dismisses the
 * popup before running its callback. A choice row opens a fresh submenu at the same anchor. That
 * submenu's back row calls show on the original instance, so its already built rows reappear.
 * Colors, backgrounds and labels all come from the host.
 */
package studio.valroto.senses;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

/** The catalog's drop-down action menu. */
final class CatalogMenu {
    private final LessonActivity host;
    private final View anchor;
    private final LinearLayout panel;
    private final ScrollView scroll;
    private final PopupWindow popup;

    CatalogMenu(LessonActivity host, View anchor) {
        this.host = host;
        this.anchor = anchor;
        panel = new LinearLayout(host);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(6), dp(6), dp(6), dp(6));
        scroll = new ScrollView(host);
        scroll.addView(panel);
        // The menu is at most 270 dp wide and stays 20 dp narrower than the root view.
        int width = Math.min(dp(270), anchor.getRootView().getWidth() - dp(20));
        // A focusable popup takes key focus, so the back key closes it.
        popup = new PopupWindow(scroll, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        GradientDrawable background = host.bg(host.colors.surface, 18);
        background.setStroke(dp(1), host.colors.edge);
        popup.setBackgroundDrawable(background);
        popup.setElevation(dp(9));
        popup.setOutsideTouchable(true);
        // Keeps the popup from bringing up or interacting with the soft keyboard.
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
    }

    void show() {
        host.language.watch(scroll);
        // Measures with the popup width fixed and the height unbounded to get the full height of
        // all rows.
        panel.measure(
                View.MeasureSpec.makeMeasureSpec(popup.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.UNSPECIFIED);
        // The height is the smaller of the content height and the room under the anchor, so long
        // menus scroll inside the ScrollView.
        popup.setHeight(Math.min(panel.getMeasuredHeight(),
                popup.getMaxAvailableHeight(anchor, dp(5))));
        // Opens 5 dp below the anchor, aligned to the anchor's end edge.
        popup.showAsDropDown(anchor, 0, dp(5), Gravity.END);
        FoxFeedback.enter(panel, 0, 4);
    }

    void action(String title, int icon, Runnable action) {
        row(title, "", icon, "", false, action);
    }

    void choice(String title, int icon, String[] values, int selected, Selection selection) {
        // The selected index must be valid in values, because its entry is shown as the row's
        // note. A new submenu is built on every click.
        row(title, values[selected], icon, "\u203a", false, () -> {
            CatalogMenu next = new CatalogMenu(host, anchor);
            // The back row reopens this same menu with show.
            next.action(title, R.drawable.ic_setup_back, this::show);
            next.divider();
            for (int index = 0; index < values.length; index++) {
                // Copies the loop index into an effectively final variable for the lambda.
                int value = index;
                // The current value gets a check mark and the warm background. Picking a value
                // dismisses the submenu and reports the index; the parent menu is not reopened.
                next.row(values[index], "", 0, index == selected ? "\u2713" : "",
                        index == selected, () -> selection.choose(value));
            }
            next.show();
        });
    }

    /**
     * An information-only row with no click handler. The label takes the spare width, and the
     * value stays at the end.
     */
    void timeRemaining(String title, String remaining) {
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(9), dp(12), dp(9));
        row.setBackground(host.bg(host.colors.warm, 12));
        TextView label = WordDialog.label(host, title, 13, host.colors.ink, false);
        TextView value = WordDialog.label(host, remaining, 19, host.colors.accent, true);
        // Tabular figures keep each digit the same width, so a changing countdown does not shift
        // the text.
        value.setFontFeatureSettings("tnum");
        value.setPadding(dp(8), 0, 0, 0);
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(value);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(5);
        panel.addView(row, params);
    }

    void destination(String title, int icon, boolean reachable, Runnable action) {
        LinearLayout row = row(title, "", icon, "\u203a", false, action);
        // A disabled row does not fire its click listener; the half alpha shows that state.
        row.setEnabled(reachable);
        if (!reachable) row.setAlpha(0.5f);
    }

    void divider() {
        View line = new View(host);
        line.setBackgroundColor(host.colors.edge);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        params.setMargins(dp(10), dp(4), dp(10), dp(4));
        panel.addView(line, params);
    }

    /**
     * Creates a row, appends it to the panel and returns it. An icon of 0 means no icon, and an
     * empty note or trail leaves that part out.
     */
    private LinearLayout row(String title, String note, int icon, String trail, boolean selected,
                             Runnable action) {
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(6), dp(10), dp(6));
        row.setMinimumHeight(dp(46));
        row.setFocusable(true);
        row.setSelected(selected);
        row.setContentDescription(
                host.language.display(note.isEmpty() ? title : title + " \u00b7 " + note));
        row.setBackground(new RippleDrawable(
                ColorStateList.valueOf(host.colors.pick(0x14000000, 0x24ffffff)),
                host.bg(selected ? host.colors.warm : host.colors.surface, 12), null));
        HelpGlow levelGlow = null;
        if (icon != 0) {
            ImageView image = new ImageView(host);
            image.setImageResource(icon);
            image.setColorFilter(host.colors.accent);
            image.setBackground(host.bg(host.colors.warm, 9));
            image.setPadding(dp(6), dp(6), dp(6), dp(6));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(32), dp(32));
            params.rightMargin = dp(12);
            row.addView(image, params);
            // A help glow is attached only for the ic_level_info icon.
            if (icon == R.drawable.ic_level_info) levelGlow = host.helpGlow(image, title);
        }
        LinearLayout text = new LinearLayout(host);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView name = WordDialog.label(host, title, 15, host.colors.ink, true);
        text.addView(name);
        if (!note.isEmpty()) {
            TextView caption = WordDialog.label(host, note, 12, host.colors.muted, false);
            text.addView(caption);
            host.language.groupCaption(name, caption);
        }
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (!trail.isEmpty()) {
            row.addView(WordDialog.label(host, trail, 20, selected
                    ? host.colors.accent : host.colors.muted, false));
        }
        // Copies levelGlow into a final variable so the click lambda can capture it.
        HelpGlow glow = levelGlow;
        row.setOnClickListener(clicked -> {
            if (glow != null) glow.opened();
            // Dismisses first, so an action that opens another popup, such as the choice submenu,
            // shows after this one closes.
            popup.dismiss();
            action.run();
        });
        panel.addView(row, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        return row;
    }

    /**
     * Converts dp to pixels with the display density, rounded to the nearest pixel.
     */
    private int dp(float value) {
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    /**
     * Receives the index the user chose from the choice values.
     */
    interface Selection {
        void choose(int value);
    }
}

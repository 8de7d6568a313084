/*
 * Shared helpers for the dictionary screens: a styled text factory, a padded body column, a
 * clickable link row, and show, which wraps any body in a rounded dialog with a header and a back
 * or close button. show keeps a chain of dialogs through host.activeWordDialog. Opening a dialog
 * hides the previous one, and dismissing it restores and shows that one again. The shorter show
 * overloads only pass memory as null and reverse as false.
 */
package studio.valroto.senses;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

/** Общие каркас, ссылки и жизненный цикл словарного раздела. */
final class WordDialog {
    /** Создаёт текст в принятой шрифтовой паре приложения. */
    static TextView label(LessonActivity host, String value, int size, int color, boolean bold) {
        TextView view = new TextView(host);
        view.setText(value);
        // setTextSize takes the size in sp, so callers' sizes scale with the user's font setting.
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(bold ? host.semibold : host.regular);
        return view;
    }

    /** Даёт всем разделам одинаковое дыхание вокруг содержательной полосы. */
    static LinearLayout panel(LessonActivity host) {
        LinearLayout body = host.column();
        body.setPadding(host.dp(18), host.dp(14), host.dp(18), host.dp(16));
        return body;
    }

    /** Показывает словарный раздел в диалоге. */
    static AlertDialog show(LessonActivity host, String topic, String title, View body, boolean replace) {
        return show(host, topic, title, body, replace, null);
    }

    /** Словарный раздел в диалоге с необязательной иконкой памяти. */
    static AlertDialog show(LessonActivity host, String topic, String title, View body, boolean replace, String memory) {
        return show(host, topic, title, body, replace, memory, false);
    }

    /** Словарный раздел в диалоге; при reverse шапка компактнее, а описание стоит над заголовком. */
    static AlertDialog show(LessonActivity host, String topic, String title, View body, boolean replace,
            String memory, boolean reverse) {
        LinearLayout root = host.column();
        root.setBackground(host.bg(host.colors.canvas, 22));
        // The background has rounded corners, and clipping to its outline keeps the square header
        // colour inside those corners.
        root.setClipToOutline(true);
        root.setFocusableInTouchMode(true);
        FrameLayout header = new FrameLayout(host);
        header.setBackgroundColor(host.colors.warm);
        root.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout copy = host.column();
        copy.setGravity(Gravity.CENTER);
        // The 46dp side padding leaves room for the 48dp buttons laid over the header corners.
        copy.setPadding(host.dp(46), host.dp(reverse ? 12 : 20), host.dp(46), host.dp(reverse ? 12 : 16));
        header.addView(copy, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Headline size is 20 in reverse mode, 21 when replacing and 27 otherwise.
        TextView headline = label(host, topic, reverse ? 20 : (replace ? 21 : 27), host.colors.ink, true);
        headline.setGravity(Gravity.CENTER);
        // Заголовок помечается как заголовок для программ чтения с экрана.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) headline.setAccessibilityHeading(true);
        copy.addView(headline, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView description = label(host, title, reverse ? 13 : 14, host.colors.muted, false);
        description.setGravity(Gravity.CENTER);
        description.setPadding(0, reverse ? 0 : host.dp(4), 0, reverse ? host.dp(4) : 0);
        // Index 0 puts the description above the headline in reverse mode, and index 1 puts it
        // below.
        copy.addView(description, reverse ? 0 : 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // An empty title hides the description, so no blank padded line is left.
        if (title.isEmpty()) description.setVisibility(View.GONE);
        ImageButton back = new ImageButton(host);
        // With replace or a memory icon, the button is a back chevron at the start, rotated 90
        // degrees; otherwise it is a close cross at the end. The end corner is therefore free
        // whenever the memory button is added there.
        int action = (replace || memory != null) ? 1 : 0;
        back.setImageResource(action != 0 ? R.drawable.ic_sentence_chevron : R.drawable.ic_word_close);
        back.setRotation(action != 0 ? 90 : 0);
        back.setColorFilter(host.colors.ink);
        back.setContentDescription(action != 0 ? "Назад" : "Закрыть");
        TypedValue ripple = new TypedValue();
        host.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true);
        back.setBackgroundResource(ripple.resourceId);
        header.addView(back, new FrameLayout.LayoutParams(host.dp(48), host.dp(48),
                (action != 0 ? Gravity.START : Gravity.END) | Gravity.TOP));
        if (memory != null) header.addView(MemoryNote.button(host, memory),
                new FrameLayout.LayoutParams(host.dp(48), host.dp(48),
                        Gravity.END | Gravity.TOP));
        // Списки и веб-страницы прокручиваются сами, остальное оборачивается в ScrollView.
        boolean contentOwnsScrolling = body instanceof ListView
                || body instanceof WebView;
        View scroll = contentOwnsScrolling ? body : new ScrollView(host);
        if (!contentOwnsScrolling) ((ScrollView) scroll).addView(body);
        // WebView получает фиксированную высоту.
        int bodyHeight = body instanceof WebView
                ? Math.min(host.dp(440), host.getResources().getDisplayMetrics().widthPixels
                        - host.dp(28)) + host.dp(178) : ViewGroup.LayoutParams.WRAP_CONTENT;
        // For a WebView the height is the dialog width plus 178dp: on a 360dp-wide screen,
        // min(440, 332) + 178 = 510dp. Other bodies wrap their content, and weight 1 lets the
        // scroll area take the remaining height.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bodyHeight, 1));
        AlertDialog dialog = host.language.alert().setView(root).create();
        AlertDialog previous = host.activeWordDialog;
        host.activeWordDialog = dialog;
        // The previous dialog is only hidden, not dismissed, so its own dismiss listener doesn't
        // run and it can be shown again later.
        if (previous != null) previous.hide();
        dialog.setOnDismissListener(ignored -> {
            // Only the active dialog restores its predecessor; if another dialog has taken over
            // since, dismissing this one leaves the chain alone.
            if (host.activeWordDialog != dialog) return;
            host.activeWordDialog = previous;
            // The previous dialog is not shown again while the activity is finishing or destroyed.
            if (previous != null && !host.isFinishing() && !host.isDestroyed()) previous.show();
        });
        back.setOnClickListener(ignored -> dialog.dismiss());
        dialog.show();
        FoxFeedback.enter(body, 0, 5);
        Window window = dialog.getWindow();
        // The window is set up after show. A transparent background leaves only the rounded root
        // visible, and the width is the same cap of 440dp or screen width minus 28dp used for the
        // WebView.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(Math.min(host.dp(440), host.getResources().getDisplayMetrics().widthPixels
                - host.dp(28)), WindowManager.LayoutParams.WRAP_CONTENT);
        // The keyboard stays hidden when the dialog opens, and the window resizes once it appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return dialog;
    }

    /** Любая строка экрана целиком открывает раздел. */
    static void link(LessonActivity host, LinearLayout parent, String text, int icon, Runnable action) {
        // The whole row is the click target, with the system ripple and a minimum height of 56dp.
        // The text is also its content description, so it is announced as one item.
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(host.dp(56));
        row.setPadding(host.dp(2), host.dp(4), 0, host.dp(4));
        TypedValue ripple = new TypedValue();
        host.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        row.setBackgroundResource(ripple.resourceId);
        row.setFocusable(true);
        ImageView symbol = new ImageView(host);
        symbol.setImageResource(icon);
        symbol.setColorFilter(host.colors.accent);
        symbol.setPadding(host.dp(8), host.dp(8), host.dp(8), host.dp(8));
        symbol.setBackground(host.bg(host.colors.warm, 11));
        row.addView(symbol, host.dp(36), host.dp(36));
        TextView title = label(host, text, 16, host.colors.ink, true);
        title.setPadding(host.dp(12), 0, host.dp(6), 0);
        row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView affordance = new ImageView(host);
        affordance.setImageResource(R.drawable.ic_sentence_chevron);
        // The shared chevron drawable points forward at -90 degrees here; show turns the same
        // drawable 90 degrees for back.
        affordance.setRotation(-90);
        row.addView(affordance, host.dp(18), host.dp(18));
        row.setContentDescription(text);
        row.setOnClickListener(ignored -> action.run());
        parent.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}

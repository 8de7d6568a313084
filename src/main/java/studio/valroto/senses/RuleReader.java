/*
 * Shows the full text of one course rule from its JSON object. metadata builds a row with the
 * level badge and the rule number. content builds an example box with its translation, followed by
 * explanation paragraphs under optional section titles. open assembles both into a Dialog sheet
 * with a close button and a scrolling body. The sheet's height is capped at 90% of the activity
 * window, and its width at 470 dp or 94% of the window, whichever is smaller. index, the rule's
 * position in course.ruleIds, is looked up once in the constructor and drives both the shown
 * number and the level lookup.
 */
package studio.valroto.senses;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Диалог с полным текстом правила.
final class RuleReader {
    /**
     * Matches runs of Latin letters, optionally joined by a straight or typographic apostrophe, an
     * en dash or a hyphen, so "don't" and "well-known" match as single words while Cyrillic text
     * never matches.
     */
    private static final Pattern ENGLISH =
            Pattern.compile("[A-Za-z]+(?:['’–-][A-Za-z]+)*");
    private final LessonActivity host;
    private final JSONObject rule;
    private final int index;

    RuleReader(LessonActivity host, JSONObject rule) {
        this.host = host;
        this.rule = rule;
        // indexOf searches the course's ordered id list; this position is shown to the user
        // 1-based in metadata.
        index = host.course.ruleIds.indexOf(rule.optString("id"));
    }

    /**
     * Shared TextView factory: font padding is off so dp margins match the visible gaps, bold
     * selects the semibold typeface, and size is in sp.
     */
    private TextView label(String text, int size, int color, boolean bold) {
        TextView view = new TextView(host);
        view.setIncludeFontPadding(false);
        view.setTypeface(bold ? host.semibold : host.regular);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setText(text);
        return view;
    }

    /**
     * Adds a child at full width and wrap height, with the gap above it given in dp by the caller.
     */
    private void add(LinearLayout page, View view, int space) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = host.dp(space);
        page.addView(view, params);
    }

    private void heading(TextView view) {
        // setAccessibilityHeading exists only from API 28; on older devices the title stays plain
        // text.
        if (Build.VERSION.SDK_INT >= 28) {
            view.setAccessibilityHeading(true);
        }
    }

    // Строка с бейджем уровня и номером правила.
    void metadata(LinearLayout page) {
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The level entry is picked through ruleLevels[index]; its "light" and "color" hex strings
        // are parsed and both passed to colors.level for the badge background.
        JSONObject level = host.course.levels.optJSONObject(host.course.ruleLevels[index]);
        TextView badge = label(rule.optString("level"), 12, host.colors.ink, true);
        badge.setBackground(host.bg(host.colors.level(Color.parseColor(level.optString("light")),
                Color.parseColor(level.optString("color"))), 7));
        badge.setPadding(host.dp(8), host.dp(4), host.dp(8), host.dp(4));
        row.addView(badge);
        // Number shown is 1-based: index 0 gives "Правило № 1".
        TextView number = label("Правило № " + (index + 1), 12, host.colors.muted, false);
        number.setPadding(host.dp(9), 0, 0, 0);
        row.addView(number);
        page.addView(row);
    }

    // Пример с переводом, затем разделы объяснения; английские слова выделены курсивом.
    void content(LinearLayout page) {
        LinearLayout exampleBox = host.column();
        exampleBox.setPadding(host.dp(15), host.dp(13), host.dp(15), host.dp(14));
        exampleBox.setBackground(host.bg(host.colors.warm, 14));
        add(page, exampleBox, 10);
        TextView example = label(rule.optString("example"), 19, host.colors.ink, true);
        // The example is English text, so a US locale is set for its rendering.
        example.setTextLocale(Locale.US);
        example.setLineSpacing(host.dp(2), 1.0f);
        add(exampleBox, example, 0);
        add(exampleBox, label(rule.optString("translation"), 14, host.colors.muted, false), 5);
        // Paragraphs are split on blank lines, and title i goes above paragraph i. Paragraphs
        // beyond the titles get none, and extra titles are ignored. A missing explanation yields
        // one empty paragraph.
        String[] paragraphs = rule.optString("explanation").split("\n\n");
        JSONArray titles = rule.optJSONArray("sectionTitles");
        for (int i = 0; i < paragraphs.length; i++) {
            if (titles != null && i < titles.length()) {
                TextView title = label(titles.optString(i), 16, host.colors.ink, true);
                heading(title);
                add(page, title, 19);
            }
            SpannableString text = new SpannableString(paragraphs[i]);
            Matcher words = ENGLISH.matcher(text);
            // Each matched English word gets its own italic span; Russian text between matches
            // stays upright.
            while (words.find()) {
                text.setSpan(new StyleSpan(Typeface.ITALIC),
                        words.start(), words.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            TextView body = label("", 15, host.colors.ink, false);
            body.setLineSpacing(host.dp(3), 1.0f);
            body.setText(text);
            add(page, body, 5);
        }
    }

    void open() {
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setTitle(rule.optString("title"));
        // Высота листа ограничена 90% высоты окна.
        int maxHeight = (int) (host.getWindow().getDecorView().getHeight() * 0.90f);
        LinearLayout sheet = new LinearLayout(host) {
            // The height spec is replaced with AT_MOST maxHeight whatever the parent asks, so a
            // short rule wraps tightly and a long one is cut off at the cap and scrolls inside the
            // ScrollView.
            @Override protected void onMeasure(int w, int h) {
                super.onMeasure(w,
                        MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
            }
        };
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackground(host.bg(host.colors.canvas, 22));
        // Clipping to the background's outline keeps scrolled content inside the sheet's shape.
        sheet.setClipToOutline(true);
        LinearLayout bar = new LinearLayout(host);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(host.dp(18), host.dp(7), host.dp(8), 0);
        sheet.addView(bar, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // metadata fills the bar itself; the weight-1 spacer then pushes the close button to the
        // far end.
        metadata(bar);
        View spacer = new View(host);
        bar.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        ImageButton close = new ImageButton(host);
        close.setImageResource(R.drawable.ic_word_close);
        close.setColorFilter(host.colors.muted);
        close.setPadding(host.dp(12), host.dp(12), host.dp(12), host.dp(12));
        close.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18000000),
                host.bg(host.colors.soft, 22), null));
        close.setContentDescription("Закрыть");
        close.setOnClickListener(tap -> dialog.dismiss());
        bar.addView(close, host.dp(44), host.dp(44));
        ScrollView scroll = new ScrollView(host);
        sheet.addView(scroll, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout page = host.column();
        page.setPadding(host.dp(18), host.dp(6), host.dp(18), host.dp(22));
        scroll.addView(page);
        TextView title = label(rule.optString("title"), 24, host.colors.ink, true);
        heading(title);
        add(page, title, 0);
        content(page);
        dialog.setContentView(sheet);
        Window window = dialog.getWindow();
        // Transparent window background so only the sheet's own background is visible around its
        // edges.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int parent = host.getWindow().getDecorView().getWidth();
        // Width is min(470 dp, 94% of the activity width): on a 1080 px screen at 3 px per dp,
        // 1410 vs 1015 gives 1015 px.
        window.setLayout(Math.min(host.dp(470), (int) (parent * 0.94f)),
                WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        // Called after show, when the dialog's decor view exists.
        host.language.watch(dialog.getWindow().getDecorView());
    }
}

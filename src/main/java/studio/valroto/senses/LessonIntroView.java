/*
 * Builds a scrollable lesson start screen in code: a status line, a headline, a bordered card with
 * the total card count, a drawn deck, a per-kind breakdown and a footer, then a primary button and
 * an optional secondary one. breakdown holds three counts in a fixed order (new words, new rules,
 * review) and needs exactly three entries, since the total reads indices 0 to 2 and the breakdown
 * loop indexes three-entry colour and label tables. Small helpers build text, shapes, rows,
 * columns and buttons from the shared palette and typefaces.
 */
package studio.valroto.senses;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Start screen of a lesson: card counts by kind, a deck picture and the start
 * action.
 */
final class LessonIntroView extends ScrollView {
    private final FoxPalette colors;
    private final Typeface regular, bold;

    LessonIntroView(Context context, FoxPalette colors, Typeface regular, Typeface bold,
                    String status, int[] breakdown, boolean resumed, String footer,
                    String detail, String primary, Runnable start, Runnable cancel, boolean firstContact) {
        super(context);
        this.colors = colors;
        this.regular = regular;
        this.bold = bold;
        setVerticalScrollBarEnabled(false);

        FrameLayout screen = new FrameLayout(context);
        addView(screen);

        // Content column, at most 500 dp wide, centered at the top.
        LinearLayout content = column();
        // At density 2 on a 1600 px wide tablet the column is min(1600, 1000) = 1000 px; on a
        // phone narrower than 500 dp it takes the full width.
        int width = Math.min(getResources().getDisplayMetrics().widthPixels, dp(500));
        screen.addView(content, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        content.setPadding(dp(20), dp(26), dp(20), dp(20));

        LinearLayout accent = row();
        content.addView(accent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View bar = new View(context);
        bar.setBackground(shape(0xffffbd87, 2));
        accent.addView(bar, dp(20), dp(3));
        TextView date = label(status, 13, colors.muted, true);
        date.setPadding(dp(9), 0, 0, 0);
        accent.addView(date);

        TextView headline = label("Урок на сегодня", 30, colors.ink, true);
        headline.setLetterSpacing(-0.035f);
        headline.setPadding(0, dp(5), 0, dp(18));
        content.addView(headline, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int rule = colors.pick(0xffe8ded3, 0xff504237);
        LinearLayout cardBorder = column();
        // The outer 22 dp shape with 1 dp padding shows through as a 1 dp border around the inner
        // 21 dp card, whose outline clipping keeps children inside its corners.
        cardBorder.setBackground(shape(rule, 22));
        cardBorder.setPadding(dp(1), dp(1), dp(1), dp(1));
        content.addView(cardBorder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout card = column();
        card.setBackground(shape(colors.canvas, 21));
        card.setClipToOutline(true);
        cardBorder.addView(card, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int total = breakdown[0] + breakdown[1] + breakdown[2];
        LinearLayout composition = row();
        composition.setBackgroundColor(colors.pick(0xfffff2e3, 0xff332922));
        composition.setPadding(dp(18), dp(18), dp(12), dp(18));
        composition.setMinimumHeight(dp(132));
        card.addView(composition, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout numbers = column();
        composition.addView(numbers, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Russian grouping separates thousands, so 1234 is shown as 1 234.
        NumberFormat format = NumberFormat.getIntegerInstance(new Locale("ru", "RU"));
        // A zero total shows a done message here and also skips the breakdown section below.
        if (total > 0) {
            if (resumed) numbers.addView(label("Осталось", 13, colors.muted, false));
            TextView largeCount = label(format.format(total), 52, colors.ink, true);
            largeCount.setLetterSpacing(-0.055f);
            numbers.addView(largeCount);
            // Russian plural form from the last two digits: 21 gives tens 21 and units 1, so
            // карточка; 23 gives карточки; 12 and 114 fall in 11 to 14 and give карточек, as do 25
            // and 30.
            int tens = total % 100;
            int units = total % 10;
            String cardWord = tens < 11 || tens > 14 ? units == 1 ? "карточка"
                    : units >= 2 && units <= 4 ? "карточки" : "карточек" : "карточек";
            numbers.addView(label(cardWord, 17, colors.ink, true));
        } else {
            numbers.addView(label("На сегодня всё", 26, colors.ink, true));
        }
        // The deck is fixed at 100 x 90 dp beside the count column, which takes the rest of the
        // width through weight 1.
        composition.addView(deck(firstContact), dp(100), dp(90));

        if (total > 0) addBreakdown(card, breakdown, format);
        View divider = new View(context);
        divider.setBackgroundColor(rule);
        card.addView(divider, ViewGroup.LayoutParams.MATCH_PARENT, dp(1));

        // Footer: two equal cells, the second aligned to the end.
        LinearLayout footerText = row();
        footerText.setPadding(dp(16), dp(13), dp(16), dp(13));
        card.addView(footerText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footerText.addView(label(footer, 13, colors.muted, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView marker = label(detail, 13, colors.ink, true);
        marker.setGravity(Gravity.END);
        marker.setPadding(dp(8), 0, 0, 0);
        footerText.addView(marker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        Button primaryButton = action(primary, true, start);
        LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        startParams.topMargin = dp(20);
        content.addView(primaryButton, startParams);
        // Optional secondary action below the primary one.
        if (cancel != null) content.addView(action("Закончить на сегодня", false, cancel), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Adds a proportional bar above a row of per-kind counts; each kind's index picks its colour
     * and label from the local tables.
     */
    private void addBreakdown(LinearLayout parent, int[] breakdown, NumberFormat format) {
        int[] markers = {colors.pick(0xff5286ba, 0xff92bde6), colors.pick(0xffa17bb7, 0xffc4a1d5),
                colors.pick(0xff518f79, 0xff89c5ac)};
        String[] labels = {"Новые слова", "Новые правила", "На повторение"};
        LinearLayout section = column();
        section.setPadding(dp(16), dp(17), dp(16), dp(18));
        parent.addView(section, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout bars = row();
        bars.setBackground(shape(colors.canvas, 5));
        bars.setClipToOutline(true);
        // The bar is hidden from accessibility services; the count items below carry the same
        // numbers.
        bars.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        section.addView(bars, ViewGroup.LayoutParams.MATCH_PARENT, dp(5));
        LinearLayout counts = new LinearLayout(getContext());
        LinearLayout.LayoutParams countsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        countsParams.topMargin = dp(14);
        section.addView(counts, countsParams);

        for (int index = 0; index < breakdown.length; index++) {
            // Empty categories get no segment in the bar.
            if (breakdown[index] > 0) {
                // Each segment has a 1 dp base width plus a weight equal to its count, so segments
                // share the bar roughly in proportion: counts 5, 0, 15 give two segments in about
                // a 1:3 ratio.
                LinearLayout.LayoutParams markerParams = new LinearLayout.LayoutParams(dp(1),
                        ViewGroup.LayoutParams.MATCH_PARENT, breakdown[index]);
                // The 2 dp gap goes only before a segment that follows another, so no gap leads
                // the bar or marks a skipped kind.
                if (bars.getChildCount() > 0) markerParams.leftMargin = dp(2);
                View marker = new View(getContext());
                marker.setBackgroundColor(markers[index]);
                bars.addView(marker, markerParams);
            }
            // Kinds with a zero count still get a column showing 0, so the three columns always
            // line up with their labels.
            LinearLayout item = column();
            counts.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            item.setContentDescription(labels[index] + ", " + format.format(breakdown[index]));
            item.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            LinearLayout numberRow = row();
            item.addView(numberRow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            View dot = new View(getContext());
            dot.setBackground(shape(markers[index], 3));
            numberRow.addView(dot, dp(6), dp(6));
            TextView value = label(format.format(breakdown[index]), 22, colors.ink, true);
            value.setPadding(dp(7), 0, 0, 0);
            numberRow.addView(value);
            TextView label = label(labels[index], 13, colors.muted, false);
            label.setPadding(0, dp(3), dp(3), 0);
            item.addView(label, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Draws three overlapping rounded cards; later cards are added later and drawn on top, and
     * only the top one carries the mark. The whole deck is hidden from accessibility as
     * decoration.
     */
    private FrameLayout deck(boolean animate) {
        FrameLayout cards = new FrameLayout(getContext());
        cards.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        int[] fills = {colors.pick(0xffefbf98, 0xff926747), colors.pick(0xffffdec0, 0xffb88c6c),
                colors.pick(0xfffffaf3, 0xfff4dfc9)};
        int[] angles = {-16, -4, 8};
        int[] shifts = {-10, 0, 9};
        for (int index = 0; index < 3; index++) {
            FrameLayout card = new FrameLayout(getContext());
            GradientDrawable border = shape(fills[index], 10);
            border.setStroke(dp(1), colors.pick(0xffc89269, 0xffbb8e6c));
            card.setBackground(border);
            cards.addView(card, new FrameLayout.LayoutParams(dp(61), dp(77), Gravity.CENTER));
            // When animated, FoxFeedback.spreadCard gets the same angle and shift used for the
            // still layout plus an index-based 0, 18 or 36; otherwise the cards are placed at
            // those positions directly.
            if (animate) FoxFeedback.spreadCard(card, angles[index], dp(shifts[index]), index * 18);
            else {
                card.setRotation(angles[index]);
                card.setTranslationX(dp(shifts[index]));
            }
            if (index == 2) {
                ImageView mark = new ImageView(getContext());
                mark.setImageResource(R.drawable.fox_mark);
                card.addView(mark, new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.CENTER));
            }
        }
        return cards;
    }

    /**
     * Primary buttons use the accent fill with dark 16 sp text; secondary ones match the canvas
     * with muted 14 sp text. The ripple is drawn over the rounded shape, and a click just runs the
     * given Runnable.
     */
    private Button action(String text, boolean primary, Runnable run) {
        Button button = new Button(getContext());
        button.setAllCaps(false);
        // No elevation animation on press.
        button.setStateListAnimator(null);
        button.setTypeface(bold);
        button.setText(text);
        button.setTextSize(primary ? 16 : 14);
        button.setTextColor(primary ? 0xff302219 : colors.muted);
        Drawable ink = new RippleDrawable(ColorStateList.valueOf(0x252e2017),
                shape(primary ? 0xffffbd87 : colors.canvas, 14), null);
        button.setBackground(ink);
        button.setMinHeight(dp(48));
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setOnClickListener(v -> run.run());
        return button;
    }

    /**
     * Font padding is off so the text box hugs the glyphs and the padding callers set is exact;
     * size is in sp.
     */
    private TextView label(String value, int size, int color, boolean strong) {
        TextView text = new TextView(getContext());
        text.setText(value);
        text.setTypeface(strong ? bold : regular);
        text.setTextSize(size);
        text.setTextColor(color);
        text.setIncludeFontPadding(false);
        return text;
    }

    /**
     * The radius is given in dp and converted here, so callers pass design values such as 14 or
     * 22.
     */
    private GradientDrawable shape(int color, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radius));
        return value;
    }

    /**
     * Horizontal by LinearLayout's default, with children centred vertically.
     */
    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Rounds to the nearest pixel: 20 dp at density 2.625 is 52.5, which becomes 53.
     */
    private int dp(int value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }
}

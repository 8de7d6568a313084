/*
 * Builds the subscription block from a server status object: an active-subscription panel with its
 * end date and remaining AI budget, or a one-line pitch, followed by selectable plan cards. The
 * constructor does all the building. Each card stores its plan's months as its view tag. select
 * repaints every card against that value and stores it in months, which the caller reads through
 * months(). With a pending entry or no plans, no cards are made and months stays 0.
 */
package studio.valroto.senses;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Складывает цены и сроки из сервера в настоящий выбор подписки. */
final class SubscriptionOptions extends LinearLayout {
    /**
     * Fixed Russian locale, so month names and number separators don't depend on the device
     * locale.
     */
    private static final Locale RU = new Locale("ru", "RU");

    private final LessonActivity host;
    private final FoxPalette colors;
    /**
     * Plan cards in the order of the plans array; select walks all of them to repaint.
     */
    private final ArrayList<View> cards = new ArrayList<>();
    /**
     * Months of the selected plan; 0 until select runs, and it stays 0 when no cards are built.
     */
    private int months;

    SubscriptionOptions(LessonActivity host, JSONObject status) {
        super(host);
        this.host = host;
        colors = host.colors;
        setOrientation(VERTICAL);

        // Budget amounts are micros, which dollars divides by 1_000_000.
        long budget = status.optLong("budgetMicros");
        // Only a positive budgetEnds switches to the active-subscription panel; paidUntil alone
        // doesn't.
        if (status.optLong("budgetEnds") > 0) {
            LinearLayout panel = host.column();
            panel.setBackground(host.bg(colors.surface, 16));
            panel.setPadding(dp(15), dp(13), dp(15), dp(13));
            addView(panel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            SimpleDateFormat fmt = new SimpleDateFormat("d MMMM yyyy", RU);
            label(panel, "Подписка активна", 13, colors.green, true);
            label(panel, "До " + fmt.format(new Date(status.optLong("paidUntil"))), 20,
                    colors.ink, true);
            // Clamped at zero, so spending past the budget shows 0 left instead of a negative
            // amount.
            long left = Math.max(0, budget - status.optLong("usedMicros"));
            label(panel, "ИИ-бюджет    " + dollars(left) + " из " + dollars(budget), 14,
                    colors.ink, true).setPadding(0, dp(12), 0, dp(4));
            ProgressBar bar = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(1000);
            // Progress is in thousandths of the budget, and Math.max(1, budget) keeps a zero
            // budget from dividing by zero. Example: budget 5_000_000 and used 1_250_000 give left
            // 3_750_000 and progress 750.
            bar.setProgress((int) (left * 1000 / Math.max(1, budget)));
            bar.setContentDescription("Остаток ИИ-бюджета");
            panel.addView(bar, ViewGroup.LayoutParams.MATCH_PARENT, dp(6));
            long next = status.optLong("budgetEnds");
            // If the budget period ends before the paid period, the date is shown as a renewal;
            // otherwise it is shown as the end of the budget.
            label(panel, (next < status.optLong("paidUntil") ? "Обновится " : "Бюджет до ")
                    + fmt.format(new Date(next)), 12, colors.muted, false).setPadding(0, dp(5), 0, 0);
        } else {
            label(this, "Полный словарь, грамматика и ИИ-практика. Бюджет ИИ — "
                    + dollars(budget) + " в месяц.", 14, colors.muted, false);
        }
        // With a pending entry the plan picker is left out entirely.
        if (status.optJSONObject("pending") != null) return;

        JSONArray plans = status.optJSONArray("plans");
        // Without a plan list, the single price and day count from the status are shown and
        // nothing can be selected.
        if (plans == null || plans.length() == 0) {
            label(this, rubles(status.optInt("price")) + " за " + status.optInt("days")
                    + " дней", 18, colors.ink, true);
            return;
        }
        label(this, "Срок подписки", 16, colors.ink, true).setPadding(0, dp(16), 0, 0);
        // Screens narrower than 330dp or font scales above 1.25 put each card on its own row;
        // otherwise cards go two to a row.
        boolean stacked = getResources().getConfiguration().screenWidthDp
                < 330 || getResources().getConfiguration().fontScale
                > 1.25f;
        LinearLayout row = null;
        for (int index = 0; index < plans.length(); index++) {
            // A new row starts for every card when stacked, otherwise only on even indices, so
            // index 1 joins index 0's row.
            if (stacked || index % 2 == 0) {
                row = new LinearLayout(host);
                LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = dp(8);
                addView(row, params);
            }
            JSONObject plan = plans.optJSONObject(index);
            LinearLayout card = host.column();
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(dp(12), dp(11), dp(12), dp(11));
            card.setMinimumHeight(dp(76));
            // Zero width with weight 1 splits the row evenly; the second card of a pair gets an
            // 8dp gap on its left.
            LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            if (!stacked && index % 2 == 1) params.leftMargin = dp(8);
            row.addView(card, params);

            String label = plan.optString("label");
            String price = rubles(plan.optInt("price"));
            int discount = plan.optInt("discount");
            LinearLayout head = new LinearLayout(host);
            head.setGravity(Gravity.CENTER_VERTICAL);
            card.addView(head, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            label(head, label, 13, colors.muted, true).setLayoutParams(
                    new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (discount > 0) {
                TextView badge = label(head, "−" + discount + "%", 11, colors.accent, true);
                badge.setBackground(host.bg(colors.warm, 8));
                badge.setPadding(dp(4), dp(2), dp(4), dp(2));
            }
            label(card, price, 20, colors.ink, true).setPadding(0, dp(5), 0, 0);
            int plannedMonths = plan.optInt("months");
            // The tag ties the card to its months for select's comparison.
            card.setTag(plannedMonths);
            cards.add(card);
            card.setFocusable(true);
            card.setContentDescription(label + ", " + price
                    + (discount > 0 ? ", скидка " + discount + " процентов" : ""));
            // select matches by value, so cards with the same months highlight together.
            card.setOnClickListener(current -> select(plannedMonths));
        }
        // The first plan starts selected.
        select((Integer) cards.get(0).getTag());
        label(this, "Цена за весь срок. Продление вручную.", 12, colors.muted, false)
                .setPadding(0, dp(8), 0, dp(8));
    }

    private void select(int value) {
        months = value;
        for (View card : cards) {
            // The tag is unboxed before comparing, so the match is by int value, not identity.
            boolean selected = (Integer) card.getTag() == value;
            GradientDrawable shape = host.bg(selected ? colors.warm : colors.surface, 14);
            shape.setStroke(dp(selected ? 2 : 1), selected ? colors.accent : colors.edge);
            card.setBackground(shape);
            card.setSelected(selected);
        }
    }

    int months() { return months; }

    private int dp(int value) { return host.dp(value); }

    private static String rubles(int value) {
        return NumberFormat.getIntegerInstance(RU).format(value) + " ₽";
    }

    private static String dollars(long micros) {
        NumberFormat fmt = NumberFormat.getNumberInstance(RU);
        // Whole dollars print without decimals, all other amounts with exactly two: 5_000_000
        // gives "5 $" and 2_500_000 gives "2,50 $".
        fmt.setMinimumFractionDigits(micros % 1_000_000 == 0 ? 0 : 2);
        fmt.setMaximumFractionDigits(2);
        return fmt.format(micros / 1_000_000.0) + " $";
    }

    /**
     * Adds the styled text to the given parent and returns it, so callers can chain padding or
     * layout params.
     */
    private TextView label(LinearLayout parent, String text, int size, int color, boolean bold) {
        TextView view = WordDialog.label(host, text, size, color, bold);
        parent.addView(view);
        return view;
    }
}

/*
 * Draws a scrollable-free, year-long heatmap of daily answer counts read from shared preferences,
 * laid out as two half-year grids with weekday rows and week columns. drawYear rebuilds the whole
 * view tree and resets the per-year counters, and addHalf fills those counters while it creates
 * the cells. The summary text and the initial selection depend on that order: both run only after
 * both halves are built. Year arrows and the today button change year and call drawYear again,
 * while select moves the highlight and rewrites the detail line.
 */
package studio.valroto.senses;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

final class ActivityCalendar extends LinearLayout {
    private static final String[] MONTHS = {
            "Янв", "Фев", "Мар", "Апр", "Май", "Июн",
            "Июл", "Авг", "Сен", "Окт", "Ноя", "Дек"
    };
    /**
     * Only every other row gets a label; the empty strings still keep the seven label cells the
     * same width.
     */
    private static final String[] WEEKDAYS = {"Пн", "", "Ср", "", "Пт", "", "Вс"};

    private final SharedPreferences prefs;
    /**
     * A fixed US locale keeps the per-day lookup key in plain digits whatever the device locale
     * is.
     */
    private final SimpleDateFormat keyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final SimpleDateFormat displayFormat = new SimpleDateFormat("d MMMM", new Locale("ru", "RU"));
    private final FoxPalette colors;
    /**
     * The time of day is carried into every grid date through firstDay, so the cell for today
     * compares equal to this value, not after it.
     */
    private final Calendar today;
    private final Typeface regular;
    private final Typeface bold;
    private TextView detail;
    private Button toToday;
    /**
     * Each cell's tag holds its fill colour, which select uses to redraw it with or without the
     * stroke.
     */
    private View selected;
    private View todayCell;
    private View lastActive;
    private int year;
    private int active;
    private int total;
    /**
     * lastDay is the day-of-year of the latest active cell seen so far, and lastActive is that
     * cell.
     */
    private int lastDay;

    ActivityCalendar(LessonActivity activity, SharedPreferences prefs, Calendar today,
                     int year, Typeface regular, Typeface bold) {
        super(activity);
        colors = activity.colors;
        this.prefs = prefs;
        this.today = today;
        this.regular = regular;
        this.bold = bold;
        // Clamps the year to 1900 through the current year. For example, 1850 or next year both
        // fall back to today's year.
        this.year = year < 1900 || year > today.get(Calendar.YEAR)
                ? today.get(Calendar.YEAR) : year;
        setOrientation(VERTICAL);
        drawYear();
    }

    int year() { return year; }

    private int dp(int value) { return Math.round(getResources().getDisplayMetrics().density * value); }

    private TextView label(String text, int size, boolean strong) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(strong ? colors.ink : colors.muted);
        view.setTypeface(strong ? bold : regular);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * The spacer is 1 px wide and only adds vertical space.
     */
    private void gap(int height) { addView(new View(getContext()), 1, dp(height)); }

    private GradientDrawable fill(int color, boolean selected) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(2));
        if (selected) shape.setStroke(dp(2), colors.ink);
        return shape;
    }

    private void arrow(LinearLayout row, String text, String contract, int step, boolean enabled) {
        TextView button = label(text, 24, true);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription(contract);
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.28f);
        button.setFocusable(enabled);
        // Disabled arrows get no listener, so the year can't pass the same bounds the constructor
        // clamps to.
        if (enabled) button.setOnClickListener(view -> {
            year += step;
            drawYear();
        });
        row.addView(button, dp(44), dp(42));
    }

    private void drawYear() {
        removeAllViews();
        // Counters and cell references belong to the year being drawn and must be cleared before
        // addHalf adds to them again.
        selected = todayCell = lastActive = null;
        total = active = lastDay = 0;
        LinearLayout navigation = new LinearLayout(getContext());
        navigation.setGravity(Gravity.CENTER);
        addView(navigation, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        arrow(navigation, "‹", "Предыдущий год", -1, year > 1900);
        TextView yearView = label(String.valueOf(year), 17, true);
        yearView.setGravity(Gravity.CENTER);
        navigation.addView(yearView, dp(64), ViewGroup.LayoutParams.WRAP_CONTENT);
        arrow(navigation, "›", "Следующий год", 1, year < today.get(Calendar.YEAR));
        toToday = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        toToday.setText("Сегодня");
        toToday.setAllCaps(false);
        toToday.setTypeface(bold);
        toToday.setTextSize(13);
        toToday.setTextColor(colors.accent);
        toToday.setContentDescription("Показать сегодняшний учебный день");
        toToday.setPadding(dp(10), 0, dp(10), 0);
        navigation.addView(toToday, ViewGroup.LayoutParams.WRAP_CONTENT, dp(44));
        // A different year is rebuilt, and drawYear then selects today itself; in the current year
        // only the highlight moves.
        toToday.setOnClickListener(view -> {
            if (year != today.get(Calendar.YEAR)) {
                year = today.get(Calendar.YEAR);
                drawYear();
            } else if (todayCell != null) {
                select(todayCell);
            }
            if (todayCell != null && !isInTouchMode()) todayCell.requestFocus();
        });
        addHalf(0);
        gap(12);
        addHalf(6);
        LinearLayout legend = new LinearLayout(getContext());
        legend.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // The legend row is created first but added after this gap, so the gap sits between the
        // grids and the legend.
        gap(8);
        addView(legend, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        legend.addView(label("Меньше", 10, false));
        for (int color : colors.calendar) {
            View cell = new View(getContext());
            cell.setBackground(fill(color, false));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(9), dp(9));
            params.leftMargin = dp(3);
            legend.addView(cell, params);
        }
        TextView more = label("Больше", 10, false);
        more.setPadding(dp(4), 0, 0, 0);
        legend.addView(more);
        gap(10);
        detail = label("В этом году пока нет ответов.", 14, true);
        detail.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(detail, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gap(4);
        // Built after both halves so active and total already hold the whole year.
        addView(label("Активных дней: " + active + "   ·   Ответов за год: "
                + String.format(new Locale("ru", "RU"), "%,d", total), 13, false), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Falls back to the latest active day. If neither exists, nothing is selected and detail
        // keeps its default text.
        View initial = todayCell != null ? todayCell : lastActive;
        if (initial != null) select(initial);
    }

    private void select(View cell) {
        if (selected != null) {
            selected.setSelected(false);
            // Restores the previous cell's plain fill from its tag before the new cell gets the
            // stroke.
            selected.setBackground(fill((Integer) selected.getTag(), false));
        }
        selected = cell;
        cell.setSelected(true);
        cell.setBackground(fill((Integer) cell.getTag(), true));
        boolean isToday = cell == todayCell;
        // Once today is shown, the today button is greyed out and disabled.
        toToday.setEnabled(!isToday);
        toToday.setTextColor(isToday ? colors.muted : colors.accent);
        detail.setText((isToday ? "Сегодня, " : "") + cell.getContentDescription());
    }

    private Calendar firstDay(int month) {
        Calendar value = (Calendar) today.clone();
        // The day is set to 1 before the month changes so a date like the 31st can't roll over
        // into the following month.
        value.set(Calendar.DAY_OF_MONTH, 1);
        value.set(Calendar.YEAR, year);
        value.set(Calendar.MONTH, month);
        return value;
    }

    private void addHalf(int startMonth) {
        Calendar first = firstDay(startMonth);
        Calendar end = (Calendar) first.clone();
        end.add(Calendar.MONTH, 6);
        // Grid columns start on Monday: step back to the Monday of the first week.
        Calendar gridStart = (Calendar) first.clone();
        // With Sunday as 1 and Monday as 2, (dow + 5) % 7 is 0 for Monday and 6 for Sunday. A
        // month starting on Wednesday (4) gives 9 % 7 = 2, so the grid steps back two days.
        gridStart.add(Calendar.DAY_OF_MONTH, -((first.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        int weeks = 0;
        // Counts the week columns whose Monday falls before the end of the half-year.
        for (Calendar count = (Calendar) gridStart.clone(); count.before(end); count.add(Calendar.DAY_OF_MONTH, 7)) weeks++;
        LinearLayout months = new LinearLayout(getContext());
        addView(months, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        months.addView(new View(getContext()), dp(20), 1);
        // Week column where each month begins; the label widths are weighted by the difference.
        int[] column = new int[7];
        column[6] = weeks;
        Calendar month = (Calendar) first.clone();
        // The first month's offset within its week, counted in days from the grid's first Monday.
        int week = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        for (int offset = 0; offset < 6; offset++) {
            // The running day count divided by 7 gives the column where each month starts.
            // Example: the month starts on Wednesday, so week = 2 and column[0] = 0; adding 31
            // days gives 33, so column[1] = 4 and the first label weighs 4 columns.
            column[offset] = week / 7;
            week += month.getActualMaximum(Calendar.DAY_OF_MONTH);
            month.add(Calendar.MONTH, 1);
        }
        for (int offset = 0; offset < 6; offset++) {
            months.addView(label(MONTHS[startMonth + offset], 10, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, column[offset + 1] - column[offset]));
        }
        // Rows are weekdays, and each row walks across the weeks by adding 7 days per cell.
        for (int day = 0; day < 7; day++) {
            LinearLayout line = new LinearLayout(getContext());
            addView(line, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            line.addView(label(WEEKDAYS[day], 9, false), dp(20), dp(13));
            Calendar date = (Calendar) gridStart.clone();
            date.add(Calendar.DAY_OF_MONTH, day);
            for (int cellWeek = 0; cellWeek < weeks; cellWeek++) {
                View cell = new View(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(11), 1);
                params.setMargins(0, dp(1), dp(2), dp(1));
                line.addView(cell, params);
                // Days outside this half-year stay as blank, untagged spacers so the columns line
                // up.
                if (date.before(first) || !date.before(end)) {
                    date.add(Calendar.DAY_OF_MONTH, 7);
                    continue;
                }
                String key = keyFormat.format(date.getTime());
                int answers = StudyStreak.answers(prefs, key);
                // The buckets are 0 → 0, 1–4 → 1, 5–14 → 2, 15–29 → 3 and 30+ → 4. For example, 12
                // answers give level 2, so colors.calendar needs at least five entries.
                int level = answers == 0 ? 0 : answers < 5 ? 1 : answers < 15 ? 2 : answers < 30 ? 3 : 4;
                int color = colors.calendar[level];
                cell.setTag(color);
                cell.setBackground(fill(color, false));
                if (date.after(today)) {
                    // Future days are dimmed, can't be selected and aren't counted.
                    cell.setAlpha(0.4f);
                } else {
                    cell.setContentDescription(displayFormat.format(date.getTime()) + " · ответов: " + answers);
                    cell.setFocusable(true);
                    cell.setOnClickListener(this::select);
                    if (answers > 0) {
                        active++;
                        total += answers;
                        // Cells are visited row by row, not in date order, so the latest active
                        // day is found by comparing day-of-year. The second half overwrites the
                        // first because its days are later.
                        if (date.get(Calendar.DAY_OF_YEAR) > lastDay) {
                            lastActive = cell;
                            lastDay = date.get(Calendar.DAY_OF_YEAR);
                        }
                    }
                    // The day-of-year alone would also match in other years, so the year is
                    // checked too.
                    if (date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
                            && year == today.get(Calendar.YEAR)) todayCell = cell;
                }
                date.add(Calendar.DAY_OF_MONTH, 7);
            }
        }
    }
}

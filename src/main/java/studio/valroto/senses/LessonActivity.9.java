/*
 * Builds this activity's screens in code: the side-menu drawer, the rows for review settings, the
 * data for the course level guide, and the "already known" button on lesson cards. The drawer is a
 * separate Dialog window. It reads the shared palette `colors`, the current `screen` id and the
 * account, and its items hand a screen id to `drawerNav`. A theme switch swaps `colors` through
 * `applyAppearance`, redraws the main page through `redrawForTheme`, and rebuilds the drawer's
 * contents in place. The known-word button flags a word and then rebuilds the daily queue from
 * `cards`, `schedules` and `dueTimes`. `feedback`, `account`, `prefs` and `colors` must be set
 * before `openDrawer` runs.
 */
package studio.valroto.senses;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonActivity extends Activity {
    private FoxAccount account;
    private StudyTools study;
    /**
     * The full card list, handed with `schedules` and `dueTimes` to `dailyWork.prepare` whenever
     * the queue is rebuilt.
     */
    private final List<JSONObject> cards = new ArrayList<>();
    /**
     * Maps each word to its cards. `isNewWord` loops over the entry directly, so every word passed
     * to it needs an entry here.
     */
    private final Map<String, List<JSONObject>> byWord = new HashMap<>();
    private final Map<String, CardSchedule> schedules = new HashMap<>();
    // Due times per card, passed to the daily planner.
    private final Map<String, Long> dueTimes = new HashMap<>();
    private LinearLayout page;

    /**
     * Id of the screen now shown. `drawerItem` compares it with each item id to mark the active
     * entry.
     */
    private String screen = "home";
    private SharedPreferences prefs;
    /**
     * Calendar year saved by `switchTheme` just before a redraw.
     */
    private int restoredStatsYear;

    /**
     * Id of the card currently being practised. The known-word button ignores clicks from any card
     * whose id differs.
     */
    private String practiceId = "";

    Typeface regular;
    Typeface semibold;
    FoxPalette colors;
    private LessonPlan dailyWork;
    private ActivityCalendar activityCalendar;
    final AdaptiveLanguage language = new AdaptiveLanguage(this);
    /**
     * Word list where index + 1 is the word's rank, as `courseInfo` computes it with `indexOf`.
     */
    final List<String> wordRows = new ArrayList<>();
    
    /**
     * Parallel to `wordRows`: rank r has its translation at index r - 1.
     */
    private final List<String> wordTranslations = new ArrayList<>();
    private FoxFeedback feedback;
    /**
     * Run after the palette is replaced so the main page is rebuilt in the new colours.
     */
    private Runnable redrawForTheme = this::draw;
    /**
     * The last drawer dialog. It is kept so a second open is ignored and click handlers can
     * dismiss it.
     */
    private Dialog drawer;

    void openDrawer() {
        // Returning early while a drawer is showing keeps two menus from stacking.
        if (drawer != null && drawer.isShowing()) return;
        feedback.sound(R.raw.fx_tap);
        drawer = new Dialog(this);
        drawer.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = column();
        panel.setBackgroundColor(colors.canvas);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(18), dp(16), dp(12), dp(10));
        panel.addView(top, -1, -2);
        top.setClipToPadding(false);
        ImageView drawerFox = addBrandFox(top, 0);
        TextView drawerName = addBrandName(top);
        drawerName.setSingleLine(true);
        drawerName.setEllipsize(TextUtils.TruncateAt.END);
        drawerName.setLayoutParams(new LinearLayout.LayoutParams(
            0,
            -2,
            1));
        DrawerThemeSwitch themeSwitch = new DrawerThemeSwitch(this);
        LinearLayout.LayoutParams themeParams = new LinearLayout.LayoutParams(dp(64), dp(44));
        themeParams.setMarginEnd(dp(4));
        top.addView(themeSwitch, themeParams);
        // The name's ink bounds are measured once here. The layout listener then uses their
        // centre, relative to the baseline, to line the text up with the theme switch.
        Rect nameBounds = new Rect();
        String nameText = drawerName.getText().toString();
        drawerName.getPaint().getTextBounds(nameText, 0, nameText.length(), nameBounds);
        top.addOnLayoutChangeListener((view, left, topPosition, right, bottom, oldLeft,
                oldTop, oldRight, oldBottom) -> {
            // Target y for the name's baseline: the switch's vertical centre minus the ink centre.
            // For example, with the switch at top 0 and height 44 (centre 22) and an ink centre of
            // -8, the target is 30. The next line shifts the baseline to that point.
            int target = Math.round(
                themeSwitch.getTop() + themeSwitch.getHeight() / 2f - nameBounds.exactCenterY());
            drawerName.setTranslationY(target - drawerName.getTop() - drawerName.getBaseline());
            // The fox has no baseline; align its visible art box to the title center.
            drawerFox.setTranslationY(target - drawerFox.getTop()
                - Math.round(drawerFox.getHeight() * 96f / 120f));
        });

        ImageButton close = drawerControl(
            R.drawable.ic_word_close,
            "Закрыть меню");
        top.addView(close, dp(44), dp(44));
        close.setOnClickListener(v -> drawer.dismiss());

        LinearLayout accountRow = new LinearLayout(this);
        accountRow.setGravity(Gravity.CENTER_VERTICAL);
        accountRow.setClipToOutline(true);
        LinearLayout.LayoutParams accountRowParams = new LinearLayout.LayoutParams(-1, -2);
        accountRowParams.setMargins(dp(14), 0, dp(14), dp(6));
        panel.addView(accountRow, accountRowParams);
        fillDrawerAccount(accountRow);

        ScrollView drawerScroll = new ScrollView(this);
        // Zero height with weight 1 lets the scroll area take whatever height remains below the
        // header and account row.
        panel.addView(drawerScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout dNav = column();
        dNav.setPadding(dp(14), 0, dp(14), dp(16));
        drawerScroll.addView(dNav);
        // Replaces the soft background from `styleDrawerControl` with a transparent ripple, so the
        // close icon sits flat on the header.
        close.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x20888888),
            bg(Color.TRANSPARENT, 22), null));
        close.setColorFilter(colors.muted);

        fillDrawer(dNav);

        drawer.setContentView(panel);
        drawer.setCanceledOnTouchOutside(true);
        Window w = drawer.getWindow();
        w.setBackgroundDrawable(new ColorDrawable(colors.canvas));
        w.setGravity(Gravity.TOP | Gravity.LEFT);
        // Window animation is used only when `feedback.motion()` allows it; 0 means none.
        w.setWindowAnimations(
            feedback.motion()
                ? R.style.FoxDrawer : 0);
        w.setDimAmount(0.32f);
        // The width is the smaller of 320dp and 86% of the screen. For a 1080px screen at density
        // 3 that is min(960, 928) = 928px, and the height fills the screen.
        w.setLayout(Math.min(dp(320),
            (int) (getResources().getDisplayMetrics().widthPixels * 0.86f)),
            -1);
        drawer.show();
        language.watch(w.getDecorView());

        // The drawer's views were built with the old palette, so after `switchTheme` its chrome is
        // recoloured and both lists are rebuilt. The scroll offset is read before `removeAllViews`
        // and restored after layout through `post`.
        themeSwitch.setOnCheckedChangeListener((view, checked) -> {
            switchTheme(checked);
            // The drawer is a separate window; recolour its chrome in place.
            panel.setBackgroundColor(colors.canvas);
            drawerName.setTextColor(colors.ink);
            close.setColorFilter(colors.muted);
            accountRow.removeAllViews();
            fillDrawerAccount(accountRow);
            w.setBackgroundDrawable(new ColorDrawable(colors.canvas));
            int scrollY = drawerScroll.getScrollY();
            dNav.removeAllViews();
            fillDrawer(dNav);
            if (scrollY > 0) drawerScroll.post(() -> drawerScroll.scrollTo(0, scrollY));
        });
    }


    /**
     * Fills a row that can be emptied and refilled on theme change, so every view and colour is
     * created again each call. An empty email shows the guest label.
     */
    private void fillDrawerAccount(LinearLayout accountRow) {
        accountRow.setBackground(bg(colors.surface, 14));
        String accountText = account.email();
        TextView email = text(accountRow,
            accountText.isEmpty() ? "Гостевой профиль" : accountText, 14, colors.ink, false);
        email.setSingleLine(true);
        email.setEllipsize(TextUtils.TruncateAt.END);
        email.setGravity(Gravity.CENTER_VERTICAL);
        email.setMinHeight(dp(48));
        email.setPadding(dp(13), dp(5), dp(8), dp(5));
        email.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        // `mutate` keeps the tint from leaking into other users of the same drawable.
        Drawable header = getDrawable(R.drawable.ic_profile).mutate();
        header.setTint(colors.muted);
        header.setBounds(0, 0, dp(19), dp(19));
        email.setCompoundDrawablesRelative(header, null, null, null);
        email.setCompoundDrawablePadding(dp(10));
        email.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x20888888),
            bg(Color.TRANSPARENT, 0), null));
        email.setFocusable(true);
        email.setContentDescription("Открыть профиль · " + email.getText());
        // Dismisses first, then navigates, the same order used by the drawer items.
        email.setOnClickListener(v -> {
            drawer.dismiss();
            drawerNav("profile");
        });

        View divider = new View(this);
        divider.setBackgroundColor(colors.edge);
        accountRow.addView(divider, dp(1), dp(20));
        // Tapping the streak flame leads to the progress screen.
        StreakFlame streak = new StreakFlame(this, prefs, false);
        streak.setOnClickListener(v -> {
            drawer.dismiss();
            drawerNav("progress");
        });
        accountRow.addView(streak, dp(48), dp(48));
    }

    /**
     * Item order here is the menu order. Each id is both the target of `drawerNav` and the value
     * compared with `screen`.
     */
    private void fillDrawer(LinearLayout dNav) {
        drawerGroup(dNav, "Обучение");
        drawerItem(dNav, "Урок", "home", R.drawable.ic_lesson);
        drawerItem(dNav, "Разговорная практика", "speaking",
            R.drawable.ic_pronunciation);
        drawerItem(dNav, "Спеллинг", "spelling", R.drawable.ic_spelling_ear);
        drawerItem(dNav, "Частотный словарь", "topwords", R.drawable.ic_book);
        drawerItem(dNav, "Список правил", "rules", R.drawable.ic_rules);
        drawerItem(dNav, "Статистика", "progress", R.drawable.ic_progress);
        drawerItem(dNav, "Сериалы, фильмы и книги", "media", R.drawable.ic_media);
        space(dNav, 12);
        line(dNav);
        space(dNav, 4);

        drawerGroup(dNav, "Настройки");
        drawerItem(dNav, "Повторения", "limits", R.drawable.ic_plan);
        drawerItem(dNav, "Звук", "sound", R.drawable.ic_pronunciation);
        drawerItem(dNav, "Профиль", "profile", R.drawable.ic_profile);
    }

    private ImageButton drawerControl(int icon, String description) {
        ImageButton control = new ImageButton(this);
        control.setImageResource(icon);
        control.setScaleType(ImageView.ScaleType.CENTER);
        control.setContentDescription(description);
        styleDrawerControl(control);
        return control;
    }

    /**
     * Ink-tinted icon over a rounded soft background with a grey ripple.
     */
    private void styleDrawerControl(ImageButton control) {
        control.setColorFilter(colors.ink);
        control.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x20888888),
            bg(colors.soft, 24), null));
    }

    /**
     * Saves the choice under "dark" in the "appearance" preferences, then replaces the shared
     * palette that every later view build reads.
     */
    private void applyAppearance(boolean darkTheme) {
        getSharedPreferences("appearance", MODE_PRIVATE).edit().putBoolean("dark", darkTheme).apply();
        colors = new FoxPalette(darkTheme);
        colors.apply(this);
    }

    /**
     * The order matters: words and the calendar year are saved, and the old scroll offset is read
     * from the page's last child, all before `redrawForTheme` replaces that child.
     */
    private void switchTheme(boolean dark) {
        // draw() replaces the scroll surface; carry the scroll position over to the new one.
        rememberWords();
        if (activityCalendar != null) restoredStatsYear = activityCalendar.year();
        View old = page.getChildAt(page.getChildCount() - 1);
        int top = old instanceof ScrollView ? old.getScrollY() : 0;
        applyAppearance(dark);
        redrawForTheme.run();
        View current = page.getChildAt(page.getChildCount() - 1);
        // The offset is applied through `post` because the new ScrollView has no laid-out content
        // yet to scroll.
        if (top > 0 && current instanceof ScrollView) {
            current.post(() -> ((ScrollView) current).scrollTo(0, top));
        }
    }

    private void drawerGroup(LinearLayout parent, String title) {
        TextView header = text(parent, title, 12, colors.muted, true);
        header.setPadding(dp(12), dp(12), dp(12), dp(6));
        // Heading semantics exist only on API 28 and up.
        if (Build.VERSION.SDK_INT >= 28) header.setAccessibilityHeading(true);
    }

    private void drawerItem(
        LinearLayout parent,
        String title,
        String id,
        int icon
    ) {
        boolean active = screen.equals(id);
        TextView item = text(parent, title, 16, colors.ink,
            active || id.equals("home"));
        if (id.equals("speaking")) {
            SpannableString beta = new SpannableString(title + " (beta)");
            // The style starts at title length + 1, skipping the space, so only "(beta)" is
            // styled. For "Разговорная практика" (length 20) the spans cover 21 to 27.
            int suffix = title.length() + 1;
            beta.setSpan(new RelativeSizeSpan(0.69f), suffix, beta.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Keeps the muted colour's RGB and forces alpha to 0xB0.
            beta.setSpan(new ForegroundColorSpan(0xB0000000 | (colors.muted & 0xFFFFFF)),
                suffix, beta.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setText(beta);
        }
        item.setSelected(active);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setMinHeight(dp(48));
        item.setPadding(dp(12), dp(6), dp(12), dp(6));
        item.setCompoundDrawablePadding(dp(13));
        Drawable symbol = getDrawable(icon).mutate();
        symbol.setBounds(0, 0, dp(21), dp(21));
        symbol.setTint(active ? colors.accent : colors.muted);
        // Only the active item gets the small accent dot, placed at the end of the text.
        GradientDrawable marker = active ? bg(colors.accent, 4) : null;
        if (marker != null) marker.setBounds(0, 0, dp(6), dp(6));
        item.setCompoundDrawablesRelative(symbol, null, marker, null);
        item.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x18000000),
            bg(active ? colors.warm : colors.canvas, 11), null));
        item.setFocusable(true);
        item.setOnClickListener(v -> {
            drawer.dismiss();
            drawerNav(id);
        });
    }

    /**
     * Numeric single-line field prefilled with `value`. All of its text is selected on focus so
     * typing replaces it.
     */
    private EditText limitField(LinearLayout parent, String label, int value) {
        EditText field = new EditText(this);
        field.setTypeface(regular);
        field.setSingleLine();
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setContentDescription(label);
        field.setText(String.valueOf(value));
        reviewSettingRow(parent, label, null, field);
        field.setSelectAllOnFocus(true);
        return field;
    }

    private void reviewSettingRow(
        LinearLayout parent,
        String title,
        String help,
        TextView control
    ) {
        // One row: the label with optional help on the left, the value control on the right.
        LinearLayout row = new LinearLayout(this);
        // The label is tied to the control by a fresh view id, so accessibility reads the label
        // for the field.
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(3), 0, dp(3));
        parent.addView(row, -1, -2);
        LinearLayout group = column();
        group.setPadding(0, 0, dp(12), 0);
        row.addView(group, new LinearLayout.LayoutParams(0, -2, 1));
        TextView label = text(group, title, 15, colors.ink, true);
        label.setPadding(0, 0, 0, 0);
        if (help != null) text(group, help, 13, colors.muted, false).setPadding(0, dp(3), 0, 0);
        control.setId(View.generateViewId());
        label.setLabelFor(control.getId());
        control.setTypeface(semibold);
        control.setTextSize(16);
        control.setTextColor(colors.ink);
        control.setGravity(Gravity.CENTER);
        control.setMinHeight(dp(46));
        control.setPadding(dp(6), dp(5), dp(6), dp(5));
        GradientDrawable resting = bg(colors.canvas, 10);
        resting.setStroke(dp(1), colors.edge);
        GradientDrawable focused = bg(colors.canvas, 10);
        focused.setStroke(dp(2), colors.accent);
        // Focused and pressed states get a 2dp accent border, and every other state gets a 1dp
        // edge border. The empty state set must come last because it matches everything.
        StateListDrawable fieldBackground = new StateListDrawable();
        fieldBackground.addState(new int[] { android.R.attr.state_focused }, focused);
        fieldBackground.addState(new int[] { android.R.attr.state_pressed }, focused);
        fieldBackground.addState(new int[0], resting);
        // Removing the state animator and tint list lets the custom background show as drawn.
        control.setStateListAnimator(null);
        control.setBackgroundTintList(null);
        control.setBackground(fieldBackground);
        // The control is at least 104dp wide, or wider if "00:00" in its font plus 16dp needs more
        // room.
        int width = Math.max(dp(104), (int) Math.ceil(control.getPaint().measureText("00:00")) + dp(16));
        row.addView(control, width, -2);
    }

    /**
     * Returns a value of zero or more, or -1 after marking the field with an error and focusing
     * it. Empty text and numbers beyond int range both throw and end here. Callers must treat -1
     * as invalid.
     */
    private int readLimit(EditText field) {
        try {
            int value = Integer.parseInt(field.getText().toString());
            if (value >= 0) return value;
        } catch (NumberFormatException ignored) {}
        field.setError("Введите целое число от 0 до 2147483647");
        field.requestFocus();
        return -1;
    }

    /**
     * Splits seconds into minutes and seconds, without rolling over into hours. For example, 125
     * gives "02:05" and 3600 gives "60:00".
     */
    private String clockLabel(int seconds) {
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    GrammarCourse course;

    void courseInfo(boolean completedPicker) {
        // -1 is passed when no level index is given.
        courseInfo(completedPicker, -1);
    }

    /**
     * When `completedPicker` is false, builds the level guide data: per-level sample word pairs,
     * the total word count, and known and hidden counts per level. Each level's `vocabulary.words`
     * array must be present.
     */
    void courseInfo(boolean completedPicker, int browseIndex) {
        JSONObject choice = null;
        if (!completedPicker) {
            choice = new JSONObject();
            JSONArray samples = new JSONArray();
            int previousGoal = 0;
            for (int index = 0; index < course.levels.length(); index++) {
                JSONObject level = course.levels.optJSONObject(index);
                JSONArray words = level.optJSONObject("vocabulary").optJSONArray("words");
                JSONArray rows = new JSONArray();
                for (int word = 0; word < words.length(); word++) {
                    String english = words.optString(word);
                    int rank = wordRows.indexOf(english) + 1;
                    // A word belongs to a level only when its rank falls within (previous goal,
                    // this goal]. With goals 500 and 1000, rank 700 joins only the second level. A
                    // word missing from `wordRows` gets rank 0 and is never included.
                    if (visibleWord(english) && rank > previousGoal && rank <= level.optInt("goal")) {
                        rows.put(new JSONArray().put(english).put(wordTranslations.get(rank - 1)));
                    }
                }
                samples.put(rows);
                previousGoal = level.optInt("goal");
            }
            try {
                choice.put("total", wordRows.size());
                choice.put("known", new JSONArray(knownWordsByLevel()));
                choice.put("hidden", new JSONArray(hiddenWordsByLevel()));
                choice.put("samples", samples);
            } catch (JSONException error) { throw new IllegalStateException(error); }
        }
        LevelGuideDialog.show(this, course, browseIndex, choice);
    }

    void openRule(int index) {
        // Returns silently when `accessibleItem` refuses the rule's id.
        if (!accessibleItem(course.ruleIds.get(index))) return;
        new RuleReader(this, course.rules.get(index)).open();
    }

    /**
     * True only when every card of the word has phase 0. A word with an empty card list also
     * counts as new.
     */
    private boolean isNewWord(String english) {
        for (JSONObject known : byWord.get(english)) {
            if (schedule(id(known)).phase != 0) return false;
        }
        return true;
    }

    /**
     * Adds, in its own weighted slot of the action row, a button that flags the card's word with
     * value 2 and rebuilds the queue.
     */
    private void addKnownWordButton(LinearLayout actions, JSONObject card) {
        // Marks the word as already known (flag 2) straight from the lesson card.
        String word = card.optString("word");
        Button known = new Button(this);
        known.setText("Уже знаю");
        known.setAllCaps(false);
        known.setTypeface(semibold);
        known.setTextSize(13);
        known.setTextColor(colors.blue);
        known.setMinHeight(dp(44));
        known.setMinWidth(0);
        known.setContentDescription("Уже знаю слово " + word);
        known.setGravity(Gravity.CENTER);
        Drawable marker = getDrawable(R.drawable.word_flag).mutate();
        marker.setTint(colors.blue);
        marker.setBounds(0, 0, dp(16), dp(16));
        known.setCompoundDrawablesRelative(marker, null, null, null);
        known.setCompoundDrawablePadding(dp(4));
        known.setPadding(dp(8), 0, dp(8), 0);
        known.setStateListAnimator(null);
        known.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x183070BD),
            bg(colors.pick(0xFFEFF4FA, 0xFF273646), 22), null));
        // A weighted row slot centres the button within its share of the row.
        FrameLayout slot = new FrameLayout(this);
        LinearLayout.LayoutParams slotParams = new LinearLayout.LayoutParams(0, -2, 1);
        slotParams.setMarginStart(dp(4));
        slotParams.setMarginEnd(dp(4));
        actions.addView(slot, slotParams);
        slot.addView(known, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        known.setOnClickListener(view -> {
            // Clicks from a card other than the one being practised do nothing.
            if (!id(card).equals(practiceId)) return;
            // Stop the lesson audio before the queue is rebuilt.
            clearLessonAudio();
            dailyWork.clock("", false);
            setFlag(word, 2);
            long at = System.currentTimeMillis();
            // The queue is prepared again at the current time. A non-null result redraws the page.
            // Otherwise the page's last child is frozen so its buttons can't act on a queue that
            // has moved on.
            if (dailyWork.prepare(at, new ReviewLimits(prefs, at), cards, schedules, dueTimes) != null) draw();
            else freezeLessonCard(page.getChildAt(page.getChildCount() - 1));
            // The hint is shown once, and only if the flag actually reads back as 2.
            if (flag(word) == 2 && !prefs.getBoolean("knownWordHintSeen", false)) {
                prefs.edit().putBoolean("knownWordHintSeen", true).apply();
                study.showHint("Чтобы вернуть слово в уроки, нажмите на точку рядом с ним в частотном словаре.");
            }
        });
    }

    /** Disables every clickable view in the given lesson card, recursively. */
    private void freezeLessonCard(View view) {
        // Only views that take clicks or long clicks are disabled, but the walk still descends
        // into every group.
        if (view.isClickable() || view.isLongClickable()) view.setEnabled(false);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int child = 0; child < group.getChildCount(); child++) {
                freezeLessonCard(group.getChildAt(child));
            }
        }
    }

}

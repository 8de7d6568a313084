/*
 * Builds several lesson screens in code: the answer card shown after a word prompt, the
 * end-of-lesson summary with its fact boxes, and the sound settings page. Every view is created in
 * code and added either to a parent passed in or to the shared body layout, so the order of calls
 * is the order on screen. Shared preferences decide parts of the layout, such as whether the
 * sentence editor appears and when the day resets, and also hold the sound settings values. The
 * finish screen combines today's WordHistory summary with the daily flashcard counters, and uses
 * wordStatistics and statisticsInfo to choose its facts.
 */
package studio.valroto.senses;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LessonActivity extends Activity {
    FoxPalette colors;
    Typeface semibold;

    private SharedPreferences prefs;
    private LinearLayout body;
    private WordHistory wordHistory;
    private StudyTools study;
    private FoxFeedback feedback;
    private TopWordsView topWords;
    /**
     * Built while the activity's fields are initialised, with the activity itself as argument, so
     * it exists before any lifecycle method runs.
     */
    final AdaptiveLanguage language = new AdaptiveLanguage(this);
    /**
     * Values are tab-separated records; finishLesson parses fields 6 and 7 of each record as
     * longs, so a record needs at least eight fields.
     */
    private final Map<String, String> wordStatistics = new HashMap<>();
    /**
     * Keyed by word; the sound settings preview button plays only when an entry exists for the key
     * it checks.
     */
    private final Map<String, String> recordings = new HashMap<>();
    /**
     * finishLesson calls optJSONArray on this directly when it builds facts, so it must be set
     * before a lesson with answers finishes.
     */
    private JSONObject statisticsInfo;

    /**
     * The card is at most 540 dp wide and leaves 18 dp on each side of the screen, so a 360 dp
     * wide screen gives 324. Screens up to 640 dp tall count as compact, which shrinks padding,
     * the meaning font size and the preview card.
     */
    private void wordAnswer(LinearLayout parent, JSONObject state, String prompt) {
        int screenWidth = getResources().getConfiguration().screenWidthDp;
        int dialogWidth = Math.min(540, screenWidth - 36);
        boolean compactHeight = getResources().getConfiguration().screenHeightDp <= 640;
        LinearLayout dialog = column();
        LinearLayout.LayoutParams dialogParams = new LinearLayout.LayoutParams(dp(dialogWidth), -2);
        dialogParams.gravity = Gravity.CENTER_HORIZONTAL;
        dialog.setPadding(0, dp(compactHeight ? 18 : 22), 0, dp(10));
        parent.addView(dialog, dialogParams);
        LinearLayout options = column();
        GradientDrawable optionsBackground = bg(colors.surface, 20);
        optionsBackground.setStroke(dp(1), colors.edge);
        options.setBackground(optionsBackground);
        // The bottom padding drops to 3 dp when sentences are on, because a spacer, a divider and
        // the sentence editor follow inside the same box.
        options.setPadding(dp(14), dp(compactHeight ? 10 : 14), dp(14), dp(prefs.getBoolean("lessonSentences", true) ? 3 : (compactHeight ? 10 : 14)));
        dialog.addView(options, -1, -2);
        boolean stacked;
        {
            LinearLayout meaning = new LinearLayout(this);
            meaning.setGravity(Gravity.CENTER);
            options.addView(meaning, -1, -2);
            // Subtracts the 14 dp side padding of the options box. With a 324 dp dialog the
            // content is 296, 42% of that is 124, and the card gets 124, or 108 when height is
            // compact, because it is kept between 90 and the cap.
            int content = dialogWidth - 28;
            int cardWidth = Math.min(compactHeight ? 108 : 164, Math.max(90, content * 42 / 100));
            LinearLayout words = column();
            words.setGravity(Gravity.CENTER);
            words.setPadding(0, dp(8), 0, dp(8));
            String answer = state.optString("meaning");
            TextView meaningView = text(words, answer, compactHeight ? 30 : 34, colors.ink, true);
            AdaptiveLanguage.keepOriginal(meaningView);
            meaningView.setIncludeFontPadding(false);
            meaningView.setGravity(Gravity.CENTER);
            meaningView.setPadding(0, 0, 0, 0);
            TextView wordView = text(words, prompt, 15, colors.muted, false);
            wordView.setIncludeFontPadding(false);
            wordView.setGravity(Gravity.CENTER);
            wordView.setPadding(0, dp(6), 0, 0);
            // Stack the preview above the text when the widest word doesn't fit beside it.
            float textWidth = wordView.getPaint().measureText(prompt);
            // Each whitespace-separated part of the meaning is measured on its own, since the
            // meaning can wrap between words and only its widest single word has to fit beside the
            // card.
            for (String part : answer.split("\\s+")) textWidth = Math.max(textWidth, meaningView.getPaint().measureText(part));
            // Both sides are in pixels, because measureText returns pixels. With content 296 and
            // card 124 the text column has 160 dp after the 12 dp gap, and anything wider stacks.
            stacked = textWidth > dp(content - cardWidth - 12);
            meaning.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            // The preview is added before the words, so it sits on the left in a row or on top
            // when stacked.
            study.preview(meaning, id(state), state.optString("word"), cardWidth, stacked);
            // When stacked the words take the full width; otherwise a zero width with weight 1
            // fills whatever the card leaves.
            meaning.addView(words, stacked ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -2, 1));
        }
        if (state.has("answer")) text(options, state.optString("answer"), 14, colors.muted, false).setGravity(Gravity.CENTER);
        if (prefs.getBoolean("lessonSentences", true)) {
            space(options, compactHeight ? 8 : 12);
            line(options);
            sentenceEditor(options, state);
        }
        FoxFeedback.enter(options, 0, 5);
    }

    /**
     * The day starts at the reset minute stored in preferences, 240 by default. If the database
     * throws, the summary stays empty and historyReady records the failure, so the screen still
     * renders.
     */
    private void finishLesson(LinearLayout parent, boolean repeatable) {
        long now = System.currentTimeMillis();
        Calendar start = ReviewLimits.dayStart(now, prefs.getInt("resetMinute", 240));
        WordHistory.Summary summary = new WordHistory.Summary();
        boolean historyReady = true;
        try {
            summary = wordHistory.summary(start.getTimeInMillis(), now);
        } catch (SQLiteException ignored) {
            historyReady = false;
        }
        String dayKey = dayKey(start.getTime());
        // Flashcard work is counted from the per-day recall and again counters. answers takes the
        // larger of this and the history count: 12 history answers against counters of 5 and 9
        // gives 14.
        int flashcards = prefs.getInt("recall." + dayKey, 0) + prefs.getInt("again." + dayKey, 0);
        int answers = Math.max(summary.answers, flashcards);

        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.fox_mark);
        mark.setBackground(bg(colors.warm, 48));
        mark.setPadding(dp(7), dp(7), dp(7), dp(7));
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(80), dp(80));
        markParams.gravity = Gravity.CENTER;
        parent.addView(mark, markParams);
        // The greeting runs only when something was answered today.
        if (answers > 0) feedback.greet(mark);

        space(parent, 7);
        text(parent, answers > 0 ? "Урок завершён!" : "На сегодня всё", 29,
                colors.ink, true).setGravity(Gravity.CENTER);
        int newWords = summary.learned.size();
        // The message is chosen in priority order: history unavailable, then no answers, then
        // answers without new words, then both the new-word and answer counts.
        String result = !historyReady
                ? "История урока сейчас недоступна."
                : answers == 0
                ? "Сегодня пока нет записанных ответов."
                : newWords == 0 ? "Отличная работа! Ответов за сегодня · " + answers
                : "Поздравляем!\nНовых слов\u00a0·\u00a0" + newWords
                + "   Ответов\u00a0·\u00a0" + answers;
        text(parent, result, 15, colors.muted, false).setGravity(Gravity.CENTER);
        if (summary.rules > 0)
            text(parent, "Освоено правил · " + summary.rules, 15,
                    colors.ink, true).setGravity(Gravity.CENTER);
        if (newWords > 0) {
            // At most four learned words are listed, in the summary's iteration order, with the
            // rest shown as a count: six new words show four and "+2".
            String words = TextUtils.join(" · ", new ArrayList<>(summary.learned)
                    .subList(0, Math.min(newWords, 4)));
            text(parent, words + (newWords > 4 ? "   +" + (newWords - 4) : ""), 14,
                    colors.ink, false).setGravity(Gravity.CENTER);
        }
        // Facts need both answers and a readable history, since they are computed from the
        // summary.
        if (answers > 0 && historyReady) {
            long wordVisits = 0;
            long bookVisits = 0;
            // Learned words with no statistics record are skipped. The rest add their field 6 to
            // wordVisits and field 7 to bookVisits.
            for (String word : summary.learned) {
                String item = wordStatistics.get(word);
                if (item == null) continue;
                String[] data = item.split("\t");
                wordVisits += Long.parseLong(data[6]);
                bookVisits += Long.parseLong(data[7]);
            }
            List<FinishFacts> facts = FinishFacts.candidates(
                    FinishFacts.catalog(this), summary, answers, wordVisits, bookVisits,
                    statisticsInfo.optJSONArray("genreTotals"));
            // The seed joins the day start, the answer count and the last answer, so it changes
            // whenever any of them changes.
            String seed = start.getTimeInMillis() + "." + answers + "." + summary.lastAnswer;
            List<FinishFacts> selected = FinishFacts.select(facts, seed, prefs);
            space(parent, 5);
            boolean readableFact = false;
            for (int index = 0; index < selected.size(); index++) {
                FinishFacts fact = selected.get(index);
                // Each fact box starts 65 ms after the previous one, at 20, 85, 150 and so on.
                finishFact(parent, fact, 20 + index * 65);
                // Any fact outside the practice group turns on the link that explains the forecast
                // below the facts.
                readableFact |= !fact.group.equals("practice");
            }
            if (readableFact) {
                TextView sample = text(parent, "Как посчитан прогноз?", 14, colors.ink, true);
                // A 44 dp minimum height gives the text link a usable touch target.
                sample.setMinHeight(dp(44));
                sample.setGravity(Gravity.CENTER_VERTICAL);
                sample.setFocusable(true);
                sample.setOnClickListener(v -> language.alert().setTitle("Как посчитан прогноз?")
                        .setMessage("Берём слова, которые сегодня впервые перешли на повторение с интервалом от одного дня. По их частоте в прозе или разговорной речи оцениваем, сколько раз вы сможете их узнать. Повторные встречи тоже считаются. Если на 20 страницах или за серию ожидается меньше 10 встреч, берём роман на 800 страниц или сезон из 10 серий. При необходимости добавляем по целому роману или сезону, пока оценка не достигнет 10. В расчёте 250 слов на страницу и 3 000 слов на серию. В конкретной книге или сериале частота зависит от темы.")
                        .setPositiveButton("Закрыть", null).show());
            }
        }

        if (repeatable) {
            space(parent, 14);
            button(parent, "Настройки повторений", colors.soft,
                    () -> nav("limits"));
        }
    }

    /**
     * The template must contain {result}. Its index is taken before replacement, so the bold span
     * starts exactly where the value is inserted. Only the first occurrence is bolded, although
     * replace fills every occurrence. Without the placeholder slot is -1 and setSpan throws.
     */
    private void finishFact(LinearLayout parent, FinishFacts fact, int delay) {
        LinearLayout box = column();
        GradientDrawable boxBg = bg(colors.canvas, 17);
        boxBg.setStroke(dp(1), colors.edge);
        box.setBackground(boxBg);
        box.setPadding(dp(15), dp(8), dp(15), dp(8));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(9);
        parent.addView(box, params);
        text(box, fact.title, 16, colors.ink, true);
        int slot = fact.template.indexOf("{result}");
        SpannableString message = new SpannableString(fact.template.replace("{result}", fact.value));
        message.setSpan(new StyleSpan(Typeface.BOLD), slot,
                slot + fact.value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Created empty and then given the spannable, so the bold span reaches the view intact.
        TextView result = text(box, "", 17, colors.ink, false);
        result.setText(message);
        result.setLineSpacing(dp(2), 1);
        FoxFeedback.enter(box, delay, 8);
    }

    /**
     * Does nothing until the top words view exists. Otherwise it saves the current place, sets the
     * pause flag in preferences and moves to the pause screen.
     */
    void pauseSelection() {
        if (topWords == null) return;
        topWords.savePlace();
        prefs.edit().putBoolean("setupPaused216", true).apply();
        nav("setupPause");
    }

    /**
     * Each panel is appended to body right away, so panels appear in the order they are created.
     */
    private LinearLayout settingsPanel() {
        LinearLayout panel = column();
        GradientDrawable background = bg(colors.surface, 20);
        background.setStroke(dp(1), colors.edge);
        panel.setBackground(background);
        panel.setPadding(dp(14), dp(12), dp(14), dp(14));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(12);
        body.addView(panel, params);
        return panel;
    }

    /**
     * A null buttonText skips the button, and action is used only by that button, so both may be
     * null together, as the ambience panel does.
     */
    private void soundPanelHeading(LinearLayout panel, String title, String buttonText, Runnable action) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(row, -1, -2);
        TextView label = text(row, title, 18, colors.ink, true);
        label.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        if (buttonText != null) {
            ImageButton button = drawerControl(R.drawable.ic_pronunciation, buttonText);
            button.setColorFilter(colors.accent);
            button.setBackground(bg(colors.warm, 16));
            row.addView(button, dp(44), dp(44));
            button.setOnClickListener(v -> action.run());
        }
    }

    private RadioGroup settingsSegments(LinearLayout panel) {
        RadioGroup segments = new RadioGroup(this);
        segments.setOrientation(RadioGroup.HORIZONTAL);
        segments.setBackground(bg(colors.soft, 14));
        segments.setPadding(dp(3), dp(3), dp(3), dp(3));
        panel.addView(segments, -1, -2);
        return segments;
    }

    /**
     * A generated id lets the RadioGroup track which segment is checked. The empty state set
     * matches every state, so the checked background has to be added first or it would never be
     * chosen.
     */
    private void segment(RadioGroup parent, RadioButton button, String label) {
        button.setId(View.generateViewId());
        button.setText(label);
        button.setTypeface(semibold);
        button.setTextSize(14);
        button.setButtonDrawable(null);
        button.setPadding(dp(2), dp(3), dp(2), dp(3));
        button.setGravity(Gravity.CENTER);

        StateListDrawable background = new StateListDrawable();
        GradientDrawable checked = bg(colors.canvas, 11);
        checked.setStroke(dp(1), colors.edge);
        background.addState(new int[] { android.R.attr.state_checked }, checked);
        background.addState(new int[] {}, bg(Color.TRANSPARENT, 11));
        button.setBackground(background);
        // Uses the same order for text colour: accent when checked, muted in any other state.
        int[][] colorStates = new int[][] { new int[] { android.R.attr.state_checked },
                new int[] {} };
        int[] colorValues = new int[] { colors.accent, colors.muted };
        button.setTextColor(new ColorStateList(colorStates, colorValues));
        parent.addView(button, new RadioGroup.LayoutParams(0, -2, 1));
        // Every segment shares the row with weight 1, so segments split the width evenly whatever
        // their labels.
        button.setMinHeight(dp(42));
    }

    /**
     * The page is built in a fixed order on body: hero image, then pronunciation, interface sounds
     * and background panels.
     */
    private void soundSettings() {
        FrameLayout hero = new FrameLayout(this);
        hero.setBackground(bg(Color.rgb(255, 244, 232), 20));
        hero.setClipToOutline(true);
        int heroWidth = getResources().getDisplayMetrics().widthPixels
                - body.getPaddingLeft() - body.getPaddingRight();
        // The hero keeps a 320:112 shape, clamped between 92 and 155 dp. A 1000 px content width
        // gives 350 px, which is then held inside those limits at the screen's density.
        body.addView(hero, -1, Math.min(dp(155), Math.max(dp(92), heroWidth * 112 / 320)));
        ImageView heroImage = new ImageView(this);
        heroImage.setImageResource(R.drawable.speaking_day);
        heroImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        heroImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        hero.addView(heroImage, new FrameLayout.LayoutParams(-1, -1));
        TextView title = new TextView(this);
        title.setText("Звук");
        title.setTextSize(31);
        title.setTextColor(Color.rgb(57, 39, 29));
        title.setTypeface(semibold);
        title.setPadding(dp(8), 0, dp(22), dp(9));
        hero.addView(title, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END));

        LinearLayout pronunciation = settingsPanel();
        soundPanelHeading(pronunciation, "Произношение", "Послушать слово", () -> {
            // The listen button plays a sample only when a recording for "be" is loaded; otherwise
            // the tap does nothing.
            if (recordings.containsKey("be")) playPronunciation("be");
        });
        wordVoicePicker(pronunciation);
        soundSwitch(pronunciation, "Автоозвучка карточек", "autoVoice", true);
        line(pronunciation);
        volumeSlider(pronunciation, "Громкость голоса", "voiceVolume", 100, null);

        LinearLayout effects = settingsPanel();
        soundPanelHeading(effects, "Звуки интерфейса", "Послушать мелодию",
                () -> feedback.sound(R.raw.fx_finish));
        soundSwitch(effects, "Звуковые эффекты", "effects", true);
        line(effects);
        volumeSlider(effects, "Громкость эффектов", "effectVolume", 45, null);

        LinearLayout ambience = settingsPanel();
        soundPanelHeading(ambience, "Фон для занятий", null, null);
        text(ambience, "Смешивайте музыку и звуки природы. В голосовой практике и спеллинге фон на паузе.", 13,
                colors.muted, false);
        volumeSlider(ambience, "Громкость фона", "ambientVolume", 35, null);
        // Ambience.LABELS and Ambience.IDS are read by the same index, so LABELS must have an
        // entry for every id.
        for (int i = 0; i < Ambience.IDS.length; i++) {
            line(ambience);
            String category = Ambience.LABELS[i], id = Ambience.IDS[i];
            // Each sound has an on/off preference, off by default, and a level preference that
            // starts at 100. The slider receives its switch.
            Switch switcher = soundSwitch(ambience, category, "ambient." + id, false);
            switcher.setContentDescription(category);
            volumeSlider(ambience, category, "ambient.level." + id, 100, switcher);
        }
        // The credits button comes last, below every ambience row.
        button(ambience, "Звуки и авторы", colors.soft, this::showSoundCredits);
    }
}

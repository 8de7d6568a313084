/*
 * Runs the lesson screen of a spaced-repetition study flow. flashcard() asks dailyWork for today's
 * plan and uses currentCard to pick the next item. It then shows one of four things: the day
 * intro, a break screen, an end-of-lesson state, or the card with a reveal step and four grading
 * buttons. State such as practiceId, reveal, gradeSound and the schedule, due and flag maps
 * persists across redraws of page. Each screen posts a delayed draw() so it refreshes by itself
 * when work becomes due or the day resets.
 */
package studio.valroto.senses;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonActivity extends Activity {
    /**
     * Indexed by answer 0 to 3, the same index passed to CardSchedule.answer and used for
     * colors.ratings.
     */
    private static final String[] RATINGS = {"Плохо", "Трудно", "Хорошо", "Отлично"};
    Typeface regular;
    Typeface semibold;
    FoxPalette colors;

    private SharedPreferences prefs;
    private final List<JSONObject> cards = new ArrayList<>();
    /**
     * Keyed by card id, like dueTimes; flags is keyed by word, where 0 means not yet introduced
     * and 2 drops the word from the lesson.
     */
    private final Map<String, CardSchedule> schedules = new HashMap<>();
    private final Map<String, Long> dueTimes = new HashMap<>();
    private final Map<String, Integer> flags = new HashMap<>();
    /**
     * A raw sound resource queued by grading and played on the next card draw; 0 means nothing is
     * queued.
     */
    private int gradeSound;
    /**
     * Id of the card graded last, so a short-step card that was just answered sorts behind the
     * other waiting short-step cards.
     */
    private String lastGraded = "";
    private LinearLayout page;
    private String screen = "home";
    private String practiceId = "";
    private boolean reveal;
    private boolean resumed;
    private final Map<String, String> recordings = new HashMap<>();
    private String lessonWord = "";
    /**
     * Day ordinal of the intro currently on screen, or -1 when it was left, so the intro knows
     * whether it is newly shown.
     */
    private int introOnScreenDay = -1;

    private LessonPlan dailyWork;
    private FoxFeedback feedback;
    private StudyTools study;
    private LessonUndoHistory lessonUndo;

    /**
     * Scans every card and returns the one to study, filling counts for the intro and remaining
     * display. counts[0] holds capped new words plus capped rules, [1] short-step cards, [2]
     * reviews due before the next reset, and [3] capped rules. Ranks: 0 short-step due now, 1
     * phase 3, 2 rule, 3 other, 4 short-step not yet due, and 5 for that case when it was graded
     * last. Lower rank wins and ties go to the earlier due time. The card in practiceId wins
     * outright so a redraw keeps the same card.
     */
    private JSONObject currentCard(ReviewLimits limits, long now, int[] counts) {
        JSONObject preferred = null;
        JSONObject best = null;
        int bestRank = Integer.MAX_VALUE;
        long bestDue = Long.MAX_VALUE;
        int rules = 0, freshWords = 0;
        for (JSONObject candidate : cards) {
            String word = candidate.optString("word");
            if (!accessibleItem(word) || flag(word) == 2) continue;
            String id = id(candidate);
            CardSchedule state = schedule(id);
            long due = dueTime(id);
            // Zero allowance means today's limits exclude this card, so it is neither counted nor
            // chosen.
            if (allowance(candidate, state, limits) == 0) continue;
            if (state.phase == 0) {
                if (candidate.has("level")) rules++; else freshWords++;
            } else if (state.shortStep()) {
                counts[1]++;
            } else {
                // The review is counted before the due check, so counts[2] includes reviews due
                // later today even though only those due now can be picked.
                if (due < limits.nextReset) counts[2]++;
                if (due > now) continue;
            }
            if (id.equals(practiceId)) preferred = candidate;
            // Short-step cards not yet due stay eligible at rank 4 or 5, so learning continues
            // ahead of schedule when nothing else is left.
            int rank = state.shortStep() ? (due <= now ? 0 : id.equals(lastGraded) ? 5 : 4)
                    : state.phase == 3 ? 1 : candidate.has("level") ? 2 : 3;
            if (rank < bestRank || (rank == bestRank && due < bestDue)) {
                best = candidate;
                bestRank = rank;
                bestDue = due;
            }
        }
        // Example: 7 fresh words with newLeft 5 and 3 rules with rulesLeft 1 give counts[0] = 6
        // and counts[3] = 1.
        counts[0] = Math.min(freshWords, limits.newLeft) + Math.min(rules, limits.rulesLeft);
        counts[2] = Math.min(counts[2], limits.reviewsLeft);
        counts[3] = Math.min(rules, limits.rulesLeft);
        return preferred != null ? preferred : best;
    }

    /**
     * Builds the day intro; the plan passed on is new words, rules, and learning plus reviews, so
     * the example above yields plan {5, 1, …}.
     */
    private void lessonIntro(long now, ReviewLimits limits, int[] counts, boolean unfinished) {
        int day = dailyWork.ordinal(now);
        // newlyShown is true only on the first draw for a given day; later redraws on the same day
        // pass false.
        boolean newlyShown = introOnScreenDay != day;
        introOnScreenDay = day;
        // The seen day is stored only while the activity is resumed.
        if (resumed && prefs.getInt("lessonIntroSeenDay", -1) != day) prefs.edit().putInt("lessonIntroSeenDay", day).apply();
        dailyWork.pauseClock();
        clearLessonAudio();
        Locale russian = new Locale("ru", "RU");
        String rawDate = new SimpleDateFormat("EEEE, d MMMM", russian).format(new Date(dailyWork.start(now)));
        // Upper-cases just the first character of the formatted weekday and date.
        String date = rawDate.substring(0, 1).toUpperCase(russian) + rawDate.substring(1);
        int[] plan = new int[]{counts[0] - counts[3], counts[3], counts[1] + counts[2]};
        int ready = plan[0] + plan[1] + plan[2];
        boolean standard = ReviewLimits.standard(prefs);
        // The lesson counts as started once any new, rule or review slot was used, time was spent,
        // or the day was stopped.
        boolean finishable = limits.newUsed + limits.rulesUsed + limits.reviewsUsed > 0 || dailyWork.spent(now) > 0
                || dailyWork.stopped(now);
        String mode = standard ? "Обычный режим" : "Адаптивный режим";
        String summary = standard ? "До " + prefs.getInt("maxReviews", 300) + " повторов" : dailyWork.minutes() + " мин в день";
        String action = unfinished ? finishable ? "Продолжить урок" : "Начать урок"
                : ready > 0 ? "Посмотреть урок" : "Итоги дня";
        // Clears introOnScreenDay so the next intro counts as new. If the day rolled over while
        // the intro was open, it only redraws; otherwise it restarts a stopped or reminding clock.
        Runnable continueLesson = () -> {
            long current = System.currentTimeMillis();
            introOnScreenDay = -1;
            if (dailyWork.ordinal(current) != day) { draw(); return; }
            if (dailyWork.stopped(current) || dailyWork.remind(current)) dailyWork.resume(current);
            draw();
        };
        // Null in standard mode, before anything was done, when no card remains, or when already
        // stopped.
        Runnable finish = standard || !finishable || !unfinished || dailyWork.stopped(now) ? null : () -> {
            long current = System.currentTimeMillis();
            introOnScreenDay = -1;
            if (dailyWork.ordinal(current) == day) dailyWork.finish(current);
            draw();
        };
        LessonIntroView intro = new LessonIntroView(this, colors, regular, semibold, date, plan,
                finishable, mode, summary, action, continueLesson, finish, newlyShown);
        page.addView(intro, new LinearLayout.LayoutParams(-1, 0, 1));
        // Redraws at the day reset, but at least once a minute and never with a zero delay; a
        // reset 5 minutes away still waits only 60000 ms.
        intro.postDelayed(() -> { if (intro.isAttachedToWindow()) draw(); },
                Math.max(1, Math.min(60_000, limits.nextReset - now)));
    }

    /**
     * complete is true when the plan was stopped for the day, false for a time reminder;
     * practiceId and reveal are cleared so resuming starts from a card front.
     */
    private void showPlanBreak(long now, boolean complete, ReviewLimits limits) {
        dailyWork.clock("", false);
        clearLessonAudio();
        practiceId = "";
        reveal = false;
        LinearLayout box = column();
        box.setPadding(dp(22), dp(26), dp(22), dp(20));
        page.addView(box, -1, -2);
        text(box, complete ? "На сегодня всё" : "Цель по времени достигнута", 24, colors.ink, true);
        text(box, complete
                ? "Ваши ответы сохранены. Остальные карточки можно продолжить позже."
                : "Сегодня вы уже уделили ответам " + dailyWork.minutes() + " мин. Сейчас удобно закончить занятие.",
                16, colors.muted, false);
        button(box, complete ? "К статистике" : "Закончить на сегодня", 0xFFFFBD87, () -> {
            if (complete) { nav("progress"); return; }
            dailyWork.finish(System.currentTimeMillis());
            draw();
        });
        button(box, "Продолжить урок", colors.surface, () -> {
            dailyWork.resume(System.currentTimeMillis());
            draw();
        });
        // Redraws when the day resets so the break screen does not linger into the next day.
        box.postDelayed(() -> { if (box.isAttachedToWindow()) draw(); }, Math.max(1, limits.nextReset - now));
    }

    void spellingResult(boolean correct) {
        // Plays feedback only while the activity is resumed and the spelling screen is active.
        if (resumed && screen.equals("spelling")) feedback.sound(correct ? R.raw.fx_good : R.raw.fx_again);
    }

    private void flashcard() {
        long now = System.currentTimeMillis();
        ReviewLimits limits = new ReviewLimits(prefs, now);
        JSONObject plan = dailyWork.prepare(now, limits, cards, schedules, dueTimes);
        // prepare returns null while no plan exists yet; a placeholder is shown until a later
        // draw.
        if (plan == null) {
            dailyWork.clock("", false);
            text(page, "Подбираем план на сегодня…", 16, colors.muted, false);
            return;
        }
        limits.applyPlan(plan);
        int[] plannedMix = new int[4];
        JSONObject card = currentCard(limits, now, plannedMix);

        // The intro stays until the lesson is open; card != null tells it whether work is
        // unfinished.
        if (!lessonIsOpen(now)) { lessonIntro(now, limits, plannedMix, card != null); return; }
        if (dailyWork.stopped(now)) { showPlanBreak(now, true, limits); return; }

        String cardId = card == null ? "" : id(card);
        // A different card than last draw always starts from its front side.
        if (!practiceId.equals(cardId)) {
            practiceId = cardId;
            reveal = false;
        }
        if (card != null && dailyWork.remind(now)) { showPlanBreak(now, false, limits); return; }
        // The study clock runs on the current card only while the activity is resumed and has
        // window focus.
        dailyWork.clock(card != null ? id(card) : "", resumed && hasWindowFocus());
        if (card != null && flag(card.optString("word")) == 0) {
            // First time this card is shown: mark it as introduced and make it due right away.
            String word = card.optString("word");
            flags.put(word, 1);
            dueTimes.put(id(card), 0L);
            // The flag and due time are written in one editor so the undo record below is saved in
            // the same apply.
            SharedPreferences.Editor save = prefs.edit().putInt("flag." + word, 1)
                    .putLong("due." + id(card), 0L);
            JSONObject undo = lessonUndo.latest();
            // The introduction is attached only to an undo entry for a different card that has not
            // already recorded one.
            if (canUndo() && !undo.has("introduced") && !id(card).equals(undo.optString("card"))) {
                try { undo.put("introduced", id(card)).put("introducedWord", word); }
                catch (JSONException ex) { throw new IllegalStateException(ex); }
                lessonUndo.save(save);
            }
            save.apply();
        }

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout content = column();
        content.setPadding(dp(24), dp(26), dp(24), dp(20));
        scroll.addView(content);
        LinearLayout cardView = column();
        content.addView(cardView, -1, -2);
        LinearLayout answerBox = column();
        // With no card left, it finds the earliest moment any card can come back, so the screen
        // can redraw itself then.
        if (card == null) {
            clearLessonAudio();
            long wake = Long.MAX_VALUE;
            boolean later = false;
            for (JSONObject bank : cards) {
                String word = bank.optString("word");
                if (!accessibleItem(word) || flag(word) == 2) continue;
                CardSchedule state = schedule(id(bank));
                long due = dueTime(id(bank));
                boolean fresh = state.phase == 0;
                // A limit-blocked card that is already due sets later, meaning work remains but
                // today's limits hold it back.
                if (allowance(bank, state, limits) == 0) {
                    if (due <= System.currentTimeMillis()) later = true;
                    // When the matching daily limit is zero, the card cannot return at the next
                    // reset either, so it is left out of the wake time; otherwise it waits at
                    // least until nextReset.
                    boolean noDailyLimit = ReviewLimits.standard(prefs)
                            ? (fresh ? (bank.has("level") ? ReviewLimits.fixedRules(prefs)
                            : ReviewLimits.fixedNew(prefs)) : prefs.getInt("maxReviews", 300)) == 0
                            : fresh && (dailyWork.average() == 0
                            || bank.has("level") && prefs.getInt("maxRules", 1) == 0);
                    if (noDailyLimit) continue;
                    due = Math.max(due, limits.nextReset);
                }
                wake = Math.min(wake, due);
            }
            // The finish sound replaces any queued grade sound.
            if (gradeSound != 0) { feedback.sound(R.raw.fx_finish); gradeSound = 0; }
            addRemaining(cardView, plannedMix);
            finishLesson(cardView, later);
            long nextWake = Math.min(wake, limits.nextReset);
            cardView.postDelayed(() -> { if (cardView.isAttachedToWindow()) draw(); },
                    Math.max(1, nextWake - System.currentTimeMillis()));
            return;
        }
        if (gradeSound != 0) { feedback.sound(gradeSound); gradeSound = 0; }

        String word = card.optString("word");
        boolean rule = card.has("level");
        // Screens 640dp tall or less get tighter top padding and spacing.
        boolean compact = getResources().getConfiguration().screenHeightDp <= 640;
        int sidePad = dp(18);
        // Rules place the answer area in bottom actions; words add answerBox to page below the
        // scroll view so the buttons stay fixed.
        if (rule) bottomActions(content, answerBox);
        else { content.setPadding(sidePad, dp(compact ? 16 : 26), sidePad, dp(10));
            answerBox.setPadding(sidePad, 0, sidePad, dp(10)); page.addView(answerBox, -1, -2); }
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        cardView.addView(bar);
        // A new word gets a smaller marker and a known-word button in place of the remaining
        // counts.
        boolean fresh = !rule && isNewWord(word);
        int catSize = fresh ? 16 : 20;
        int catGap = fresh ? 6 : 9;
        LinearLayout cat = new LinearLayout(this);
        cat.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(cat, -2, -2);
        View dot = new View(this);
        dot.setBackground(bg(0xFFFFBD87, 2));
        cat.addView(dot, dp(catSize), dp(3));
        CardSchedule visible = schedule(id(card));
        TextView summary = text(cat, rule && visible.phase == 0 ? "Новое правило" : visible.phaseName(), 15, colors.muted, false);
        summary.setPadding(0, 0, 0, 0);
        ((LinearLayout.LayoutParams) summary.getLayoutParams()).setMarginStart(dp(catGap));
        if (fresh) addKnownWordButton(bar, card); else addRemaining(bar, plannedMix);
        if (!rule && recordings.containsKey(word)) {
            ImageButton pronounce = pronunciationButton();
            bindPronunciation(pronounce, word);
            bar.addView(pronounce, dp(44), dp(44));
        } else bar.addView(new Space(this), dp(44), 1);
        if (rule) content.setPadding(dp(20), dp(14), dp(20), dp(12));
        RuleReader ruleReader = rule && reveal ? new RuleReader(this, card) : null;
        if (ruleReader != null) ruleReader.metadata(cardView);

        // Only these two words are recapitalised for display; every other word appears as stored.
        String shown = word.equals("i") ? "I" : word.equals("american") ? "American" : word;
        space(cardView, rule ? reveal ? 8 : 36 : compact ? 10 : 16);
        String front = rule ? card.optString("title") : shown;
        // Words over 9 characters use the smaller size; "vocabulary" (10) gets 43, "apple" gets
        // 56.
        int frontSize = rule ? 26 : word.length() > 9 ? 43 : 56;
        TextView prompt = text(cardView, front, frontSize, colors.ink, true);
        prompt.setGravity(ruleReader != null ? Gravity.START : Gravity.CENTER_HORIZONTAL);
        prompt.setPadding(0, 0, 0, rule ? dp(6) : 0);
        if (!rule) prompt.setIncludeFontPadding(false);
        if (!rule) {
            TextView ipa = text(cardView, ipaFor(word), 20, colors.muted, false);
            ipa.setTypeface(Typeface.DEFAULT);
            ipa.setGravity(Gravity.CENTER_HORIZONTAL);
            ipa.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams ipaParams = new LinearLayout.LayoutParams(-2, -2);
            ipaParams.gravity = Gravity.CENTER_HORIZONTAL;
            ipa.setLayoutParams(ipaParams);
            bindIpa(ipa, word);
            ipa.setIncludeFontPadding(false);
        }
        if (card.has("practice")) {
            TextView example = text(cardView, card.optString("practice"), 18, colors.ink, false);
            example.setGravity(Gravity.CENTER);
            example.setPadding(0, dp(14), 0, 0);
        }
        if (!reveal && rule)
            FoxFeedback.enter(prompt, 0, 7);
        // Rules stop lesson audio; words set lessonWord before maybeSoundCard runs.
        if (rule) clearLessonAudio();
        else lessonWord = word;
        maybeSoundCard();
        // Once revealed, the answer and ratings are drawn directly and no show button is added.
        if (reveal) {
            if (rule) ruleReader.content(cardView); else wordAnswer(cardView, card, shown);
            ratingButtons(answerBox, card);
            return;
        }
        // Does nothing if already revealed or if practiceId has moved on. fetchPicture is
        // evaluated before reveal changes. Rules redraw the whole page, while words swap answerBox
        // contents in place and drop the content click handler.
        Runnable show = () -> {
            if (reveal || !id(card).equals(practiceId)) return;
            boolean fetchPicture = !rule && isNewWord(word) && !study.hasPictureChoice(id(card));
            feedback.sound(R.raw.fx_turn);
            reveal = true;
            if (rule) draw();
            else { content.setOnClickListener(null); content.setClickable(false);
                answerBox.removeAllViews(); wordAnswer(cardView, card, shown); ratingButtons(answerBox, card);
                if (fetchPicture) study.lessonPicture(card, cardView); }
        };
        button(answerBox, rule ? "Показать правило" : "Показать перевод", 0xFFFFBD87, show);
        ((Button) answerBox.getChildAt(0)).setMinHeight(dp(54));
        // A tap anywhere on the card reveals it, the same as the button.
        content.setOnClickListener(ignored -> show.run());
    }
    /**
     * Builds two rows of two rating buttons, each labelled with the interval its answer would
     * give. overdueDays counts whole days between the due day start and today's start, both using
     * resetMinute; Math.round absorbs a one-hour clock shift. Due 3 days ago gives 3, and due 0
     * (just introduced) gives 0. fuzz is computed once, so the preview and the graded result
     * match.
     */
    private void ratingButtons(LinearLayout row, JSONObject card) {
        long now = System.currentTimeMillis();
        long due = dueTime(practiceId);
        int resetMinute = prefs.getInt("resetMinute", 240);
        long today = ReviewLimits.dayStart(now, resetMinute).getTimeInMillis();
        int overdueDays = due <= 0 ? 0 : (int) Math.max(0,
                Math.round((today - ReviewLimits.dayStart(due, resetMinute).getTimeInMillis())
                        / 86_400_000.0));
        double fuzz = CardSchedule.spread(practiceId, due);
        for (int start = 0; start < 4; start += 2) {
            LinearLayout bubbleRow = new LinearLayout(this);
            row.addView(bubbleRow, -1, -2);
            FoxFeedback.enter(bubbleRow, start * 18, 6);
            for (int offset = 0; offset < 2; offset++) {
                int answer = start + offset;
                CardSchedule after = schedule(id(card)).answer(answer, overdueDays, fuzz);
                String title = RATINGS[answer];
                SpannableString label = new SpannableString(title + "\n" + after.label());
                // Start offset of the interval line: the title plus the newline, for example 6 for
                // a five-letter title.
                int interval = title.length() + 1;
                label.setSpan(new RelativeSizeSpan(0.78f), interval, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                label.setSpan(new ForegroundColorSpan(colors.pick(0xBE191614, 0xCFF7F2ED)), interval,
                        label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // grade receives the already computed schedule, so the applied result matches the
                // label shown.
                button(bubbleRow, label, colors.ratings[answer], () -> grade(card, answer, after));
                Button bubble = (Button) bubbleRow.getChildAt(offset);
                bubble.setMinHeight(dp(52));
                LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(0, -2, 1);
                // Inner margins of 5dp on each side leave a 10dp gap between the two buttons in a
                // row.
                spacing.setMargins(offset == 1 ? dp(5) : 0, dp(8), offset == 0 ? dp(5) : 0, 0);
                bubble.setLayoutParams(spacing);
            }
        }
    }

}

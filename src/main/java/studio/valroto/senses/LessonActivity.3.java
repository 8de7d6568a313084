/*
 * Hosts a language-learning app's single activity, which rebuilds the whole view tree for the
 * current screen instead of swapping layouts. Navigation goes through nav, which tears down the
 * state of the screen being left, stores the new screen name and calls draw. draw picks what to
 * show in a fixed order: the privacy page until onboarding is complete, then the word placement or
 * word guide, the setup pause, the word or rule check, and finally a header plus the screen's own
 * content. Preferences hold onboarding progress and are read on every draw.
 */
package studio.valroto.senses;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LessonActivity extends Activity {
    /**
     * Preferences key under which the word placement keeps its saved state; draw hands the stored
     * value to each new WordPlacement.
     */
    private static final String WORD_PLACEMENT = "wordPlacement273";

    private LinearLayout page;
    private LinearLayout body;
    private FoxFeedback feedback;
    private SharedPreferences prefs;
    private ActivityCalendar activityCalendar;
    private final TopWordsView.Options wordOptions = new TopWordsView.Options();
    private final TopWordsView.Options ruleOptions = new TopWordsView.Options();
    /**
     * Name of the screen draw renders; it starts on the home flashcards and changes only through
     * nav.
     */
    private String screen = "home";
    private boolean focusPlans;
    final List<String> wordRows = new ArrayList<>();
    private final List<String> wordTranslations = new ArrayList<>();
    GrammarCourse course;
    private final Map<String, CardSchedule> schedules = new HashMap<>();
    private final Map<String, Long> dueTimes = new HashMap<>();
    private LessonPlan dailyWork;
    private ValueAnimator drawerFade;
    private boolean drawerTransition;
    /**
     * Reset to -1 by every nav call, so each screen change starts without this value from the
     * previous screen.
     */
    private int introOnScreenDay = -1;
    private MediaTab media;
    private SpeakingPractice speaking;
    private SpellingTab spelling;
    private TopWordsView topWords;
    private WordVoice wordVoice;
    FoxPalette colors;
    Typeface regular, semibold;
    private boolean marking;
    /**
     * While true, draw returns at once after refreshing paid and builds nothing.
     */
    private boolean starting = true;
    private boolean profilePrivacy;
    private FoxAccount account;
    private boolean paid;
    private WebView privacyPage;
    private WebView wordGuide;
    private boolean replayingWordGuide;
    private String spellingOrigin = "home";
    private Dialog sentenceWindow;
    AlertDialog activeWordDialog;
    /**
     * Reset to plain draw at the start of every full draw.
     */
    private Runnable redrawForTheme = this::draw;

    /**
     * Appends a text view to the end of parent, using the semibold face when bold is set, with 5
     * dp above and below; callers that need other spacing override the padding afterwards.
     */
    private TextView text(LinearLayout parent, String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setTypeface(bold ? semibold : regular);
        view.setPadding(0, dp(5), 0, dp(5));
        parent.addView(view);
        return view;
    }

    /**
     * Screens 320 dp wide or narrower count as compact and get a 36 dp mark instead of 50.4 dp; at
     * density 2 that is 72 px against round(100.8) = 101 px. yDp is applied as the start margin,
     * and the end margin is 1 dp on compact screens and -1 dp otherwise.
     */
    private ImageView addBrandFox(LinearLayout parent, int yDp) {
        ImageView view = new ImageView(this);
        view.setImageResource(R.drawable.fox_mark);
        boolean compact = 320 >= getResources().getConfiguration().screenWidthDp;
        int size = Math.round((compact ? 36f : 50.4f) * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMarginStart(dp(yDp));
        params.setMarginEnd(dp(compact ? 1 : -1));
        parent.addView(view, params);
        return view;
    }

    /**
     * Uses the same 320 dp compact test as addBrandFox, dropping the text size from 22 to 20, and
     * clears the padding text adds so the header layout listener can align it by baseline.
     */
    private TextView addBrandName(LinearLayout parent) {
        TextView view = text(parent, "RimaFox",
                320 >= getResources().getConfiguration().screenWidthDp ? 20 : 22, colors.ink, true);
        view.setPadding(0, 0, 0, 0);
        return view;
    }

    /**
     * Builds a full-width button at least 48 dp tall and 10 dp below the previous view. The ripple
     * background wraps a rounded fill of the given color, and the text color depends on that
     * color: the ink fill gets canvas text, and other fills get ink text.
     */
    private void button(LinearLayout parent, CharSequence value, int color, Runnable action) {
        Button button = new Button(this);
        button.setText(value);
        button.setTextSize(16);
        button.setTextColor(color == -17017 ? -14214381
                : color == colors.ink ? colors.canvas : colors.ink);
        button.setTypeface(semibold);
        button.setAllCaps(false);
        button.setStateListAnimator(null);
        button.setBackground(bg(color, 12));
        button.setMinHeight(dp(48));
        button.setPadding(dp(14), dp(7), dp(14), dp(7));
        button.setSoundEffectsEnabled(false);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18191614),
                bg(color, 12), null));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(10);
        parent.addView(button, params);
        button.setOnClickListener(view -> action.run());
    }

    void showBenefits(String feature) {
        SubscriptionGuide.open(this, feature);
    }

    /**
     * When a word dialog is open, it is dismissed first and the call is posted to run again on a
     * later loop pass, so the profile screen is drawn only after the dialog is gone. focusPlans is
     * set before nav so the profile draw can see it.
     */
    void openSubscriptionPlans() {
        if (sentenceWindow != null && sentenceWindow.isShowing()) sentenceWindow.dismiss();
        if (activeWordDialog != null && activeWordDialog.isShowing()) {
            activeWordDialog.dismiss();
            page.post(this::openSubscriptionPlans);
            return;
        }
        focusPlans = true;
        nav("profile");
    }

    /**
     * Order matters here: the spelling origin is captured before screen changes, the spelling tab
     * is closed and speaking practice is left while the old screen is still current, and words are
     * remembered before topWords is dropped and draw runs. spellingOrigin changes only when
     * spelling is entered from another screen, so re-entering spelling keeps the original return
     * target.
     */
    private void nav(String value) {
        if (value.equals("spelling") && !screen.equals("spelling")) spellingOrigin = screen;
        if (spelling != null && !value.equals("spelling")) closeSpelling();
        if (screen.equals("speaking")) speaking.leave();
        feedback.sound(R.raw.fx_tap);
        rememberWords();
        topWords = null;
        introOnScreenDay = -1;
        screen = value;
        draw();
    }

    private void line(LinearLayout parent) {
        View view = new View(this);
        view.setBackgroundColor(colors.edge);
        parent.addView(view, new LinearLayout.LayoutParams(-1, dp(1)));
    }

    private void space(LinearLayout parent, int dp) {
        // Adds an empty view 1 px wide and dp tall at the end of parent.
        parent.addView(new View(this), 1, dp(dp));
    }

    private TextView heading(String value) {
        return text(body, value, 34, colors.ink, true);
    }

    private String id(JSONObject card) {
        return card.optString("id");
    }

    /**
     * Cards with no stored schedule count as UNSEEN, so a lookup never returns null.
     */
    private CardSchedule schedule(String id) {
        CardSchedule value = schedules.get(id);
        return value == null ? CardSchedule.UNSEEN : value;
    }

    /**
     * Cards with no stored due time report 0.
     */
    private long dueTime(String id) {
        Long value = dueTimes.get(id);
        return value == null ? 0 : value;
    }

    /**
     * Rebuilds a schedule from the older stage-based preferences. The stage is clamped to 0..4 so
     * it always indexes days. Stage 0 counts as studied only when now is nonzero and either the
     * studied flag is set or an interaction lies exactly 10 or 30 minutes before now.
     */
    private CardSchedule legacySchedule(String prefix, String id, long now, Set<Long> interactions) {
        int stage = Math.max(0, Math.min(4, prefs.getInt("stage." + prefix, 0)));
        if (stage == 0) {
            boolean studied = now != 0 && (prefs.getBoolean("studied." + id, false)
                    || interactions.contains(now - 10 * 60000)
                    || interactions.contains(now - 30 * 60000));
            return studied ? new CardSchedule(1, 60, 2500) : CardSchedule.UNSEEN;
        }
        int[] days = {0, 1, 3, 7, 14};
        // At stage 2, days[2] = 3 gives 259200000 ms, and the candidates below are 259200000,
        // 129600000 and 345600000.
        long interval = days[stage] * 86400000L;
        // Candidate intervals an old stage-based card may have been stored with.
        long[] persisted = {interval, interval / 2, (days[stage] + 1) * 86400000L};
        // The first candidate found among the interactions wins. Anything under a day maps to the
        // 600 schedule. Otherwise the day count is rounded, so 129600000 ms (1.5 days) becomes 2.
        // When no candidate matches, the stage's own day count is used.
        for (long entry : persisted)
            if (interactions.contains(now - entry)) return entry < 86400000L
                    ? new CardSchedule(2, 600, 2500)
                    : new CardSchedule(3, (int) Math.round(entry / 86400000D), 2500);
        return new CardSchedule(3, days[stage], 2500);
    }

    /**
     * Selects which remaining daily quota limits a card. Phase 0 cards draw on the rule quota when
     * they carry a level and on the new-card quota otherwise, phase 3 cards draw on the review
     * quota, and every other phase is unlimited.
     */
    private int allowance(JSONObject card, CardSchedule state, ReviewLimits limits) {
        if (state.phase == 0) return card.has("level") ? limits.rulesLeft : limits.newLeft;
        if (state.phase == 3) return limits.reviewsLeft;
        return Integer.MAX_VALUE;
    }

    /**
     * The early return keeps a second page from replacing one already showing. The page is
     * local-only because network loads are blocked and every URL request is intercepted.
     */
    private void openPrivacy(boolean fromProfile) {
        if (privacyPage != null) return;
        profilePrivacy = fromProfile;
        WebView view = new WebView(this);
        privacyPage = view;
        view.setBackgroundColor(colors.canvas);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setAllowContentAccess(false);
        view.getSettings().setBlockNetworkLoads(true);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView target, String url) {
                // The close is posted so it runs after this callback returns. The identity and
                // isFinishing checks drop requests from a page that was already replaced or from a
                // closing activity.
                if ("foxcue://privacy/done".equals(url)) {
                    target.post(() -> {
                        if (privacyPage == target && !isFinishing()) leavePrivacy();
                    });
                }
                // The theme can only be switched from the first-run privacy screen.
                if (!fromProfile
                        && ("foxcue://privacy/theme/dark".equals(url) || "foxcue://privacy/theme/light".equals(url))
                        && privacyPage == target && !isFinishing()) {
                    applyAppearance(url.endsWith("/dark"));
                    target.setBackgroundColor(colors.canvas);
                }
                // Returning true for every URL keeps the page from ever navigating anywhere; links
                // only act as signals.
                return true;
            }
        });
        setContentView(view);
        // The page receives the current theme, plus a policy mode when it is opened from the
        // profile.
        view.loadUrl("file:///android_asset/onboarding/privacy.html?app=android&theme="
                + (colors.dark ? "dark" : "light") + (fromProfile ? "&mode=policy" : ""));
    }

    /**
     * Onboarding is marked complete only on the first-run path. closePrivacy must run before draw,
     * because draw builds nothing while privacyPage is set.
     */
    private void leavePrivacy() {
        if (!profilePrivacy) {
            getSharedPreferences("welcome", MODE_PRIVATE).edit().putBoolean("complete", true).apply();
        }
        closePrivacy();
        draw();
    }

    private void closePrivacy() {
        if (privacyPage == null) return;
        // The view is removed from its parent before it is destroyed, and profilePrivacy is reset
        // so the next open starts clean.
        ViewGroup parent = (ViewGroup) privacyPage.getParent();
        if (parent != null) parent.removeView(privacyPage);
        privacyPage.destroy();
        privacyPage = null;
        profilePrivacy = false;
    }

    private void draw() {
        draw(null);
    }

    private void draw(Bundle mediaState) {
        // paid is refreshed even when the method then returns early.
        paid = account != null && account.paid();
        if (starting || privacyPage != null) return;
        SharedPreferences settings = getSharedPreferences("welcome", MODE_PRIVATE);
        if (!settings.getBoolean("complete", false)) {
            openPrivacy(false);
            return;
        }
        syncAmbience();
        if (media != null) media.detach();
        redrawForTheme = this::draw;
        activityCalendar = null;
        // Leaving home stops lesson audio and clears the lesson clock.
        if (!screen.equals("home")) {
            clearLessonAudio();
            dailyWork.clock("", false);
        }
        // Placement takes precedence over the word intro. In the intro test, && binds tighter than
        // ||, so a replay always shows the guide, and otherwise it shows only when the initial
        // words are absent and the guide is not yet seen.
        boolean placementMode = screen.equals("topwords") && !prefs.getBoolean("selectionDone", false)
                && usesPlacement();
        boolean wordIntro = screen.equals("topwords") && !prefs.getBoolean("selectionDone", false)
                && (replayingWordGuide || !prefs.contains("initialWords127")
                && !prefs.getBoolean("wordGuideSeen", false));
        if (placementMode) {
            // An existing guide is kept as it is rather than rebuilt on every redraw.
            if (wordGuide != null) return;
            topWords = null;
            wordGuide = new WordPlacement(this, wordRows, wordTranslations,
                    prefs.getString(WORD_PLACEMENT, null));
            setContentView(wordGuide);
            return;
        }
        if (wordIntro) {
            if (wordGuide != null) return;
            openWordGuide(false);
            return;
        }
        closeWordGuide();
        page = column();
        page.setBackgroundColor(colors.canvas);
        setContentView(page);
        if (screen.equals("setupPause")) {
            topWords = null;
            page.setPadding(dp(24), dp(32), dp(24), dp(24));
            page.setGravity(Gravity.CENTER_VERTICAL);
            boolean freeRules = prefs.getBoolean("ruleOnboarding", false);
            text(page, "Проверка на паузе", 26, colors.ink, true);
            text(page, "Отметки и место в списке сохранены на этом устройстве. Можно закрыть RimaFox и вернуться позже.",
                    16, colors.muted, false);
            button(page, freeRules ? "Продолжить проверку правил" : "Продолжить проверку слов", -17017,
                    () -> {
                        // The pause flag is cleared before navigating, so the next launch resumes
                        // the check instead of pausing again.
                        prefs.edit().remove("setupPaused216").apply();
                        nav(freeRules ? "rules" : "topwords");
                    });
            button(page, "Закрыть RimaFox", colors.soft, this::finish);
            return;
        }
        boolean ruleCheck = screen.equals("rules");
        if (ruleCheck || screen.equals("topwords")) {
            // The rule and word checks share one view and differ only in the lists, options and
            // marking flag passed in. The zero height with weight 1 lets the view fill the rest of
            // the page.
            List<String> words = ruleCheck ? course.ruleIds : wordRows;
            List<String> glosses = ruleCheck ? course.ruleTitles : wordTranslations;
            TopWordsView.Options options = ruleCheck ? ruleOptions : wordOptions;
            boolean marksOpen = ruleCheck ? !prefs.getBoolean("ruleSelectionDone", false) : marking;
            topWords = new TopWordsView(this, words, glosses, options, ruleCheck, marksOpen);
            page.addView(topWords, new LinearLayout.LayoutParams(-1, 0, 1));
            // The entrance animation is skipped while the drawer is animating.
            if (!drawerTransition) FoxFeedback.enter(topWords, 0, 4);
            return;
        }

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(4), dp(20), dp(4));
        page.addView(header);
        // The back button appears only on the daily plan while that setup step is still pending.
        if (screen.equals("dailyPlan") && prefs.getBoolean("dailyPlanPending", false)) {
            ImageButton back = drawerControl(R.drawable.ic_setup_back,
                    "Назад к правилам");
            TypedValue feedback = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.selectableItemBackground, feedback, true);
            back.setBackgroundResource(feedback.resourceId);
            header.addView(back, dp(44), dp(44));
            back.setOnClickListener(view -> previousSetupStep());
        }
        ImageButton menu = new ImageButton(this);
        menu.setImageResource(R.drawable.ic_menu);
        menu.setBackgroundColor(colors.canvas);
        menu.setPadding(0, 0, 0, 0);
        // MATRIX scale type is what lets the layout listener below position the icon through
        // setImageMatrix.
        menu.setScaleType(ImageView.ScaleType.MATRIX);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        buttonParams.setMarginEnd(dp(12));
        menu.setContentDescription("Открыть меню");
        header.addView(menu, buttonParams);
        View.OnClickListener menuClick = view -> openDrawer();
        // The menu is hidden while marking or during first setup, so the drawer cannot be opened
        // then.
        menu.setVisibility(marking || inFirstSetup() ? View.GONE : View.VISIBLE);
        menu.setOnClickListener(menuClick);
        header.setClipToPadding(false);
        ImageView foxMark = addBrandFox(header, -10);
        TextView titleView = addBrandName(header);
        if (screen.equals("speaking")) {
            header.addView(new Space(this), new LinearLayout.LayoutParams(0, 1, 1));
            ImageButton returnButton = drawerControl(R.drawable.ic_setup_back,
                    "Вернуться к выбору режима");
            header.addView(returnButton, dp(44), dp(44));
            speaking.bindBack(returnButton);
        }
        if (screen.equals("home") && lessonIsOpen(System.currentTimeMillis())) {
            header.addView(new Space(this), new LinearLayout.LayoutParams(0, 1, 1));
            ImageButton undoButton = new ImageButton(this);
            undoButton.setImageResource(R.drawable.ic_lesson_undo);
            undoButton.setBackground(bg(colors.canvas, 22));
            undoButton.setColorFilter(colors.ink);
            undoButton.setContentDescription("Отменить последний ответ");
            boolean available = canUndo();
            undoButton.setEnabled(available);
            undoButton.setAlpha(available ? 1f : 0.32f);
            undoButton.setOnClickListener(view -> undoAnswer());
            header.addView(undoButton, dp(44), dp(44));
        }
        // Puts the fox mark, the brand name and the menu icon on one shared line.
        header.addOnLayoutChangeListener((brandRow, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Example: a 60 px header with 4 px padding on each side gives a middle of 30; a 50 px
            // fox adds round(16.67) = 17, giving 47. The result is capped so the title baseline
            // stays inside the header.
            int brandMiddle = header.getPaddingTop() + header.getHeight() - header.getPaddingBottom();
            brandMiddle /= 2;
            int brandTop = brandMiddle + Math.round(foxMark.getHeight() * 40f / 120f);
            brandTop = Math.min(brandTop, header.getHeight() - titleView.getHeight() + titleView.getBaseline());
            // Each element is shifted onto brandTop: the title by its baseline, the fox by the
            // point 96/120 down its height, and the menu drawable by 18.9/24 of its height, with
            // the drawable also centered horizontally.
            titleView.setTranslationY(brandTop - titleView.getTop() - titleView.getBaseline());
            foxMark.setTranslationY(brandTop - foxMark.getTop() - (int) Math.ceil(foxMark.getHeight() * 96d / 120d));
            int drawableWidth = menu.getDrawable().getIntrinsicWidth();
            int drawableHeight = menu.getDrawable().getIntrinsicHeight();
            Matrix matrix = new Matrix();
            matrix.setTranslate(Math.round((menu.getWidth() - drawableWidth) / 2f),
                    brandTop - menu.getTop() - Math.round(drawableHeight * 18.9f / 24f));
            menu.setImageMatrix(matrix);
        });
        line(page);

        if (screen.equals("media")) {
            // Only words that pass familiarWord are handed to the media tab. The tab object is
            // reused across draws, since draw detaches it at the start.
            JSONArray learnedWords = new JSONArray();
            for (String row : wordRows) if (familiarWord(row)) learnedWords.put(row);
            if (media == null) media = new MediaTab(this, prefs);
            media.attach(page, learnedWords, colors);
            return;
        }
        if (screen.equals("spelling")) {
            // A spelling tab built for a different word limit is discarded and recreated with the
            // current limit.
            if (spelling != null && spelling.maxRank != wordLimit()) closeSpelling();
            if (spelling == null)
                spelling = new SpellingTab(this, wordLimit(), account, colors, prefs,
                        spellingVocabulary(), wordVoice);
            spelling.attach(this, page, colors, () -> nav("profile"));
            return;
        }
        if (screen.equals("home")) {
            flashcard();
            return;
        }

        ScrollView scroll = new ScrollView(this);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = column();
        body.setPadding(dp(22), dp(18), dp(22), dp(28));
        scroll.addView(body);
        // Screen names with no case of their own fall back to the statistics view.
        switch (screen) {
            case "speaking":
                speaking.show(body);
                break;
            case "progress":
                statistics();
                break;
            case "profile":
                profile();
                break;
            case "limits":
                repetitionSettings(mediaState);
                break;
            case "dailyPlan":
                dailyPlan();
                break;
            case "sound":
                soundSettings();
                break;
            default:
                statistics();
        }
        // The entrance animation is skipped during a drawer transition or while the drawer fade
        // still exists.
        if (!drawerTransition && drawerFade == null) FoxFeedback.enter(body, 0, 7);
    }

}

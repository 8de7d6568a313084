/*
 * Hosts the lesson app: onCreate applies the palette, shows a launch view, builds per-account
 * preferences and helper objects, then loads the catalog on a background thread and opens the
 * first screen only once both the load and the launch view are done. The screen string is shared
 * state that decides whether ambient audio plays and whether drawer navigation has anything to do.
 * The paid flag, freeItems and excludedWords together decide which words and items a user may
 * reach and how many rows count toward the limit. The starting flag stays true until that startup
 * sequence completes.
 */
package studio.valroto.senses;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public class LessonActivity extends Activity {
    private SharedPreferences prefs;
    FoxPalette colors;
    Typeface regular, semibold;
    private LessonPlan dailyWork;
    private ActivityCalendar activityCalendar;
    private boolean resumed;
    /**
     * Cleared only inside the catalog thread's ready callback, so ambience stays silent for the
     * whole startup.
     */
    private boolean starting = true;
    /**
     * Day ordinal on which the lesson intro is being shown, or -1 when it is not on screen;
     * lessonIsOpen compares against it.
     */
    private int introOnScreenDay = -1;

    /**
     * Audio plays only when the activity is resumed, startup has finished, and the screen is
     * neither speaking nor spelling; the field is read once into a local so the null check and the
     * call see the same object.
     */
    private void syncAmbience() {
        Ambience audio = ambience;
        if (audio != null) {
            audio.sync(resumed && !starting
                    && !screen.equals("speaking") && !screen.equals("spelling"));
        }
    }

    static final int UNKNOWN = 0, LEARNING = 1, KNOWN = 2;
    private static final String[] RATINGS = {"Плохо", "Трудно", "Хорошо", "Отлично"};
    private static final String[] SETUP_PLAN_FIELDS = {"paceUnit", "paceValue", "average", "rules", "planMinutes",
            "fixedNew", "fixedRules", "reviews"};
    private static final int PEACH = 0xFFFFBD87;

    /**
     * Returns early when already on the target screen. Cancelling the previous fade runs its end
     * listener, which removes the old veil before a new one is added. drawerTransition is reset in
     * finally, so an exception in nav cannot leave it set.
     */
    private void drawerNav(String id) {
        if (screen.equals(id)) return;
        ValueAnimator old = drawerFade;
        if (old != null) old.cancel();
        drawerTransition = true;
        try { nav(id); } finally { drawerTransition = false; }
        // With motion turned off the screen switches without a veil.
        if (!feedback.motion()) return;
        // Fade a canvas-coloured veil over the new screen.
        final View root = findViewById(android.R.id.content);
        ColorDrawable veil = new ColorDrawable(colors.canvas);
        // An overlay drawable draws nothing until given bounds, so it is sized to the content
        // root.
        veil.setBounds(0, 0, root.getWidth(), root.getHeight());
        veil.setAlpha(184);
        root.getOverlay().add(veil);
        // Alpha runs from 184 (about 72% opaque) down to 0 over 170 ms; the end listener detaches
        // the veil and clears the field.
        drawerFade = ValueAnimator.ofInt(184, 0);
        drawerFade.setDuration(170);
        drawerFade.setInterpolator(new PathInterpolator(.20f, .80f, .20f, 1f));
        drawerFade.addUpdateListener(animation ->
                veil.setAlpha((Integer) animation.getAnimatedValue()));
        drawerFade.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                root.getOverlay().remove(veil);
                drawerFade = null;
            }
        });
        drawerFade.start();
    }
    private FoxFeedback feedback;
    private Ambience ambience;
    private FoxAccount account;
    private boolean paid;
    private StudyTools study;
    private SpeakingPractice speaking;
    private int authRevision;
    private boolean accountBusy;
    private int gradeSound;
    private int restoredStatsYear;
    private Bundle pendingSavedState;
    private ValueAnimator drawerFade;
    private boolean focusPlans;
    private LessonUndoHistory lessonUndo;
    private boolean marking;
    private MediaTab media;
    private MediaPlayer player;
    private WebView privacyPage;
    private boolean profilePrivacy;
    private boolean reveal;
    private Dialog sentenceWindow;
    private String sentenceWindowCard;
    private JSONObject statisticsInfo;
    private TopWordsView topWords;
    private WebView wordGuide;
    private WordHistory wordHistory;
    private WordVoice wordVoice;

    GrammarCourse course;
    private final List<JSONObject> cards = new ArrayList<>();
    private final Map<String, List<JSONObject>> byWord = new HashMap<>();
    private final Map<String, CardSchedule> schedules = new HashMap<>();
    private final Map<String, Long> dueTimes = new HashMap<>();
    private String lastGraded = "";
    private final Map<String, Integer> flags = new HashMap<>();
    private final Set<String> freeItems = new HashSet<>();
    private final Set<String> excludedWords = new HashSet<>();
    private final TopWordsView.Options wordOptions = new TopWordsView.Options();
    private final TopWordsView.Options ruleOptions = new TopWordsView.Options();

    private String screen = "home";
    private String practiceId = "";

    final List<String> wordRows = new ArrayList<>();
    final AdaptiveLanguage language = new AdaptiveLanguage(this);
    private final Map<String, Integer> estimatedOccurrences = new HashMap<>();
    private final Map<String, String> wordStatistics = new HashMap<>();
    AlertDialog activeWordDialog;
    private final List<String> wordTranslations = new ArrayList<>();
    private final Map<String, String> recordings = new HashMap<>();
    private final Map<String, String> usIpa = new HashMap<>();
    private boolean replayingWordGuide;
    private String lessonWord = "";
    private String soundedCard = "";

    private String spellingOrigin = "home";
    private boolean drawerTransition;
    private Runnable redrawForTheme = this::draw;

    private SpellingTab spelling;

    private Dialog drawer;
    private LinearLayout page, body;

    @Override
    public void onCreate(Bundle state) {
        // The palette is applied before super.onCreate so the theme is in place before any view is
        // created.
        colors = FoxPalette.load(this);
        colors.apply(this);
        super.onCreate(state);
        FoxPalette.fitSystemBars(this);
        regular = Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf");
        semibold = Typeface.createFromAsset(getAssets(), "Montserrat-SemiBold.ttf");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        pendingSavedState = state;
        // A fresh launch means no saved state and neither the openProfile nor the skipLaunch extra
        // set.
        boolean freshLaunch = state == null
                && !getIntent().getBooleanExtra("openProfile", false)
                && !getIntent().getBooleanExtra("skipLaunch", false);
        LaunchView launch = new LaunchView(this, colors, semibold, freshLaunch);
        setContentView(launch);
        account = new FoxAccount(this);
        String user = account.scope();
        // Each account gets its own preferences file: scope "abc" gives "lesson.abc", an empty
        // scope gives plain "lesson".
        String suffix = user.isEmpty() ? "" : "." + user;
        prefs = getSharedPreferences("lesson" + suffix, MODE_PRIVATE);
        language.setMode(prefs.getString("interfaceLanguage", "adaptive"));
        // Paid status counts only for a signed-in account.
        paid = account.signedIn() && account.paid();
        study = new StudyTools(this, prefs, suffix);
        speaking = new SpeakingPractice(this, prefs);
        feedback = new FoxFeedback(this, prefs);
        ambience = new Ambience(this, prefs);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        wordHistory = new WordHistory(this, prefs, suffix);
        // Plan-change callback: ignored after the activity starts finishing; redraws home, or on
        // the progress screen refreshes only the tagged review charts.
        dailyWork = new LessonPlan(this, prefs, wordHistory, () -> {
            if (isFinishing() || isDestroyed()) return;
            if (screen.equals("home")) draw();
            else if (screen.equals("progress") && body != null) {
                LinearLayout charts = (LinearLayout) body.findViewWithTag("review-charts");
                if (charts != null) showReviewCharts(charts);
            }
        });
        // Loads the catalog off the main thread; the first screen opens once the launch view is ready.
        new Thread(() -> {
            try {
                // The returned editor is not applied here; it is applied on the UI thread just
                // before the first screen opens.
                SharedPreferences.Editor stats = loadCatalog();
                language.load();
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing()) return;
                    launch.whenReady(() -> {
                        if (isDestroyed() || isFinishing()) return;
                        stats.apply();
                        starting = false;
                        pendingSavedState = null;
                        // pendingSavedState is cleared first, since the original state is passed
                        // straight to openInitialScreen.
                        openInitialScreen(state);
                        language.windows();
                    });
                });
            } catch (RuntimeException error) {
                Log.e("FoxCue", "Cannot start the catalog", error);
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing()) return;
                    LinearLayout f = column();
                    f.setPadding(dp(24), dp(24), dp(24), dp(24));
                    setContentView(f);
                    text(f, "Не удалось открыть словарь", 20, colors.ink, true);
                    button(f, "Повторить", PEACH, this::recreate);
                });
            }
        }, "FoxCue-Catalog").start();
    }

    /**
     * Converts dp to pixels with rounding, e.g. density 2.75 makes dp(24) = 66.
     */
    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * True when the intro was already marked seen for today's day ordinal and is not the one
     * currently on screen.
     */
    private boolean lessonIsOpen(long now) {
        int day = dailyWork.ordinal(now);
        return prefs.getInt("lessonIntroSeenDay", -1) == day
                && introOnScreenDay != day;
    }

    boolean paidAccount() {
        return paid;
    }

    boolean visibleWord(String word) {
        return !excludedWords.contains(word);
    }

    /**
     * An item must not be excluded, and unless the account is paid it must be in freeItems.
     */
    boolean accessibleItem(String id) {
        return visibleWord(id) && (paid || freeItems.contains(id));
    }

    /**
     * Free accounts are capped at the goal of the last free band's level, never more than the
     * number of rows; if that level has no goal, optInt gives 0 and the limit is 0.
     */
    int wordLimit() {
        return paid ? wordRows.size()
                : Math.min(wordRows.size(), course.levels.optJSONObject(course.lastFreeBand).optInt("goal"));
    }

    /**
     * Seen state is stored per identifier under the "helpSeen216." prefix in the account's
     * preferences.
     */
    HelpGlow helpGlow(ImageView view, String identifier) {
        return new HelpGlow(view, prefs, "helpSeen216." + identifier, colors.dark);
    }

    void markCue() {
        feedback.sound(R.raw.fx_mark);
    }

}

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
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LessonActivity extends Activity {    private SharedPreferences prefs;
    FoxPalette colors;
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
    private ValueAnimator drawerFade;
    private boolean focusPlans;
    private LessonUndoHistory lessonUndo;
    private boolean marking;
    private MediaTab media;
    private MediaPlayer player;
    private WebView privacyPage;
    private boolean profilePrivacy;
    private boolean reveal;
    private String sentenceWindowCard;
    private TopWordsView topWords;
    private WebView wordGuide;
    private WordHistory wordHistory;
    private WordVoice wordVoice;

    GrammarCourse course;
    private final Set<String> excludedWords = new HashSet<>();
    private final TopWordsView.Options wordOptions = new TopWordsView.Options();
    private final TopWordsView.Options ruleOptions = new TopWordsView.Options();
    private final Map<String, Integer> estimatedOccurrences = new HashMap<>();
    AlertDialog activeWordDialog;
    private final Map<String, String> usIpa = new HashMap<>();
    private boolean replayingWordGuide;
    private String lessonWord = "";
    private String soundedCard = "";

    private String spellingOrigin = "home";
    private boolean drawerTransition;

    private SpellingTab spelling;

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
        language.setMode(prefs.getString(AdaptiveLanguage.SETTING, "adaptive"));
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

    /*
     * Loads the bundled word, lesson and rule assets into in-memory card maps, restores each card's
     * saved schedule, due time and flag from preferences, then picks the opening screen and saves
     * screen state across recreation. loadCatalog must run first: it fills wordRows, byWord, cards,
     * dueTimes, flags, schedules and freeItems, and several asset files are read line by line in step
     * with wordRows. openInitialScreen depends on prefs and account already being set and decides the
     * screen by a fixed order of checks before calling draw. onSaveInstanceState writes the keys that
     * openInitialScreen reads back, except while starting is set, when only pendingSavedState is
     * passed on.
     */

    /**
     * Keys are either words or rule ids, since rules are stored here under their own id in the
     * same map; each value is the list of cards for that key.
     */
    private final Map<String, List<JSONObject>> byWord = new HashMap<>();
    /**
     * Keyed by card id; holds an entry only for cards with a stored due time, or for rules with a
     * stored due or phase.
     */
    private final Map<String, Long> dueTimes = new HashMap<>();
    /**
     * Keyed by word or rule id and only ever holds nonzero values, so a missing key means
     * unflagged.
     */
    private final Map<String, Integer> flags = new HashMap<>();
    /**
     * Holds both words and rule ids, filled from the first words of wordRows and from rules at
     * levels up to the last free band.
     */
    private final Set<String> freeItems = new HashSet<>();
    /**
     * Indexed in step with wordRows, since one meaning is added per word in the same loop.
     */
    private final List<String> wordTranslations = new ArrayList<String>();

    // Reads the bundled word and lesson assets, builds the card maps and returns an editor
    // holding any preference migrations for the caller to apply.
    private SharedPreferences.Editor loadCatalog() {
        wordVoice = new WordVoice(prefs, getAssets());
        Map<String, List<JSONObject>> lessonsByWord = new HashMap<>();
        try (BufferedReader policy = new BufferedReader(new InputStreamReader(
                getAssets().open("word-policy.tsv"), "UTF-8"))) {
            String line;
            while ((line = policy.readLine()) != null) {
                // The limit of 2 keeps any later tabs inside the word; both the excluded and the
                // mature policies put the word into excludedWords.
                String[] f = line.split("\t", 2);
                if (f.length != 2)
                    throw new IOException("Invalid word policy");
                if (!f[0].equals("excluded") && !f[0].equals("mature"))
                    throw new IOException("Unknown word policy");
                excludedWords.add(f[1]);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load word policy", e);
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(getAssets().open("lesson.json"), "UTF-8"))) {
            StringBuilder json = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) json.append(line);
            JSONArray lessonRows = new JSONArray(json.toString());
            for (int i = 0; i < lessonRows.length(); i++) {
                JSONObject l = lessonRows.getJSONObject(i);
                String word = l.getString("word");
                List<JSONObject> rows = lessonsByWord.get(word);
                // Assigning inside the put call creates the list and stores it in one step for the
                // first row of each word.
                if (rows == null) lessonsByWord.put(word, rows = new ArrayList<>());
                rows.add(l);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Lesson data unavailable", e);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getAssets().open("topwords.tsv"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) if (!line.isEmpty()) wordRows.add(line);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read top words", e);
        }
        try (BufferedReader occurrences = new BufferedReader(new InputStreamReader(getAssets().open("word-occurrences.tsv"), "UTF-8"))) {
            // Each line must start with the current word and a tab, for example "cat\t120" for the
            // word cat gives 120; a short file or an out-of-order line throws and aborts loading.
            for (String word : wordRows) {
                String line = occurrences.readLine();
                if (line == null || !line.startsWith(word + "\t"))
                    throw new IOException("Missing frequency for " + word);
                estimatedOccurrences.put(word, Integer.parseInt(line.substring(word.length() + 1)));
            }
        } catch (IOException e) { throw new IllegalStateException("Cannot read word frequencies", e); }
        try (BufferedReader statistics = new BufferedReader(new InputStreamReader(
                    getAssets().open("word-statistics.tsv"), "UTF-8"));
             BufferedReader info = new BufferedReader(new InputStreamReader(
                    getAssets().open("word-statistics-info.json"), "UTF-8"))) {
            statisticsInfo = new JSONObject(info.readLine());
            for (String word : wordRows) {
                String line = statistics.readLine();
                if (line == null || !line.startsWith(word + "\t"))
                    throw new IOException("Missing statistics for " + word);
                wordStatistics.put(word, line.substring(word.length() + 1));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read word statistics", e);
        }
        try (BufferedReader pronunciations = new BufferedReader(new InputStreamReader(
                getAssets().open("us-ipa.tsv"), "UTF-8"))) {
            for (String word : wordRows) {
                String line = pronunciations.readLine();
                // The value is kept with its brackets, so only the word and the tab are stripped
                // off.
                if (line == null || !line.startsWith(word + "\t[") || !line.endsWith("]"))
                    throw new IOException("Missing IPA for " + word);
                usIpa.put(word, line.substring(word.length() + 1));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load American pronunciations", e);
        }
        // Unlike the other assets, a failure here is only logged, so words read before the failure
        // keep their recordings and the rest have none.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getAssets().open("audio-ids.tsv"), "UTF-8"))) {
            String id;
            for (String word : wordRows) {
                id = in.readLine();
                if (id == null) throw new IOException("Missing audio ID for " + word);
                if (wordVoice.hasMix(Integer.parseInt(id))) recordings.put(word, id + ".mp3");
            }
        } catch (IOException e) {
            Log.w("FoxCue", "Cannot read pronunciation IDs", e);
        }
        Set<Long> ledgeredTimes = new HashSet<Long>();
        // An empty ledger splits to a single empty field, which is skipped; the sign of each entry
        // is dropped, so only the absolute times are kept.
        for (String field : prefs.getString("reviewLedger", "").split(","))
            if (!field.isEmpty()) ledgeredTimes.add(Math.abs(Long.parseLong(field)));

        SharedPreferences.Editor edit = prefs.edit();
        // The casts below expect flags stored as Integer and due times as Long; a value of another
        // type throws, which the catch turns into an IllegalStateException.
        Map<String, ?> saved = prefs.getAll();
        try (BufferedReader meanings = new BufferedReader(new InputStreamReader(
                getAssets().open("word-meanings.tsv"), "UTF-8"))) {
            for (String word : wordRows) {
                String meaning = meanings.readLine();
                if (meaning == null || meaning.isEmpty())
                    throw new IOException("Missing meaning for " + word);
                wordTranslations.add(meaning);
                List<JSONObject> exercises = lessonsByWord.get(word);
                // A word with no lesson rows gets a single generated card whose id is "word."
                // followed by the word.
                if (exercises == null) {
                    exercises = Collections.singletonList(new JSONObject()
                        .put("id", "word." + word).put("word", word).put("meaning", meaning));
                }
                byWord.put(word, exercises);
                cards.addAll(exercises);
                Integer flagValue = (Integer) saved.get("flag." + word);
                if (flagValue != null && flagValue != UNKNOWN) flags.put(word, flagValue);
                for (JSONObject card : exercises) {
                    String id = id(card);
                    Long due = (Long) saved.get("due." + id);
                    if (due == null) continue;
                    dueTimes.put(id, due);
                    // A card with a due time but no stored flag counts as flagged.
                    if (flagValue == null) flags.put(word, LEARNING);
                    if (prefs.contains("phase." + id)) {
                        // Missing interval and phase default to 0 and ease to 2500.
                        schedules.put(id, new CardSchedule(
                            prefs.getInt("phase." + id, CardSchedule.NEW),
                            prefs.getInt("interval." + id, 0),
                            prefs.getInt("ease." + id, CardSchedule.START_EASE)));
                    } else if (prefs.contains("stage." + id)) {
                        // Convert an old stage-based schedule and store it in the new fields.
                        CardSchedule schedule = legacySchedule(id, word, due, ledgeredTimes);
                        schedules.put(id, schedule);
                        // These writes only go into the returned editor; nothing is saved until
                        // the caller applies it.
                        edit.putInt("phase." + id, schedule.phase)
                            .putInt("interval." + id, schedule.interval)
                            .putInt("ease." + id, schedule.ease);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load word cards", e);
        }
        course = new GrammarCourse(this);
        // For example, with 3000 words and a goal of 500 for the last free band, the first 500
        // words become free.
        int freeWords = Math.min(wordRows.size(),
            course.levels.optJSONObject(course.lastFreeBand).optInt("goal"));
        freeItems.addAll(wordRows.subList(0, freeWords));
        for (int i = 0; i < course.rules.size(); i++) {
            if (course.ruleLevels[i] <= course.lastFreeBand) freeItems.add(course.ruleIds.get(i));
        }
        // Without a stored rule cap, set it to 1 and lower a new-word cap of 10 to 9.
        if (!prefs.contains("maxRules")) {
            if (prefs.getInt("maxNew", -1) == 10) edit.putInt("maxNew", 9);
            edit.putInt("maxRules", 1);
        }
        // Rules are appended after all word cards, so cards lists every word card first and then
        // every rule.
        cards.addAll(course.rules);
        for (JSONObject rule : course.rules) {
            String id = id(rule);
            byWord.put(id, Collections.singletonList(rule));
            // A rule counts as reviewing when either a due time or a phase is stored; its flag
            // then defaults to 1 and its due time to 0 when only the phase exists.
            boolean defaultReviewing = prefs.contains("due." + id) || prefs.contains("phase." + id);
            int flag = prefs.getInt("flag." + id, defaultReviewing ? LEARNING : UNKNOWN);
            if (flag != UNKNOWN) flags.put(id, flag);
            if (defaultReviewing) dueTimes.put(id, prefs.getLong("due." + id, 0));
            if (prefs.contains("phase." + id)) schedules.put(id, new CardSchedule(
                prefs.getInt("phase." + id, CardSchedule.NEW),
                prefs.getInt("interval." + id, 0),
                prefs.getInt("ease." + id, CardSchedule.START_EASE)));
        }
        // The caller is responsible for applying the migrations gathered in this editor.
        return edit;

    }

    private void openInitialScreen(Bundle savedInstanceState) {
        // The undo history is given the current time when it is created.
        lessonUndo = new LessonUndoHistory(prefs, System.currentTimeMillis());
        if (prefs.getBoolean("ruleOnboarding", false)) {
            // apply updates the in-memory preferences at once, so later reads of these keys in
            // this method already see the new values.
            prefs.edit().remove("ruleOnboarding").remove("setupPaused216")
                .putBoolean("ruleSelectionDone", true)
                .putBoolean("dailyPlanPending", true).apply();
        }
        // Selection marking is active until the initial selection is done, or again whenever
        // remarking is set.
        marking = !prefs.getBoolean("selectionDone", false)
            || prefs.getBoolean("remarking", false);
        if (savedInstanceState != null) {
            wordOptions.restore(savedInstanceState, "");
            ruleOptions.restore(savedInstanceState, "rules.");
            restoredStatsYear = savedInstanceState.getInt("statsYear", 0);
            screen = savedInstanceState.getString("screen", "home");
            if (screen.equals("dictionary")) screen = "topwords";
            // Practice, quiz and plan are not restored; they fall back to Home.
            if (screen.equals("practice")) screen = "home";
            introOnScreenDay = savedInstanceState.getInt("introOnScreenDay", -1);
            practiceId = savedInstanceState.getString("practiceId", "");
            reveal = savedInstanceState.getBoolean("reveal");
            soundedCard = savedInstanceState.getString("soundedCard", "");
            // Restoring into quiz or plan also clears reveal, so the answer is not left shown.
            if (screen.equals("quiz") || screen.equals("plan")) { screen = "home"; reveal = false; }
        }
        // The checks run in order: marking wins, then rule onboarding, then a pending daily plan;
        // a restored dailyPlan screen with no pending plan shows progress.
        if (marking) screen = "topwords";
        else if (prefs.getBoolean("ruleOnboarding", false)) screen = "rules";
        else if (prefs.getBoolean("dailyPlanPending", false)) screen = "dailyPlan";
        else if (screen.equals("dailyPlan")) screen = "progress";
        // The setup pause overrides the choice above only while selection is unfinished or rule
        // onboarding is still set.
        if (prefs.getBoolean("setupPaused216", false)
                && (!prefs.getBoolean("selectionDone", false) || prefs.getBoolean("ruleOnboarding", false))) {
            screen = "setupPause";
        }
        // The profile extra is honoured only on a fresh start, never on recreation, and not during
        // marking or first setup.
        if (savedInstanceState == null && getIntent().getBooleanExtra("openProfile", false)
            && !marking && !inFirstSetup()) {
            screen = "profile";
        }
        if (savedInstanceState != null) spellingOrigin = savedInstanceState.getString("spellingOrigin", "home");
        // A spelling tab kept across a configuration change is reused, but it is closed when the
        // restored screen is not spelling.
        if (getLastNonConfigurationInstance() instanceof SpellingTab) {
            spelling = (SpellingTab) getLastNonConfigurationInstance();
            if (!screen.equals("spelling")) closeSpelling();
        }
        // The word guide, answer clock and sounds are handled only after draw has built the chosen
        // screen.
        draw();
        if (savedInstanceState != null && savedInstanceState.getBoolean("replayingWordGuide")
            && screen.equals("topwords") && !prefs.getBoolean("selectionDone", false)) reopenWordGuide();
        // This block runs only when resumed is already set, so the answer clock, card sound,
        // speaking and spelling pick up where they stopped.
        if (resumed) {
            resumeAnswerClock();
            maybeSoundCard();
            if (screen.equals("speaking")) speaking.resume();
            if (spelling != null) spelling.resume();
        }
        if (account.signedIn()) refreshAccount();
        // The drawer is reopened only when it was showing at save time and the app is outside
        // marking and first setup.
        if (!marking && !inFirstSetup() && savedInstanceState != null
                && savedInstanceState.getBoolean("drawer")) openDrawer();
    }

    /**
     * While starting, any state held here is copied into the outgoing bundle so that it survives
     * another save.
     */
    private Bundle pendingSavedState;

    @Override protected void onSaveInstanceState(Bundle outState) {
        if (starting && pendingSavedState != null) outState.putAll(pendingSavedState);
        // While starting, none of the fields below are written, since the saved state comes only
        // from pendingSavedState.
        if (starting) {
            super.onSaveInstanceState(outState);
            return;
        }
        // rememberWords runs before any of the screen keys are written to the bundle.
        rememberWords();
        wordOptions.save(outState, "");
        ruleOptions.save(outState, "rules.");
        outState.putBoolean("replayingWordGuide", replayingWordGuide);
        // The calendar year is saved only on the progress screen; openInitialScreen reads it back
        // with 0 as the default.
        if (screen.equals("progress") && activityCalendar != null)
            outState.putInt("statsYear", activityCalendar.year());
        outState.putBoolean("drawer", drawer != null && drawer.isShowing());
        super.onSaveInstanceState(outState);
        outState.putString("screen", screen);
        // The spelling origin is saved only on the spelling screen; otherwise it reads back as
        // home.
        if (screen.equals("spelling")) outState.putString("spellingOrigin", spellingOrigin);
        outState.putInt("introOnScreenDay", introOnScreenDay);
        outState.putString("practiceId", practiceId);
        outState.putBoolean("reveal", reveal);
        outState.putString("soundedCard", soundedCard);
    }

    /**
     * Builds a fresh filled shape each call, with the radius converted through dp.
     */
    GradientDrawable bg(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    /**
     * Returns a new vertical LinearLayout bound to this activity.
     */
    LinearLayout column() {
        LinearLayout out = new LinearLayout(this);
        out.setOrientation(LinearLayout.VERTICAL);
        return out;
    }

    /*
     * Hosts a language-learning app's single activity, which rebuilds the whole view tree for the
     * current screen instead of swapping layouts. Navigation goes through nav, which tears down the
     * state of the screen being left, stores the new screen name and calls draw. draw picks what to
     * show in a fixed order: the privacy page until onboarding is complete, then the word placement or
     * word guide, the setup pause, the word or rule check, and finally a header plus the screen's own
     * content. Preferences hold onboarding progress and are read on every draw.
     */
    /**
     * Preferences key under which the word placement keeps its saved state; draw hands the stored
     * value to each new WordPlacement.
     */
    private static final String WORD_PLACEMENT = "wordPlacement273";

    private LinearLayout page;
    private LinearLayout body;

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
        button.setTextColor(color == PEACH ? 0xFF271B13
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
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
        parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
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
            return studied ? new CardSchedule(CardSchedule.FIRST, 60, CardSchedule.START_EASE) : CardSchedule.UNSEEN;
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
                    ? new CardSchedule(CardSchedule.SECOND, 600, CardSchedule.START_EASE)
                    : new CardSchedule(CardSchedule.REVIEW, (int) Math.round(entry / 86400000D), CardSchedule.START_EASE);
        return new CardSchedule(CardSchedule.REVIEW, days[stage], CardSchedule.START_EASE);
    }

    /**
     * Selects which remaining daily quota limits a card. Phase 0 cards draw on the rule quota when
     * they carry a level and on the new-card quota otherwise, phase 3 cards draw on the review
     * quota, and every other phase is unlimited.
     */
    private int allowance(JSONObject card, CardSchedule state, ReviewLimits limits) {
        if (state.phase == CardSchedule.NEW) return card.has("level") ? limits.rulesLeft : limits.newLeft;
        if (state.phase == CardSchedule.REVIEW) return limits.reviewsLeft;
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
            button(page, freeRules ? "Продолжить проверку правил" : "Продолжить проверку слов", PEACH,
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
            page.addView(topWords, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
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
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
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

    /*
     * Runs the lesson screen of a spaced-repetition study flow. flashcard() asks dailyWork for today's
     * plan and uses currentCard to pick the next item. It then shows one of four things: the day
     * intro, a break screen, an end-of-lesson state, or the card with a reveal step and four grading
     * buttons. State such as practiceId, reveal, gradeSound and the schedule, due and flag maps
     * persists across redraws of page. Each screen posts a delayed draw() so it refreshes by itself
     * when work becomes due or the day resets.
     */

    Typeface regular;
    Typeface semibold;
    /**
     * Keyed by card id, like dueTimes; flags is keyed by word, where 0 means not yet introduced
     * and 2 drops the word from the lesson.
     */
    private final Map<String, CardSchedule> schedules = new HashMap<>();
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
            if (!accessibleItem(word) || flag(word) == KNOWN) continue;
            String id = id(candidate);
            CardSchedule state = schedule(id);
            long due = dueTime(id);
            // Zero allowance means today's limits exclude this card, so it is neither counted nor
            // chosen.
            if (allowance(candidate, state, limits) == 0) continue;
            if (state.phase == CardSchedule.NEW) {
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
                    : state.phase == CardSchedule.REVIEW ? 1 : candidate.has("level") ? 2 : 3;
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
        String summary = standard ? "До " + prefs.getInt("maxReviews", ReviewLimits.DEFAULT_REVIEWS) + " повторов" : dailyWork.minutes() + " мин в день";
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
        page.addView(intro, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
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
        page.addView(box, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        text(box, complete ? "На сегодня всё" : "Цель по времени достигнута", 24, colors.ink, true);
        text(box, complete
                ? "Ваши ответы сохранены. Остальные карточки можно продолжить позже."
                : "Сегодня вы уже уделили ответам " + dailyWork.minutes() + " мин. Сейчас удобно закончить занятие.",
                16, colors.muted, false);
        button(box, complete ? "К статистике" : "Закончить на сегодня", PEACH, () -> {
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
        if (card != null && flag(card.optString("word")) == UNKNOWN) {
            // First time this card is shown: mark it as introduced and make it due right away.
            String word = card.optString("word");
            flags.put(word, LEARNING);
            dueTimes.put(id(card), 0L);
            // The flag and due time are written in one editor so the undo record below is saved in
            // the same apply.
            SharedPreferences.Editor save = prefs.edit().putInt("flag." + word, LEARNING)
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
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout content = column();
        content.setPadding(dp(24), dp(26), dp(24), dp(20));
        scroll.addView(content);
        LinearLayout cardView = column();
        content.addView(cardView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout answerBox = column();
        // With no card left, it finds the earliest moment any card can come back, so the screen
        // can redraw itself then.
        if (card == null) {
            clearLessonAudio();
            long wake = Long.MAX_VALUE;
            boolean later = false;
            for (JSONObject bank : cards) {
                String word = bank.optString("word");
                if (!accessibleItem(word) || flag(word) == KNOWN) continue;
                CardSchedule state = schedule(id(bank));
                long due = dueTime(id(bank));
                boolean fresh = state.phase == CardSchedule.NEW;
                // A limit-blocked card that is already due sets later, meaning work remains but
                // today's limits hold it back.
                if (allowance(bank, state, limits) == 0) {
                    if (due <= System.currentTimeMillis()) later = true;
                    // When the matching daily limit is zero, the card cannot return at the next
                    // reset either, so it is left out of the wake time; otherwise it waits at
                    // least until nextReset.
                    boolean noDailyLimit = ReviewLimits.standard(prefs)
                            ? (fresh ? (bank.has("level") ? ReviewLimits.fixedRules(prefs)
                            : ReviewLimits.fixedNew(prefs)) : prefs.getInt("maxReviews", ReviewLimits.DEFAULT_REVIEWS)) == 0
                            : fresh && (dailyWork.average() == 0
                            || bank.has("level") && prefs.getInt("maxRules", ReviewLimits.DEFAULT_RULES) == 0);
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
            answerBox.setPadding(sidePad, 0, sidePad, dp(10)); page.addView(answerBox, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); }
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
        bar.addView(cat, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View dot = new View(this);
        dot.setBackground(bg(PEACH, 2));
        cat.addView(dot, dp(catSize), dp(3));
        CardSchedule visible = schedule(id(card));
        TextView summary = text(cat, rule && visible.phase == CardSchedule.NEW ? "Новое правило" : visible.phaseName(), 15, colors.muted, false);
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
            LinearLayout.LayoutParams ipaParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
        button(answerBox, rule ? "Показать правило" : "Показать перевод", PEACH, show);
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
            row.addView(bubbleRow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
                LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                // Inner margins of 5dp on each side leave a 10dp gap between the two buttons in a
                // row.
                spacing.setMargins(offset == 1 ? dp(5) : 0, dp(8), offset == 0 ? dp(5) : 0, 0);
                bubble.setLayoutParams(spacing);
            }
        }
    }

    /*
     * Builds several lesson screens in code: the answer card shown after a word prompt, the
     * end-of-lesson summary with its fact boxes, and the sound settings page. Every view is created in
     * code and added either to a parent passed in or to the shared body layout, so the order of calls
     * is the order on screen. Shared preferences decide parts of the layout, such as whether the
     * sentence editor appears and when the day resets, and also hold the sound settings values. The
     * finish screen combines today's WordHistory summary with the daily flashcard counters, and uses
     * wordStatistics and statisticsInfo to choose its facts.
     */

    /**
     * Built while the activity's fields are initialised, with the activity itself as argument, so
     * it exists before any lifecycle method runs.
     */
    final AdaptiveLanguage language = new AdaptiveLanguage(this);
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
        LinearLayout.LayoutParams dialogParams = new LinearLayout.LayoutParams(dp(dialogWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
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
        dialog.addView(options, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        boolean stacked;
        {
            LinearLayout meaning = new LinearLayout(this);
            meaning.setGravity(Gravity.CENTER);
            options.addView(meaning, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
            meaning.addView(words, stacked ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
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
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
        panel.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView label = text(row, title, 18, colors.ink, true);
        label.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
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
        panel.addView(segments, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
        parent.addView(button, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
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
        body.addView(hero, ViewGroup.LayoutParams.MATCH_PARENT, Math.min(dp(155), Math.max(dp(92), heroWidth * 112 / 320)));
        ImageView heroImage = new ImageView(this);
        heroImage.setImageResource(R.drawable.speaking_day);
        heroImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        heroImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        hero.addView(heroImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView title = new TextView(this);
        title.setText("Звук");
        title.setTextSize(31);
        title.setTextColor(Color.rgb(57, 39, 29));
        title.setTypeface(semibold);
        title.setPadding(dp(8), 0, dp(22), dp(9));
        hero.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));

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

    /*
     * Builds parts of a lesson screen in code: a sound-credits dialog read from a bundled JSON asset,
     * settings controls, and a full-screen dialog for writing an example sentence for one word.
     * SharedPreferences is the shared state. Each control reads its starting value from prefs and
     * writes back on every change, then pushes the new value to playback or feedback. The sentence
     * preview row and the sentence field each listen to prefs only while attached to a window, so
     * every view showing "sentence.<id>" stays in step. At most one sentence dialog is open at a time,
     * tracked by sentenceWindow and sentenceWindowCard.
     */

    /**
     * The sentence dialog now open and the id of the word it edits; the two are set together and
     * cleared together, the clearing done only by that same dialog's dismiss listener.
     */
    private Dialog sentenceWindow;

    /**
     * Reads the whole asset as one string, because the \A delimiter matches only at the start of
     * input, so next() returns everything. It expects a JSON array of objects with "title",
     * "credit" and "links", each link being a two-element array of label then URL. A missing key
     * or a read error aborts the whole loop with a log warning, and no dialog appears because the
     * show call sits inside the try.
     */
    private void showSoundCredits() {
        LinearLayout content = WordDialog.panel(this);
        try (InputStream stream = getAssets().open("sounds/ambience/credits.json");
             Scanner scanner = new Scanner(stream, "UTF-8")) {
            JSONArray entries = new JSONArray(scanner.useDelimiter("\\A").next());
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                // Dividers go only between entries, so three entries get two dividers.
                if (index > 0) {
                    space(content, 8);
                    line(content);
                    space(content, 8);
                }
                text(content, entry.getString("title"), 18, colors.ink, true);
                text(content, entry.getString("credit"), 14, colors.muted, false);
                // Links sit in a horizontal scroller, so a long row of labels scrolls sideways
                // instead of wrapping.
                HorizontalScrollView links = new HorizontalScrollView(this);
                links.setHorizontalScrollBarEnabled(false);
                content.addView(links, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout row = new LinearLayout(this);
                links.addView(row);
                JSONArray urls = entry.getJSONArray("links");
                for (int position = 0; position < urls.length(); position++) {
                    JSONArray link = urls.getJSONArray(position);
                    String url = link.getString(1);
                    TextView label = text(row, link.getString(0), 14, colors.accent, true);
                    // A 44dp minimum height gives each text link a usable tap target.
                    label.setMinHeight(dp(44));
                    label.setGravity(Gravity.CENTER_VERTICAL);
                    label.setPadding(0, 0, dp(16), 0);
                    label.setFocusable(true);
                    label.setOnClickListener(view -> {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException unavailable) {
                            Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            WordDialog.show(this, "Звуки и авторы", "Фон для занятий", content, true);
        } catch (IOException | JSONException failure) {
            Log.w("RimaFox", "Sound credits", failure);
        }
    }

    /**
     * Builds two segments tagged "mix" and "mark"; choosing one stops any pronunciation in
     * progress and stores the tag under "wordVoice".
     */
    private void wordVoicePicker(LinearLayout parent) {
        text(parent, "Озвучка слов", 13, colors.muted, false);
        RadioGroup choices = settingsSegments(parent);
        for (String voice : new String[]{"mix", "mark"}) {
            boolean mark = voice.equals("mark");
            RadioButton button = new RadioButton(this);
            button.setTag(voice);
            segment(choices, button, mark ? "Только Mark" : "11 голосов");
            // The initial check happens before the change listener is attached below, so building
            // the picker writes nothing to prefs.
            if (mark == wordVoice.isMark()) choices.check(button.getId());
        }
        choices.setOnCheckedChangeListener((group, checked) -> {
            RadioButton selected = (RadioButton) group.findViewById(checked);
            // The lookup can yield null, for example when the group is cleared and checked is -1,
            // so nothing is saved then.
            if (selected != null) {
                stopPronunciation();
                prefs.edit().putString(WordVoice.KEY, (String) selected.getTag()).apply();
            }
        });
    }

    /**
     * Boolean preference switch that saves on every toggle, then applies a side effect by key:
     * turning "effects" off stops feedback, and any key starting with "ambient." resyncs ambience.
     * The switch's own click sound is disabled.
     */
    private Switch soundSwitch(LinearLayout card, String label, String key, boolean defaultValue) {
        Switch option = new Switch(this);
        option.setText(label);
        option.setTextColor(colors.ink);
        option.setTypeface(regular);
        option.setTextSize(15);
        option.setSwitchPadding(dp(8));
        option.setMinHeight(dp(48));
        option.setChecked(prefs.getBoolean(key, defaultValue));
        card.addView(option, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        option.setSoundEffectsEnabled(false);
        option.setOnCheckedChangeListener((button, on) -> {
            prefs.edit().putBoolean(key, on).apply();
            if (key.equals("effects") && !on) feedback.stop();
            if (key.startsWith("ambient.")) syncAmbience();
        });
        return option;
    }

    /**
     * Percent slider from 0 to 100. Only the null-ness of iOwnTheRow is read. With null, the label
     * and the percent badge share the row and the slider goes on its own line below. With a
     * switch, there is no label text, the slider fills the row beside the badge, and its content
     * description gets a volume prefix.
     */
    private void volumeSlider(LinearLayout card, String label, String key, int defaultPercent, Switch iOwnTheRow) {
        int value = prefs.getInt(key, defaultPercent);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (iOwnTheRow == null)
            text(row, label, 14, colors.ink, false).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        SeekBar slider = new SeekBar(this);
        slider.setMax(100);
        slider.setProgress(value);
        slider.setContentDescription(iOwnTheRow != null ? "Громкость · " + label : label);
        if (iOwnTheRow != null) row.addView(slider, new LinearLayout.LayoutParams(0, dp(36), 1));
        TextView level = text(row, value + " %", 13, colors.accent, true);
        level.setGravity(Gravity.CENTER);
        level.setPadding(dp(6), dp(2), dp(6), dp(2));
        level.setBackground(bg(colors.warm, 8));
        if (iOwnTheRow == null) card.addView(slider, ViewGroup.LayoutParams.MATCH_PARENT, dp(36));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int percent, boolean fromUser) {
                // Only user drags are acted on; the initial setProgress call comes before the
                // listener exists anyway.
                if (!fromUser) return;
                prefs.edit().putInt(key, percent).apply();
                level.setText(percent + " %");
                // Keys starting with "ambient" resync ambience, "effectVolume" sets feedback
                // volume as a fraction, and any other key sets the player's gain if a player
                // exists; for example 40 becomes 0.4.
                if (key.startsWith("ambient")) syncAmbience();
                else if (key.equals("effectVolume")) feedback.volume(percent / 100f);
                else if (player != null) { float gain = percent / 100f; player.setVolume(gain, gain); }
            }
            public void onStartTrackingTouch(SeekBar bar) {}
            public void onStopTrackingTouch(SeekBar bar) {}
        });
    }

    /**
     * Tappable row previewing the saved sentence. The listener reacts only to this word's key,
     * trims the stored text and shows the add prompt when the result is empty, so a
     * whitespace-only sentence also shows the prompt.
     */
    private void sentenceEditor(LinearLayout card, JSONObject word) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(46));
        row.setFocusable(true);
        card.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TypedValue ripple = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        row.setBackgroundResource(ripple.resourceId);

        ImageView pencil = new ImageView(this);
        pencil.setImageResource(R.drawable.ic_sentence_edit);
        row.addView(pencil, dp(19), dp(19));

        TextView preview = text(row, "", 14, colors.ink, false);
        preview.setGravity(Gravity.CENTER_VERTICAL);
        preview.setSingleLine();
        preview.setEllipsize(TextUtils.TruncateAt.END);
        preview.setPadding(dp(9), 0, dp(6), 0);
        preview.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        ImageView chevron = new ImageView(this);
        chevron.setImageResource(R.drawable.ic_sentence_chevron);
        row.addView(chevron, dp(18), dp(18));
        chevron.setRotation(-90);

        String wordId = id(word);
        String preferenceKey = "sentence." + wordId;
        SharedPreferences.OnSharedPreferenceChangeListener update = (p, key) -> {
            if (!preferenceKey.equals(key)) return;
            String saved = p.getString(preferenceKey, "").trim();
            preview.setText(saved.isEmpty() ? "Добавить предложение" : saved);
            row.setContentDescription(saved.isEmpty() ? "Добавить предложение" : "Редактировать предложение · " + saved);
        };
        // Registering on attach and unregistering on detach means the preview updates only while
        // the row is on screen; re-running the update on attach catches any change made while it
        // was detached.
        row.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {
                prefs.registerOnSharedPreferenceChangeListener(update);
                update.onSharedPreferenceChanged(prefs, preferenceKey);
            }
            public void onViewDetachedFromWindow(View view) {
                prefs.unregisterOnSharedPreferenceChangeListener(update);
            }
        });
        // If the card is already in a window, the attach callback will not fire for this row, so
        // it registers directly; the next line sets the initial text in either case.
        if (row.isAttachedToWindow()) prefs.registerOnSharedPreferenceChangeListener(update);
        update.onSharedPreferenceChanged(prefs, preferenceKey);
        row.setOnClickListener(view -> openSentenceEditor(word));
    }

    /**
     * Tapping the word whose dialog is already showing does nothing; a different word dismisses
     * the old dialog first.
     */
    void openSentenceEditor(JSONObject word) {
        String card = id(word);
        if (sentenceWindow != null && sentenceWindow.isShowing()) {
            if (card.equals(sentenceWindowCard)) return;
            sentenceWindow.dismiss();
        }
        Dialog window = lessonSentenceDialog(word);
        sentenceWindow = window;
        sentenceWindowCard = card;
        // The old dialog's dismiss listener can run after the new dialog has been recorded, so the
        // identity check keeps it from clearing the new dialog's fields.
        window.setOnDismissListener(dialog -> {
            if (sentenceWindow == window) { sentenceWindow = null; sentenceWindowCard = null; }
        });
        window.show();
        language.watch(window.getWindow().getDecorView());
    }

    /**
     * Builds a full-screen dialog themed from colors.dark. A top bar holds back, spacer, picture
     * and memory-note buttons. Below a divider, a scroll area holds the headword, its meaning and
     * a note card containing the sentence field, which study.editor then extends.
     */
    private Dialog lessonSentenceDialog(JSONObject word) {
        Dialog dialog = new Dialog(this, colors.dark ? R.style.FoxThemeDark : R.style.FoxTheme);
        dialog.setOwnerActivity(this);
        dialog.setTitle("Моё предложение");
        LinearLayout root = column();
        root.setBackgroundColor(colors.canvas);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(10), 0, dp(10), 0);
        root.addView(bar, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button back = new Button(this, null, android.R.attr.borderlessButtonStyle);
        back.setAllCaps(false);
        back.setText("К уроку");
        back.setTypeface(semibold);
        back.setTextSize(14);
        back.setTextColor(colors.ink);
        Drawable chevron = getDrawable(R.drawable.ic_setup_back).mutate();
        chevron.setTint(colors.ink);
        chevron.setBounds(0, 0, dp(18), dp(18));
        back.setCompoundDrawables(chevron, null, null, null);
        back.setCompoundDrawablePadding(dp(4));
        back.setPadding(dp(6), 0, dp(8), 0);
        back.setOnClickListener(view -> dialog.dismiss());
        bar.addView(back, ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
        bar.addView(new Space(this), new LinearLayout.LayoutParams(0, 1, 1));
        ImageButton picture = new ImageButton(this, null, android.R.attr.borderlessButtonStyle);
        picture.setImageResource(R.drawable.ic_word_picture);
        picture.setColorFilter(colors.muted);
        picture.setContentDescription("Картинка");
        picture.setOnClickListener(view -> study.pictures(word));
        bar.addView(picture, dp(44), dp(48));
        bar.addView(MemoryNote.button(this, "sentence"), dp(44), dp(48));
        line(root);

        ScrollView scroll = new ScrollView(this);
        // Zero height with weight 1 makes the scroll area take all space left under the bar.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout content = WordDialog.panel(this);
        scroll.addView(content);

        // A lone lowercase "i" is shown capitalised as "I".
        String display = word.optString("word"); if (display.equals("i")) display = "I";
        TextView headword = WordDialog.label(this, display, 28, colors.ink, true);
        headword.setIncludeFontPadding(false);
        content.addView(headword, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView translation = WordDialog.label(this, word.optString("meaning"), 15, colors.muted, false);
        AdaptiveLanguage.keepOriginal(translation);
        translation.setPadding(0, dp(2), 0, dp(12));
        content.addView(translation, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout note = column();
        GradientDrawable panel = bg(colors.surface, 16);
        panel.setStroke(dp(1), colors.edge);
        note.setBackground(panel);
        note.setPadding(dp(14), dp(11), dp(14), dp(9));
        content.addView(note, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout title = new LinearLayout(this);
        title.setGravity(Gravity.CENTER_VERTICAL);
        note.addView(title, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageView pencil = new ImageView(this);
        pencil.setImageResource(R.drawable.ic_sentence_edit);
        pencil.setColorFilter(colors.accent);
        title.addView(pencil, dp(16), dp(16));
        TextView label = WordDialog.label(this, "Моё предложение", 13, colors.accent, true);
        label.setPadding(dp(6), 0, 0, 0);
        title.addView(label);

        EditText sentence = sentenceField(id(word));
        sentence.setBackgroundColor(Color.TRANSPARENT);
        sentence.setHint("Ваш пример на английском…");
        sentence.setTextColor(colors.ink);
        sentence.setHintTextColor(colors.muted);
        sentence.setTextSize(17);
        sentence.setTypeface(regular);
        sentence.setGravity(Gravity.TOP | Gravity.START);
        sentence.setMinLines(3);
        // Without the extract UI, a landscape keyboard does not replace the dialog with a
        // full-screen text box.
        sentence.setImeOptions(sentence.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        sentence.setPadding(0, dp(8), 0, dp(8));
        note.addView(sentence, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        study.editor(content, sentence, word, note);

        dialog.setContentView(root);
        Window frame = dialog.getWindow();
        // The window fills the screen, and adjust-resize shrinks the scroll area above the
        // keyboard instead of covering the field.
        frame.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        frame.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Copies the activity's system UI flags so the dialog's bars match the screen behind it.
        frame.getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        FoxPalette.fitSystemBars(frame);
        // On show, the cursor goes to the end of any saved text. The keyboard request is posted
        // and skipped if the field has lost window focus by then, for example because the dialog
        // has already closed.
        dialog.setOnShowListener(ignored -> {
            sentence.requestFocus();
            sentence.setSelection(sentence.length());
            sentence.post(() -> {
                if (!sentence.hasWindowFocus()) return;
                InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                input.showSoftInput(sentence, InputMethodManager.SHOW_IMPLICIT);
            });
        });
        return dialog;
    }

    /**
     * Text field bound both ways to "sentence.<wordId>". Every edit is saved, and an emptied field
     * removes the key rather than storing an empty string. Changes from elsewhere flow back into
     * the field through the prefs listener.
     */
    EditText sentenceField(String wordId) {
        String key = "sentence." + wordId;
        EditText sentence = new EditText(this);
        sentence.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        sentence.setHint("Напишите пример на английском");
        sentence.setContentDescription("Предложение на английском");
        // The stored text is set before the watcher is added, so filling the field does not write
        // it back.
        sentence.setText(prefs.getString(key, ""));
        SharedPreferences.OnSharedPreferenceChangeListener update = (p, changed) -> {
            if (!key.equals(changed)) return;
            String saved = p.getString(key, "");
            // The equality check breaks the loop between the field and prefs: this field's own
            // save notifies the listener with identical text, so setText is skipped and the cursor
            // stays where the user left it.
            if (!saved.contentEquals(sentence.getText())) sentence.setText(saved);
        };
        sentence.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {
                prefs.registerOnSharedPreferenceChangeListener(update);
                update.onSharedPreferenceChanged(prefs, key);
            }
            public void onViewDetachedFromWindow(View view) {
                prefs.unregisterOnSharedPreferenceChangeListener(update);
            }
        });
        sentence.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) {}
            // Runs on every keystroke and saves with apply, so writes are not waited on.
            public void afterTextChanged(Editable value) {
                SharedPreferences.Editor edit = prefs.edit();
                if (value.length() == 0) edit.remove(key); else edit.putString(key, value.toString());
                edit.apply();
            }
        });
        return sentence;
    }

    /**
     * Shorthand that passes null for the two extra arguments.
     */
    void openWordMenu(String term) { openWordMenu(term, null, null); }

    /*
     * Builds the per-word dialogs of a lesson screen: a word menu with links to repetition history,
     * the learner's own sentences, corpus statistics and pictures, plus recorded pronunciation and IPA
     * help. All dialogs read maps keyed by the word (occurrences, translations parallel to wordRows,
     * occurrence estimates, tab-separated statistics, recordings, IPA), so these must be filled before
     * any menu opens. The placement variant of the menu adds listen and study-toggle actions that call
     * back into a WordPlacement through JavaScript. One MediaPlayer field is shared: every playback or
     * IPA dialog first releases the previous player, and listeners ignore callbacks from a player that
     * has been replaced.
     */
    /**
     * Indexed by the integer rating stored in history rows, and also used to pick colors.ratings,
     * so ratings are expected in 0..3.
     */
    private static final String[] RATINGS = {"Плохо", "Трудно", "Хорошо", "Отлично"};
    /**
     * Parallel to wordTranslations: a word's translation sits at the same index as the word here,
     * and a word absent from this list gives index -1.
     */
    final List<String> wordRows = new ArrayList<>();
    /**
     * Each value is tab-separated: field 0 is the per-million figure, field 1 the comparison, and
     * fields from 2 on match statisticsInfo's scenarios one by one.
     */
    private final Map<String, String> wordStatistics = new HashMap<>();

    /**
     * When the word is not accessible, every link still appears but opens showBenefits("words");
     * without a placement such a word opens no menu at all. item is read only when placement is
     * non-null.
     */
    private void openWordMenu(String word, WordPlacement placement, JSONObject item) {
        boolean available = accessibleItem(word);
        if (!available && placement == null) return;
        feedback.sound(R.raw.fx_tap);

        // Only "i" and "american" get a capitalised title; every other word is shown as given.
        String title = word.equals("i") ? "I" : word.equals("american") ? "American" : word;
        List<JSONObject> occurrences = byWord.get(word);
        LinearLayout body = WordDialog.panel(this);

        WordDialog.link(this, body, "История повторений", R.drawable.ic_word_history,
            !available ? () -> showBenefits("words") : () -> showWordHistory(word, title));
        WordDialog.link(this, body, "Моё предложение", R.drawable.ic_sentence_edit,
            !available ? () -> showBenefits("words") : () -> showWordSentences(occurrences, title));
        WordDialog.link(this, body, "Мотивационная статистика", R.drawable.ic_progress,
            !available ? () -> showBenefits("words") : () -> showWordStatistics(word, title));
        WordDialog.link(this, body, "Картинка", R.drawable.ic_word_picture,
            !available ? () -> showBenefits("words") : () -> {
                // A single meaning opens its pictures directly; several meanings first show a
                // chooser listing each meaning.
                if (occurrences.size() == 1) study.pictures(occurrences.get(0));
                else {
                    LinearLayout cards = WordDialog.panel(this);
                    for (JSONObject occurrence : occurrences) WordDialog.link(this, cards, occurrence.optString("meaning"),
                        R.drawable.ic_word_picture, () -> study.pictures(occurrence));
                    WordDialog.show(this, "Выберите значение", title, cards, true, "picture");
                }
            });

        if (placement != null) {
            WordDialog.link(this, body, "Послушать", R.drawable.ic_pronunciation, () -> playPronunciation(word));
            // The study toggle is omitted for words whose status is "known", and its label follows
            // the current study flag in item. JSONObject.quote turns the word into a JavaScript
            // string literal so quotes in it cannot break the script; the action then dismisses
            // activeWordDialog, which must already hold this menu.
            if (!"known".equals(item.optString("status"))) WordDialog.link(this, body,
                !available ? "Доступно с подпиской" : item.optBoolean("study") ? "Убрать из уроков" : "Добавить в уроки",
                R.drawable.ic_lesson, available ? () -> { placement.evaluateJavascript("window.placementToggleStudy(" + JSONObject.quote(word) + ")", null); activeWordDialog.dismiss(); } : () -> showBenefits("words"));
        }
        // The subtitle is the translation found through the word's index in wordRows.
        WordDialog.show(this, title, wordTranslations.get(wordRows.indexOf(word)), body, false);
    }

    void revealSearch(View v) { feedback.sound(R.raw.fx_tap); FoxFeedback.enter(v, 0, 4); }
    void flagChanged(View marker) { feedback.markStatus(marker); }

    private void showWordSentences(List<JSONObject> occurrences, String word) {
        LinearLayout body = WordDialog.panel(this);
        for (JSONObject item : occurrences) {
            text(body, item.optString("meaning"), 17, colors.ink, true);
            // The field is keyed by the occurrence id, and study.editor receives the panel, field
            // and occurrence, which the footer note describes as saving automatically.
            EditText field = sentenceField(id(item));
            GradientDrawable fieldBackground = bg(colors.surface, 12); fieldBackground.setStroke(dp(1), colors.edge);
            field.setBackground(fieldBackground); field.setTypeface(regular); field.setTextSize(16);
            field.setGravity(Gravity.TOP | Gravity.START); field.setMinHeight(dp(100)); field.setPadding(dp(14), dp(12), dp(14), dp(12));
            body.addView(field, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            text(body, "Сохраняется автоматически", 12, colors.muted, false);
            study.editor(body, field, item);
        }
        WordDialog.show(this, "Моё предложение", word, body, true, "sentence");
    }

    /**
     * Splits on " · " into a main and a secondary line. The label is split only when the value
     * contains the separator; for example label "Сравнение по do · на миллион" with value "5 · 2"
     * gives a bold "Сравнение по do" over "на миллион" and a bold "5" over "2".
     */
    private void wordMetric(LinearLayout body, String label, String value) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(9), 0, dp(9));
        boolean accent = value.contains(" · ");
        String[] labelParts = accent ? label.split(" · ", 2) : new String[]{label};
        String[] valueParts = value.split(" · ", 2);
        // The label column takes all remaining width through weight 1, while the value column
        // keeps its natural width and aligns to the end.
        LinearLayout labelBlock = column(), valueBlock = column(); valueBlock.setGravity(Gravity.END); labelBlock.setPadding(0, 0, dp(9), 0);
        labelBlock.addView(WordDialog.label(this, labelParts[0], 14, accent ? colors.ink : colors.muted, accent));
        if (labelParts.length > 1) labelBlock.addView(WordDialog.label(this, labelParts[1], 12, colors.muted, false));
        valueBlock.addView(WordDialog.label(this, valueParts[0], 15, colors.ink, true));
        if (valueParts.length > 1) valueBlock.addView(WordDialog.label(this, valueParts[1], 12, colors.muted, false));
        row.addView(labelBlock, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(valueBlock);
        body.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); line(body);
    }

    private void showWordStatistics(String word, String title) {
        LinearLayout body = WordDialog.panel(this);
        LinearLayout hero = column(); hero.setBackground(bg(colors.warm, 15)); hero.setPadding(dp(16), dp(12), dp(16), dp(14));
        hero.addView(WordDialog.label(this, "Употреблений в корпусе", 13, colors.accent, true));
        // Formatted with Russian grouping, so 1234567 is shown with group separators; the word
        // needs an entry in estimatedOccurrences.
        hero.addView(WordDialog.label(this, "= " + NumberFormat.getIntegerInstance(new Locale("ru", "RU")).format(estimatedOccurrences.get(word)), 28, colors.ink, true));
        body.addView(hero, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); space(body, 6);
        // With n scenarios the row must have at least n + 2 tab-separated fields, since scenario i
        // reads values[i + 2].
        String[] values = wordStatistics.get(word).split("\t");
        wordMetric(body, "На миллион учтённых слов", values[0]);
        wordMetric(body, "Сравнение по do · на миллион", values[1]); space(body, 12);
        text(body, "Шанс встретить хотя бы раз", 17, colors.ink, true);
        JSONArray scenarios = statisticsInfo.optJSONArray("scenarios");
        for (int i = 0; i < scenarios.length(); i++) wordMetric(body, scenarios.optString(i), values[i + 2]);
        WordDialog.link(this, body, "Как посчитано", R.drawable.ic_progress, () -> {
            LinearLayout info = WordDialog.panel(this);
            JSONArray method = statisticsInfo.optJSONArray("method");
            for (int i = 0; i < method.length(); i++) text(info, method.optString(i), 15, colors.ink, false);
            WordDialog.show(this, "Как посчитано", title, info, true);
        });
        WordDialog.show(this, "Мотивационная статистика", title, body, true);
    }

    /**
     * Meaning names are collected only for words with several meanings, so history rows of a
     * single-meaning word carry no meaning suffix. Cursor columns read below: 0 time in millis, 1
     * rating, 2 unit, 3 amount, 4 occurrence id.
     */
    private void showWordHistory(String word, String title) {    List<JSONObject> items = byWord.get(word); Map<String,String> names = new HashMap<>(); if (items.size() > 1) for (JSONObject item : items) names.put(id(item), item.optString("meaning"));
        List<String[]> rows = new ArrayList<>(); DateFormat f = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, new Locale("ru", "RU")); boolean readable = false;
        try (Cursor cursor = wordHistory.forWord(word)) { while (cursor.moveToNext()) {
            int seconds = cursor.getInt(3), unit = cursor.getInt(2);
            // When unit is 3 the amount is shown as days; otherwise as minutes plus leftover
            // seconds, e.g. 150 gives "2 мин 30 с" and 120 gives "2 мин".
            String time = unit == 3 ? seconds + " дн." : seconds/60 + " мин" + (seconds%60 == 0 ? "" : " " + seconds%60 + " с");
            String meaning = names.get(cursor.getString(4)); rows.add(new String[]{f.format(new Date(cursor.getLong(0))) + (meaning == null ? "" : " · " + meaning), cursor.getString(1), time});
        } readable = true; } catch (SQLiteException e) {} // readable stays false: the dialog reports the history as unavailable
        // An empty but readable history and a failed query get different texts, both in the same
        // panel.
        if (rows.isEmpty() || !readable) {
            LinearLayout body = WordDialog.panel(this); LinearLayout empty = column(); empty.setBackground(bg(colors.soft, 16)); empty.setPadding(dp(16), dp(16), dp(16), dp(16));
            body.addView(empty, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); text(empty, readable ? "Повторений пока нет" : "История временно недоступна", 18, colors.ink, true);
            text(empty, readable ? "После первого ответа здесь появятся дата, ваша оценка и интервал до следующего повторения." : "Попробуйте открыть историю ещё раз.", 14, colors.muted, false);
            WordDialog.show(this, "История повторений", title, body, true); return;
        }
        ListView list = new ListView(this); list.setPadding(dp(18), dp(4), dp(18), dp(8)); list.setDivider(null);
        // isEnabled returning false keeps rows from reacting to taps; getView builds a new row
        // each time and does not reuse the recycled view.
        list.setAdapter(new ArrayAdapter<String[]>(this, android.R.layout.simple_list_item_1, rows) { @Override public boolean isEnabled(int position) { return false; } @Override public View getView(int p, View recycled, ViewGroup parent) {
            // The rating arrives as text and is parsed to index both RATINGS and the badge colour.
            LinearLayout row = column(); row.setPadding(0, dp(10), 0, 0); String[] item = getItem(p); int rating = Integer.parseInt(item[1]);
            row.addView(WordDialog.label(LessonActivity.this, item[0], 13, colors.muted, false)); LinearLayout bottom = new LinearLayout(LessonActivity.this); bottom.setGravity(Gravity.CENTER_VERTICAL); bottom.setPadding(0, dp(5), 0, dp(10)); row.addView(bottom, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView badge = WordDialog.label(LessonActivity.this, RATINGS[rating], 14, colors.ink, true); badge.setBackground(bg(colors.ratings[rating], 9)); badge.setPadding(dp(9), dp(4), dp(9), dp(4)); bottom.addView(badge);
            TextView interval = WordDialog.label(LessonActivity.this, "Через " + item[2], 14, colors.ink, false); interval.setGravity(Gravity.END); bottom.addView(interval, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); line(row); return row; } });
        WordDialog.show(this, "История повторений", title, list, true);     }

    /**
     * The weighted Space absorbs the spare height of p, pushing the buttons to its bottom.
     */
    private void bottomActions(LinearLayout parent, LinearLayout buttons) { parent.addView(new Space(this), new LinearLayout.LayoutParams(1, dp(28), 1)); parent.addView(buttons, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); }
    /**
     * The theme's selectableItemBackground gives the button the standard touch feedback instead of
     * a filled background.
     */
    ImageButton pronunciationButton() { ImageButton button = new ImageButton(this); button.setImageResource(R.drawable.ic_pronunciation); TypedValue ripple = new TypedValue(); getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true); button.setBackgroundResource(ripple.resourceId); button.setScaleType(ImageView.ScaleType.CENTER); return button; }
    void bindPronunciation(ImageButton button, String word) {
        // When there is no recording, the button is hidden and its listener and description are
        // cleared, so a reused button keeps nothing from an earlier word.
        boolean available = recordings.containsKey(word); button.setVisibility(available ? View.VISIBLE : View.GONE);
        button.setContentDescription(available ? "Прослушать слово " + word : null); button.setOnClickListener(available ? v -> playPronunciation(word) : null);
    }

    private void playPronunciation(String word) {
        // Releasing first keeps at most one player alive; the effect volume is taken from the
        // effectVolume preference, default 45, scaled by a fixed factor.
        stopPronunciation(); feedback.volume(prefs.getInt("effectVolume", 45) * 0.0042f);
        // The asset is opened as a descriptor with offset and length, and the try block closes it
        // when the method leaves.
        try (AssetFileDescriptor file = getAssets().openFd(wordVoice.asset(recordings.get(word)))) {
            player = new MediaPlayer(); player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            player.setOnCompletionListener(p -> { if (p == player) stopPronunciation(); }); // ignore stale completions from a player we already replaced or released
            player.setOnErrorListener((p, w, e) -> { if (p == player) pronunciationError(); return true; }); // errors count only for the current player
            // Playback starts only once prepared and only if this player is still current;
            // voiceVolume 0..100 maps to 0.0..1.0, e.g. 80 gives 0.8 on both channels.
            player.setOnPreparedListener(p -> { if (p == player) {
                float volume = prefs.getInt("voiceVolume", 100) / 100f;
                p.setVolume(volume, volume); p.start();
            } }); player.prepareAsync();
        } catch (IOException | RuntimeException e) { pronunciationError(); }
    }
    private void pronunciationError() { stopPronunciation(); Toast.makeText(this, "Не удалось воспроизвести запись", Toast.LENGTH_SHORT).show(); }
    /**
     * Setting the field to null makes the p == player checks in the listeners fail for every
     * released player.
     */
    private void stopPronunciation() { if (player != null) { player.release(); player = null; } }
    String ipaFor(String word) { return usIpa.get(word); }
    /**
     * Playback stops before the IPA dialog opens, which receives the word, its IPA and the voice
     * volume preference.
     */
    void bindIpa(TextView target, String word) { String ipa = ipaFor(word); target.setFocusable(true); target.setContentDescription("Справочник IPA · " + word + " " + ipa); target.setOnClickListener(v -> { stopPronunciation(); IpaDialog.show(this, word, ipa, prefs.getInt("voiceVolume", 100)); }); }

    /*
     * Runs a lesson screen that keeps each word's flag, card schedules and due times in memory and
     * mirrors them to SharedPreferences under keys such as "flag.", "due." and "phase.". It also runs
     * the first-setup flow (word placement, word selection, rule selection, daily plan) and can show
     * an onboarding word guide in a WebView. Placement pages report back through placementEvent, which
     * saves drafts, plays cues and hands a finished selection to finishMarking. commitSetupSelection
     * later turns a saved selection into word flags, and every single flag change goes through
     * updateFlag, which wipes the schedule state of all the word's cards. Lifecycle callbacks pause
     * and resume the answer clock, audio and sub-views, and the resumed field gates every sound or
     * clock start.
     */
    /**
     * Current screen name; the code compares it against "home", "topwords", "rules", "profile",
     * "speaking" and "dailyPlan".
     */
    private String screen = "home";

    private void clearLessonAudio() { lessonWord = soundedCard = ""; stopPronunciation(); }
    private void maybeSoundCard() {
        // Autoplay needs the activity resumed, the "autoVoice" preference (default on), a lesson
        // word, and a card that has not been voiced yet.
        if (!resumed || !prefs.getBoolean("autoVoice", true) || lessonWord.isEmpty()
                || practiceId.equals(soundedCard)) return;
        // Marked as voiced before checking for a recording, so a silent word is not retried on
        // every resume.
        soundedCard = practiceId;
        // Words without a recording stay silent.
        if (recordings.containsKey(lessonWord)) playPronunciation(lessonWord);
    }
    /** Starts the answer clock only when Home is visibly active and no drawer covers it. */
    private void resumeAnswerClock() {
        // Each condition blocks a start: no plan, paused, no window focus, another screen, no
        // card, lesson window closed, or an open drawer.
        if (dailyWork == null || !resumed || !hasWindowFocus() || !screen.equals("home")
                || practiceId.isEmpty() || !lessonIsOpen(System.currentTimeMillis())
                || drawer != null && drawer.isShowing()) return;
        dailyWork.clock(practiceId, true);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Posted to the decor view so language.windows runs after the current layout pass rather
        // than inside the focus callback.
        if (!starting) getWindow().getDecorView().post(language::windows);
        // Losing focus, for example to a dialog, pauses the clock; regaining it retries the start
        // through the same gate as onResume.
        if (focused) { resumeAnswerClock(); return; }
        if (dailyWork != null) dailyWork.pauseClock();
    }

    private boolean usesPlacement() {
        // Because && binds tighter than ||, this is true when a placement draft exists, or when
        // "initialWords127" is absent and the guide has not been seen.
        return prefs.contains(WORD_PLACEMENT)
                || !prefs.contains("initialWords127")
                && !prefs.getBoolean("wordGuideSeen", false);
    }

    void placementEvent(WordPlacement placement, String type, String payload) {
        // Events are dropped unless they come from the guide currently held in wordGuide while the
        // topwords screen is shown, so a stale page cannot change state.
        if (isFinishing() || placement != wordGuide || !screen.equals("topwords")) return;
        try {
            if ("save".equals(type)) prefs.edit()
                    .putString(WORD_PLACEMENT, payload).apply();
            else if ("account".equals(type)) initialAccount();
            else if ("wordMenu".equals(type)) {
                // The payload is JSON text; a quoted literal such as "\"cat\"" parses to a String,
                // and any other value type is ignored.
                Object raw = new JSONTokener(payload).nextValue();
                if (raw instanceof String) {
                    String id = (String) raw;
                    JSONObject placeState = new JSONObject(prefs.getString(
                            WORD_PLACEMENT, "{}"));
                    // The menu opens only for a saved draft at stage "result" whose item list
                    // holds this word; otherwise the method returns without doing anything.
                    if (!"result".equals(placeState.optString("stage"))
                            || !visibleWord(id) || !byWord.containsKey(id)) return;
                    JSONArray items = placeState.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        if (id.equals(item.optString("word"))) {
                            openWordMenu(id, placement, item); return;
                        }
                    }
                }
            } else if ("play".equals(type)) {
                Object raw = new JSONTokener(payload).nextValue();
                if (raw instanceof String && visibleWord((String) raw)) playPronunciation((String) raw);
            } else if ("cue".equals(type)) {
                Object raw = new JSONTokener(payload).nextValue();
                // Each known cue name maps to one sound resource; an unknown name plays nothing.
                if ("mark".equals(raw)) feedback.sound(R.raw.fx_mark);
                else if ("tap".equals(raw)) feedback.sound(R.raw.fx_tap);
                else if ("good".equals(raw)) feedback.sound(R.raw.fx_good);
                else if ("again".equals(raw)) feedback.sound(R.raw.fx_again);
                else if ("placement".equals(raw)) feedback.sound(R.raw.fx_placement);
                else if ("wheel_tick".equals(raw)) feedback.sound(R.raw.fx_wheel_tick);
                else if ("test_start".equals(raw)) feedback.sound(R.raw.fx_test_start);
                else if ("test_prompt".equals(raw)) feedback.sound(R.raw.fx_test_prompt);
                else if ("test_pick".equals(raw)) feedback.sound(R.raw.fx_test_pick);
                else if ("test_clear".equals(raw)) feedback.sound(R.raw.fx_test_clear);
                else if ("test_ten".equals(raw)) feedback.sound(R.raw.fx_test_ten);
            } else if ("finish".equals(type)) {
                JSONObject json = new JSONObject(payload);
                InitialSelection one = new InitialSelection(prefs, false, wordRows);
                // Clamped to the row count: with 3000 rows, through 5000 becomes 3000 and -4
                // becomes 0.
                one.through = Math.max(0, Math.min(wordRows.size(), json.optInt("through")));
                // -1 marks a missing estimate, which commitSetupSelection treats as a cue to
                // rebuild it from the placement draft.
                one.estimate = json.optInt("estimate", -1);
                // Both sets are emptied so that only the lists in this payload count.
                one.unknown.clear(); one.seen.clear();
                JSONArray unknownJson = json.optJSONArray("unknown");
                if (unknownJson != null) for (int i = 0; i < unknownJson.length(); i++)
                    one.unknown.add(unknownJson.getString(i));
                JSONArray seenJson = json.optJSONArray("seen");
                if (seenJson != null) for (int i = 0; i < seenJson.length(); i++)
                    one.seen.add(seenJson.getString(i));
                JSONArray study = json.optJSONArray("study");
                // Stored so commitSetupSelection can later flag these words as studying; a missing
                // list is saved as an empty array.
                prefs.edit().putString("placementStudy273",
                        study == null ? "[]" : study.toString()).apply();
                finishMarking(one, json.optBoolean("skip"));
            }
        } catch (JSONException invalid) { Log.w("RimaFox", "Invalid placement draft", invalid); }
    }

    void reopenWordGuide() {
        // Does nothing if a guide is already open or there is no word list; the keyboard is hidden
        // first so it does not stay over the guide.
        if (wordGuide != null || topWords == null) return;
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(topWords.getWindowToken(), 0);
        openWordGuide(true);
    }

    private void openWordGuide(boolean replay) {
        final WebView guide = wordGuide = new WebView(this); replayingWordGuide = replay;
        guide.setBackgroundColor(colors.canvas);
        // Network loads are blocked, so the page works only with the bundled asset it is loaded
        // from.
        guide.getSettings().setJavaScriptEnabled(true); guide.getSettings().setBlockNetworkLoads(true);
        guide.setWebViewClient(new WebViewClient() { @Override public boolean shouldOverrideUrlLoading(
                WebView view, String url) {
            // The check runs again inside the posted task because the guide may have been closed
            // in between; returning true for every URL keeps the WebView from navigating.
            if ("foxcue://word-guide/start".equals(url) && wordGuide == guide) guide.post(() -> {
                if (wordGuide == guide && !isFinishing()) leaveWordGuide();
            });
            return true;
        }
            @Override public void onPageFinished(WebView view, String url) { language.pageReady(view, url); } });
        // A replay lays the guide over the hidden page so the word list keeps its state; the first
        // run replaces the whole content view.
        if (replay) {
            page.setVisibility(View.INVISIBLE);
            addContentView(guide, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            guide.requestFocus();
        } else setContentView(guide);
        guide.loadUrl("file:///android_asset/onboarding/guide.html?app=android&theme="
                + (colors.dark ? "dark" : "light") + (replay ? "&replay=1" : ""));
    }

    private void leaveWordGuide() {
        // A replay only removes the overlay and restores the page; the first run records the guide
        // as seen and redraws, since its guide holds the content view.
        if (replayingWordGuide) {
            closeWordGuide();
            page.setVisibility(View.VISIBLE);
            topWords.settled();
            return;
        }
        prefs.edit().putBoolean("wordGuideSeen", true).apply();
        draw();
    }
    private void closeWordGuide() {
        if (wordGuide == null) return;
        ViewGroup host = (ViewGroup) wordGuide.getParent();
        if (host != null) host.removeView(wordGuide);
        // Destroyed only after being detached from its parent; clearing the fields lets
        // reopenWordGuide open a new guide.
        wordGuide.destroy(); wordGuide = null; replayingWordGuide = false;
    }
    /** Hands the spelling page to the next instance across a configuration change. */
    @Override public Object onRetainNonConfigurationInstance() {
        SpellingTab kept = spelling;
        spelling = null;
        return kept;
    }

    @Override protected void onDestroy() {
        closeSpelling();
        if (media != null) media.close();
        speaking.release();
        dailyWork.release();
        ambience.release();
        feedback.release();
        super.onDestroy();
    }

    @Override protected void onResume() {
        super.onResume(); resumed = true; syncAmbience(); if (wordGuide != null) wordGuide.onResume();
        // During startup only the resumed flag, ambience and guide are updated.
        if (starting) return;
        if (screen.equals("profile")) draw();
        else if (paid && !account.paid()) { paid = false; draw(); }
        long now = System.currentTimeMillis();
        // Home is redrawn when it has no current card or the lesson window has closed.
        if (dailyWork != null && screen.equals("home") && (dailyWork.current(now) == null
                || !lessonIsOpen(now))) draw();
        resumeAnswerClock();
        maybeSoundCard();
        if (screen.equals("speaking")) speaking.resume();
        if (spelling != null) spelling.resume();
    }
    boolean isLessonResumed() { return resumed; }
    @Override protected void onPause() {
        // The list position is saved only while the list is on screen.
        if (topWords != null && topWords.isShown()) topWords.savePlace();
        resumed = false; syncAmbience(); if (study != null) study.dismissHint();
        if (wordGuide != null) wordGuide.onPause(); dailyWork.pauseClock(); stopPronunciation(); speaking.pause();
        if (spelling != null) spelling.pause(); feedback.stop(); super.onPause();
    }

    @Override public void onRequestPermissionsResult(
            int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Request code 704 is handed to speaking only when that screen is still shown.
        if (code == SpeakingPractice.MIC && screen.equals("speaking")) speaking.permission(results);
    }

    /**
     * Words with no stored flag count as 0.
     */
    int flag(String word) { Integer f = flags.get(word); return f == null ? UNKNOWN : f; }

    String ruleStudyStatus(String id) {
        // Checked in order: flag 2 wins, then phase 3 or 4, then phase 0 without flag 1; so phase
        // 0 with flag 1 gives the last label.
        if (flag(id) == KNOWN) return "Знали до обучения";
        int phase = schedule(id).phase;
        if (phase == CardSchedule.REVIEW || phase == CardSchedule.RELEARN) return "Уже проходили";
        if (phase == CardSchedule.NEW && flag(id) != LEARNING) return "Ещё не проходили";
        return "В изучении";
    }

    /** True while word selection, rule onboarding or the daily plan setup is still pending. */
    boolean inFirstSetup() {
        return !prefs.getBoolean("selectionDone", false) || prefs.getBoolean("ruleOnboarding", false)
                || prefs.getBoolean("dailyPlanPending", false);
    }

    void setFlag(String id, int requested) {
        // Inaccessible or unchanged requests return before the sound, so repeated taps are silent.
        if (!accessibleItem(id) || flag(id) == requested) return;
        feedback.sound(R.raw.fx_mark);
        SharedPreferences.Editor editor = prefs.edit();
        updateFlag(id, requested, editor); editor.apply();
    }

    void markKnownThrough(int end) {
        // end is a row count, not an index: end 50 marks rows 0 to 49, and only the last sound
        // plays, once.
        if (end < 1 || end > wordLimit()) return;
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < end; i++) {
            String id = wordRows.get(i);
            if (accessibleItem(id) && flag(id) != KNOWN) updateFlag(id, KNOWN, editor);
        }
        editor.apply(); feedback.sound(R.raw.fx_mark);
    }

    private void updateFlag(String id, int requested, SharedPreferences.Editor editor) {
        // Invalidated before any state changes so the plan rebuilds from the new flags.
        dailyWork.invalidate();
        lessonUndo.flagChanged(id, editor);
        List<JSONObject> samples = byWord.get(id);
        editor.putInt("flag." + id, requested); flags.put(id, requested);
        language.changed();
        // Every card of the word loses its schedule in memory and in prefs, and the current card
        // is cleared if it belongs to the word.
        for (JSONObject sample : samples) {
            String value = this.id(sample);
            if (value.equals(practiceId)) { practiceId = ""; reveal = false; }
            schedules.remove(value); dueTimes.remove(value);
            editor.remove("due." + value).remove("stage." + value)
                    .remove("phase." + value).remove("interval." + value)
                    .remove("ease." + value);
        }
        // Studying makes only the first sample due at time 0, so it is due right away.
        if (requested == 1) {
            String value = id(samples.get(0));
            dueTimes.put(value, 0L); editor.putLong("due." + value, 0L);
        }
    }

    void startMarking() {
        if (screen.equals("rules")) {
            prefs.edit().putBoolean("ruleSelectionDone", false).apply();
            ruleOptions.reset();
        } else {
            marking = true;
            prefs.edit().putBoolean("remarking", true).apply();
            wordOptions.reset();
        }
        // Cleared so draw builds a fresh list for the new marking pass.
        topWords = null;
        draw();
    }

    InitialSelection initialSelection(boolean rules) {
        boolean open = rules ? prefs.getBoolean("ruleOnboarding", false)
                : !prefs.getBoolean("selectionDone", false);
        // Returns null once that stage is finished, so callers can use null to mean no pending
        // selection.
        return open ? new InitialSelection(prefs, rules, rules ? course.ruleIds : wordRows) : null;
    }

    private void commitSetupSelection(boolean rules, SharedPreferences.Editor editor) {
        List<String> ids = rules ? course.ruleIds : wordRows;
        InitialSelection selection = new InitialSelection(prefs, rules, ids);
        // Placement counts only for words and only when the selection was not skipped.
        boolean placed = !rules && prefs.contains(WORD_PLACEMENT)
                && !prefs.getBoolean(selection.key + ".skip", false);
        // Without a saved estimate, rebuild it from the placement result.
        if (placed && selection.estimate < 0) {
            try {
                JSONObject placeState = new JSONObject(prefs.getString(WORD_PLACEMENT, "{}"));
                if ("result".equals(placeState.optString("stage"))) {
                    JSONArray items = placeState.getJSONArray("items");
                    selection.estimate = 0;
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        if ("known".equals(item.optString("status"))) selection.estimate += item.optInt("size");
                        else selection.unknown.add(item.getString("word"));
                    }
                    // through is 90% of the estimate with integer division: estimate 500 gives
                    // 450, estimate 7 gives 6.
                    selection.through = selection.estimate * 9 / 10;
                }
            } catch (JSONException ignored) { }
        }
        if (prefs.contains(selection.key) && !prefs.getBoolean(selection.key + ".skip", false)) {
            for (int i = 0; i < ids.size(); i++) {
                String id = ids.get(i);
                // After placement only visible words are touched; otherwise every accessible item
                // is.
                if (!(placed ? visibleWord(id) : accessibleItem(id))) continue;
                // Words reported unknown lose a known flag; earlier rows or seen words become
                // known only if untouched, so studying flags stay.
                if (selection.unknown.contains(id)) {
                    if (flag(id) == KNOWN) updateFlag(id, UNKNOWN, editor);
                } else if ((i < selection.through || selection.seen.contains(id)) && flag(id) == UNKNOWN) {
                    // Written directly instead of through updateFlag, so existing schedules stay
                    // and the invalidate below covers all changes at once.
                    flags.put(id, KNOWN); editor.putInt("flag." + id, KNOWN);
                }
            }
            dailyWork.invalidate();
            language.changed();
        }
        if (!rules && prefs.contains(WORD_PLACEMENT)) {
            try {
                JSONArray study = new JSONArray(prefs.getString("placementStudy273", "[]"));
                for (int i = 0; i < study.length(); i++) {
                    String id = study.getString(i);
                    if (accessibleItem(id) && flag(id) == UNKNOWN) updateFlag(id, LEARNING, editor);
                }
            } catch (JSONException ignored) { }
            editor.remove(WORD_PLACEMENT).remove("placementStudy273");
            if (placed && selection.estimate >= 0) {
                int[] byLevel = knownWordsByLevel();
                int count = 0; for (int size : byLevel) count += size;
                // The allowance is the estimate minus the known-word total, never below zero:
                // estimate 500 with 320 known gives 180.
                editor.putInt("placementAllowance", Math.max(0, selection.estimate - count));
            }
        }
        // All draft keys for this selection are removed so the next setup starts fresh.
        editor.remove(selection.key).remove(selection.key + ".skip").remove(selection.key + ".pos")
                .remove(selection.key + ".query").remove("setupPaused216");
    }

    /** Setup is an ordered flow: the daily plan and rule steps return to word selection. */
    void previousSetupStep() {
        SharedPreferences.Editor editor = prefs.edit();
        // Going back from a pending daily plan or rule onboarding reopens word selection in
        // marking mode.
        if (screen.equals("dailyPlan") && prefs.getBoolean("dailyPlanPending", false)) {
            editor.remove("dailyPlanPending").putBoolean("selectionDone", false).apply();
            marking = true; nav("topwords");
            return;
        }
        if (screen.equals("rules") && prefs.getBoolean("ruleOnboarding", false)) {
            editor.remove("ruleOnboarding").putBoolean("ruleSelectionDone", false)
                    .putBoolean("selectionDone", false).apply();
            marking = true; nav("topwords");
        }
    }

    void finishMarking(InitialSelection selection, boolean skip) {
        SharedPreferences.Editor editor = prefs.edit();
        if (selection != null) {
            // A non-null selection is saved with its skip choice; null instead resets the list
            // options for a fresh list.
            selection.save();
            editor.putBoolean(selection.key + ".skip", skip);
        } else {
            topWords = null;
            (screen.equals("rules") ? ruleOptions : wordOptions).reset();
        }
        if (screen.equals("rules")) {
            boolean onboarding = prefs.getBoolean("ruleOnboarding", false);
            editor.putBoolean("ruleSelectionDone", true).remove("ruleOnboarding");
            // Only a first rule pass leads on to the daily plan; later passes return to the rules
            // screen.
            if (onboarding) editor.putBoolean("dailyPlanPending", true);
            editor.apply();
            nav(onboarding ? "dailyPlan" : "rules");
            return;
        }
        boolean done = prefs.getBoolean("selectionDone", false);
        editor.putBoolean("selectionDone", true).putBoolean("remarking", false);
        // The first completed word selection skips the rule stage and queues the daily plan.
        if (!done) editor.remove("ruleOnboarding").putBoolean("ruleSelectionDone", true)
                .putBoolean("dailyPlanPending", true);
        editor.apply();
        marking = false;
        nav(done ? "topwords" : "dailyPlan");
    }

    private void rememberWords() {
        // Only asks the word list to remember its position when one exists.
        if (topWords != null) topWords.rememberPosition();
    }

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

    /**
     * The full card list, handed with `schedules` and `dueTimes` to `dailyWork.prepare` whenever
     * the queue is rebuilt.
     */
    private final List<JSONObject> cards = new ArrayList<>();
    /**
     * Calendar year saved by `switchTheme` just before a redraw.
     */
    private int restoredStatsYear;

    /**
     * Id of the card currently being practised. The known-word button ignores clicks from any card
     * whose id differs.
     */
    private String practiceId = "";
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
        panel.addView(top, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        top.setClipToPadding(false);
        ImageView drawerFox = addBrandFox(top, 0);
        TextView drawerName = addBrandName(top);
        drawerName.setSingleLine(true);
        drawerName.setEllipsize(TextUtils.TruncateAt.END);
        drawerName.setLayoutParams(new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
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
        LinearLayout.LayoutParams accountRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        accountRowParams.setMargins(dp(14), 0, dp(14), dp(6));
        panel.addView(accountRow, accountRowParams);
        fillDrawerAccount(accountRow);

        ScrollView drawerScroll = new ScrollView(this);
        // Zero height with weight 1 lets the scroll area take whatever height remains below the
        // header and account row.
        panel.addView(drawerScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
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
            WindowManager.LayoutParams.MATCH_PARENT);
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
        email.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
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
        parent.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout group = column();
        group.setPadding(0, 0, dp(12), 0);
        row.addView(group, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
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
        row.addView(control, width, ViewGroup.LayoutParams.WRAP_CONTENT);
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
            if (schedule(id(known)).phase != CardSchedule.NEW) return false;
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
        LinearLayout.LayoutParams slotParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        slotParams.setMarginStart(dp(4));
        slotParams.setMarginEnd(dp(4));
        actions.addView(slot, slotParams);
        slot.addView(known, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        known.setOnClickListener(view -> {
            // Clicks from a card other than the one being practised do nothing.
            if (!id(card).equals(practiceId)) return;
            // Stop the lesson audio before the queue is rebuilt.
            clearLessonAudio();
            dailyWork.clock("", false);
            setFlag(word, KNOWN);
            long at = System.currentTimeMillis();
            // The queue is prepared again at the current time. A non-null result redraws the page.
            // Otherwise the page's last child is frozen so its buttons can't act on a queue that
            // has moved on.
            if (dailyWork.prepare(at, new ReviewLimits(prefs, at), cards, schedules, dueTimes) != null) draw();
            else freezeLessonCard(page.getChildAt(page.getChildCount() - 1));
            // The hint is shown once, and only if the flag actually reads back as 2.
            if (flag(word) == KNOWN && !prefs.getBoolean("knownWordHintSeen", false)) {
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

    /*
     * Builds several pieces of the lesson screen: a row of today's remaining card counts, a dialog
     * that hosts a local web page for choosing lesson pace, the daily-plan setup form, a help panel
     * comparing the review modes, and an interface-language picker. They share the activity's
     * preferences, palette, `language` helper and `dailyWork` plan. The daily-plan form saves an
     * unfinished draft under "setupPlan." keys on every edit and restores it when the form is built
     * again. Pressing "Продолжить" commits the plan and removes the draft in one editor apply.
     */
    private static final int ICON_COLOR_LIGHT = 0xFF946700;
    private static final int ICON_COLOR_DARK = 0xFFFFCF58;
    private static final String SETUP_PLAN_MODE = "standard";

    /**
     * `values` must hold at least three counts, read in order as new, learning and review. The
     * whole row carries one spoken description and each number is hidden from accessibility, so a
     * screen reader reads one sentence instead of four.
     */
    private void addRemaining(LinearLayout parent, int[] values) {
        LinearLayout pills = new LinearLayout(this);
        pills.setGravity(Gravity.CENTER); pills.setMinimumHeight(dp(44));
        pills.setContentDescription("Осталось сегодня. Новые: " + values[0] + ", изучаемые: " + values[1] + ", повторяемые: " + values[2]);
        pills.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); pills.setFocusable(true);
        pills.setOnClickListener(view -> study.showHint("Осталось на сегодня. Новых карточек — " + values[0] + ", в изучении — " + values[1] + ", на повторение — " + values[2] + "."));
        FrameLayout holder = new FrameLayout(this);
        // In a vertical parent the holder spans the full width. In a horizontal parent it gets
        // zero width with weight 1, so it shares the leftover space with its siblings.
        if (parent.getOrientation() == LinearLayout.VERTICAL) parent.addView(holder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); else parent.addView(holder, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        holder.addView(pills, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The colors are matched to `values` by index: blue for new, a light/dark pick for
        // learning, green for review.
        int[] colorsUsed = {colors.blue, colors.pick(ICON_COLOR_LIGHT, ICON_COLOR_DARK), colors.green};
        for (int index = 0; index < 3; index++) {
            TextView part = text(pills, Integer.toString(values[index]), 15, colorsUsed[index], true);
            part.setPadding(dp(4), 0, dp(4), 0); part.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }

    private void showPaceGuide(int suggestedMinutes, int ruleCount, PlanFields fields) {
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false); web.getSettings().setBlockNetworkLoads(true);
        web.setBackgroundColor(colors.canvas);
        int grammarCount = 0;
        // Only rule ids that pass `accessibleItem` are counted. The result is sent to the page as
        // the `grammar` parameter.
        for (String id : course.ruleIds) if (accessibleItem(id)) grammarCount++;
        Uri.Builder query = new Uri.Builder();
        JSONObject weekly = dailyWork.weekly(System.currentTimeMillis());
        // Each of the five weekly keys becomes a query parameter, and `optInt` gives 0 for a
        // missing key. `getEncodedQuery` returns the pairs without a leading '?', so a '&' is
        // prepended to join them onto the URL built below, e.g.
        // "&first=3&firstBad=0&review=5&reviewBad=1&sessions=2".
        for (String key : new String[]{"first","firstBad","review","reviewBad","sessions"}) query.appendQueryParameter(key, String.valueOf(weekly.optInt(key)));
        String paceStats = "&" + query.build().getEncodedQuery();
        LinearLayout layout = column(); layout.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Dialog dialog = new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setTitle("Сколько времени займёт урок");
        button(layout, "Закрыть", colors.surface, dialog::dismiss);
        GradientDrawable panel = bg(colors.canvas, 18); layout.setBackground(panel); layout.setClipToOutline(true);
        dialog.setContentView(layout); dialog.getWindow().setBackgroundDrawable(panel);
        // Each side takes the smaller of a fixed dp cap and a share of the activity window. For
        // example, a 1000 px wide window gives 940 px, unless dp(440) is smaller than that.
        dialog.getWindow().setLayout(Math.min(dp(440), (int)(getWindow().getDecorView().getWidth() * .94f)),
                Math.min(dp(540), (int)(getWindow().getDecorView().getHeight() * .85f)));
        // Back is intercepted only while the page URL contains "#pace-". It is then forwarded on
        // key-up as a click on the page's 'back' element, and both down and up are consumed so the
        // dialog stays open. In every other case it returns false and Back closes the dialog
        // normally.
        dialog.setOnKeyListener((d, code, event) -> {
            String url = web.getUrl();
            if (code != KeyEvent.KEYCODE_BACK || url == null || !url.contains("#pace-")) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) web.evaluateJavascript("document.getElementById('back').click()", null);
            return true;
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) { language.pageReady(view, url); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the load, so any navigation outside the pace-guide asset
                // is blocked and the dialog only ever shows that page.
                return !url.startsWith("file:///android_asset/pace-guide.html");
            }
        });
        web.addJavascriptInterface(new Object() {
            // JavaScript interface methods are not called on the UI thread, hence `runOnUiThread`
            // below. Values outside 1–1440 minutes or 0 to ruleCount+50 rules are dropped
            // silently, and the dialog stays open.
            @JavascriptInterface public void applyPlan(int minutes, double dailyRules) {
                if (minutes < 1 || minutes > 1440 || dailyRules < 0 || dailyRules > ruleCount + 50) return;
                // The chosen minutes are pushed into the plan form's own web entry through its
                // `pickPaceMinutes` function before the dialog closes.
                runOnUiThread(() -> { fields.entry.evaluateJavascript("pickPaceMinutes(" + minutes + ")", null); dialog.dismiss(); });
            }
        }, "FoxPace");
        web.loadUrl("file:///android_asset/pace-guide.html?minutes=" + suggestedMinutes + "&rules=" + ruleCount +
                paceStats + "&words=" + wordLimit() + "&grammar=" + grammarCount +
                "&theme=" + (colors.dark ? "dark" : "light"));
        // On dismiss the WebView is detached and destroyed, so nothing may touch `web` after the
        // dialog closes.
        dialog.setOnDismissListener(ignored -> { layout.removeView(web); web.destroy(); });
        dialog.show();
        language.watch(dialog.getWindow().getDecorView());
    }

    private void dailyPlan() {
        heading("Дневной план"); space(body,12);
        // A draft is restored only if the average field or the mode flag was stored. Each field is
        // copied only when its key exists, and the mode defaults to false.
        Bundle draft = null; if (prefs.contains("setupPlan.average") || prefs.contains("setupPlan."+SETUP_PLAN_MODE)) {
            draft = new Bundle(); for (String name : SETUP_PLAN_FIELDS) if (prefs.contains("setupPlan."+name)) draft.putString(name, prefs.getString("setupPlan."+name,""));
            draft.putBoolean(SETUP_PLAN_MODE, prefs.getBoolean("setupPlan."+SETUP_PLAN_MODE,false));
        }
        ReviewModeFields fields = new ReviewModeFields(body, true, draft);
        // Every change rewrites the whole draft, the mode flag plus all eight fields, from the
        // form's current state. The draft therefore always mirrors the screen, not just the last
        // field edited.
        fields.onModeChanged = () -> { Bundle value = new Bundle(); fields.draft(value);
            SharedPreferences.Editor changed = prefs.edit().putBoolean("setupPlan."+SETUP_PLAN_MODE,value.getBoolean(SETUP_PLAN_MODE));
            for (String name : SETUP_PLAN_FIELDS) changed.putString("setupPlan."+name, value.getString(name)); changed.apply(); };
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) { fields.onModeChanged.run(); }
        }; fields.plan.onChange = fields.onModeChanged;
        for (EditText input : new EditText[]{fields.fixedNew, fields.fixedRules, fields.reviews}) input.addTextChangedListener(watcher);
        LinearLayout hint = column(); hint.setBackground(bg(colors.warm, 12));
        hint.setPadding(dp(14), dp(12), dp(14), dp(12)); body.addView(hint, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView note = text(planNoteRow(hint, R.drawable.ic_level_info, colors.accent,
                "Режим и дневной план можно изменить в любой момент."), "Меню → Настройки → Повторения", 13, colors.accent, true);
        note.setPadding(0, dp(5), 0, 0);
        button(body, "Продолжить", PEACH, () -> {
            // If `fields.save` rejects the input, nothing is applied and the draft keys stay, so
            // the user can correct the input and try again.
            SharedPreferences.Editor changed = prefs.edit(); if (!fields.save(changed)) return;
            // Both selections are written to the same editor, false first and then true, before
            // the single apply.
            commitSetupSelection(false, changed); commitSetupSelection(true, changed);
            for (String name : SETUP_PLAN_FIELDS) changed.remove("setupPlan."+name);
            // The draft keys and "dailyPlanPending" are removed in the same apply that stores the
            // plan. A partly finished commit therefore can't leave both the saved plan and a stale
            // draft.
            changed.remove("dailyPlanPending").remove("setupPlan."+SETUP_PLAN_MODE).apply();
            // The cached plan and both option sets are reset, so the next screens recompute with
            // the new settings.
            dailyWork.invalidate(); wordOptions.reset(); ruleOptions.reset();
            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(body.getWindowToken(), 0);
            nav("progress");
        });
    }

    /**
     * Returns the inner text column, not the row, so callers can append lines under the message,
     * as `dailyPlan` does with the menu path.
     */
    private LinearLayout planNoteRow(LinearLayout parent, int icon, int color, String message) {
        LinearLayout row = new LinearLayout(this); parent.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageView mark = new ImageView(this); mark.setImageResource(icon); mark.setColorFilter(color);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); row.addView(mark, dp(18), dp(18));
        LinearLayout text = column(); text.setPadding(dp(10), 0, 0, 0);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        text(text, message, 14, colors.ink, false).setPadding(0, 0, 0, 0);
        return text;
    }

    private void showReviewModeHelp() {
        // The texts contrast the two modes: time-bounded with a variable count of new cards,
        // versus a fixed count of new cards with variable duration.
        LinearLayout help = WordDialog.panel(this); text(help, "Адаптивный", 17, colors.ink, true);
        text(help, "Если важно уложиться в отведённое время. Сначала идут повторы, а оставшееся время занимают новые карточки. В загруженный день их будет меньше.", 15, colors.muted, false);
        space(help, 12); line(help); space(help, 12); text(help, "Обычный", 17, colors.ink, true);
        text(help, "Если хотите брать столько же новых карточек каждый день. Вы задаёте их количество и максимум повторов. Длительность урока может меняться.", 15, colors.muted, false);
        WordDialog.show(this, "Какой режим выбрать?", "", help, true);
    }

    private void interfaceLanguageSetting() {
        LinearLayout panel = settingsPanel();
        text(panel, "Язык интерфейса", 17, colors.ink, true);
        RadioGroup options = new RadioGroup(this) {
            // Options share one row when their labels fit, otherwise they stack.
            @Override protected void onMeasure(int width, int height) {
                // Widths are measured on `language.display` text, the label actually shown, plus
                // padding and 4 dp gaps. For example, with 300 px available and three labels of 90
                // px each plus 8 px padding, the total is 3×98+8+8=310, so the options stack
                // vertically.
                int available = View.MeasureSpec.getSize(width), horizontal = 0;
                for (int index = 0; index < getChildCount(); index++) {
                    RadioButton button = (RadioButton)getChildAt(index);
                    String label = language.display(button.getText().toString());
                    horizontal += (int)Math.ceil(button.getPaint().measureText(label)) + button.getPaddingLeft() + button.getPaddingRight() + (index == 0 ? 0 : dp(4));
                }
                boolean oneRow = available >= horizontal; setOrientation(oneRow ? HORIZONTAL : VERTICAL);
                for (int index = 0; index < getChildCount(); index++) {
                    // Layout params are changed before `super.onMeasure` so this same pass already
                    // measures with the new orientation, widths, weights and margins.
                    LayoutParams child = (LayoutParams)getChildAt(index).getLayoutParams();
                    child.width = oneRow ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
                    child.weight = oneRow ? 1f : 0f;
                    child.leftMargin = oneRow && index > 0 ? dp(4) : 0;
                    child.topMargin = !oneRow && index > 0 ? dp(4) : 0;
                } super.onMeasure(width, height);
            }
        };
        panel.addView(options, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // `values` and `labels` are parallel arrays, and each button's tag carries the value that
        // gets stored.
        String[] values = {"adaptive", "ru", "en"};
        String[] labels = {"Адаптивный", "Русский", "Английский"};
        for (int index = 0; index < values.length; index++) {
            RadioButton button = new RadioButton(this);
            button.setId(View.generateViewId());
            button.setTag(values[index]); button.setButtonDrawable(null); button.setText(labels[index]);
            button.setTextSize(14); button.setTypeface(semibold); button.setTextColor(colors.ink);
            button.setSingleLine(true); button.setMinWidth(0); button.setGravity(Gravity.CENTER);
            button.setMinHeight(dp(44)); button.setPadding(dp(2), dp(4), dp(2), dp(4));
            RadioGroup.LayoutParams layout = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (index > 0) layout.leftMargin = dp(4); options.addView(button, layout);
            // The current mode is checked before the listener is attached further down, so
            // building the picker writes nothing to preferences.
            if (values[index].equals(language.mode())) options.check(button.getId());
        }
        // Every button is restyled from its checked state. This runs once at build time and again
        // after each selection.
        Runnable paint = () -> {
            for (int index = 0; index < options.getChildCount(); index++) {
                RadioButton child = (RadioButton) options.getChildAt(index); boolean checked = child.isChecked();
                GradientDrawable box = bg(checked ? colors.warm : colors.soft, 11);
                box.setStroke(dp(1), checked ? colors.accent : colors.edge); child.setBackground(box);
            }
        }; paint.run();
        options.setOnCheckedChangeListener((group, id) -> {
            // The lookup is guarded because the group can report an id with no matching button,
            // for example when the check is cleared.
            View selected = group.findViewById(id); if (selected == null) return;
            String mode = (String)selected.getTag();
            // The choice is stored under "interfaceLanguage" and applied at once through
            // `language.setMode`.
            prefs.edit().putString(AdaptiveLanguage.SETTING, mode).apply();
            language.setMode(mode); paint.run();
        });
    }

    /*
     * Builds the lesson and repetition settings screen and runs account sign-in, sign-out, identity
     * refresh and account edits through `PracticeApi.async`. Unsaved settings live in local arrays and
     * views. `redrawForTheme` is swapped for a closure that packs them into a `Bundle`, so a redraw
     * can rebuild the screen without losing the draft. Account requests share two guards:
     * `accountBusy` blocks overlapping requests, and `authRevision` is bumped when a logout or edit
     * starts so that a late `auth/me` reply is dropped. Every callback checks
     * `isFinishing`/`isDestroyed` before touching views, and any change of signed-in state restarts
     * the activity through `reopenProfile`.
     */

    /**
     * Incremented by `logout` and account edits; `refreshAccount` remembers the value it started
     * with and discards its reply if the value has changed since.
     */
    private int authRevision;
    /**
     * True while a login, register, logout or edit request is in flight. Each entry point returns
     * early while it is set, and each callback clears it before the finishing check, so it cannot
     * stay stuck after the activity closes.
     */
    private boolean accountBusy;
    /**
     * Starts as a plain redraw; the settings screen replaces it with a closure that keeps the
     * unsaved draft.
     */
    private Runnable redrawForTheme = this::draw;

    /**
     * A non-null `saved` is a draft produced by `redrawForTheme`, and its values take precedence
     * over stored preferences; with null, every control starts from prefs.
     */
    private void repetitionSettings(Bundle saved) {
        heading("Повторения");
        LinearLayout panel = settingsPanel();
        ReviewModeFields reviewMode = new ReviewModeFields(panel, false, saved);
        // One-element array so the picker and save lambdas can change it; holds minutes since
        // midnight, with a default of 240 meaning 04:00.
        int[] minute = {prefs.getInt("resetMinute", 240)};
        if (saved != null) minute[0] = saved.getInt("minute");
        Button reset = new Button(this);
        reset.setText(clockLabel(minute[0]));
        space(panel, 8);
        line(panel);
        space(panel, 9);
        reviewSettingRow(panel, "Начало учебного дня", "По местному времени устройства.", reset);
        // The picker opens at `minute/60` and `minute%60` in 24-hour mode and stores
        // `hour*60+value`, e.g. 07:30 gives 450.
        reset.setOnClickListener(v -> new TimePickerDialog(this, (picker, hour, value) ->
                reset.setText(clockLabel(minute[0] = hour * 60 + value)),
                minute[0] / 60, minute[0] % 60, true).show());
        LinearLayout contents = settingsPanel();
        text(contents, "Карточки урока", 18, colors.ink, true);
        Switch sentenceSetting = new Switch(this);
        sentenceSetting.setText("Создавать предложения в уроке");
        sentenceSetting.setTextColor(colors.ink);
        sentenceSetting.setTypeface(semibold);
        sentenceSetting.setTextSize(15);
        sentenceSetting.setMinHeight(dp(52));
        sentenceSetting.setSwitchPadding(dp(8));
        contents.addView(sentenceSetting, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        line(contents);
        // Draft first, then prefs; both default to true, so a first run has sentences enabled.
        sentenceSetting.setChecked(saved == null
                ? prefs.getBoolean("lessonSentences", true)
                : saved.getBoolean("lessonSentences", true));
        String pictureMode = saved == null ? prefs.getString("lessonPicture", "ask")
                : saved.getString("lessonPicture", "ask");
        StudyTools.PictureMode[] pictureModes = StudyTools.PictureMode.values();
        TextView pictureLabel = text(contents, "Картинка для новых слов", 15, colors.ink, true);
        Spinner pictureSetting = new Spinner(this, Spinner.MODE_DROPDOWN);
        pictureSetting.setId(View.generateViewId());
        pictureLabel.setLabelFor(pictureSetting.getId());
        pictureSetting.setMinimumHeight(dp(48));
        ArrayAdapter<StudyTools.PictureMode> pictureAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, pictureModes) {
            // Returning false makes the dropdown ask `isEnabled` for each row instead of treating
            // all rows as selectable.
            @Override 
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return pictureModes[position].available(paidAccount(),
                        sentenceSetting.isChecked());
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // The collapsed spinner shows only the plain title; the availability hint appears
                // only in dropdown rows.
                TextView label = (TextView) super.getView(position, view, parent);
                label.setText(pictureModes[position].title);
                label.setTextColor(colors.ink);
                label.setTypeface(regular);
                return label;
            }

            @Override
            public View getDropDownView(int position, View view, ViewGroup parent) {
                // A disabled row gets a reason suffix: a paid account can only be blocked by
                // sentences being off, anyone else needs a subscription.
                TextView line = (TextView) super.getDropDownView(position, view, parent);
                boolean enabled = isEnabled(position);
                line.setText(language.display(pictureModes[position].title + (enabled ? ""
                        : " · " + (paidAccount() ? "включите предложения" : "доступно с подпиской"))));
                line.setTextColor(enabled ? colors.ink : colors.muted);
                line.setTypeface(regular);
                line.setBackgroundColor(colors.surface);
                return line;
            }
        };
        pictureAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pictureSetting.setAdapter(pictureAdapter);
        // `read` resolves the stored name against the current plan and switch; its ordinal is used
        // as the spinner position, which holds because the adapter is built from `values()` in the
        // same order.
        pictureSetting.setSelection(StudyTools.PictureMode.read(pictureMode,
                paidAccount(), sentenceSetting.isChecked()).ordinal());
        contents.addView(pictureSetting, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // If turning sentences off makes the current choice unavailable, the selection falls back
        // to `ask`. `notifyDataSetChanged` then re-renders the rows with their new enabled state
        // and suffixes.
        sentenceSetting.setOnCheckedChangeListener((button, checked) -> {
            if (!pictureAdapter.isEnabled(pictureSetting.getSelectedItemPosition()))
                pictureSetting.setSelection(StudyTools.PictureMode.ask.ordinal());
            pictureAdapter.notifyDataSetChanged();
        });
        // Captures the unsaved review mode, reset minute, switch and picture mode into a draft,
        // and passes it to `draw`, which brings it back here as `saved`.
        redrawForTheme = () -> {
            Bundle draft = new Bundle();
            reviewMode.draft(draft);
            draft.putInt("minute", minute[0]);
            draft.putBoolean("lessonSentences", sentenceSetting.isChecked());
            draft.putString("lessonPicture",
                    pictureModes[pictureSetting.getSelectedItemPosition()].name());
            draw(draft);
        };
        interfaceLanguageSetting();
        button(body, "Сохранить", PEACH, () -> {
            SharedPreferences.Editor editor = prefs.edit();
            // When review-mode validation fails, nothing is applied, so none of the settings are
            // persisted.
            if (!reviewMode.save(editor)) return;
            // A changed day-start minute invalidates the undo history. It is cleared and written
            // through the same editor, so it is committed together with the new minute.
            if (minute[0] != prefs.getInt("resetMinute", 240)) {
                lessonUndo.clear();
                lessonUndo.save(editor);
            }
            editor.putInt("resetMinute", minute[0])
                    .putBoolean("lessonSentences", sentenceSetting.isChecked())
                    .putString("lessonPicture",
                            pictureModes[pictureSetting.getSelectedItemPosition()].name()).apply();
            // Drops the cached daily plan and the current practice state so the next draw uses the
            // new settings; `draw()` without a draft rebuilds from the just-saved prefs.
            dailyWork.invalidate(); practiceId = "";
            reveal = false;
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(body.getWindowToken(), 0);
            Toast.makeText(this, "Настройки сохранены", Toast.LENGTH_SHORT).show(); draw(); });
        space(body, 12);
        text(body, "В основе интервальных повторений — метод Петра Возняка.\nAlgorithm SM-2, © Copyright SuperMemo World, 1991.", 13, colors.muted, false);
    }

    private void reopenProfile() {
        // Restarts with `openProfile` and finishes this instance, so the whole UI is rebuilt from
        // the new account state.
        startActivity(new Intent(this, LessonActivity.class).putExtra("openProfile", true));
        finish();
    }

    private void refreshAccount() {
        // Snapshot compared in the callback; a logout or edit started meanwhile makes this reply
        // stale.
        int revision = authRevision;
        PracticeApi.async(() -> PracticeApi.json("auth/me", new JSONObject()), (data, error) -> {
            if (revision != authRevision || isFinishing() || isDestroyed()) return;
            // Session expiry is recognised by this exact error text; it signs out locally and
            // restarts on the profile.
            if (PracticeApi.EXPIRED.equals(error)) {
                account.signOut();
                reopenProfile();
                return;
            }
            if (error == null && data.optJSONObject("user") != null) {
                boolean nextPaid = "paid".equals(data.optJSONObject("user").optString("plan"));
                JSONObject user = data.optJSONObject("user");
                // Computed before `updateIdentity` overwrites the stored email and nickname.
                boolean identityChanged = !account.email().equals(user.optString("email")) ||
                        !account.nickname().equals(user.optString("nickname"));
                account.updateIdentity(user);
                // A plan change resets practice state and always redraws; a pure identity change
                // redraws only when the profile is showing.
                if (paid != nextPaid) {
                    paid = nextPaid; practiceId = ""; reveal = false; draw();
                }
                else if (identityChanged && screen.equals("profile")) draw();
            }
        });
    }

    boolean signedIn() { return account.signedIn(); }

    /**
     * `register` chooses the form's initial mode. The callback's `authenticate` flag picks the
     * register or login endpoint, and the nickname is sent only for registration; `JSONObject.put`
     * with null leaves the key out.
     */
    void openAccountForm(boolean register) {
        if (accountBusy) return;
        new AccountForm(this, register, (form, authenticate, email, password, nickname) -> {
            accountBusy = true;
            PracticeApi.async(() -> PracticeApi.json(authenticate ? "auth/register" : "auth/login",
                    new JSONObject().put("email", email).put("password", password)
                            .put("nickname", authenticate ? nickname : null)),
                    (data, error) -> {
                accountBusy = false;
                if (isDestroyed() || isFinishing()) return;
                // On success the form closes and the activity restarts. If storing the session
                // throws, the failure message replaces the error and the form stays open.
                if (error == null) try { account.accept(data, authenticate); form.dismiss();
                    reopenProfile(); return; } catch (Exception ignored) {
                    error = "Не удалось сохранить вход. Войдите ещё раз."; }
                form.showFailure(error);
            });
        }).show();
    }

    private void logout() {
        if (accountBusy) return;
        accountBusy = true;
        // Bumped before the request so an `auth/me` reply still in flight cannot redraw with the
        // old account.
        authRevision++;
        PracticeApi.async(() -> PracticeApi.json("auth/logout", new JSONObject()),
                (data, error) -> {
                    accountBusy = false;
                    if (isFinishing() || isDestroyed()) return;
                    // A failed logout keeps the local session; only a successful reply signs out.
                    if (error != null) {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        return;
                    }
                    account.signOut();
                    reopenProfile();
                });
    }

    /**
     * A signed-in user gets a dialog titled with the email that offers logout; otherwise the login
     * form opens.
     */
    void initialAccount() {
        if (signedIn()) language.alert().setTitle(account.email())
                .setPositiveButton("Закрыть", null)
                .setNegativeButton("Выйти", (dialog, which) -> logout()).show();
        else openAccountForm(false);
    }

    /**
     * A tappable row with a sideways chevron; the `endpoint` string passed here decides which
     * fields `editAccount` shows.
     */
    private void accountSetting(LinearLayout layout, String title, String endpoint) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(52));
        row.setPadding(dp(16), 0, dp(14), 0);
        layout.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        text(row, title, 15, colors.ink, true).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView arrow = new ImageView(this); arrow.setImageResource(R.drawable.ic_sentence_chevron);
        arrow.setRotation(-90); arrow.setColorFilter(colors.muted); row.addView(arrow, dp(18), dp(18));
        row.setFocusable(true); row.setContentDescription(title); row.setOnClickListener(v -> editAccount(endpoint, title));
    }

    /**
     * Adds a labelled single-line field with `TYPE_CLASS_TEXT` always ORed in, a hard length cap
     * from `LengthFilter`, and 10dp of spacing after it.
     */
    private EditText accountField(LinearLayout form, String hint, int flags, int limit) {
        TextView label = text(form, hint, 13, colors.muted, true);
        EditText input = new EditText(this); input.setSingleLine(); input.setInputType(flags | InputType.TYPE_CLASS_TEXT);
        input.setTypeface(regular); input.setId(View.generateViewId());
        input.setContentDescription(hint);
        label.setLabelFor(input.getId());
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)}); input.setTextColor(colors.ink); input.setTextSize(16);
        input.setPadding(dp(12), 0, dp(12), 0); input.setBackground(bg(colors.soft, 12));
        form.addView(input, ViewGroup.LayoutParams.MATCH_PARENT, dp(48)); space(form, 10); return input;
    }

    private void editAccount(String endpoint, String title) {
        if (accountBusy) return;
        // "nickname" shows only the nickname field, "email" shows the new address plus the current
        // password, and "password" shows current, new and repeat; any other endpoint shows only
        // the current password.
        boolean nickname = endpoint.equals("nickname");
        boolean email = endpoint.equals("email");
        ScrollView scroll = new ScrollView(this); LinearLayout form = column(); scroll.addView(form);
        form.setPadding(dp(20), dp(12), dp(20), 0);
        EditText input = nickname || email ? accountField(form, nickname ? "Никнейм" : "Новая почта",
                nickname ? InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, nickname ? 24 : 254) : null;
        if (input != null) input.setText(nickname ? account.nickname() : account.email());
        EditText current = nickname ? null : accountField(form, "Текущий пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 256);
        EditText newPassword = endpoint.equals("password") ? accountField(form, "Новый пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 256) : null;
        EditText repeat = newPassword == null ? null : accountField(form, "Повторите новый пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 256);
        TextView error = text(form, "", 13, colors.danger, false); error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        AlertDialog dialog = language.alert().setTitle(title).setView(scroll).setPositiveButton("Сохранить", null)
                .setNegativeButton("Отмена", null).create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show(); language.watch(dialog.getWindow().getDecorView());
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE),
                cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // The last visible field gets a Done action that submits the form.
        EditText lastField = repeat != null ? repeat : current != null ? current : input;
        lastField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        lastField.setOnEditorActionListener((view, actionId, keyEvent) -> {
            // Accepts the IME Done action and also a hardware Enter key-down, which arrives with a
            // different action id.
            if (actionId != EditorInfo.IME_ACTION_DONE && (keyEvent == null ||
                    keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER ||
                    keyEvent.getAction() != KeyEvent.ACTION_DOWN)) return false;
            ok.performClick(); return true;
        });
        // The listener is set on the button after `show`, replacing the dialog's default click
        // handling, so the dialog stays open on validation errors.
        ok.setOnClickListener(view -> {
            String value = input == null ? "" : input.getText().toString().trim();
            String currentValue = current == null ? "" : current.getText().toString();
            String newValue = newPassword == null ? "" : newPassword.getText().toString();
            // Rules are checked in order and only the first failure is shown; e.g. a 6-character
            // new password with a matching repeat reports the length rule.
            if (nickname && !AccountForm.validNickname(value))
                error.setText("От 3 до 24 символов: русские или английские буквы, цифры, дефис и подчёркивание.");
            else if (email && !Patterns.EMAIL_ADDRESS.matcher(value).matches())
                error.setText("Введите правильный адрес почты.");
            else if (current != null && currentValue.isEmpty())
                error.setText("Введите текущий пароль.");
            else if (newPassword != null && newValue.length() < 8)
                error.setText("Новый пароль должен содержать минимум 8 символов.");
            else if (repeat != null && !newValue.equals(repeat.getText().toString()))
                error.setText("Новые пароли не совпадают.");
            else if (!accountBusy) {
                // Bumping `authRevision` voids pending refreshes. The buttons and back-cancel are
                // disabled until the reply arrives.
                accountBusy = true; authRevision++; error.setText("");
                ok.setEnabled(false); cancel.setEnabled(false); dialog.setCancelable(false);
                // The body uses the endpoint name as its key, e.g. "email" posts `{"email": value,
                // "currentPassword": ...}` to "auth/email".
                PracticeApi.async(() -> { JSONObject body = new JSONObject();
                    if (input != null) body.put(endpoint, value);
                    if (current != null) body.put("currentPassword", currentValue);
                    if (newPassword != null) body.put("newPassword", newValue);
                    return PracticeApi.json("auth/" + endpoint, body); },
                        (data, failure) -> {
                    accountBusy = false;
                    if (isDestroyed() || isFinishing()) return;
                    // On expiry the dialog closes, the local session is cleared and the profile
                    // reopens.
                    if (PracticeApi.EXPIRED.equals(failure)) {
                        dialog.dismiss(); account.signOut(); reopenProfile(); return; }
                    // Other failures show inline and re-enable the dialog so the user can retry.
                    if (failure != null) { error.setText(failure);
                        ok.setEnabled(true); cancel.setEnabled(true); dialog.setCancelable(true); return; }
                    // On success the returned user updates the stored identity before the redraw,
                    // so the profile shows the new values.
                    account.updateIdentity(data.optJSONObject("user")); dialog.dismiss(); draw();
                    Toast.makeText(this, endpoint.equals("password") ? "Пароль изменён."
                            : "Изменения сохранены.", Toast.LENGTH_SHORT).show(); });
            }
        });
    }

    /*
     * Builds the profile screen: an account card with nickname, email and password settings when
     * signed in, or sign-in and sign-up buttons otherwise, followed by progress sync, a subscription
     * block, privacy and profile reset. The subscription block is filled asynchronously from the
     * billing endpoints, and each reply refreshes the account expiry and the cached paid flag. A
     * change in paid state resets word and rule options and the current practice. Helper methods
     * decide which words and grammar rules count as familiar, using a flag value of 2 or a card
     * schedule in phase 3, and export the result as JSON or per-level counts.
     */

  private void profile() {
    heading("Профиль");
    space(body, 8);
    if (signedIn()) {
      LinearLayout account = column();
      account.setBackground(bg(colors.warm, 16));
      account.setPadding(dp(16), dp(13), dp(16), dp(13));
      body.addView(account, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      text(account, this.account.nickname().isEmpty() ? "Аккаунт RimaFox" : this.account.nickname(), 20, colors.ink, true);
      text(account, this.account.email(), 14, colors.muted, false);
      space(body, 12);
      LinearLayout settings = column();
      settings.setBackground(bg(colors.soft, 14));
      body.addView(settings, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      accountSetting(settings, this.account.nickname().isEmpty() ? "Задать никнейм" : "Изменить никнейм", "nickname");
      line(settings); accountSetting(settings, "Изменить почту", "email");
      line(settings); accountSetting(settings, "Изменить пароль", "password");
      button(body, "Выйти", colors.soft, this::logout);
    } else {
      button(body, "Войти", PEACH, () -> openAccountForm(false));
      button(body, "Создать аккаунт", colors.soft, () -> openAccountForm(true));
    }
    space(body, 20);
    // The sync receives reopenProfile as its completion callback, so the screen is rebuilt with
    // fresh data after syncing.
    button(body, "Синхронизировать прогресс", colors.warm, () -> new ProgressSync(this, account,
        new ProgressData(prefs, wordHistory, byWord), this::reopenProfile).start());
    String email = prefs.getString("syncEmail", "");
    text(body, email.isEmpty() ? "Слова, правила, повторения и ваши предложения на всех устройствах."
        : "Аккаунт синхронизации · " + email, 13, colors.muted, false);
    space(body, 20);
    text(body, "Подписка RimaFox", 19, colors.ink, true);
    LinearLayout plan = column();
    body.addView(plan, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    button(body, "Что даёт подписка?", colors.soft, () -> showBenefits("all"));
    loadSubscription(plan);
    if (focusPlans) {
      focusPlans = false;
      // Posting defers the scroll until after layout, when plan.getTop() has a real value; for
      // example, a top of 600 px at density 3 scrolls to 600 - 240 = 360 px, and Math.max keeps a
      // block near the top from scrolling to a negative offset.
      plan.post(() -> {
        if (body.getParent() instanceof ScrollView) {
          ((ScrollView) body.getParent()).smoothScrollTo(0, Math.max(0, plan.getTop() - dp(80)));
        }
      });
    }
    space(body, 12);
    button(body, "Политика конфиденциальности", colors.soft, () -> openPrivacy(true));
    button(body, "Сбросить профиль", colors.pick(0xFFFFEDE8, 0xFF533637), () -> language.alert()
        .setTitle("Сбросить профиль?")
        .setMessage("Прогресс, история повторений, предложения, картинки и настройки этого профиля будут удалены с устройства. Вы снова начнёте с выбора знакомых слов.")
        .setNegativeButton("Отмена", null)
        .setPositiveButton("Сбросить профиль", (dialog, which) -> resetProfile()).show());
  }
  private void loadSubscription(LinearLayout target) {
    target.removeAllViews();
    text(target, "Загружаем тариф…", 14, colors.muted, false);
    // A null method and zero months mean only the status is requested; no checkout is opened.
    requestSubscription(target, null, 0);
  }
  /**
   * Groups digits by Russian locale rules, so 1990 is shown with a grouping separator before
   * "990", followed by the ruble sign.
   */
  private String rubles(int amount) {
    return NumberFormat.getIntegerInstance(new Locale("ru", "RU")).format(amount) + " ₽";
  }
  /**
   * A null paymentMethod asks billing/status; a non-null one asks billing/checkout. A months value
   * of 0 is put as null, which org.json treats as removing the key, so the server then picks its
   * default period.
   */
  private void requestSubscription(LinearLayout target, String paymentMethod, int purchasedMonths) {
    if (paymentMethod != null) {
      target.removeAllViews();
      text(target, "Открываем оплату…", 14, colors.muted, false);
    }
    // The account scope is captured before the request so that a reply arriving after sign-out or
    // an account switch is dropped by the check below.
    String scope = account.scope();
    PracticeApi.async(() -> paymentMethod == null ? PracticeApi.json("billing/status", new JSONObject())
        : PracticeApi.json("billing/checkout", new JSONObject()
        .put("method", paymentMethod).put("months", purchasedMonths == 0 ? null : Integer.valueOf(purchasedMonths))), (result, error) -> {
      // Also stops if the activity is closing or the target view was detached by a redraw, so
      // stale replies never add views.
      if (isDestroyed() || isFinishing() || !target.isAttachedToWindow() || !scope.equals(account.scope())) return;
      target.removeAllViews();
      if (error != null) {
        // An expired login is recognised by this exact error text; the account is signed out and
        // the profile redrawn instead of showing a retry button.
        if (PracticeApi.EXPIRED.equals(error)) {
          account.signOut();
          reopenProfile();
          return;
        }
        text(target, error, 14, colors.muted, false);
        button(target, "Проверить ещё раз", colors.soft, () -> loadSubscription(target));
        return;
      }
      JSONObject pending = result.optJSONObject("pending");
      String paymentUrl = pending == null ? "" : pending.optString("url", "");
      if (signedIn()) {
        account.updateExpiry(result.optLong("paidUntil"));
        // Only an actual change of paid state clears the cached word and rule options and the
        // current practice, so repeated status checks leave them untouched.
        if (paid != account.paid()) {
          authRevision++;
          paid = account.paid();
          wordOptions.reset();
          ruleOptions.reset();
          practiceId = "";
          reveal = false;
        }
      }
      SubscriptionOptions options = new SubscriptionOptions(this, result);
      target.addView(options, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      if (result.optBoolean("test")) {
        text(target, "Тестовый магазин · оплата учебная.", 14, colors.muted, false);
      }
      if (!result.optBoolean("available")) {
        text(target, "Приём платежей пока не открыт.", 14, colors.muted, false);
      } else if (!signedIn()) {
        button(target, "Войти для покупки", PEACH, () -> openAccountForm(false));
      } else if (pending != null) {
        text(target, "Ожидаем оплату · " + pending.optString("label", "30 дней")
            + " · " + rubles(pending.optInt("price", result.optInt("price"))), 15, colors.ink, true);
        // The checkout link is offered only when it uses https; any other URL leaves just the
        // "check payment" button.
        if (paymentUrl.startsWith("https://")) {
          button(target, "Продолжить оплату", PEACH, () -> openCheckout(paymentUrl));
        }
        button(target, "Проверить оплату", colors.soft, () -> loadSubscription(target));
        // The browser opens automatically only for a reply to a checkout request; a plain status
        // check that finds a pending payment only shows the buttons.
        if (paymentMethod != null && paymentUrl.startsWith("https://")) {
          openCheckout(paymentUrl);
        }
      } else {
        if ("canceled".equals(result.optString("lastStatus"))) {
          text(target, "Последний платёж отменён.", 14, colors.muted, false);
        }
        // The chosen period is read from the options view when the button is tapped, not when it
        // is built.
        button(target, "Оплатить через СБП", PEACH,
            () -> requestSubscription(target, "sbp", options.months()));
        button(target, "Оплатить картой", colors.soft,
            () -> requestSubscription(target, "bank_card", options.months()));
      }
      // Toggles between "free" and "paid" using the paid value captured when the button was built,
      // then redraws the whole screen on success.
      if (result.optBoolean("developer") && signedIn()) {
        button(target, "Тестовый доступ · " + (paid ? "выключить" : "включить"), colors.soft,
            () -> PracticeApi.async(() -> PracticeApi.json("auth/plan", new JSONObject()
                .put("plan", paid ? "free" : "paid")), (saved, saveError) -> {
              if (!target.isAttachedToWindow()) return;
              if (saveError == null) {
                account.updateIdentity(saved.optJSONObject("user"));
                draw();
              } else {
                Toast.makeText(this, saveError, Toast.LENGTH_LONG).show();
              }
            }));
      }
    });
  }
  private void openCheckout(String url) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, "Установите браузер, чтобы открыть оплату.", Toast.LENGTH_LONG).show();
    }
  }
  /**
   * Images are removed first, then review rows, then preferences; commit() is synchronous, so a
   * failed write is reported and the activity is not restarted.
   */
  private void resetProfile() {
    try {
      study.resetImages();
      wordHistory.getWritableDatabase().delete("reviews", null, null);
      if (!prefs.edit().clear().commit()) throw new IOException("Сохранение недоступно");
    } catch (IOException | SQLiteException e) {
      Toast.makeText(this, "Не удалось завершить сброс. Повторите попытку.", Toast.LENGTH_LONG).show();
      return;
    }
    // The restart passes skipLaunch = true into the new instance.
    startActivity(new Intent(this, LessonActivity.class).putExtra("skipLaunch", true));
    finish();
  }
  private String dayKey(Date day) {
    // Locale.US keeps the digits ASCII whatever the device language is.
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day);
  }
  private boolean onDailyReview(JSONObject item) {
    CardSchedule schedule = schedules.get(id(item));
    return schedule != null && schedule.phase == CardSchedule.REVIEW;
  }
  /**
   * Lists familiar words in wordRows order, for use as the speaking vocabulary.
   */
  JSONArray speakingVocabulary() {
    JSONArray vocabulary = new JSONArray();
    for (String word : wordRows) if (familiarWord(word)) vocabulary.put(word);
    return vocabulary;
  }
  /**
   * Each entry is [ruleId, title, known], where known is true for a rule flagged 2 or in schedule
   * phase 3; course.ruleIds and course.rules are read in parallel by index.
   */
  JSONArray speakingGrammar() throws JSONException {
    JSONArray rules = new JSONArray();
    for (int index = 0; index < course.rules.size(); index++) {
      String ruleId = course.ruleIds.get(index);
      JSONObject rule = course.rules.get(index);
      rules.put(new JSONArray().put(ruleId).put(rule.getString("title"))
          .put(flag(ruleId) == KNOWN || onDailyReview(rule)));
    }
    return rules;
  }
  boolean knowsInterfaceWord(String word) {
    // No word counts as known while the activity is still starting.
    if (starting) return false;
    if (byWord.containsKey(word) && familiarWord(word)) return true;
    // Only the articles map to grammar rules: "the" to rule.002, and "a" or "an" to rule.001; any
    // other word not found in byWord returns false.
    String ruleId = word.equals("the") ? "rule.002"
        : word.equals("a") || word.equals("an") ? "rule.001" : null;
    CardSchedule schedule = ruleId == null ? null : schedules.get(ruleId);
    return ruleId != null && (flag(ruleId) == KNOWN
        || schedule != null && schedule.phase == CardSchedule.REVIEW);
  }
  /**
   * A hidden word is never familiar; otherwise a flag of 2 wins, and failing that, any one of its
   * sentences in phase 3 is enough.
   */
  private boolean familiarWord(String word) {
    if (!visibleWord(word)) return false;
    if (flag(word) == KNOWN) return true;
    for (JSONObject sentence : byWord.get(word)) if (onDailyReview(sentence)) return true;
    return false;
  }
  /**
   * Produces {"known": [...], "levels": [{name, goal}...]}, where known holds 1-based positions
   * among the first wordLimit() words; familiar words at indexes 0 and 4 give [1, 5].
   */
  private String spellingVocabulary() {
    JSONArray known = new JSONArray(), levels = new JSONArray();
    for (int index = 0, cap = wordLimit(); index < cap; index++)
      if (familiarWord(wordRows.get(index))) known.put(index + 1);
    try {
      for (int index = 0; index < course.levels.length(); index++) {
        JSONObject definition = course.levels.getJSONObject(index);
        levels.put(new JSONObject().put("name", definition.getString("name"))
            .put("goal", definition.getInt("goal")));
      }
      return new JSONObject().put("known", known).put("levels", levels).toString();
    } catch (JSONException e) {
      // A malformed level definition is turned into an unchecked failure instead of returning
      // partial JSON.
      throw new IllegalStateException(e);
    }
  }
  /**
   * course.levelAt takes a 1-based position, so index 0 is passed as 1; the array has one slot per
   * level in course.levels.
   */
  private int[] knownWordsByLevel() {
    int[] known = new int[course.levels.length()];
    for (int index = 0; index < wordRows.size(); index++)
      if (familiarWord(wordRows.get(index))) known[course.levelAt(index + 1)]++;
    return known;
  }
  /**
   * Same per-level counting as knownWordsByLevel, but it counts words that visibleWord rejects.
   */
  private int[] hiddenWordsByLevel() {
    int[] hidden = new int[course.levels.length()];
    for (int index = 0; index < wordRows.size(); index++)
      if (!visibleWord(wordRows.get(index))) hidden[course.levelAt(index + 1)]++;
    return hidden;
  }

    /** Closes the spelling page and drops it, so the next visit builds a fresh one. */
    private void closeSpelling() {
        if (spelling == null) return;
        spelling.close();
        spelling = null;
    }

    /** True while the latest answer in the undo journal is still inside its undo window. */
    private boolean canUndo() {
        JSONObject latest = lessonUndo == null ? null : lessonUndo.latest();
        return latest != null && latest.optLong("until") > System.currentTimeMillis();
    }

    /**
     * Applies an answer: stores the card's new schedule and due time, records the answer in the
     * day's ledger, the word history and the day's counters, and pushes an undo entry holding
     * everything needed to reverse those writes until the next day reset. Review intervals run in
     * study days from today's start; learning intervals in seconds from now.
     */
    private void grade(JSONObject card, int answer, CardSchedule after) {
        long now = System.currentTimeMillis();
        String id = id(card), word = card.optString("word");
        CardSchedule before = schedule(id);
        boolean fresh = before.phase == CardSchedule.NEW;
        int resetMinute = prefs.getInt("resetMinute", 240);
        Calendar start = ReviewLimits.dayStart(now, resetMinute);
        long due = now + after.interval * 1000L;
        if (after.phase == CardSchedule.REVIEW) {
            Calendar next = (Calendar) start.clone();
            next.add(Calendar.DAY_OF_MONTH, after.interval);
            due = next.getTimeInMillis();
        }
        ReviewLimits limits = new ReviewLimits(prefs, now);
        SharedPreferences.Editor editor = prefs.edit();
        JSONObject undo = new JSONObject();
        try {
            undo.put("card", id).put("word", word).put("until", limits.nextReset).put("rating", answer)
                    .put("day", dayKey(start.getTime()))
                    .put("ledger", fresh && card.has("level") ? "ruleLedger" : "reviewLedger")
                    .put("stamp", fresh ? now : -now);
            if (schedules.containsKey(id)) undo.put("phase", before.phase).put("interval", before.interval)
                    .put("ease", before.ease);
            if (dueTimes.containsKey(id)) undo.put("due", dueTime(id));
            limits.record(editor, now, fresh, card.has("level"));
            undo.put("history", wordHistory.record(editor, word, id, now, answer, before, after,
                    dailyWork.consume(id)));
        } catch (JSONException e) { throw new IllegalStateException(e); }
        schedules.put(id, after);
        dueTimes.put(id, due);
        editor.putInt("phase." + id, after.phase).putInt("interval." + id, after.interval)
                .putInt("ease." + id, after.ease).putLong("due." + id, due);
        count(editor, undo, 1);
        lessonUndo.push(undo);
        lessonUndo.save(editor);
        editor.apply();
        language.changed();
        gradeSound = new int[]{R.raw.fx_again, R.raw.fx_hard, R.raw.fx_good, R.raw.fx_easy}[answer];
        lastGraded = id;
        practiceId = "";
        reveal = false;
        draw();
    }

    /** Adds delta to the answer's rating.<a>.<day> counter and to again.<day> or recall.<day>. */
    private void count(SharedPreferences.Editor editor, JSONObject answer, int delta) {
        String day = answer.optString("day");
        int rating = answer.optInt("rating");
        for (String key : new String[]{"rating." + rating + "." + day, (rating == 0 ? "again." : "recall.") + day}) {
            int value = prefs.getInt(key, 0) + delta;
            if (value > 0) editor.putInt(key, value); else editor.remove(key);
        }
    }

    /** Reverses every write of the latest answer, and the introduction of a card it carries. */
    private void undoAnswer() {
        if (!canUndo()) return;
        JSONObject answer = lessonUndo.latest();
        lessonUndo.pop();
        String id = answer.optString("card");
        SharedPreferences.Editor editor = prefs.edit();
        if (answer.has("phase")) {
            CardSchedule before = new CardSchedule(answer.optInt("phase"), answer.optInt("interval"),
                    answer.optInt("ease", CardSchedule.START_EASE));
            schedules.put(id, before);
            editor.putInt("phase." + id, before.phase).putInt("interval." + id, before.interval)
                    .putInt("ease." + id, before.ease);
        } else {
            schedules.remove(id);
            editor.remove("phase." + id).remove("interval." + id).remove("ease." + id);
        }
        if (answer.has("due")) {
            dueTimes.put(id, answer.optLong("due"));
            editor.putLong("due." + id, answer.optLong("due"));
        } else {
            dueTimes.remove(id);
            editor.remove("due." + id);
        }
        new ReviewLimits(prefs, System.currentTimeMillis()).retract(editor, answer.optString("ledger"),
                answer.optLong("stamp"));
        wordHistory.retract(editor, answer.optString("history"));
        count(editor, answer, -1);
        if (answer.has("introduced")) {
            String introduced = answer.optString("introduced"), word = answer.optString("introducedWord");
            flags.remove(word);
            dueTimes.remove(introduced);
            editor.remove("flag." + word).remove("due." + introduced);
        }
        lessonUndo.save(editor);
        editor.apply();
        dailyWork.invalidate();
        language.changed();
        feedback.sound(R.raw.fx_turn);
        practiceId = id;
        reveal = false;
        draw();
    }

    /**
     * The progress screen: the year's activity calendar on the study-day calendar and the review
     * charts, in a layout tagged "review-charts" that the plan-change callback refreshes.
     */
    private void statistics() {
        heading("Статистика");
        Calendar today = ReviewLimits.dayStart(System.currentTimeMillis(), prefs.getInt("resetMinute", 240));
        activityCalendar = new ActivityCalendar(this, prefs, today, restoredStatsYear, regular, semibold);
        body.addView(activityCalendar, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        space(body, 18);
        text(body, "Повторения", 19, colors.ink, true);
        LinearLayout charts = column();
        charts.setTag("review-charts");
        body.addView(charts, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        showReviewCharts(charts);
    }

    /**
     * Hands review-stats.html a snapshot: today's plan (null while the adaptive plan is still
     * being worked out; the plan callback then calls here again), the answers of the last 14 days
     * by rating, and the reviews falling due in each of the next 7 days. It refreshes at the reset.
     */
    private void showReviewCharts(LinearLayout charts) {
        long now = System.currentTimeMillis();
        int resetMinute = prefs.getInt("resetMinute", 240);
        ReviewLimits limits = new ReviewLimits(prefs, now);
        JSONObject plan = dailyWork.prepare(now, limits, cards, schedules, dueTimes);
        Calendar day = ReviewLimits.dayStart(now, resetMinute);
        JSONArray days = new JSONArray();
        try {
            day.add(Calendar.DAY_OF_MONTH, -13);
            for (int index = 0; index < 14; index++, day.add(Calendar.DAY_OF_MONTH, 1)) {
                String key = dayKey(day.getTime());
                JSONArray ratings = new JSONArray();
                for (int rating = 0; rating < 4; rating++) ratings.put(prefs.getInt("rating." + rating + "." + key, 0));
                days.put(new JSONObject().put("day", key).put("ratings", ratings));
            }
            int[] due = new int[7];
            long start = ReviewLimits.dayStart(now, resetMinute).getTimeInMillis();
            for (JSONObject card : cards) {
                String id = id(card);
                if (!accessibleItem(card.optString("word")) || flag(card.optString("word")) == KNOWN
                        || schedule(id).phase != CardSchedule.REVIEW) continue;
                int index = (int) Math.max(0, Math.floor((dueTime(id) - start) / 86_400_000.0));
                if (index < due.length) due[index]++;
            }
            String stat = new JSONObject().put("plan", plan == null ? JSONObject.NULL : plan)
                    .put("days", days).put("due", new JSONArray(due)).toString();
            charts.removeAllViews();
            ReviewStatsView.add(this, charts, stat, limits.nextReset, () -> {
                if (charts.isAttachedToWindow()) showReviewCharts(charts);
            });
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * The review mode choice with its limits, shared by the daily plan setup and the repetition
     * settings: the adaptive (greedy) mode plans the day by time through PlanFields, the standard
     * mode takes fixed daily counts. A draft Bundle, when given, wins over the stored values.
     */
    final class ReviewModeFields {
        Runnable onModeChanged = () -> { };
        final PlanFields plan;
        final EditText fixedNew, fixedRules, reviews;
        private final RadioGroup modes = new RadioGroup(LessonActivity.this);
        private final LinearLayout adaptive = column(), standard = column();

        ReviewModeFields(LinearLayout parent, boolean setup, Bundle draft) {
            text(parent, "Режим повторений", 17, colors.ink, true);
            if (setup) text(parent, "Выберите, как строить урок каждый день.", 14, colors.muted, false);
            modes.setOrientation(LinearLayout.HORIZONTAL);
            for (String label : new String[]{"Адаптивный", "Обычный"}) {
                RadioButton option = new RadioButton(LessonActivity.this);
                option.setId(View.generateViewId());
                option.setText(label); option.setTextColor(colors.ink); option.setTypeface(semibold);
                option.setButtonDrawable(null); option.setGravity(Gravity.CENTER); option.setMinHeight(dp(44));
                RadioGroup.LayoutParams place = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                place.setMarginEnd(dp(4));
                modes.addView(option, place);
            }
            parent.addView(modes, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView help = text(parent, "Какой режим выбрать?", 14, colors.accent, true);
            help.setOnClickListener(view -> showReviewModeHelp());
            parent.addView(adaptive, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            parent.addView(standard, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            plan = new PlanFields(adaptive, draft);
            fixedNew = limitField(standard, "Новых слов в день", ReviewLimits.fixedNew(prefs));
            fixedRules = limitField(standard, "Новых правил в день", ReviewLimits.fixedRules(prefs));
            reviews = limitField(standard, "Повторов в день, не больше", prefs.getInt("maxReviews", ReviewLimits.DEFAULT_REVIEWS));
            boolean fixed = ReviewLimits.standard(prefs);
            if (draft != null) {
                fixed = draft.getBoolean(SETUP_PLAN_MODE, fixed);
                if (draft.containsKey("fixedNew")) fixedNew.setText(draft.getString("fixedNew"));
                if (draft.containsKey("fixedRules")) fixedRules.setText(draft.getString("fixedRules"));
                if (draft.containsKey("reviews")) reviews.setText(draft.getString("reviews"));
            }
            modes.check(modes.getChildAt(fixed ? 1 : 0).getId());
            show(fixed);
            modes.setOnCheckedChangeListener((group, id) -> { show(standard()); onModeChanged.run(); });
        }

        private boolean standard() { return modes.getCheckedRadioButtonId() == modes.getChildAt(1).getId(); }

        private void show(boolean fixed) {
            // The chosen mode is painted like the interface language options.
            for (int index = 0; index < 2; index++) {
                GradientDrawable box = bg(index == (fixed ? 1 : 0) ? colors.warm : colors.soft, 11);
                box.setStroke(dp(1), index == (fixed ? 1 : 0) ? colors.accent : colors.edge);
                modes.getChildAt(index).setBackground(box);
            }
            adaptive.setVisibility(fixed ? View.GONE : View.VISIBLE);
            standard.setVisibility(fixed ? View.VISIBLE : View.GONE);
        }

        void draft(Bundle out) {
            out.putBoolean(SETUP_PLAN_MODE, standard());
            plan.draft(out);
            out.putString("fixedNew", fixedNew.getText().toString());
            out.putString("fixedRules", fixedRules.getText().toString());
            out.putString("reviews", reviews.getText().toString());
        }

        /** Writes the mode and the shown mode's values; false, with nothing written, on bad input. */
        boolean save(SharedPreferences.Editor editor) {
            if (standard()) {
                int words = readLimit(fixedNew), rules = words < 0 ? -1 : readLimit(fixedRules),
                        most = rules < 0 ? -1 : readLimit(reviews);
                if (most < 0) return false;
                editor.putString("reviewMode", "standard").putInt("standardNew", words)
                        .putInt("standardRules", rules).putInt("maxReviews", most);
                return true;
            }
            if (!plan.valid()) { plan.refuse(); return false; }
            editor.putString("reviewMode", "greedy");
            plan.save(editor);
            return true;
        }
    }

    /**
     * The adaptive plan's form, a local page (plan-entry.html) in the WebView entry: new words at
     * a pace per day or per week, rules per day and minutes per day. The page reports its fields
     * through PlanEntry.changed and asks for the pace guide through PlanEntry.guide; the guide's
     * choice comes back through the page's pickPaceMinutes.
     */
    final class PlanFields {
        Runnable onChange = () -> { };
        final WebView entry;
        private final Bundle values = new Bundle();

        PlanFields(LinearLayout parent, Bundle draft) {
            int rules = Math.min(course.rules.size(), prefs.getInt("maxRules", ReviewLimits.DEFAULT_RULES));
            int words = Math.max(0, dailyWork.average() - rules);
            values.putString("paceUnit", "day");
            values.putString("paceValue", String.valueOf(words));
            values.putString("average", String.valueOf(words + rules));
            values.putString("rules", String.valueOf(rules));
            values.putString("planMinutes", String.valueOf(dailyWork.minutes()));
            if (draft != null) for (String name : new String[]{"paceUnit", "paceValue", "average", "rules", "planMinutes"})
                if (draft.containsKey(name)) values.putString(name, draft.getString(name));
            entry = new WebView(LessonActivity.this);
            entry.setBackgroundColor(colors.surface);
            entry.getSettings().setJavaScriptEnabled(true);
            entry.getSettings().setAllowContentAccess(false);
            entry.getSettings().setBlockNetworkLoads(true);
            entry.setWebViewClient(new WebViewClient() {
                @Override public void onPageFinished(WebView view, String url) { language.pageReady(view, url); }
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
            });
            entry.addJavascriptInterface(new Object() {
                @JavascriptInterface public String fields() {
                    JSONObject out = new JSONObject();
                    try { for (String name : values.keySet()) out.put(name, values.getString(name)); }
                    catch (JSONException e) { throw new IllegalStateException(e); }
                    return out.toString();
                }
                // Page calls come on a background thread; the fields change on the UI thread.
                @JavascriptInterface public void changed(String json) {
                    runOnUiThread(() -> {
                        try {
                            JSONObject fields = new JSONObject(json);
                            for (String name : new String[]{"paceUnit", "paceValue", "average", "rules", "planMinutes"})
                                if (fields.has(name)) values.putString(name, fields.getString(name));
                        } catch (JSONException invalid) { return; }
                        onChange.run();
                    });
                }
                @JavascriptInterface public void guide() {
                    runOnUiThread(() -> showPaceGuide(number("planMinutes"), Math.max(0, number("rules")), PlanFields.this));
                }
            }, "PlanEntry");
            parent.addView(entry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(230)));
            entry.loadUrl("file:///android_asset/plan-entry.html?theme=" + (colors.dark ? "dark" : "light"));
        }

        /** The whole number in a field, or -1 when it holds none. */
        private int number(String name) {
            try { return Math.max(-1, Integer.parseInt(values.getString(name, ""))); }
            catch (NumberFormatException bad) { return -1; }
        }

        boolean valid() { return number("average") >= 0 && number("rules") >= 0 && number("planMinutes") > 0; }

        /** Marks the first field that valid() refuses on the page, as readLimit marks a field. */
        void refuse() {
            String name = number("paceValue") < 0 ? "paceValue" : number("rules") < 0 ? "rules" : "planMinutes";
            String message = "Введите целое число от " + (name.equals("planMinutes") ? 1 : 0) + " до 2147483647";
            entry.evaluateJavascript("refuse(" + JSONObject.quote(name) + "," + JSONObject.quote(message) + ")", null);
        }

        void draft(Bundle out) { out.putAll(values); }

        void save(SharedPreferences.Editor editor) {
            editor.putString("planMode", "time").putInt("planMinutes", number("planMinutes"))
                    .putInt("averageNew", number("average")).putInt("maxRules", number("rules"));
        }
    }
}

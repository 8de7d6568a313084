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
package studio.valroto.senses;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LessonActivity extends Activity {

    private FoxAccount account;
    FoxPalette colors;
    GrammarCourse course;
    private LessonPlan dailyWork;
    private Dialog drawer;
    private FoxFeedback feedback;
    private LessonUndoHistory lessonUndo;
    private boolean marking;
    private LinearLayout page;
    private boolean paid;
    private SharedPreferences prefs;
    private boolean replayingWordGuide;
    private boolean resumed;
    private boolean reveal;
    private SpeakingPractice speaking;
    private SpellingTab spelling;
    private StudyTools study;
    private TopWordsView topWords;
    private WebView wordGuide;
    /**
     * Word id to its sample cards; updateFlag walks this list, and the first sample is the card
     * made due when a word is set to studying.
     */
    private final Map<String, List<JSONObject>> byWord = new HashMap<>();
    /**
     * Keyed by card id (the value of id(sample)), not word id; entries are dropped whenever the
     * owning word's flag changes.
     */
    private final Map<String, CardSchedule> schedules = new HashMap<>();
    private final Map<String, Long> dueTimes = new HashMap<>();
    // User-set word state: 0 untouched, 1 studying, 2 known before the lessons
    private final Map<String, Integer> flags = new HashMap<>();
    private final TopWordsView.Options wordOptions = new TopWordsView.Options(),
            ruleOptions = new TopWordsView.Options();
    /**
     * Current screen name; the code compares it against "home", "topwords", "rules", "profile",
     * "speaking" and "dailyPlan".
     */
    private String screen = "home";
    /**
     * Empty means no current card, which blocks the answer clock and auto-voice.
     */
    private String practiceId = "";
    final List<String> wordRows = new ArrayList<>();
    final AdaptiveLanguage language = new AdaptiveLanguage(this);
    private final Map<String, String> recordings = new HashMap<>();
    /**
     * soundedCard holds the card id already voiced, so maybeSoundCard plays each card at most once
     * until practiceId changes or clearLessonAudio resets it.
     */
    private String lessonWord = "", soundedCard = "";
    /**
     * While true, onResume returns early and focus changes do not post language.windows.
     */
    private boolean starting = true;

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
        return prefs.contains("wordPlacement273")
                || !prefs.contains("initialWords127")
                && !prefs.getBoolean("wordGuideSeen", false);
    }

    void placementEvent(WordPlacement placement, String type, String payload) {
        // Events are dropped unless they come from the guide currently held in wordGuide while the
        // topwords screen is shown, so a stale page cannot change state.
        if (isFinishing() || placement != wordGuide || !screen.equals("topwords")) return;
        try {
            if ("save".equals(type)) prefs.edit()
                    .putString("wordPlacement273", payload).apply();
            else if ("account".equals(type)) initialAccount();
            else if ("wordMenu".equals(type)) {
                // The payload is JSON text; a quoted literal such as "\"cat\"" parses to a String,
                // and any other value type is ignored.
                Object raw = new JSONTokener(payload).nextValue();
                if (raw instanceof String) {
                    String id = (String) raw;
                    JSONObject placeState = new JSONObject(prefs.getString(
                            "wordPlacement273", "{}"));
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
            addContentView(guide, new ViewGroup.LayoutParams(-1, -1));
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
        if (code == 704 && screen.equals("speaking")) speaking.permission(results);
    }

    /**
     * Words with no stored flag count as 0.
     */
    int flag(String w) { Integer f = flags.get(w); return f == null ? 0 : f; }

    String ruleStudyStatus(String id) {
        // Checked in order: flag 2 wins, then phase 3 or 4, then phase 0 without flag 1; so phase
        // 0 with flag 1 gives the last label.
        if (flag(id) == 2) return "Знали до обучения";
        int stage = schedule(id).phase;
        if (stage == 3 || stage == 4) return "Уже проходили";
        if (stage == 0 && flag(id) != 1) return "Ещё не проходили";
        return "В изучении";
    }

    /** True while word selection, rule onboarding or the daily plan setup is still pending. */
    boolean inFirstSetup() {
        return !prefs.getBoolean("selectionDone", false) || prefs.getBoolean("ruleOnboarding", false)
                || prefs.getBoolean("dailyPlanPending", false);
    }

    void setFlag(String id, int f) {
        // Inaccessible or unchanged requests return before the sound, so repeated taps are silent.
        if (!accessibleItem(id) || flag(id) == f) return;
        feedback.sound(R.raw.fx_mark);
        SharedPreferences.Editor editor = prefs.edit();
        updateFlag(id, f, editor); editor.apply();
    }

    void markKnownThrough(int end) {
        // end is a row count, not an index: end 50 marks rows 0 to 49, and only the last sound
        // plays, once.
        if (end < 1 || end > wordLimit()) return;
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < end; i++) {
            String id = wordRows.get(i);
            if (accessibleItem(id) && flag(id) != 2) updateFlag(id, 2, editor);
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
        boolean placed = !rules && prefs.contains("wordPlacement273")
                && !prefs.getBoolean(selection.key + ".skip", false);
        // Without a saved estimate, rebuild it from the placement result.
        if (placed && selection.estimate < 0) {
            try {
                JSONObject placeState = new JSONObject(prefs.getString("wordPlacement273", "{}"));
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
                    if (flag(id) == 2) updateFlag(id, 0, editor);
                } else if ((i < selection.through || selection.seen.contains(id)) && flag(id) == 0) {
                    // Written directly instead of through updateFlag, so existing schedules stay
                    // and the invalidate below covers all changes at once.
                    flags.put(id, 2); editor.putInt("flag." + id, 2);
                }
            }
            dailyWork.invalidate();
            language.changed();
        }
        if (!rules && prefs.contains("wordPlacement273")) {
            try {
                JSONArray study = new JSONArray(prefs.getString("placementStudy273", "[]"));
                for (int i = 0; i < study.length(); i++) {
                    String id = study.getString(i);
                    if (accessibleItem(id) && flag(id) == 0) updateFlag(id, 1, editor);
                }
            } catch (JSONException ignored) { }
            editor.remove("wordPlacement273").remove("placementStudy273");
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

}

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
package studio.valroto.senses;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonActivity extends Activity {
    private SharedPreferences prefs;
    GrammarCourse course;
    private int introOnScreenDay = -1;
    private JSONObject statisticsInfo;
    private WordVoice wordVoice;
    private final List<JSONObject> cards = new ArrayList<>();
    /**
     * Keys are either words or rule ids, since rules are stored here under their own id in the
     * same map; each value is the list of cards for that key.
     */
    private final Map<String, List<JSONObject>> byWord = new HashMap<>();
    private final Map<String, CardSchedule> schedules = new HashMap<>();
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
    private final Set<String> excludedWords = new HashSet<>();
    private FoxAccount account;
    private final TopWordsView.Options wordOptions = new TopWordsView.Options();
    private final TopWordsView.Options ruleOptions = new TopWordsView.Options();
    private int restoredStatsYear;
    private String screen = "home";
    private String practiceId = "";
    private boolean marking;
    private boolean resumed;
    private LessonUndoHistory lessonUndo;
    private Dialog drawer;

    /**
     * The order of these rows sets the line alignment for the occurrence, statistics, IPA, audio
     * ID and meaning files.
     */
    final List<String> wordRows = new ArrayList<String>();
    private final Map<String, Integer> estimatedOccurrences = new HashMap<String, Integer>();
    private final Map<String, String> wordStatistics = new HashMap<String, String>();
    /**
     * Indexed in step with wordRows, since one meaning is added per word in the same loop.
     */
    private final List<String> wordTranslations = new ArrayList<String>();
    // Word -> recording file name, only for words whose audio mix is available.
    private final Map<String, String> recordings = new HashMap<String, String>();
    private final Map<String, String> usIpa = new HashMap<String, String>();
    private String soundedCard = "";
    private SpellingTab spelling;
    private SpeakingPractice speaking;
    private boolean starting = true;
    private boolean reveal;
    private boolean replayingWordGuide;
    private String spellingOrigin = "home";
    private ActivityCalendar activityCalendar;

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
        try (BufferedReader w = new BufferedReader(new InputStreamReader(
                getAssets().open("topwords.tsv"), "UTF-8"))) {
            String line;
            while ((line = w.readLine()) != null) if (!line.isEmpty()) wordRows.add(line);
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
                if (flagValue != null && flagValue != 0) flags.put(word, flagValue);
                for (JSONObject card : exercises) {
                    String id = id(card);
                    Long due = (Long) saved.get("due." + id);
                    if (due == null) continue;
                    dueTimes.put(id, due);
                    // A card with a due time but no stored flag counts as flagged.
                    if (flagValue == null) flags.put(word, 1);
                    if (prefs.contains("phase." + id)) {
                        // Missing interval and phase default to 0 and ease to 2500.
                        schedules.put(id, new CardSchedule(
                            prefs.getInt("phase." + id, 0),
                            prefs.getInt("interval." + id, 0),
                            prefs.getInt("ease." + id, 2500)));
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
            int flag = prefs.getInt("flag." + id, defaultReviewing ? 1 : 0);
            if (flag != 0) flags.put(id, flag);
            if (defaultReviewing) dueTimes.put(id, prefs.getLong("due." + id, 0));
            if (prefs.contains("phase." + id)) schedules.put(id, new CardSchedule(
                prefs.getInt("phase." + id, 0),
                prefs.getInt("interval." + id, 0),
                prefs.getInt("ease." + id, 2500)));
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

}

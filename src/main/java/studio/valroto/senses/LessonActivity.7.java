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
package studio.valroto.senses;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LessonActivity extends Activity {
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
    private final Map<String, Integer> estimatedOccurrences = new HashMap<>();
    /**
     * Each value is tab-separated: field 0 is the per-million figure, field 1 the comparison, and
     * fields from 2 on match statisticsInfo's scenarios one by one.
     */
    private final Map<String, String> wordStatistics = new HashMap<>();
    private final List<String> wordTranslations = new ArrayList<>();
    private SharedPreferences prefs;
    FoxPalette colors;
    Typeface regular;

    private StudyTools study;
    private FoxFeedback feedback;
    AlertDialog activeWordDialog;
    private WordHistory wordHistory;
    private WordVoice wordVoice;
    private MediaPlayer player;
    private JSONObject statisticsInfo;

    /**
     * A word appears in recordings only if it has an asset key for wordVoice.asset; that presence
     * alone decides whether a pronunciation button is shown.
     */
    private final Map<String, String> recordings = new HashMap<>(), usIpa = new HashMap<>();
    /**
     * Every occurrence object (one per meaning) of a word; the menu, sentences and history all
     * assume the list exists for the word.
     */
    private final Map<String, List<JSONObject>> byWord = new HashMap<>();

    /**
     * When the word is not accessible, every link still appears but opens showBenefits("words");
     * without a placement such a word opens no menu at all. o is read only when placement is
     * non-null.
     */
    private void openWordMenu(String word, WordPlacement placement, JSONObject o) {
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
            // the current study flag in o. JSONObject.quote turns the word into a JavaScript
            // string literal so quotes in it cannot break the script; the action then dismisses
            // activeWordDialog, which must already hold this menu.
            if (!"known".equals(o.optString("status"))) WordDialog.link(this, body,
                !available ? "Доступно с подпиской" : o.optBoolean("study") ? "Убрать из уроков" : "Добавить в уроки",
                R.drawable.ic_lesson, available ? () -> { placement.evaluateJavascript("window.placementToggleStudy(" + org.json.JSONObject.quote(word) + ")", null); activeWordDialog.dismiss(); } : () -> showBenefits("words"));
        }
        // The subtitle is the translation found through the word's index in wordRows.
        WordDialog.show(this, title, wordTranslations.get(wordRows.indexOf(word)), body, false);
    }

    void revealSearch(android.view.View v) { feedback.sound(R.raw.fx_tap); FoxFeedback.enter(v, 0, 4); }
    void flagChanged(android.view.View marker) { feedback.markStatus(marker); }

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
            body.addView(field, -1, -2);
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
        row.addView(labelBlock, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(valueBlock);
        body.addView(row, -1, -2); line(body);
    }

    private void showWordStatistics(String word, String title) {
        LinearLayout body = WordDialog.panel(this);
        LinearLayout hero = column(); hero.setBackground(bg(colors.warm, 15)); hero.setPadding(dp(16), dp(12), dp(16), dp(14));
        hero.addView(WordDialog.label(this, "Употреблений в корпусе", 13, colors.accent, true));
        // Formatted with Russian grouping, so 1234567 is shown with group separators; the word
        // needs an entry in estimatedOccurrences.
        hero.addView(WordDialog.label(this, "= " + NumberFormat.getIntegerInstance(new Locale("ru", "RU")).format(estimatedOccurrences.get(word)), 28, colors.ink, true));
        body.addView(hero, -1, -2); space(body, 6);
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
    private void showWordHistory(String word, String word2) {    List<JSONObject> items = byWord.get(word); Map<String,String> names = new HashMap<>(); if (items.size() > 1) for (JSONObject item : items) names.put(id(item), item.optString("meaning"));
        List<String[]> rows = new ArrayList<>(); java.text.DateFormat f = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT, new Locale("ru", "RU")); boolean readable = false;
        try (Cursor cursor = wordHistory.forWord(word)) { while (cursor.moveToNext()) {
            int seconds = cursor.getInt(3), unit = cursor.getInt(2);
            // When unit is 3 the amount is shown as days; otherwise as minutes plus leftover
            // seconds, e.g. 150 gives "2 мин 30 с" and 120 gives "2 мин".
            String time = unit == 3 ? seconds + " дн." : seconds/60 + " мин" + (seconds%60 == 0 ? "" : " " + seconds%60 + " с");
            String meaning = names.get(cursor.getString(4)); rows.add(new String[]{f.format(new java.util.Date(cursor.getLong(0))) + (meaning == null ? "" : " · " + meaning), cursor.getString(1), time});
        } readable = true; } catch (android.database.sqlite.SQLiteException e) {} // readable stays false: the dialog reports the history as unavailable
        // An empty but readable history and a failed query get different texts, both in the same
        // panel.
        if (rows.isEmpty() || !readable) {
            LinearLayout body = WordDialog.panel(this); LinearLayout empty = column(); empty.setBackground(bg(colors.soft, 16)); empty.setPadding(dp(16), dp(16), dp(16), dp(16));
            body.addView(empty, -1, -2); text(empty, readable ? "Повторений пока нет" : "История временно недоступна", 18, colors.ink, true);
            text(empty, readable ? "После первого ответа здесь появятся дата, ваша оценка и интервал до следующего повторения." : "Попробуйте открыть историю ещё раз.", 14, colors.muted, false);
            WordDialog.show(this, "История повторений", word2, body, true); return;
        }
        ListView list = new ListView(this); list.setPadding(dp(18), dp(4), dp(18), dp(8)); list.setDivider(null);
        // isEnabled returning false keeps rows from reacting to taps; getView builds a new row
        // each time and does not reuse the recycled view.
        list.setAdapter(new ArrayAdapter<String[]>(this, android.R.layout.simple_list_item_1, rows) { @Override public boolean isEnabled(int position) { return false; } @Override public View getView(int p, View recycled, ViewGroup parent) {
            // The rating arrives as text and is parsed to index both RATINGS and the badge colour.
            LinearLayout row = column(); row.setPadding(0, dp(10), 0, 0); String[] item = getItem(p); int rating = Integer.parseInt(item[1]);
            row.addView(WordDialog.label(LessonActivity.this, item[0], 13, colors.muted, false)); LinearLayout bottom = new LinearLayout(LessonActivity.this); bottom.setGravity(Gravity.CENTER_VERTICAL); bottom.setPadding(0, dp(5), 0, dp(10)); row.addView(bottom, -1, -2);
            TextView badge = WordDialog.label(LessonActivity.this, RATINGS[rating], 14, colors.ink, true); badge.setBackground(bg(colors.ratings[rating], 9)); badge.setPadding(dp(9), dp(4), dp(9), dp(4)); bottom.addView(badge);
            TextView interval = WordDialog.label(LessonActivity.this, "Через " + item[2], 14, colors.ink, false); interval.setGravity(Gravity.END); bottom.addView(interval, new LinearLayout.LayoutParams(0, -2, 1)); line(row); return row; } });
        WordDialog.show(this, "История повторений", word2, list, true);     }

    /**
     * The weighted Space absorbs the spare height of p, pushing the buttons to its bottom.
     */
    private void bottomActions(LinearLayout p, LinearLayout buttons) { p.addView(new android.widget.Space(this), new LinearLayout.LayoutParams(1, dp(28), 1)); p.addView(buttons, -1, -2); }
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
        } catch (java.io.IOException | RuntimeException e) { pronunciationError(); }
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
}

/*
 * Builds parts of a lesson screen in code: a sound-credits dialog read from a bundled JSON asset,
 * settings controls, and a full-screen dialog for writing an example sentence for one word.
 * SharedPreferences is the shared state. Each control reads its starting value from prefs and
 * writes back on every change, then pushes the new value to playback or feedback. The sentence
 * preview row and the sentence field each listen to prefs only while attached to a window, so
 * every view showing "sentence.<id>" stays in step. At most one sentence dialog is open at a time,
 * tracked by sentenceWindow and sentenceWindowCard.
 */
package studio.valroto.senses;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonActivity extends Activity {
    FoxPalette colors;
    private FoxFeedback feedback;
    private MediaPlayer player;
    private SharedPreferences prefs;
    Typeface regular;
    Typeface semibold;
    /**
     * The sentence dialog now open and the id of the word it edits; the two are set together and
     * cleared together, the clearing done only by that same dialog's dismiss listener.
     */
    private Dialog sentenceWindow;
    private String sentenceWindowCard;
    private StudyTools study;
    private WordVoice wordVoice;
    /**
     * Built with this activity at field initialisation; openSentenceEditor hands it each new
     * dialog's decor view.
     */
    final AdaptiveLanguage language = new AdaptiveLanguage(this);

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
                content.addView(links, -1, -2);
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
                prefs.edit().putString("wordVoice", (String) selected.getTag()).apply();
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
        card.addView(option, -1, -2);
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
        card.addView(row, -1, -2);
        if (iOwnTheRow == null)
            text(row, label, 14, colors.ink, false).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        SeekBar slider = new SeekBar(this);
        slider.setMax(100);
        slider.setProgress(value);
        slider.setContentDescription(iOwnTheRow != null ? "Громкость · " + label : label);
        if (iOwnTheRow != null) row.addView(slider, new LinearLayout.LayoutParams(0, dp(36), 1));
        TextView level = text(row, value + " %", 13, colors.accent, true);
        level.setGravity(Gravity.CENTER);
        level.setPadding(dp(6), dp(2), dp(6), dp(2));
        level.setBackground(bg(colors.warm, 8));
        if (iOwnTheRow == null) card.addView(slider, -1, dp(36));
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
        card.addView(row, -1, -2);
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
        preview.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));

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
        root.addView(bar, -1, -2);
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
        bar.addView(back, -2, dp(48));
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
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout content = WordDialog.panel(this);
        scroll.addView(content);

        // A lone lowercase "i" is shown capitalised as "I".
        String display = word.optString("word"); if (display.equals("i")) display = "I";
        TextView headword = WordDialog.label(this, display, 28, colors.ink, true);
        headword.setIncludeFontPadding(false);
        content.addView(headword, -1, -2);
        TextView translation = WordDialog.label(this, word.optString("meaning"), 15, colors.muted, false);
        AdaptiveLanguage.keepOriginal(translation);
        translation.setPadding(0, dp(2), 0, dp(12));
        content.addView(translation, -1, -2);

        LinearLayout note = column();
        GradientDrawable panel = bg(colors.surface, 16);
        panel.setStroke(dp(1), colors.edge);
        note.setBackground(panel);
        note.setPadding(dp(14), dp(11), dp(14), dp(9));
        content.addView(note, -1, -2);
        LinearLayout title = new LinearLayout(this);
        title.setGravity(Gravity.CENTER_VERTICAL);
        note.addView(title, -1, -2);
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
        note.addView(sentence, -1, -2);
        study.editor(content, sentence, word, note);

        dialog.setContentView(root);
        Window frame = dialog.getWindow();
        // The window fills the screen, and adjust-resize shrinks the scroll area above the
        // keyboard instead of covering the field.
        frame.setLayout(-1, -1);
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
}

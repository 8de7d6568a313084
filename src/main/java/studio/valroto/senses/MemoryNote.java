/*
 * Loads a bundled JSON table of help notes once and turns one entry into an info icon button that
 * opens a dialog about it. button looks the entry up through topic, ties it to the activity's
 * HelpGlow and, on each click, has show build the dialog panel from the entry's fields. The parsed
 * table sits in a static field shared by every call, so a successful read happens at most once per
 * process, and a failed read is retried on the next lookup.
 */
package studio.valroto.senses;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class MemoryNote {
    static final String SENTENCE = "sentence";
    static final String PICTURE = "picture";
    /**
     * Null until the first successful topic call; after that it holds the whole parsed asset for
     * every later lookup.
     */
    private static JSONObject notes;

    private static JSONObject topic(Context context, String key) {
        try {
            if (notes == null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open("memory-notes.js"), StandardCharsets.UTF_8))
                ) {
                    // The asset must start with exactly this line; the remaining lines are joined
                    // with no separators and parsed as a single JSON object.
                    if (!"const memoryNotes =".equals(reader.readLine())) {
                        throw new IOException("Unexpected memory notes format");
                    }
                    StringBuilder data = new StringBuilder();
                    for (String line; (line = reader.readLine()) != null; ) data.append(line);
                    notes = new JSONObject(data.toString());
                }
            }
            // A missing key throws JSONException here, which, like any read or parse error,
            // reaches the caller as IllegalStateException instead of a null note.
            return notes.getJSONObject(key);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read memory notes", e);
        }
    }

    static ImageButton button(LessonActivity activity, String key) {
        JSONObject note = topic(activity, key);
        ImageButton button = new ImageButton(activity);
        button.setImageResource(R.drawable.ic_level_info);
        button.setColorFilter(activity.colors.muted);
        button.setContentDescription(note.optString("label"));
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(
            android.R.attr.selectableItemBackgroundBorderless, value, true);
        button.setBackgroundResource(value.resourceId);
        // The glow is fetched per key before the listener exists, and on every click its opened
        // call runs before the dialog is shown.
        HelpGlow glow = activity.helpGlow(button, key);
        button.setOnClickListener(view -> {
            glow.opened();
            show(activity, note);
        });
        return button;
    }

    private static void show(LessonActivity activity, JSONObject note) {
        LinearLayout panel = WordDialog.panel(activity);
        panel.addView(WordDialog.label(
            activity, note.optString("measure"), 15, activity.colors.ink, true));
        LinearLayout example = new LinearLayout(activity);
        example.setPadding(0, activity.dp(10), 0, activity.dp(4));
        panel.addView(example, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < 2; i++) {
            LinearLayout card = activity.column();
            card.setPadding(activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(10));
            card.setBackground(activity.bg(activity.colors.warm, 12));
            // Zero width with weight 1 splits the row evenly between the two cards; only the
            // second card gets a start margin, which leaves an 8dp gap between them.
            LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            if (i == 1) params.setMarginStart(activity.dp(8));
            example.addView(card, params);
            // Card i shows values[i] in large text with captions[i] in small text beneath it;
            // optString yields an empty string when that index is absent.
            card.addView(WordDialog.label(activity,
                note.optJSONArray("values").optString(i), 22, activity.colors.ink, true));
            card.addView(WordDialog.label(activity,
                note.optJSONArray("captions").optString(i), 13, activity.colors.muted, false));
        }
        // The study text and then the tip become two paragraphs, each 14dp below whatever comes
        // before it.
        String[] fields = {"study", "tip"};
        for (String field : fields) {
            TextView text = WordDialog.label(
                activity, note.optString(field), 15, activity.colors.ink, false);
            text.setPadding(0, activity.dp(14), 0, 0);
            text.setLineSpacing(activity.dp(2), 1);
            panel.addView(text);
        }
        TextView source = WordDialog.label(
            activity, note.optString("source"), 13, activity.colors.muted, false);
        source.setPadding(0, activity.dp(14), 0, 0);
        panel.addView(source);
        WordDialog.show(activity, note.optString("title"), "", panel, true);
    }
}

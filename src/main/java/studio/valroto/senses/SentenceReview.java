/*
 * Shows the checker's review of one sentence and underlines the reported mistakes in the editor
 * text itself. show first removes earlier Mark spans and locates the sentence inside the editor
 * text. It then adds an optional context block and, for each issue, a description, an underline
 * and a card linking to the related rule. The corrected and alternative sentences come last. An
 * underline's editor offset is the sentence's position in the editor plus the issue's position in
 * the sentence. Only Mark spans are added, so clear removes them without touching other spans.
 */
package studio.valroto.senses;

import android.text.Editable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class SentenceReview {
    /**
     * Private span type that underlines and recolors text; being its own class lets clear find
     * exactly these spans.
     */
    private static final class Mark extends CharacterStyle {
        final int color;

        Mark(int color) {
            this.color = color;
        }

        @Override public void updateDrawState(TextPaint paint) {
            paint.setUnderlineText(true);
            paint.setColor(color);
        }
    }

    static void clear(Editable editable) {
        // Collects every Mark in the whole text; an empty editable yields an empty array and
        // nothing is removed.
        Mark[] marks = editable.getSpans(0, editable.length(), Mark.class);
        for (Mark mark : marks) {
            editable.removeSpan(mark);
        }
    }

    // Подчёркивает фрагмент ошибки; если позиция из разбора не совпадает,
    // ищет единственное вхождение фрагмента в предложении.
    private static void highlight(Editable editable, String sentence, int sentenceStart,
            JSONObject issue, int color) {
        String original = issue.optString("original");
        // Nothing is underlined for a pure insertion (empty original) or when the sentence was not
        // found in the editor.
        if (original.isEmpty() || sentenceStart < 0) {
            return;
        }
        int index = issue.optInt("start", -1);
        // The reported start is trusted only if the text there equals original and end equals
        // start plus its length: original "goed" with start 4 and end 8 passes, while end 9 falls
        // back to searching.
        if (!sentence.startsWith(original, index) || index < 0 ||
                issue.optInt("end", -1) != index + original.length()) {
            index = sentence.indexOf(original);
            // The fallback refuses ambiguous fragments: if "the" occurs twice, indexOf differs
            // from lastIndexOf and nothing is underlined.
            if (index < 0 || index != sentence.lastIndexOf(original)) {
                return;
            }
        }
        // Sentence at editor offset 20 and fragment at 4 with length 4 gives a span over 24..28.
        editable.setSpan(new Mark(color), sentenceStart + index,
                sentenceStart + index + original.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static TextView line(LessonActivity host, LinearLayout page, String text,
            int size, int color, boolean medium) {
        // Styled text with 2 dp vertical padding at full width; the view is returned so callers
        // can change its padding.
        TextView view = WordDialog.label(host, text, size, color, medium);
        view.setPadding(0, host.dp(2), 0, host.dp(2));
        page.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return view;
    }

    static void show(LessonActivity host, LinearLayout page, EditText editor,
            String sentence, JSONObject review) {
        Editable editable = editor.getText();
        // Runs before offsets are computed so underlines from an earlier review never stay behind.
        clear(editable);
        String document = editable.toString();
        // First occurrence only: if the same sentence appears twice, underlines land on the first
        // copy, and -1 makes highlight skip.
        int sentenceStart = document.indexOf(sentence);
        JSONObject context = review.optJSONObject("context");
        if (context != null) {
            LinearLayout contextBlock = host.column();
            contextBlock.setBackground(host.bg(host.colors.warm, 14));
            contextBlock.setPadding(host.dp(13), host.dp(10), host.dp(13), host.dp(10));
            page.addView(contextBlock, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            line(host, contextBlock, "Слово в контексте", 12, host.colors.accent, true);
            String fit = context.optString("fit");
            String title;
            // A missing or unknown fit value (optString gives "") falls through to the missed-word
            // title.
            switch (fit) {
                case "fits":
                    title = "Значение передано точно";
                    break;
                case "partial":
                    title = "Контекст можно уточнить";
                    break;
                case "different":
                    title = "Здесь у слова другое значение";
                    break;
                default:
                    title = "Слово пропущено";
            }
            line(host, contextBlock, title, 16, host.colors.ink, true);
            line(host, contextBlock, context.optString("explanation"), 14, host.colors.ink, false);
        }
        JSONArray issues = review.optJSONArray("issues");
        // An empty issues array shows the "no errors" line; a missing array shows nothing.
        if (issues != null && issues.length() == 0) {
            line(host, page, "Ошибок в предложении не найдено", 13, host.colors.muted, false);
        }
        if (issues != null) {
            for (int i = 0; i < issues.length(); i++) {
                JSONObject issue = issues.optJSONObject(i);
                if (issue == null) {
                    continue;
                }
                String kind = issue.optString("kind");
                // Style issues use blue and every other kind uses the danger color, for both the
                // underline and the label.
                int color = "style".equals(kind) ? host.colors.blue : host.colors.danger;
                highlight(editable, sentence, sentenceStart, issue, color);
                line(host, page, StudyTools.issueName(kind), 12, color, true)
                        .setPadding(0, host.dp(12), 0, host.dp(2));
                String original = issue.optString("original");
                String replacement = issue.optString("replacement");
                // Empty replacement shows a removal, empty original shows an addition, otherwise
                // "original → replacement"; the replacement check comes first, so both empty reads
                // as removing «».
                line(host, page, replacement.isEmpty() ? "Убрать «" + original + "»"
                        : original.isEmpty() ? "Добавить «" + replacement + "»"
                        : original + " → " + replacement, 16, host.colors.ink, true);
                line(host, page, issue.optString("explanation"), 14, host.colors.ink, false);
                String ruleId = issue.optString("ruleId");
                int ruleIndex = host.course.ruleIds.indexOf(ruleId);
                // The card appears only when the rule exists in the course and accessibleItem
                // allows it; a tap opens it by its list index.
                if (ruleIndex >= 0 && host.accessibleItem(ruleId)) {
                    JSONObject openedRule = host.course.rules.get(ruleIndex);
                    LinearLayout ruleCard = host.column();
                    ruleCard.setPadding(host.dp(12), host.dp(6), host.dp(12), host.dp(6));
                    ruleCard.setMinimumHeight(host.dp(48));
                    ruleCard.setBackground(host.bg(host.colors.soft, 12));
                    // Focusable and at least 48 dp tall, so the card can be reached by keyboard or
                    // accessibility focus and is easy to tap.
                    ruleCard.setFocusable(true);
                    line(host, ruleCard, openedRule.optString("level") + " · " +
                            host.ruleStudyStatus(ruleId), 12, host.colors.muted, false);
                    line(host, ruleCard, openedRule.optString("title") + "  ›",
                            14, host.colors.accent, true);
                    ruleCard.setOnClickListener(click -> host.openRule(ruleIndex));
                    page.addView(ruleCard, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        }
        String corrected = review.optString("corrected");
        String natural = review.optString("natural");
        // The corrected sentence is shown only when present, not a JSON null read as "null", and
        // different from what was written.
        if (!corrected.isEmpty() && !corrected.equals("null") && !corrected.equals(sentence)) {
            line(host, page, "Исправленный вариант", 12, host.colors.muted, true);
            line(host, page, corrected, 16, host.colors.ink, false);
        }
        // A JSON null reaches optString as the text "null", so it is excluded too, as is a variant
        // equal to the sentence or to the corrected one.
        if (!natural.isEmpty() && !natural.equals("null") && !natural.equals(sentence)
                && !natural.equals(corrected)) {
            line(host, page, "Ещё один вариант", 12, host.colors.muted, true);
            line(host, page, natural, 15, host.colors.ink, false);
        }
    }

}

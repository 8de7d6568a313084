/*
 * Answers fixed questions about the app from a guide bundled as an asset. The constructor cuts the
 * JSON object out of the asset text and compiles the guide's shared question, deflection and
 * follow-up patterns. It then builds one Topic per guide entry. find normalizes the user text and
 * returns the first topic that matches. It uses the English reply only if English is requested and
 * currentWords covers it, and the Russian reply otherwise. When a follow-up matches for a topic id
 * just answered, find returns that topic's extra text instead.
 */
package studio.valroto.senses;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Deterministic answers to basic questions about the app itself, read from a bundled guide. */
final class CompanionHelp {
    private final List<Topic> topics = new ArrayList<>();
    private final Pattern question;
    private final Pattern deflection;
    private final Pattern more;

    CompanionHelp(AssetManager assets) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                assets.open("companion-guide.js"), "UTF-8"))) {
            StringBuilder input = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) input.append(line).append('\n');
            // The asset wraps the guide in script text. Everything from the first "{" to the last
            // "}" is parsed as one JSON object.
            int start = input.indexOf("{");
            int end = input.lastIndexOf("}");
            JSONObject guide = new JSONObject(input.substring(start, end + 1));
            question = Pattern.compile(guide.getString("question"));
            deflection = Pattern.compile(guide.getString("deflection"));
            more = Pattern.compile(guide.getString("more"));
            JSONArray compiled = guide.getJSONArray("topics");
            for (int index = 0; index < compiled.length(); index++) {
                topics.add(new Topic(compiled.getJSONObject(index), guide));
            }
        } catch (IOException | JSONException error) {
            // A read or parse failure becomes an unchecked exception, so the helper cannot be
            // constructed without a valid guide.
            throw new IllegalStateException("RimaFox companion guide", error);
        }
    }

    private static String normalize(String text) {
        // Lowercases and folds ё to е, then turns each run of characters other than Latin letters,
        // а–я and digits into one space. For example, "Как дела?!" becomes "как дела".
        return text.toLowerCase(Locale.ROOT).replace('ё', 'е')
                .replaceAll("[^a-zа-я0-9]+", " ").trim();
    }

    boolean isQuestion(String text) {
        // A trailing "?" is enough, even when the question pattern does not match.
        return text.trim().endsWith("?") || question.matcher(normalize(text)).find();
    }

    boolean deflects(String text, String reply) {
        return isQuestion(text) && deflection.matcher(normalize(reply)).matches();
    }

    Answer find(String text, String moreID, boolean english,
                AdaptiveLanguage currentWords) {
        String normal = normalize(text);
        // Follow-up mode needs a previous topic id and the whole normalized text matching the more
        // pattern.
        boolean followUp = !moreID.isEmpty() && more.matcher(normal).matches();
        boolean question = isQuestion(text);
        for (Topic topic : topics) {
            JSONObject item = topic.facts;
            // In follow-up mode only the previous topic with extra text qualifies. Otherwise a
            // topic qualifies if its alias pattern fully matches a question, or if its direct
            // phrase matches any text.
            boolean startsNew = followUp
                    ? moreID.equals(item.optString("id")) && item.has("extraRu")
                    : question && topic.match.matcher(normal).matches()
                    || topic.direct != null && topic.direct.matcher(normal).matches();
            if (!startsNew) continue;
            String englishReply = item.optString(followUp ? "extraEn" : "en");
            String russian = item.optString(followUp ? "extraRu" : "ru");
            String reply = !english || !currentWords.covers(englishReply)
                    ? russian : englishReply;
            return new Answer(item.optString("id"), reply);
        }
        // Null means no topic matched.
        return null;
    }

    static final class Answer {
        final String topic;
        final String reply;

        Answer(String topic, String reply) {
            this.topic = topic;
            this.reply = reply;
        }
    }

    /** One compiled guide topic. */
    private static final class Topic {
        final JSONObject facts;
        final Pattern match;
        final Pattern direct;

        Topic(JSONObject topic, JSONObject content) throws JSONException {
            facts = topic;
            // Built from the guide's shared prefix and end around this topic's alias. It is used
            // with matches(), so the whole normalized text must fit it.
            match = Pattern.compile(content.getString("prefix") + "(?:"
                    + topic.getString("alias") + ")" + content.getString("end"));
            String phrase = content.getJSONObject("direct").optString(topic.getString("id"));
            // Topics without a direct phrase in the guide get null and can only match as
            // questions.
            direct = phrase.isEmpty() ? null : Pattern.compile(phrase);
        }
    }
}

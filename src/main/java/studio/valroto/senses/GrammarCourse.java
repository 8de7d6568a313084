/*
 * Loads the course asset once into JSON and derives lookup arrays from it: level names and word
 * goals, the index of the last free level, and each rule's id, title and level index. Any read,
 * parse or lookup failure during construction becomes an IllegalStateException, so every instance
 * holds consistent data. levelAt and boundary then answer progress questions from those arrays.
 */
package studio.valroto.senses;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class GrammarCourse {
    final JSONObject data;
    final JSONArray levels;
    final List<JSONObject> rules = new ArrayList<>();
    final List<String> ruleIds = new ArrayList<>(), ruleTitles = new ArrayList<>();
    private final int[] wordGoals;
    final int lastFreeBand;
    final int[] ruleLevels;

    GrammarCourse(Context context) {
        try (BufferedReader input = new BufferedReader(new InputStreamReader(
                context.getAssets().open("course.json"), "UTF-8"))) {
            StringBuilder text = new StringBuilder();
            for (String line; (line = input.readLine()) != null; ) text.append(line);
            data = new JSONObject(text.toString());
            levels = data.getJSONArray("levels");
            JSONArray grammarRules = data.getJSONArray("rules");
            List<String> names = new ArrayList<>();
            wordGoals = new int[levels.length()];
            for (int index = 0; index < levels.length(); index++) {
                JSONObject level = levels.getJSONObject(index);
                names.add(level.getString("name"));
                wordGoals[index] = level.getInt("goal");
            }
            // Index of the level named by freeThroughLevel; an unknown name aborts construction.
            lastFreeBand = names.indexOf(data.getString("freeThroughLevel"));
            if (lastFreeBand < 0) throw new IllegalArgumentException("Unknown free course level");
            ruleLevels = new int[grammarRules.length()];
            for (int index = 0; index < grammarRules.length(); index++) {
                JSONObject rule = grammarRules.getJSONObject(index);
                // Adds a word key equal to the rule's id. This also edits the rule inside data,
                // because the same object is kept in rules.
                rule.put("word", rule.getString("id"));
                rules.add(rule);
                ruleIds.add(rule.getString("id"));
                ruleTitles.add(rule.getString("title"));
                ruleLevels[index] = names.indexOf(rule.getString("level"));
                if (ruleLevels[index] < 0) throw new IllegalArgumentException("Unknown grammar level");
            }
        } catch (Exception error) {
            throw new IllegalStateException("Cannot read grammar course", error);
        }
    }

    /**
     * Returns the first level whose goal is at least wordCount, or the last level if none is. With
     * goals 500, 1500 and 3000, a count of 500 gives 0, 501 gives 1 and 9000 gives 2.
     */
    int levelAt(int wordCount) {
        int index = 0;
        while (index + 1 < wordGoals.length && wordCount > wordGoals[index]) index++;
        return index;
    }

    /**
     * Builds a label for a level: its name, a fixed separator with Russian text, then its goal
     * with ru-RU digit grouping.
     */
    String boundary(int target) {
        JSONObject level = levels.optJSONObject(target);
        return level.optString("name") + "   ·   до слова № " +
                String.format(new Locale("ru", "RU"), "%,d", level.optInt("goal"));
    }
}

/*
 * Builds the fact cards shown at the end of a session. catalog reads a JSON array from an asset.
 * candidates turns each catalog entry into a fact with a title, a formatted value and a text
 * template. select picks which facts to show and saves that choice. Practice entries report counts
 * from the session summary, while the other entries compare a reading or listening position
 * against an average and express the gain as a word count. Numbers use Russian plural forms and
 * ru-RU digit grouping.
 */
package studio.valroto.senses;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is one displayable fact: id and group come straight from the catalog entry, while
 * title, value and template may have been rewritten by candidates.
 */
final class FinishFacts {
    /**
     * Factor applied to the average to get the target word count that a reading or listening fact
     * must reach.
     */
    private static final int MINIMUM_GAIN = 10;
    final String id, group, title, value, template;

    private FinishFacts(JSONObject item, String itemTitle, String resultValue, String gainText) {
        id = item.optString("id");
        group = item.optString("group");
        title = itemTitle;
        value = resultValue;
        template = gainText;
    }

    /**
     * The asset's first line must equal the declaration prefix exactly. Every later line is joined
     * without separators and parsed as one JSON array, so any read or parse failure surfaces as an
     * IllegalStateException.
     */
    static JSONArray catalog(Context context) {
        try (BufferedReader input = new BufferedReader(new InputStreamReader(
                context.getAssets().open("finish-catalog.js"), "UTF-8"))) {
            if (!"const finishCatalog =".equals(input.readLine())) throw new IOException("Invalid finish catalog");
            StringBuilder builder = new StringBuilder();
            for (String line; (line = input.readLine()) != null; ) builder.append(line);
            return new JSONArray(builder.toString());
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read finish facts", e);
        }
    }

    /**
     * Chooses the label by Russian plural rules: numbers whose last two digits are 11–14 take
     * many; otherwise a last digit of 1 takes one, 2–4 takes few, and the rest take many. For
     * example 21 gives one, 12 gives many, 23 gives few and 25 gives many. The number is grouped
     * for ru-RU and joined to its label by a non-breaking space.
     */
    private static String count(long number, String one, String few, String many) {
        long mod = number % 10, mod100 = number % 100;
        String label = mod100 >= 11 && mod100 <= 14 ? many : mod == 1 ? one
                : mod >= 2 && mod <= 4 ? few : many;
        return NumberFormat.getIntegerInstance(new Locale("ru", "RU")).format(number)
                + "\u00a0" + label;
    }

    /**
     * Reads the three forms in one, few, many order; a missing entry becomes an empty label.
     */
    private static String count(long number, JSONArray forms) {
        return count(number, forms.optString(0), forms.optString(1), forms.optString(2));
    }

    /**
     * Maps a practice entry id to its figure from the summary; an unknown id gives 0, which
     * candidates treats as nothing to show.
     */
    private static int metric(String id, WordHistory.Summary summary) {
        switch (id) {
            case "cards":
                return summary.cards.size();
            case "interval":
                return summary.interval;
            case "grammar":
                return summary.ruleCards.size();
            default:
                return 0;
        }
    }

    /**
     * Returns at most one fact per catalog entry, in catalog order; an entry that fails its checks
     * is skipped rather than added with empty values.
     */
    static List<FinishFacts> candidates(JSONArray catalog, WordHistory.Summary summary, int localCards,
                                        long spoken, long perField, JSONArray averages) {
        List<FinishFacts> facts = new ArrayList<>();
        for (int index = 0; index < catalog.length(); index++) {
            JSONObject item = catalog.optJSONObject(index);
            String group = item.optString("group"), id = item.optString("id");
            String title = item.optString("title"), context = item.optString("text"), result;
            if (group.equals("practice")) {
                // Practice facts are offered only when the summary's answer count equals
                // localCards.
                if (summary.answers != localCards) continue;
                int metric = metric(id, summary);
                if (metric <= 0) continue;
                result = count(metric, item.optJSONArray("forms"));
            } else {
                boolean spokenPart = group.equals("spoken");
                // Every group other than practice and spoken uses perField and the second average.
                long position = spokenPart ? spoken : perField;
                long average = averages.optLong(spokenPart ? 0 : 1);
                // Skipped when no position was reached or the position already lies beyond the
                // average.
                if (position <= 0 || position > average) continue;
                // A page counts as 250 words; an entry without pages uses its words value.
                int baseWords = item.has("pages") ? item.optInt("pages") * 250 : item.optInt("words");
                // For example, an average of 1000 gives a target of 10000.
                long targetWords = average * MINIMUM_GAIN;
                JSONObject multiple = item.optJSONObject("multiple");
                long step = baseWords * position;
                // Without a "multiple" entry the base amount alone has to reach the target.
                if (multiple == null && item.optInt("baseWords", baseWords) * position < targetWords) continue;
                // Ceiling division gives the fewest repeats of step that reach the target. With
                // words 300, position 5 and average 1000, step is 1500, target is 10000 and the
                // multiplier is (10000 + 1499) / 1500 = 7, since 7 × 1500 = 10500.
                long multiplier = (targetWords + step - 1) / step;
                String gainContext = item.optString("context");
                // With more than one repeat, the entry's multiple block supplies the title and
                // context, and its {units} placeholder receives the repeat count with its plural
                // label.
                if (multiplier > 1) {
                    title = multiple.optString("title");
                    gainContext = multiple.optString("context").replace(
                            "{units}", count(multiplier, multiple.optJSONArray("forms")));
                }
                // Appends a fixed sentence whose wording depends on spokenPart and which keeps a
                // {result} placeholder for the value.
                context = gainContext + " \u0432\u044b \u0442\u0435\u043f\u0435\u0440\u044c \u0441\u043c\u043e\u0436\u0435\u0442\u0435 " +
                        (spokenPart ? "\u0440\u0430\u0437\u043e\u0431\u0440\u0430\u0442\u044c \u043d\u0430 \u0441\u043b\u0443\u0445" : "\u043f\u043e\u043d\u044f\u0442\u044c") +
                        " \u0432 \u0441\u0440\u0435\u0434\u043d\u0435\u043c \u043d\u0430 {result} \u0431\u043e\u043b\u044c\u0448\u0435.";
                // The value is the reached total divided by the average, rounded: 10500 / 1000 =
                // 10.5 rounds to 11. It is labelled with three fixed plural forms.
                result = count(Math.round((double) (step * multiplier) / average),
                        "\u0441\u043b\u043e\u0432\u043e", "\u0441\u043b\u043e\u0432\u0430", "\u0441\u043b\u043e\u0432");
            }
            facts.add(new FinishFacts(item, title, result, context));
        }
        return facts;
    }

    /**
     * While key matches the stored key and every stored id is still a candidate, returns the same
     * facts again. Otherwise it draws a fresh set and stores it under key.
     */
    static List<FinishFacts> select(List<FinishFacts> candidates, String key, SharedPreferences prefs) {
        // LinkedHashMap keeps groups in first-seen catalog order, which is also the order in which
        // picks appear. If an id repeats, byId keeps only its last fact.
        Map<String, List<FinishFacts>> groups = new LinkedHashMap<>();
        Map<String, FinishFacts> byId = new LinkedHashMap<>();
        for (FinishFacts fact : candidates) {
            byId.put(fact.id, fact);
            if (!groups.containsKey(fact.group)) groups.put(fact.group, new ArrayList<>());
            groups.get(fact.group).add(fact);
        }
        List<FinishFacts> selected = new ArrayList<>();
        if (key.equals(prefs.getString("finishFacts.key", ""))) {
            for (String id : prefs.getString("finishFacts.ids", "").split(",")) {
                // A single stale id discards the whole stored set, so a partial selection is never
                // returned.
                if (!byId.containsKey(id)) {
                    selected.clear();
                    break;
                }
                selected.add(byId.get(id));
            }
            if (!selected.isEmpty()) return selected;
        }

        // rotation lists ids with the oldest-shown first; ids never shown are absent from it.
        String stored = prefs.getString("finishFacts.rotation", "");
        List<String> rotation = new ArrayList<>();
        if (!stored.isEmpty()) rotation.addAll(Arrays.asList(stored.split(",")));
        List<String> ids = new ArrayList<>();
        for (List<FinishFacts> group : groups.values()) {
            // Shuffle, then stable sort. Ids absent from rotation get index -1 and come first in
            // random order, followed by shown ids from least to most recent. For example, rotation
            // a,b,c and group c,a,d sort to d,a,c, so d is picked.
            Collections.shuffle(group);
            Collections.sort(group, (left, right) -> Integer.compare(
                    rotation.indexOf(left.id), rotation.indexOf(right.id)));
            // A single group with more than two facts contributes two of them.
            int picks = groups.size() == 1 && group.size() > 2 ? 2 : 1;
            for (int index = 0; index < picks; index++) {
                selected.add(group.get(index));
                ids.add(group.get(index).id);
            }
        }
        if (!selected.isEmpty()) {
            // Moving the picked ids to the end makes them the last choice next time; for example,
            // a,b,c with d picked becomes a,b,c,d.
            rotation.removeAll(ids);
            rotation.addAll(ids);
            // All three keys are written in one edit, and apply saves them asynchronously.
            prefs.edit().putString("finishFacts.key", key)
                    .putString("finishFacts.ids", TextUtils.join(",", ids))
                    .putString("finishFacts.rotation", TextUtils.join(",", rotation)).apply();
        }
        return selected;
    }
}

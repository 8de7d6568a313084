/*
 * Keeps the state of an initial self-assessment over a ranked id list: ids seen, ids marked
 * unknown, and a saved list position and query. All state is one JSON string under a preference
 * key picked by the rules flag, read in the constructor and written only by save or savePlace.
 * Each mark recomputes a window of up to 30 ranks ending at the most relevant unknown id, and
 * missCount counts the unknown ids inside it.
 */
package studio.valroto.senses;

import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class InitialSelection {
    final String key;
    final Set<String> seen = new HashSet<>(), unknown = new LinkedHashSet<>();
    /**
     * through and estimate are loaded and saved here but not changed; estimate −1 means none.
     */
    int through, estimate = -1, firstRank, lastRank, missCount;
    private final SharedPreferences prefs;
    private final List<String> rankedIds;

    InitialSelection(SharedPreferences preferences, boolean rules, List<String> ranked) {
        prefs = preferences;
        key = rules ? "initialRules127" : "initialWords127";
        rankedIds = ranked;
        try {
            JSONObject saved = new JSONObject(prefs.getString(key, "{}"));
            read(saved, "seen", seen);
            read(saved, "unknown", unknown);
            // With the recent marker, unknown is rebuilt in ranking order, and ids absent from
            // rankedIds are dropped.
            if (saved.has("recent") && !unknown.isEmpty()) {
                Set<String> recent = new HashSet<>(unknown);
                unknown.clear();
                for (String id : rankedIds) if (recent.contains(id)) unknown.add(id);
            }
            through = saved.optInt("through");
            estimate = saved.optInt("estimate", -1);
        } catch (JSONException ignored) {
        }
        updateRange(lastMarked());
    }

    private static void read(JSONObject saved, String name, Collection<String> target)
            throws JSONException {
        JSONArray values = saved.optJSONArray(name);
        if (values == null) return;
        for (int index = 0; index < values.length(); index++) {
            target.add(values.getString(index));
        }
    }

    /**
     * Last id in insertion order of the unknown set, or null when it is empty.
     */
    private String lastMarked() {
        String id = null;
        for (String value : unknown) id = value;
        return id;
    }

    private void updateRange(String selected) {
        // anchor is a 1-based rank; an id not in the list gives indexOf −1, so anchor 0 and an
        // empty window. Anchor 45 gives ranks 16 to 45.
        int anchor = selected == null ? 0 : rankedIds.indexOf(selected) + 1;
        lastRank = anchor;
        firstRank = Math.max(1, anchor - 29);
        missCount = 0;
        for (int rank = firstRank; rank <= lastRank; rank++) {
            if (unknown.contains(rankedIds.get(rank - 1))) missCount++;
        }
    }

    boolean observe(List<String> ids) {
        return seen.addAll(ids);
    }

    void mark(String id, boolean missed) {
        seen.add(id);
        if (missed) unknown.add(id);
        else unknown.remove(id);
        // A miss anchors on that id; a clear falls back to the remaining unknown id added last.
        updateRange(missed ? id : lastMarked());
    }

    boolean hasPlace() {
        return prefs.contains(key + ".pos");
    }

    int savedPosition() {
        return prefs.getInt(key + ".pos", 0);
    }

    String savedQuery() {
        return prefs.getString(key + ".query", "");
    }

    /**
     * The sets are written before the position, through two separate apply calls.
     */
    void savePlace(int position, String query) {
        save();
        prefs.edit().putInt(key + ".pos", position)
                .putString(key + ".query", query).apply();
    }

    void save() {
        try {
            JSONObject saved = new JSONObject()
                    .put("seen", new JSONArray(seen))
                    .put("unknown", new JSONArray(unknown))
                    .put("through", through);
            // Without an estimate the key is omitted, so reading back gives −1 again.
            if (estimate >= 0) saved.put("estimate", estimate);
            prefs.edit().putString(key, saved.toString()).apply();
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }
}

/*
 * Stand-in for the spelling game's servers (the practice service's spelling/<action> and the
 * internet arena's /api/<action>): a game server is not rebuilt, so this plainly keeps each
 * match's state from the calls it gets. A player joins a level with the word ranks the page
 * offers; the first two players of a level share a match, answers add to a player's score and
 * move the match to its next word.
 */
package studio.valroto.senses.stubs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SpellingMatches {
    private final Map<String, JSONObject> matches = new LinkedHashMap<>();
    private final Map<String, String> playing = new LinkedHashMap<>();

    /** Runs an action for a player; null for an unknown action or match. */
    synchronized JSONObject act(String action, String player, String name, JSONObject body) throws JSONException {
        String id = playing.get(player);
        JSONObject match = id == null ? null : matches.get(id);
        switch (action) {
            case "join": return join(player, name, body);
            case "identity": return new JSONObject().put("player", player).put("nickname", name);
            case "invite": return match == null ? null : new JSONObject().put("match", id).put("code", id.substring(0, 6));
            case "leave":
                playing.remove(player);
                if (match != null) match.getJSONObject("players").remove(player);
                return new JSONObject().put("left", true);
            case "state": return match;
            case "audio": return match == null ? null : new JSONObject().put("rank", current(match));
            case "answer":
                if (match == null) return null;
                JSONObject me = match.getJSONObject("players").getJSONObject(player);
                if (body.optBoolean("correct")) me.put("score", me.getInt("score") + 1);
                me.put("answered", me.getInt("answered") + 1);
                match.put("turn", Math.max(match.getInt("turn"), me.getInt("answered")));
                if (match.getInt("turn") >= match.getJSONArray("ranks").length()) match.put("status", "finished");
                return match;
            default: return null;
        }
    }

    private static int current(JSONObject match) throws JSONException {
        JSONArray ranks = match.getJSONArray("ranks");
        return ranks.length() == 0 ? 0 : ranks.getInt(Math.min(match.getInt("turn"), ranks.length() - 1));
    }

    private JSONObject join(String player, String name, JSONObject body) throws JSONException {
        String level = body.optString("level", "A1");
        JSONObject match = null;
        for (JSONObject open : matches.values())
            if (open.getString("level").equals(level) && "waiting".equals(open.getString("status"))) match = open;
        if (match == null) {
            String id = UUID.randomUUID().toString();
            JSONArray ranks = body.optJSONArray("ranks");
            match = new JSONObject().put("match", id).put("level", level).put("status", "waiting").put("turn", 0)
                    .put("ranks", ranks == null ? new JSONArray() : ranks).put("players", new JSONObject());
            matches.put(id, match);
        }
        match.getJSONObject("players").put(player, new JSONObject().put("name", name).put("score", 0).put("answered", 0));
        if (match.getJSONObject("players").length() >= 2) match.put("status", "playing");
        playing.put(player, match.getString("match"));
        return match;
    }
}

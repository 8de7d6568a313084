/*
 * Keeps the undo journal as JSON objects in memory and saves it under one preference key. Loading
 * drops entries whose until is not after now and also accepts a single saved object, filling its
 * stamp from the ledger entry it names. A push with a different until clears the journal, so every
 * entry kept shares one expiry.
 */
package studio.valroto.senses;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Persists the recent answer journal used for undo. */
final class LessonUndoHistory {
  private static final String KEY = "lessonUndo";
  private final ArrayList<JSONObject> answers = new ArrayList<>();

  LessonUndoHistory(SharedPreferences prefs, long now) {
    String saved = prefs.getString(KEY, null);
    if (saved == null) return;
    try {
      Object value = new JSONTokener(saved).nextValue();
      if (value instanceof JSONArray) {
        JSONArray array = (JSONArray) value;
        for (int i = 0; i < array.length(); i++) {
          JSONObject item = array.optJSONObject(i);
          if (item != null && item.optLong("until") > now) answers.add(item);
        }
      } else if (value instanceof JSONObject) {
        JSONObject old = (JSONObject) value;
        if (old.optLong("until") > now) {
          if (old.has("beforeLedger")) {
            // The ledger value is comma-separated; the number after the last comma becomes the
            // stamp, and a malformed number only logs a warning.
            String parts = prefs.getString(old.getString("ledger"), "");
            if (!parts.isEmpty()) old.put("stamp", Long.parseLong(parts.substring(parts.lastIndexOf(',') + 1)));
            old.remove("beforeLedger");
          }
          answers.add(old);
        }
      }
    } catch (JSONException | NumberFormatException bad) { Log.w("FoxCue", "Invalid lesson undo history", bad); }
  }

  JSONObject latest() { return answers.isEmpty() ? null : answers.get(answers.size() - 1); }
  void push(JSONObject answer) {
    // Answers from a different expiry window are discarded so undo never crosses into them.
    if (latest() != null && latest().optLong("until") != answer.optLong("until")) answers.clear();
    answers.add(answer);
  }
  void pop() { answers.remove(answers.size() - 1); }
  void clear() { answers.clear(); }

  void save(SharedPreferences.Editor editor) {
    // An empty journal removes the key rather than storing an empty array.
    if (answers.isEmpty()) editor.remove(KEY);
    else editor.putString(KEY, new JSONArray(answers).toString());
  }

  /**
   * Walks backwards so removals do not skip entries; answers for the word are dropped, others only
   * lose their introduction fields, and storage is written only when something changed.
   */
  void flagChanged(String word, SharedPreferences.Editor editor) {
    boolean changed = false;
    for (int i = answers.size() - 1; i >= 0; i--) {
      JSONObject answer = answers.get(i);
      if (word.equals(answer.optString("word"))) { answers.remove(i); changed = true; }
      else if (word.equals(answer.optString("introducedWord"))) {
        answer.remove("introduced");
        answer.remove("introducedWord");
        changed = true;
      }
    }
    if (changed) save(editor);
  }
}

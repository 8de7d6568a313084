/*
 * Syncs this device's progress with the account's copy on the practice service. Off the main
 * thread it reads the device's progress map and the baseline stored at the last sync, sends only
 * the keys that changed since then, and applies the merged map the service returns, with the
 * ledger stamps of answers that came from other devices in the last 48 hours. It then remembers
 * the account as syncEmail and runs done. A signed-out user is led to sign-in instead.
 */
package studio.valroto.senses;

import android.widget.Toast;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProgressSync {
    private final LessonActivity host;
    private final FoxAccount account;
    private final ProgressData data;
    private final Runnable done;

    ProgressSync(LessonActivity host, FoxAccount account, ProgressData data, Runnable done) {
        this.host = host;
        this.account = account;
        this.data = data;
        this.done = done;
    }

    void start() {
        if (!account.signedIn()) {
            host.openAccountForm(false);
            return;
        }
        String owner = account.email();
        Toast.makeText(host, "Синхронизируем прогресс…", Toast.LENGTH_SHORT).show();
        PracticeApi.async(() -> {
            JSONObject local = data.read(), base = data.baseline(owner), changes = new JSONObject();
            Set<String> keys = new HashSet<>();
            for (Iterator<String> it = local.keys(); it.hasNext(); ) keys.add(it.next());
            for (Iterator<String> it = base.keys(); it.hasNext(); ) keys.add(it.next());
            for (String key : keys) {
                if (String.valueOf(base.opt(key)).equals(String.valueOf(local.opt(key)))) continue;
                changes.put(key, local.has(key) ? local.get(key) : JSONObject.NULL);
            }
            JSONObject merged = PracticeApi.json("sync", new JSONObject().put("changes", changes))
                    .getJSONObject("progress");
            JSONArray review = new JSONArray(), rules = new JSONArray();
            long since = System.currentTimeMillis() - 48 * 3600_000L;
            for (Iterator<String> it = merged.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!key.startsWith("e:") || local.has(key)) continue;
                // [word, card, answered, rating, phase, interval, previous, …]: a first answer of
                // a rule goes to the rule ledger, other first answers count as new and repeats
                // as reviews, as ReviewLimits.record stores them.
                JSONArray row = merged.getJSONArray(key);
                long answered = row.getLong(2);
                if (answered <= since) continue;
                boolean fresh = row.getLong(6) == 0;
                if (fresh && row.getString(1).startsWith("rule.")) rules.put(String.valueOf(answered));
                else review.put(String.valueOf(fresh ? answered : -answered));
            }
            data.apply(owner, local, merged, new JSONObject().put("review", review).put("rules", rules));
            data.prefs.edit().putString("syncEmail", owner).apply();
            return merged;
        }, (merged, error) -> {
            if (host.isFinishing() || host.isDestroyed()) return;
            if (error != null) { Toast.makeText(host, error, Toast.LENGTH_LONG).show(); return; }
            done.run();
        });
    }
}

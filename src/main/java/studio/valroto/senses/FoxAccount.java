/*
 * Keeps account state in a private SharedPreferences file and mirrors the session token into
 * PracticeApi.sessionToken, which the constructor, accept and signOut each update. accept stores a
 * server auth response, updateIdentity and updateExpiry refresh parts of it, and scope maps the
 * user or the guest to a data slot key. Slot and guest entries outlive signOut, so a returning
 * user gets the same slot back.
 */
package studio.valroto.senses;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

// Stores the signed-in account and its subscription state.
final class FoxAccount {
    private final SharedPreferences store;

    FoxAccount(Context context) {
        store = context.getSharedPreferences("foxcue.account", Context.MODE_PRIVATE);
        // An expired session is cleared before the token is published below, so an expired token
        // never reaches PracticeApi. expires is compared as epoch milliseconds.
        if (signedIn() && store.getLong("expires", 0) <= System.currentTimeMillis()) signOut();
        PracticeApi.sessionToken = store.getString("token", "");
    }

    boolean signedIn() { return store.contains("user"); }
    String email() { return store.getString("email", ""); }
    String nickname() { return store.getString("nickname", ""); }
    /**
     * True while paidUntil lies in the future or devPaid is set; a missing paidUntil reads as 0,
     * which means not paid.
     */
    boolean paid() {
        return store.getLong("paidUntil", 0) > System.currentTimeMillis()
                || store.getBoolean("devPaid", false);
    }

    /** Returns the data slot of the signed-in user, or the guest slot when signed out. */
    String scope() {
        String id = store.getString("user", "");
        if (id.isEmpty()) return store.getString("guest", "");
        // When no slot is stored, the user id itself serves as the slot.
        return store.getString("slot." + id, id);
    }

    /**
     * Throws JSONException when user, id, token, email, plan or expiresAt is missing. Because
     * apply is reached only at the end, a failure stores nothing. offerGuest hands the current
     * guest slot to this account only if it has no slot yet.
     */
    void accept(JSONObject auth, boolean offerGuest) throws JSONException {
        JSONObject user = auth.getJSONObject("user");
        // UUID parsing rejects a malformed id and yields the canonical lowercase form that is
        // stored.
        String id = UUID.fromString(user.getString("id")).toString();
        String token = auth.getString("token");
        SharedPreferences.Editor edit = store.edit();
        if (offerGuest && !store.contains("slot." + id))
            // Give the guest's slot to this account and start a fresh guest slot.
            edit.putString("slot." + id, store.getString("guest", "")).putString("guest", UUID.randomUUID().toString());
        edit.putLong("paidUntil", user.optLong("paidUntil"))
                .putBoolean("devPaid", user.optBoolean("devPaid"))
                .putString("user", id).putString("token", token)
                .putString("email", user.getString("email"))
                .putString("nickname", user.optString("nickname", ""))
                .putString("plan", user.getString("plan"))
                .putLong("expires", auth.getLong("expiresAt")).apply();
        PracticeApi.sessionToken = token;
    }

    void updateExpiry(long paidUntil) {
        store.edit().putLong("paidUntil", paidUntil).apply();
    }
    /**
     * Ignores a null user or one whose id differs from the signed-in user, so a response for
     * another account cannot overwrite this one.
     */
    void updateIdentity(JSONObject user) {
        if (user == null || !user.optString("id").equals(store.getString("user", ""))) return;
        store.edit().putLong("paidUntil", user.optLong("paidUntil"))
                .putBoolean("devPaid", user.optBoolean("devPaid"))
                .putString("nickname", user.optString("nickname", ""))
                .putString("email", user.optString("email")).apply();
    }

    /**
     * Leaves slot and guest entries in place, so data slots survive sign-out.
     */
    void signOut() {
        store.edit().remove("user").remove("token").remove("email").remove("nickname")
                .remove("plan").remove("paidUntil").remove("devPaid").remove("expires").apply();
        PracticeApi.sessionToken = "";
    }
}

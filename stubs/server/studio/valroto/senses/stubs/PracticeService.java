/*
 * Stand-in for the app's practice service on http://127.0.0.1:8789/ (see README). Sign-in is a
 * plain stand-in: accounts and tokens live in memory while it runs. Billing is a plain stand-in
 * that always answers unpaid, with a $5 monthly AI budget: checkout leaves a payment pending that
 * never completes, and auth/plan refuses. Progress sync is a replacement that does the real work:
 * it keeps each account's progress map and merges a device's changes into it. The sentence check is a
 * replacement that hands the sentence to LanguageTool for its issues and correction and checks
 * whether it uses the card's word; pictures for a sentence come from a generator that no package
 * serves, so a plain stand-in draws three placeholder images from the request.
 * With a keystore it also starts StandInHosts, the stand-in for the https hosts, on port 443.
 * Start: java -cp <test class path> studio.valroto.senses.stubs.PracticeService [port [keystore]]
 */
package studio.valroto.senses.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.languagetool.JLanguageTool;
import org.languagetool.Languages;
import org.languagetool.rules.RuleMatch;
import org.json.JSONObject;

/**
 * Serves a JSON-over-HTTP API on the loopback interface: handle reads each request's path, JSON
 * body and bearer token, route picks the action, and a Reply thrown on the way becomes the status
 * and body sent back. Accounts, tokens with their expiry times, per-account progress maps and
 * pending checkouts live only in memory, in maps shared by the worker threads. Actions tied to an
 * account resolve the token through user, which rejects an unknown or expired one with 403.
 * Sentence checks share one LanguageTool instance created on first use behind a lock, and
 * spelling/ paths go to a shared SpellingMatches.
 */
public final class PracticeService {
    /** A reply with its HTTP status. */
    static final class Reply extends Exception {
        final int status;
        final JSONObject body;
        Reply(int status, JSONObject body) { super(body.toString()); this.status = status; this.body = body; }
    }

    private static final long SESSION = 30L * 24 * 3600_000;
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> progress = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> payments = new ConcurrentHashMap<>();
    static final SpellingMatches spelling = new SpellingMatches();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8789;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        PracticeService service = new PracticeService();
        server.createContext("/", service::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        // LanguageTool takes seconds to load, so it is loaded before the first check arrives.
        new Thread(() -> { try { service.matches("Ready."); } catch (IOException ignored) { } }).start();
        System.out.println("Practice service stand-in on http://127.0.0.1:" + port + "/");
        if (args.length > 1) StandInHosts.start(args[1], 443);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            byte[] input = exchange.getRequestBody().readAllBytes();
            String text = new String(input, StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() || !text.startsWith("{") ? new JSONObject() : new JSONObject(text);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            reply = route(path, body, auth == null ? "" : auth.replaceFirst("^Bearer ", ""));
        } catch (Reply answer) {
            status = answer.status;
            reply = answer.body;
        } catch (JSONException invalid) {
            status = 400;
            reply = message("Некорректный запрос.");
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
    }

    static JSONObject message(String text) {
        try { return new JSONObject().put("message", text); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    static Reply fail(int status, String text) { return new Reply(status, message(text)); }

    JSONObject route(String path, JSONObject body, String token) throws Reply, JSONException {
        switch (path) {
            case "auth/register": return register(body);
            case "auth/login": return login(body);
            case "auth/me": return new JSONObject().put("user", visible(user(token)));
            case "auth/logout": user(token); tokens.remove(token); return new JSONObject().put("ok", true);
            case "auth/nickname": return nickname(user(token), body);
            case "auth/email": return email(user(token), body);
            case "auth/password": return password(user(token), body);
            case "auth/plan": user(token); throw fail(403, "Тестовый доступ на этом сервере выключен.");
            case "billing/status": return billing(token.isEmpty() ? null : user(token), null);
            case "billing/checkout": return billing(user(token), body);
            case "sync": return sync(user(token), body);
            case "check": return check(body);
            case "pictures": return pictures(body);
            default:
                if (path.startsWith("spelling/")) {
                    JSONObject user = user(token);
                    JSONObject reply = spelling.act(path.substring(9), user.getString("id"), user.optString("nickname"), body);
                    if (reply != null) return reply;
                }
                throw fail(404, "Нет такого метода: " + path);
        }
    }

    private static String hash(String password) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private static JSONObject visible(JSONObject user) throws JSONException {
        return new JSONObject().put("id", user.getString("id")).put("email", user.getString("email"))
                .put("nickname", user.optString("nickname")).put("plan", "free").put("paidUntil", 0)
                .put("devPaid", false);
    }

    private JSONObject session(JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        long expires = System.currentTimeMillis() + SESSION;
        tokens.put(token, user.getString("email"));
        expiries.put(token, expires);
        return new JSONObject().put("token", token).put("expiresAt", expires).put("user", visible(user));
    }

    /**
     * The signed-in account behind a bearer token, or the session_expired error. Sign-in errors
     * answer 403, not 401: on a 401 the JDK's HttpURLConnection in streaming mode would try to
     * authenticate and hand the app no body, and the app reads the body's message and code.
     */
    private JSONObject user(String token) throws Reply, JSONException {
        String email = tokens.get(token);
        if (email == null || expiries.get(token) < System.currentTimeMillis() || !users.containsKey(email))
            throw new Reply(403, message("Срок входа истёк.").put("code", "session_expired"));
        return users.get(email);
    }

    private static String email(JSONObject body) throws Reply {
        String email = body.optString("email").trim().toLowerCase(java.util.Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(400, "Введите правильный адрес почты.");
        return email;
    }

    private JSONObject register(JSONObject body) throws Reply, JSONException {
        String email = email(body);
        if (body.optString("password").length() < 8) throw fail(400, "Пароль должен содержать минимум 8 символов.");
        JSONObject user = new JSONObject().put("id", UUID.randomUUID().toString()).put("email", email)
                .put("nickname", body.optString("nickname")).put("password", hash(body.optString("password")));
        if (users.putIfAbsent(email, user) != null) throw fail(409, "Аккаунт с этой почтой уже есть. Войдите в него.");
        return session(user);
    }

    private JSONObject login(JSONObject body) throws Reply, JSONException {
        JSONObject user = users.get(email(body));
        if (user == null || !user.getString("password").equals(hash(body.optString("password"))))
            throw fail(403, "Неверная почта или пароль.");
        return session(user);
    }

    private static void checkPassword(JSONObject user, JSONObject body) throws Reply, JSONException {
        if (!user.getString("password").equals(hash(body.optString("currentPassword"))))
            throw fail(403, "Неверный текущий пароль.");
    }

    private JSONObject nickname(JSONObject user, JSONObject body) throws Reply, JSONException {
        String nickname = body.optString("nickname").trim();
        if (!nickname.matches("[A-Za-zА-Яа-яЁё0-9_-]{3,24}")) throw fail(400, "Никнейм: от 3 до 24 букв, цифр, дефисов и подчёркиваний.");
        user.put("nickname", nickname);
        return new JSONObject().put("user", visible(user));
    }

    private synchronized JSONObject email(JSONObject user, JSONObject body) throws Reply, JSONException {
        checkPassword(user, body);
        String next = email(body), old = user.getString("email");
        if (!next.equals(old) && users.containsKey(next)) throw fail(409, "Эта почта уже занята.");
        users.remove(old);
        user.put("email", next);
        users.put(next, user);
        tokens.replaceAll((token, owner) -> owner.equals(old) ? next : owner);
        return new JSONObject().put("user", visible(user));
    }

    private JSONObject password(JSONObject user, JSONObject body) throws Reply, JSONException {
        checkPassword(user, body);
        if (body.optString("newPassword").length() < 8) throw fail(400, "Новый пароль должен содержать минимум 8 символов.");
        user.put("password", hash(body.optString("newPassword")));
        return new JSONObject().put("user", visible(user));
    }

    /** Status or checkout; the stand-in never takes a payment, so the account stays unpaid. */
    private JSONObject billing(JSONObject user, JSONObject checkout) throws JSONException {
        JSONObject status = new JSONObject().put("available", true).put("test", true).put("developer", false)
                .put("paidUntil", 0).put("price", 399).put("days", 30).put("budgetMicros", 5_000_000)
                .put("plans", new org.json.JSONArray()
                        .put(new JSONObject().put("months", 1).put("label", "1 месяц").put("price", 399).put("discount", 0))
                        .put(new JSONObject().put("months", 6).put("label", "6 месяцев").put("price", 1990).put("discount", 17))
                        .put(new JSONObject().put("months", 12).put("label", "12 месяцев").put("price", 3490).put("discount", 27)));
        if (user == null) return status;
        String id = user.getString("id");
        if (checkout != null) {
            int months = checkout.optInt("months", 1);
            JSONObject plan = null;
            for (int i = 0; i < status.getJSONArray("plans").length(); i++)
                if (status.getJSONArray("plans").getJSONObject(i).getInt("months") == months) plan = status.getJSONArray("plans").getJSONObject(i);
            if (plan == null) plan = status.getJSONArray("plans").getJSONObject(0);
            payments.put(id, new JSONObject().put("url", "https://checkout.invalid/" + UUID.randomUUID())
                    .put("label", plan.getString("label")).put("price", plan.getInt("price")));
        }
        if (payments.containsKey(id)) status.put("pending", payments.get(id));
        return status;
    }

    private JLanguageTool languageTool;

    private synchronized List<RuleMatch> matches(String sentence) throws IOException {
        if (languageTool == null) languageTool = new JLanguageTool(Languages.getLanguageForShortCode("en-US"));
        return languageTool.check(sentence);
    }

    private static String kind(RuleMatch match) {
        switch (match.getRule().getCategory().getId().toString()) {
            case "TYPOS": return "spelling";
            case "PUNCTUATION": case "TYPOGRAPHY": return "punctuation";
            case "CONFUSED_WORDS": return "word_choice";
            case "STYLE": case "REDUNDANCY": case "PLAIN_ENGLISH": return "style";
            default: return "grammar";
        }
    }

    /** {word, meaning, sentence} → {issues, corrected, natural, context{fit, explanation}}. */
    private JSONObject check(JSONObject body) throws Reply, JSONException {
        String sentence = body.optString("sentence"), word = body.optString("word");
        if (sentence.isBlank() || sentence.length() > 1500) throw fail(400, "Введите предложение длиной до 1500 символов");
        List<RuleMatch> matches;
        try { matches = matches(sentence); } catch (IOException e) { throw fail(500, "Проверка недоступна."); }
        JSONArray issues = new JSONArray();
        StringBuilder corrected = new StringBuilder(sentence);
        for (int i = matches.size() - 1; i >= 0; i--) {
            RuleMatch match = matches.get(i);
            int start = match.getFromPos(), end = match.getToPos();
            String replacement = match.getSuggestedReplacements().isEmpty() ? null : match.getSuggestedReplacements().get(0);
            issues.put(new JSONObject().put("kind", kind(match)).put("original", sentence.substring(start, end))
                    .put("start", start).put("end", end).put("replacement", replacement == null ? sentence.substring(start, end) : replacement)
                    .put("explanation", match.getMessage().replace("<suggestion>", "«").replace("</suggestion>", "»"))
                    .put("ruleId", "EN_A_VS_AN".equals(match.getRule().getId()) ? "rule.001" : ""));
            if (replacement != null) corrected.replace(start, end, replacement);
        }
        JSONArray ordered = new JSONArray();
        for (int i = issues.length() - 1; i >= 0; i--) ordered.put(issues.get(i));
        boolean uses = !word.isEmpty() && Pattern.compile("\\b" + Pattern.quote(word) + "(s|es|ed|d|ing)?\\b",
                Pattern.CASE_INSENSITIVE).matcher(sentence).find();
        return new JSONObject().put("issues", ordered).put("corrected", corrected.toString()).put("natural", "")
                .put("context", new JSONObject().put("fit", uses ? "fits" : "missing").put("explanation", uses
                        ? "В предложении есть слово «" + word + "» (" + body.optString("meaning") + ")."
                        : "В предложении нет слова «" + word + "»."));
    }

    /** Three placeholder pictures for a sentence: a solid shape on a background, both coloured from the request. */
    private static JSONObject pictures(JSONObject body) throws Reply, JSONException {
        String sentence = body.optString("sentence");
        if (sentence.isBlank()) throw fail(400, "Введите предложение.");
        JSONArray images = new JSONArray();
        int seed = (body.optString("word") + "\n" + sentence).hashCode();
        for (int variant = 0; variant < 3; variant++) {
            BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            Graphics2D pen = image.createGraphics();
            float hue = ((seed >>> 8) % 360 + variant * 120) / 360f;
            pen.setColor(Color.getHSBColor(hue, 0.25f, 0.97f));
            pen.fillRect(0, 0, 256, 256);
            pen.setColor(Color.getHSBColor(hue, 0.7f, 0.75f));
            if (variant == 0) pen.fillOval(48, 48, 160, 160);
            else if (variant == 1) pen.fillPolygon(new int[]{128, 224, 32}, new int[]{32, 224, 224}, 3);
            else pen.fillRoundRect(48, 48, 160, 160, 40, 40);
            pen.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try { ImageIO.write(image, "png", png); } catch (IOException e) { throw fail(500, "Не удалось нарисовать картинку."); }
            images.put("data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
        }
        return new JSONObject().put("images", images);
    }

    /** Merges a device's changes ({"changes":{key: value or null}}) into the account's map. */
    private JSONObject sync(JSONObject user, JSONObject body) throws JSONException {
        JSONObject stored = progress.computeIfAbsent(user.getString("id"), id -> new JSONObject());
        synchronized (stored) {
            JSONObject changes = body.optJSONObject("changes");
            if (changes != null) for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (changes.isNull(key)) stored.remove(key); else stored.put(key, changes.get(key));
            }
            return new JSONObject().put("progress", new JSONObject(stored.toString()));
        }
    }
}

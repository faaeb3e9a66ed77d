// Stand-in for the fax service the app talks to through BaseNetwork: POST /api with a zip holding
// params.json (name -> list of values), answered with "urlencoded-name:urlencoded-value" lines.
// Faxes come in as the phone network would hand them in: POST /incomingfax?number=..&sender=..
// with the PDF as body (receiveFax in-process); POST /pausefax?number=..&paused=true|false pauses
// a number. Data files: stubs/server/data and stubs/products.tsv under the working directory, or
// under the folder named by the system property faxserver.root.
package stubserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubserver.State.Account;
import stubserver.State.Fax;
import stubserver.State.Key;
import stubserver.State.Message;
import stubserver.State.Order;

/**
 * An HTTP server on the loopback address answers three paths: /api unzips params.json, records it
 * in requests, runs it through answer and handle by its mode, and returns URL-encoded name:value
 * lines; /incomingfax and /pausefax hand their query to receiveFax and setPaused. answer,
 * receiveFax and setPaused are synchronized, and each of them writes the whole State back as JSON
 * through save, but only when main was given a state folder. An unknown or missing uid makes a new
 * account, seeded with the rows of messages.tsv. ServerData is read from disk again for each
 * answer and each receiveFax, so edits to pagesperday and the other settings take effect at once.
 * A fax is filed only for an account whose running order has its digits as the number, is not
 * paused and is below pagesperday times its whole days; its page count is the number of /Type
 * /Page markers, at least one, and it is passed to State.lock with the account's active key.
 */
public final class FaxServer {
    private static final Gson gson = new Gson();
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private final HttpServer http;
    private final Path root = Path.of(System.getProperty("faxserver.root", "."));
    private final Path stateFile;
    private final State state;
    /** Every /api request's parameters, in arrival order, for whoever drives the server (tests). */
    public final List<Map<String, List<String>>> requests = Collections.synchronizedList(new ArrayList<>());

    private FaxServer(int port, Path stateDir) throws IOException {
        stateFile = stateDir == null ? null : Files.createDirectories(stateDir).resolve("faxserver-state.json");
        state = stateFile != null && Files.exists(stateFile) ? gson.fromJson(Files.readString(stateFile), State.class) : new State();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api", this::api);
        http.createContext("/incomingfax", this::incomingFax);
        http.createContext("/pausefax", this::pauseFax);
        http.start();
    }

    /** Starts on the given port (0 = a free one), keeping state in memory only. */
    public static FaxServer start(int port) throws IOException { return new FaxServer(port, null); }

    public int getPort() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** Arguments: port (default 8765), then optionally a folder that keeps the state between runs. */
    public static void main(String[] args) throws IOException {
        FaxServer s = new FaxServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765, args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("Fax service stand-in on http://localhost:" + s.getPort() + "/api");
    }

    /** Files a fax for the account whose running order has this number; returns the fax id. */
    public synchronized String receiveFax(String faxNumber, String sender, byte[] pdf) {
        return receiveFax(faxNumber, sender, pdf, System.currentTimeMillis());
    }

    /** As above, for a fax that the phone network handed in at the given time (epoch ms). */
    public synchronized String receiveFax(String faxNumber, String sender, byte[] pdf, long received) {
        long now = System.currentTimeMillis();
        String number = String.valueOf(faxNumber).replaceAll("\\D", "");
        Account a = holder(number, now);
        if (a == null) throw new IllegalArgumentException("no running order has fax number " + number);
        Order o = a.current(now);
        if (o.paused) throw new IllegalStateException("fax number " + number + " is paused");
        if (a.pages(o) >= pageLimit(o, data())) throw new IllegalStateException("page limit reached for " + number);
        Fax f = new Fax();
        f.id = "FX" + ++state.seq;
        f.orderId = o.id;
        f.sender = sender == null ? "" : sender.replaceAll("\\s", " ");
        f.recipient = number;
        f.status = "1"; // received; the app treats status 0 as a trial fax
        f.received = received;
        Matcher m = PAGE.matcher(new String(pdf, StandardCharsets.ISO_8859_1));
        while (m.find()) f.pages++;
        f.pages = Math.max(1, f.pages);
        try {
            State.lock(f, a.activeKey(), pdf);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        a.faxes.add(f);
        save();
        return f.id;
    }

    /** Pauses or resumes the running order with this number; false when there is none. */
    public synchronized boolean setPaused(String faxNumber, boolean paused) {
        long now = System.currentTimeMillis();
        Account a = holder(String.valueOf(faxNumber).replaceAll("\\D", ""), now);
        if (a == null) return false;
        a.current(now).paused = paused;
        save();
        return true;
    }

    private Account holder(String number, long now) {
        for (Account a : state.accounts.values())
            if (a.current(now) != null && a.current(now).number.equals(number)) return a;
        return null;
    }

    /** The id of the order that the purchase with this token or receipt id became, or null. */
    private String orderOf(String purchaseKey) {
        for (Account a : state.accounts.values())
            if (a.purchases.containsKey(purchaseKey)) return a.purchases.get(purchaseKey);
        return null;
    }

    //region HTTP

    private void api(HttpExchange ex) throws IOException {
        Map<String, List<String>> params = null;
        try (ZipInputStream zip = new ZipInputStream(ex.getRequestBody())) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                if (e.getName().equals("params.json"))
                    params = gson.fromJson(new String(zip.readAllBytes(), StandardCharsets.UTF_8), new TypeToken<Map<String, List<String>>>() {}.getType());
        }
        if (params != null) requests.add(params);
        StringBuilder out = new StringBuilder();
        try {
            for (String[] pair : answer(new Req(params == null ? Map.of() : params)))
                out.append(enc(pair[0])).append(':').append(enc(pair[1])).append('\n');
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, e + "\n");
            return;
        }
        reply(ex, 200, out.toString());
    }

    private void incomingFax(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        byte[] pdf = ex.getRequestBody().readAllBytes();
        if (!ex.getRequestMethod().equals("POST") || pdf.length == 0) {
            reply(ex, 400, "POST the fax's PDF as the body\n");
            return;
        }
        try {
            reply(ex, 200, "faxid:" + receiveFax(q.get("number"), q.get("sender"), pdf) + "\n");
        } catch (IllegalArgumentException e) {
            reply(ex, 404, e.getMessage() + "\n");
        } catch (IllegalStateException e) {
            reply(ex, 409, e.getMessage() + "\n");
        }
    }

    private void pauseFax(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        boolean found = setPaused(q.get("number"), Boolean.parseBoolean(q.get("paused")));
        reply(ex, found ? 200 : 404, found ? "ok\n" : "no running order has that number\n");
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        return q;
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static String enc(String s) { return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8); }

    //endregion

    /** The request's parameters; absent ones read as "". */
    private record Req(Map<String, List<String>> p) {
        String get(String name) {
            List<String> v = p.get(name);
            return v == null || v.isEmpty() || v.get(0) == null ? "" : v.get(0);
        }

        List<String> all(String name) {
            return p.getOrDefault(name, List.of()).stream().filter(s -> s != null && !s.isEmpty()).toList();
        }
    }

    private static void put(List<String[]> out, String name, Object value) { out.add(new String[]{name, String.valueOf(value)}); }

    private synchronized List<String[]> answer(Req r) {
        ServerData d = data();
        long now = System.currentTimeMillis();
        Account a = state.accounts.get(r.get("uid"));
        if (a == null) a = newAccount(d, now);
        if (!r.get("logs").isEmpty())
            for (String entry : r.get("logs").split("\t")) a.logs.add(r.get("utcms") + " " + entry);

        List<String[]> out = new ArrayList<>();
        String reason;
        try {
            reason = handle(r.get("mode"), r, a, d, now, out);
            put(out, "result", reason == null ? "success" : "failed");
        } catch (Exception e) {
            reason = e.toString();
            put(out, "result", "error");
        }
        if (reason != null) put(out, "reason", reason);

        put(out, "version", d.get("version"));
        put(out, "uid", a.uid);
        Long sent = parse(r.get("utcms"), "yyyy-MM-dd HH:mm:ss.S");
        put(out, "tmd", sent == null ? 0 : now - sent);
        put(out, "upgrade", d.get("upgrade"));
        put(out, "rateid", d.get("rateid"));
        put(out, "ratewanted", rateWanted(a));
        Order o = a.current(now);
        if (o != null) {
            put(out, "activefax", o.number);
            put(out, "activeutcend", utc(o.end));
            put(out, "activeaoid", o.id);
        }
        put(out, "activetotalms", a.totalMs);
        put(out, "activepaused", o != null && o.paused);
        put(out, "activelimitreached", o != null && a.pages(o) >= pageLimit(o, d));
        save();
        return out;
    }

    /** Answers one mode into out; returns null on success, else the reason it failed. */
    private String handle(String mode, Req r, Account a, ServerData d, long now, List<String[]> out) throws GeneralSecurityException {
        switch (mode) {
            case "ack": return null; // the logs every request may carry are already kept
            case "updateSettings": return updateSettings(r, a, d, out);
            case "getMessages": return getMessages(r, a, out);
            case "setMessage": return setMessage(r, a, now);
            case "staticdata": return staticData(d, out);
            case "checkorder": return checkOrder(r, out);
            case "purchase": return purchase(r, a, d, now, out);
            case "gettokenuserid":
                for (String token : r.all("tokens"))
                    for (Account other : state.accounts.values())
                        if (other.purchases.containsKey(token)) put(out, "userid_" + token, other.uid);
                return null;
            case "faxhistory": return faxHistory(r, a, out);
            case "deletefax": return a.faxes.removeIf(f -> f.id.equals(r.get("faxid"))) ? null : "Fax not found";
            case "removeoldfaxes": {
                long keep = Long.parseLong(r.get("keepdays")) * 86400000L;
                int before = a.faxes.size();
                a.faxes.removeIf(f -> f.received < now - keep);
                put(out, "removed", before - a.faxes.size());
                return null;
            }
            case "getprivatekey": {
                Key k = a.keys.get(r.get("keyid"));
                if (k == null) return "Unknown key";
                if (k.privateKey == null) return "This HIPAA key is kept on the device only";
                put(out, "privatekey", k.privateKey);
                return null;
            }
            case "getsecurepdf":
                for (Fax f : a.faxes)
                    if (f.id.equals(r.get("faxid"))) {
                        put(out, "securePdfData", f.securePdfData);
                        put(out, "encSecretKeyData", f.encSecretKeyData);
                        put(out, "keyid", f.keyId);
                        return null;
                    }
                return "Fax not found";
            case "hipaaEnable": {
                String id = r.get("keyid"), pub = r.get("publickey");
                if (id.isEmpty()) return "Missing key id";
                try {
                    State.publicKey(pub);
                } catch (GeneralSecurityException | IllegalArgumentException e) {
                    return "Invalid public key";
                }
                a.keys.put(id, new Key(id, pub, null));
                a.activeKeyId = id;
                a.hipaa = true;
                return hipaa(r, a, out);
            }
            case "hipaaDisable":
                a.hipaa = false;
                a.activeKeyId = a.ownKey().id;
                return hipaa(r, a, out);
            case "hipaaStatus": return hipaa(r, a, out);
            default: return "Unknown mode: " + mode;
        }
    }

    private Account newAccount(ServerData d, long now) {
        Account a = new Account();
        a.uid = UUID.randomUUID().toString();
        a.actionListId = utc(now);
        for (String[] row : d.messages) {
            Message m = new Message();
            m.id = String.valueOf(++state.seq);
            m.title = row[0];
            m.body = row.length > 1 ? row[1] : "";
            m.created = now;
            a.messages.add(m);
        }
        state.accounts.put(a.uid, a);
        return a;
    }

    /** Stores the client's ClientData and answers the server's copy of it. */
    private String updateSettings(Req r, Account a, ServerData d, List<String[]> out) {
        try {
            a.clientData = JsonParser.parseString(r.get("clientData")).getAsJsonObject();
        } catch (RuntimeException e) {
            if (a.clientData == null) return "Invalid clientData";
        }
        JsonObject c = a.clientData.deepCopy();
        c.addProperty("rateId", d.get("rateid"));
        c.addProperty("rateWanted", String.valueOf(rateWanted(a)));
        c.addProperty("options", d.get("options"));
        c.addProperty("actionListId", a.actionListId);
        c.addProperty("actionList", a.actionListId.equals(r.get("actionListId")) ? "" : "message");
        List<String> viewed = new ArrayList<>();
        try {
            viewed = List.of(gson.fromJson(c.get("viewedMsgs").getAsString(), String[].class));
        } catch (RuntimeException ignored) {
        }
        JsonArray notes = new JsonArray();
        for (String[] u : d.updates)
            if (u.length > 2 && (Boolean.parseBoolean(u[2]) || !viewed.contains(u[0]))) { // viewed notes go unless kept
                JsonObject m = new JsonObject();
                String[] names = {"updateId", "redirect", "keepInList", "title", "body"};
                for (int i = 0; i < names.length && i < u.length; i++) m.addProperty(names[i], u[i]);
                notes.add(m);
            }
        JsonObject updates = new JsonObject();
        updates.add("messages", notes);
        c.addProperty("updateMsgs", updates.toString());
        c.addProperty("termsVersion", d.get("termsversion"));
        c.addProperty("termsEulaUrl", d.get("termseulaurl"));
        c.addProperty("termsPrivacyUrl", d.get("termsprivacyurl"));
        put(out, "clientData", c.toString());
        return null;
    }

    private String getMessages(Req r, Account a, List<String[]> out) {
        String hash = ServerData.id(gson.toJson(a.messages));
        put(out, "hash", hash);
        if (hash.equals(r.get("hash"))) {
            put(out, "hashmatch", "true");
            return null;
        }
        for (Message m : a.messages) {
            put(out, "msgid", m.id);
            put(out, "msgd_" + m.id, utc(m.created));
            if (m.read != null) put(out, "msgr_" + m.id, utc(m.read));
            if (m.cleared != null) put(out, "msgc_" + m.id, utc(m.cleared));
            put(out, "msgt_" + m.id, m.title);
            put(out, "msgm_" + m.id, m.body);
        }
        return null;
    }

    private String setMessage(Req r, Account a, long now) {
        for (Message m : a.messages)
            if (m.id.equals(r.get("msgid"))) {
                if (!r.get("cleared").isEmpty()) m.cleared = Boolean.parseBoolean(r.get("cleared")) ? now : null;
                if (Boolean.parseBoolean(r.get("viewed")) && m.read == null) m.read = now;
                if (Boolean.parseBoolean(r.get("received"))) m.receivedUtc = r.get("receivedutc");
                return null;
            }
        return "Unknown message";
    }

    private String staticData(ServerData d, List<String[]> out) {
        put(out, "introid", ServerData.id(d.intro));
        put(out, "intro", d.intro);
        List<String> skus = new ArrayList<>(), faqs = new ArrayList<>();
        for (String[] row : d.skus) skus.add(row[0] + "\t" + row[1] + "\t" + row[2]);
        for (String[] row : d.faqs) faqs.add(row[0] + "\t" + (row.length > 1 ? row[1] : ""));
        put(out, "skusid", ServerData.id(String.join("\n", skus)));
        for (String s : skus) put(out, "sku", s);
        put(out, "faqsid", ServerData.id(String.join("\n", faqs)));
        for (String s : faqs) put(out, "faq", s);
        return null;
    }

    private String checkOrder(Req r, List<String[]> out) {
        String key = purchaseKey(r.get("purdata"));
        if (key.isEmpty()) return "Missing purchase data";
        if (orderOf(key) != null) put(out, "apporderid", orderOf(key));
        return null;
    }

    /** A purchase of a known sku becomes an order: a new number from now, or for an "extend" sku
     *  more time on the running order. The store's signature is not checked (it has no keys). */
    private String purchase(Req r, Account a, ServerData d, long now, List<String[]> out) {
        String[] sku = d.sku(r.get("psku"));
        if (sku == null) return "Unknown product: " + r.get("psku");
        String key = purchaseKey(r.get("purdata"));
        if (key.isEmpty()) return "Missing purchase data";
        if (orderOf(key) != null) {
            put(out, "apporderid", orderOf(key));
            return null;
        }
        long ms = Long.parseLong(sku[2]) * 1000;
        Order o;
        if (sku[1].equals("extend")) {
            o = a.current(now);
            if (o == null) return "No running fax number to extend";
            o.end += ms;
        } else {
            o = new Order();
            o.id = "AO" + ++state.seq;
            o.number = String.valueOf(++state.lastNumber);
            o.start = now;
            o.end = now + ms;
            a.orders.add(o);
        }
        a.totalMs += ms;
        a.purchases.put(key, o.id);
        put(out, "apporderid", o.id);
        return null;
    }

    /** The store's token or receipt id in the receipt JSON, else the receipt text itself. */
    private static String purchaseKey(String purdata) {
        try {
            JsonObject j = JsonParser.parseString(purdata).getAsJsonObject();
            for (String name : new String[]{"purchaseToken", "receiptId", "orderId"})
                if (j.has(name)) return j.get(name).getAsString();
        } catch (RuntimeException ignored) {
        }
        return purdata;
    }

    /** since: "" for the full history, else a UTC date or a fax id: the faxes received from then on. */
    private String faxHistory(Req r, Account a, List<String[]> out) {
        String since = r.get("since");
        Long from = parse(since, "yyyy-MM-dd HH:mm:ss");
        for (Fax f : a.faxes) if (f.id.equals(since)) from = f.received;
        List<String> ids = new ArrayList<>();
        for (Fax f : a.faxes)
            if (from == null || f.received >= from) {
                ids.add(f.id);
                put(out, "faxhistory_faxid_" + f.id, f.pages + "\t" + utc(f.received) + "\t" + f.sender + "\t" + f.recipient + "\t" + f.status);
            }
        put(out, "faxhistory_faxids", String.join("\t", ids));
        put(out, "fullhistory", from == null);
        return null;
    }

    /** Takes note of the keys the device reports, then answers the HIPAA mode, active key and key list
     *  ("id::private key", the value left empty for device keys). */
    private String hipaa(Req r, Account a, List<String[]> out) throws GeneralSecurityException {
        for (String entry : r.all("keylist")) device(a, entry.split(":")[0]);
        for (String id : r.all("knownkeys")) device(a, id);
        for (String id : r.all("savedkeys")) device(a, id).saved = true;
        for (String id : r.all("loadedkeys")) device(a, id).loaded = true;
        put(out, "hipaaEnabled", a.hipaa);
        put(out, "hipaaActiveKeyid", a.activeKey().id);
        for (Key k : a.keys.values()) put(out, "keylist", k.id + "::" + (k.privateKey == null ? "" : k.privateKey));
        return null;
    }

    private static Key device(Account a, String id) { return a.keys.computeIfAbsent(id, i -> new Key(i, null, null)); }

    /** A rating is asked of accounts that received faxes and have not answered (rateResponse). */
    private static boolean rateWanted(Account a) {
        JsonElement answer = a.clientData == null ? null : a.clientData.get("rateResponse");
        return !a.faxes.isEmpty() && (answer == null || answer.isJsonNull() || answer.getAsString().isEmpty());
    }

    /** Pages an order may receive: pagesperday for each whole day of its time (at least one day). */
    private static long pageLimit(Order o, ServerData d) {
        return Long.parseLong(d.get("pagesperday")) * Math.max(1, (o.end - o.start) / 86400000L);
    }

    private ServerData data() {
        try {
            return new ServerData(root);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void save() {
        if (stateFile == null) return;
        try {
            Files.writeString(stateFile, gson.toJson(state));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String utc(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(ms);
    }

    private static Long parse(String s, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(s).getTime();
        } catch (ParseException e) {
            return null;
        }
    }
}

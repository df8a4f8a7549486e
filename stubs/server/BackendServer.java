/*
 * Stand-in for the app's own backend, which can't be had here: a small HTTP server (plain JDK
 * com.sun.net.httpserver) that answers the requests the app sends, from the state it keeps.
 * Requests name their method in the "_method" parameter (query or form); the path is not read.
 * Start (README): after mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt,
 * java -cp target/classes:$(cat target/classpath.txt) server.BackendServer --port 8089 (or
 * BACKEND_PORT) [--campaigns NAME[=GROUP],...] [--post-order-deal TYPE]; it listens on 127.0.0.1
 * only. No campaign runs unless named (CAMPAIGNS, setCampaigns). The app is pointed at it with
 * ServerConfig.saveServer(ServerKind.CUSTOM, "http://127.0.0.1:8089").
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class BackendServer {
    /** One request's parameters: query, form fields and uploaded files by field name. */
    public static class Request {
        final Map<String, String> params = new HashMap<>();
        final Map<String, List<String>> lists = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        String get(String name) {
            return params.get(name);
        }

        String get(String name, String fallback) {
            String value = params.get(name);
            return value == null ? fallback : value;
        }
    }

    static class Account {
        String id;
        String email;
        String firstName;
        String lastName;
        String phone = "";
        String passwordHash;
        String dateCreated;
        /** Reprints the account may still ask for (the app reads "remain_reprint_count"). */
        int reprintsLeft = 1;
        final Map<String, JsonObject> addresses = new LinkedHashMap<>();
        final List<JsonObject> orders = new ArrayList<>();
        /** Ids of the rewards redeemed, the channels the invite was shared on, friends who joined by it. */
        final List<String> redeemed = new ArrayList<>();
        final List<String> shares = new ArrayList<>();
        final List<Account> referrals = new ArrayList<>();
        /** The invite code the customer joined with ("" when none). */
        String referredBy = "";
    }

    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, Account> accountsBySession = new HashMap<>();
    private final Map<String, Function<Request, JsonObject>> handlers = new HashMap<>();
    /** The uploaded photos (their ids) of each order's album. */
    private final Map<String, List<String>> albums = new HashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);
    /** Devices (the app's "_device") seen by app.launch's register, with the first time seen. */
    private final Map<String, Long> devices = new HashMap<>();
    /** What the app reported: tracking events, push tokens, e-mails of sign-in services... */
    private final List<JsonObject> reports = new ArrayList<>();
    private final long startedAt = System.currentTimeMillis();
    /** The items of the cart each order was checked out with, by order id. */
    private final Map<String, JsonArray> orderCarts = new HashMap<>();
    private final Path uploadDir;
    /** The campaigns and AB tests that run (name to group), as setCampaigns was given them. */
    private final Map<String, String> campaigns = new LinkedHashMap<>();
    /** The type of the deal (MY_DEALS) offered after an order, as setPostOrderDeal was given it; null: the first deal. */
    private String postOrderDeal;
    private HttpServer http;
    private final java.util.concurrent.ExecutorService threads = java.util.concurrent.Executors.newCachedThreadPool();

    public BackendServer(Path uploadDir) {
        this.uploadDir = uploadDir;
        handlers.put("account.login", this::login);
        handlers.put("account.create", this::createAccount);
        handlers.put("account.forgot_password", this::forgotPassword);
        handlers.put("site.generate_session_key", this::generateSessionKey);
        handlers.put("customer.change_info", this::changeInfo);
        handlers.put("customer.logout", this::logout);
        handlers.put("customer.get_address_list", this::addressList);
        handlers.put("customer.update_address", this::updateAddress);
        handlers.put("customer.del_address", this::deleteAddress);
        handlers.put("customer.set_referred_from", r -> withAccount(r, a -> ok()));
        handlers.put("customer.smartystreets_address_validate", this::validateAddress);
        handlers.put("customer.smartystreets_address_auto_complete", this::autoComplete);
        handlers.put("customer.get_crafty_clicks", this::postcodeLookup);
        handlers.put("service.check_bad_words", this::checkBadWords);
        handlers.put("customer.get_orders", this::orderList);
        handlers.put("customer.get_order", this::orderDetail);
        handlers.put("selfservice.cancel_order", this::cancelOrder);
        handlers.put("selfservice.reprint", this::reprintOrder);
        handlers.put("selfservice.change_order_address", this::changeOrderAddress);
        handlers.put("prints.upload.local", this::upload);
        handlers.put("prints.upload.remote", this::remoteUpload);
        handlers.put("prints.get_price", this::price);
        handlers.put("prints.pre_checkout", this::price);
        // The menu campaign's cart (McShoppingCartActivity) is priced the same way.
        handlers.put("products.get_price", this::price);
        handlers.put("prints.checkout", this::checkout);
        handlers.put("prints.no_upsell", this::noUpsell);
        handlers.put("prints.checkout_upsell", this::checkoutUpsell);
        handlers.put("app.launch", this::launch);
        handlers.put("site.get_mydeals_drawer", this::myDeals);
        handlers.put("books.get_templates", this::pcuTemplates);
        handlers.put("padesign.get_price_table", this::designPrice);
        handlers.put("albums.album", this::album);
        // Sent while the sign-in with Google or Facebook is still going on, so before any session.
        handlers.put("site.upload_google_email", this::report);
        handlers.put("site.upload_facebook_email", this::report);
        handlers.put("site.get_region", this::region);
        handlers.put("perks.get_locked_and_earned", this::rewards);
        handlers.put("perks.redeem_reward", this::redeemReward);
        handlers.put("customer.shared", this::invite);
        handlers.put("customer.earn_history", this::earnHistory);
        handlers.put("site.create_feedback", this::feedback);
        handlers.put("site.app_upgrade", this::appUpgrade);
        handlers.put("site.query_order", this::queryOrder);
        handlers.put("perks.upload_avatar", this::uploadAvatar);
        handlers.put("customer.get_invoice", this::invoice);
        handlers.put("customer.reorder", this::reorder);
        handlers.put("customer.resend_email_verification", this::resendVerification);
        // Google sign-in and its photo access are services not rebuilt here: they answer as offline.
        handlers.put("service.get_google_access_token", r -> error(30, "Google is not available."));
        // Card payment (Braintree) is a billing service not rebuilt here: no client token, no
        // vaulted card, no 3-D Secure nonce, and an upsell order that costs anything is not paid.
        for (String method : new String[]{"prints.get_bt_token", "prints.vault_credit_card", "prints.get_bt_3ds_nonce",
                "products.checkout", "prints.update_cart"}) {
            handlers.put(method, r -> error(21, "Card payment is not available."));
        }
        // Reports the app sends and reads no data from: kept, answered with "result" true.
        for (String method : new String[]{"site.track_events", "site.your_world_tracking", "site.deeplink_tracking",
                "site.pt_ad_tracking", "site.track_drawer_partner_click", "site.track_drawer_partner_impression",
                "site.promo_overlay_displayed", "site.register_push", "site.push_notification_echo", "tmp.update_device",
                "site.restore_device_id", "customer.track_cart_abandon", "customer.tracking_deeplink_opentime",
                "customer.tracking_invalid_card", "customer.holidaycard_view_tracking", "customer.update_pcu_choice",
                "customer.update_gift_pcu_choice", "customer.update_pca_choice_event", "prints.mydeals_tracking",
                "perks.register_module", "perks.customer_viewed", "perks.customer_viewed_ie",
                "perks.customer_tapped_invite_button", "site.get_select_photo_numbers"}) {
            handlers.put(method, this::report);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getenv().getOrDefault("BACKEND_PORT", "8089"));
        String campaigns = "";
        String postOrderDeal = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("--campaigns".equals(args[i])) {
                campaigns = args[i + 1];
            } else if ("--post-order-deal".equals(args[i])) {
                postOrderDeal = args[i + 1];
            }
        }
        BackendServer server = new BackendServer(Files.createTempDirectory("backend-uploads"));
        server.setCampaigns(campaigns);
        server.setPostOrderDeal(postOrderDeal);
        server.start(port);
        System.out.println("backend stand-in on http://127.0.0.1:" + server.port());
    }

    /** Starts listening on 127.0.0.1; port 0 takes a free one. */
    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        // Requests are taken on several threads, so a picture being drawn holds up no other request.
        http.setExecutor(threads);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /**
     * The campaigns that run, comma separated, each a name of CAMPAIGNS with its AB group after
     * "=" (B when none is given), e.g. "mcgiftcard,reward=C". None runs by default: every device
     * is in the control group.
     */
    public synchronized void setCampaigns(String list) {
        campaigns.clear();
        for (String entry : list.split(",")) {
            String[] nameAndGroup = entry.trim().split("=", 2);
            if (nameAndGroup[0].isEmpty()) {
                continue;
            }
            if (!CAMPAIGN_DATA.has(nameAndGroup[0])) {
                throw new IllegalArgumentException("No campaign " + nameAndGroup[0] + "; known: " + CAMPAIGN_DATA.keySet());
            }
            campaigns.put(nameAndGroup[0], nameAndGroup.length > 1 ? nameAndGroup[1].trim() : "B");
        }
    }

    /** The deal offered after an order: the deal of MY_DEALS of that type (e.g. "poster"); null: the first deal. */
    public synchronized void setPostOrderDeal(String type) {
        if (type != null && !hasDeal(type)) {
            throw new IllegalArgumentException("No deal of type " + type);
        }
        postOrderDeal = type;
    }

    String base() {
        return "http://127.0.0.1:" + port();
    }

    /** JSON data of this server, with "{server}" standing for its address. */
    com.google.gson.JsonElement data(String json) {
        return JsonParser.parseString(json.replace("{server}", base()));
    }

    public void stop() {
        http.stop(0);
        threads.shutdown();
    }

    /**
     * The app's Retrofit services (addresses, name check) take any 200 reply as a success and learn
     * of a failure from the HTTP status; the older request code reads "result" from a 200 reply.
     */
    static boolean failsByStatus(String method) {
        return method.startsWith("customer.get_address_list") || method.equals("customer.update_address")
                || method.equals("customer.del_address") || method.equals("customer.set_referred_from")
                || method.startsWith("customer.smartystreets_") || method.equals("customer.get_crafty_clicks")
                || method.equals("service.check_bad_words");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/art/")) {
            serveArt(exchange, path.substring("/art/".length()));
            return;
        }
        // Whatever reads or changes the server's state is answered one request at a time.
        synchronized (this) {
            handleInOrder(exchange, path);
        }
    }

    private void handleInOrder(HttpExchange exchange, String path) throws IOException {
        if (path.startsWith("/uploads/")) {
            servePhoto(exchange, path.substring("/uploads/".length()));
            return;
        }
        if (path.startsWith("/invoices/")) {
            serveInvoice(exchange, path.substring("/invoices/".length()));
            return;
        }
        if (path.startsWith("/pcu/")) {
            servePcuPackage(exchange, path.substring("/pcu/".length()));
            return;
        }
        if (path.startsWith("/promo/")) {
            servePromo(exchange, path.substring("/promo/".length()));
            return;
        }
        if (path.startsWith("/pages/")) {
            String name = path.substring("/pages/".length()).replace("<", "").replace("&", "");
            send(exchange, 200, "text/html; charset=utf-8", ("<html><body><h1>" + name + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject reply;
        String method = "";
        try {
            Request request = parse(exchange);
            method = request.get("_method", "");
            Function<Request, JsonObject> handler = handlers.get(method);
            reply = handler == null ? error(404, "unknown method " + request.get("_method")) : handler.apply(request);
        } catch (RuntimeException e) {
            reply = error(500, String.valueOf(e.getMessage()));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(failsByStatus(method) && !reply.get("result").getAsBoolean() ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- request parsing ----

    static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        readForm(request, exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            readMultipart(request, body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else if (body.length > 0) {
            readForm(request, new String(body, StandardCharsets.UTF_8));
        }
        return request;
    }

    private static void readForm(Request request, String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            request.params.put(name, value);
            request.lists.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    private static void readMultipart(Request request, byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = headerValue(headers, "name");
            if (name == null) {
                continue;
            }
            if (headerValue(headers, "filename") != null) {
                request.files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                String value = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                request.params.put(name, value);
                request.lists.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }
    }

    private static String headerValue(String headers, String key) {
        int at = headers.indexOf(key + "=\"");
        if (at < 0) {
            return null;
        }
        int start = at + key.length() + 2;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    // ---- replies ----

    static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", true);
        return reply;
    }

    static JsonObject error(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", false);
        reply.addProperty("error", code);
        reply.addProperty("message", message);
        return reply;
    }

    private synchronized JsonObject withAccount(Request request, Function<Account, JsonObject> action) {
        Account account = accountsBySession.get(request.get("_sessionKey", ""));
        // Error 3 is the app's "session key is invalid".
        return account == null ? error(3, "Please log in again.") : action.apply(account);
    }

    private String nextId() {
        return String.valueOf(ids.incrementAndGet());
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- accounts ----

    private JsonObject accountReply(Account account, String sessionKey) {
        JsonObject reply = ok();
        reply.addProperty("sessionKey", sessionKey);
        reply.addProperty("invite_code", inviteCode(account));
        reply.addProperty("share_earn_num", SHARE_BONUS * account.shares.size());
        reply.addProperty("email", account.email);
        reply.addProperty("first_name", account.firstName);
        reply.addProperty("last_name", account.lastName);
        reply.addProperty("customer_base_id", account.id);
        reply.addProperty("date_created", account.dateCreated);
        // The price table here gives no free prints, so the app counts none.
        reply.addProperty("freeNum", 0);
        reply.addProperty("remain_reprint_count", account.reprintsLeft);
        reply.addProperty("phone", account.phone);
        reply.addProperty("ref_invite_code", account.referredBy);
        if (!account.orders.isEmpty()) {
            reply.addProperty("last_order_no", account.orders.get(0).get("id").getAsString());
        }
        // The drawer offers My Deals and holiday cards while the deals list has them.
        reply.addProperty("mydeals_drawer_enable", hasDeal(null));
        reply.addProperty("holiday_card_enable", hasDeal("holidaycard") ? 1 : 0);
        JsonObject groups = new JsonObject();
        running("customer").forEach((name, test) -> groups.add(name, test.get("ab_result")));
        reply.add("ab_test", groups);
        return reply;
    }

    private JsonObject newSession(Account account) {
        String sessionKey = UUID.randomUUID().toString();
        accountsBySession.put(sessionKey, account);
        return accountReply(account, sessionKey);
    }

    private synchronized JsonObject login(Request request) {
        Account account = accountsByEmail.get(request.get("email", "").trim().toLowerCase());
        if (account == null || !account.passwordHash.equals(hash(request.get("password", "")))) {
            return error(1, "The email or password is incorrect.");
        }
        return newSession(account);
    }

    private synchronized JsonObject createAccount(Request request) {
        String email = request.get("email", "").trim().toLowerCase();
        String password = request.get("password", "");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error(2, "Please enter a valid email address.");
        }
        if (password.length() < 6) {
            return error(2, "The password must be at least 6 characters.");
        }
        if (accountsByEmail.containsKey(email)) {
            return error(2, "An account with this email already exists.");
        }
        Account account = new Account();
        account.id = nextId();
        account.email = email;
        account.firstName = request.get("first_name", "");
        account.lastName = request.get("last_name", "");
        account.passwordHash = hash(password);
        account.dateCreated = java.time.LocalDate.now().toString();
        accountsByEmail.put(email, account);
        for (Account inviter : accountsByEmail.values()) {
            if (inviteCode(inviter).equalsIgnoreCase(request.get("invite_code", ""))) {
                inviter.referrals.add(account);
                account.referredBy = inviteCode(inviter);
            }
        }
        return newSession(account);
    }

    private synchronized JsonObject forgotPassword(Request request) {
        if (!accountsByEmail.containsKey(request.get("email", "").trim().toLowerCase())) {
            return error(1, "No account uses this email.");
        }
        JsonObject reply = ok();
        reply.addProperty("message", "We have sent you an email to reset your password.");
        return reply;
    }

    /** Auto login: "key" is a session key this server gave out. */
    private synchronized JsonObject generateSessionKey(Request request) {
        Account account = accountsBySession.get(request.get("key", ""));
        return account == null ? error(3, "Please log in again.") : newSession(account);
    }

    /**
     * The account settings: names and phone as sent; the e-mail ("email") and the password
     * ("newPassword", the current one again when it stays) change only with the current password
     * ("oldPassword"), which the app asks for only then; an invite code of another customer is
     * kept once.
     */
    private JsonObject changeInfo(Request request) {
        return withAccount(request, account -> {
            String email = request.get("email", account.email).trim().toLowerCase();
            String newPassword = request.get("newPassword", "");
            boolean emailChanges = !email.equals(account.email);
            boolean passwordChanges = !newPassword.isEmpty() && !newPassword.equals(request.get("oldPassword", ""));
            if ((emailChanges || passwordChanges) && !account.passwordHash.equals(hash(request.get("oldPassword", "")))) {
                return error(1, "The current password is incorrect.");
            }
            if (passwordChanges && newPassword.length() < 6) {
                return error(2, "The password must be at least 6 characters.");
            }
            if (emailChanges && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return error(2, "Please enter a valid email address.");
            }
            if (emailChanges && accountsByEmail.containsKey(email)) {
                return error(2, "An account with this email already exists.");
            }
            String inviteCode = request.get("invite_code", "").trim();
            Account inviter = null;
            for (Account other : accountsByEmail.values()) {
                inviter = other != account && inviteCode(other).equalsIgnoreCase(inviteCode) ? other : inviter;
            }
            boolean newCode = !inviteCode.isEmpty() && !inviteCode.equalsIgnoreCase(account.referredBy);
            if (newCode && (inviter == null || !account.referredBy.isEmpty())) {
                return error(2, "This invite code can't be used.");
            }
            if (newCode) {
                inviter.referrals.add(account);
                account.referredBy = inviteCode(inviter);
            }
            if (passwordChanges) {
                account.passwordHash = hash(newPassword);
            }
            accountsByEmail.remove(account.email);
            account.email = email;
            accountsByEmail.put(email, account);
            account.firstName = request.get("first_name", account.firstName);
            account.lastName = request.get("last_name", account.lastName);
            account.phone = request.get("phone", account.phone);
            return accountReply(account, request.get("_sessionKey"));
        });
    }

    private synchronized JsonObject logout(Request request) {
        accountsBySession.remove(request.get("_sessionKey", ""));
        return ok();
    }

    // ---- addresses ----

    private JsonObject addressListReply(Account account) {
        JsonObject reply = ok();
        JsonArray list = new JsonArray();
        account.addresses.values().forEach(list::add);
        reply.add("addresses", list);
        return reply;
    }

    private JsonObject addressList(Request request) {
        return withAccount(request, this::addressListReply);
    }

    /** Adds the address when its id is new or empty, edits it otherwise; the reply lists them all with the saved id (updatedID). */
    private JsonObject updateAddress(Request request) {
        return withAccount(request, account -> {
            String id = request.get("id", "");
            for (String field : new String[]{"first_name", "last_name", "addr1", "city", "zip"}) {
                if (request.get(field, "").trim().isEmpty()) {
                    return error(4, "Please fill in " + field + ".");
                }
            }
            JsonObject address = new JsonObject();
            boolean isNew = id.isEmpty() || !account.addresses.containsKey(id);
            String savedId = isNew ? nextId() : id;
            address.addProperty("id", savedId);
            for (String field : new String[]{"first_name", "last_name", "inmate", "addr1", "addr2", "addr3", "via", "city",
                    "county", "state", "country", "zip", "phone", "numero_civico"}) {
                address.addProperty(field, request.get(field, ""));
            }
            boolean wasDefault = !isNew && "1".equals(account.addresses.get(id).get("is_default").getAsString());
            address.addProperty("is_default", account.addresses.isEmpty() || wasDefault ? "1" : "0");
            address.addProperty("last_used", 1);
            address.addProperty("hidden", "N");
            account.addresses.values().forEach(a -> a.addProperty("last_used", 0));
            account.addresses.put(savedId, address);
            // The app takes the id the server gave its address from here.
            JsonObject reply = addressListReply(account);
            reply.addProperty("updatedID", savedId);
            return reply;
        });
    }

    private JsonObject deleteAddress(Request request) {
        return withAccount(request, account -> account.addresses.remove(request.get("id", "")) == null
                ? error(4, "This address was not found.") : ok());
    }

    /**
     * Checks the address the way the app reads a street validation reply: a street line with a
     * house number, a city, and a 5-digit US zip (plus4 optional; any postcode in another region)
     * match; a street line without a number is matched only in part (D) with footnote M1, house
     * number missing; otherwise there is no match.
     * A street line naming a prison or correctional facility is flagged is_prison.
     */
    private JsonObject validateAddress(Request request) {
        String address1 = request.get("addr1", "").trim();
        String city = request.get("city", "").trim();
        String zip = request.get("zip", "").trim();
        JsonObject reply = ok();
        String lower = address1.toLowerCase();
        boolean prison = lower.contains("prison") || lower.contains("correctional");
        reply.addProperty("is_prison", prison ? 1 : 0);
        reply.addProperty("inmate_pass", prison && !request.get("inmate", "").isEmpty() ? 1 : 0);
        boolean usZip = zip.matches("\\d{5}(-\\d{4})?");
        String matchCode = !("US".equals(regionOf(request)) ? usZip : !zip.isEmpty()) || city.isEmpty() || address1.isEmpty() ? "N"
                : address1.matches("\\d+\\s+.+") ? "Y" : "D";
        JsonObject analysis = new JsonObject();
        analysis.addProperty("dpvMatchCode", matchCode);
        analysis.addProperty("dpvFootnotes", "Y".equals(matchCode) ? "AABB" : "AAM1");
        analysis.addProperty("footnotes", "");
        JsonObject components = new JsonObject();
        components.addProperty("stateAbbreviation", request.get("state", "").trim().toUpperCase());
        components.addProperty("cityName", capitalize(city));
        components.addProperty("zipcode", usZip ? zip.substring(0, 5) : zip);
        components.addProperty("plus4Code", usZip && zip.length() == 10 ? zip.substring(6) : "");
        JsonObject result = new JsonObject();
        result.addProperty("deliveryLine1", capitalize(address1));
        result.addProperty("deliveryLine2", request.get("addr2", "").trim());
        result.add("analysis", analysis);
        result.add("components", components);
        JsonArray results = new JsonArray();
        results.add(result);
        reply.add("ss_result", results);
        return reply;
    }

    private static String capitalize(String text) {
        StringBuilder out = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                out.append(out.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase());
            }
        }
        return out.toString();
    }

    /** Suggests the saved street lines of the caller's addresses that start with the typed text. */
    private JsonObject autoComplete(Request request) {
        return withAccount(request, account -> {
            String typed = request.get("address1", "").trim().toLowerCase();
            JsonArray suggestions = new JsonArray();
            for (JsonObject address : account.addresses.values()) {
                if (!typed.isEmpty() && address.get("addr1").getAsString().toLowerCase().startsWith(typed)) {
                    JsonObject suggestion = new JsonObject();
                    suggestion.addProperty("text", address.get("addr1").getAsString());
                    suggestions.add(suggestion);
                }
            }
            JsonObject reply = ok();
            reply.addProperty("suggestions", suggestions.toString());
            return reply;
        });
    }

    /** UK postcode lookup over the addresses saved on this server with that postcode. */
    private synchronized JsonObject postcodeLookup(Request request) {
        String postcode = request.get("postcode", "").replace(" ", "").toUpperCase();
        JsonObject info = new JsonObject();
        JsonArray points = new JsonArray();
        String town = "";
        for (Account account : accountsByEmail.values()) {
            for (JsonObject address : account.addresses.values()) {
                if (address.get("zip").getAsString().replace(" ", "").equalsIgnoreCase(postcode)) {
                    JsonObject point = new JsonObject();
                    point.addProperty("line_1", address.get("addr1").getAsString());
                    point.addProperty("line_2", address.get("addr2").getAsString());
                    points.add(point);
                    town = address.get("city").getAsString();
                }
            }
        }
        info.addProperty("postcode", request.get("postcode", ""));
        info.addProperty("town", town);
        info.addProperty("delivery_point_count", points.size());
        info.add("delivery_points", points);
        JsonObject reply = ok();
        reply.addProperty("info", info.toString());
        return reply;
    }

    private static final String[] BAD_WORDS = {"damn", "hell"};

    /** Lists, per field of "sentences", the words of the word list that it contains. */
    private JsonObject checkBadWords(Request request) {
        JsonObject sentences = JsonParser.parseString(request.get("sentences", "{}")).getAsJsonObject();
        JsonObject found = new JsonObject();
        for (String field : sentences.keySet()) {
            JsonArray words = new JsonArray();
            for (String word : sentences.get(field).getAsString().toLowerCase().split("\\W+")) {
                for (String bad : BAD_WORDS) {
                    if (bad.equals(word)) {
                        words.add(word);
                    }
                }
            }
            found.add(field, words);
        }
        JsonObject reply = ok();
        reply.add("badwords", found);
        return reply;
    }

    // ---- orders ----

    /** Records an order of 4x6 prints for the account; the checkout tests and tools use it. */
    public synchronized String addOrder(String email, String addressId, int quantity, double subtotal) {
        JsonObject item = new JsonObject();
        item.addProperty("size", "4x6");
        item.addProperty("quantity", quantity);
        item.addProperty("title", quantity + " 4x6 Prints");
        JsonArray items = new JsonArray();
        items.add(item);
        return addOrder(email, addressId, items, subtotal);
    }

    /** Records an order of the given items (each its "size", "quantity" and "title"). */
    synchronized String addOrder(String email, String addressId, JsonArray lines, double subtotal) {
        Account account = accountsByEmail.get(email.toLowerCase());
        JsonObject order = new JsonObject();
        String id = nextId();
        order.addProperty("id", id);
        order.addProperty("state", 8);
        order.addProperty("date_ordered", java.time.LocalDate.now().toString());
        order.addProperty("address_id", addressId);
        order.addProperty("album_id", "album" + id);
        order.addProperty("subtotal", subtotal);
        JsonArray items = new JsonArray();
        int quantity = 0;
        for (com.google.gson.JsonElement line : lines) {
            JsonObject item = new JsonObject();
            item.addProperty("id", id + "-" + (items.size() + 1));
            for (String key : new String[]{"size", "quantity", "title"}) {
                item.add(key, line.getAsJsonObject().get(key));
            }
            item.addProperty("product_type_id", 1);
            item.addProperty("attempt", 1);
            quantity += item.get("quantity").getAsInt();
            items.add(item);
        }
        order.addProperty("quantity", quantity);
        order.add("items", items);
        order.add("reprints", new JsonArray());
        order.add("ship", new JsonArray());
        account.orders.add(0, order);
        albums.put("album" + id, new ArrayList<>());
        return id;
    }

    /** The print lab has shipped the order (state 6); the checkout tests and tools use it. */
    public synchronized void shipOrder(String email, String orderId) {
        findOrder(accountsByEmail.get(email.toLowerCase()), orderId).addProperty("state", 6);
    }

    /**
     * An order as the app reads it: what it may still do follows from its state (an order printing
     * can be cancelled or sent elsewhere, a shipped one reprinted once, and ordered again while the
     * server holds its photos), with its one shipment and, once shipped, its items as reprint
     * options. The stored "reprints" are the reprints made.
     */
    JsonObject orderView(JsonObject order) {
        JsonObject view = order.deepCopy();
        int state = order.get("state").getAsInt();
        boolean inProduction = state == 8 || state == 16;
        boolean reprinted = order.getAsJsonArray("reprints").size() > 0;
        for (String flag : new String[]{"can_cancel", "show_cancel_button", "can_change_address", "show_change_address_button"}) {
            view.addProperty(flag, inProduction);
        }
        List<String> photos = albums.get(order.get("album_id").getAsString());
        boolean albumReady = photos != null && !photos.isEmpty();
        view.addProperty("is_album_ready", albumReady);
        if (albumReady) {
            // The order's cover: its album's first photo.
            view.addProperty("preview_url", base() + "/uploads/" + photos.get(0));
        }
        view.addProperty("show_reorder_button", state == 6 && albumReady);
        view.addProperty("is_designated_product", true);
        view.addProperty("is_designated_vendor", true);
        view.addProperty("is_reprinted", reprinted);
        JsonObject ship = new JsonObject();
        ship.addProperty("attempt", 1);
        ship.addProperty("state", "Not Late");
        ship.addProperty("is_shipped", state == 6);
        ship.addProperty("is_delivered", false);
        String arrives = java.time.LocalDate.parse(order.get("date_ordered").getAsString()).plusDays(7).toString();
        ship.addProperty("shipped", state == 6 ? order.get("date_ordered").getAsString() : "");
        ship.addProperty("delivered", arrives);
        ship.addProperty("delivered_s", arrives);
        ship.addProperty("can_reprint", state == 6 && !reprinted);
        JsonArray ships = new JsonArray();
        ships.add(ship);
        view.add("ship", ships);
        JsonArray options = new JsonArray();
        if (state == 6 && !reprinted) {
            for (com.google.gson.JsonElement element : order.getAsJsonArray("items")) {
                JsonObject item = element.getAsJsonObject();
                JsonObject option = new JsonObject();
                option.addProperty("option_id", item.get("id").getAsString());
                for (String key : new String[]{"attempt", "quantity", "title", "product_type_id"}) {
                    option.add(key, item.get(key));
                }
                // The app shows an option's count after its title ("4x6 Prints x3").
                option.addProperty("title", item.get("title").getAsString().replaceFirst("^\\d+ ", ""));
                options.add(option);
            }
        }
        view.add("reprints", options);
        return view;
    }

    private JsonObject findOrder(Account account, String id) {
        for (JsonObject order : account.orders) {
            if (order.get("id").getAsString().equals(id)) {
                return order;
            }
        }
        return null;
    }

    /** Pages of 10, newest first, after bottom_last_id when it is given. */
    private JsonObject orderList(Request request) {
        return withAccount(request, account -> {
            String after = request.get("bottom_last_id", "");
            int start = 0;
            if (!after.isEmpty()) {
                JsonObject last = findOrder(account, after);
                start = last == null ? account.orders.size() : account.orders.indexOf(last) + 1;
            }
            JsonArray page = new JsonArray();
            for (int i = start; i < Math.min(start + 10, account.orders.size()); i++) {
                page.add(orderView(account.orders.get(i)));
            }
            JsonObject reply = ok();
            reply.add("orders", page);
            reply.addProperty("ts", System.currentTimeMillis() / 1000);
            reply.addProperty("totalLeft", Math.max(0, account.orders.size() - start - page.size()));
            return reply;
        });
    }

    private JsonObject orderDetail(Request request) {
        return withAccount(request, account -> {
            JsonObject order = findOrder(account, request.get("orderID", ""));
            if (order == null) {
                return error(5, "This order was not found.");
            }
            double subtotal = order.get("subtotal").getAsDouble();
            JsonObject reply = ok();
            reply.add("order", orderView(order));
            reply.addProperty("subtotal", subtotal);
            reply.addProperty("subtotal_without_code", subtotal);
            reply.addProperty("shipping", 0.0);
            reply.addProperty("tax", 0.0);
            reply.addProperty("tax_without_code", 0.0);
            reply.addProperty("voucher", 0.0);
            // The order summary screen reads the order at the top level, its prints by size.
            int state = order.get("state").getAsInt();
            int quantity = order.get("quantity").getAsInt();
            reply.addProperty("orderID", order.get("id").getAsString());
            reply.addProperty("date_ordered", order.get("date_ordered").getAsString());
            reply.addProperty("orderState", state == 6 ? "Shipped" : state == 9 ? "Cancelled" : "Printing");
            reply.addProperty("total", subtotal);
            JsonObject items = new JsonObject();
            for (com.google.gson.JsonElement element : order.getAsJsonArray("items")) {
                int count = element.getAsJsonObject().get("quantity").getAsInt();
                JsonObject prints = new JsonObject();
                prints.addProperty("qty", count);
                prints.addProperty("free", 0);
                prints.addProperty("price", quantity == 0 ? 0 : round(subtotal / quantity));
                prints.addProperty("discount_price", quantity == 0 ? 0 : round(subtotal / quantity));
                prints.addProperty("amount", quantity == 0 ? 0 : round(subtotal * count / quantity));
                prints.addProperty("discount_amount", quantity == 0 ? 0 : round(subtotal * count / quantity));
                prints.addProperty("voucher", 0.0);
                items.add(element.getAsJsonObject().get("size").getAsString(), prints);
            }
            reply.add("items", items);
            return reply;
        });
    }

    /** Only an order still printing (state 8) can be cancelled; it becomes state 9. */
    private JsonObject cancelOrder(Request request) {
        return withAccount(request, account -> {
            JsonObject order = findOrder(account, request.get("orderID", ""));
            if (order == null) {
                return error(5, "This order was not found.");
            }
            if (order.get("state").getAsInt() != 8) {
                return error(6, "This order can no longer be cancelled.");
            }
            order.addProperty("state", 9);
            order.addProperty("cancel_reason", request.get("reason", ""));
            return ok();
        });
    }

    /** A reprint is a new order of the items picked ("productLineIDs[]", all when none), as ordered, to the given address. */
    private JsonObject reprintOrder(Request request) {
        return withAccount(request, account -> {
            JsonObject order = findOrder(account, request.get("orderID", ""));
            if (order == null) {
                return error(5, "This order was not found.");
            }
            String addressId = request.get("addressID", order.get("address_id").getAsString());
            List<String> picked = request.lists.getOrDefault("productLineIDs[]", new ArrayList<>());
            JsonArray items = new JsonArray();
            for (com.google.gson.JsonElement item : order.getAsJsonArray("items")) {
                if (picked.isEmpty() || picked.contains(item.getAsJsonObject().get("id").getAsString())) {
                    items.add(item);
                }
            }
            String id = addOrder(account.email, addressId, items, 0.0);
            JsonObject reprint = new JsonObject();
            reprint.addProperty("id", id);
            order.getAsJsonArray("reprints").add(reprint);
            account.reprintsLeft--;
            JsonObject reply = ok();
            reply.addProperty("orderID", id);
            reply.addProperty("order_id", id);
            return reply;
        });
    }

    private JsonObject changeOrderAddress(Request request) {
        return withAccount(request, account -> {
            JsonObject order = findOrder(account, request.get("orderID", ""));
            String addressId = request.get("addressID", "");
            if (order == null || !account.addresses.containsKey(addressId)) {
                return error(5, "This order or address was not found.");
            }
            int state = order.get("state").getAsInt();
            if (state != 8 && state != 16) {
                return error(6, "This order's address can no longer be changed.");
            }
            order.addProperty("address_id", addressId);
            // The changed order's number and date, for the app's confirmation of the change.
            JsonObject info = new JsonObject();
            info.addProperty("orderID", order.get("id").getAsString());
            info.addProperty("date_ordered", order.get("date_ordered").getAsString());
            JsonObject reply = ok();
            reply.add("orderInfo", info);
            return reply;
        });
    }

    // ---- uploads ----

    /** Stores each uploaded file's bytes under a new id. */
    private JsonObject upload(Request request) {
        if (request.files.isEmpty()) {
            return error(7, "No file was uploaded.");
        }
        JsonObject reply = ok();
        try {
            for (Map.Entry<String, byte[]> file : request.files.entrySet()) {
                String guid = UUID.randomUUID().toString();
                Files.write(uploadDir.resolve(guid), file.getValue());
                reply.addProperty("guid", guid);
                reply.addProperty("size", file.getValue().length);
            }
        } catch (IOException e) {
            return error(500, e.getMessage());
        }
        reply.addProperty("cart_id", request.get("CartID", ""));
        reply.addProperty("upload_time", String.valueOf(System.currentTimeMillis() / 1000));
        return reply;
    }

    /** A photo the app only names by URL (an online album): the URL is kept under a new id. */
    private JsonObject remoteUpload(Request request) {
        if (request.get("url", "").isEmpty()) {
            return error(7, "No photo was named.");
        }
        String guid = UUID.randomUUID().toString();
        try {
            Files.writeString(uploadDir.resolve(guid + ".url"), request.get("url"));
        } catch (IOException e) {
            return error(500, e.getMessage());
        }
        JsonObject reply = ok();
        reply.addProperty("guid", guid);
        reply.addProperty("cart_id", request.get("CartID", ""));
        reply.addProperty("upload_time", String.valueOf(System.currentTimeMillis() / 1000));
        return reply;
    }

    // ---- prices and checkout ----

    /** Print prices by size: tiers of quantity with a unit price, as the app reads "priceTable". */
    static final String PRICE_TABLE = "{"
            + "\"4x6\":{\"freeNum\":0,\"items\":[{\"lowNum\":1,\"highNum\":99,\"price\":0.19},{\"lowNum\":100,\"highNum\":100000,\"price\":0.15}]},"
            + "\"5x7\":{\"freeNum\":0,\"items\":[{\"lowNum\":1,\"highNum\":100000,\"price\":0.99}]},"
            + "\"8x10\":{\"freeNum\":0,\"items\":[{\"lowNum\":1,\"highNum\":100000,\"price\":2.99}]}}";
    /** Promo codes and the share of the subtotal they take off. */
    static final Map<String, Double> PROMO_CODES = Map.of("TENOFF", 0.10, "HALFOFF", 0.50, "FREEPRINTS", 1.0);
    static final double SHIPPING = 1.99;
    /** Days from order to arrival, "min-max", by shipping method (standard, express). */
    static final String SHIPPING_ESTIMATE = "{\"std\":\"5-9\",\"exp\":\"2-4\"}";

    /** The cart the app exports: gzip-compressed JSON, uploaded as a file. */
    static JsonObject readCart(Request request) {
        for (byte[] file : request.files.values()) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(file))) {
                return JsonParser.parseString(new String(readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException e) {
                return JsonParser.parseString(new String(file, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }
        return null;
    }

    /** The offer of a deal's product (MY_DEALS) by its code, with the product's name, or null. */
    static JsonObject dealOffer(String code) {
        for (com.google.gson.JsonElement deal : JsonParser.parseString(MY_DEALS).getAsJsonArray()) {
            for (com.google.gson.JsonElement product : deal.getAsJsonObject().getAsJsonArray("products")) {
                for (com.google.gson.JsonElement offer : product.getAsJsonObject().getAsJsonArray("offers")) {
                    if (code.equals(offer.getAsJsonObject().get("code").getAsString())) {
                        offer.getAsJsonObject().add("name", product.getAsJsonObject().get("name"));
                        return offer.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Prices a cart: each size's prints at the tier covering that size's count, a deal's product at
     * its offer's price (listed in the reply's "items", as the deal's cart shows them), less the
     * promo code's share, plus shipping when anything is charged. Null with the reply's error
     * filled in when the cart can't be priced.
     */
    static JsonObject priceCart(JsonObject cart, JsonObject[] errorOut) {
        if (cart == null || !cart.has("items")) {
            errorOut[0] = error(10, "The cart is empty.");
            return null;
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (com.google.gson.JsonElement item : cart.getAsJsonArray("items")) {
            JsonObject sizes = item.getAsJsonObject().getAsJsonObject("sizes");
            for (String size : sizes.keySet()) {
                counts.merge(size, sizes.getAsJsonObject(size).get("count").getAsInt(), Integer::sum);
            }
        }
        JsonObject table = JsonParser.parseString(PRICE_TABLE).getAsJsonObject();
        double subtotal = 0;
        JsonObject lines = new JsonObject();
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            JsonObject offer = dealOffer(count.getKey());
            if (offer != null) {
                JsonObject item = new JsonObject();
                item.addProperty("qty", count.getValue());
                item.addProperty("price", offer.get("price").getAsDouble());
                item.addProperty("amount", round(offer.get("price").getAsDouble() * count.getValue()));
                item.addProperty("caption", offer.get("name").getAsString());
                item.addProperty("upsold", true);
                lines.add(count.getKey(), item);
                subtotal += item.get("amount").getAsDouble();
                continue;
            }
            if (!table.has(count.getKey())) {
                errorOut[0] = error(11, "The size " + count.getKey() + " can't be printed.");
                return null;
            }
            double unit = -1;
            for (com.google.gson.JsonElement tier : table.getAsJsonObject(count.getKey()).getAsJsonArray("items")) {
                JsonObject t = tier.getAsJsonObject();
                if (count.getValue() >= t.get("lowNum").getAsInt() && count.getValue() <= t.get("highNum").getAsInt()) {
                    unit = t.get("price").getAsDouble();
                }
            }
            subtotal += unit * count.getValue();
            // The cart's line of this size, as the cart screen lists it.
            JsonObject line = new JsonObject();
            line.addProperty("qty", count.getValue());
            line.addProperty("price", unit);
            line.addProperty("amount", round(unit * count.getValue()));
            lines.add(count.getKey(), line);
        }
        JsonObject info = new JsonObject();
        String promoCode = cart.has("promoCode") ? cart.get("promoCode").getAsString().trim().toUpperCase() : "";
        String promoType = cart.has("promoType") ? cart.get("promoType").getAsString() : "";
        double voucher = 0;
        if (!promoCode.isEmpty()) {
            Double share = PROMO_CODES.get(promoCode);
            if (share == null) {
                JsonObject reply = error(20, "The promo code " + promoCode + " is not valid.");
                reply.addProperty("promoType", promoType);
                errorOut[0] = reply;
                return null;
            }
            voucher = round(subtotal * share);
            info.addProperty("promoCode", promoCode);
            info.addProperty("promoType", promoType);
            info.addProperty("promo_description", Math.round(share * 100) + "% off");
        }
        double shipping = round(subtotal - voucher) > 0 ? SHIPPING : 0;
        // A new order (a campaign's link) has no cart yet: its cartID is null.
        info.addProperty("orderID", cart.has("cartID") && !cart.get("cartID").isJsonNull() ? cart.get("cartID").getAsString() : "");
        info.addProperty("subtotal", round(subtotal - voucher));
        info.addProperty("subtotal_without_code", round(subtotal));
        info.addProperty("voucher", voucher);
        info.addProperty("shipping", shipping);
        info.addProperty("shipping_without_code", subtotal > 0 ? SHIPPING : 0);
        info.addProperty("tax", 0.0);
        info.addProperty("tax_without_code", 0.0);
        info.addProperty("total", round(subtotal - voucher + shipping));
        info.addProperty("quantity", counts.values().stream().mapToInt(Integer::intValue).sum());
        info.add("items", lines);
        return info;
    }

    static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private JsonObject price(Request request) {
        JsonObject[] error = new JsonObject[1];
        JsonObject info = priceCart(readCart(request), error);
        if (info == null) {
            return error[0];
        }
        JsonObject reply = ok();
        reply.add("orderInfo", info);
        return reply;
    }

    /**
     * Payment is a billing service, not rebuilt here: a cart that costs anything is answered
     * unpaid. A cart whose total is 0 is ordered.
     */
    private JsonObject checkout(Request request) {
        return withAccount(request, account -> {
            JsonObject cart = readCart(request);
            JsonObject[] error = new JsonObject[1];
            JsonObject info = priceCart(cart, error);
            if (info == null) {
                return error[0];
            }
            if (info.get("total").getAsDouble() > 0) {
                return error(21, "The payment was not approved.");
            }
            String addressId = cart.has("ShippingAddress") ? JsonParser.parseString(cart.get("ShippingAddress").toString())
                    .getAsJsonObject().get("id").getAsString() : "";
            // The order's items are the cart's lines: a size's prints, or a deal's product by its caption.
            JsonArray lines = new JsonArray();
            for (Map.Entry<String, com.google.gson.JsonElement> size : info.getAsJsonObject("items").entrySet()) {
                JsonObject line = size.getValue().getAsJsonObject();
                JsonObject item = new JsonObject();
                item.addProperty("size", size.getKey());
                item.add("quantity", line.get("qty"));
                item.addProperty("title", line.get("qty").getAsInt() + " "
                        + (line.has("caption") ? line.get("caption").getAsString() : size.getKey() + " Prints"));
                lines.add(item);
            }
            String orderId = addOrder(account.email, addressId, lines, 0.0);
            findOrder(account, orderId).addProperty("cart_id", info.get("orderID").getAsString());
            orderCarts.put(orderId, cart.getAsJsonArray("items"));
            List<String> photos = new ArrayList<>();
            for (com.google.gson.JsonElement item : cart.getAsJsonArray("items")) {
                if (item.getAsJsonObject().has("guid")) {
                    photos.add(item.getAsJsonObject().get("guid").getAsString());
                }
            }
            albums.put("album" + orderId, photos);
            info.addProperty("orderID", orderId);
            JsonObject reply = ok();
            reply.add("orderInfo", info);
            // An app that takes a deal after the order ("support_post_upsell" other than 0) is
            // offered the deal of the type set (setPostOrderDeal; the first of the list when none)
            // on the order's first photo; the order was not paid, so the deal is paid on its own
            // ("pay_again").
            if (!"0".equals(request.get("support_post_upsell", "0"))) {
                JsonObject upsell = null;
                for (com.google.gson.JsonElement deal : data(MY_DEALS).getAsJsonArray()) {
                    if (upsell == null && (postOrderDeal == null || postOrderDeal.equals(deal.getAsJsonObject().get("type").getAsString()))) {
                        upsell = deal.getAsJsonObject();
                    }
                }
                if (!photos.isEmpty()) {
                    upsell.addProperty("photo_url", base() + "/uploads/" + photos.get(0));
                }
                upsell.addProperty("pay_again", true);
                reply.add("post_upsell", upsell);
            }
            return reply;
        });
    }

    /**
     * The deals offered after an order are declined: the order is marked so; the order's info (for
     * its confirmation page) and the account come back.
     */
    private JsonObject noUpsell(Request request) {
        return withAccount(request, account -> {
            JsonObject order = findOrder(account, request.get("orig_order", ""));
            if (order == null) {
                return error(5, "This order was not found.");
            }
            order.addProperty("upsell_declined", true);
            return orderReply(account, order, request);
        });
    }

    /**
     * A deal taken after an order joins that order, charged to what paid the order. Billing is not
     * rebuilt here, so no order holds a payment that can be charged again: the deal can't join
     * ("can_upsell" false) and the app orders it on its own; the order comes back as it stands.
     */
    private JsonObject checkoutUpsell(Request request) {
        return withAccount(request, account -> {
            JsonObject order = findOrder(account, request.get("orig_order", ""));
            if (order == null) {
                return error(5, "This order was not found.");
            }
            JsonObject reply = orderReply(account, order, request);
            reply.addProperty("can_upsell", false);
            return reply;
        });
    }

    /** An order's info (for its confirmation page) and the account. */
    private JsonObject orderReply(Account account, JsonObject order, Request request) {
        JsonObject info = new JsonObject();
        info.addProperty("orderID", order.get("id").getAsString());
        info.addProperty("subtotal", order.get("subtotal").getAsDouble());
        info.addProperty("quantity", order.get("quantity").getAsInt());
        JsonObject reply = ok();
        reply.add("orderInfo", info);
        reply.add("customerInfo", accountReply(account, request.get("_sessionKey", "")));
        return reply;
    }

    /** Start-up data: the requested parts of "multiple_data". */
    private synchronized JsonObject launch(Request request) {
        JsonObject wanted = JsonParser.parseString(request.get("multiple_data", "{}")).getAsJsonObject();
        Account account = accountsBySession.get(request.get("_sessionKey", ""));
        JsonObject reply = ok();
        if (wanted.has("preferences")) {
            JsonObject preferences = new JsonObject();
            preferences.add("priceTable", JsonParser.parseString(PRICE_TABLE));
            preferences.add("shippingEstimate", JsonParser.parseString(SHIPPING_ESTIMATE));
            preferences.add("products", products());
            preferences.add("templates", data(TEMPLATES));
            preferences.add("dynamic_pcu", data(DYNAMIC_PCU));
            preferences.add("drawer_list", data(DRAWER_LIST));
            JsonParser.parseString(HOME_SETTINGS).getAsJsonObject().entrySet().forEach(setting -> preferences.add(setting.getKey(), setting.getValue()));
            preferences.add("invite_link_rule", data(INVITE_LINK_RULE));
            preferences.add("third_part_login", JsonParser.parseString(THIRD_PART_LOGIN));
            String region = regionOf(request);
            JsonObject countries = new JsonObject();
            JsonObject shipsTo = JsonParser.parseString(COUNTRIES).getAsJsonObject().getAsJsonObject(region);
            if (shipsTo != null) {
                shipsTo.entrySet().forEach(country -> {
                    JsonObject entry = new JsonObject();
                    entry.add("displayName", country.getValue());
                    countries.add(country.getKey(), entry);
                });
            }
            preferences.add("country_list", countries);
            if ("US".equals(region)) {
                preferences.add("states", JsonParser.parseString(US_STATES));
            }
            // This server takes promo codes, so the cart offers the promo code field.
            preferences.addProperty("toggle_promo_code", 1);
            preferences.add("address_validation_action", JsonParser.parseString(ADDRESS_RULES));
            preferences.add("address_validation_dpv", JsonParser.parseString(ADDRESS_MATCH_RULES));
            reply.add("preferences", preferences);
        }
        if (wanted.has("customer") && account != null) {
            reply.add("customer", accountReply(account, request.get("_sessionKey")));
        }
        if (wanted.has("ab")) {
            JsonObject ab = new JsonObject();
            ab.add("ab_test", experiments());
            reply.add("ab", ab);
        }
        if (wanted.has("register")) {
            reply.add("register", register(request, account));
        }
        if (wanted.has("activity")) {
            JsonArray activities = new JsonArray();
            running("activity").values().forEach(activities::add);
            reply.add("activity", activities);
        }
        return reply;
    }

    /**
     * The drawer's rows in their order (Price.getDrawerList): the partner links the drawer has,
     * then a partner app with its icons and page.
     */
    static final String DRAWER_LIST = """
            [{"id":"pb"},{"id":"pt"},{"id":"fc"},{"id":"ink"},{"id":"fg"},
             {"id":"partner_app_calendars","type":"partner_app","text":"Photo calendars","text_color":"#333333",
              "icon_url_new":"{server}/art/96x96/calendars_icon.png","icon_url_tapped":"{server}/art/96x96/calendars_icon_tapped.png",
              "target_url":"{server}/pages/photo-calendars"}]""";
    /**
     * The home's and the drawer's settings: the home shows the your-world icon (our other apps),
     * and the drawer the links of its rows (drawer_list) to the other apps.
     */
    static final String HOME_SETTINGS = """
            {"show_your_world_icon":true,"show_pblink_in_drawer":true,"show_ptlink_in_drawer":true,
             "show_fclink_in_drawer":true,"show_inklink_in_drawer":true,"show_giftlink_in_drawer":true}""";
    /** The invite link (a code in place of "%@") for invite and earn, and for the rewards screen. */
    static final String INVITE_LINK_RULE = """
            {"invite_earn":"{server}/pages/invite/%@","reward":"{server}/pages/invite/%@?from=rewards"}""";
    /**
     * What the app does with the codes of this server's address check (validateAddress): footnote
     * M1 (no house number) marks the street line as an error (action 2, field 1); AA and BB (all
     * matched) need nothing.
     */
    static final String ADDRESS_RULES = "{\"M1\":{\"action\":2,\"opt_idx\":[1]}}";
    /** By match code: Y (matched) saves the corrected address (0), D (no house number) is sent back to be edited (1). */
    static final String ADDRESS_MATCH_RULES = "{\"Y\":{\"action\":0,\"opt_idx\":[]},\"D\":{\"action\":1,\"opt_idx\":[]}}";
    /** The sign-in services whose buttons the sign-in pages show. */
    static final String THIRD_PART_LOGIN = "[\"google\",\"facebook\"]";
    /** The countries each region ships to (code, name shown), its own first. */
    static final String COUNTRIES = """
            {"US":{"us":"United States"},"UK":{"gb":"United Kingdom"},"IE":{"ie":"Ireland"},
             "FR":{"fr":"France","lu":"Luxembourg"},"DE":{"de":"Deutschland","at":"Österreich"},
             "AT":{"at":"Österreich","de":"Deutschland"},"IT":{"it":"Italia"},"ES":{"es":"España"},
             "NL":{"nl":"Nederland","be":"België"},"BE":{"be":"België","nl":"Nederland"},"PL":{"pl":"Polska"}}""";
    /** The states a US address takes (code, name). */
    static final String US_STATES = """
            {"AL":"Alabama","AK":"Alaska","AZ":"Arizona","AR":"Arkansas","CA":"California","CO":"Colorado",
             "CT":"Connecticut","DE":"Delaware","DC":"District of Columbia","FL":"Florida","GA":"Georgia","HI":"Hawaii",
             "ID":"Idaho","IL":"Illinois","IN":"Indiana","IA":"Iowa","KS":"Kansas","KY":"Kentucky","LA":"Louisiana",
             "ME":"Maine","MD":"Maryland","MA":"Massachusetts","MI":"Michigan","MN":"Minnesota","MS":"Mississippi",
             "MO":"Missouri","MT":"Montana","NE":"Nebraska","NV":"Nevada","NH":"New Hampshire","NJ":"New Jersey",
             "NM":"New Mexico","NY":"New York","NC":"North Carolina","ND":"North Dakota","OH":"Ohio","OK":"Oklahoma",
             "OR":"Oregon","PA":"Pennsylvania","RI":"Rhode Island","SC":"South Carolina","SD":"South Dakota",
             "TN":"Tennessee","TX":"Texas","UT":"Utah","VT":"Vermont","VA":"Virginia","WA":"Washington",
             "WV":"West Virginia","WI":"Wisconsin","WY":"Wyoming"}""";

    /** The products the deals sell (MY_DEALS), by sku, with their deal's type: the preferences' "products". */
    static JsonObject products() {
        JsonObject products = new JsonObject();
        for (com.google.gson.JsonElement deal : JsonParser.parseString(MY_DEALS).getAsJsonArray()) {
            for (com.google.gson.JsonElement element : deal.getAsJsonObject().getAsJsonArray("products")) {
                JsonObject product = element.getAsJsonObject().deepCopy();
                product.addProperty("type", deal.getAsJsonObject().get("type").getAsString());
                products.add(product.get("sku").getAsString(), product);
            }
        }
        return products;
    }

    /**
     * The campaigns a run can start (setCampaigns), each with the part of the start-up data it
     * comes in and the data the app reads there: "ab", an AB test (McActivityModel, the promo
     * home's pictures) in the "ab" and register answers, which the homes are chosen by; "activity",
     * the running activity (the menu home); "customer", an AB group of the account (the rewards
     * row, the invite texts); "push", the in-app push that the register answer hands on.
     */
    static final String CAMPAIGNS = """
            {"mcgiftcard":{"part":"ab","status":"claim","experiment_id":"giftcard-1","left_drawer_title":"Free gift card",
               "external_url":"{server}/pages/gift-card"},
             "mcrib_exp_1902":{"part":"ab","experiment_id":"mcrib-1","link_type":"po_and_home_banner",
               "home_graphic":"{server}/art/1440x1627/mcrib_home%@.png","deeplink_url":"app://open?pcu=poster&products=poster_16x20&from=mcrib_exp_1902"},
             "deluxe_exp_1904":{"part":"ab","experiment_id":"deluxe-1","link_type":"po_and_home_banner",
               "home_graphic":"{server}/art/1440x1627/canvas_home%@.png","deeplink_url":"app://open?pcu=dynamic&products=dynamic_canvas&from=deluxe_exp_1904"},
             "shamrock_exp_1903":{"part":"ab","experiment_id":"shamrock-1","link_type":"po_and_home_banner",
               "home_graphic":"{server}/art/1440x1627/shamrock_home%@.png","deeplink_url":"app://open?pcu=mug&products=mug_11oz&from=shamrock_exp_1903"},
             "mcmask_2107":{"part":"ab","experiment_id":"mask-1","link_type":"po_and_home_banner",
               "home_graphic":"{server}/art/1440x1627/mask_home%@.png","deeplink_url":"app://open?pcu=mask&products=mask_adult&from=mcmask_2107"},
             "mcblanket_1907":{"part":"ab","experiment_id":"blanket-1","link_type":"po_and_home_banner",
               "home_graphic":"{server}/art/1440x1627/blanket_home%@.png","deeplink_url":"app://open?pcu=blanket&products=blanket_50x60&from=mcblanket_1907"},
             "mcdreamy_1909":{"part":"ab","experiment_id":"dreamy-1","link_type":"po_and_home_banner",
               "home_graphic":"{server}/art/1440x1627/pillow_home%@.png","deeplink_url":"app://open?pcu=pillow&products=pillow_16&from=mcdreamy_1909"},
             "mcpo_2001":{"part":"ab","home_pic":"{server}/art/1440x1627/promo_home.png","snipe_pic":"{server}/art/1440x219/promo_snipe.png",
               "snipe_pic_today":"{server}/art/1440x219/promo_snipe_today.png"},
             "mcmenu":{"part":"activity","activity_name":"mcmenu","experiment_id":"mcmenu-1","link_type":"po_and_home_banner",
               "left_drawer_title":"Journal deal","home_graphic":"{server}/art/1440x1627/journal_home%@.png",
               "deeplink_url":"app://open?pcu=journal&products=journal_a5&from=mcmenu"},
             "reward":{"part":"customer"},
             "invite_earn":{"part":"customer"},
             "last_push":{"part":"push","msg_id":"push-1","push_id":"push-1","title":"Spring sale",
               "message":"Take 10% off your next prints with the code TENOFF.","promo_code":"TENOFF"}}""";
    static final JsonObject CAMPAIGN_DATA = JsonParser.parseString(CAMPAIGNS).getAsJsonObject();

    /** The data of each running campaign that comes in that part, by name. */
    synchronized Map<String, JsonObject> running(String part) {
        Map<String, JsonObject> found = new LinkedHashMap<>();
        for (Map.Entry<String, String> campaign : campaigns.entrySet()) {
            JsonObject entry = data(CAMPAIGN_DATA.get(campaign.getKey()).toString()).getAsJsonObject();
            if (part.equals(entry.remove("part").getAsString())) {
                entry.addProperty("ab_result", campaign.getValue());
                found.put(campaign.getKey(), entry);
            }
        }
        return found;
    }

    /**
     * The AB tests that run, each with the group of every device and its campaign's data. A test
     * that does not run is left out: the app counts a device it has no group for as in control,
     * whereas it starts a campaign for any test it is given.
     */
    JsonObject experiments() {
        JsonObject tests = new JsonObject();
        running("ab").forEach((name, test) -> {
            test.addProperty("experiment_name", name);
            tests.add(name, test);
        });
        return tests;
    }

    /** The promo overlays: code, description, and whether only new customers get it. */
    static final String[][] PROMO_OVERLAYS = {{"TENOFF", "10% off your first order", "1"}, {"HALFOFF", "Half off for our regulars", "0"}};

    /**
     * Registers the device (first launch when it was not seen before) and offers the promo
     * overlay for its kind of customer: new (no order yet) or returning. A promo runs a week
     * from the day the server started.
     */
    private JsonObject register(Request request, Account account) {
        String device = request.get("_device", "");
        boolean firstLaunch = !devices.containsKey(device);
        devices.putIfAbsent(device, System.currentTimeMillis());
        boolean newCustomer = account == null || account.orders.isEmpty();
        String[] promo = PROMO_OVERLAYS[newCustomer ? 0 : 1];
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
        JsonObject info = new JsonObject();
        info.addProperty("promo", promo[0]);
        info.addProperty("po_desc", promo[1]);
        info.addProperty("url", "http://127.0.0.1:" + port() + "/promo/" + promo[0]);
        info.addProperty("first_launch", firstLaunch ? 1 : 0);
        info.addProperty("new_customer", "1".equals(promo[2]) ? 1 : 0);
        info.addProperty("valid_window", 0);
        info.addProperty("start", format.format(new java.util.Date(startedAt - 24L * 3600 * 1000)));
        info.addProperty("end", format.format(new java.util.Date(startedAt + 7L * 24 * 3600 * 1000)));
        JsonObject register = ok();
        register.add("promo_overlay_info", info);
        register.add("ab_test", experiments());
        for (JsonObject push : running("push").values()) {
            push.remove("ab_result");
            push.addProperty("ts", String.valueOf(startedAt / 1000));
            register.add("last_push", push);
        }
        register.addProperty("ts", System.currentTimeMillis() / 1000);
        return register;
    }

    // ---- region, reports ----

    /** The region the app's "_language" (e.g. en-US, en-GB, fr-FR) names, as "FP" + country. */
    private JsonObject region(Request request) {
        JsonObject reply = ok();
        reply.addProperty("region", "FP" + regionOf(request));
        return reply;
    }

    static String regionOf(Request request) {
        String language = request.get("_language", "");
        String country = language.contains("-") ? language.substring(language.lastIndexOf('-') + 1).toUpperCase() : "US";
        return "GB".equals(country) ? "UK" : country;
    }

    /** Keeps a report the app sends (its method and fields), with the account it came from. */
    private synchronized JsonObject report(Request request) {
        JsonObject entry = new JsonObject();
        request.params.forEach(entry::addProperty);
        Account account = accountsBySession.get(request.get("_sessionKey", ""));
        entry.addProperty("account", account == null ? "" : account.email);
        reports.add(entry);
        return ok();
    }

    /** The reports kept for a method, oldest first. */
    public synchronized List<JsonObject> reports(String method) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject entry : reports) {
            if (method.equals(entry.get("_method").getAsString())) {
                found.add(entry);
            }
        }
        return found;
    }

    /** A feedback ticket: its fields are kept as a report, its attached files stored like uploads. */
    private JsonObject feedback(Request request) {
        if (request.get("desc", "").trim().isEmpty() || request.get("email", "").trim().isEmpty()) {
            return error(2, "Please enter your email and describe the problem.");
        }
        try {
            for (byte[] file : request.files.values()) {
                Files.write(uploadDir.resolve(UUID.randomUUID().toString()), file);
            }
        } catch (IOException e) {
            return error(500, e.getMessage());
        }
        report(request);
        JsonObject reply = ok();
        reply.addProperty("ticket_id", nextId());
        return reply;
    }

    // ---- app version, order check, avatar ----

    /** The newest version of the app, and the oldest one the server still serves. */
    static final String LATEST_VERSION = "5.2.0";
    static final String MINIMUM_VERSION = "4.0.0";

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    /** Whether the app's version ("latest_version", the one it runs) should or must be upgraded. */
    private JsonObject appUpgrade(Request request) {
        String version = request.get("latest_version", "");
        JsonObject reply = ok();
        boolean known = version.matches("[\\d.]+");
        reply.addProperty("need_upgrade", known && compareVersions(version, LATEST_VERSION) < 0);
        reply.addProperty("force_upgrade", known && compareVersions(version, MINIMUM_VERSION) < 0);
        reply.addProperty("latest_version", LATEST_VERSION);
        return reply;
    }

    /** Whether the cart ("cart_id") was ordered: the order it became, or an error when none. */
    private synchronized JsonObject queryOrder(Request request) {
        String cartId = request.get("cart_id", "");
        for (Account account : accountsByEmail.values()) {
            for (JsonObject order : account.orders) {
                if (!cartId.isEmpty() && order.has("cart_id") && cartId.equals(order.get("cart_id").getAsString())) {
                    JsonObject reply = ok();
                    reply.addProperty("orderID", order.get("id").getAsString());
                    reply.addProperty("duplicateOrder", true);
                    reply.addProperty("subtotal", order.get("subtotal").getAsDouble());
                    reply.addProperty("quantity", order.get("quantity").getAsInt());
                    return reply;
                }
            }
        }
        return error(12, "This cart was not ordered.");
    }

    /** The customer's picture: kept when its size and MD5 match the fields sent with it. */
    private JsonObject uploadAvatar(Request request) {
        return withAccount(request, account -> {
            byte[] file = request.files.get("fileData");
            if (file == null || !String.valueOf(file.length).equals(request.get("fileSize"))) {
                return error(7, "The picture did not arrive whole.");
            }
            try {
                StringBuilder md5 = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(file)) {
                    md5.append(String.format("%02x", b));
                }
                if (!md5.toString().equalsIgnoreCase(request.get("fileMD5", ""))) {
                    return error(7, "The picture did not arrive whole.");
                }
                Files.write(uploadDir.resolve("avatar" + account.id), file);
            } catch (Exception e) {
                return error(500, e.getMessage());
            }
            return ok();
        });
    }

    /** A new cart holding the items the order was checked out with, for the app to order again. */
    private JsonObject reorder(Request request) {
        return withAccount(request, account -> {
            String orderId = request.get("orderID", "");
            if (findOrder(account, orderId) == null) {
                return error(5, "This order was not found.");
            }
            JsonObject cart = new JsonObject();
            cart.addProperty("cartID", UUID.randomUUID().toString());
            cart.add("items", orderCarts.containsKey(orderId) ? orderCarts.get(orderId).deepCopy() : new JsonArray());
            cart.addProperty("is_reorder", true);
            cart.addProperty("reorder_id", orderId);
            cart.addProperty("cartVersion", request.get("cartVersion", ""));
            JsonObject reply = ok();
            reply.add("reorderCart", cart);
            return reply;
        });
    }

    // ---- invoices, e-mail verification ----

    /** The order's invoice as a PDF or JPEG ("type"), by a link the reply gives. */
    private JsonObject invoice(Request request) {
        return withAccount(request, account -> {
            String type = request.get("type", "pdf");
            if (findOrder(account, request.get("order_id", "")) == null || !type.matches("pdf|jpg")) {
                return error(5, "This order was not found.");
            }
            JsonObject reply = ok();
            reply.addProperty("invoice_link", "http://127.0.0.1:" + port() + "/invoices/" + request.get("order_id") + "." + type);
            return reply;
        });
    }

    private synchronized JsonObject orderById(String id) {
        for (Account account : accountsByEmail.values()) {
            JsonObject order = findOrder(account, id);
            if (order != null) {
                JsonObject copy = order.deepCopy();
                copy.addProperty("email", account.email);
                return copy;
            }
        }
        return null;
    }

    private void serveInvoice(HttpExchange exchange, String name) throws IOException {
        int dot = name.lastIndexOf('.');
        JsonObject order = dot < 0 ? null : orderById(name.substring(0, dot));
        byte[] body = new byte[0];
        if (order != null) {
            String[] lines = {"Invoice for order " + order.get("id").getAsString(), "Date: " + order.get("date_ordered").getAsString(),
                    "Customer: " + order.get("email").getAsString(), "Prints: " + order.get("quantity").getAsInt(),
                    String.format(java.util.Locale.US, "Subtotal: $%.2f", order.get("subtotal").getAsDouble())};
            body = name.endsWith(".pdf") ? invoicePdf(lines) : invoiceJpeg(lines);
        }
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".pdf") ? "application/pdf" : "image/jpeg");
        exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A one-page PDF with the lines in Helvetica. */
    static byte[] invoicePdf(String[] lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 72 740 Td 18 TL");
        for (String line : lines) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The lines drawn on a white JPEG. */
    static byte[] invoiceJpeg(String[] lines) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(600, 60 + 30 * lines.length, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(java.awt.Color.BLACK);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 30, 45 + 30 * i);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Sends the verification e-mail again, to the account's own address only. */
    private JsonObject resendVerification(Request request) {
        return withAccount(request, account -> {
            if (!account.email.equalsIgnoreCase(request.get("email", "").trim())) {
                return error(2, "Please use the e-mail address of your account.");
            }
            report(request);
            JsonObject reply = ok();
            reply.addProperty("message", "We have sent a verification e-mail to " + account.email + ".");
            return reply;
        });
    }

    // ---- rewards and invites ----

    /** Free prints earned by sharing the invite on a channel not shared on before. */
    static final int SHARE_BONUS = 5;
    /** Credit earned when a friend signs up with the customer's invite code. */
    static final double REFERRAL_CREDIT = 5.0;
    /** The rewards: id, code, title, and what earns it. */
    static final String[][] REWARDS = {
            {"1", "WELCOME", "Welcome gift", "Sign up for an account."},
            {"2", "FIRSTORDER", "First order bonus", "Place your first order."},
            {"3", "FRIEND", "Friend bonus", "A friend signs up with your invite code."}};

    static String inviteCode(Account account) {
        return "INV" + account.id;
    }

    private static boolean earned(Account account, String rewardId) {
        switch (rewardId) {
            case "1":
                return true;
            case "2":
                return !account.orders.isEmpty();
            default:
                return !account.referrals.isEmpty();
        }
    }

    /** Rewards not yet redeemed ("available": locked or earned) and those redeemed. */
    private JsonObject rewards(Request request) {
        return withAccount(request, account -> {
            JsonArray available = new JsonArray();
            JsonArray redeemed = new JsonArray();
            for (String[] reward : REWARDS) {
                JsonObject item = new JsonObject();
                item.addProperty("id", reward[0]);
                item.addProperty("code", reward[1]);
                item.addProperty("title", reward[2]);
                item.addProperty("description", reward[3]);
                boolean isRedeemed = account.redeemed.contains(reward[0]);
                item.addProperty("status", isRedeemed ? "redeemed" : earned(account, reward[0]) ? "earned" : "locked");
                (isRedeemed ? redeemed : available).add(item);
            }
            JsonObject reply = ok();
            reply.add("available", available);
            reply.add("redeemed", redeemed);
            return reply;
        });
    }

    /** Only an earned reward not yet redeemed can be redeemed. */
    private JsonObject redeemReward(Request request) {
        return withAccount(request, account -> {
            String id = request.get("perk_id", "");
            boolean known = false;
            for (String[] reward : REWARDS) {
                known |= reward[0].equals(id);
            }
            if (!known || !earned(account, id) || account.redeemed.contains(id)) {
                return error(8, "This reward can't be redeemed.");
            }
            account.redeemed.add(id);
            return ok();
        });
    }

    /** The customer shared the invite on a channel ("target"); the reply is the account info. */
    private JsonObject invite(Request request) {
        return withAccount(request, account -> {
            String channel = request.get("target", "");
            if (!channel.isEmpty() && !account.shares.contains(channel)) {
                account.shares.add(channel);
            }
            return accountReply(account, request.get("_sessionKey"));
        });
    }

    /** What the customer earned: the share bonuses and the friends who joined by the invite. */
    private JsonObject earnHistory(Request request) {
        return withAccount(request, account -> {
            JsonArray history = new JsonArray();
            for (String channel : account.shares) {
                JsonObject entry = new JsonObject();
                entry.addProperty("description", "Shared on " + channel);
                entry.addProperty("amount", SHARE_BONUS + " free prints");
                history.add(entry);
            }
            for (Account friend : account.referrals) {
                JsonObject entry = new JsonObject();
                entry.addProperty("date", friend.dateCreated);
                entry.addProperty("description", friend.firstName + " joined");
                entry.addProperty("amount", String.format(java.util.Locale.US, "$%.2f", REFERRAL_CREDIT));
                history.add(entry);
            }
            JsonObject reply = ok();
            reply.add("history", history);
            return reply;
        });
    }

    /**
     * The deals the My Deals list offers (as MyDealsUpsellManager.parseDeals reads them): one of
     * each type the list and its designers handle, each with its list row (title, price, preview),
     * its designer banner and the products it sells with their offers' prices. "{server}" stands
     * for this server's address.
     */
    static final String MY_DEALS = """
            [{"id":"deal_mug","type":"mug","title":"Photo Mug","subtitle":"11 oz ceramic","price_text":"$9.99",
              "preview_url":"{server}/art/1500x500/mug_preview.png","banner_url":"{server}/art/1440x300/mug_banner.png",
              "background_url":"{server}/art/750x1334/mug_background.png","templates":[{"width":"8.5","height":"3.5",
                "pixel_width":2550,"pixel_height":1050,"size_name":"11 oz","product_title":"Make my mug"}],
              "products":[{"sku":"mug_11oz","name":"Mug 11 oz","width":"8.5","height":"3.5",
                "offers":[{"code":"mug_11oz","title":"11 oz","price":9.99,"add_another_price":7.99}]}]},
             {"id":"deal_poster","type":"poster","title":"Poster","subtitle":"Matte print","price_text":"from $12.99",
              "preview_url":"{server}/art/1500x500/poster_preview.png","banner_url":"{server}/art/1440x300/poster_banner.png",
              "products":[{"sku":"poster_16x20","name":"Poster 16x20","width":"16","height":"20",
                "offers":[{"code":"poster_16x20","title":"16x20","size":"16x20","price":12.99}]},
               {"sku":"poster_20x30","name":"Poster 20x30","width":"20","height":"30",
                "offers":[{"code":"poster_20x30","title":"20x30","size":"20x30","price":19.99}]}]},
             {"id":"deal_pillow","type":"pillow","title":"Photo Pillow","subtitle":"16 x 16 in","price_text":"$19.99",
              "preview_url":"{server}/art/1500x500/pillow_preview.png","banner_url":"{server}/art/1440x300/pillow_banner.png",
              "products":[{"sku":"pillow_16","name":"Pillow 16x16","width":"16","height":"16",
                "offers":[{"code":"pillow_16","title":"16x16","price":19.99,"add_another_price":15.99}]}]},
             {"id":"deal_mask","type":"mask","title":"Face Mask","subtitle":"Washable cotton","price_text":"$7.99",
              "preview_url":"{server}/art/1500x500/mask_preview.png","banner_url":"{server}/art/1440x300/mask_banner.png",
              "products":[{"sku":"mask_adult","name":"Adult mask","width":"8","height":"5",
                "offers":[{"code":"mask_adult","title":"Adult","price":7.99,"add_another_price":5.99}]}]},
             {"id":"deal_blanket","type":"blanket","title":"Photo Blanket","subtitle":"Soft fleece","price_text":"$39.99",
              "preview_url":"{server}/art/1500x500/blanket_preview.png","banner_url":"{server}/art/1440x300/blanket_banner.png",
              "products":[{"sku":"blanket_50x60","name":"Blanket 50x60","width":"50","height":"60",
                "offers":[{"code":"blanket_50x60","title":"50x60","price":39.99}]}]},
             {"id":"deal_popsocket","type":"popsocket","title":"Phone Grip","subtitle":"Your photo on a grip","price_text":"$9.99",
              "preview_url":"{server}/art/1500x500/popsocket_preview.png","banner_url":"{server}/art/1440x300/popsocket_banner.png",
              "products":[{"sku":"popsocket","name":"Phone grip","width":"1.5","height":"1.5",
                "offers":[{"code":"popsocket","title":"Round","price":9.99}]}]},
             {"id":"deal_journal","type":"journal","title":"Photo Journal","subtitle":"A5, 120 pages","price_text":"$14.99",
              "preview_url":"{server}/art/1500x500/journal_preview.png","banner_url":"{server}/art/1440x300/journal_banner.png",
              "products":[{"sku":"journal_a5","name":"Journal A5","width":"6","height":"8",
                "offers":[{"code":"journal_a5","title":"A5","price":14.99,"pages":120}]}]},
             {"id":"deal_photobundle","type":"photobundle","title":"Photo Bundle","subtitle":"One 8x10, two 5x7, four wallets","price_text":"$12.99",
              "preview_url":"{server}/art/1500x500/photobundle_preview.png","banner_url":"{server}/art/1440x300/photobundle_banner.png",
              "products":[{"sku":"photobundle_school","name":"School bundle","width":"8","height":"10",
                "slots":{"8x10":1,"5x7":2,"2.5x3.5":4},"offers":[{"code":"photobundle_school","title":"Bundle","price":12.99}]}]},
             {"id":"deal_clock","type":"dynamic","title":"Wall Clock","subtitle":"10 in round","price_text":"$24.99",
              "preview_url":"{server}/art/1500x500/clock_preview.png","banner_url":"{server}/art/1440x300/clock_banner.png",
              "template":{"default":"round","layouts":{"round":{"id":"round","width":1500,"height":500,"left":550,"top":50,"right":950,
                "bottom":450,"image_name":"{server}/art/1500x500/clock_frame_overlay.png","label":"{server}/art/1500x500/clock_preview.png"}},
                "elements":[{"id":"photo","type":"photo","left":550,"top":50,"right":950,"bottom":450}]},
              "products":[{"sku":"dynamic_clock","name":"Wall clock","width":"10","height":"10",
                "offers":[{"code":"dynamic_clock","title":"10 in","price":24.99},{"code":"dynamic_clock_12","title":"12 in","price":29.99}]},
                {"sku":"dynamic_clock_12","name":"Wall clock 12 in","width":"12","height":"12",
                "offers":[{"code":"dynamic_clock_12","title":"12 in","price":29.99}]}]},
             {"id":"deal_stamp","type":"stamp","title":"Self-Inking Stamp","subtitle":"Your return address","price_text":"$19.99",
              "preview_url":"{server}/art/1500x500/stamp_preview.png","banner_url":"{server}/art/1440x300/stamp_banner.png",
              "products":[{"sku":"stamp_address","name":"Self-inking stamp","width":"2.5","height":"1",
                "offers":[{"code":"stamp_address","title":"Address stamp","price":19.99}]}]},
             {"id":"deal_holidaycard","type":"holidaycard","title":"Holiday Cards","subtitle":"5 x 7 folded","price_text":"from $1.49",
              "preview_url":"{server}/art/1500x500/holidaycard_preview.png","banner_url":"{server}/art/1440x300/holidaycard_banner.png",
              "products":[{"sku":"holidaycard_5x7","name":"Holiday card 5x7","width":"5","height":"7",
                "offers":[{"code":"holidaycard_5x7","title":"5x7","price":1.49}]}]},
             {"id":"deal_giftvideo","type":"gift_video","title":"Gift Video","subtitle":"Your photos as a moving card","price_text":"Free",
              "preview_url":"{server}/art/1500x500/giftvideo_preview.png","banner_url":"{server}/art/1440x300/giftvideo_banner.png",
              "products":[{"sku":"gift_video","name":"Gift video","gif_url":"{server}/art/600x400/gift_video.gif","offers":[]}]},
             {"id":"deal_canvas","type":"dynamic","title":"Deluxe Canvas","subtitle":"8 x 10 in gallery wrap","price_text":"$29.99",
              "preview_url":"{server}/art/1500x500/canvas_preview.png","banner_url":"{server}/art/1440x300/canvas_banner.png",
              "template":{"default":"square","layouts":{"square":{"id":"square","width":1500,"height":500,"left":550,"top":50,"right":950,
                "bottom":450,"image_name":"{server}/art/1500x500/canvas_frame_overlay.png","label":"{server}/art/1500x500/canvas_preview.png"}},
                "elements":[{"id":"photo","type":"photo","left":550,"top":50,"right":950,"bottom":450}]},
              "products":[{"sku":"dynamic_canvas","product_type":"canvas","name":"Deluxe canvas 8x10","width":"8","height":"10",
                "offers":[{"code":"dynamic_canvas","title":"8x10","price":29.99}]}]},
             {"id":"deal_giftbox","type":"giftbox","title":"Gift Box","subtitle":"Your photo on the lid","price_text":"$14.99",
              "preview_url":"{server}/art/1500x500/giftbox_preview.png","banner_url":"{server}/art/1440x300/giftbox_banner.png",
              "products":[{"sku":"giftbox_4x6","name":"Gift box 4x6","width":"4","height":"6",
                "offers":[{"code":"giftbox_4x6","title":"4x6","price":14.99}]}]}]""";

    /** Whether the deals list has a deal of that type (of any type for null). */
    static boolean hasDeal(String type) {
        for (com.google.gson.JsonElement deal : JsonParser.parseString(MY_DEALS).getAsJsonArray()) {
            if (type == null || type.equals(deal.getAsJsonObject().get("type").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The designers' templates (the preferences' "templates", as PreferencesRepository, Price and
     * BaseTemplateManager read them): mug and pillow layers, mask designs, blanket designs by size
     * with their photo slots (the key is the product they are priced under), grip templates, the
     * journal covers (their masks, and slots as fractions of the cover), each with its overlay.
     */
    static final String TEMPLATES = """
            {"mug":{"classic":{"elements":[{"asset_url":"{server}/art/850x350/mug_classic.png"}],"captions":[],"style":1},
                    "wrap":{"elements":[{"asset_url":"{server}/art/850x350/mug_wrap.png"}],"captions":[{"name":"caption"}],"style":3}},
             "mug_overlays":{"classic":"{server}/art/850x350/mug_classic_overlay.png","wrap":"{server}/art/850x350/mug_wrap_overlay.png"},
             "pillow":{"square":{"elements":[{"asset_url":"{server}/art/800x800/pillow_square.png"}]}},
             "pillow_overlays":{"square":"{server}/art/800x800/pillow_square_overlay.png"},
             "mask":{"floral":{},"stripes":{}},
             "blanket":{"fleece":{"name":"Fleece","sizes":{"50x60":{"key":"blanket_50x60","slots":{"photo":{"x_ratio":0,"y_ratio":0}}}}}},
             "blanket_overlays":{"fleece":"{server}/art/1000x1200/blanket_fleece_overlay.png"},
             "popsocket":{"round":{"slots":{"photo":{"x_ratio":0,"y_ratio":0}}}},
             "popsocket_overlays":{"round":"{server}/art/400x400/popsocket_round_overlay.png"},
             "journal":[{"uid":"kraft","name":"Kraft","sort_index":1,"width":600,"height":800,
                         "sample_mask_url":"{server}/art/60x80/journal_kraft_mask.png","mask_urls":["{server}/art/600x800/journal_kraft_mask.png"],
                         "photo_slots":[{"x":0.15,"y":0.125,"width":0.7,"height":0.625}],
                         "caption_slots":[{"x":0.15,"y":0.8,"width":0.7,"height":0.1,"font_size":32,"default_text":"Our year"}],
                         "definition":{"default_caption":"Our year"}},
                        {"uid":"linen","name":"Linen","sort_index":2,"width":600,"height":800,
                         "sample_mask_url":"{server}/art/60x80/journal_linen_mask.png","mask_urls":["{server}/art/600x800/journal_linen_mask.png"],
                         "photo_slots":[{"x":0.1,"y":0.075,"width":0.8,"height":0.85}],"definition":{"default_caption":""}}],
             "journal_overlays":{"kraft":"{server}/art/600x800/journal_kraft_overlay.png","linen":"{server}/art/600x800/journal_linen_overlay.png"},
             "clock_cells":{"portrait":{"id":"{server}/art/1000x1000/clock_face_overlay.png","width":1000,"height":1000,
                            "shapes":[{"x":0,"y":0,"w":1000,"h":1000,"slot_names":["photo","photo2","caption"]}]}}}""";

    /**
     * The dynamic products (the preferences' "dynamic_pcu", as DynamicProductManager reads it): the
     * clock's templates come from books.get_templates (its "template" is the pcu_type they are
     * served under), one a size in the "utd" form the size row switches between, with the
     * designer screen's parts ("ui"); the deluxe canvas is designed on its own template, its
     * photo's frame from the templates' "clock_cells" ("overlay").
     */
    static final String DYNAMIC_PCU = """
            {"dynamic_clock":{"template":"clock","template_type":"utd","template_is_utd_format":true,"template_is_get_from_api":true,"product_name_singular":"wall clock",
              "product_name_plural":"wall clocks",
              "ui":"{\\"designer\\":{\\"banner\\":{\\"show\\":false},\\"cta_button\\":{\\"show\\":true,\\"text\\":\\"Add to cart\\"},\\"no_thanks\\":{\\"show\\":true,\\"text\\":\\"No thanks\\"},\\"add_text_button\\":{\\"show\\":true,\\"index\\":1},\\"size_qty\\":{\\"show\\":true,\\"index\\":2}}}"},
             "dynamic_canvas":{"template":"dynamic","overlay":"clock_cells","template_is_get_from_api":true,"product_name_singular":"canvas",
              "product_name_plural":"canvases",
              "ui":"{\\"designer\\":{\\"banner\\":{\\"show\\":false},\\"cta_button\\":{\\"show\\":true,\\"text\\":\\"Add to cart\\"},\\"no_thanks\\":{\\"show\\":true,\\"text\\":\\"No thanks\\"}}}"}}""";

    /**
     * The drawer's deals ("mydeals"), for the price variations the app names in "upsellType",
     * shown on the photo the customer last ordered (when the server has one).
     */
    private synchronized JsonObject myDeals(Request request) {
        JsonObject mydeals = new JsonObject();
        mydeals.add("list", data(MY_DEALS));
        mydeals.addProperty("mydeals_theme", "normal");
        mydeals.add("upsellType", JsonParser.parseString(request.get("upsellType", "{}")));
        Account account = accountsBySession.get(request.get("_sessionKey", ""));
        if (account != null) {
            for (JsonObject order : account.orders) {
                List<String> photos = albums.get(order.get("album_id").getAsString());
                if (photos != null && !photos.isEmpty() && !mydeals.has("photoUrl")) {
                    mydeals.addProperty("photoUrl", "http://127.0.0.1:" + port() + "/uploads/" + photos.get(0));
                }
            }
        }
        JsonObject reply = ok();
        reply.add("mydeals", mydeals);
        return reply;
    }

    /**
     * The designer templates of a dynamic product type ("pcu_type", the "template" of a
     * DYNAMIC_PCU product, else a deal type), one per product of the deals it names, by file name: a
     * template of the product's size (inches x 100) with one layout of two photo slots, one above
     * the other, and a caption below them (geometry in shares of the template). A product of
     * template_type "utd" gets them in that form: grouped ("group", the deal), each under its
     * offer's size ("sizes", the offer title the designer's size row switches by), with the frame
     * of the templates' "clock_cells" as its own "overlays". Null for a type no deal has.
     */
    Map<String, JsonObject> pcuTemplateFiles(String pcuType) {
        Map<String, JsonObject> files = new LinkedHashMap<>();
        JsonObject configs = JsonParser.parseString(DYNAMIC_PCU).getAsJsonObject();
        for (com.google.gson.JsonElement deal : JsonParser.parseString(MY_DEALS).getAsJsonArray()) {
            JsonArray products = deal.getAsJsonObject().getAsJsonArray("products");
            JsonObject config = configs.getAsJsonObject(products.get(0).getAsJsonObject().get("sku").getAsString());
            String type = config != null ? config.get("template").getAsString() : deal.getAsJsonObject().get("type").getAsString();
            if (!type.equals(pcuType)) {
                continue;
            }
            boolean utd = config != null && config.has("template_type") && "utd".equals(config.get("template_type").getAsString());
            for (com.google.gson.JsonElement element : products) {
                JsonObject product = element.getAsJsonObject();
                int width = Math.round(Float.parseFloat(product.get("width").getAsString()) * 100);
                int height = Math.round(Float.parseFloat(product.get("height").getAsString()) * 100);
                String photos = "[{\"name\":\"photo\",\"x\":0,\"y\":0,\"w\":1,\"h\":0.4},{\"name\":\"photo2\",\"x\":0,\"y\":0.4,\"w\":1,\"h\":0.4}]";
                String caption = "{\"name\":\"caption\",\"x\":0.1,\"y\":0.82,\"w\":0.8,\"h\":0.14,\"max_count\":20,\"max_line\":1,\"color\":\"#202020\"}";
                JsonObject layout = new JsonObject();
                JsonObject template = new JsonObject();
                template.addProperty("id", product.get("sku").getAsString());
                template.addProperty("default_layout_id", "single");
                if (utd) {
                    layout.add("photoslots", new JsonObject());
                    for (com.google.gson.JsonElement slot : JsonParser.parseString(photos).getAsJsonArray()) {
                        layout.getAsJsonObject("photoslots").add(slot.getAsJsonObject().get("name").getAsString(), slot);
                    }
                    layout.add("textslots", new JsonObject());
                    layout.getAsJsonObject("textslots").add("caption", JsonParser.parseString(caption));
                    layout.addProperty("overlay", "portrait");
                    layout.add("z_order", JsonParser.parseString("[\"photo\",\"photo2\",\"caption\"]"));
                    template.addProperty("ver", "1");
                    template.addProperty("group", deal.getAsJsonObject().get("id").getAsString());
                    template.add("sizes", new JsonArray());
                    JsonObject size = new JsonObject();
                    size.add("size", product.getAsJsonArray("offers").get(0).getAsJsonObject().get("title"));
                    template.getAsJsonArray("sizes").add(size);
                    template.add("overlays", data(TEMPLATES).getAsJsonObject().getAsJsonObject("clock_cells"));
                    template.add("layouts", new JsonObject());
                    template.getAsJsonObject("layouts").add("single", layout);
                } else {
                    layout.addProperty("layout_id", "single");
                    layout.add("photo_slot", JsonParser.parseString(photos));
                    layout.add("text_slot", JsonParser.parseString("[" + caption + "]"));
                    template.add("layouts", new JsonArray());
                    template.getAsJsonArray("layouts").add(layout);
                }
                template.addProperty("width", width);
                template.addProperty("height", height);
                template.addProperty("sort_order", files.size());
                files.put(product.get("sku").getAsString() + ".json", template);
            }
        }
        return files.isEmpty() ? null : files;
    }

    /** A dynamic product type's templates: the URL of their package and each template's weight (its order). */
    private JsonObject pcuTemplates(Request request) {
        String pcuType = request.get("pcu_type", "");
        Map<String, JsonObject> files = pcuTemplateFiles(pcuType);
        if (files == null) {
            return error(5, "No templates for " + pcuType + ".");
        }
        JsonObject weight = new JsonObject();
        for (JsonObject template : files.values()) {
            weight.addProperty(template.get("id").getAsString(), template.get("sort_order").getAsInt());
        }
        JsonObject reply = ok();
        reply.addProperty("success", true);
        reply.addProperty("package", "http://127.0.0.1:" + port() + "/pcu/" + pcuType + ".zip");
        reply.add("weight", weight);
        return reply;
    }

    /**
     * The price of one designed card or stamp ("product", a deal type of MY_DEALS; holiday cards
     * when the app names none): the first offer of that type's deal.
     */
    private JsonObject designPrice(Request request) {
        String type = request.get("product", "holidaycard");
        for (com.google.gson.JsonElement deal : JsonParser.parseString(MY_DEALS).getAsJsonArray()) {
            if (deal.getAsJsonObject().get("type").getAsString().equals(type)) {
                JsonObject reply = ok();
                reply.add("price", deal.getAsJsonObject().getAsJsonArray("products").get(0).getAsJsonObject()
                        .getAsJsonArray("offers").get(0).getAsJsonObject().get("price"));
                return reply;
            }
        }
        return error(5, "No price for " + type + ".");
    }

    /** The package of a dynamic product type's templates ("TYPE.zip"): a zip of its template files. */
    private void servePcuPackage(HttpExchange exchange, String name) throws IOException {
        Map<String, JsonObject> files = name.endsWith(".zip") ? pcuTemplateFiles(name.substring(0, name.length() - 4)) : null;
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        if (files != null) {
            try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
                for (Map.Entry<String, JsonObject> file : files.entrySet()) {
                    out.putNextEntry(new java.util.zip.ZipEntry(file.getKey()));
                    out.write(file.getValue().toString().getBytes(StandardCharsets.UTF_8));
                    out.closeEntry();
                }
            }
        }
        byte[] body = zip.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(files != null ? 200 : 404, files != null ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- albums ----

    /** The photos of an order's album, a page at a time ("from", "limit"), with their sizes. */
    private synchronized JsonObject album(Request request) {
        List<String> photos = albums.get(request.get("album_id", ""));
        if (photos == null) {
            return error(5, "This album was not found.");
        }
        int from = Integer.parseInt(request.get("from", "0"));
        int limit = Integer.parseInt(request.get("limit", "50"));
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(from + limit, photos.size()); i++) {
            String guid = photos.get(i);
            JsonObject photo = new JsonObject();
            photo.addProperty("id", guid);
            photo.addProperty("url", "http://127.0.0.1:" + port() + "/uploads/" + guid);
            photo.addProperty("preview_url", "http://127.0.0.1:" + port() + "/uploads/" + guid);
            int[] size = imageSize(uploadDir.resolve(guid));
            photo.addProperty("width", size[0]);
            photo.addProperty("height", size[1]);
            page.add(photo);
        }
        JsonObject reply = ok();
        reply.add("photos", page);
        return reply;
    }

    private static int[] imageSize(Path file) {
        try {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(file.toFile());
            return image == null ? new int[]{0, 0} : new int[]{image.getWidth(), image.getHeight()};
        } catch (IOException e) {
            return new int[]{0, 0};
        }
    }

    /** The page the promo overlay shows: the promo's code and description. */
    private void servePromo(HttpExchange exchange, String code) throws IOException {
        String page = null;
        for (String[] promo : PROMO_OVERLAYS) {
            if (promo[0].equals(code)) {
                page = "<html><body><h1>" + promo[1] + "</h1><p>Use code " + promo[0] + "</p></body></html>";
            }
        }
        byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Colours the placeholder art is drawn in, one picked by the picture's name. */
    static final int[] ART_COLORS = {0x1E88E5, 0x43A047, 0xE53935, 0xFB8C00, 0x8E24AA, 0x00897B, 0x6D4C41, 0x3949AB};

    /**
     * Placeholder art ("WxH/NAME.png", or ".gif" for an animation's first frame), the size the data names: one solid shape in a colour of
     * its own; overlays and masks are a frame around a see-through middle, where the photo shows.
     */
    private void serveArt(HttpExchange exchange, String name) throws IOException {
        java.util.regex.Matcher size = java.util.regex.Pattern.compile("(\\d{1,4})x(\\d{1,4})/([\\w.-]+)\\.(png|gif)").matcher(name);
        if (!size.matches()) {
            send(exchange, 404, "image/png", new byte[0]);
            return;
        }
        int width = Math.max(1, Integer.parseInt(size.group(1)));
        int height = Math.max(1, Integer.parseInt(size.group(2)));
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(ART_COLORS[Math.floorMod(size.group(3).hashCode(), ART_COLORS.length)]));
        g.fillRect(0, 0, width, height);
        if (size.group(3).contains("overlay") || size.group(3).contains("mask")) {
            int border = Math.max(1, Math.min(width, height) / 12);
            g.setComposite(java.awt.AlphaComposite.Clear);
            g.fillRect(border, border, width - 2 * border, height - 2 * border);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, size.group(4), out);
        send(exchange, 200, "image/" + size.group(4), out.toByteArray());
    }

    private void servePhoto(HttpExchange exchange, String guid) throws IOException {
        Path file = uploadDir.resolve(guid.replace("/", ""));
        byte[] body = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
        exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

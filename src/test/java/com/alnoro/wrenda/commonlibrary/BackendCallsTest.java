/*
 * Checks how backend calls are built and answered by pointing them at a local JDK HttpServer.
 * Before each test a server starts on a free loopback port, and ServerConfig's CUSTOM entry is set
 * to its address. Every request is recorded as its raw query, its decoded body, its _sign header
 * and the port it reached. Each test calls through RetrofitHelper or AnalyticsManager and inspects
 * that record. The answer field is the body every request receives, so a test changes it to reach
 * error paths. After each test the server stops and the server choice goes back to LIVE.
 */
package com.alnoro.wrenda.commonlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alnoro.wrenda.commonlibrary.analytics.AnalyticsManager;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.ServerConfig;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls to the backend go to the server set as CUSTOM (a local one here), whole with its port,
 * named by _method and signed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonTestApp.class)
public class BackendCallsTest {
    private HttpServer server;
    /**
     * The server's handler thread adds entries while the test thread reads them, hence a
     * copy-on-write list.
     */
    private final List<String[]> requests = new CopyOnWriteArrayList<>(); // query, body, _sign, port
    /**
     * Volatile so that a change made by a test is seen by the handler thread.
     */
    private volatile String answer = "{\"result\":true,\"invoice\":\"ok\"}";

    @Before
    public void startServer() throws Exception {
        server = serve();
        AppConfig.setCountry(new Country("US", Locale.US));
        ServerConfig.saveServer(ServerKind.CUSTOM, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private HttpServer serve() throws Exception {
        // Port 0 asks the system for a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so each call is recorded whatever its endpoint.
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            // Reads the body to end of stream in 4 KB chunks.
            while ((n = in.read(b)) != -1)
                body.write(b, 0, n);
            // The query stays encoded and is decoded per parameter by param(); the body is decoded
            // whole, so tests search it as plain text. The local port shows which of two servers
            // took the call.
            requests.add(new String[]{exchange.getRequestURI().getRawQuery(),
                    URLDecoder.decode(body.toString("UTF-8"), "UTF-8"), exchange.getRequestHeaders().getFirst("_sign"),
                    String.valueOf(exchange.getLocalAddress().getPort())});
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            // The exact length is sent up front, and closing the stream below completes the
            // exchange.
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return server;
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Restores the live server so later tests do not aim at the stopped port.
        ServerConfig.saveServer(ServerKind.LIVE, null);
    }

    private static String param(String query, String name) throws Exception {
        for (String pair : query.split("&")) {
            // The limit of 2 keeps any further "=" inside the value.
            String[] kv = pair.split("=", 2);
            // A name with no "=" gives ""; a name that never appears makes the method return null.
            if (kv[0].equals(name))
                return URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8");
        }
        return null;
    }

    @Test
    public void newApiCallReachesTheCustomServerNamedAndSigned() throws Exception {
        // The saved custom server, port included, is what AppConfig reports as the server URL.
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort(), AppConfig.getServerUrl());

        // blockingFirst waits on the test thread for the first emitted reply.
        JSONObject reply = RetrofitHelper.getService(FPApiStores.class).getInvoice("o-17", "pdf").blockingFirst();

        assertEquals("ok", reply.getString("invoice"));
        String[] req = requests.get(0);
        // The method name travels as the _method query parameter, not in the path.
        assertEquals("customer.get_invoice", param(req[0], "_method"));
        assertEquals("en-US", param(req[0], "_language"));
        assertTrue(param(req[0], "_app").startsWith("Android-FPUS-"));
        assertEquals(AppConfig.getInstallId(), param(req[0], "_device"));
        assertTrue(req[1].contains("order_id=o-17"));
        // The header must be present and 64 characters long.
        assertNotNull("requests are signed with the bundled key", req[2]);
        assertEquals(64, req[2].length());
    }

    @Test
    public void switchingTheServerTakesEffectForTheNextCall() throws Exception {
        // The first call goes out before the switch, so the record holds one call per server.
        RetrofitHelper.getService(FPApiStores.class).getInvoice("o-1", "pdf").blockingFirst();
        HttpServer other = serve();
        try {
            ServerConfig.saveServer(ServerKind.CUSTOM, "http://127.0.0.1:" + other.getAddress().getPort());
            RetrofitHelper.getService(FPApiStores.class).getInvoice("o-2", "pdf").blockingFirst();
        } finally {
            other.stop(0);
        }
        assertEquals(String.valueOf(server.getAddress().getPort()), requests.get(0)[3]);
        assertEquals("the second call reached the new server", String.valueOf(other.getAddress().getPort()), requests.get(1)[3]);
        assertTrue(requests.get(1)[1].contains("order_id=o-2"));
    }

    @Test
    public void eventsGoOutWithTheirPropertiesAndTheCallbackHearsTheAnswer() throws Exception {
        // Slot 0 holds a success reply and slot 1 a failure message; the wait ends when either is
        // set.
        final Object[] got = new Object[2];
        java.util.HashMap<String, Object> props = new java.util.HashMap<>();
        props.put("screen_id", "designer");
        // A property with a null value must not appear in the request body.
        props.put("skipped", null);
        AnalyticsManager.getInstance().trackEvent("click_edit", props, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                got[0] = data;
            }

            @Override
            public void onFailure(String msg) {
                got[1] = msg;
            }

            @Override
            public void onFinish() {
            }
        });
        waitFor(() -> got[0] != null || got[1] != null);

        // A failure message here means the call itself failed before the request record is even
        // checked.
        assertNull(got[1]);
        String[] req = requests.get(0);
        assertEquals("site.track_events", param(req[0], "_method"));
        assertTrue(req[1].contains("event=click_edit"));
        assertTrue(req[1].contains("screen_id=designer"));
        assertTrue("null properties are left out", !req[1].contains("skipped"));
    }

    @Test
    public void anAnswerThatIsNotJsonEndsInOnFailureThenOnFinish() throws Exception {
        // An HTML body cannot be parsed as JSON, which must route the call to onFailure.
        answer = "<html>busy</html>";
        final List<String> calls = new CopyOnWriteArrayList<>();
        RetrofitHelper.request(RetrofitHelper.getService(FPApiStores.class).getHCPriceTable(), new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                calls.add("success");
            }

            @Override
            public void onFailure(String msg) {
                calls.add("failure");
            }

            @Override
            public void onFinish() {
                calls.add("finish");
            }
        });
        waitFor(() -> calls.contains("finish"));
        // The exact list proves onSuccess never ran and that onFinish came after onFailure.
        assertEquals(java.util.Arrays.asList("failure", "finish"), calls);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 seconds. On timeout the method returns quietly, and the caller's
        // assertions then fail.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling the main looper runs anything posted to it, such as callbacks, while polling.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs whatever was posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Shared setup for tests that talk to the in-process backend. startBackend launches it, points the
 * app's stored server at it, picks the US country and signs up an account whose session key the
 * app then sends. post calls an API method directly over HTTP for setup and checks, and waitFor
 * lets the main looper run queued callbacks while a test waits on asynchronous work.
 */
package com.jallator.shippingaddress;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.ServerConfig;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/**
 * Starts the backend stand-in on a free port and points the app's server setting at it, with a
 * signed-up user whose session key the app sends.
 */
public final class BackendTestSupport {
    public static BackendServer startBackend(String email) throws Exception {
        BackendServer backend = new BackendServer(Files.createTempDirectory("uploads"));
        // Asked for port 0, the backend takes a free one, which port() then reports.
        backend.start(0);
        ServerConfig.saveServer(ServerKind.CUSTOM, "http://127.0.0.1:" + backend.port());
        AppConfig.setCountry(new Country("US", Locale.US));
        JsonObject account = post(backend, "account.create",
                "first_name=Ann&last_name=Lee&password=secret1&email=" + URLEncoder.encode(email, "UTF-8"));
        // Storing the key makes later app requests run as this account.
        AppConfig.setSessionKey(account.get("sessionKey").getAsString());
        return backend;
    }

    public static JsonObject post(BackendServer backend, String method, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port()
                + "/api/?_method=" + method).openConnection();
        // setDoOutput makes the connection send a body, which HttpURLConnection sends as a POST;
        // the form must already be URL-encoded by the caller.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException for an error status, so a failed call fails the test
        // instead of returning a JSON error.
        return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds (a loaded machine). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling the main looper runs callbacks posted to it; the short sleep gives background
            // threads time between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private BackendTestSupport() {
    }
}

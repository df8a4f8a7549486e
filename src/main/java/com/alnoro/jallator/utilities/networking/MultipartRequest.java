/*
 * Builds a multipart/form-data POST by hand and sends it over HttpURLConnection. addFormField and
 * addFilePart only collect entries. execute renders every field part and every file header into
 * memory first, so the exact body length is known before sending. It then streams the body with
 * that fixed length, copying each file from disk behind its header, and ends with the closing
 * boundary. Progress counts bytes of the whole body, headers included.
 */
package com.alnoro.jallator.utilities.networking;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A multipart/form-data POST sent with HttpURLConnection: form fields first, then files, in the
 * order they were added. Progress is reported while the files are written.
 */
public class MultipartRequest {
    private static final String LINE = "\r\n";

    private final String url;
    private final RequestCallbacks.ProgressListener progressListener;
    /**
     * A random boundary makes it unlikely to appear inside field values or file bytes; the UUID's
     * dashes are dropped.
     */
    private final String boundary = "----JallaTor" + UUID.randomUUID().toString().replace("-", "");
    private final List<String[]> fields = new ArrayList<>();
    private final List<Object[]> files = new ArrayList<>();

    public MultipartRequest(String url, RequestCallbacks.ProgressListener progressListener) {
        this.url = url;
        this.progressListener = progressListener;
    }

    /** A null value is sent as an empty field. */
    public void addFormField(String name, String value) {
        fields.add(new String[]{name, value == null ? "" : value});
    }

    public void addFilePart(String fieldName, File file) {
        files.add(new Object[]{fieldName, file});
    }

    /**
     * Sends the request and returns the response body as text, whatever the status code.
     */
    public String execute() throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (String[] f : fields) {
            write(head, "--" + boundary + LINE);
            write(head, "Content-Disposition: form-data; name=\"" + f[0] + "\"" + LINE);
            write(head, "Content-Type: text/plain; charset=UTF-8" + LINE + LINE);
            write(head, f[1] + LINE);
        }
        // total must equal the bytes written exactly. Per file it adds the header, the length on
        // disk and the CRLF after the data; for example, a 120-byte header on a 1000-byte file
        // adds 1122.
        long total = head.size();
        List<byte[]> fileHeads = new ArrayList<>();
        for (Object[] f : files) {
            File file = (File) f[1];
            ByteArrayOutputStream fh = new ByteArrayOutputStream();
            write(fh, "--" + boundary + LINE);
            write(fh, "Content-Disposition: form-data; name=\"" + f[0] + "\"; filename=\"" + file.getName() + "\"" + LINE);
            String type = URLConnection.guessContentTypeFromName(file.getName());
            write(fh, "Content-Type: " + (type == null ? "application/octet-stream" : type) + LINE + LINE);
            fileHeads.add(fh.toByteArray());
            // LINE is ASCII, so its char length equals its byte length.
            total += fh.size() + file.length() + LINE.length();
        }
        // The closing boundary carries a trailing "--" and ends the body.
        byte[] tail = ("--" + boundary + "--" + LINE).getBytes(StandardCharsets.UTF_8);
        total += tail.length;

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Sets Content-Length to total and streams without buffering; writing a different
            // number of bytes, as when a file changes size after total was computed, ends in an
            // IOException.
            conn.setFixedLengthStreamingMode(total);
            long sent = 0;
            try (OutputStream out = new DataOutputStream(conn.getOutputStream())) {
                out.write(head.toByteArray());
                sent += head.size();
                for (int i = 0; i < files.size(); i++) {
                    out.write(fileHeads.get(i));
                    sent += fileHeads.get(i).length;
                    try (InputStream in = new FileInputStream((File) files.get(i)[1])) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            sent += n;
                            // Reported after each chunk of file data; sent already includes the
                            // field parts and file headers.
                            if (progressListener != null)
                                progressListener.onProgress(sent, total);
                        }
                    }
                    out.write(LINE.getBytes(StandardCharsets.UTF_8));
                    sent += LINE.length();
                }
                out.write(tail);
                sent += tail.length;
                // Last report after the tail, when sent has reached total.
                if (progressListener != null)
                    progressListener.onProgress(sent, total);
            }
            // getInputStream throws on error statuses, so the error stream is read instead and the
            // server's error body is returned as text.
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // The error stream can be null when there is no body; that gives an empty string.
            if (in == null)
                return "";
            try (InputStream body = in) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = body.read(buffer)) != -1)
                    result.write(buffer, 0, n);
                // Decoded as UTF-8 whatever charset the response declares.
                return new String(result.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs after a normal return, the early empty return, or an exception.
            conn.disconnect();
        }
    }

    /**
     * ByteArrayOutputStream.write throws no IOException, so building the in-memory parts needs no
     * exception handling.
     */
    private static void write(ByteArrayOutputStream out, String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
    }
}

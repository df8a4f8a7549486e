/*
 * Static HTTP helpers for file downloads, redirect resolution, cloud-drive JSON reads and
 * multipart photo uploads. createConnection escapes the URL, sets timeouts and adds Firebase
 * performance instrumentation; getStreamFromNetwork and getRedirectURL chain such connections to
 * follow redirects by hand, and pull and getDebugMenuPW read bodies through getStreamFromNetwork.
 * Methods that return JSON fall back to handleJsonException on failure, which builds a
 * result=false object keyed by the constants at the top. getVersionName caches the app's version
 * name in a static field.
 */
package com.alnoro.jallator.tracking;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.MultipartRequest;
import com.alnoro.jallator.utilities.networking.RequestCallbacks;
import com.alnoro.jallator.utilities.networking.Uploader;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.screens.mydeals.upsell.holidaycard.config.HolidayCardServer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class NetworkRequests {
    /**
     * Keys of the failure object built by handleJsonException: result is false there, one of the
     * two error flags below is set to true, and message and reason hold the same text.
     */
    public static String RESULT_KEY = "result";
    public static String MESSAGE_KEY = "message";
    public static String REASON_KEY = "reason";

    public static String NETWORK_ERROR_KEY = "network_error";
    public static String FRSERVER_ERROR_KEY = "frserver_error";
    public static String SESSION_EXPIRED_KEY = "action.session.key.expired";


    /**
     * Copies the body of url, after up to 5 redirects, into save_file_path, replacing any file
     * already there. Returns true only when the whole copy and close succeed; any exception,
     * including an HTTP error status that makes getInputStream throw, yields false.
     */
    public static boolean pull(String url, String save_file_path) {
        InputStream inputStream = null;
        FileOutputStream os = null;
        try {
            inputStream = NetworkRequests.getStreamFromNetwork(url);
            os = new FileOutputStream(save_file_path);
            IOUtils.copy(inputStream, os);
            os.flush();
            os.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both paths, so the streams are released when an exception skips the close
            // above; closeQuietly ignores null and an already-closed stream.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(os);
        }

        return false;
    }

    /**
     * Returns the trimmed body of urlStr with line breaks dropped, or "" on any failure. The body
     * comes from the connection opened inside getStreamFromNetwork, which follows redirects; conn
     * here is connected with 10 s timeouts and disconnected in finally.
     */
    public static String getDebugMenuPW(String urlStr) {
        HttpURLConnection conn = null;
        InputStream stream = null;
        BufferedReader reader = null;
        String result = "";
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.connect();
            stream = NetworkRequests.getStreamFromNetwork(urlStr);
            reader = new BufferedReader(new InputStreamReader(stream, "utf-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine strips line terminators, so a body of "ab\ncd" yields "abcd".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        } finally {
            IOUtils.closeQuietly(stream);
            IOUtils.closeQuietly(reader);
            // Wrapped because conn is still null when new URL throws for a malformed address, and
            // the resulting NullPointerException must not escape finally.
            try {
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Resolves the final address after redirects. Status/100 == 3 selects 300 to 399, e.g. 302/100
     * = 3. After 5 hops the loop stops even if the last response is still a redirect and returns
     * that hop's URL; any exception, such as an unreachable host, returns null.
     */
    public static String getRedirectURL(String urlStr) {
        try {
            HttpURLConnection conn = createConnection(urlStr);
            int counter = 0;
            // follow at most 5 redirects
            while (conn.getResponseCode() / 100 == 3 && counter < 5) {
                conn = createConnection(conn.getHeaderField("Location"));
                counter++;
            }
            String lastUrl = conn.getURL().toString();
            conn.disconnect();
            return lastUrl;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The caller owns the returned stream and must close it. An error status makes getInputStream
     * throw, so that IOException reaches the caller instead of an error body.
     */
    protected static InputStream getStreamFromNetwork(String urlStr) throws IOException {
        HttpURLConnection conn = createConnection(urlStr);
        int counter = 0;
        // follow at most 5 redirects
        while (conn.getResponseCode() / 100 == 3 && counter < 5) {
            conn = createConnection(conn.getHeaderField("Location"));
            counter++;
        }
        return new BufferedInputStream(conn.getInputStream(), 32 * 1024);
    }

    protected static HttpURLConnection createConnection(String urlStr) throws IOException {
        urlStr = Uri.encode(urlStr, "@#&=*+-_.,:!?()/~'%");
        URL url = new URL(urlStr);
        // Nothing is sent yet; the request goes out on connect, getResponseCode or getInputStream.
        // Connecting times out after 5 s, each read after 20 s.
        HttpURLConnection connection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(20000);
        return connection;
    }

    public static String fromStream(InputStream in) throws IOException {
        // No charset is given, so the platform default decodes the bytes; closing the reader also
        // closes in.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        try {
            char []data = new char[1024];
            int ret = 0;
            // read returns how many chars it filled, which may be under 1024, so only the first
            // ret chars are appended.
            while ((ret = reader.read(data)) != -1) {
                out.append(data, 0, ret);
            }
        } finally {
            reader.close();
        }
        return out.toString();
    }

    /**
     * Fetches a JSON document with a bearer token and parses it. Any failure, including a body
     * that is not JSON, returns handleJsonException's object; completion is called only when a
     * connection exists and its status is one of the reported codes.
     */
    public static JSONObject get_clouddrive(String urlStr, String accessToken, com.zalrolix.fplib.workflow.selectphoto.clouddrive.CloudDriveCallback completion) {
        HttpURLConnection conn = null;

        try {
            conn = createConnection(urlStr);
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            conn.setRequestMethod("GET");
            conn.connect();
            String body = fromStream(conn.getInputStream());

            return new JSONObject(body);
        } catch (Exception e) {
            e.printStackTrace();
            if (completion != null && conn != null) {
                try {
                    int code = conn.getResponseCode();
                    // report auth failures, bad requests and 5xx server errors
                    if (code == 401 || code == 400 || (code % 500) < 100) {
                        Logger.e("get_clouddrive", "error_code = " + code);
                        completion.onError(code, conn.getResponseMessage());
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            return handleJsonException();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    /**
     * Set on the first getVersionName call. The "0.1.0" fallback stays when the package lookup
     * throws, but a null versionName leaves the field null, so the next call looks it up again.
     */
    private static String cachedVersionName = null;

    public static String getVersionName() {
        if (cachedVersionName == null) {
            cachedVersionName = "0.1.0"; // fallback if the package info can't be read
            try {
                PackageInfo packageInfo = PurpleRainApp.getLastInstance().getPackageManager().getPackageInfo(PurpleRainApp.getLastInstance().getPackageName(), PackageManager.GET_CONFIGURATIONS);
                cachedVersionName = packageInfo.versionName;
            } catch (Exception e) {
            }
        }
        return cachedVersionName;
    }


    /**
     * Picks the flag by current connectivity, not by the failure itself: offline gives result
     * false, network_error true and the network-error text, online gives frserver_error true and
     * the server-error text. If a put throws, the object is returned as far as it was filled.
     */
    public static JSONObject handleJsonException() {
        JSONObject jsonObj = new JSONObject();

        try {
            if(!JsonUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                jsonObj = new JSONObject();
                jsonObj.put(NetworkRequests.RESULT_KEY, false);
                jsonObj.put(NetworkRequests.NETWORK_ERROR_KEY, true);
                String message = LocaleUtils.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
                jsonObj.put(NetworkRequests.MESSAGE_KEY, message);
                jsonObj.put(NetworkRequests.REASON_KEY, message);
            } else {
                jsonObj = new JSONObject();
                jsonObj.put(NetworkRequests.RESULT_KEY, false);
                jsonObj.put(NetworkRequests.FRSERVER_ERROR_KEY, true);
                String message = LocaleUtils.getString(R.string.DLG_TEXT_JALLATOR_SERVER_ERROR);
                jsonObj.put(NetworkRequests.MESSAGE_KEY, message);
                jsonObj.put(NetworkRequests.REASON_KEY, message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    /**
     * Uploads f as a multipart form to the holiday-card endpoint or the general upload endpoint,
     * chosen by uploadType, and returns the server's JSON. An empty response or any exception
     * yields handleJsonException's object, and exceptions are also sent to Firebase prefixed with
     * the install ID.
     */
    public static JSONObject localUploadWithHttpUrlConnection(Uploader.UploadType uploadType, String fileName, String uniformTypeIdentifier,
                                                              String cartId, String fileHash, long created, File f,
                                                              RequestCallbacks.ProgressListener progressListener,
                                                              Source source) {
        try {
            MultipartRequest multipartRequest = null;
            if (uploadType == Uploader.UploadType.TYPE_HOLIDAYCARD) {
                String urlStr = HolidayCardServer.urlMethod(JallaTorApi.getMethodNameQueryMap(HolidayCardServer.urlUploadLocal()));
                multipartRequest = new MultipartRequest(urlStr, progressListener);
            } else {
                String urlStr = UrlConfig.urlMethodForNewUpload(JallaTorApi.getMethodNameQueryMap(UrlConfig.urlLocalUpload()));
                multipartRequest = new MultipartRequest(urlStr, progressListener);
            }
            multipartRequest.addFormField("fileName", fileName);
            multipartRequest.addFormField("CartID", cartId);
            // File.length() returns 0 for a missing file, so fileSize is then "0".
            String fileSize = new Long(f.length()).toString();
            multipartRequest.addFormField("fileSize", fileSize);
            multipartRequest.addFormField("hash", fileHash);
            multipartRequest.addFormField("hashType", "md5_4096");
            multipartRequest.addFormField("UniformTypeIdentifier", uniformTypeIdentifier);
            multipartRequest.addFormField("UploadBy", "httpurlconnection");
            if (source == Source.GoogleDrive) {
                multipartRequest.addFormField("is_googledrive", "true");
            }

            // photo creation time, formatted in UTC
            try {
                // Has its own try so a formatting problem drops only this field and the upload
                // still goes ahead. Worked: created = 0 gives "1970-01-01 00:00:00+0000";
                // Locale.US keeps the digits ASCII.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String photoCreateTime = sdf.format(new Date(created));
                multipartRequest.addFormField("photoCreateTime", photoCreateTime);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The session field is added only when a non-empty key exists, so an upload without a
            // session goes out without it.
            if (!TextUtils.isEmpty(AccountManager.getSessionKey())) {
                multipartRequest.addFormField(UrlConfig.sessionKeyName, AccountManager.getSessionKey());
            }
            multipartRequest.addFilePart("Filedata", f);

            String jsonStr = multipartRequest.execute();
            // TextUtils.isEmpty is true for both null and "", so either response takes the
            // fallback branch instead of failing in the JSONObject constructor.
            if (!TextUtils.isEmpty(jsonStr)) {
                return new JSONObject(jsonStr);
            } else {
                return NetworkRequests.handleJsonException();
            }
        } catch (Exception e) {
            TrackerHelper.sendExceptionToFirebase(UrlConfig.getInstallID() + ":\t(" + e.toString() + ")", false);
            return NetworkRequests.handleJsonException();
        }
    }
}

/*
 * Signs a user in to Google, keeps the resulting OAuth tokens and profile in a private preference
 * file, and builds a read-only Drive client that downloads and checks photo files. Sign-in starts
 * with getAccessTokenByCode(Fragment), which connects a GoogleApiClient; onConnected then launches
 * the sign-in screen from the held fragment. The result comes back under RC_SIGN_IN, is turned
 * into a server auth code, and is exchanged for tokens and then user info before the receiver
 * hears success or failure. The static userToken and userId fields mirror the preference file and
 * are rewritten by most reads and writes of it, so the sign-in, refresh and sign-out paths all
 * share them.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.FPLibrary;
import com.zalrolix.fplib.constants.ApiConstants;
import com.zalrolix.fplib.tools.PreferenceHelper;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Observable;

/**
 * Process-wide singleton that is also the connection listener for the sign-in client. The fragment
 * and activity it holds are weak references, so a destroyed screen is dropped rather than kept
 * alive.
 */
public class GoogleAPIProvider implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Log tag used by most messages from this class.
     */
    private static final String TAG = "GoogleAPIProvider";
    /**
     * Request code the sign-in intent is started with; both handle methods ignore any other code.
     */
    public static final int RC_SIGN_IN = 291;

    /**
     * Keys used both in token responses from the server and as preference keys, so a stored field
     * and its JSON field share one name.
     */
    public static final String kAccessToken = "access_token";
    public static final String kTokenType = "token_type";
    public static final String kExpiresIn = "expires_in";
    public static final String kRefreshToken = "refresh_token";
    public static final String kTokenDate = "token_date";
    public static final String kCode = "code";

    /**
     * Name of the private SharedPreferences file holding the token fields, user id, name and
     * email; the picture is kept through PreferenceHelper instead.
     */
    public static final String kGooglePrefName = "google_account_pref";
    public static final String kUserName = "name";
    public static final String kUserEmail = "email";
    public static final String kUserID = "id";
    public static final String kPicture = "picture";
    /**
     * Server client id, passed to requestServerAuthCode and requestIdToken; set by init, which the
     * constructor calls with config values.
     */
    public static String kGoogleClientId;
    /**
     * Redirect value sent with every authorization-code exchange; it has to match the one the
     * token endpoint expects for the client id.
     */
    public static String kGoogleRedirectURL = "http://localhost/google_redirect_url";

    /**
     * Token endpoint address; the token calls in this class go through FPApiStores instead.
     */
    protected static final String kGoogleTokenURL = "https://accounts.google.com/o/oauth2/token";
    protected static final String kGoogleUserInfoURL = "https://www.googleapis.com/oauth2/v1/userinfo";

    // Singleton

    private static GoogleAPIProvider instance = null;

    /**
     * Cached access token and user id; getUserOAuthInfo reloads both from preferences on every
     * call and nulls both when either is missing.
     */
    protected static String userToken = null;
    protected static String userId = null;

    /**
     * Returns the cached id without reading preferences, so it is null until a sign-in,
     * sign-status check or token check has loaded it.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Drops the Drive client and credential so the next getGoogleDriveService rebuilds them from
     * whichever account is then signed in.
     */
    public void clearDriveServiceCredential() {
        if (googleDriveService != null) {
            googleDriveService.mService = null;
            googleDriveService.mCredential = null;
        }
    }

    /**
     * Returns the cached token as is; generateNewAccessToken is the call that checks expiry and
     * refreshes first.
     */
    public String getUserToken() {
        return userToken;
    }

    /**
     * Fragment that launches the sign-in intent; onConnected only launches it while this still
     * points at an added SelectPhotoFragment.
     */
    private WeakReference<Fragment> fragmentRef;
    /**
     * Activity used to show Play Services error and resolution dialogs in onConnectionFailed.
     */
    private WeakReference<FragmentActivity> activity;

    /**
     * Loads the client id and redirect value from the library config, so values passed to init
     * before the first getInstance are overwritten when the instance is created.
     */
    private GoogleAPIProvider() {
        init(FPLibrary.getInstance().getConfig().getGoogleClientId(), FPLibrary.getInstance().getConfig().getGoogleRedirectURL());
    }

    /**
     * Static setter for the client id and redirect value; it touches no instance state and can be
     * called again later to switch them.
     */
    public static void init(String clientId, String redirectURL) {
        kGoogleClientId = clientId;
        kGoogleRedirectURL = redirectURL;
    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls cannot build two.
     */
    public static synchronized GoogleAPIProvider getInstance() {
        if (GoogleAPIProvider.instance == null) {
            GoogleAPIProvider.instance = new GoogleAPIProvider();
        }

        return GoogleAPIProvider.instance;
    }

    /**
     * Chooses the read-only OAuth scopes from the configured photo sources. For example, sources
     * ["picasa"] with Drive off in config give only the Photos scope; both sources give Drive plus
     * Photos; null or empty sources give the Drive scope; a non-empty list naming neither gives an
     * empty array.
     */
    public static Scope[] getGoogleScopes() {
        Scope[] scopes = new Scope[0];

        // Matching ignores case, so "picasa" and "PICASA" both count.
        boolean isSupportPicasa = supportPhotoSource("Picasa");
        // The config flag turns on Drive even when the sources list does not name it.
        boolean isSupportGoogleDrive = FPLibrary.getInstance().getConfig().isGoogleDriveSupported() || supportPhotoSource("GoogleDrive");

        if (isSupportPicasa && isSupportGoogleDrive) {
            scopes = new Scope[]{
                    new Scope("https://www.googleapis.com/auth/drive.readonly"),
                    new Scope("https://www.googleapis.com/auth/photoslibrary.readonly")
            };
        } else if (isSupportPicasa) {
            scopes = new Scope[]{
                    new Scope("https://www.googleapis.com/auth/photoslibrary.readonly")
            };
        } else if (isSupportGoogleDrive) {
            scopes = new Scope[]{
                    new Scope("https://www.googleapis.com/auth/drive.readonly")
            };
        } else if (FPLibrary.getInstance().getPhotoSources() == null || FPLibrary.getInstance().getPhotoSources().length() == 0) {
            // Drive is the default when no sources are configured at all.
            scopes = new Scope[]{
                    new Scope("https://www.googleapis.com/auth/drive.readonly")
            };
        }

        return scopes;
    }

    /**
     * Linear, case-insensitive search of the library's photo-source array; returns false for a
     * null array, and optString turns non-string entries into text before comparing.
     */
    private static boolean supportPhotoSource(String sourceName) {
        JSONArray photoSources = FPLibrary.getInstance().getPhotoSources();
        if (photoSources == null) {
            return false;
        }

        for (int i = 0; i < photoSources.length(); i++) {
            String supportedSource = photoSources.optString(i);
            if (sourceName.equalsIgnoreCase(supportedSource)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Valid means the time since the stored token date is less than the stored lifetime. With
     * expires_in 3600, a token saved 50 minutes earlier has 3,000,000 ms elapsed against 3,600,000
     * and is valid; one saved 61 minutes earlier is not.
     */
    public boolean isTokenValid() {
        boolean isValid = false;
        // Same pattern and default locale that saveOAuthToken writes with, so the stored date
        // parses back.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date now = new Date(System.currentTimeMillis());

        try {
            // Also reloads userToken and userId; when nothing is stored the map is null, the
            // lookup below throws, and the catch turns that into false.
            HashMap tokenInfo = getUserOAuthInfo();
            String tokenDate = (String) tokenInfo.get(kTokenDate);
            // A token without a saved date is treated as expired.
            if (TextUtils.isEmpty(tokenDate)) {
                return isValid;
            }

            // Stored in seconds as a long by saveOAuthToken; multiplied into milliseconds to
            // compare with the elapsed time.
            long expiresIn = ((long) tokenInfo.get(kExpiresIn)) * 1000L;
            Date startDate = sdf.parse(tokenDate);

            // Elapsed milliseconds between saving the token and now.
            long time = now.getTime() - startDate.getTime();
            if (time < expiresIn) {
                isValid = true;
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }

        return isValid;
    }

    /**
     * Trades the stored refresh token for a new access token through a blocking Retrofit call, so
     * call it from a background thread. It returns true only when the server reports success and
     * the new token has been saved; it returns false with no stored info, with an empty refresh
     * token, or for apps outside the listed AppName values.
     */
    public boolean refreshToken() {
        HashMap currentInfo = getUserOAuthInfo();
        boolean result = false;
        if (currentInfo != null) {
            String refreshToken = (String) currentInfo.get(kRefreshToken);
            // Nothing to exchange without a refresh token; the user must sign in again.
            if (TextUtils.isEmpty(refreshToken)) {
                return result;
            }
            // Need to get token from server
            if (AppName.JallaTor == AppConfig.getAppName()
                    || AppName.PhotoBooks == AppConfig.getAppName()
                    || AppName.PhotoTitles == AppConfig.getAppName()
                        || AppName.EasyTitle == AppConfig.getAppName()) {
                    // The server gets the refresh token and the grant type name; the reply wraps
                    // Google's token fields in "jsonObj".
                    retrofit2.Call<org.json.JSONObject> callback = RetrofitHelper
                            .getService(FPApiStores.class)
                            .refreshGoogleAccessToken(refreshToken, "refresh_token");

                    JSONObject respObj = null;
                    // An IOException during execute leaves respObj null, which falls into the
                    // failure branch below.
                    if (callback != null) {
                        try {
                            // execute() blocks the calling thread for the full network round trip.
                            respObj = callback.execute().body();
                        } catch (IOException e) {
                        }
                    }

                    // Success needs the server's result flag set to true and a non-null "jsonObj".
                    if (respObj != null && respObj.optBoolean(ApiConstants.CALLBACK_RESULT, false) && !respObj.isNull("jsonObj")) {
                        try {
                            JSONObject jsonObject = respObj.getJSONObject("jsonObj");

                            result = true;
                            userToken = jsonObject.getString(kAccessToken);
                            int expiresIn = jsonObject.getInt(kExpiresIn);
                            String tokenType = jsonObject.getString(kTokenType);
                            // The new reply carries no refresh token here, so the current one is
                            // passed back in and stays stored; the code field is saved as null.
                            saveOAuthToken(kGooglePrefName, null, tokenType, userToken, refreshToken, expiresIn);
                        } catch (JSONException e) {
                            result = false;
                            e.printStackTrace();
                        }
                    } else {
                        result = false;
                    }
                }
            }

        return result;
    }

    /**
     * Returns at once while the stored token is still valid, otherwise tries one refresh.
     * Synchronized so concurrent callers do not each send a refresh request.
     */
    public synchronized boolean generateNewAccessToken() {
        if (isTokenValid()) {
            return true;
        }

        return refreshToken();
    }

    /**
     * Starts interactive sign-in from a fragment: remembers the fragment and its activity,
     * replaces any earlier client, and connects a new one. The sign-in screen is launched later
     * from onConnected, not from here.
     */
    public void getAccessTokenByCode(Fragment fragment) {
        fragmentRef = new WeakReference<Fragment>(fragment);
        if (fragment != null) {
            activity = new WeakReference<>(fragment.getActivity());
        }
        // Listeners are removed before disconnecting so the old client's callbacks cannot fire
        // into this shared instance.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
        try {
            // Asks for email and a server auth code for the client id, together with the scope
            // list from getGoogleScopes; the auth code is what getAccessTokenByCode(String, ...)
            // exchanges for tokens.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestServerAuthCode(kGoogleClientId)
                    .requestScopes(new Scope("https://www.googleapis.com/auth/appstate"), GoogleAPIProvider.getGoogleScopes())
                    .build();
            // Built on the library's context rather than the fragment's; if building fails the
            // method logs and returns without connecting.
            mGoogleApiClient = new GoogleApiClient.Builder(FPLibrary.getInstance().getContext())
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.i(TAG, "GoogleApiClient API client error." + e.getLocalizedMessage());
            return;
        }

        // Connection is asynchronous; onConnected or onConnectionFailed continues the flow.
        mGoogleApiClient.connect();
    }

    /**
     * Turns the sign-in activity result into a token exchange. Any failure to read a successful
     * account, including an exception, calls loginFailed on the receiver; a receiver is told
     * nothing only when the request code is not RC_SIGN_IN.
     */
    public void handleGoogleSignInResult(int requestCode, Intent data, IGalleryReceiver galleryReceiver) {
        if (requestCode == RC_SIGN_IN) {
            try {
                // Parses the result Intent returned by the sign-in screen that onConnected
                // started.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result != null && result.isSuccess()) {
                    GoogleSignInAccount acct = result.getSignInAccount();
                    if (acct != null) {
                        String authCode = acct.getServerAuthCode();
                        getAccessTokenByCode(authCode, galleryReceiver);
                        return;
                    }
                }
                // Reached when the result failed or carried no account.
                if (galleryReceiver != null) {
                    galleryReceiver.loginFailed();
                }
            } catch (Exception e) {
                Logger.d(TAG, e.getLocalizedMessage());
                if (galleryReceiver != null) {
                    galleryReceiver.loginFailed();
                }
            }
        }
    }

    /**
     * Silent variant of handleGoogleSignInResult: no receiver is told the outcome, and an empty
     * auth code is skipped instead of being sent to the server.
     */
    public void handleGoogleSignAccount(int requestCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            try {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result != null && result.isSuccess()) {
                    GoogleSignInAccount acct = result.getSignInAccount();
                    if (acct != null) {
                        String authCode = acct.getServerAuthCode();
                        // Skips the token exchange entirely when the account carries no server
                        // auth code.
                        if (!TextUtils.isEmpty(authCode)) {
                            getAccessTokenByCode(authCode, null);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.d(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Two-step login: exchange the one-time code for tokens and save them, then fetch the user's
     * profile and save it. The receiver gets exactly one loginSuccess or loginFailed, and only
     * success after the profile is stored; tokens may already be saved when a later step fails.
     */
    public void getAccessTokenByCode(String code, final IGalleryReceiver receiver) {
        Observable<org.json.JSONObject> tokenRequest = RetrofitHelper
                .getService(FPApiStores.class)
                .getGoogleAccessToken(kGoogleRedirectURL, "authorization_code", code);

        // Both callbacks run through RetrofitHelper.request, so this method returns before either
        // request completes.
        RetrofitHelper.request(tokenRequest, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONObject data = jsonObject.optJSONObject("jsonObj");
                    // A missing "jsonObj" or an error field in it ends the flow before anything is
                    // stored.
                    if (data == null || data.has("error")) {
                        if (receiver != null) {
                            receiver.loginFailed();
                        }
                        return;
                    }
                    String tokenType = data.optString(kTokenType);
                    int expiresIn = data.optInt(kExpiresIn);

                    String accessToken = data.optString(kAccessToken);

                    // Cached before the profile request so the token is readable while that
                    // request is in flight.
                    userToken = accessToken;

                    String refreshToken = data.optString(kRefreshToken);
                    // Preserve refresh token if present
                    saveOAuthToken(kGooglePrefName, code, tokenType, accessToken, refreshToken, expiresIn);

                    // The access token travels as a query parameter on the profile request.
                    Observable<JSONObject> userInfoRequest = RetrofitHelper
                            .getService(ApiStores.class)
                            .getJSONFromUrl(kGoogleUserInfoURL + "?alt=json&access_token=" + accessToken);

                    // The profile reply is the raw JSON object; its fields are read with
                    // optString, so absent ones become empty strings.
                    RetrofitHelper.request(userInfoRequest, new ApiCallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            boolean isSuccess = false;
                            if (data != null) {
                                AmplitudeTracker.accountLogInLogInReceivedSuccess("Google");
                                JSONObject respObj = data;

                                if (respObj != null) {
                                    isSuccess = true;
                                    try {
                                        // The cached id is set here; getUserOAuthInfo needs both
                                        // this and the access token in preferences before
                                        // getSignStatus reports signed in.
                                        userId = respObj.optString(kUserID);
                                        String userName = respObj.optString(kUserName);
                                        String mail = respObj.optString(kUserEmail);
                                        String photo = respObj.optString(kPicture);

                                        // Saved to the same preference file as the tokens,
                                        // completing what getSignStatus checks.
                                        saveUserInfo(kGooglePrefName, userId, userName, mail);

                                        saveUserIcon(photo);
                                    } catch (Exception e1) {
                                        isSuccess = false;
                                    }
                                }
                            }

                            // A null receiver, as from handleGoogleSignAccount, still gets the
                            // tokens and profile saved.
                            if (receiver != null) {
                                if (isSuccess) {
                                    receiver.loginSuccess();
                                } else {
                                    receiver.loginFailed();
                                }
                            }
                        }

                        @Override
                        public void onFailure(String problem) {
                            if (receiver != null) {
                                receiver.loginFailed();
                            }
                            AmplitudeTracker.accountLogInLogInReceivedFailure();
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    if (receiver != null) {
                        receiver.loginFailed();
                    }
                }
            }

                @Override
                public void onFailure(String problem) {
                    Logger.d("restoreDeviceId", problem);
                    if (receiver != null) {
                        receiver.loginFailed();
                    }
                }

                @Override
                public void onFinish() {

                }
            }
        );
    }

    // Getter & Setter

    private static void saveUserIcon(String photo) {
        // Kept through PreferenceHelper rather than the Google preference file, so the clearing in
        // getUserOAuthInfo's error path does not remove it.
        PreferenceHelper.instance().putString(kPicture, photo);
    }

    /**
     * Null when no picture has been saved or after sign-out stored null.
     */
    public static String getUserIcon() {
        return PreferenceHelper.instance().getString(kPicture, null);
    }

    /**
     * Read straight from the preference file with no cache; null when never saved.
     */
    public static String getUserEmail() {
        Context context = FPLibrary.getInstance().getContext();
        SharedPreferences googleAccountPref = context.getSharedPreferences(kGooglePrefName, Context.MODE_PRIVATE);

        return googleAccountPref.getString(kUserEmail, null);
    }

    public static String getUserName() {
        Context context = FPLibrary.getInstance().getContext();
        SharedPreferences googleAccountPref = context.getSharedPreferences(kGooglePrefName, Context.MODE_PRIVATE);

        return googleAccountPref.getString(kUserName, null);
    }

    /**
     * Loads the stored token info and refreshes the cached userToken and userId. It returns null
     * when either is missing or reading fails; on failure it also clears the stored token, code,
     * id and name.
     */
    protected static HashMap getUserOAuthInfo() {
        Context context = FPLibrary.getInstance().getContext();
        SharedPreferences googleAccountPref = context.getSharedPreferences(kGooglePrefName, Context.MODE_PRIVATE);

        try {
            // Assigned before the null check, so a missing value still overwrites the cache.
            userToken = googleAccountPref.getString(kAccessToken, null);
            userId = googleAccountPref.getString(kUserID, null);
            // Both values are required; a token saved without a user id counts as signed out.
            if (userToken == null || userId == null) {
                Logger.w("google_login", "No oauth token retrieved");
                return null;
            }

            // Empty strings and a zero lifetime stand in for absent fields in the returned map.
            return createGoogleTokenInfo(googleAccountPref);
        } catch (Exception e) {
            try {
                // Reached when a stored value has the wrong type; removes the token and user
                // fields so later reads start over.
                SharedPreferences.Editor editor = googleAccountPref.edit();
                editor.remove(kAccessToken);
                editor.remove(kTokenType);
                editor.remove(kRefreshToken);
                editor.remove(kExpiresIn);
                editor.remove(kTokenDate);
                editor.remove(kCode);
                editor.remove(kUserID);
                editor.remove(kUserName);
                editor.commit();
            } catch (Exception e1) {
            }
        }
        // Reached only from the exception path, so the caches never point at data that failed to
        // load.
        userToken = null;
        userId = null;
        return null;
    }

    /**
     * Raw HashMap keyed by the k constants; the lifetime is stored as a boxed Long, which
     * isTokenValid unboxes with its (long) cast.
     */
    private static HashMap createGoogleTokenInfo(SharedPreferences googleAccountPref) {
        HashMap map = new HashMap();
        map.put(kAccessToken, googleAccountPref.getString(kAccessToken, ""));
        map.put(kTokenType, googleAccountPref.getString(kTokenType, ""));
        map.put(kRefreshToken, googleAccountPref.getString(kRefreshToken, ""));
        // Read with getLong to match the putLong in saveOAuthToken; an int stored under this key
        // would throw here.
        map.put(kExpiresIn, googleAccountPref.getLong(kExpiresIn, 0));
        map.put(kTokenDate, googleAccountPref.getString(kTokenDate, ""));
        map.put(kCode, googleAccountPref.getString(kCode, ""));
        map.put(kUserID, googleAccountPref.getString(kUserID, ""));
        map.put(kUserName, googleAccountPref.getString(kUserName, ""));
        return map;
    }

    /**
     * Writes one token set and stamps it with the current local time. A null or empty refresh
     * token leaves the stored one in place; the sign-out paths rely on this when they pass nulls.
     */
    private static void saveOAuthToken(String storeInPreference, String code,
                                       String tokenType, String accessToken, String refreshToken,
                                       long expires_in) {
        Context context = FPLibrary.getInstance().getContext();
        SharedPreferences pref = context.getSharedPreferences(storeInPreference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(kAccessToken, accessToken);
        editor.putString(kTokenType, tokenType);
        // If no new refresh token is returned from Google, preserve existing refresh_token
        if (!TextUtils.isEmpty(refreshToken)) {
            editor.putString(kRefreshToken, refreshToken);
        }
        // Lifetime in seconds; isTokenValid converts it to milliseconds.
        editor.putLong(kExpiresIn, expires_in);

        // The stamp records when the token was stored, not when the server issued it, so measured
        // validity starts from this moment.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date(System.currentTimeMillis());
        editor.putString(kTokenDate, sdf.format(date));

        // Null is written for refreshes and sign-outs, replacing any previous code.
        editor.putString(kCode, code);

        editor.commit();

        // Clearing the cache here lets the sign-out paths, which save a null token, end with
        // getUserToken returning null.
        if (TextUtils.isEmpty(accessToken)) {
            userToken = null;
        }
    }

    /**
     * Stores the profile fields and clears the cached id when the new id is empty, as sign-out
     * does.
     */
    private static void saveUserInfo(String storeInPreference, String id, String userName,
                                     String userEmail) {
        Context context = FPLibrary.getInstance().getContext();
        SharedPreferences pref = context.getSharedPreferences(storeInPreference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(kUserID, id);
        editor.putString(kUserName, userName);
        editor.putString(kUserEmail, userEmail);
        editor.commit();

        // Only the cache is cleared here; a non-empty id is cached by the caller instead.
        if (TextUtils.isEmpty(id)) {
            userId = null;
        }
    }

    /**
     * Signed in means both access token and user id are stored; this call also reloads userToken
     * and userId.
     */
    public static boolean getSignStatus() {
        return getUserOAuthInfo() != null;
    }

    /**
     * Clears the Drive client, cookies, token, profile and picture but keeps the refresh token,
     * because saveOAuthToken ignores a null one. When a fragment is still held, it then restarts
     * sign-in from it.
     */
    public static void signout() {
        if (getSignStatus()) {
            getInstance().clearDriveServiceCredential();
            DeviceUtils.deleteAllCookies();
            // Lifetime 0 and a null token make isTokenValid and getSignStatus treat the session as
            // ended.
            saveOAuthToken(kGooglePrefName, null, null, null, null, 0);
            saveUserInfo(kGooglePrefName, null, null, null);
            saveUserIcon(null);

            // Restarting sign-in goes back through onConnected, which launches the sign-in screen
            // only for an added SelectPhotoFragment.
            if (getInstance().fragmentRef != null && getInstance().fragmentRef.get() != null) {
                getInstance().getAccessTokenByCode(getInstance().fragmentRef.get());
            }
        }
    }

    /**
     * Stronger sign-out: besides the local clearing it removes the stored refresh token and signs
     * the account out of Google Sign-In on this device. That last step needs the fragment's
     * context, and any failure there is ignored after local state is already cleared.
     */
    public static void signout(Fragment fragment) {
        if (getSignStatus()) {
            getInstance().clearDriveServiceCredential();
            DeviceUtils.deleteAllCookies();
            saveOAuthToken(kGooglePrefName, null, null, null, null, 0);
            saveUserIcon(null);
            saveUserInfo(kGooglePrefName, null, null, null);

            // Needed because saveOAuthToken never erases a refresh token.
            Context context = FPLibrary.getInstance().getContext();
            SharedPreferences pref = context.getSharedPreferences(kGooglePrefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(kRefreshToken);
            editor.commit();

            // Sign out for Google
            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            try {
                // Options built only to get a client to call signOut on; the id-token request does
                // not start a new sign-in.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(kGoogleClientId)
                        .requestEmail()
                        .build();

                GoogleSignInClient signInClient = GoogleSignIn.getClient(fragment.getContext(), gso);
                if (signInClient != null) {
                    signInClient.signOut();
                }
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Simply reset the login status. don't clear the refresh token in preference
     */
    public static void resetLoginStatus() {
        // Does nothing when not signed in, so a stored refresh token without an access token stays
        // untouched.
        if (getSignStatus()) {
            getInstance().clearDriveServiceCredential();
            DeviceUtils.deleteAllCookies();
            // Read again to capture the refresh token before the save below overwrites the other
            // token fields.
            HashMap tokenInfo = getUserOAuthInfo();
            String refreshToken = null;
            if (tokenInfo != null) {
                refreshToken = (String) tokenInfo.get(GoogleAPIProvider.kRefreshToken);
            }
            // Passing the refresh token back in keeps it stored, so refreshToken can still succeed
            // later.
            saveOAuthToken(kGooglePrefName, null, null, null, refreshToken, 0);
            saveUserIcon(null);
            saveUserInfo(kGooglePrefName, null, null, null);
        }
    }

    // Login Flow

    private GoogleApiClient mGoogleApiClient;

    public String getLoginURL() {
        return "";
    }

    /**
     * Callback shape for returning downloaded file text together with an error value.
     */
    public interface GoogleDriveFetcherCallBack {
        void downloadFileContentCallBack(String fileContent, Error error);
    }

    /**
     * Runs when the client from getAccessTokenByCode(Fragment) connects. Work moves to the main
     * thread because the branch may start an activity from the fragment.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Logger.i(TAG, "API client connected.");
        FPLibrary.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Any missing piece sends the client to revokeAccess instead of showing sign-in:
                // no activity, no fragment, or a fragment other than SelectPhotoFragment.
                if (GoogleAPIProvider.this.activity == null || GoogleAPIProvider.this.activity.get() == null || GoogleAPIProvider.this.fragmentRef == null || GoogleAPIProvider.this.fragmentRef.get() == null || !(GoogleAPIProvider.this.fragmentRef.get() instanceof SelectPhotoFragment)) {
                    Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient)
                            .setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status status) {
                                    if (status.isSuccess()) {
                                        Logger.e(TAG, "GoogleApiClient sign out sucess");
                                    } else {
                                        Logger.e(TAG, "GoogleApiClient sign out failed");
                                    }
                                }
                            });
                } else {
                    // The intent carries the options built in getAccessTokenByCode, including the
                    // server auth code request.
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                    // An unattached fragment cannot start an activity, so in that case nothing is
                    // launched and no result arrives.
                    if (GoogleAPIProvider.this.fragmentRef.get().isAdded()) {
                        GoogleAPIProvider.this.fragmentRef.get().startActivityForResult(signInIntent, RC_SIGN_IN);
                    }
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.i(TAG, "GoogleApiClient connection suspended");
    }

    /**
     * With no resolution the Play Services error dialog is shown; with one, the resolution
     * activity is started. Both need a live activity, and without one the failure is only logged.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.i(TAG, "GoogleApiClient connection failed: " + connectionResult.toString());
        // Shown with request code 0; the result of this dialog is not handled here.
        if (!connectionResult.hasResolution()) {
            // Show the Google Play Services error dialog.
            try {
                if (activity != null && activity.get() != null) {
                    GoogleApiAvailability.getInstance().getErrorDialog(this.activity.get(),
                            connectionResult.getErrorCode(), 0 /* requestCode */).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // The resolution result comes back to the activity under request code 3, which this class
        // does not handle.
        try {
            if (activity != null && activity.get() != null) {
                connectionResult.startResolutionForResult(this.activity.get(), 3);
            }
        } catch (IntentSender.SendIntentException e) {
            Logger.e(TAG, "Exception while starting resolution activity", e);
        }
    }

    // Used for Google Drive Select Photo

    private String getMD5String(String fileName) {
        // Returns the HashUtils stream hash of a file, or an empty string when the file cannot be
        // opened or read.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fileName);
            return HashUtils.getStreamHash(fis);
        } catch (Exception e) {
            return "";
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Created on the first getGoogleDriveService call and reused; its client and credential may
     * still be null when no account is signed in.
     */
    private GoogleDriveService googleDriveService;

    /**
     * Synchronized so concurrent callers share one service object; the Drive client inside is null
     * when no account is signed in.
     */
    public synchronized GoogleDriveService getGoogleDriveService() {
        if (googleDriveService == null) {
            googleDriveService = new GoogleDriveService();
        }
        // Runs on every call, so a service cleared by sign-out is rebuilt once an account is
        // signed in again.
        createDriveServiceIfEmpty();

        return googleDriveService;
    }

    /**
     * Builds a read-only Drive credential from the last signed-in account, then a Drive client
     * from that credential; existing ones are kept.
     */
    private void createDriveServiceIfEmpty() {
        // A null account leaves the credential null, and the client below is then not built
        // either.
        if (googleDriveService.mCredential == null) {
            GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(FPLibrary.getInstance().getContext());
            if (acct != null) {
                googleDriveService.mCredential = GoogleAccountCredential.usingOAuth2(
                        FPLibrary.getInstance().getContext(), Collections.singleton(DriveScopes.DRIVE_READONLY));
                googleDriveService.mCredential.setSelectedAccount(acct.getAccount());
            }
        }

        // The client needs the credential, so it is only built after one exists.
        if (googleDriveService.mService == null && googleDriveService.mCredential != null) {
            googleDriveService.mService =
                    new com.google.api.services.drive.Drive.Builder(
                            AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                            googleDriveService.mCredential)
                            .build();
        }
    }

    /**
     * Inner, non-static class: its hash check uses the outer instance's getMD5String.
     */
    public class GoogleDriveService {
        public Drive mService;
        public GoogleAccountCredential mCredential;

        public void signout() {
            GoogleAPIProvider.signout();
        }

        /**
         * Downloads a Drive file to a cache temp file, checks it, and moves it to destPath. It
         * returns true only when the file is moved: either no hash was given, or the hash matches.
         * With no Drive client, no sign-in or an empty id, it returns false at once.
         */
        public boolean downloadFile(String fileId, String md5String, String destPath) {
            // getSignStatus also reloads the cached token and id as a side effect.
            if (mService != null && GoogleAPIProvider.getSignStatus() && fileId != null && fileId.length() > 0) {
                FileOutputStream fileOutputStream = null;
                File tmpfile = null;
                try {
                    // The temp file goes in the app cache directory, so the final rename may cross
                    // directories and can fail.
                    tmpfile = File.createTempFile("gdrive-", null,
                            FPLibrary.getInstance().getContext().getCacheDir());
                    fileOutputStream = new FileOutputStream(tmpfile);
                    mService.files().get(fileId).executeMediaAndDownloadTo(fileOutputStream);
                    // An empty hash skips the check and the download is accepted as is.
                    if (TextUtils.isEmpty(md5String) && tmpfile.renameTo(new File(destPath))) {
                        return true;
                    }
                    // A read error gives an empty string, which never matches a non-empty expected
                    // hash.
                    String md5OfFile = getMD5String(tmpfile.getAbsolutePath());
                    return md5OfFile.equals(md5String) && tmpfile.renameTo(new File(destPath));
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(fileOutputStream);
                    // After a successful rename the temp path no longer exists; otherwise the
                    // partial or rejected download is removed here.
                    if (tmpfile != null && tmpfile.exists()) {
                        tmpfile.delete();
                    }
                }
            }
            return false;
        }
    }

    /**
     * True only when Play Services reports SUCCESS for the application context; any other status,
     * including one the user could fix, gives false.
     */
    public static boolean isGooglePlayServiceAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(FPLibrary.getInstance().getContext().getApplicationContext());
        if (result != ConnectionResult.SUCCESS) {
            return false;
        }

        return true;
    }

}

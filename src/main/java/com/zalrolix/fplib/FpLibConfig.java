package com.zalrolix.fplib;

/**
 * Settings of the photo library: the Google sign-in client used for Google Drive, whether Drive is
 * offered, whether the editor opens the picker at once, and whether the user is signed in.
 */
public class FpLibConfig {
    private static boolean hasLogin;

    private String googleClientId;
    private String googleRedirectURL = "http://localhost/google_redirect_url";
    private boolean googleDriveSupported;
    private boolean autoLaunch;

    public static void setHasLogin(boolean login) {
        hasLogin = login;
    }

    public static boolean hasLogin() {
        return hasLogin;
    }

    public String getGoogleClientId() {
        return googleClientId;
    }

    public void setGoogleClientId(String googleClientId) {
        this.googleClientId = googleClientId;
    }

    public String getGoogleRedirectURL() {
        return googleRedirectURL;
    }

    public boolean isGoogleDriveSupported() {
        return googleDriveSupported;
    }

    public void setGoogleDriveSupported(boolean googleDriveSupported) {
        this.googleDriveSupported = googleDriveSupported;
    }

    public boolean isAutoLaunch() {
        return autoLaunch;
    }
}

/*
 * Lets a user open a password-protected menu of account and app reset actions and carries out the
 * chosen action. ensureStoragePermission either requests storage permissions or goes straight to
 * showPasswordDialog. The typed password's SHA-256 is checked in onPasswordEntered, and only a
 * match opens an ActionDialog with this object as its listener. The listener callbacks then log
 * out, clear ids and preferences, delete matching preference files, write feature flags or end the
 * process. registerExistingUser is separate: it signs the app back in under an install id found by
 * Installation.
 */
package com.alnoro.jallator.tools;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.push.PushRegistration;
import com.alnoro.jallator.tracking.PushTokenUploader;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.utilities.networking.RegistrationClient;
import com.alnoro.wrenda.commonlibrary.data.Installation;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.PermissionHelper;
import com.alnoro.wrenda.commonlibrary.view.ActionDialog;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;

import java.io.File;

public class AccountResetHandler implements ActionDialog.ActionListener {

    /**
     * Both storage permissions are requested together, although only the write permission is
     * checked before asking.
     */
    private static final String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private final boolean cancelled = false;
    private FragmentActivity activity;

    public AccountResetHandler(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * If write permission is missing, this requests both permissions with request code 1 and
     * returns without showing the password prompt. The prompt opens here only when the permission
     * is already granted.
     */
    public void ensureStoragePermission() {
        if (!PermissionHelper.getInstance().hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionHelper.getInstance().requestPermissions(activity, storagePermissions, 1, true);
        } else {
            showPasswordDialog();
        }
    }

    /**
     * Returns this so calls can be chained. When no old install id exists, nothing is changed.
     */
    public AccountResetHandler registerExistingUser() {
        String oldInstallId = Installation.checkOldIdExisted();
        if(!TextUtils.isEmpty(oldInstallId)) {
            //login old user
            FirebaseCrashlytics.getInstance().setUserId(oldInstallId);
            AmplitudeTracker.setDeviceId(oldInstallId);
            // The crash reporter, the analytics tracker and auto-login all get the same old id
            // before the push token is uploaded under it.
            AccountManager.setAutoLoginInstallId(oldInstallId);
            PushTokenUploader.uploadPushTokenAndRemoveTempInstallId(PurpleRainApp.getLastInstance(), oldInstallId);
            PromoOverlayManager.getInstance().requestRegisterTime();
        }
        return this;
    }

    public void showPasswordDialog() {
        // The action dialog is built first so the Ok lambda can capture it, but it is shown only
        // after the password matches.
        final ActionDialog dialog = new ActionDialog(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LinearLayout layout= new LinearLayout(activity);
        final EditText passwordEditText = new EditText(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 10dp margin on each side, converted to pixels, keeps the field from touching the
        // dialog edges.
        lp.leftMargin = JsonUtils.dipToPixels(10);
        lp.rightMargin = JsonUtils.dipToPixels(10);
        passwordEditText.setLayoutParams(lp);
        layout.addView(passwordEditText);
        passwordEditText.setSingleLine();
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);

        // Because the prompt is not cancelable, Ok is its only button and it always leads to
        // onPasswordEntered.
        builder.setTitle("Please input your password").setCancelable(false).setView(layout).setPositiveButton("Ok", (promptDialog, which) -> onPasswordEntered(passwordEditText, dialog, promptDialog, which)).create().show();
    }

    /**
     * The prompt closes in every case. The trimmed input's SHA-256 must equal Price.debugMenuPassword.
     * Empty input, an empty stored hash, or a mismatch returns silently without showing the
     * actions.
     */
    private void onPasswordEntered(EditText passwordEditText, ActionDialog dialog, DialogInterface promptDialog, int which) {
        JsonUtils.hideSoftKeyboard(activity);
        promptDialog.dismiss();
        if (passwordEditText.getText().length() > 0 && !TextUtils.isEmpty(Price.debugMenuPassword)) {
            if (!(HashUtils.getSHA256(passwordEditText.getText().toString().trim()).equals(Price.debugMenuPassword))) {
                return;
            }
        } else {
            return;
        }
        // The listener must be set before showActions so that every action the user picks calls
        // back into this handler.
        dialog.setListener(this);
        dialog.showActions();
    }

    @Override
    public void onServerSwitch(ServerKind kind, String urlKey) {
        AccountManager.logoutByUser();
        PushRegistration.setRegisterID(null);
        RegistrationClient.shareInstance().setRegistrationId(null);
    }

    /**
     * Tears down the signed-in state: logout, an empty install id, cleared registration and
     * referral values, removed promo and version keys, and an analytics reset.
     */
    private void clearUserSession() {
        AccountManager.logoutByUser();
        PreferenceStore.instance().remove("promo_overlay_info");
        Installation.writeInstalledId("");
        PushRegistration.setRegisterID(null);
        RegistrationClient.shareInstance().setRegistrationId(null);
        DeepLinkManager.sharedController().setReferralCode("");
        PreferenceStore.instance().putString(DeepLinkManager.REFERRAL_KEY, "");
        PreferenceStore.instance().remove("app_version_code");
        MDCardCacheManager.getInstance().setPCUShown(false);
        AmplitudeTracker.resetUser();
    }

    @Override
    public void onCopyUuid() {
        // Copies the current install id to the clipboard as plain text labeled "UUID".
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("UUID", UrlConfig.getInstallID());
        cm.setPrimaryClip(clip);
    }

    @Override
    public void onResetAll() {
        clearUserSession();
        onClearDeepLinks();
        onDeleteFiles();
    }

    @Override
    public void onDeleteFiles() {
        // The install id is emptied here too, so running onDeleteFiles on its own also clears it.
        Installation.writeInstalledId("");
        try {
            // The parent of the files directory is the app's data directory. The first pass scans
            // its shared_prefs folder and the second pass scans the data directory itself.
            File sharedPrefsDir = new File(PurpleRainApp.getLastInstance().getBaseContext().getFilesDir().getParent() + "/shared_prefs/");
            File dataDir = new File(PurpleRainApp.getLastInstance().getBaseContext().getFilesDir().getParent());
            File[] sharedPrefsFiles = sharedPrefsDir.listFiles();
            for (File sharedPrefsFile : sharedPrefsFiles) {
                deletePreferenceFile(sharedPrefsFile);
            }
            // deletePreferenceFile skips directories, so this pass removes only matching files at
            // the top level, not the shared_prefs folder.
            File[] dataDirFiles = dataDir.listFiles();
            for (File dataDirFile : dataDirFiles) {
                deletePreferenceFile(dataDirFile);
            }
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
        PreferenceStore.instance().clear();
    }

    /**
     * Deletes only regular files whose name contains one of the listed substrings, so a file named
     * "secure_token.xml" is removed. The result of delete is ignored.
     */
    private void deletePreferenceFile(File file) {
        String name = file.getName();
        if (name.contains("purlerain_perferences")
                || name.contains("secure_")
                || name.contains("pref_autologin")
                || name.contains("onedrive--pref")
                || name.contains("clouddrive_pref")) {
            if (file.exists() && file.isFile()) {
                file.delete();
            }
        }
    }

    @Override
    public void onClearDeepLinks() {
        DeepLinkManager.sharedController().clearAll();
    }

    /**
     * Only the first and last flags are stored. The three middle flags are accepted but not
     * persisted.
     */
    @Override
    public void applyDebugOptions(boolean showFaceRect,
                                  boolean debugFlag2,
                                  boolean debugFlag3,
                                  boolean debugFlag4,
                                  boolean debugFlag5,
                                  boolean showAddressDebugDialog) {
        PreferenceStore.instance().putBoolean("ShowFaceRectOption", showFaceRect);
        PreferenceStore.instance().putBoolean("ShowAddressDebugDialog", showAddressDebugDialog);
    }

    @Override
    public void applyFeatureFlags(boolean disableLuhnTest, boolean showPurchaseEvent, boolean disableSmartyStreet, boolean featureFlag4, boolean disableBraintree) {
        PreferenceStore.instance().putBoolean("DisableCCLuhnTest", disableLuhnTest);
        PreferenceStore.instance().putBoolean("FPPurchaseEventShowEnable", showPurchaseEvent);
        PreferenceStore.instance().putBoolean("DisableSmartyStreetFeaturey", disableSmartyStreet);
        PreferenceStore.instance().putBoolean("DisableBraintree", disableBraintree);
    }

    @Override
    public void onRestartApp() {
        // The exit is posted to this thread's looper, so it runs after the current dialog callback
        // returns. System.exit(0) then ends the whole process.
        new Handler().post(() -> exitApp());
    }

    private static void exitApp() {
        System.exit(0);
    }

    @Override
    public void onHideKeyboard() {
        JsonUtils.hideSoftKeyboard(activity);
    }
}

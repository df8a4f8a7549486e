// Stand-in for RateMeMaybe (com.kopfgeldjaeger.ratememaybe): not served here.
// forceShow() shows the rating prompt at once; run(), which prompts only after enough launches
// and days, never prompts here. Rate, Later and No thanks report handlePositive, handleNeutral
// and handleNegative; cancelling reports handleCancel.
package com.kopfgeldjaeger.ratememaybe;

import android.app.Activity;
import android.app.AlertDialog;

public class RateMeMaybe {

    public interface OnRMMUserChoiceListener {
        void handlePositive();

        void handleNeutral();

        void handleNegative();

        void handleFeedback();

        void handleCancel();
    }

    private final Activity activity;
    private String title;
    private String message;
    private String positiveBtn;
    private String neutralBtn;
    private String negativeBtn;
    private OnRMMUserChoiceListener listener;

    /**
     * The runWithoutPlayStore flag is ignored here.
     */
    public RateMeMaybe(Activity activity, boolean runWithoutPlayStore) {
        this.activity = activity;
    }

    public void setDialogTitle(String title) {
        this.title = title;
    }

    public void setDialogMessage(String message) {
        this.message = message;
    }

    public void setPositiveBtn(String positiveBtn) {
        this.positiveBtn = positiveBtn;
    }

    public void setNeutralBtn(String neutralBtn) {
        this.neutralBtn = neutralBtn;
    }

    public void setNegativeBtn(String negativeBtn) {
        this.negativeBtn = negativeBtn;
    }

    public void setAdditionalListener(OnRMMUserChoiceListener listener) {
        this.listener = listener;
    }

    public void run() {
    }

    public void forceShow() {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveBtn, (d, w) -> {
                    // Rate only reports to the listener here; unlike the library, which opens the
                    // app's store listing, no store page opens and no choice is remembered.
                    if (listener != null) listener.handlePositive();
                })
                .setNeutralButton(neutralBtn, (d, w) -> {
                    if (listener != null) listener.handleNeutral();
                })
                .setNegativeButton(negativeBtn, (d, w) -> {
                    if (listener != null) listener.handleNegative();
                })
                .setOnCancelListener(d -> {
                    if (listener != null) listener.handleCancel();
                })
                .show();
    }
}

/*
 * A contact form built in code: an email field filled in from the account, a message field and a
 * send button. onSendClick trims and checks both fields, disables the button while the request
 * runs and passes them to send, which a subclass can override to call another endpoint with the
 * same callback. On an error the button comes back on and a toast shows the server's message or a
 * general one.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.zalrolix.fpfr.R;

import org.json.JSONObject;

/**
 * Contact form: the caller presets the title, priority, subject and order; the user writes the
 * message. A sent message finishes the screen with RESULT_OK.
 */
public class FeedbackQuestionActivity extends AppCompatActivity {

    protected EditText emailEdit;
    protected EditText messageEdit;
    protected Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels; for example, a density of 2.0 gives 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        emailEdit = new EditText(this);
        emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEdit.setText(AccountManager.getEmail());
        layout.addView(emailEdit);
        messageEdit = new EditText(this);
        messageEdit.setMinLines(5);
        layout.addView(messageEdit);
        sendButton = new Button(this);
        sendButton.setText(LocaleUtils.getString(R.string.TXT_DONE));
        sendButton.setOnClickListener(this::onSendClick);
        layout.addView(sendButton);
        setContentView(layout);
    }

    private void onSendClick(View view) {
        String message = messageEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        // A field that is empty after trimming makes the tap do nothing, and no message is shown.
        if (TextUtils.isEmpty(message) || TextUtils.isEmpty(email)) {
            return;
        }
        // The button stays disabled until the reply, so a second tap can't send twice; only the
        // error path turns it back on.
        sendButton.setEnabled(false);
        send(email, message, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject returnObject) {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(JSONObject errorObject) {
                sendButton.setEnabled(true);
                // With a fallback of null, optString gives null for a missing key, so the general
                // text is used in that case as well.
                String error = errorObject == null ? null : errorObject.optString("message", null);
                Toast.makeText(FeedbackQuestionActivity.this,
                        TextUtils.isEmpty(error) ? LocaleUtils.getString(R.string.strGetPriceErrorLater) : error,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void send(String email, String message, JallaTorApi.ApiCallback callback) {
        Intent intent = getIntent();
        // The sender name is the account's first name, or the email when the name is empty.
        String name = AccountManager.getAccountFirstName();
        JallaTorApi.getsInstance().submitFeedback(TextUtils.isEmpty(name) ? email : name, email, message,
                intent.getStringExtra("subject"), intent.getStringExtra("priority"),
                intent.getStringExtra("current_order_id"), "android", null, intent.getStringExtra("tag"),
                null, callback);
    }
}

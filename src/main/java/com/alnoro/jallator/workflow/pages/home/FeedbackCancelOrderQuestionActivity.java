package com.alnoro.jallator.workflow.pages.home;

import com.alnoro.jallator.utilities.networking.JallaTorApi;

/**
 * Cancellation questionnaire for the order in the "orderId" extra: the message is the reason,
 * and sending it asks the server to cancel the order.
 */
public class FeedbackCancelOrderQuestionActivity extends FeedbackQuestionActivity {

    @Override
    protected void send(String email, String message, JallaTorApi.ApiCallback callback) {
        JallaTorApi.getsInstance().cancelOrder(getIntent().getStringExtra("orderId"), message, null, callback);
    }
}

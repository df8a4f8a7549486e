/*
 * Tests the contact-us question list and the FeedbackQuestionActivity form against a BackendServer
 * that SignedInBackend starts with a signed-in account before each test and stops after it. write
 * builds the form from a given intent, fills its e-mail and message fields and presses send. The
 * tests then wait for the form to finish and read the JSON bodies the server recorded for
 * "site.create_feedback". The cases cover an app-problem question's subject and priority, the
 * question list after the screen is rebuilt, and an order problem whose whitespace-only message is
 * held back until real text is typed.
 */
package com.alnoro.jallator.workflow.pages.home;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.alnoro.jallator.tools.OrderNavigator;
import com.alnoro.jallator.workflow.pages.rewards.SignedInBackend;
import com.google.gson.JsonObject;
import com.zalrolix.fpfr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.BackendServer;

/** The contact-us questions and the feedback form they open, sent to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = SignedInBackend.start("ann@example.com");
    }

    @After
    public void tearDown() throws Exception {
        SignedInBackend.stop(backend);
    }

    /**
     * setup() takes the form through create, start and resume, so its fields exist before they are
     * filled. The form is returned right after the click without waiting, so each caller decides
     * whether it should finish.
     */
    private static FeedbackQuestionActivity write(Intent intent, String email, String message) {
        FeedbackQuestionActivity form = Robolectric.buildActivity(FeedbackQuestionActivity.class, intent).setup().get();
        form.emailEdit.setText(email);
        form.messageEdit.setText(message);
        form.sendButton.performClick();
        return form;
    }

    @Test
    public void anAppProblemPickedOnContactUsIsSentAsAnUrgentTicket() throws Exception {
        FeedbackQuestionTempActivity contactUs = Robolectric.buildActivity(FeedbackQuestionTempActivity.class).setup().get();
        ViewGroup options = contactUs.findViewById(R.id.contactUsQuestionContainer);
        options.getChildAt(6).performClick(); // item, divider, item...: the fourth option
        // Picking a question only records the start of the form, and the test builds the form
        // itself from that intent.
        Intent intent = shadowOf(contactUs).getNextStartedActivity();
        assertEquals(FeedbackQuestionActivity.class.getName(), intent.getComponent().getClassName());

        FeedbackQuestionActivity form = write(intent, "ann@example.com", "The app closes when I pick photos.");
        // Sending is asynchronous: the form finishing marks the end of the request, and only then
        // is the recorded report read.
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // get(0) expects this to be the first feedback the server recorded in this test.
        JsonObject ticket = backend.reports("site.create_feedback").get(0);
        assertEquals("App Problem", ticket.get("subject").getAsString());
        assertEquals("Urgent", ticket.get("priority").getAsString());
        assertEquals("The app closes when I pick photos.", ticket.get("desc").getAsString());
    }

    @Test
    public void contactUsTurnedSidewaysStillOpensTheFormOfAQuestion() {
        ActivityController<FeedbackQuestionTempActivity> screen = Robolectric.buildActivity(FeedbackQuestionTempActivity.class).setup();
        // recreate destroys the activity and builds a new instance, so every later lookup goes
        // through screen.get() rather than a reference taken before.
        screen.recreate(); // a rotation builds the screen anew

        ViewGroup options = screen.get().findViewById(R.id.contactUsQuestionContainer);
        options.getChildAt(6).performClick();
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(FeedbackQuestionActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void anOrderProblemCarriesTheOrderAndABlankMessageIsNotSent() throws Exception {
        // A bare Activity only hosts the call; OrderNavigator starts the form for a result, which
        // is why the intent is read with getNextStartedActivityForResult.
        Activity order = Robolectric.buildActivity(Activity.class).setup().get();
        OrderNavigator.getInstance().openFeedbackQuestion(order, "1234", false);
        Intent intent = shadowOf(order).getNextStartedActivityForResult().intent;

        FeedbackQuestionActivity form = write(intent, "ann@example.com", "  ");
        // A message of spaces alone counts as blank: the form stays open and send stays enabled,
        // so the user can correct it and retry.
        assertFalse(form.isFinishing());
        assertTrue(form.sendButton.isEnabled());

        form.messageEdit.setText("Two prints are missing.");
        form.sendButton.performClick();
        waitFor(form::isFinishing);
        // Exactly one report proves that the blank attempt sent nothing and only the second press
        // reached the server.
        assertEquals(1, backend.reports("site.create_feedback").size());
        assertEquals("1234", backend.reports("site.create_feedback").get(0).get("orderID").getAsString());
        assertEquals("Order Problem", backend.reports("site.create_feedback").get(0).get("subject").getAsString());
    }
}

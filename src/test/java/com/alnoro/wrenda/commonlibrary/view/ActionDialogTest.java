/*
 * Drives the debug dialog's server switch and the Logger's screen log under Robolectric, checking
 * both the callbacks heard and the state left behind. Both tests touch process-wide state: the
 * server choice stored through ServerConfig and AppConfig, and Logger's static screen log. That is
 * why one test restores the live server afterwards and the other clears the log at its start and
 * end.
 */
package com.alnoro.wrenda.commonlibrary.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alnoro.wrenda.commonlibrary.CommonTestApp;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.ServerConfig;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The debug menu's server switch, and the on-screen debug log it sits beside. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonTestApp.class)
public class ActionDialogTest {

    /**
     * Runs after each test so a stored CUSTOM server does not leak into later tests that read the
     * server setting.
     */
    @After
    public void backToLive() {
        ServerConfig.saveServer(ServerKind.LIVE, null);
    }

    @Test
    public void aCustomServerIsStoredAppliedAndReported() {
        final List<String> heard = new ArrayList<>();
        // A dynamic proxy records every listener call as name, first argument and second argument,
        // so any method the dialog calls shows up without a full listener class.
        ActionDialog.ActionListener listener = (ActionDialog.ActionListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ActionDialog.ActionListener.class},
                (proxy, method, args) -> {
                    heard.add(method.getName() + (args == null ? "" : ":" + args[0] + ":" + args[1]));
                    return null;
                });
        ActionDialog dialog = new ActionDialog(Robolectric.buildActivity(Activity.class).get());
        dialog.setListener(listener);

        // An empty custom URL is ignored, with no callback at all.
        dialog.switchServer(ServerKind.CUSTOM, "");
        assertTrue("no URL, no switch", heard.isEmpty());

        dialog.switchServer(ServerKind.CUSTOM, "http://127.0.0.1:8080");
        assertEquals("onServerSwitch:CUSTOM:http://127.0.0.1:8080", heard.get(0));
        assertEquals(ServerKind.CUSTOM, AppConfig.getServerKind());
        assertEquals("http://127.0.0.1:8080", AppConfig.getServerUrl());

        // Clearing the in-memory kind still reads back CUSTOM, so getServerKind falls back to the
        // stored choice.
        AppConfig.setServerKind(null);
        assertEquals("the setting outlives the process state", ServerKind.CUSTOM, AppConfig.getServerKind());
    }

    @Test
    public void theScreenLogKeepsUserActionsAndWarnsItsObservers() {
        // The log is static, so it is cleared before counting the changes this test makes.
        Logger.clearScreenLog();
        final int[] changes = {0};
        Logger.addScreenLogObserver(() -> changes[0]++);
        // With the screen log disabled, d is dropped but s is still kept as tag, colon, message
        // and newline, and only that entry notifies the observer.
        Logger.screenLogEnabled = false;
        Logger.d("Cart", "not shown");
        Logger.s("Action", "Login");
        assertEquals("Action: Login\n", Logger.getScreenLog());
        assertEquals(1, changes[0]);

        Logger.screenLogEnabled = true;
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 3000; i++)
            big.append("0123456789");
        // Thirty thousand characters exceed the cap, so the log is trimmed to exactly 20000.
        Logger.i("Big", big.toString());
        assertEquals("old lines give way past the limit", 20000, Logger.getScreenLog().length());
        Logger.screenLogEnabled = false;
        Logger.clearScreenLog();
        assertEquals("", Logger.getScreenLog());
    }
}

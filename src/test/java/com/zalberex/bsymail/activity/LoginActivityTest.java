/*
 * Drives LoginActivity under Robolectric against the stub mail server: a test types an address and
 * password, clicks the login button, then checks field errors, alert dialogs, stored preferences
 * and which activity was started. The server is restarted before every test, so mailboxes and
 * issued keys start fresh, and stopped once after the class. Tests that wait for network work poll
 * with StubServer.idleUntil, which idles the main looper so results posted by background requests
 * are delivered.
 */
package com.zalberex.bsymail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;

import com.zalberex.bsymail.R;
import com.zalberex.bsymail.StubServer;
import com.zalberex.bsymail.common.Preference;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Runs before each test, so a key issued in an earlier test is not known to the server
     * afterwards.
     */
    @Before
    public void server() throws Exception {
        StubServer.restart();
    }

    @AfterClass
    public static void stop() {
        StubServer.stop();
    }

    /**
     * Builds a new LoginActivity through setup, fills both fields and clicks login. It returns at
     * once, so a request started by the click may still be running and callers wait for it
     * themselves.
     */
    private LoginActivity type(String mail, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editMail)).setText(mail);
        ((EditText) login.findViewById(R.id.editPwd)).setText(password);
        ((Button) login.findViewById(R.id.loginBtn)).performClick();
        return login;
    }

    @Test
    public void emptyFieldShowsError() {
        LoginActivity login = type("", "");
        // With both fields empty, the error lands on the mail field and equals the
        // value_null_check string.
        assertEquals(login.getString(R.string.value_null_check), ((EditText) login.findViewById(R.id.editMail)).getError());
    }

    @Test
    public void aBadAddressIsRefusedBeforeAnyRequest() {
        LoginActivity login = type("amy.chen", "amy12345");
        assertEquals(login.getString(R.string.email_check), ((EditText) login.findViewById(R.id.editMail)).getError());
        // The address lacks a domain, so it is refused on the device: the email_check error is set
        // and queueProcess is still empty right after the click.
        assertTrue(login.queueProcess.isEmpty());
    }

    @Test
    public void aWrongPasswordShowsTheServersReason() throws Exception {
        final LoginActivity login = type("amy.chen@mail.example", "wrong");
        // ProgressDialog is excluded so that a progress dialog shown while the request runs is not
        // taken for the answer's alert.
        StubServer.idleUntil(() -> login.queueProcess.isEmpty() && ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals("帳號或密碼錯誤", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A failed login leaves ServerKey empty and the form open.
        assertEquals("", Preference.getInfo(login, "ServerKey"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void theDomainPicksTheServer() throws Exception {
        // Each row holds an address, its password and the baseurl value its domain must select;
        // for example, an address at corp-one.example must store "bestyield".
        String[][] cases = {{"ben.lin@corp-one.example", "ben12345", "bestyield"},
                {"carol.wu@division-b.example", "carol123", "nb"}, {"amy.chen@mail.example", "amy12345", "eip"}};
        for (String[] c : cases) {
            final LoginActivity login = type(c[0], c[1]);
            // baseurl is read before any idling, so it must already be stored when the click
            // returns, not when the answer arrives.
            assertEquals(c[2], Preference.getInfo(login, "baseurl"));
            StubServer.idleUntil(login::isFinishing);
            // Clearing the login info between cases keeps the next LoginActivity from finding the
            // previous key and skipping the form, as aStoredKeySkipsTheForm shows it would.
            Preference.deleteLoginInfo(login);
        }
    }

    @Test
    public void aStoredKeySkipsTheForm() {
        // The key is seeded before the activity is built; setup alone, with no waiting, must be
        // enough for the screen to finish and start MainActivity.
        Preference.setInfo(RuntimeEnvironment.getApplication(), "ServerKey", "stored");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        assertNotNull(StubServer.started(login, MainActivity.class));
    }

    @Test
    public void loginSavesKeyAndOpensMain() throws Exception {
        final LoginActivity login = type("amy.chen@mail.example", "amy12345");
        // ServerKey stays empty until the login answer is handled, so the test polls until it is
        // set.
        StubServer.idleUntil(() -> !Preference.getInfo(login, "ServerKey").equals(""));
        assertEquals("amy.chen@mail.example", Preference.getInfo(login, "Email"));
        assertNotNull(StubServer.started(login, MainActivity.class));
        assertTrue(login.isFinishing());
        // The password reaches no log line.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Each captured log message is checked for the password text.
            assertFalse(item.msg.contains("amy12345"));
        }
    }
}

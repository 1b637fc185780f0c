package com.zalberex.bsymail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void server() throws Exception {
        StubServer.restart();
    }

    @AfterClass
    public static void stop() {
        StubServer.stop();
    }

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
        assertEquals(login.getString(R.string.value_null_check), ((EditText) login.findViewById(R.id.editMail)).getError());
    }

    @Test
    public void loginSavesKeyAndOpensMain() throws Exception {
        final LoginActivity login = type("amy.chen@mail.example", "amy12345");
        StubServer.idleUntil(() -> !Preference.getInfo(login, "ServerKey").equals(""));
        assertEquals("amy.chen@mail.example", Preference.getInfo(login, "Email"));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}

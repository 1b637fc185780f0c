package com.zalberex.bsymail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalberex.bsymail.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens LoginActivity under Robolectric against the running stub server and prints
 * the screen's texts; with -Demail= and -Dpassword= it logs in and prints the main screen.
 * Run it with: mvn -B test -Dtest=StartApp [-Demail=... -Dpassword=...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            if (!shown.equals("[null]")) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown.replace("\n", " / "));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView(), "");
    }

    @Test
    public void start() throws Exception {
        String email = System.getProperty("email");
        if (email == null) {
            show(Robolectric.buildActivity(LoginActivity.class).setup().get());
        } else {
            show(StubServer.openMain(email, System.getProperty("password", "")).get());
        }
    }
}

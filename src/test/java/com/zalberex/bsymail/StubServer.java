package com.zalberex.bsymail;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Starts stubs/mail_server.py on port 8089 with fresh mailboxes, and helps a test wait for the
 * app's background requests as a device's main thread would.
 */
public final class StubServer {

    public static final String BASE = "http://localhost:8089";
    private static Process process;

    private StubServer() {
    }

    public static synchronized void restart(String... options) throws Exception {
        stop();
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/mail_server.py", "--port", "8089"));
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command).directory(new File(System.getProperty("user.dir")))
                .redirectErrorStream(true).start();
        // The server prints one line once it listens.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException ignored) {
            }
            process = null;
        }
    }

    /**
     * Idles the main looper until the condition holds (background requests finish on their own
     * threads and post their results to it); fails after ten seconds.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }

    /**
     * A direct request to the stub server, as another client would make it: the answer's body.
     */
    public static String call(String method, String path, String key, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE + path).openConnection();
        conn.setRequestMethod(method);
        if (key != null) {
            conn.setRequestProperty("Server-Key", key);
        }
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = conn.getResponseCode();
        if (code == 204) {
            return "";
        }
        try (Scanner s = new Scanner(code < 400 ? conn.getInputStream() : conn.getErrorStream(), "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    /**
     * Logs in through LoginActivity as a user would and opens the MainActivity it starts, with
     * its first requests answered.
     */
    public static org.robolectric.android.controller.ActivityController<com.zalberex.bsymail.activity.MainActivity>
            openMain(String email, String password) throws Exception {
        final com.zalberex.bsymail.activity.LoginActivity login = org.robolectric.Robolectric
                .buildActivity(com.zalberex.bsymail.activity.LoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.editMail)).setText(email);
        ((android.widget.EditText) login.findViewById(R.id.editPwd)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        idleUntil(() -> login.isFinishing());
        org.robolectric.android.controller.ActivityController<com.zalberex.bsymail.activity.MainActivity> main =
                org.robolectric.Robolectric.buildActivity(com.zalberex.bsymail.activity.MainActivity.class,
                        started(login, com.zalberex.bsymail.activity.MainActivity.class)).setup();
        final android.widget.ListView folders = main.get().findViewById(R.id.listFolders);
        final android.widget.ListView mails = main.get().findViewById(R.id.listMail);
        idleUntil(() -> folders.getCount() > 0 && mails.getCount() > 0 && main.get().queueProcess.isEmpty());
        return main;
    }

    /**
     * The newest intent the context started for the given activity, or null.
     */
    public static android.content.Intent started(android.content.Context context, Class<?> activity) {
        android.content.Intent found = null;
        android.content.Intent next;
        while ((next = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                found = next;
            }
        }
        return found;
    }

    public static String key(String email, String password) throws Exception {
        String answer = call("GET", "/mobile/in?userName=" + email + "&password=" + password, null, null);
        return new org.json.JSONObject(answer).getString("result");
    }
}

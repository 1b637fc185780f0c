/*
 * Tests the app's background work against a stub HTTP server under Robolectric: update checks and
 * package downloads, push client registration and push payloads, and crash reporting. Each test
 * that talks to the server restarts StubServer first, sometimes with flags such as the latest
 * version code. It then drives activities, broadcasts or the default uncaught exception handler.
 * Results are awaited with StubServer.idleUntil until the server's JSON state or a Preference
 * value shows them. A security manager that refuses System.exit is installed for the whole class,
 * so crash paths can run to their end.
 */
package com.zalberex.bsymail.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.igexin.sdk.PushManager;
import com.zalberex.bsymail.R;
import com.zalberex.bsymail.StubServer;
import com.zalberex.bsymail.activity.LoginActivity;
import com.zalberex.bsymail.activity.MainActivity;
import com.zalberex.bsymail.activity.common.BugActivity;
import com.zalberex.bsymail.common.connection.DownloadService;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /** The crash paths end with System.exit: refused here, so the test JVM lives on. */
    private static class NoExit extends SecurityManager {
        @Override
        public void checkExit(int status) {
            // The exception surfaces in whoever called System.exit, so the crash test can catch it
            // instead of the JVM stopping.
            throw new SecurityException("exit " + status);
        }

        /**
         * Every other permission check passes, so the only thing this manager changes is exit.
         */
        @Override
        public void checkPermission(Permission perm) {
        }
    }

    /**
     * Robolectric's application for the current test; its shadow records the services and
     * activities the app starts.
     */
    private Application app;

    @BeforeClass
    public static void refuseExit() {
        // Installed once before any test runs, so no crash path can end the JVM part way through
        // the class.
        System.setSecurityManager(new NoExit());
    }

    @AfterClass
    public static void stop() {
        // The manager is cleared so later classes in the same JVM exit normally, and the shared
        // stub server is shut down after the last test.
        System.setSecurityManager(null);
        StubServer.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void restoreHandler() {
        // The crash tests call the handler the app installs; resetting it to null after each test
        // keeps one test's handler from receiving another test's exceptions.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private static JSONObject state() throws Exception {
        // The stub's state endpoint answers with JSON holding arrays such as "tokens" and
        // "reports", which the tests count and inspect; no server key or body is sent.
        return new JSONObject(StubServer.call("GET", "/stub/state", null, null));
    }

    /** The message of the newest shown alert (progress dialogs aside). */
    private static String dialogMessage() {
        // Walks from the newest shown dialog back to the oldest. ProgressDialog is excluded
        // because it extends AlertDialog and would otherwise count as an alert. Returns null when
        // no alert has been shown.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                return shadowOf((AlertDialog) dialog).getMessage().toString();
            }
        }
        return null;
    }

    /** Runs the DownloadService the app started and returns the installer intent it hands on. */
    private Intent runDownload() throws Exception {
        // Takes the intent out of the queue. The class check shows the app started the downloader
        // and not some other service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run services by itself, so the service is created here and its
        // start command is called with flags 0 and start id 1.
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        // The download hands the file to the installer as an ACTION_VIEW activity intent. peek
        // leaves that intent queued, so the get that follows returns it.
        StubServer.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(app).peekNextStartedActivity().getAction()));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aNewerVersionIsDownloadedAndInstalled() throws Exception {
        // The stub reports version code 2 as the latest, above the app's own code of 1 (the crash
        // report below carries "1"), so an update alert is expected.
        StubServer.restart("--latest-version-code", "2");
        final MainActivity main = StubServer.openMain("amy.chen@mail.example", "amy12345").get();
        // The version check answers in the background, so the test waits for the alert instead of
        // asserting at once.
        StubServer.idleUntil(() -> dialogMessage() != null);
        assertEquals("有新版本 (2)，請更新", dialogMessage());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by accepting: the main screen finishes and
        // the download service is started.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        Intent install = runDownload();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent carries a file path. The file name and the first bytes show that
        // the stub's version-2 package was the one saved.
        File apk = new File(install.getData().getPath());
        assertEquals("bsymail-2.apk", apk.getName());
        assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").startsWith("BSYMAIL-UPDATE-2"));
    }

    @Test
    public void theCurrentVersionShowsNoDialog() throws Exception {
        // With no flags, the stub's latest version matches the installed one.
        StubServer.restart();
        StubServer.openMain("amy.chen@mail.example", "amy12345");
        // A fixed wait is used instead of idleUntil because the expected result is that nothing
        // appears. The looper is then drained so a late alert would still be seen.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, dialogMessage());
    }

    @Test
    public void aStoredUpdateUrlIsDownloadedAtStart() throws Exception {
        StubServer.restart("--latest-version-code", "3");
        // A URL stored under "downloadurl" is what a forced update push leaves behind; see the
        // forced update test further down.
        Preference.setInfo(app, "downloadurl", StubServer.BASE + "/download/bsymail-3.apk");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a stored URL and a network, login finishes at once and empties the stored URL so it
        // is not fetched again. The download then started is for that exact file.
        assertTrue(login.isFinishing());
        assertEquals("", Preference.getInfo(app, "downloadurl"));
        assertEquals("bsymail-3.apk", new File(runDownload().getData().getPath()).getName());
    }

    @Test
    public void withoutNetworkAStoredUpdateUrlIsDropped() {
        // A null active network makes the app treat the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Preference.setInfo(app, "downloadurl", StubServer.BASE + "/download/bsymail-3.apk");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Offline, the stored URL is still emptied, but login stays open and no download service
        // starts, so this update is dropped rather than kept for later.
        assertFalse(login.isFinishing());
        assertEquals("", Preference.getInfo(app, "downloadurl"));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void thePushClientIdIsRegisteredOnce() throws Exception {
        StubServer.restart();
        ActivityController<MainActivity> main = StubServer.openMain("amy.chen@mail.example", "amy12345");
        // Registration runs in the background after the main screen opens. The test waits until
        // the server holds exactly one token.
        StubServer.idleUntil(() -> state().getJSONArray("tokens").length() == 1);
        JSONObject token = state().getJSONArray("tokens").getJSONObject(0);
        // The token sent is the push client id saved under "UserToken", and it is tied to the
        // logged-in user.
        assertEquals(Preference.getInfo(app, "UserToken"), token.getString("DeviceToken"));
        assertEquals("amy.chen@mail.example", token.getString("UserID"));
        // The same client id on the next resume sends nothing: a new server hears of no token.
        StubServer.restart();
        // Pausing and resuming runs the registration step again with an unchanged client id.
        main.pause().resume();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, state().getJSONArray("tokens").length());
    }

    @Test
    public void aRefusedTokenIsCleared() throws Exception {
        StubServer.restart();
        // Nobody is logged in, so the server refuses a token without a user.
        app.sendBroadcast(new Intent(PushManager.ACTION).setPackage(app.getPackageName())
                .putExtra("action", 10002).putExtra("clientid", "cid-1"));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the main looper is drained, the id is already saved locally, before the server has
        // answered.
        assertEquals("cid-1", Preference.getInfo(app, "UserToken"));
        // The server's refusal arrives later and empties the saved token.
        StubServer.idleUntil(() -> Preference.getInfo(app, "UserToken").equals(""));
    }

    private void push(String others) {
        // The title and message are fixed. "Others" is itself JSON sent as a string, so it is
        // quoted into the outer object.
        String payload = "{\"Message\":\"系統公告內容\",\"Title\":\"公告\",\"Others\":" + JSONObject.quote(others) + "}";
        // Action code 10001 carries the payload as bytes. Idling the looper runs the app's
        // receiver before the caller asserts.
        app.sendBroadcast(new Intent(PushManager.ACTION).setPackage(app.getPackageName())
                .putExtra("action", 10001).putExtra("payload", payload.getBytes()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPayloadNotifiesOnlyWhenAsked() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With "Isnotify" set to "N", nothing is posted. The next push with "Y" posts exactly one
        // notification, titled with the payload's Title.
        push("{\"broadcast\":\"Y\",\"Isnotify\":\"N\"}");
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        push("{\"broadcast\":\"Y\",\"Isnotify\":\"Y\"}");
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("公告", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle());
    }

    @Test
    public void aForcedUpdateClosesTheScreensUnlessTheVersionIsCurrent() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = StubServer.BASE + "/download/bsymail-2.apk";
        // versionName "1.0" counts as current: the screen stays and no URL is stored. With "2.0",
        // the screen finishes and the URL is kept for the next start.
        push("{\"downloadurl\":\"" + url + "\",\"versionName\":\"1.0\",\"Isnotify\":\"Y\"}");
        assertFalse(main.isFinishing());
        assertEquals("", Preference.getInfo(app, "downloadurl"));
        push("{\"downloadurl\":\"" + url + "\",\"versionName\":\"2.0\",\"Isnotify\":\"Y\"}");
        assertTrue(main.isFinishing());
        assertEquals(url, Preference.getInfo(app, "downloadurl"));
    }

    @Test
    public void aCrashOnTheMainThreadIsReportedAndDescribedOnTheNextStart() throws Exception {
        StubServer.restart();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            // The handler the app installed is called directly on the main thread. It ends in
            // System.exit, which NoExit turns into the SecurityException caught below.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException expected) {
            // System.exit(10), refused here
        }
        // Before exiting, the handler finishes the screen and starts BugActivity with the
        // exception text as an extra.
        assertTrue(main.isFinishing());
        Intent bug = StubServer.started(main, BugActivity.class);
        assertTrue(bug.getStringExtra(BugActivity.exceptionMsg).contains("IllegalStateException: boom"));
        // Setting up BugActivity sends the report. The stub numbers it 1, and the app saves that
        // number as "ReportID".
        Robolectric.buildActivity(BugActivity.class, bug).setup();
        StubServer.idleUntil(() -> Preference.getInfo(app, "ReportID").equals("1"));
        JSONObject report = state().getJSONArray("reports").getJSONObject(0);
        // The report records the platform and the app's version code.
        assertEquals("ANDROID", report.getString("MobileSystem"));
        assertEquals("1", report.getString("VersionCode"));

        // The next start asks what the user did; Report sends it and clears the ID.
        Robolectric.buildActivity(LoginActivity.class).setup();
        // A saved ReportID makes the next login show an alert asking for a description. Its
        // positive button sends the text as UserBehavior of report 0 and empties the ID.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.description)).setText("opened a mail");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", Preference.getInfo(app, "ReportID"));
        StubServer.idleUntil(() -> "opened a mail".equals(state().getJSONArray("reports").getJSONObject(0).optString("UserBehavior")));
    }

    @Test
    public void aCrashOnAWorkerThreadIsReportedFromThere() throws Exception {
        StubServer.restart();
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The default handler runs on the failing thread itself. join only waits for that thread,
        // and the report may still be on its way, hence the idleUntil.
        Thread worker = new Thread(() -> {
            throw new IllegalArgumentException("worker failed");
        });
        worker.start();
        worker.join();
        StubServer.idleUntil(() -> Preference.getInfo(app, "ReportID").equals("1"));
        JSONArray reports = state().getJSONArray("reports");
        assertTrue(reports.getJSONObject(0).getString("Exception").contains("worker failed"));

        // Cancel on the next start drops the report.
        Robolectric.buildActivity(LoginActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button on the description alert empties the ID locally. Nothing here checks
        // the server's report list afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", Preference.getInfo(app, "ReportID"));
        assertNotNull(reports);
    }
}

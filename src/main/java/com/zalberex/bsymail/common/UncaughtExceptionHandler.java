/*
 * Handles an uncaught exception using the given Activity as its Context. The crashing thread's
 * toString decides the path. A thread named like "Thread-3" gives "Thread[Thread-3,5,main]", where
 * "[Thread" is found at index 6. For such threads, a new thread posts the stack trace with OS and
 * app versions, stores the returned "ID" as "ReportID" and kills the process. Any other thread,
 * such as "Thread[main,5,main]" where the search finds nothing, has its trace handed to
 * BugActivity before the process is killed.
 */
package com.zalberex.bsymail.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.zalberex.bsymail.MailApp;
import com.zalberex.bsymail.activity.common.BugActivity;
import com.zalberex.bsymail.common.connection.DoPost;
import com.zalberex.bsymail.common.enumerate.Api;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

/**
 * 当程序中有未被捕获的异常，系统将会自动调用#uncaughtException方法
 * thread为出现未捕获异常的线程，ex为未捕获的异常，有了这个ex，我们就可以得到异常信息。
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Serves as the Context for version lookup, the crash post, the preferences write and starting
     * BugActivity.
     */
    private Activity acty;

    public UncaughtExceptionHandler(Activity ac) {
        acty = ac;
    }

    @Override
    public void uncaughtException(Thread thread, final Throwable ex) {
        if (thread.toString().indexOf("[Thread") > 0) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // The new thread gets its own Looper here; Looper.loop below is reached only
                    // when the post returns null, and it blocks there.
                    Looper.prepare();
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    ex.printStackTrace(pw);
                    try {
                        JSONObject jObject = new JSONObject();
                        jObject.put("Exception", sw.toString());
                        jObject.put("MobileSystem", "ANDROID");
                        jObject.put("MobileOS", Build.VERSION.RELEASE);
                        jObject.put("VersionCode", MailApp.getVersion(acty, "code"));
                        jObject.put("VersionName", MailApp.getVersion(acty, "name"));
                        // The post to Api.caughtException runs synchronously on this new thread,
                        // not on the thread that crashed.
                        String reply = DoPost.Connection("IHOME", Api.caughtException, jObject.toString(), "POST", acty);
                        if (reply != null) {
                            JSONObject json = new JSONObject(reply);
                            // setInfo commits synchronously, so the report id is on disk before
                            // the process is killed.
                            Preference.setInfo(acty, "ReportID", json.getString("ID"));
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(1);
                        }
                        Looper.loop();
                    } catch (Exception e) {
                        // Any failure in building the JSON, posting or parsing the reply is
                        // swallowed, and this thread then ends without killing the process.
                        e.getStackTrace();
                    }

                }
            }.start();

        } else {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            // The trace goes to BugActivity as "exceptionMsg"; the activity is then finished, and
            // the process is killed and exits with status 10.
            Intent intent = new Intent(acty, BugActivity.class);
            intent.putExtra("exceptionMsg", sw.toString());
            acty.startActivity(intent);
            acty.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}

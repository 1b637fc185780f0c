/*
 * Provides app-wide helpers and a lifecycle hook that runs as each activity starts. The hook shows
 * a pending error-report dialog while the "ReportID" preference is non-empty, counts started
 * activities and asks for storage permission on Android M and later. The remaining methods are
 * mostly stateless utilities for activities: dialogs, network and input checks, keyboard control,
 * version lookup, image storage, bitmap cropping, JSON building and date or size formatting. The
 * error-report dialog sends its data through Async with this object as the callback.
 */
package com.zalberex.bsymail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zalberex.bsymail.activity.LoginActivity;
import com.zalberex.bsymail.common.Preference;
import com.zalberex.bsymail.common.connection.Async;
import com.zalberex.bsymail.common.connection.DownloadService;
import com.zalberex.bsymail.common.enumerate.Api;
import com.zalberex.bsymail.common.enumerate.Tag;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MailApp extends Application implements Async.ApiCallback {
    private int count;
    /**
     * Number of activities currently started: it goes up in onActivityStarted and down in
     * onActivityStopped, so zero means none is visible.
     */
    private int appCount = 0;
    private String permissions[];
    public String scanInput;
    public static final String IMAGE_DIRECTORY_NAME = "TourShop";
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Accepts 6 to 12 ASCII letters and digits that include at least one letter and one digit:
     * "abc123" matches, while "abcdef" and "abc12" do not.
     */
    private static final Pattern LETTER_DIGIT = Pattern.compile("^(?=.*[a-zA-Z]+)(?=.*\\d+)[a-zA-Z0-9]{6,12}$");

    public int getAppCount() {
        return appCount;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(final Activity activity) {
                //show Exception Log
                if (!Preference.getInfo(activity, "ReportID").equals("")) {
                    // The dialog clears "ReportID" on either button, so it stops appearing once
                    // the user answers it.
                    errorReport(activity, Preference.getInfo(activity, "ReportID"));
                }

                // Counted before the permission check so that the early return below cannot skip
                // the increment.
                appCount++;
                if (permissions == null) {
                    permissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                            //沒權限
                            activity.requestPermissions(permissions, 100);
                            // One request covers the whole array, so the loop stops at the first
                            // permission that is not granted.
                            return;
                        }
                    }
                    //有權限
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                appCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public void handleData(Object input, Api path) {
    }

    /**
     * 判斷是否有網路連線
     */
    public Boolean checkNetwork(Activity acty, String msg) {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return true;
        } else {
            if (msg != null) {
                commonDialog(acty, msg, Tag.Warning, null);
            }
            return false;
        }
    }

    /**
     * 公版提示視窗
     */
    public static void commonDialog(final Activity acty, final String msg, final Tag tag, final String json) {
        if (!acty.isFinishing()) {
            acty.runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(acty).setMessage(msg).setCancelable(false).
                            setPositiveButton(acty.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (tag) {
                                        case Logout:
                                            String userName = Preference.getInfo(acty, "Email");
                                            Preference.deleteLoginInfo(acty);
                                            Preference.setInfo(acty, "Email", userName);
                                            acty.startActivity(new Intent(acty, LoginActivity.class));
                                            acty.finish();
                                            break;
                                        case Version:
                                            Intent intent = new Intent(acty, DownloadService.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("URL", json);
                                            intent.putExtras(bundle);
                                            acty.startService(intent);
                                            acty.finish();
                                            break;
                                    }
                                }
                            }).show();
                }
            });
        }
    }

    /**
     * Shows a dialog where the user describes what they were doing; "Report" sends that text with
     * ReportID to the ErrorReport API.
     */
    public void errorReport(final Activity acty, final String ReportID) {
        View view = LayoutInflater.from(acty).inflate(R.layout.exception, null);
        final EditText description = view.findViewById(R.id.description);
        new AlertDialog.Builder(acty).setTitle(acty.getString(R.string.log_title)).setView(view).setCancelable(false).
                setPositiveButton(acty.getString(R.string.report), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("ReportID", ReportID);
                            json.put("UserBehavior", description.getText().toString());
                            new Async(MailApp.this, acty).setPath(Api.ErrorReport).setData(json.toString()).execute();
                            // Cleared only after execute is called, so an exception while building
                            // the JSON leaves the report pending for the next activity start.
                            Preference.setInfo(acty, "ReportID", "");
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }).setNegativeButton(acty.getString(R.string.cancelLabel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Preference.setInfo(acty, "ReportID", "");
                dialog.cancel();
            }
        }).show();
    }

    /**
     * 隱藏軟鍵盤
     */
    public void hidekeyboard(Activity acty) {
        // Without a focused view there is no window token to pass, so nothing is done.
        if (acty.getCurrentFocus() != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(acty.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 顯示軟鍵盤
     */
    public void showkeyboard(Activity acty) {
        if (acty.getCurrentFocus() != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Toggles rather than forces the keyboard, so calling this while it is already shown
            // can hide it.
            manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 取得當前app版本號
     */
    public static String getVersion(Activity acty, String content) {
        PackageManager manager = acty.getPackageManager();
        String result = "";
        try {
            PackageInfo info = manager.getPackageInfo(acty.getPackageName(), 0);
            switch (content) {
                case "name":
                    result = "" + info.versionName;
                    break;
                case "code":
                    result = "" + info.versionCode;
                    break;
            }
            return result;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Same lookup as the Activity overload, for callers that only hold a Context.
     */
    public static String getVersion(Context context, String content) {
        PackageManager manager = context.getPackageManager();
        String result = "";
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            switch (content) {
                case "name":
                    result = "" + info.versionName;
                    break;
                case "code":
                    result = "" + info.versionCode;
                    break;
            }
            return result;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * 新增圖片到App的圖片資料夾
     */
    public Uri addImage(ContentResolver resolver, int orientation, int width, int height) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + ".jpg";

        // The folder is created first because the DATA column below points into it.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + IMAGE_DIRECTORY_NAME);
        if (!file.exists()) {
            file.mkdirs();
        }

        ContentValues values = new ContentValues(9);
        values.put(MediaStore.Images.Media.TITLE, imageFileName);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);
        values.put(MediaStore.Images.ImageColumns.DATA, Environment.getExternalStorageDirectory() + File.separator + IMAGE_DIRECTORY_NAME + File.separator + imageFileName);
        values.put(MediaStore.Images.Media.WIDTH, width);
        values.put(MediaStore.Images.Media.HEIGHT, height);
        Uri url = null;
        try {
            url = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Throwable th) {
        }
        return url;
    }

    /**
     * 物件值檢驗
     */
    public boolean checkEditValue(EditText edit, Activity acty) {
        // Whitespace-only input counts as empty; the field is focused, the keyboard is raised and
        // an error is shown.
        if ("".equals(edit.getText().toString().trim())) {
            edit.requestFocus();
            showkeyboard(acty);
            edit.setError(getString(R.string.value_null_check));
            return false;
        } else {
            edit.setError(null);
            return true;
        }
    }

    /**
     * 確認英數混合
     */
    public static boolean isLetterOrDigit(String data) {
        return LETTER_DIGIT.matcher(data).matches();
    }

    /**
     * 自定義ProgressBar
     */
    public ProgressDialog progressBar(Activity acty) {
        ProgressDialog bar = new ProgressDialog(acty);
        bar.setIndeterminate(true);
        bar.setCancelable(false);
        bar.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return bar;
    }

    public void show(ProgressDialog bar) {
        bar.show();
        // Set after show(), so the dialog's own layout, which it builds when first shown, is
        // replaced rather than replacing this one.
        bar.setContentView(R.layout.common_progressbar);
    }

    public void cancel(ProgressDialog bar) {
        bar.cancel();
    }

    /**
     * Takes alternating key and value arguments and adds a pair only when its value is a String;
     * genJson("a", "1", "b", 2) gives {"a":"1"}.
     */
    public String genJson(Object... input) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < input.length; i += 2) {
            try {
                if (input[i + 1] instanceof String)
                    json.put(input[i].toString(), input[i + 1].toString() == null ? JSONObject.NULL : input[i + 1].toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    //取得現在系統語言
    public String getLanguage() {
        // Joins language and country with a hyphen, for example "zh-TW"; a locale without a
        // country gives "zh-".
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    /**
     * Returns null for a null bitmap or a non-positive edge. Only when both sides exceed
     * edgeLength is the bitmap scaled so its shorter side equals edgeLength and then
     * center-cropped; otherwise it is returned unchanged.
     */
    public static Bitmap centerSquareScaleBitmap(Bitmap bitmap, int edgeLength) {
        if (null == bitmap || edgeLength <= 0) {
            return null;
        }

        Bitmap result = bitmap;
        int widthOrg = bitmap.getWidth();
        int heightOrg = bitmap.getHeight();

        if (widthOrg > edgeLength && heightOrg > edgeLength) {

            // For an 800x600 bitmap and edge 300, longerEdge = 300*800/600 = 400, so the scaled
            // size is 400x300.
            int longerEdge = edgeLength * Math.max(widthOrg, heightOrg) / Math.min(widthOrg, heightOrg);
            int scaledWidth = widthOrg > heightOrg ? longerEdge : edgeLength;
            int scaledHeight = widthOrg > heightOrg ? edgeLength : longerEdge;

            Bitmap scaledBitmap;

            try {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            } catch (Exception e) {
                return null;
            }

            // Continuing the example, xTopLeft = (400-300)/2 = 50 and yTopLeft = 0, which keeps
            // the middle 300x300.
            int xTopLeft = (scaledWidth - edgeLength) / 2;
            int yTopLeft = (scaledHeight - edgeLength) / 2;

            try {
                result = Bitmap.createBitmap(scaledBitmap, xTopLeft, yTopLeft, edgeLength, edgeLength);
                scaledBitmap.recycle();
            } catch (Exception e) {
                return null;
            }
        }
        return result;
    }

    /**
     * 檢驗Email格式
     */
    public boolean checkMailFormat(EditText edit, Activity acty) {
        // addLinks returns true when it finds at least one email address anywhere in the text; it
        // also adds link spans to the field's text.
        if (!Linkify.addLinks(edit.getText(), Linkify.EMAIL_ADDRESSES)) {
            edit.requestFocus();
            showkeyboard(acty);
            edit.setError(acty.getString(R.string.email_check));
            return false;
        } else {
            return true;
        }
    }

    public boolean checkMailFormat(EditText edit) {
        return Linkify.addLinks(edit.getText(), Linkify.EMAIL_ADDRESSES);
    }

    /**
     * 日期相減
     */
    public static boolean compareTwoDay(String invoiceDate, String receiveDate) {
        Calendar a = Calendar.getInstance();
        Calendar b = Calendar.getInstance();
        try {
            a.setTime(sdf.parse(invoiceDate));
            b.setTime(sdf.parse(receiveDate));
            a.add(Calendar.MONTH, 3);
            // Calendar.compareTo gives -1 only when a is before b, so equal dates count as within
            // the range.
            if (a.compareTo(b) != -1) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 時間轉換
     */
    public String getTime(long date) {
        Calendar c = Calendar.getInstance();
        Calendar mailC = Calendar.getInstance();
        mailC.setTimeInMillis(date);
        SimpleDateFormat df;
        if (c.get(Calendar.YEAR) == mailC.get(Calendar.YEAR)
                && c.get(Calendar.MONTH) == mailC.get(Calendar.MONTH)
                && c.get(Calendar.DAY_OF_MONTH) == mailC.get(Calendar.DAY_OF_MONTH)) {

            df = new SimpleDateFormat("HH:mm");
        } else if (c.get(Calendar.YEAR) == mailC.get(Calendar.YEAR)) {
            df = new SimpleDateFormat("MM月dd日");
        } else {
            df = new SimpleDateFormat("yyyy/MM/dd");
        }
        return df.format(mailC.getTime());
    }

    public String getDate(long date) {
        Calendar mailC = Calendar.getInstance();
        mailC.setTimeInMillis(date);
        // HH is the 24-hour clock, so morning and afternoon stay apart.
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return df.format(mailC.getTime());
    }

    /**
     * 依檔案大小不同取其單位
     */
    public String calcFileSize(double file_Byte) {
        int fileType = 0;
        while (file_Byte > 1024) {
            file_Byte = file_Byte / 1024;
            fileType++;
        }
        String result;
        switch (fileType) {
            case 1:
                result = String.format("%.2f KB", file_Byte);
                break;
            case 2:
                result = String.format("%.2f MB", file_Byte);
                break;
            case 3:
                result = String.format("%.2f GB", file_Byte);
                break;
            default:
                result = String.format("%.2f Byte", file_Byte);
        }
        return result;
    }
}

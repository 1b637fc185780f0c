/*
 * Sends the app's HTTP requests to one of several backend hosts, chosen from a server label, the
 * stored "baseurl" preference and the R.bool.debug flag, and turns each reply into a result for
 * the caller. Connection sends JSON GET or POST requests through HttpURLConnection, Multipart
 * uploads an attachment file as a multipart POST, and receiveConnection posts to the message host
 * and returns only the status code. Connection and Multipart both fill a map with "code",
 * "showCode" and "msg" and pass it to errorMsg, which shows a dialog for failures and decides
 * whether the caller gets the msg text or null. All network I/O runs on the calling thread, and
 * convertStreamToString reads every reply body.
 */
package com.zalberex.bsymail.common.connection;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.zalberex.bsymail.MailApp;
import com.zalberex.bsymail.R;
import com.zalberex.bsymail.activity.common.BaseActivity;
import com.zalberex.bsymail.common.Preference;
import com.zalberex.bsymail.common.component.CompressImage;
import com.zalberex.bsymail.common.enumerate.Api;
import com.zalberex.bsymail.common.enumerate.Tag;
import com.zalberex.bsymail.model.AttachmentVo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class DoPost {

    /**
     * Returns the reply text when errorMsg accepts the result, and null when it does not or when
     * checkNetwork reports no network, in which case no request is made. For MAIL and LOGIN the
     * data is appended to the URL as a query string. For the other labels the data is sent only as
     * a UTF-8 body, and only when behave is "POST". A label that none of the cases match leaves
     * url null, and the generic catch turns the resulting exception into code 500.
     */
    public static String Connection(String server,Api ApiPath, String data, String behave, Activity acty) {
        MailApp mApp = (MailApp) acty.getApplicationContext();
        String ret = null;
        String androidId = Settings.Secure.getString(acty.getContentResolver(), Settings.Secure.ANDROID_ID);

        if ( mApp.checkNetwork(acty,acty.getString(R.string.net_weak_check)) ) {
            HttpURLConnection conn = null;
            DataOutputStream osw = null;
            URL url = null;
            Map<String, String> JsonMap = new HashMap<String, String>();
            // A null data becomes "", so a query URL built from it ends in a bare "?".
            String outputData = (data == null)?"":data;
            try {
                switch (server) {
                    case "MAIL":
                        // Only two preference values get their own host. Any other value,
                        // including "eip" and an unset preference, takes the default branch, which
                        // picks the debug or release URL by R.bool.debug.
                        switch (Preference.getInfo(acty,"baseurl")) {
                            case "bestyield":
                                url = new URL(acty.getString(R.string.api_mail_cn) + ApiPath + "?" + outputData);
                                break;
                            case "nb":
                                url = new URL(acty.getString(R.string.api_mail_nb) + ApiPath + "?" + outputData);
                                break;
                            case "eip":
                            default:
                                url = new URL(((acty.getResources().getBoolean(R.bool.debug)) ? acty.getString(
                                        R.string.api_mail_debug) : acty.getString(R.string.api_mail)) + ApiPath + "?"
                                        + outputData);
                                break;
                        }
                        break;
                    case "MAIL_DATA":
                        switch (Preference.getInfo(acty,"baseurl")) {
                            case "bestyield":
                                url = new URL(acty.getString(R.string.api_mail_cn) + ApiPath);
                                break;
                            case "nb":
                                url = new URL(acty.getString(R.string.api_mail_nb) + ApiPath);
                                break;
                            case "eip":
                            default:
                                url = new URL(((acty.getResources().getBoolean(R.bool.debug)) ? acty.getString(
                                        R.string.api_mail_debug) : acty.getString(R.string.api_mail)) + ApiPath);
                                break;
                        }
                        break;
                    case "IHOME":
                        url = new URL(((acty.getResources().getBoolean(R.bool.debug)) ? acty.getString(
                                R.string.api_ihome_debug) : acty.getString(R.string.api_ihome)) + ApiPath.toString());
                        break;
                    case "MSG":
                        url = new URL(
                                ((acty.getResources().getBoolean(R.bool.debug)) ? acty.getString(R.string.api_msg_debug)
                                        : acty.getString(R.string.api_msg)) + ApiPath);
                        break;

                    case "LOGIN":
                        switch (Preference.getInfo(acty,"baseurl")) {
                            case "bestyield":
                                url = new URL(acty.getString(R.string.api_login_cn_new) + ApiPath + "?"
                                        + outputData);
                                break;
                            case "nb":
                                url = new URL(acty.getString(R.string.api_login_nb_new) + ApiPath + "?" + outputData);
                                break;
                            case "eip":
                            default:
                                url = new URL(((acty.getResources().getBoolean(R.bool.debug)) ? acty.getString(
                                        R.string.api_login_debug_new) : acty.getString(R.string.api_login_new)) +
                                        ApiPath + "?" + outputData);
                                break;
                        }
                        break;
                    // Unlike SEND in Multipart, this branch ignores the baseurl preference and
                    // always uses the debug or release mail host.
                    case "SEND":
                        url = new URL(((acty.getResources().getBoolean(R.bool.debug)) ? acty.getString(
                                R.string.api_mail_debug) : acty.getString(R.string.api_mail)) + ApiPath);
                        break;
                }
                // Only the path is logged: a login's query carries the password.
                Log.d("URL", url.getPath());
                conn = (HttpURLConnection) url.openConnection();
                // The JSON content type is sent on every request, GET included.
                conn.setRequestProperty("Content-Type", "application/json");
                // Both limits are 40 seconds. Exceeding either raises SocketTimeoutException,
                // which is reported below as code 500 with the timeout message.
                conn.setConnectTimeout(40000);
                conn.setReadTimeout(40000);
                // Output is enabled only for POST, which matches the body write further down.
                if (behave.equals("POST")) {
                    conn.setDoOutput(true);
                }
                conn.setDoInput(true);
                conn.setRequestMethod(behave);
                conn.setUseCaches(false);
                conn.setAllowUserInteraction(false);
                conn.setInstanceFollowRedirects(true);
                Log.d("Package-Name", acty.getPackageName());
                Log.d("Version-Name", MailApp.getVersion(acty, "name"));
                Log.d("Version-Code", MailApp.getVersion(acty, "code"));
                // These headers pass the stored server key, the platform and the app version to
                // the server. They must be set before getOutputStream or getResponseCode open the
                // connection, because HttpURLConnection rejects header changes after that.
                conn.addRequestProperty("Server-Key", Preference.getInfo(acty,"ServerKey"));
                conn.addRequestProperty("Mobile-System", "ANDROID");
                conn.addRequestProperty("Package-Name", acty.getPackageName());
                conn.addRequestProperty("Version-Name", MailApp.getVersion(acty, "name"));
                conn.addRequestProperty("Version-Code", MailApp.getVersion(acty, "code"));
                // A GET never writes a body, even when data is non-null, since its data already
                // went into the URL.
                if (data != null && behave.equals("POST")) {
                    osw = new DataOutputStream(conn.getOutputStream());
                    osw.write(data.getBytes("UTF-8"));
                }
                // getResponseCode is retried once after an IOException. A second failure
                // propagates to the outer catches.
                int code = 0;
                try {
                    code = conn.getResponseCode();
                } catch (IOException e) {
                    code = conn.getResponseCode();
                }

                Log.d("Code", code + "");
                // A 200 reply reads the normal body. Any other status except 204 reads the error
                // stream and keeps only the text from the first "{" through the first "}", so a
                // reply of `<p>{"Message":"Bad"}</p>` becomes `{"Message":"Bad"}`, which errorMsg
                // can parse.
                if (code == HttpURLConnection.HTTP_OK) {
                    ret = convertStreamToString(conn.getInputStream());
                    JsonMap.put("msg", ret);
                } else if (code != HttpURLConnection.HTTP_NO_CONTENT) {
                    ret = convertStreamToString(conn.getErrorStream());
                    ret = ret.substring(ret.indexOf("{"), ret.indexOf("}") + 1);
                    JsonMap.put("msg", ret);
                }
                // A 204 is rewritten to code "200" with msg "SUCCESS" so that errorMsg accepts it,
                // while showCode keeps "204".
                JsonMap.put("code", code + "");
                JsonMap.put("showCode", code + "");
                if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                    JsonMap.put("code", "200");
                    JsonMap.put("msg", "SUCCESS");
                }
            } catch (SocketTimeoutException connTimeOutError) {
                JsonMap.put("code", "500");
                JsonMap.put("msg", "{\"Message\":\"" + acty.getString(R.string.net_weak_timeout) + "\"}");
                JsonMap.put("showCode", "");
            } catch (ConnectException connError) {
                JsonMap.put("code", "500");
                JsonMap.put("msg", "{\"Message\":\"" + acty.getString(R.string.net_Unable) + "\"}");
                JsonMap.put("showCode", "");
            } catch (Exception e) {
                JsonMap.put("code", "500");
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                JsonMap.put("msg", "{\"Message\":\"" + sw.toString().replace("\"", "\\\"") + "\"}");
                JsonMap.put("showCode", "");
                Log.e("tag", sw.toString());
            } finally {
                if (osw != null) {
                    try {
                        osw.flush();
                        osw.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }

            if (DoPost.errorMsg(acty, JsonMap, server, ApiPath)) {
                return JsonMap.get("msg");
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Posts the file from attVo as a multipart form with a fixed "disposition" text part and the
     * file under the "attachment" part, using Apache HttpClient instead of HttpURLConnection. Only
     * SEND and IHOME produce a URL, and the request is always a POST. The result handling and the
     * return values match Connection, including the null return when checkNetwork fails.
     */
    public static String Multipart(String server, Api ApiPath, AttachmentVo attVo, String behave, Activity acty) {
        MailApp mApp = (MailApp) acty.getApplicationContext();
        String ret = null;
        String androidId = Settings.Secure.getString(acty.getContentResolver(), Settings.Secure.ANDROID_ID);

        if ( mApp.checkNetwork(acty,acty.getString(R.string.net_weak_check)) ) {
            URL url = null;
            Map<String, String> JsonMap = new HashMap<String, String>();

            try {
                switch (server) {

                    case "SEND":
                        // Here SEND follows the baseurl preference the same way MAIL_DATA does in
                        // Connection.
                        switch (Preference.getInfo(acty,"baseurl")) {
                            case "bestyield":
                                url = new URL(acty.getString(R.string.api_mail_cn) + ApiPath);
                                break;
                            case "nb":
                                url = new URL(acty.getString(R.string.api_mail_nb) + ApiPath);
                                break;
                            case "eip":
                            default:
                                url = new URL(((acty.getResources().getBoolean(R.bool.debug)) ? acty.getString(
                                        R.string.api_mail_debug) : acty.getString(R.string.api_mail)) + ApiPath);
                                break;
                        }
                        break;

                    case "IHOME":
                        url = new URL(((acty.getResources().getBoolean(R.bool.debug)) ? acty.getString(
                                R.string.api_ihome_debug) : acty.getString(R.string.api_ihome)) + ApiPath.toString());
                        break;
                }
                HttpClient httpClient = new DefaultHttpClient();
                Log.d("URL", url.toString());
                HttpPost httpPost = new HttpPost(url.toString());
                httpPost.setHeader("Server-Key", Preference.getInfo(acty,"ServerKey"));
                httpPost.setHeader("Mobile-System", "ANDROID");
                httpPost.setHeader("Package-Name", acty.getPackageName());
                httpPost.setHeader("Version-Name", MailApp.getVersion(acty, "name"));
                httpPost.setHeader("Version-Code", MailApp.getVersion(acty, "code"));

                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                // Browser-compatible mode writes the part headers the way HTML forms do, which
                // servers that parse ordinary form uploads expect.
                multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                multipartEntityBuilder.addPart("disposition", new StringBody("attachment", Charset.forName("UTF-8")));
                multipartEntityBuilder.addPart("attachment", new FileBody(attVo.getFile()));
                httpPost.setEntity(multipartEntityBuilder.build());

                // execute blocks until the whole status line and headers arrive.
                HttpResponse response = httpClient.execute(httpPost);
                int code = response.getStatusLine().getStatusCode();
                String msg = response.getStatusLine().getReasonPhrase();
                Log.d("REQ", code + "");
                // Unlike Connection, the body is read for every status, so msg holds the server
                // text even on errors. A reply without a body, such as 204, reads as "".
                ret = response.getEntity() == null ? "" : convertStreamToString(response.getEntity().getContent());
                // The connection manager is shut down only after the body has been read into ret,
                // because the entity's content stream depends on the open connection.
                httpClient.getConnectionManager().shutdown();
                JsonMap.put("msg", ret);
                JsonMap.put("code", code + "");
                JsonMap.put("showCode", code + "");
                // The same 204 rewrite as in Connection, so an empty success reply passes
                // errorMsg.
                if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                    JsonMap.put("code", "200");
                    JsonMap.put("msg", "SUCCESS");
                }
            } catch (SocketTimeoutException connTimeOutError) {
                JsonMap.put("code", "500");
                JsonMap.put("msg", "{\"Message\":\"" + acty.getString(R.string.net_weak_timeout) + "\"}");
                JsonMap.put("showCode", "");
            } catch (ConnectException connError) {
                JsonMap.put("code", "500");
                JsonMap.put("msg", "{\"Message\":\"" + acty.getString(R.string.net_Unable) + "\"}");
                JsonMap.put("showCode", "");
            } catch (Exception e) {
                JsonMap.put("code", "500");
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                JsonMap.put("msg", "{\"Message\":\"" + sw.toString().replace("\"", "\\\"") + "\"}");
                JsonMap.put("showCode", "");
                Log.e("tag", sw.toString());
            }

            if (DoPost.errorMsg(acty, JsonMap, server, ApiPath)) {
                return JsonMap.get("msg");
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Posts data to the message host, choosing the debug or release URL, and returns the HTTP
     * status as a string. It skips the network check, sends none of the identifying headers, shows
     * no dialog and never reads the body. Because it takes a plain Context, it needs no Activity.
     */
    public static String receiveConnection(Api ApiPath, String data, Context context) {
        // Stays "400" when anything in the try block throws, so callers cannot tell a real 400
        // from a failed request.
        String code = "400";
        Map<String, String> JsonMap = new HashMap<String, String>();
        URL url = null;
        HttpURLConnection conn = null;
        DataOutputStream osw = null;

        try {
            url = new URL(((context.getResources().getBoolean(R.bool.debug)) ? context.getString(
                    R.string.api_msg_debug) : context.getString(R.string.api_msg)) + ApiPath);
            Log.d("URL", url + "");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(40000);
            conn.setReadTimeout(40000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);

            if (data != null) {
                osw = new DataOutputStream(conn.getOutputStream());
                osw.write(data.getBytes("UTF-8"));
            }
            int responCode = 0;
            // As in Connection, one retry of getResponseCode follows an IOException.
            try {
                responCode = conn.getResponseCode();
            } catch (IOException e) {
                responCode = conn.getResponseCode();
            }
            code = responCode + "";
        } catch (Exception e) {
            // any failure keeps the default "400"
        } finally {
            if (osw != null) {
                try {
                    osw.flush();
                    osw.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return code;
    }

    /**
     * Decodes the image at path through CompressImage, re-encodes it as JPEG at quality 50 and
     * writes it to a tmpImages folder under external storage, named after the current time in
     * milliseconds. Returns that file, or null when any step throws.
     */
    public static File fileCompress(Activity context, String path) {
        /* use Compress method */
        CompressImage compressImage = new CompressImage(context, path);
        /* get picture bitmap */
        Bitmap bitmapAfter = null;

        File compressImageFile = null;
        try {
            bitmapAfter = compressImage.getBitmap();

            // The folder is created on first use and reused by later calls.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmpImages");
            if (!file.exists()) {
                file.mkdirs();
            }
            String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmpImages/"
                    + System.currentTimeMillis() + ".jpg";
            FileOutputStream out = new FileOutputStream(new File(fileName));
            // JPEG quality runs from 0 to 100, so 50 trades image detail for a smaller upload.
            bitmapAfter.compress(Bitmap.CompressFormat.JPEG, 50, out);// save picture to SD card
            out.close();

            compressImageFile = new File(fileName);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return compressImageFile;
    }

    /**
     * Returns true without a dialog when code is "200" or "402", or when server is "Notify".
     * Otherwise it parses msg as a JSON object, shows a dialog and returns false. Any exception,
     * such as a msg that is not JSON, also returns false, and no dialog appears.
     */
    public static Boolean errorMsg(Activity acty, Map<String, String> JsonMap, String server, Api ApiPath) {
        try {
            String errorCode = JsonMap.get("code");

            String showCode = JsonMap.get("showCode");

            // For example, showCode "404" becomes "(404) " in front of the warning text. Failures
            // caught as exceptions carry an empty showCode and get no prefix.
            if (!showCode.equals("")) {
                showCode = "(" + showCode + ") ";
            }
            if (errorCode.equals("200") || errorCode.equals("402") || server.equals("Notify")) {

                return true;

            } else {

                // The dialog text comes from the "Message" key, or from "message" when "Message"
                // is absent or null.
                JSONObject jsonObject = new JSONObject(JsonMap.get("msg"));
                // A 401 opens a logout dialog. The cast requires acty to be a BaseActivity, and
                // any other activity ends in the catch with no dialog.
                if (errorCode.equals("401")) {
                    MailApp.commonDialog((BaseActivity) acty,
                            (jsonObject.isNull("Message")) ? jsonObject.getString("message") : jsonObject
                                    .getString("Message"), Tag.Logout, null);
                }
                else if( errorCode.equals("409") ) {
                    MailApp.commonDialog(acty,
                            (jsonObject.isNull("Message"))?jsonObject.getString("message"):jsonObject.getString("Message"),
                            Tag.Version , jsonObject.getString("DownloadURL"));
                }
                else {
                    MailApp.commonDialog(acty, (jsonObject.isNull("Message")) ? (showCode + jsonObject.getString("message")) :(showCode +  jsonObject.getString("Message")), Tag.Warning, null);
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the whole stream into the file and closes both.
     */
    public static void saveStream(InputStream is, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            // Copies in 8 KB chunks and writes only the n bytes each read returned, since the last
            // read is usually partial.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed even when a read or write throws.
            out.close();
            is.close();
        }
    }

    /**
     * Decodes the whole stream as UTF-8 into one string and closes the stream. A null stream
     * returns "".
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        String ret = "";
        if (is != null) {
            Writer writer = new StringWriter();

            // Reads 1024 characters at a time. Only the n characters returned by each read are
            // copied, so a short final read adds no leftover characters.
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            ret = writer.toString();
        }
        return ret;
    }
}

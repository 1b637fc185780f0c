/*
 * Runs one mail-server request on a background thread and turns the reply into model objects for a
 * callback. The caller passes an ApiCallback and an activity, sets the Api path and either a
 * string payload or a value object, then executes; doInBackground picks the service group and HTTP
 * method for that path and calls DoPost. onPostExecute parses the text by path into a LoginVo, a
 * list of FolderVo or MailVo, a single MailVo or the raw string, and passes it with the path to
 * handleData. After every reply, parsed or not, it hides the activity's layoutProcess view, so the
 * activity must be a MainActivity.
 */
package com.zalberex.bsymail.common.connection;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.zalberex.bsymail.MailApp;
import com.zalberex.bsymail.activity.MainActivity;
import com.zalberex.bsymail.common.enumerate.Api;
import com.zalberex.bsymail.model.AttachmentVo;
import com.zalberex.bsymail.model.FolderVo;
import com.zalberex.bsymail.model.LoginVo;
import com.zalberex.bsymail.model.MailVo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The String parameters given to execute are ignored; the String result is the response body from
 * DoPost, or null when the path has no request case.
 */
public class AsyncInternal extends AsyncTask<String, String, String> {
    private final MailApp mApp;
    /**
     * Request payload for every path except UploadEmailAttachment; setData turns null into an
     * empty string.
     */
    private String data;
    private Api path;
    /**
     * Value object set by setVo: read as an AttachmentVo for UploadEmailAttachment and as a
     * FolderVo for CountUserUnreadMailInFolder, which is updated in place.
     */
    private Object object;
    private String tag;
    private final ApiCallback callback;

    /**
     * Receives the parsed result together with the path, so one handler can tell the replies
     * apart.
     */
    public interface ApiCallback {
        /**
         * @param data respond object
         * @param path request method enum
         */
        void handleData(Object data, Api path);
    }

    /**
     * @param callback to MainActivity
     * @param activity from MainActivity
     */
    public AsyncInternal(ApiCallback callback, Activity activity) {
        // The application context must be a MailApp, or construction fails with
        // ClassCastException.
        mApp = (MailApp) activity.getApplicationContext();
        this.callback = callback;
        // Kept as the context for DoPost and for the MainActivity cast once the request ends.
        this.acty = activity;
    }

    /**
     * @param path  assign method API
     */
    public AsyncInternal setPath(Api path) {
        // Must be set before execute: both switches run on this value, and a null path throws
        // NullPointerException in doInBackground.
        this.path = path;
        return this;
    }

    /**
     * @param data String
     */
    public AsyncInternal setData(String data) {
        // A null value is stored as an empty string, so the request never receives null. The data
        // is not logged, as it may carry credentials.
        this.data = (data == null) ? "" : data;
        return this;
    }

    /**
     * Returns this for chaining, like setPath and setData; the object is only read for the two
     * paths noted at its field.
     */
    public AsyncInternal setVo(Object object) {
        this.object = object;
        return this;
    }

    private Activity acty;

    /**
     * Each case differs only in service group (LOGIN, MAIL, SEND or MSG), Api constant and HTTP
     * method; a path with no case, such as LogOut, leaves j null, so no callback follows.
     */
    protected String doInBackground(String... datas) {
        String j = null;
        switch (path) {

            case Login:
                j = DoPost.Connection("LOGIN", Api.Login, this.data, "GET", this.acty);
                break;

            case GetUserFolders:
                j = DoPost.Connection("MAIL", Api.GetUserFolders, this.data, "GET", this.acty);
                break;

            case CountUserUnreadMailInFolder:
                j = DoPost.Connection("MAIL", Api.CountUserUnreadMailInFolder, this.data, "GET", this.acty);
                break;

            case ListUserEmailsByFolderId:
                j = DoPost.Connection("MAIL", Api.ListUserEmailsByFolderId, this.data, "GET", this.acty);
                break;

            case UpdateEmailFolderId:
                j = DoPost.Connection("MAIL", Api.UpdateEmailFolderId, this.data, "POST", this.acty);
                break;

            case GetEmailById:
                j = DoPost.Connection("MAIL", Api.GetEmailById, this.data, "GET", this.acty);
                break;

            case DownloadGridFSFile:
                j = DoPost.Connection("MAIL", Api.DownloadGridFSFile, this.data, "GET", this.acty);
                break;

            case SearchForContacts:
                j = DoPost.Connection("MAIL", Api.SearchForContacts, this.data, "GET", this.acty);
                break;

            case SendMail:
                j = DoPost.Connection("SEND", Api.SendMail, this.data, "POST", this.acty);
                break;

            case UploadEmailAttachment:
                // Only the upload uses Multipart, sending the AttachmentVo from setVo instead of
                // the string data; any other object type throws ClassCastException here.
                j = DoPost.Multipart("SEND", Api.UploadEmailAttachment, (AttachmentVo) this.object, "POST", this.acty);
                break;

            case GetAppVer:
                j = DoPost.Connection("MSG", Api.GetAppVer, this.data, "POST", this.acty);
                break;
        }
        return j;
    }

    protected void onPostExecute(String data) {
        // Placeholder result: paths with no parsing case below, and CountUserUnreadMailInFolder,
        // still call back with this bare Object.
        Object o = new Object();
        if (data != null) {
            try {
                // Logs the whole response body.
                Log.d("Result_Internal", data);
                switch (path) {
                    case Login:  //登入
                        JSONObject jsonObject = new JSONObject(data);

                        // A null result or description becomes an empty string; success has no
                        // such fallback and must be a boolean, or JSONException skips the
                        // callback.
                        LoginVo lvo = new LoginVo(
                                (jsonObject.isNull("result")) ? "" : jsonObject.getString("result"),
                                jsonObject.getBoolean("success"),
                                (jsonObject.isNull("description")) ? "" : jsonObject.getString("description")
                        );
                        o = lvo;
                        break;

                    case GetUserFolders:
                        // Folders arrive as a top-level JSON array; each element needs id, userId
                        // and folderName.
                        JSONArray repsonseArray = new JSONArray(data);
                        ArrayList<FolderVo> folder_list = new ArrayList<>();
                        for (int i = 0; i < repsonseArray.length(); i++) {
                            JSONObject json = repsonseArray.getJSONObject(i);
                            FolderVo vo = new FolderVo();
                            vo.setId(json.getInt("id"));
                            vo.setUserId(json.getInt("userId"));
                            vo.setFolderName(json.getString("folderName"));
                            folder_list.add(vo);
                        }
                        o = folder_list;
                        break;

                    case CountUserUnreadMailInFolder:
                        FolderVo folderVo = (FolderVo) this.object;
                        // The body is the count as plain text: "0" is stored as an empty string
                        // and anything else as is, e.g. "5" stays "5".
                        folderVo.setUnReadCount((data.equals("0")) ? "" : data);
                        break;

                    case ListUserEmailsByFolderId:
                        JSONObject re_object = new JSONObject(data);
                        // The list reply is an object whose content field holds one page of mails
                        // and whose last flag is copied onto every MailVo of that page.
                        JSONArray re_Array = new JSONArray(re_object.getString("content"));
                        ArrayList<MailVo> mail_list = new ArrayList<>();
                        boolean last = re_object.getBoolean("last");
                        for (int i = 0; i < re_Array.length(); i++) {
                            JSONObject json = re_Array.getJSONObject(i);
                            MailVo mailVo = new MailVo();
                            mailVo.setId(json.getString("id"));
                            mailVo.setSenderAddress(json.getString("senderAddress"));
                            mailVo.setSubject(json.getString("subject"));
                            // A null sentDate is stored as 0.
                            mailVo.setSentDate((json.isNull("sentDate")) ? 0L : json.getLong("sentDate"));
                            mailVo.setReaded(json.getBoolean("readed"));
                            // Both flags start false and are turned on only by matching entries in
                            // marks.
                            mailVo.setImportant(false);
                            mailVo.setAttachment(false);
                            mailVo.setLast(last);
                            JSONArray mark_Array = new JSONArray(json.getString("marks"));
                            for (int n = 0; n < mark_Array.length(); n++) {
                                // Each mark is cast to String; a non-string entry throws
                                // ClassCastException, which the outer catch absorbs.
                                if (((String) mark_Array.get(n)).equals("IMPORTANT")) {
                                    mailVo.setImportant(true);
                                }

                                if (((String) mark_Array.get(n)).equals("HAS_ATTACHMENT")) {
                                    mailVo.setAttachment(true);
                                }
                            }
                            JSONArray folder_Array = new JSONArray(json.getString("folders"));
                            ArrayList<Integer> intFolder = new ArrayList<>();
                            // The folders entries must be integers, or getInt throws.
                            for (int n = 0; n < folder_Array.length(); n++) {
                                intFolder.add(folder_Array.getInt(n));
                            }
                            mailVo.setFolders(intFolder);
                            mail_list.add(mailVo);
                        }
                        o = mail_list;
                        break;

                    case GetEmailById:
                        JSONObject json = new JSONObject(data);
                        MailVo mailVo = new MailVo();
                        mailVo.setId(json.getString("id"));
                        mailVo.setSenderAddress(json.getString("senderAddress"));
                        mailVo.setSubject(json.getString("subject"));
                        mailVo.setSentDate((json.isNull("sentDate")) ? 0L : json.getLong("sentDate"));
                        mailVo.setReaded(json.getBoolean("readed"));
                        mailVo.setSender(json.getString("sender"));
                        mailVo.setSenderPersonal(json.getString("senderPersonal"));
                        mailVo.setCarbonCopy(json.getString("carbonCopy"));
                        mailVo.setReceivers(json.getString("receivers"));
                        mailVo.setHtmlContent(json.getString("htmlContent"));
                        mailVo.setHtmlContentText(json.getString("htmlContentText"));
                        // A null or missing mailAttachments leaves the MailVo's attachment list
                        // unset rather than empty.
                        if (!json.isNull("mailAttachments")) {
                            JSONArray att_Array = new JSONArray(json.getString("mailAttachments"));
                            ArrayList<AttachmentVo> attachment_list = new ArrayList<>();
                            for (int n = 0; n < att_Array.length(); n++) {
                                JSONObject attjson = att_Array.getJSONObject(n);
                                AttachmentVo attachmentVo = new AttachmentVo();
                                attachmentVo.setGridfsId(attjson.getString("gridfsId"));
                                attachmentVo.setFileName(attjson.getString("fileName"));
                                attachmentVo.setBase(attjson.getString("base"));
                                attachmentVo.setExtensionName(attjson.getString("extension"));
                                attachmentVo.setFileSize(attjson.getDouble("fileSize"));
                                attachment_list.add(attachmentVo);
                            }
                            mailVo.setMailAttachments(attachment_list);
                        }
                        o = mailVo;
                        break;
                    case SendMail:
                        // The send reply is passed on unparsed.
                        o = data;
                        break;
                }
                // Reached only when parsing succeeded.
                this.callback.handleData(o, this.path);
            } catch (Exception e) {
                // Any JSON, cast or null failure lands here, and the callback is not called for
                // that reply.
                e.getStackTrace();
            }
        }

        ((MainActivity) this.acty).layoutProcess.setVisibility(View.GONE);
    }
}

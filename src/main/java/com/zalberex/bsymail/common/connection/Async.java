/*
 * Runs one server request off the main thread and turns its JSON reply into model objects for a
 * callback. The caller passes a BaseActivity, whose progress dialog is shown at once, then chains
 * setPath and setData or setVo before execute. doInBackground picks the server group and HTTP
 * method from the Api value, and onPostExecute parses by the same value and calls
 * ApiCallback.handleData on the main thread. The activity's queueProcess holds pending paths, so
 * the shared dialog closes only when the last request ends.
 */
package com.zalberex.bsymail.common.connection;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.zalberex.bsymail.MailApp;
import com.zalberex.bsymail.activity.common.BaseActivity;
import com.zalberex.bsymail.common.enumerate.Api;
import com.zalberex.bsymail.model.AttachmentVo;
import com.zalberex.bsymail.model.FolderVo;
import com.zalberex.bsymail.model.LoginVo;
import com.zalberex.bsymail.model.MailVo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Async extends AsyncTask<String, String, String> {

    private final MailApp mApp;
    private final ApiCallback callback;
    /**
     * Chooses both the request in doInBackground and the parser in onPostExecute; it must be set
     * before execute, because a switch on a null enum throws.
     */
    private Api path;
    private String data;
    private String tag;
    /**
     * Extra input: the AttachmentVo to upload for UploadEmailAttachment, or the FolderVo that
     * receives the count for CountUserUnreadMailInFolder.
     */
    private Object object;

    private Activity acty;

    /**
     * acty must be a BaseActivity whose application is MailApp, or these casts throw
     * ClassCastException.
     */
    public Async(ApiCallback callback, Activity acty) {
        this.mApp = (MailApp) acty.getApplicationContext();
        this.callback = callback;
        this.acty = acty;
        ((BaseActivity) acty).getApp().show(((BaseActivity) acty).getProgressBarDialog());
    }

    /**
     * Registers the path in queueProcess at once; onPostExecute removes it, and the dialog is
     * cancelled when queueProcess is empty.
     */
    public Async setPath(final Api path) {
        this.path = path;
        ((BaseActivity) acty).queueProcess.add(path);
        return this;
    }

    public Async setData(final String data) {
        // A null becomes "". The data is not logged, as a login's carries the password.
        this.data = data == null ? "" : data;
        return this;
    }

    public Async setVo(final Object object) {
        this.object = object;
        return this;
    }

    @Override
    protected String doInBackground(String... strings) {
        // An Api value with no case leaves s null, so onPostExecute skips parsing and the callback
        // and only clears the queue.
        String s = null;
        // Each call passes the server group, the Api again, the request data, the HTTP method and
        // the activity; only GET and POST are used.
        switch (path) {
            case Login:
                s = DoPost.Connection("LOGIN", Api.Login, data, "GET", acty);
                break;
            case GetUserFolders:
                s = DoPost.Connection("MAIL", Api.GetUserFolders, data, "GET", acty);
                break;
            case CountUserUnreadMailInFolder:
                s = DoPost.Connection("MAIL", Api.CountUserUnreadMailInFolder, data, "GET", acty);
                break;
            case ListUserEmailsByFolderId:
                s = DoPost.Connection("MAIL", Api.ListUserEmailsByFolderId, data, "GET", acty);
                break;
            case UpdateEmailFolderId:
                s = DoPost.Connection("MAIL", Api.UpdateEmailFolderId, data, "POST", acty);
                break;
            case UpdateEmailsToFolderId:
                // UpdateEmailsToFolderId alone targets the MAIL_DATA group.
                s = DoPost.Connection("MAIL_DATA", Api.UpdateEmailsToFolderId, data, "POST", acty);
                break;
            case GetEmailById:
                s = DoPost.Connection("MAIL", Api.GetEmailById, data, "GET", acty);
                break;
            case DownloadGridFSFile:
                s = DoPost.Connection("MAIL", Api.DownloadGridFSFile, data, "GET", acty);
                break;
            case SearchForContacts:
                s = DoPost.Connection("MAIL", Api.SearchForContacts, data, "GET", acty);
                break;
            case SendMail:
                s = DoPost.Connection("SEND", Api.SendMail, data, "POST", acty);
                break;
            case GetAppVer:
                s = DoPost.Connection("MSG", Api.GetAppVer, data, "POST", acty);
                break;
            case UploadEmailAttachment:
                // The only multipart request: it sends the AttachmentVo from setVo instead of
                // data, so setVo must be given one for this path.
                s = DoPost.Multipart("SEND", Api.UploadEmailAttachment, (AttachmentVo) object, "POST", acty);
                break;
            case GetSignature:
                s = DoPost.Connection("MAIL", Api.GetSignature, data, "GET", acty);
                break;
            case caughtException:
                s = DoPost.Connection("IHOME", Api.caughtException, data, "POST", acty);
                break;
            case ErrorReport:
                s = DoPost.Connection("IHOME", Api.ErrorReport, data, "POST", acty);
                break;
        }
        return s;
    }

    @Override
    protected void onPostExecute(String result) {
        // o starts as a bare Object, so CountUserUnreadMailInFolder and the paths with no case
        // below, such as GetAppVer or ErrorReport, still reach handleData, but with that empty
        // Object.
        Object o = new Object();
        // A null from doInBackground skips parsing and the callback; the queue is still cleared
        // below.
        if (result != null) {
            try {
                Log.d("Result_Async", result);
                JSONObject json;
                JSONArray jsonArray;
                JSONObject jsonData;
                switch (path) {
                    case Login:
                        json = new JSONObject(result);
                        // JSON-null result and description become empty strings; success must be
                        // present, or getBoolean throws and handleData is skipped.
                        LoginVo loginVo = new LoginVo(
                                json.isNull("result") ? "" : json.getString("result"),
                                json.getBoolean("success"),
                                json.isNull("description") ? "" : json.getString("description"));
                        o = loginVo;
                        break;
                    case GetUserFolders:
                        // The folder reply is a bare array whose elements each give id, userId and
                        // folderName.
                        jsonArray = new JSONArray(result);
                        ArrayList<FolderVo> folder_list = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonData = jsonArray.getJSONObject(i);
                            FolderVo vo = new FolderVo();
                            vo.setId(jsonData.getInt("id"));
                            vo.setUserId(jsonData.getInt("userId"));
                            vo.setFolderName(jsonData.getString("folderName"));
                            folder_list.add(vo);
                        }
                        o = folder_list;
                        break;
                    case CountUserUnreadMailInFolder:
                        FolderVo vo = (FolderVo) object;
                        // The count is written onto the FolderVo from setVo; "0" is stored as an
                        // empty string, while for example "3" stays "3".
                        vo.setUnReadCount(result.equals("0") ? "" : result);
                        break;
                    case ListUserEmailsByFolderId:
                        json = new JSONObject(result);
                        // content is itself parsed as an array of mails, and the single last flag
                        // of the whole reply is copied onto each MailVo.
                        jsonArray = new JSONArray(json.getString("content"));
                        ArrayList<MailVo> mail_list = new ArrayList<>();

                        boolean last = json.getBoolean("last");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject tmpJson = jsonArray.getJSONObject(i);
                            MailVo mailVo = new MailVo();
                            mailVo.setId(tmpJson.getString("id"));
                            mailVo.setSenderAddress(tmpJson.getString("senderAddress"));
                            mailVo.setSubject(tmpJson.getString("subject"));
                            // A JSON-null sentDate becomes 0.
                            mailVo.setSentDate(tmpJson.isNull("sentDate") ? 0 : tmpJson.getLong("sentDate"));
                            mailVo.setReaded(tmpJson.getBoolean("readed"));
                            // Both flags start false and turn true only if marks contains
                            // IMPORTANT or HAS_ATTACHMENT; for example, marks [HAS_ATTACHMENT]
                            // sets only the attachment flag. A non-string mark throws and skips
                            // the callback.
                            mailVo.setImportant(false);
                            mailVo.setAttachment(false);
                            mailVo.setLast(last);

                            JSONArray markArray = new JSONArray(tmpJson.getString("marks"));
                            for (int j = 0; j < markArray.length(); j++) {
                                if (((String) markArray.get(j)).equals("IMPORTANT"))
                                    mailVo.setImportant(true);
                                if (((String) markArray.get(j)).equals("HAS_ATTACHMENT"))
                                    mailVo.setAttachment(true);
                            }
                            // folders is an array of integers, copied into a new list for each
                            // mail.
                            JSONArray folderArray = new JSONArray(tmpJson.getString("folders"));
                            ArrayList<Integer> intFolder = new ArrayList<>();
                            for (int j = 0; j < folderArray.length(); j++) {
                                intFolder.add(folderArray.getInt(j));
                            }
                            mailVo.setFolders(intFolder);
                            mail_list.add(mailVo);
                        }
                        o = mail_list;
                        break;
                    case GetEmailById:
                        json = new JSONObject(result);
                        MailVo mailVo = new MailVo();
                        mailVo.setId(json.getString("id"));
                        mailVo.setSenderAddress(json.getString("senderAddress"));
                        mailVo.setSubject(json.getString("subject"));
                        mailVo.setSentDate(json.isNull("sentDate") ? 0 : json.getLong("sentDate"));
                        mailVo.setReaded(json.getBoolean("readed"));
                        mailVo.setSender(json.getString("sender"));
                        mailVo.setSenderPersonal(json.getString("senderPersonal"));
                        mailVo.setCarbonCopy(json.getString("carbonCopy"));
                        mailVo.setReceivers(json.getString("receivers"));
                        mailVo.setHtmlContent(json.getString("htmlContent"));

                        // When mailAttachments is JSON null, setMailAttachments is never called
                        // for this mail.
                        if (!json.isNull("mailAttachments")) {
                            jsonArray = new JSONArray(json.getString("mailAttachments"));
                            ArrayList<AttachmentVo> attachment_list = new ArrayList<>();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject tmpJson = jsonArray.getJSONObject(i);

                                AttachmentVo attachmentVo = new AttachmentVo();
                                // Each attachment keeps its raw JSON next to the parsed fields;
                                // all five fields must be present, or handleData is skipped.
                                attachmentVo.setJson(tmpJson.toString());
                                attachmentVo.setGridfsId(tmpJson.getString("gridfsId"));
                                attachmentVo.setFileName(tmpJson.getString("fileName"));
                                attachmentVo.setBase(tmpJson.getString("base"));
                                attachmentVo.setExtensionName(tmpJson.getString("extension"));
                                attachmentVo.setFileSize(tmpJson.getDouble("fileSize"));
                                attachment_list.add(attachmentVo);
                            }
                            mailVo.setMailAttachments(attachment_list);
                        }
                        o = mailVo;
                        break;
                    case SendMail:
                        // The send reply goes to the callback as raw text, unparsed.
                        o = result;
                        break;
                    case UploadEmailAttachment:
                        json = new JSONObject(result);
                        // The uploaded file's details sit under result; its raw JSON is kept with
                        // the parsed fields.
                        jsonData = json.getJSONObject("result");
                        AttachmentVo attachmentVo = new AttachmentVo();
                        attachmentVo.setJson(jsonData.toString());
                        attachmentVo.setSubmittedFileName(jsonData.getString("submittedFileName"));
                        attachmentVo.setBaseName(jsonData.getString("baseName"));
                        attachmentVo.setExtensionName(jsonData.getString("extensionName"));
                        attachmentVo.setGeneratedName(jsonData.getString("generatedName"));
                        attachmentVo.setSize(jsonData.getLong("size"));
                        attachmentVo.setDisposition(jsonData.getString("disposition"));
                        o = attachmentVo;
                        break;
                    case GetSignature:
                        json = new JSONObject(result);
                        o = json.getString("content");
                        break;
                    case caughtException:
                        // BugActivity stores the report's ID for the next start.
                        o = new JSONObject(result).getString("ID");
                        break;
                }
                // Reached only if parsing raised nothing; any missing key or wrong type jumps to
                // the catch, and handleData is not called.
                callback.handleData(o, path);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        ((BaseActivity) acty).queueProcess.remove(path);
        if (((BaseActivity) acty).queueProcess.size() == 0) {
            ((BaseActivity) acty).getApp().cancel(((BaseActivity) acty).getProgressBarDialog());
        }
    }

    /**
     * Gets the parsed value with the Api it came from, letting one activity route the replies of
     * several requests by the api argument.
     */
    public interface ApiCallback {
        void handleData(Object obj, Api api);
    }
}

/*
 * Lists each server operation with a lookup tag and a URL path. toString returns the path rather
 * than the constant's name, so concatenating an Api into a string yields its path; ByTag scans
 * values() for a matching tag.
 */
package com.zalberex.bsymail.common.enumerate;

public enum Api {
    AddAppUserToken("AddAppUserToken", "/api/AddUserToken"),
    DelUserToken("DelUserToken", "/api/DeleteUserToken"),
    GetAppVer("GetAppVer", "/api/CheckVersion"),

    /*ErrorLog*/
    caughtException("caughtException", "none" + "/api/caughtException"),
    ErrorReport("ErrorReport", "api/Update/MobileErrorReport/"),
    MobileErrorReport("MobileErrorReport", "api/Add/MobileErrorReport"),

    /*MAIL*/
    Login("Login", "/mobile/in"),
    /**
     * LogOut shares its path with Login.
     */
    LogOut("LogOut", "/mobile/in"),
    GetUserFolders("GetUserFolders", "/mobile/getUserFolders"),
    CountUserUnreadMailInFolder("CountUserUnreadMailInFolder", "/mobile/countUserUnreadMailInFolder"),
    ListUserEmailsByFolderId("ListUserEmailsByFolderId", "/mobile/listUserEmailsByFolderId"),
    UpdateEmailFolderId("UpdateEmailFolderId", "/mobile/updateEmailFolderId"),
    UpdateEmailsToFolderId("UpdateEmailsToFolderId", "/mobile/updateEmailsToFolderId"),
    GetEmailById("GetEmailById", "/mobile/getEmailById"),
    DownloadGridFSFile("DownloadGridFSFile", "/mobile/downloadGridFSFile"),
    SearchForContacts("SearchForContacts", "/mobile/searchForContacts"),
    SendMail("SendMail", "/mobile/sendMail"),
    UploadEmailAttachment("UploadEmailAttachment", "/mobile/uploadEmailAttachment"),
    GetSignature("GetSignature", "/mobile/getSignature.do");

    private String path;
    private String tag;

    Api(String tag, String path) {
        this.tag = tag;
        this.path = path;
    }

    public String toString() {
        return this.path;
    }

    /**
     * Linear scan over all constants, case-sensitive: ByTag("SendMail") returns SendMail, while
     * ByTag("sendmail") or ByTag(null) returns null.
     */
    public static Api ByTag(String tag) {
        for (Api api : values()) {
            if (api.tag.equals(tag)) return api;
        }
        return null;
    }
}

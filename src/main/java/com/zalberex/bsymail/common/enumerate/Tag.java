/*
 * Names string tags whose toString returns the same text as the constant's name, e.g. Tag.CCAll
 * prints "CCAll".
 */
package com.zalberex.bsymail.common.enumerate;

public enum Tag {
    MAIN("MAIN"),
    Warning("Warning"),
    Logout("Logout"),
    Version("Version"),
    MailDetail("MailDetail"),
    Result("Result"),
    UserID("UserID"),
    Type("Type"),
    New("New"),
    CC("CC"),
    CCAll("CCAll"),
    FW("FW"),
    BCC("BCC");

    private String tag;

    Tag(String tag) {
        this.tag = tag;
    }

    public String toString() {
        return this.tag;
    }
}

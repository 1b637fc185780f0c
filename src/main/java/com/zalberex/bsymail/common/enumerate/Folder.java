/*
 * Numbers the mail folders from 1 for All through 6 for Rubbish, read through getValue.
 */
package com.zalberex.bsymail.common.enumerate;

public enum Folder {
    All(1),
    Inbox(2), Draft(3), Delete(4), Backup(5), Rubbish(6);

    private int value;

    public int getValue() {
        return value;
    }

    Folder(int value) {
        this.value = value;
    }
}

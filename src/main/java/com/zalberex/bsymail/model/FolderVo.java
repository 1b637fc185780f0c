package com.zalberex.bsymail.model;

/**
 * 郵件資料夾
 */
public class FolderVo {

	int id;
	int userId;
	String folderName;
	/**
	 * Unread mails as the server's text; "" when there are none.
	 */
	String unReadCount = "";
	/**
	 * True for the folder shown in the mail list.
	 */
	boolean selectTag;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getUnReadCount() {
		return unReadCount;
	}

	public void setUnReadCount(String unReadCount) {
		this.unReadCount = unReadCount;
	}

	public boolean isSelectTag() {
		return selectTag;
	}

	public void setSelectTag(boolean selectTag) {
		this.selectTag = selectTag;
	}
}

package com.zalberex.bsymail.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 郵件: the list fields come from ListUserEmailsByFolderId, the rest from GetEmailById.
 */
public class MailVo implements Serializable {

	String id;
	String senderAddress;
	String subject;
	long sentDate;
	boolean readed;
	boolean important;
	boolean attachment;
	boolean last;
	ArrayList<Integer> folders = new ArrayList<>();
	String sender;
	String senderPersonal;
	String carbonCopy;
	String receivers;
	String htmlContent;
	String htmlContentText;
	ArrayList<AttachmentVo> mailAttachments;
	boolean isChecked;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSenderAddress() {
		return senderAddress;
	}

	public void setSenderAddress(String senderAddress) {
		this.senderAddress = senderAddress;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public long getSentDate() {
		return sentDate;
	}

	public void setSentDate(long sentDate) {
		this.sentDate = sentDate;
	}

	public boolean isReaded() {
		return readed;
	}

	public void setReaded(boolean readed) {
		this.readed = readed;
	}

	public boolean isImportant() {
		return important;
	}

	public void setImportant(boolean important) {
		this.important = important;
	}

	public boolean isAttachment() {
		return attachment;
	}

	public void setAttachment(boolean attachment) {
		this.attachment = attachment;
	}

	public boolean isLast() {
		return last;
	}

	public void setLast(boolean last) {
		this.last = last;
	}

	public ArrayList<Integer> getFolders() {
		return folders;
	}

	public void setFolders(ArrayList<Integer> folders) {
		this.folders = folders;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSenderPersonal() {
		return senderPersonal;
	}

	public void setSenderPersonal(String senderPersonal) {
		this.senderPersonal = senderPersonal;
	}

	public String getCarbonCopy() {
		return carbonCopy;
	}

	public void setCarbonCopy(String carbonCopy) {
		this.carbonCopy = carbonCopy;
	}

	public String getReceivers() {
		return receivers;
	}

	public void setReceivers(String receivers) {
		this.receivers = receivers;
	}

	public String getHtmlContent() {
		return htmlContent;
	}

	public void setHtmlContent(String htmlContent) {
		this.htmlContent = htmlContent;
	}

	public String getHtmlContentText() {
		return htmlContentText;
	}

	public void setHtmlContentText(String htmlContentText) {
		this.htmlContentText = htmlContentText;
	}

	public ArrayList<AttachmentVo> getMailAttachments() {
		return mailAttachments;
	}

	public void setMailAttachments(ArrayList<AttachmentVo> mailAttachments) {
		this.mailAttachments = mailAttachments;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setIsChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
}

/*
 * Serializable value object describing one mail attachment, filled either through the
 * three-argument constructor or field by field through the setters. No method checks or derives
 * one field from another, so fileSize and size, or the several name fields, can differ.
 */
package com.zalberex.bsymail.model;

import java.io.File;
import java.io.Serializable;

/**
 * 附件 
 */
public class AttachmentVo implements Serializable {

	String gridfsId;
	String fileName;
	/**
	 * fileSize is a double and size a long. They have separate setters, and nothing keeps them in
	 * step.
	 */
	double fileSize;
	/**
	 * Since the class is Serializable, this File is written as its path, not its contents.
	 */
	File file;
	String base;
	String extensionName;
	String submittedFileName;
	String baseName;
	String generatedName;
	long size;
	String disposition;
	
	/**
	 * Held as a plain string; nothing in this class parses or produces it.
	 */
	String json;

	/**
	 * Sets only fileName, fileSize and file. Every other field stays null or 0.
	 */
	public AttachmentVo(String fileName, double fileSize, File file) {
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.file = file;
	}
	
	/**
	 * Leaves all fields null or 0 so the setters can fill them.
	 */
	public AttachmentVo() {
	}

	public String getGridfsId() {
		return gridfsId;
	}

	public void setGridfsId(String gridfsId) {
		this.gridfsId = gridfsId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getBase() {
		return base;
	}

	public void setBase(String base) {
		this.base = base;
	}

	public String getExtensionName() {
		return extensionName;
	}

	public void setExtensionName(String extensionName) {
		this.extensionName = extensionName;
	}

	public double getFileSize() {
		return fileSize;
	}

	public void setFileSize(double fileSize) {
		this.fileSize = fileSize;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getSubmittedFileName() {
		return submittedFileName;
	}

	public void setSubmittedFileName(String submittedFileName) {
		this.submittedFileName = submittedFileName;
	}

	public String getBaseName() {
		return baseName;
	}

	public void setBaseName(String baseName) {
		this.baseName = baseName;
	}

	public String getGeneratedName() {
		return generatedName;
	}

	public void setGeneratedName(String generatedName) {
		this.generatedName = generatedName;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getDisposition() {
		return disposition;
	}

	public void setDisposition(String disposition) {
		this.disposition = disposition;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

}

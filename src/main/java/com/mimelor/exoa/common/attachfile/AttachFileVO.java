/*
 * Holds one attachment's data as it moves between upload, storage and download: the module and
 * record it belongs to, its numeric id, where the file lies, and its display and type fields. It
 * is a plain mutable holder with no checks in its setters.
 */
package com.mimelor.exoa.common.attachfile;

public class AttachFileVO {

  private String moduleID;
  private int recordID;
  private int attachID;
  private String attachDir;
  private String attachFile;
  private String attachType;
  private String attachName;
  private String summary;
  private String owner;
  private String contentType;

  public AttachFileVO() {
  }

  public String getAttachDir() {
    return attachDir;
  }

  /**
   * Trims on every read, so attachFile must be set before this is called, or the call throws a
   * NullPointerException.
   */
  public String getAttachFile() {
    return attachFile.trim();
  }

  public int getAttachID() {
    return attachID;
  }

  public String getAttachName() {
    return attachName.trim();
  }

  /**
   * Replaces a null with an empty string and keeps it, so later reads and toString see "" rather
   * than null. The content type, owner and summary getters below do the same.
   */
  public String getAttachType() {
    if (attachType == null) {
      attachType = "";
    }
    return attachType;
  }

  public String getContentType() {
    if (contentType == null) {
      contentType = "";
    }
    return contentType;
  }

  public String getModuleID() {
    return moduleID;
  }

  public String getOwner() {
    if (owner == null) {
      owner = "";
    }
    return owner;
  }

  public int getRecordID() {
    return recordID;
  }

  public String getSummary() {
    if (summary == null) {
      summary = "";
    }
    return summary;
  }

  public void setAttachDir(String attachDir) {
    this.attachDir = attachDir;
  }

  public void setAttachFile(String attachFile) {
    this.attachFile = attachFile;
  }

  public void setAttachID(int attachID) {
    this.attachID = attachID;
  }

  public void setAttachName(String attachName) {
    this.attachName = attachName;
  }

  public void setAttachType(String attachType) {
    this.attachType = attachType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void setModuleID(String moduleID) {
    this.moduleID = moduleID;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public void setRecordID(int recordID) {
    this.recordID = recordID;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  /**
   * Reads the attachName and attachFile fields directly, not through their trimming getters, so
   * this works while they are still unset; StringBuffer then appends "null".
   */
  public String toString() {
    String attachStr = "";
    attachStr = new StringBuffer("ModuleID:").append(moduleID).
        append(";AttachName:").
        append(attachName).
        append(";AttachType:").append(this.getAttachType()).
        append(";AttachFile:").
        append(attachFile).
        append(";AttachDir:").append(this.getAttachDir()).
        append(";recordID:").append(this.getRecordID()).
        append(";AttachID:").append(this.getAttachID()).
        toString();
    return attachStr;
  }

}

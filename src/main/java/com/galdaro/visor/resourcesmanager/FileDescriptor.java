/*
 * Mutable holder describing one downloadable file: a string ident, an expected size, a file type
 * from ProgressiveDownload.FileTypeEnum, a downloaded flag, and update and check-date fields, plus
 * an int id that defaults to -1 and optional item and download ids. The four-argument constructor
 * delegates to the deprecated three-argument one and then replaces its empty check date.
 */
package com.galdaro.visor.resourcesmanager;

public class FileDescriptor {
	
	// attributes
	private int id = -1;
	/**
	 * String key passed to the constructors as "id"; it is separate from the int id, which no
	 * constructor sets.
	 */
	private String ident = null;
	private long precalculatedSize = 0;
	private boolean downloaded;
	private ProgressiveDownload.FileTypeEnum fileType = null;
	/**
	 * Stays null until setDownloadId is called, because no constructor assigns it.
	 */
	private String downloadId;
	
	// properties
	private Integer itemId = null;
	
	// aditional fields
	private Integer hasUpdate = 0;
	/**
	 * Empty rather than null by default, but the four-argument constructor and setCheckDate store
	 * whatever they get, null included.
	 */
	private String checkDate = "";
	
	public FileDescriptor() {
	}

	/**
	 * The String parameter named id is stored in ident, so getId() still returns -1 after this
	 * constructor.
	 */
	@Deprecated
	public FileDescriptor(String id, long precalculatedSize, ProgressiveDownload.FileTypeEnum fileType) {
		this.ident = id;
		this.precalculatedSize = precalculatedSize;
		this.fileType = fileType;
		this.downloaded = false;
		this.hasUpdate = 0;
		this.checkDate = "";
	}
	
	public FileDescriptor(String id, long precalculatedSize, ProgressiveDownload.FileTypeEnum fileType, String checkDate) {
		this(id, precalculatedSize, fileType);
		this.checkDate = checkDate;
	}
	
	public String getIdent() {
		return ident;
	}
	public void setIdent(String ident) {
		this.ident = ident;
	}
	public long getPrecalculatedSize() {
		return precalculatedSize;
	}
	public void setPrecalculatedSize(long precalculatedSize) {
		this.precalculatedSize = precalculatedSize;
	}
	public boolean isDownloaded() {
		return downloaded;
	}
	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
	public ProgressiveDownload.FileTypeEnum getFileType() {
		return fileType;
	}
	public void setFileType(ProgressiveDownload.FileTypeEnum fileType) {
		this.fileType = fileType;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setItemId(Integer id) {
		this.itemId = id;
	}
	public Integer getItemId() {
		return this.itemId;
	}
	/**
	 * Starts at 0, but setHasUpdate accepts null, so this can return null.
	 */
	public Integer getHasUpdate() {
		return hasUpdate;
	}
	public void setHasUpdate(Integer hasUpdate) {
		this.hasUpdate = hasUpdate;
	}
	public String getCheckDate() {
		return checkDate;
	}
	public void setCheckDate(String checkDate) {
		this.checkDate = checkDate;
	}

	public String getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(String downloadId) {
		this.downloadId = downloadId;
	}
	
	
}

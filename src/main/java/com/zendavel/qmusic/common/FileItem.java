/*
 * Holds the descriptive fields of one media entry (names, tags, paths, sizes and flags) as a
 * mutable bean, with getters and setters for most fields. Each constructor fills a different
 * subset of fields and leaves the rest at their initial values. Callers therefore read an empty
 * string, false or 0 for anything they did not supply. No method derives one field from another,
 * so every getter returns exactly what was last stored.
 */
package com.zendavel.qmusic.common;

public class FileItem
{
	/**
	 * Every String field starts as an empty string rather than null, so an item built by a short
	 * constructor returns "" for fields it never set. A constructor or setter that is passed null
	 * still stores null.
	 */
	private String name="";
	private String extension="";
	private String album ="";
	private String artist="";
	private String title="";
	private String trackNumber="";
	private String fileType="";
	private String linkId="";
	private String songId="";
	private String imagePath="";
	private String audioPlaytime="";
	/**
	 * Genre, year and favorite are written only by the fifteen-argument constructor, and the class
	 * has no getter or setter for them.
	 */
	private String genre="";
	private String year ="";
	private String favorite ="";
	private String path="";
	private String time="";
	private String did = "";
	private String size = "";
	private String length = "";
	private String description = "";
	private String rootPath = "";
	private String convertStatus = "";
	/**
	 * Flags start false. Each is changed only by its setter, except that constructors three and
	 * four also write hasSubFolder, isLocalFile and isDirectory.
	 */
	private boolean hasSubFolder = false;
	private boolean convertFileExist = false;
	private boolean videoSupport = false;
	
	private boolean isAlbumReady = false;
	private boolean isReady = false;
	private boolean isLocalFile = false;
	private boolean isDirectory = false;
	
	/**
	 * Height and width start at 0 and are set by the eleven-argument constructor or their setters.
	 * Duration starts at 0 and changes only through setDuration.
	 */
	private int height = 0;
	private int width = 0;
	private int duration = 0;
	
	/**
	 * The argument order is name, extension, fileType. The fifteen-argument constructor takes
	 * fileType before extension, so moving a call between the two means reordering those
	 * arguments.
	 */
	public FileItem(String name, String extension, String fileType)
	{
		this.name = name;
		this.extension = extension;
		this.fileType = fileType;
	}
	
	/**
	 * Fills the tag and identifier fields. It leaves time, size, rootPath, the dimensions and all
	 * flags at their defaults.
	 */
	public FileItem(String fileName, String fileType, String extension, String linkId, String songId, String imagePath,
					String audioPlayTime, String title, String artist, String album, String trackNumber, String genre, String year, String favorite, String path)
	{
		this.name = fileName;
		this.fileType = fileType;
		this.extension = extension;
		this.linkId = linkId;
		this.songId = songId;
		this.imagePath = imagePath;
		this.audioPlaytime = audioPlayTime;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.trackNumber = trackNumber;
		this.genre = genre;
		this.year = year;
		this.favorite = favorite;
		this.path = path;
	}
		
	/**
	 * Stores thumbUrl in imagePath, so getImagePath returns the thumbnail URL for items built this
	 * way. Among the constructors, only this one sets time, size, height, width and hasSubFolder.
	 */
	public FileItem(String name, String extension, String thumbUrl,String path, String rootPath, String time, boolean hasSubFolder, String fileType, int height, int width, String size)
	{
		this.name = name;
		this.extension = extension;
		this.imagePath = thumbUrl;
		this.path = path;
		this.time = time;
		this.hasSubFolder = hasSubFolder;
		this.fileType = fileType;
		this.size = size;
		this.height = height;
		this.width = width;
		this.rootPath = rootPath;
	}
	
	/**
	 * The only constructor that marks the item local. It sets isLocalFile to true, while every
	 * other constructor leaves it false until setLocalFile is called.
	 */
	public FileItem(String name, String extension, String fileType, String path, String rootPath, boolean isDirectory) {
		this.name = name;
		this.extension = extension;
		this.fileType = fileType;
		this.path = path;
		this.rootPath = rootPath;
		isLocalFile = true;
		this.isDirectory = isDirectory;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getExtension() {
		return extension;
	}
	public void setExtension(String extension) {
		this.extension = extension;
	}
	public String getImagePath() {
		return imagePath;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	
	public void setHasSubFolder(boolean hasSubFolder) {
		this.hasSubFolder = hasSubFolder;
	}	
	
	/**
	 * The getter keeps the field's own name rather than an is or get prefix, and pairs with
	 * setHasSubFolder.
	 */
	public boolean hasSubFolder() {
		return hasSubFolder;
	}
	
	public void setReady(boolean isReady) {
		this.isReady = isReady;
	}
	
	public boolean isReady() {
		return isReady;
	}
	
	public String getAlbum() {
		return album;
	}
	public void setAlbum(String album) {
		this.album = album;
	}
	public String getArtist() {
		return artist;
	}
	public void setArtist(String artist) {
		this.artist = artist;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTrackNumber() {
		return trackNumber;
	}
	public void setTrackNumber(String trackNumber) {
		this.trackNumber = trackNumber;
	}
	
	public void setDid(String did) {
		this.did = did;
	}
	
	public String getDid() {
		return did;
	}
	
	public void setAudioPlaytime(String audioPlaytime) {
		this.audioPlaytime = audioPlaytime;
	}
	
	public String getAudioPlaytime() {
		return audioPlaytime;
	}
	
	public void setLocalFile(boolean isLocalFile) {
		this.isLocalFile = isLocalFile;
	}
	
	public boolean isLocalFile() {
		return isLocalFile;
	}
	
	public void setSize(String size) {
		this.size = size;
	}
	
	public String getSize() {
		return size;
	}
	
	public void setConvertStatus(String convertStatus) {
		this.convertStatus = convertStatus;
	}
	
	public String getConvertStatus() {
		return convertStatus;
	}
	
	public void setLength(String length) {
		this.length = length;
	}
	
	public String getLength() {
		return length;
	}
	
	public void setConvertFileExist (boolean isExist) {
		this.convertFileExist = isExist;
	}
	
	public boolean isConvertFileExist () {
		return this.convertFileExist;
	}

	public void setVideoSupport(boolean supported){
		videoSupport = supported;
	}
	
	public boolean isVideoSupport(){
		return videoSupport;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}

	public void setAlbumReady(boolean isAlbumReady) {
		this.isAlbumReady = isAlbumReady;
	}
	
	public boolean isAlbumReady() {
		return isAlbumReady;
	}
	
	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}
	
	public String getRootPath() {
		return rootPath;
	}
	
	/**
	 * Pairs with isDirectory(). The setter keeps the "Is" prefix while the getter drops "get".
	 */
	public void setIsDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}
	
	public boolean isDirectory() {
		return isDirectory;
	}
	
	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	
	public int getDuration()
	{
		return this.duration;
	}
	
	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}
	
	public String getLinkId() {
		return linkId;
	}
	
	public void setSongId(String songId) {
		this.songId = songId;
	}
	
	public String getSongId() {
		return songId;
	}
}

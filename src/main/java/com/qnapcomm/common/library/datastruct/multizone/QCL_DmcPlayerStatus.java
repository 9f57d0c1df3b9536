package com.qnapcomm.common.library.datastruct.multizone;

/**
 * Holds one player's reported state. Every field is text, including track numbers, times and
 * volume, so callers parse any numbers themselves.
 */
public class QCL_DmcPlayerStatus {

	private String status;
	private String deviceName;
	private String playerType;
	private String playerState;
	private String playMode;
	private String playlistTitle;
	private String appType;
	private String trackType;
	private String trackContentType;
	private String trackContent;
	/**
	 * Track position and count are strings, not ints.
	 */
	private String currTrack;
	private String totalTracks;
	private String currTime;
	private String totalTime;
	/**
	 * Volume is kept as text like the other fields. No range is enforced here.
	 */
	private String volume;
	private String repeatMode;
	private String msg;
	
	/**
	 * Every field starts as an empty string, so getters return "" rather than null until a setter
	 * runs. Setters accept null, so that guarantee ends after any set.
	 */
	public QCL_DmcPlayerStatus(){
		status = "";
		deviceName = "";
		playerType = "";
		playerState = "";
		playMode = "";
		playlistTitle = "";
		appType = "";
		trackType = "";
		trackContentType = "";
		trackContent = "";
		currTrack = "";
		totalTracks = "";
		currTime = "";
		totalTime = "";
		volume = "";
		repeatMode = "";
		msg = "";
		
	}
	/**
	 * Overwrites all seventeen fields from another instance. Sharing the String references is
	 * harmless because String is immutable. A null argument throws NullPointerException. A field
	 * added to this class must also be copied here, or it keeps its old value.
	 */
	public void setDmcPlayerStatus(QCL_DmcPlayerStatus dmcPlayerStatus){
		this.status =  dmcPlayerStatus.status;
		this.deviceName = dmcPlayerStatus.deviceName;
		this.playerType = dmcPlayerStatus.playerType;
		this.playerState = dmcPlayerStatus.playerState;
		this.playMode = dmcPlayerStatus.playMode;
		this.playlistTitle = dmcPlayerStatus.playlistTitle;
		this.appType = dmcPlayerStatus.appType;
		this.trackType = dmcPlayerStatus.trackType;
		this.trackContentType =  dmcPlayerStatus.trackContentType;
		this.trackContent =  dmcPlayerStatus.trackContent;
		this.currTrack = dmcPlayerStatus.currTrack;
		this.totalTracks = dmcPlayerStatus.totalTracks;
		this.currTime = dmcPlayerStatus.currTime;
		this.totalTime = dmcPlayerStatus.totalTime;
		this.volume = dmcPlayerStatus.volume;
		this.repeatMode = dmcPlayerStatus.repeatMode;
		this.msg = dmcPlayerStatus.msg;
	}
	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}
	/**
	 * @return the deviceName
	 */
	public String getDeviceName() {
		return deviceName;
	}
	/**
	 * @param deviceName the deviceName to set
	 */
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	/**
	 * @return the playerType
	 */
	public String getPlayerType() {
		return playerType;
	}
	/**
	 * @param playerType the playerType to set
	 */
	public void setPlayerType(String playerType) {
		this.playerType = playerType;
	}
	/**
	 * @return the playerState
	 */
	public String getPlayerState() {
		return playerState;
	}
	/**
	 * @param playerState the playerState to set
	 */
	public void setPlayerState(String playerState) {
		this.playerState = playerState;
	}
	/**
	 * @return the playMode
	 */
	public String getPlayMode() {
		return playMode;
	}
	/**
	 * @param playMode the playMode to set
	 */
	public void setPlayMode(String playMode) {
		this.playMode = playMode;
	}
	/**
	 * @return the playlistTitle
	 */
	public String getPlaylistTitle() {
		return playlistTitle;
	}
	/**
	 * @param playlistTitle the playlistTitle to set
	 */
	public void setPlaylistTitle(String playlistTitle) {
		this.playlistTitle = playlistTitle;
	}
	/**
	 * @return the appType
	 */
	public String getAppType() {
		return appType;
	}
	/**
	 * @param appType the appType to set
	 */
	public void setAppType(String appType) {
		this.appType = appType;
	}
	/**
	 * @return the trackType
	 */
	public String getTrackType() {
		return trackType;
	}
	/**
	 * @param trackType the trackType to set
	 */
	public void setTrackType(String trackType) {
		this.trackType = trackType;
	}
	/**
	 * @return the trackContentType
	 */
	public String getTrackContentType() {
		return trackContentType;
	}
	/**
	 * @param trackContentType the trackContentType to set
	 */
	public void setTrackContentType(String trackContentType) {
		this.trackContentType = trackContentType;
	}
	/**
	 * @return the trackContent
	 */
	public String getTrackContent() {
		return trackContent;
	}
	/**
	 * @param trackContent the trackContent to set
	 */
	public void setTrackContent(String trackContent) {
		this.trackContent = trackContent;
	}
	/**
	 * @return the currTrack
	 */
	public String getCurrTrack() {
		return currTrack;
	}
	/**
	 * @param currTrack the currTrack to set
	 */
	public void setCurrTrack(String currTrack) {
		this.currTrack = currTrack;
	}
	/**
	 * @return the totalTracks
	 */
	public String getTotalTracks() {
		return totalTracks;
	}
	/**
	 * @param totalTracks the totalTracks to set
	 */
	public void setTotalTracks(String totalTracks) {
		this.totalTracks = totalTracks;
	}
	/**
	 * @return the currTime
	 */
	public String getCurrTime() {
		return currTime;
	}
	/**
	 * @param currTime the currTime to set
	 */
	public void setCurrTime(String currTime) {
		this.currTime = currTime;
	}
	/**
	 * @return the totalTime
	 */
	public String getTotalTime() {
		return totalTime;
	}
	/**
	 * @param totalTime the totalTime to set
	 */
	public void setTotalTime(String totalTime) {
		this.totalTime = totalTime;
	}
	/**
	 * @return the volume
	 */
	public String getVolume() {
		return volume;
	}
	/**
	 * @param volume the volume to set
	 */
	public void setVolume(String volume) {
		this.volume = volume;
	}
	/**
	 * @return the repeatMode
	 */
	public String getRepeatMode() {
		return repeatMode;
	}
	/**
	 * @param repeatMode the repeatMode to set
	 */
	public void setRepeatMode(String repeatMode) {
		this.repeatMode = repeatMode;
	}
	/**
	 * @return the msg
	 */
	public String getMsg() {
		return msg;
	}
	/**
	 * @param msg the msg to set
	 */
	public void setMsg(String msg) {
		this.msg = msg;
	}
}

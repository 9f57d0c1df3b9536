package com.zendavel.qmusic.common;

import com.zendavel.qdk.qtshttpapi.musicstation.PlaylistConfig;
import com.zendavel.qdk.qtshttpapi.musicstation.PlaylistResultInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.QTSHttpMusicAPIResult;
import com.zendavel.qdk.qtshttpapi.musicstation.ResultController;
import com.zendavel.qdk.qtshttpapi.musicstation.ShareLinkConfig;
import com.zendavel.qdk.qtshttpapi.musicstation.SmartPlaylistConfig;
import com.qnapcomm.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.common.library.datastruct.multizone.QCL_MusicRemotePlaybackStatus;
import com.qnapcomm.common.library.sdcard.QCL_File;
import com.qnapcomm.common.library.util.QCL_PercentageListener;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wraps ResultController calls for playlists, favourites, file transfer and remote playback. Most
 * methods return an int code: 0 on success, -1 by default (including when the network check
 * fails), -6 for rejected input, -9 when mController is null, and -15 for controller error code
 * 100 where that mapping is applied.
 */
public class MusicStationAPI extends Object implements QBW_AuthenticationAPI {
	private int mRet;
	private QCL_Session mSession;
	private ResultController mController;
	private QBW_CommandResultController mCommandResultController;
	private QBW_CommandResultController mGetFileResultController;

	/**
	 * Returns null when mController is null. Errors from the controller, including
	 * OutOfMemoryError, go to the caller.
	 */
	public byte[] getAudioCoverBytes(String path, boolean isLocal) throws OutOfMemoryError, Exception {
		byte[] coverBytes = null;
		long stimeLong = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			coverBytes = mController.getAudioCoverBytes(mSession, mCommandResultController, path, isLocal);
		}
		DebugLog.log("getAudioCover() time: " + (System.currentTimeMillis() - stimeLong) + "ms");
		return coverBytes;
	}

	/**
	 * Returns an empty string, not null, when mController is null or when mSession is still null
	 * after checkSession().
	 */
	public String getImagePathUri(String targetFile, boolean isLocalFile) {
		String imagePathUri = "";
		long stimeLong = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			if (mSession != null) {
				imagePathUri = mController.getImagePathUri(this.mSession, mCommandResultController, targetFile, isLocalFile);
			}
		}
		stimeLong = System.currentTimeMillis();
		return imagePathUri;
	}

	/**
	 * songIdList holds numeric strings. If any entry fails to parse, the method returns -6 before
	 * the controller is called. A null or empty list passes a null array to the controller.
	 */
	public int addPlaylist(String playlistID, ArrayList<String> songIdList, int mode) {
		mRet = -1;
		if (checkNetworkAvailable(true)) {
			long stimeLong = System.currentTimeMillis();
			if (mController != null) {
				boolean result = true;
				checkSession();

				int[] songID = null;
				if (songIdList != null && songIdList.size() > 0) {
					songID = new int[songIdList.size()];
				}
				try {
					if (songID != null) {
						for (int i = 0; i < songIdList.size(); i++) {
							songID[i] = Integer.parseInt(songIdList.get(i));
						}
					}
				} catch (Exception e) {
					DebugLog.log(e);
					return -6;
				}

				// mode 8: user playlist, mode 9: public playlist
				switch (mode) {

					case 8:
						result = mController.addToUserPlaylist(mSession, mCommandResultController, playlistID, songID);
						break;

					case 9:
						result = mController.addToPublicPlaylist(mSession, mCommandResultController, playlistID, songID);
						break;
					case 10:
					default:
						DebugLog.logE("Add play listinvalid type mode");
						result = false;
						break;
				}

				// Unlike the overloads below, this one never maps an error code to -15.
				if (result == true) {
					mRet = 0;
				}

			} else {
				mRet = -9;
			}
			DebugLog.log("addPlaylist() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		}

		return mRet;
	}

	public int changeSongOrderInPlaylist(String playlistID, ArrayList<QCL_AudioEntry> songList) {
		mRet = -1;
		if (checkNetworkAvailable(true)) {
			long stimeLong = System.currentTimeMillis();
			if (mController != null) {
				boolean result = true;
				checkSession();
				result = mController.changeSongOrderInPlaylist(mSession, mCommandResultController, playlistID, songList);
				if (result == true) {
					mRet = 0;
				} else if (mCommandResultController.getErrorCode() == 100) {
					mRet = -15;
				}
			} else {
				mRet = -9;
			}
			DebugLog.log("changeSongOrderInPlaylist() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		}

		return mRet;
	}

	public int addShareLink(ShareLinkConfig shareConfig, ArrayList<QCL_AudioEntry> songList, ArrayList<String> urlList) {
		mRet = -1;
		if (checkNetworkAvailable(true)) {
			long stimeLong = System.currentTimeMillis();
			if (mController != null) {
				boolean result = true;
				checkSession();
				result = mController.addToShareLink(mSession, mCommandResultController, shareConfig, songList, urlList);
				if (result == true) {
					mRet = 0;
				} else if (mCommandResultController.getErrorCode() == 100) {
					mRet = -15;
				}
			} else {
				mRet = -9;
			}
			DebugLog.log("addShareLink() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		}

		return mRet;
	}

	/**
	 * Modes 8 and 9 pass both the old and the new name to the controller. Mode 10 uses only
	 * newPlaylistName.
	 */
	public int addPlaylist(String oldPlaylistName, int mode, String newPlaylistName, ArrayList<QCL_AudioEntry> songList) {
		mRet = -1;
		if (checkNetworkAvailable(true)) {
			long stimeLong = System.currentTimeMillis();
			if (mController != null) {
				boolean result = true;
				checkSession();
				switch (mode) {
					case 8:
						result = mController.addToUserPlaylist(mSession, mCommandResultController, oldPlaylistName, newPlaylistName, songList);
						break;

					case 9:
						result = mController.addToPublicPlaylist(mSession, mCommandResultController, oldPlaylistName, newPlaylistName, songList);
						break;
					case 10:
						PlaylistConfig config = null;
						config = new PlaylistConfig();
						config.setPlaylistName(oldPlaylistName);
						result = mController.addToPlaylist(mSession, mCommandResultController, newPlaylistName, songList);
						break;
					default:
						DebugLog.logE("Add play listinvalid type mode");
						result = false;
						break;
				}

				if (result == true) {
					mRet = 0;
				} else if (mCommandResultController.getErrorCode() == 100) {
					mRet = -15;
				}
			} else {
				mRet = -9;
			}
			DebugLog.log("addPlaylist() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		}

		return mRet;
	}

	/**
	 * config must be non-null for every handled mode. For modes 8 and 9 the new name argument is
	 * an empty string.
	 */
	public int addNewPlaylist(int mode, ArrayList<QCL_AudioEntry> songList, PlaylistConfig config) {
		mRet = -1;
		if (checkNetworkAvailable(true)) {
			long stimeLong = System.currentTimeMillis();
			if (mController != null) {
				boolean result = true;
				checkSession();

				QTSHttpMusicAPIResult newResult = null;
				switch (mode) {
					case 8:
						result = mController.addToUserPlaylist(mSession, mCommandResultController, config.getPlaylistName(), "", songList);
						break;

					case 9:
						result = mController.addToPublicPlaylist(mSession, mCommandResultController, config.getPlaylistName(), "", songList);
						break;
					case 10:
						// create the playlist first, then add the songs to the new playlist ID
						newResult = mController.newPlaylist(mSession, mCommandResultController, config, songList);
						// A null result from newPlaylist counts as failure, and no add request is
						// sent.
						if (newResult != null) {
							PlaylistResultInfo info = (PlaylistResultInfo) newResult.getResultData();
							String playlistId = info.getPlaylistID();
							result = mController.addToPlaylist(mSession, mCommandResultController, playlistId, songList);
						} else {
							result = false;
						}
						break;
					default:
						DebugLog.logE("Add play listinvalid type mode");
						result = false;
						break;
				}

				if (result == true) {
					mRet = 0;
				}

			} else {
				mRet = -9;
			}
			DebugLog.log("addPlaylist() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		}

		return mRet;
	}

	public int removePlaylist(String targetID, int mode) {
		mRet = -1;
		if (checkNetworkAvailable(true)) {
			long stimeLong = System.currentTimeMillis();
			if (mController != null) {
				boolean result = true;
				checkSession();
				// Mode 10 deletes the playlist itself, while modes 8 and 9 use the remove calls.
				switch (mode) {
					case 8:
						result = mController.removeUserPlaylist(mSession, mCommandResultController, targetID);
						break;
					case 9:
						result = mController.removePublicPlaylist(mSession, mCommandResultController, targetID);
						break;
					case 10:
						result = mController.deletePlaylist(mSession, mCommandResultController, targetID);
						break;
					default:
						DebugLog.logE("remove play listinvalid type mode");
						result = false;
						break;
				}
	
				if (result == true) {
					mRet = 0;
				}
			} else {
				mRet = -9;
			}
			DebugLog.log("removePlaylist() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		}

		return mRet;
	}

	public int removePlaylistSongs(String targetID, ArrayList<QCL_AudioEntry> audioList) {
		mRet = -1;
		if (checkNetworkAvailable(true)) {
			long stimeLong = System.currentTimeMillis();
			if (mController != null) {
				checkSession();
				boolean result = mController.removePlaylistSongs(mSession, mCommandResultController, targetID, audioList);
				if (result == true) {
					mRet = 0;
				}
			} else {
				mRet = -9;
			}
			DebugLog.log("removePlaylistSongs() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		}

		return mRet;
	}

	public int savePlaylist(int mode, String oldPlaylistID, PlaylistConfig config) {
		mRet = -1;
		if (checkNetworkAvailable(true)) {
			long stimeLong = System.currentTimeMillis();
			if (mController != null) {
				boolean result = true;
				checkSession();
				// Only mode 10 can be saved. Every other mode returns -1.
				switch (mode) {
					case 10:
						result = mController.savePlaylist(mSession, mCommandResultController, oldPlaylistID, config);
						break;
					default:
						DebugLog.logE("save playlistinvalid type mode");
						result = false;
						break;
				}

				if (result == true) {
					mRet = 0;
				}
			} else {
				mRet = -9;
			}
			DebugLog.log("savePlaylist() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		}

		return mRet;
	}

	public int saveSmartPlaylist(String playlistName, SmartPlaylistConfig config) {
		mRet = -1;
		if (checkNetworkAvailable(true)) {
			long stimeLong = System.currentTimeMillis();
			if (mController != null) {
				boolean result = true;
				checkSession();
				result = mController.saveSmartPlaylist(mSession, mCommandResultController, playlistName, config);

				if (result == true) {
					mRet = 0;
				}
			} else {
				mRet = -9;
			}
			DebugLog.log("savePlaylist() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		}

		return mRet;
	}

	public int addNewSmartPlaylist(SmartPlaylistConfig config) {
		mRet = -1;
		if (checkNetworkAvailable(true)) {
			long stimeLong = System.currentTimeMillis();
			if (mController != null) {
				checkSession();

				// Success means only that the controller returned a non-null result. The result
				// data is not inspected.
				QTSHttpMusicAPIResult newResult = mController.newSmartPlaylist(mSession, mCommandResultController, config);
				if (newResult != null) {
					mRet = 0;
				}
			} else {
				mRet = -9;
			}
			DebugLog.log("addPlaylist() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		}

		return mRet;
	}

	public int addMyFavorite(ArrayList<String> songIdList) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		// A null or empty list is rejected with -6 before any network work starts.
		if (songIdList == null || songIdList.size() == 0) {
			return -6;
		}
		long stimeLong = System.currentTimeMillis();

		if (mController != null) {
			int[] songID = new int[songIdList.size()];
			try {

				// Null entries are skipped and stay 0 in the array. For example, ["12", null, "7"]
				// becomes {12, 0, 7}.
				for (int i = 0; i < songIdList.size(); i++) {
					if (songIdList.get(i) != null) {
						songID[i] = Integer.parseInt(songIdList.get(i));
					}
				}
			} catch (Exception e) {
				DebugLog.log(e);
				return -6;
			}
			checkSession();
			if (mController.addMyFavorite(mSession, mCommandResultController, songID)) {
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		DebugLog.log("addMyFavorite() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);

		return mRet;
	}

	public int addMyFavoriteRadio(QCL_AudioEntry info) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		if (info == null) {
			return -6;
		}
		long stimeLong = System.currentTimeMillis();

		if (mController != null) {
			checkSession();
			// Sends the file name, URL, title and image path of the entry. Other fields of info
			// are not sent.
			if (mController.addMyFavoriteRadio(mSession, mCommandResultController, info.getFileName(), info.getUrl(), info.getTitle(), info.getImagePath())) {
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		DebugLog.log("addMyFavoriteRadio() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);

		return mRet;
	}

	public int removeMyFavorite(ArrayList<String> songIdList) {
		return removeMyFavorite(songIdList, false);
	}

	public int removeMyFavoriteRadio(ArrayList<String> songIdList) {
		return removeMyFavorite(songIdList, true);
	}

	/**
	 * Shared by removeMyFavorite and removeMyFavoriteRadio. isRadio selects the controller call
	 * and the log label.
	 */
	private int removeMyFavorite(ArrayList<String> songIdList, boolean isRadio) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		if (songIdList == null || songIdList.size() == 0) {
			return -6;
		}
		long stimeLong = System.currentTimeMillis();

		if (mController != null) {
			int[] songID = new int[songIdList.size()];
			try {

				// As in addMyFavorite, null ids stay 0 and any unparsable id returns -6.
				for (int i = 0; i < songIdList.size(); i++) {
					if (songIdList.get(i) != null) {
						songID[i] = Integer.parseInt(songIdList.get(i));
					}
				}
			} catch (Exception e) {
				DebugLog.log(e);
				return -6;
			}
			checkSession();
			boolean result;
			if (isRadio) {
				result = mController.removeMyFavoriteRadio(mSession, mCommandResultController, songID);
			} else {
				result = mController.removeMyFavorite(mSession, mCommandResultController, songID);
			}
			if (result) {
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		long etimeLong = System.currentTimeMillis();
		if (isRadio) {
			DebugLog.log("removeMyFavoriteRadio() time: " + (etimeLong - stimeLong) + "ms ,result: " + mRet);
		} else {
			DebugLog.log("removeMyFavorite() time: " + (etimeLong - stimeLong) + "ms ,result: " + mRet);
		}
		return mRet;
	}

	/**
	 * Returns 0 only when the controller reports a value above 0.
	 */
	public int getFileFromServer(QCL_File sourceFile, String destDir, String currentDir, QCL_PercentageListener listener, boolean isLocalFile) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}

		long stimeLong = System.currentTimeMillis();
		if (mController != null) {
			// Uses its own result controller so that cancelGetFileFromServer() stops only this
			// transfer, not commands that share mCommandResultController.
			mGetFileResultController = new QBW_CommandResultController();
			checkSession();
			if (mController.getFileFromServer(mSession, mGetFileResultController, sourceFile, destDir, currentDir, listener, isLocalFile) > 0) {
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		DebugLog.log("getFileFromServer() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		return mRet;
	}

	/**
	 * Returns a size rather than a status code. 0 covers a failed network check, a null
	 * mController and any negative controller result.
	 */
	public int getFileSizeFromServer(String sourceFileName, String remoteFilePath) {
		int result = 0;
		if (!checkNetworkAvailable(true)) {
			return result;
		}

		long stimeLong = System.currentTimeMillis();
		if (mController != null) {
			// This replaces mGetFileResultController, so a later cancel acts on the most recent
			// file request.
			mGetFileResultController = new QBW_CommandResultController();
			checkSession();
			result = mController.getFileSizeFromServer(mSession, mGetFileResultController, sourceFileName, remoteFilePath);
			if (result < 0) {
				result = 0;
			}
		}
		DebugLog.log("getFileSizeFromServer() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		return result;
	}

	/**
	 * Has no effect until getFileFromServer or getFileSizeFromServer has run once.
	 */
	public void cancelGetFileFromServer() {
		if (mGetFileResultController != null) {
			mGetFileResultController.cancel();
		}
	}

	public int getMusicRemotePlaybackStatus(QCL_MusicRemotePlaybackStatus remoteStatus, String zoneID) {
		mRet = -1;
		// Calls the network check with false, whereas every other method here passes true.
		if (!checkNetworkAvailable(false)) {
			return mRet;
		}
		if (remoteStatus == null) {
			return -6;
		}
		long start = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			QTSHttpMusicAPIResult result = mController.getMusicRemotePlaybackStatus(mSession, zoneID, mCommandResultController);
			if (result != null) {
				HashMap<String, String> map = (HashMap<String, String>) result.getResultData();
				if (map != null) {
					String playing = map.get("status"); //int
					String action = map.get("action");
					String volume = map.get("volume");
					String sourcePath = map.get("sourcepath");
					String filePath = map.get("filepath");
					String lastPlayedTime = map.get("lastplayedtime"); //int
					String soundEnable = map.get("checksoundenable");
					String nextMusic = map.get("nextmusic");
					String repeatMode = map.get("repeatmode"); //int
					String lastPausedTime = map.get("pausetime"); //int
					String totalTime = map.get("totaltime"); //int
					String errorCode = map.get("errorcode");
					// Fields are copied only when the map has no error code or an empty one.
					// Otherwise remoteStatus is left unchanged and -1 is returned.
					if (errorCode == null || errorCode.equals("")) {
						remoteStatus.setAction(action);
						remoteStatus.setSourcePath(sourcePath);
						remoteStatus.setFilePath(filePath);
						remoteStatus.setNextMusic(nextMusic);
						remoteStatus.setErrorCode(errorCode);

						// Counts as playing only when status is "1" and the source path is
						// non-empty.
						remoteStatus.setPlaying(!playing.equals("") && !sourcePath.equals("") && playing.equals("1"));
						// An empty value falls back to a default: volume 50, repeat mode 1 and
						// times 0. Sound counts as enabled when its value is empty or "1".
						remoteStatus.setVolume(volume.equals("") ? 50 : Integer.parseInt(volume));
						remoteStatus.setLastPlayedTime(lastPlayedTime.equals("") ? 0 : Integer.parseInt(lastPlayedTime));
						remoteStatus.setSoundEnabled(soundEnable.equals("") || soundEnable.equals("1") ? true : false);
						remoteStatus.setRepeatMode(!repeatMode.equals("") ? Integer.parseInt(repeatMode) : 1);
						remoteStatus.setLastPausedTime(lastPausedTime.equals("") ? 0 : Integer.parseInt(lastPausedTime));
						remoteStatus.setTotalTime(totalTime.equals("") ? 0 : Integer.parseInt(totalTime));

						mRet = 0;
					}
				}
			}
		} else {
			mRet = -9;
		}
		long end = System.currentTimeMillis();

		DebugLog.log("getMusicRemotePlaybackStatus() time: " + (end - start) + "ms ,result: " + mRet);
		return mRet;
	}

	/**
	 * Appends to audioList without clearing it first. Returns 0 whenever result data is present,
	 * even if the entry list is null.
	 */
	public int getMusicRemotePlaylist(ArrayList<QCL_AudioEntry> audioList, String zoneID) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		if (audioList == null) {
			return -6;
		}
		long start = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			QTSHttpMusicAPIResult result = mController.getMusicRemotePlaybackList(mSession, zoneID, mCommandResultController);
			if (result != null && result.getResultData() != null) {
				QCL_AudioListInfo list = (QCL_AudioListInfo) result.getResultData();
				if (list != null && audioList != null && list.getAudioEntryList() != null) {
					audioList.addAll(list.getAudioEntryList());
				}
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		long end = System.currentTimeMillis();

		DebugLog.log("getMusicRemotePlaylist() time: " + (end - start) + "ms ,result: " + mRet);
		return mRet;
	}

	public int setMusicRemotePlaylist(ArrayList<QCL_AudioEntry> audioList) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		if (audioList == null) {
			return -6;
		}
		long start = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			// The whole list is sent in a single request.
			boolean result = mController.setMusicRemotePlaybackList(mSession, mCommandResultController, audioList);
			if (result) {
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		long end = System.currentTimeMillis();

		DebugLog.log("setMusicRemotePlaylist() time: " + (end - start) + "ms ,result: " + mRet);
		return mRet;
	}

	public int musicRemotePlay(QCL_MusicRemotePlaybackStatus remoteStatus, String zoneID) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		if (remoteStatus == null) {
			return -6;
		}
		long start = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			QTSHttpMusicAPIResult result = mController.musicRemotePlay(mSession, zoneID, mCommandResultController, remoteStatus);
			if (result != null && result.getResultData() != null) {
				HashMap<String, String> map = (HashMap<String, String>) result.getResultData();
				String playing = map.get("status");
				// Success requires the returned status to be "1". Any other value returns -1.
				if (playing.equals("1")) {
					mRet = 0;
				}
			}
		} else {
			mRet = -9;
		}
		long end = System.currentTimeMillis();

		DebugLog.log("musicRemotePlay() time: " + (end - start) + "ms ,result: " + mRet);
		return mRet;
	}

	public int musicRemoteStop(String zoneID) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		long start = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			QTSHttpMusicAPIResult result = mController.musicRemoteStop(mSession, zoneID, mCommandResultController);
			if (result != null && result.getResultData() != null) {
				HashMap<String, String> map = (HashMap<String, String>) result.getResultData();
				String playing = map.get("status");
				// The stop call also counts as successful only when status is "1".
				if (playing.equals("1")) {
					mRet = 0;
				}
			}
		} else {
			mRet = -9;
		}
		long end = System.currentTimeMillis();
		DebugLog.log("musicRemoteStop() time: " + (end - start) + "ms, Result: " + mRet);
		return mRet;
	}

	public int setMusicRemoteRepeatMode(int repeatMode, String zoneID) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		long start = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			QTSHttpMusicAPIResult result = mController.setMusicRemoteRepeatMode(mSession, zoneID, mCommandResultController, repeatMode);
			if (result != null && result.getResultData() != null) {
				HashMap<String, String> map = (HashMap<String, String>) result.getResultData();
				String status = map.get("status");
				// Success requires status "1", the same as for play and stop.
				if (status.equals("1")) {
					mRet = 0;
				}
			}
		} else {
			mRet = -9;
		}
		long end = System.currentTimeMillis();
		DebugLog.log("setMusicRemoteRepeatMode() time: " + (end - start) + "ms, Result: " + mRet);
		return mRet;
	}
}

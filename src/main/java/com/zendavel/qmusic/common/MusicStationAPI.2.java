package com.zendavel.qmusic.common;

import com.zendavel.qdk.qtshttpapi.musicstation.QTSHttpMusicAPIResult;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationUtil;
import com.zendavel.qdk.qtshttpapi.musicstation.ResultController;
import com.qnapcomm.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Wraps ResultController requests into int status codes: 0 on success, -1 when the request fails
 * or the type is not handled, -5 when checkNetworkAvailable fails (most methods), and -9 when no
 * controller is set. The instance is passed to CommonResource.checkAPPVersionSupport as the
 * QBW_AuthenticationAPI.
 */
public class MusicStationAPI implements QBW_AuthenticationAPI {

	private ResultController mController;
	private QCL_Session mSession;
	private QBW_CommandResultController mCommandResultController;
	
	/**
	 * Holds the total count from the most recent getMusicList, getSpecificList,
	 * getSpecificPlaylist or getMyFavorite call. The playlist, share link, random and now-playing
	 * calls do not touch it.
	 */
	private int			mTotalSize;
	/**
	 * Set per type in getSpecificList and read after the request. The default case leaves the
	 * previous value, but no sort runs there because the result is null.
	 */
	private boolean 	mSortByTrack;
	
	/**
	 * Each public call resets this and returns its final value, so the return value and this field
	 * always agree at return.
	 */
	private int			mRet;
	/**
	 * Only read here. When false, entries whose file type is "radio" are dropped by the random and
	 * specific playlist calls.
	 */
	private boolean 	mIsMusicRemoteMode;

	/**
	 * Returns the same field as getSpecificListTotalSize, so it reflects whichever list call ran
	 * last.
	 */
	public int getMusicListTotalSize() {
		return mTotalSize;
	}

	/**
	 * Fetches one page of the list selected by type into outputAudioListInfo and returns a status
	 * code. Returns 0 only when the result data is a non-null QCL_AudioListInfo. A null
	 * outputAudioListInfo still updates mTotalSize.
	 */
	public int getMusicList(QCL_AudioListInfo outputAudioListInfo, int type,
			int startIndex, int maxResultNum, QtsMusicStationDefineValue.MusicSortingType sortType,
			QtsMusicStationDefineValue.SortingDirection sortDirection) {

		mRet = -1;
		if (checkNetworkAvailable(true) == false) {
			mRet = -5;
			return mRet;
		}

		long startTime = System.currentTimeMillis();

		// Reset before the request, so a failed call reports 0 through getMusicListTotalSize.
		mTotalSize = 0;

		if (mController != null) {
			// Runs before any request so every branch below uses the current mSession.
			checkSession();
			QTSHttpMusicAPIResult httpResult = null;
			
			String music_type = QtsMusicStationUtil.transferMusicSortTypeIntToString(sortType);
			String sort_type = QtsMusicStationUtil.transferSortDirectionIntToString(sortDirection);
			
			switch (type) {
			case 7:
				httpResult = mController.getMyFavorite(mSession, mCommandResultController,
						startIndex, maxResultNum, music_type, sort_type);
				break;
			case 1:
				httpResult = mController.getArtistList(mSession, mCommandResultController,
						startIndex, maxResultNum, music_type, sort_type);
				break;
			case 2:
				httpResult = mController.getAlbumList(mSession, mCommandResultController,
						startIndex, maxResultNum, music_type, sort_type);
				break;
			case 3:
				httpResult = mController.getGenreList(mSession, mCommandResultController,
						startIndex, maxResultNum, music_type, sort_type);
				break;
			case 4:
				httpResult = mController.getSongList(mSession, mCommandResultController,
						startIndex, maxResultNum, music_type, sort_type);
				break;
			case 5:
				httpResult = mController.getFolderList(mSession, mCommandResultController,
						startIndex, maxResultNum, music_type, sort_type);
				break;
			case 6:
				// When CommonResource returns 1, the spotlight request is used, and it takes no
				// paging or sort arguments: startIndex, maxResultNum and both sort strings are
				// ignored.
				if( CommonResource.checkAPPVersionSupport(15,this) == 1 ) {
					httpResult = mController.getSpotlightLastImportList(mSession, mCommandResultController);
				}
				else {
					httpResult= mController.getRecentNewList(mSession, mCommandResultController,startIndex, maxResultNum, music_type, sort_type);
				}
				break;				
			case 12:
				// Same split as type 6: the spotlight request is unpaged and unsorted.
				if( CommonResource.checkAPPVersionSupport(14,this) == 1 ) {
					httpResult = mController.getSpotlightMostPlayedList(mSession, mCommandResultController);
				}
				else {
					httpResult= mController.getFrequentelyPlay(mSession, mCommandResultController,startIndex, maxResultNum, music_type, sort_type);
				}
				break;
			case 15:
				httpResult= mController.getQsync(mSession, mCommandResultController,startIndex, maxResultNum, music_type, sort_type);
				break;
			case 13:				
				httpResult= mController.getTrashCan(mSession, mCommandResultController,startIndex, maxResultNum, music_type, sort_type);				
				break;
			case 19:				
				httpResult= mController.getTuneInList(mSession, mCommandResultController,startIndex, maxResultNum, music_type, sort_type);
				break;
			case 20:
				httpResult= mController.getMyFavoriteRadioList(mSession, mCommandResultController,
						startIndex, maxResultNum, music_type, sort_type);
				break;
			case 16:
				httpResult= mController.getQsyncFolderList(mSession, mCommandResultController,
						startIndex, maxResultNum, music_type, sort_type);
				break;
				
			case 14:
				httpResult= mController.getPrivateCollection(mSession, mCommandResultController,
						startIndex, maxResultNum, music_type, sort_type);
				break;
				
			case 17:	
				httpResult= mController.getPrivateCollectionFolderList(mSession, mCommandResultController,
						startIndex, maxResultNum, music_type, sort_type);
				break;
			// Unhandled types leave mRet at -1 and make no request.
			default:
				httpResult = null;
				DebugLog.logE("Get music list invalid type mode");
			}
			
			if (httpResult != null && httpResult.getResultData() != null) {
				QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult.getResultData();
				if (core_getListInfo_info != null) {
					if (outputAudioListInfo != null) {
						outputAudioListInfo.setAudioEntryList(
								core_getListInfo_info.getAudioEntryList());
						outputAudioListInfo.setTotalCounts(
								core_getListInfo_info.getTotalCounts());
						outputAudioListInfo.setCurPage(
								core_getListInfo_info.getCurPage());
						outputAudioListInfo.setPageSize(
								core_getListInfo_info.getPageSize());
					}
	
					// Taken from the server response, not from the length of the returned entry
					// list.
					mTotalSize = core_getListInfo_info.getTotalCounts();
					mRet = 0;
				}
			}
		} else {
			mRet = -9;
		}

		
		long endTime = System.currentTimeMillis();
		long processTime = endTime - startTime;
		String logStr = "getMusicList() time: " + processTime + "ms ,result: " + mRet;
		DebugLog.log(logStr);
		
		return mRet;
	}

	/**
	 * Same field as getMusicListTotalSize.
	 */
	public int getSpecificListTotalSize() {
		return mTotalSize;
	}

	/**
	 * Fetches the entries inside one item (keyword) of the list kind given by type. For types 1
	 * and 2, mSortByTrack decides whether the entries are re-sorted locally. artistView 1 asks for
	 * the artist's album list instead of the detail list.
	 */
	public int getSpecificList(QCL_AudioListInfo outputAudioListInfo,
			String keyword, int type, int startIndex, int maxResultNum,
			QtsMusicStationDefineValue.MusicSortingType sortType,
			QtsMusicStationDefineValue.SortingDirection sortDirection, int artistView) {
		mRet = -1;
		if (checkNetworkAvailable(true)==false) {
			mRet = -5;
			return mRet;
		}
		long startTime = System.currentTimeMillis();

		mTotalSize = 0;
		if (mController != null ) {
			
			String music_type = QtsMusicStationUtil.transferMusicSortTypeIntToString(sortType);
			String sort_type = QtsMusicStationUtil.transferSortDirectionIntToString(sortDirection);
			checkSession();
			
			// Stays empty when there is no session. It is only used for the version comparison in
			// types 1 and 2.
			String	nasFW = "";
			if( mSession != null ) {
				nasFW = mSession.getServer().getFWversion();
			}
			
			QTSHttpMusicAPIResult httpResult = null;
			switch (type) {
			case 1:
				
				// firmware older than 4.1.1: the result is sorted by track number here
				mSortByTrack = ( CommonResource.compareNASFWversion("4.1.1", nasFW ) < 0 );
				if( artistView == 1 ) {
					httpResult= mController.getArtistDetailAlbumList( mSession, mCommandResultController,
							keyword, startIndex, maxResultNum, music_type, sort_type);	
				}
				else {
					httpResult= mController.getArtistDetailInfoList( mSession, mCommandResultController,
							keyword, startIndex, maxResultNum, music_type, sort_type);
				}
				break;
			case 2:
				
				mSortByTrack = ( CommonResource.compareNASFWversion("4.1.1", nasFW ) < 0 );
				
				httpResult= mController.getAlbumDetailInfoList(mSession, mCommandResultController,
						keyword, startIndex,maxResultNum, music_type, sort_type);
				break;
			case 3:
				// Genre, folder and TuneIn results keep the server order.
				mSortByTrack = false;
				httpResult= mController.getGenreDetailInfoList(mSession, mCommandResultController,
						keyword, startIndex, maxResultNum, music_type, sort_type);
				break;
			case 5:
				mSortByTrack = false;
				httpResult= mController.getFolderDetailInfoList(mSession, mCommandResultController,
						keyword, startIndex,maxResultNum, music_type, sort_type);
				break;
			case 19:
				mSortByTrack = false;
				httpResult= mController.getTuneInDetailInfoList(mSession, mCommandResultController,
						keyword, startIndex,maxResultNum, music_type, sort_type);
				break;
			default:
				httpResult = null;
				DebugLog.logE("Get specific listinvalid type mode");
			}
			if (httpResult != null && httpResult.getResultData() != null) {
				QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult.getResultData();
				if (core_getListInfo_info != null) {
					if (outputAudioListInfo != null) {
						outputAudioListInfo.setAudioEntryList(
								core_getListInfo_info.getAudioEntryList());
						outputAudioListInfo.setTotalCounts(
								core_getListInfo_info.getTotalCounts());
						outputAudioListInfo.setCurPage(
								core_getListInfo_info.getCurPage());
						outputAudioListInfo.setPageSize(
								core_getListInfo_info.getPageSize());
					}

					mTotalSize = core_getListInfo_info.getTotalCounts();
					// Sorts the list read back from outputAudioListInfo with
					// TrackNumberComparator. This happens after mTotalSize is captured, and
					// sorting does not change the count.
					if( mSortByTrack && outputAudioListInfo != null ) {
						ArrayList<QCL_AudioEntry> audio_entry_list = outputAudioListInfo.getAudioEntryList();
						Collections.sort(audio_entry_list, new CommonResource.TrackNumberComparator());
					}
				}
				// Set whenever result data is present, even if it is not usable list info.
				mRet = 0;
			}
		} else {
			mRet = -9;
		}

		
		long endTime = System.currentTimeMillis();
		long processTime = endTime - startTime;
		String logStr = "getSpecificList() time: " + processTime + "ms ,result: " + mRet;
		DebugLog.log(logStr);
		
		return mRet;
	}

	/**
	 * Appends the now-playing entries to the caller's list without clearing it first. The list
	 * must be non-null whenever the server returns entries.
	 */
	public int getNowPlayingList( ArrayList<HashMap<String, Object>> playlist) {
		
		mRet = -1;
		// Unlike most methods here, a missing network returns -1, not -5.
		if (checkNetworkAvailable(true)==false) {
			return mRet;
		}
		
		long startTime = System.currentTimeMillis();

		if (mController != null ) {
			checkSession();
			QTSHttpMusicAPIResult httpResult = mController.getNowPlayingList( mSession, mCommandResultController);
			if (httpResult != null && httpResult.getResultData() != null) {
				HashMap<String, Object> core_getNowPlayList = (HashMap<String, Object>) httpResult
						.getResultData();

				if (core_getNowPlayList != null) {
					// Music List
					HashMap<String, Object>[] songList = (HashMap<String, Object>[]) core_getNowPlayList
							.get("GetFileList");
					if (songList != null) {
						// Each map goes through fillInfoToList before it is added, so the caller
						// receives the processed maps in server order.
						for (int iIdx = 0; iIdx < songList.length; iIdx++) {
							fillInfoToList(songList[iIdx]);
							playlist.add(songList[iIdx]);
						}
					}
				}
				// Returns 0 even when the response has no "GetFileList" entry and nothing is
				// added.
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		
		long endTime = System.currentTimeMillis();
		long processTime = endTime - startTime;
		String logStr = "getNowPlayingList() time: " + processTime + "ms ,result: " + mRet;
		DebugLog.log(logStr);
		
		return mRet;
	}

	/**
	 * Returns the server's random selection. Radio entries are dropped unless mIsMusicRemoteMode
	 * is set. A missing network returns -1.
	 */
	public int getRandomPlayistSongs(
			QCL_AudioListInfo outputAudioListInfo) {

		mRet = -1;
		if (checkNetworkAvailable(true)==false) {
			return mRet;
		}
		
		long startTime = System.currentTimeMillis();

		if (mController != null ) {
			checkSession();
			QTSHttpMusicAPIResult httpResult = mController.getRandomPlayListSongs( mSession, mCommandResultController);
			if (httpResult != null && httpResult.getResultData() != null) {
				QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult
						.getResultData();
				if (core_getListInfo_info != null) {
					if (outputAudioListInfo != null) {
						
						ArrayList<QCL_AudioEntry> audio_entry_list = new ArrayList<QCL_AudioEntry>();
						
						if( core_getListInfo_info.getAudioEntryList() != null ) {
							for( QCL_AudioEntry music_entry : core_getListInfo_info.getAudioEntryList() ) {
								String file_type = music_entry.getFileType();
								// Example: 10 entries with 3 of type "radio" and remote mode off
								// leave 7 entries.
								if (file_type != null && file_type.equals("radio")) {
									if( mIsMusicRemoteMode == false ) {
										continue;
									}
								}
								audio_entry_list.add(music_entry);
							}
						}
						outputAudioListInfo.setAudioEntryList(audio_entry_list);
						// The total is the filtered count (7 in the example above), not the
						// server's total.
						outputAudioListInfo.setTotalCounts(audio_entry_list.size());
						outputAudioListInfo.setCurPage(core_getListInfo_info.getCurPage());
						outputAudioListInfo.setPageSize(core_getListInfo_info.getPageSize());
					}
					mRet = 0;
				}
			}
		} else {
			mRet = -9;
		}
		
		long endTime = System.currentTimeMillis();
		long processTime = endTime - startTime;
		String logStr = "getRandomPlaylistSongs() time: " + processTime + "ms ,result: " + mRet;
		DebugLog.log(logStr);
		
		return mRet;
	}

	
	/**
	 * Note the parameter order: maxResultNum comes before startIndex, unlike getMusicList. Types
	 * 18 and 11 require checkAPPVersionSupport(0) to return 1; otherwise mRet stays -1.
	 */
	public int getPlaylist(QCL_AudioListInfo outputAudioListInfo,
			int type, int maxResultNum,int startIndex, QtsMusicStationDefineValue.MusicSortingType sortType,
			QtsMusicStationDefineValue.SortingDirection sortDirection) {

		mRet = -1;
		if (checkNetworkAvailable(true)==false) {
			mRet = -5;
			return mRet;
		}
		
		long startTime = System.currentTimeMillis();
		if (mController != null ) {
			String music_sort_type = QtsMusicStationUtil.transferMusicSortTypeIntToString(sortType);
			String sort_type = QtsMusicStationUtil.transferSortDirectionIntToString(sortDirection);
			checkSession();
			
			int			totalCount = 0;
			// Defaults used when a branch does not overwrite them. The older-firmware path of type
			// 10 keeps these values.
			int			curPage = startIndex;
			int			pageSize = maxResultNum;
			
			ArrayList<QCL_AudioEntry> 	audio_entry_list = new ArrayList<QCL_AudioEntry>();
			switch (type) {
			case 18:
				if( CommonResource.checkAPPVersionSupport(0,this) == 1 ) {
					QTSHttpMusicAPIResult httpResult = mController.getAllPlaylist( mSession, mCommandResultController,startIndex, maxResultNum, 
							music_sort_type, sort_type);
					if (httpResult != null 
							&& httpResult.getResultData() != null) {
						QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult.getResultData();
						if (core_getListInfo_info != null) {
							if( core_getListInfo_info.getAudioEntryList() != null ) {
								audio_entry_list.addAll(core_getListInfo_info.getAudioEntryList());
							}
							
							totalCount = core_getListInfo_info.getTotalCounts();
							curPage = core_getListInfo_info.getCurPage();
							pageSize = core_getListInfo_info.getPageSize();					
							mRet = 0;
						}
					}
				}
				else {
					DebugLog.logE("Get play listthis firmware doesn't support smart playlist");
				}
				break;
			case 8:
				{
					QTSHttpMusicAPIResult httpResult = mController.getUserPlaylist( mSession, mCommandResultController,startIndex, maxResultNum, 
							music_sort_type, sort_type);
					if (httpResult != null 
							&& httpResult.getResultData() != null) {
						QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult.getResultData();
						if (core_getListInfo_info != null) {
							if( core_getListInfo_info.getAudioEntryList() != null ) {
								audio_entry_list.addAll(core_getListInfo_info.getAudioEntryList());
							}
							
							totalCount = core_getListInfo_info.getTotalCounts();
							curPage = core_getListInfo_info.getCurPage();
							pageSize = core_getListInfo_info.getPageSize();					
							mRet = 0;
						}
					}
				}
				break;
			case 9:
				{
					QTSHttpMusicAPIResult httpResult = mController.getPublicPlaylist( mSession, mCommandResultController,startIndex, maxResultNum, 
							music_sort_type, sort_type);
					if (httpResult != null 
							&& httpResult.getResultData() != null) {
						QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult.getResultData();
						if (core_getListInfo_info != null) {
							if( core_getListInfo_info.getAudioEntryList() != null ) {
								audio_entry_list.addAll(core_getListInfo_info.getAudioEntryList());
							}
							
							totalCount = core_getListInfo_info.getTotalCounts();
							curPage = core_getListInfo_info.getCurPage();
							pageSize = core_getListInfo_info.getPageSize();					
							mRet = 0;
						}
					}
				}
				break;
			case 11:
				if( CommonResource.checkAPPVersionSupport(0,this) == 1 ) {
					boolean getSmartPlaylist = true;
					QTSHttpMusicAPIResult httpResult = mController.getPlaylist( mSession, mCommandResultController,startIndex, maxResultNum, 
						music_sort_type, sort_type, getSmartPlaylist);
					if (httpResult != null 
							&& httpResult.getResultData() != null) {
						QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult.getResultData();
						if (core_getListInfo_info != null) {
							if( core_getListInfo_info.getAudioEntryList() != null ) {
								audio_entry_list.addAll(core_getListInfo_info.getAudioEntryList());
							}
							
							totalCount = core_getListInfo_info.getTotalCounts();
							curPage = core_getListInfo_info.getCurPage();
							pageSize = core_getListInfo_info.getPageSize();					
							mRet = 0;
						}
					}
				}
				else {
					DebugLog.logE("Get play listthis firmware doesn't support smart playlist");
				}
				break;
			case 10:
				{
					if( CommonResource.checkAPPVersionSupport(0,this) == 1 ) {	
						QTSHttpMusicAPIResult httpResult = mController.getPlaylist( mSession, mCommandResultController, startIndex, maxResultNum, 
								music_sort_type, sort_type);
						if (httpResult != null 
								&& httpResult.getResultData() != null) {
							QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult.getResultData();
							if (core_getListInfo_info != null) {
								if( core_getListInfo_info.getAudioEntryList() != null ) {
									audio_entry_list.addAll(core_getListInfo_info.getAudioEntryList());
								}
								
								totalCount = core_getListInfo_info.getTotalCounts();
								curPage = core_getListInfo_info.getCurPage();
								pageSize = core_getListInfo_info.getPageSize();					
								mRet = 0;
							}
						}
					}
					else {
						// older firmware: combine the public and the user playlists
						QTSHttpMusicAPIResult httpResult = mController.getPublicPlaylist( mSession, mCommandResultController,startIndex, maxResultNum, 
								music_sort_type, sort_type);
						if (httpResult != null 
								&& httpResult.getResultData() != null) {
							QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult.getResultData();
							if (core_getListInfo_info != null) {
								if( core_getListInfo_info.getAudioEntryList() != null ) {
									audio_entry_list.addAll(core_getListInfo_info.getAudioEntryList());
								}
								
								totalCount = core_getListInfo_info.getTotalCounts();
								mRet = 0;
							}
						}
						
						httpResult = mController.getUserPlaylist( mSession, mCommandResultController,startIndex, maxResultNum, 
								music_sort_type, sort_type);
						if (httpResult != null 
								&& httpResult.getResultData() != null) {
							QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult.getResultData();
							if (core_getListInfo_info != null) {
								if( core_getListInfo_info.getAudioEntryList() != null ) {
									audio_entry_list.addAll(core_getListInfo_info.getAudioEntryList());
								}
								
								// Example: a public total of 4 and a user total of 6 give 10. mRet
								// is 0 if either request returned list info.
								totalCount += core_getListInfo_info.getTotalCounts();
								mRet = 0;
							}
						}
					}
				}
				break;
			default:
				DebugLog.logE("Get play listinvalid type mode");
			}
			
			// An empty result leaves outputAudioListInfo untouched, even when mRet is 0, so
			// callers must not expect it to be cleared.
			if( audio_entry_list.size() > 0 ) {
				if (outputAudioListInfo != null) {
					outputAudioListInfo.setAudioEntryList(audio_entry_list);
					outputAudioListInfo.setTotalCounts(totalCount);
					outputAudioListInfo.setCurPage(curPage);
					outputAudioListInfo.setPageSize(pageSize);
				}
			}
		} else {
			mRet = -9;
		}

		
		long endTime = System.currentTimeMillis();
		long processTime = endTime - startTime;
		String logStr = "getPlaylist() time: " + processTime + "ms ,result: " + mRet;
		DebugLog.log(logStr);
		
		return mRet;
	}

	/**
	 * maxResultNum comes before startIndex here too. The output is written only when at least one
	 * entry is returned.
	 */
	public int getShareLinkList(QCL_AudioListInfo outputAudioListInfo,
			int maxResultNum, int startIndex, QtsMusicStationDefineValue.MusicSortingType sortType,
			QtsMusicStationDefineValue.SortingDirection sortDirection) {
		mRet = -1;
		if (checkNetworkAvailable(true) == false) {
			mRet = -5;
			return mRet;
		}

		long startTime = System.currentTimeMillis();

		if (mController != null) {
			String music_sort_type = QtsMusicStationUtil.transferMusicSortTypeIntToString(sortType);
			String sort_type = QtsMusicStationUtil.transferSortDirectionIntToString(sortDirection);
			checkSession();

			int totalCount = 0;
			// These stay 0 when the request fails, but they are then not written, because the list
			// is empty.
			int curPage = 0;
			int pageSize = 0;

			ArrayList<QCL_AudioEntry> audio_entry_list = new ArrayList<QCL_AudioEntry>();

			QTSHttpMusicAPIResult httpResult = mController.getShareLinkList(
					mSession, mCommandResultController, startIndex,
					maxResultNum, music_sort_type, sort_type);
			if (httpResult != null && httpResult.getResultData() != null) {
				QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult
						.getResultData();
				if (core_getListInfo_info != null) {
					if (core_getListInfo_info.getAudioEntryList() != null) {
						audio_entry_list.addAll(core_getListInfo_info
								.getAudioEntryList());
					}

					totalCount = core_getListInfo_info.getTotalCounts();
					curPage = core_getListInfo_info.getCurPage();
					pageSize = core_getListInfo_info.getPageSize();
					mRet = 0;
				}
			}

			if (audio_entry_list.size() > 0) {
				if (outputAudioListInfo != null) {
					outputAudioListInfo.setAudioEntryList(audio_entry_list);
					outputAudioListInfo.setTotalCounts(totalCount);
					outputAudioListInfo.setCurPage(curPage);
					outputAudioListInfo.setPageSize(pageSize);
				}
			}
		} else {
			mRet = -9;
		}

		long endTime = System.currentTimeMillis();
		long processTime = endTime - startTime;
		String logStr = "getShareLinkList() time: " + processTime + "ms ,result: " + mRet;
		DebugLog.log(logStr);

		return mRet;
	}

	/**
	 * Fetches the entries of one playlist or share link named by keyword. When allow_radio is true
	 * and remote mode is off, radio entries are skipped. When allow_radio is false, every entry is
	 * kept.
	 */
	public int getSpecificPlaylist(QCL_AudioListInfo outputAudioListInfo,
			String keyword, int type, int startIndex, int maxResultNum, boolean allow_radio,
			QtsMusicStationDefineValue.MusicSortingType sortType,
			QtsMusicStationDefineValue.SortingDirection sortDirection) {
		mRet = -1;
		if (checkNetworkAvailable(true)==false) {
			mRet = -5;
			return mRet;
		}
		
		long startTime = System.currentTimeMillis();

		mTotalSize = 0;
		if (mController != null) {
			String music_type = QtsMusicStationUtil.transferMusicSortTypeIntToString(sortType);
			String sort_type = QtsMusicStationUtil.transferSortDirectionIntToString(sortDirection);
			checkSession();
			QTSHttpMusicAPIResult httpResult = null;
			switch (type) {
			case 10:
				httpResult= mController.getPlaylistDetail(mSession, mCommandResultController,
						keyword, startIndex, maxResultNum, music_type, sort_type);
				break;
			case 8:
				httpResult= mController.getUserPlaylistDetail(mSession, mCommandResultController,
						keyword, startIndex, maxResultNum, music_type, sort_type);
				break;
			case 9:
				httpResult= mController.getPublicPlaylistDetail(mSession, mCommandResultController,
						keyword, startIndex, maxResultNum, music_type, sort_type);
				break;
			case 21:
				httpResult= mController.getShareLinkListDetail(mSession, mCommandResultController,
						keyword, startIndex, maxResultNum, music_type, sort_type);
				DebugLog.logE("Get specific play listinvalid type mode");
				break;
			default:
				httpResult = null;
				DebugLog.logE("Get specific play listinvalid type mode");
			}			

			if (httpResult != null && httpResult.getResultData() != null) {
				QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult
						.getResultData();
				if (core_getListInfo_info != null) {
					
					ArrayList<QCL_AudioEntry> audio_entry_list = new ArrayList<QCL_AudioEntry>();
					if( core_getListInfo_info.getAudioEntryList() != null ) {
						for( QCL_AudioEntry music_entry : core_getListInfo_info.getAudioEntryList() ) {
							if( allow_radio == true ) {
								String file_type = music_entry.getFileType();
								if (file_type != null && file_type.equals("radio")) {
									if( mIsMusicRemoteMode == false ) {
										continue;
									}
								}
							}	
							audio_entry_list.add(music_entry);
						}
					}
					// The server total is reported, not the filtered length. Example: 10 entries
					// with 3 radio ones skipped give a list of 7 with a total count of 10.
					mTotalSize = core_getListInfo_info.getTotalCounts();
					if (outputAudioListInfo != null) {
						outputAudioListInfo.setCurPage(core_getListInfo_info.getCurPage());
						outputAudioListInfo.setPageSize(core_getListInfo_info.getPageSize());
						outputAudioListInfo.setTotalCounts(mTotalSize);
						outputAudioListInfo.setAudioEntryList(audio_entry_list);
					}
				}
				mRet = 0;
			}
		} else {
			mRet = -9;
		}

		
		long endTime = System.currentTimeMillis();
		long processTime = endTime - startTime;
		String logStr = "getSpecificPlaylist() time: " + processTime + "ms ,result: " + mRet;
		DebugLog.log(logStr);
		
		return mRet;
	}

	/**
	 * Fetches favorites without paging, using the getMyFavorite overload that takes only the sort
	 * strings.
	 */
	public int getMyFavorite(QCL_AudioListInfo outputAudioListInfo,
			QtsMusicStationDefineValue.MusicSortingType sortType,
			QtsMusicStationDefineValue.SortingDirection sortDirection) {
		mRet = -1;
		if (checkNetworkAvailable(true)==false) {
			mRet = -5;
			return mRet;
		}
		
		long startTime = System.currentTimeMillis();
		if (mController != null ) {
			String music_type = QtsMusicStationUtil.transferMusicSortTypeIntToString(sortType);
			String sort_type = QtsMusicStationUtil.transferSortDirectionIntToString(sortDirection);
			checkSession();
			
			QTSHttpMusicAPIResult httpResult = mController.getMyFavorite(mSession, mCommandResultController,
					music_type, sort_type);
			
			if (httpResult != null && httpResult.getResultData() != null) {
				QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult.getResultData();
				if (core_getListInfo_info != null) {
					if (outputAudioListInfo != null) {
						outputAudioListInfo.setAudioEntryList(
								core_getListInfo_info.getAudioEntryList());
						outputAudioListInfo.setTotalCounts(
								core_getListInfo_info.getTotalCounts());
						outputAudioListInfo.setCurPage(
								core_getListInfo_info.getCurPage());
						outputAudioListInfo.setPageSize(
								core_getListInfo_info.getPageSize());						
					}
					// mTotalSize is not reset first, so a failed request leaves the value from the
					// previous call.
					mTotalSize = core_getListInfo_info.getTotalCounts();
				}
				mRet = 0;
			}
		} else {
			mRet = -9;
		}

		
		long endTime = System.currentTimeMillis();
		long processTime = endTime - startTime;
		String logStr = "getMyFavorite() time: " + processTime + "ms ,result: " + mRet;
		DebugLog.log(logStr);
		
		return mRet;
	}

}

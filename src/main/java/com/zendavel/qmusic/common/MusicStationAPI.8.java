package com.zendavel.qmusic.common;

import android.content.Context;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.appcenter.SYSAppCenterQPKGEntry;
import com.zendavel.qdk.qtshttp.system.qmediacs.MCStatusResult;
import com.zendavel.qdk.qtshttpapi.musicstation.QTSHttpMusicAPIResult;
import com.zendavel.qdk.qtshttpapi.musicstation.ResultController;
import com.qnapcomm.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.qnapcomm.base.wrapper.loginmanager.QBW_SessionManager;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.common.library.datastruct.multizone.QCL_BluetoothDeviceInfo;
import com.qnapcomm.common.library.util.QCL_NetworkCheck;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class MusicStationAPI implements QBW_AuthenticationAPI
{
	private ResultController mController;
	private int mRet;
	private static Context mContext;

	private QCL_Server mServer;
	private QCL_Session mSession;
	private QBW_CommandResultController mCommandResultController;
	private Thread mGetSessionThread;
	private QtsHttpCancelController mCancelController;
	private static QtsHttpSystem mHttpSystem;

	public int bluetoothPairConnectDevice(String serverIP, String macAddress, QCL_BluetoothDeviceInfo connectedDevice)
	{
		// Return codes shared by these calls: 0 success, -1 request failed, -5 no network, -6 bad
		// argument, -9 no controller. mRet is reset first so an earlier 0 never carries over. The
		// -6 path returns without touching mRet.
		mRet = -1;
		if (checkNetworkAvailable(false) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (macAddress == null || connectedDevice == null)
			return -6;

		QTSHttpMusicAPIResult resultPair;
		long startTime = System.currentTimeMillis();
		if (mController != null)
		{
			checkSession();
			resultPair = mController.bluetoothPairConnectDevice(mSession, serverIP, macAddress, mCommandResultController);
			if (resultPair != null)
			{
				// Only the first device in the returned list is copied. An empty list leaves the
				// result at -1.
				if (resultPair.getBluetoothDeviceList().size() > 0)
				{
					connectedDevice.setBluetoothDeviceInfo(resultPair.getBluetoothDeviceList().get(0));
					mRet = 0;
				}
				else
				{
					DebugLog.log("getBluetoothScanDevice() device count: " + resultPair.getBluetoothDeviceCount() + " != render device list: " + resultPair.getBluetoothDeviceList().size());
				}
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("getBluetoothScanDevice() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	public int bluetoothRemoveDevice(String serverIP, String macAddress)
	{
		mRet = -1;
		boolean ret = false;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (serverIP == null || serverIP.equals("") || macAddress == null || macAddress.equals(""))
			return -6;

		long startTime = System.currentTimeMillis();
		if (mController != null)
		{
			checkSession();
			ret = mController.bluetoothRemoveDevice(mSession, serverIP, macAddress, mCommandResultController);
			if (ret)
			{
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("bluetoothRemoveDevice() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	public int getBluetoothDeviceStatus(String ip, String macAddress, QCL_BluetoothDeviceInfo result)
	{
		mRet = -1;
		if (checkNetworkAvailable(false) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (macAddress == null || macAddress.equals("") || result == null)
			return -6;

		long startTime = System.currentTimeMillis();
		QTSHttpMusicAPIResult resultStatus;
		if (mController != null)
		{
			checkSession();
			resultStatus = mController.getBluetoothDeviceStatus(mSession, ip, macAddress, mCommandResultController);
			if (resultStatus != null)
			{
				if (resultStatus.getBluetoothDeviceStatus() != null)
				{
					result.setBluetoothDeviceInfo(resultStatus.getBluetoothDeviceStatus());
				}
				// Any non-null reply counts as success, even when it carries no device status. In
				// that case result is left unchanged.
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("getDmcPlaybackStatus() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	public int setBluetoothPlaylist(ArrayList<QCL_AudioEntry> audioList, String macAddress)
	{
		mRet = -1;
		boolean ret = false;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (macAddress == null || macAddress.equals("") || audioList == null)
			return -6;

		long startTime = System.currentTimeMillis();
		if (mController != null)
		{
			checkSession();
			ret = mController.setBluetoothPlayList(mSession, audioList, macAddress, mCommandResultController);
			if (ret)
			{
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("setBluetoothPlaylist() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	public int getBluetoothPlaylist(String macAddress, ArrayList<QCL_AudioEntry> audioList)
	{
		mRet = -1;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (macAddress == null || macAddress.equals("") || audioList == null)
			return -6;

		long startTime = System.currentTimeMillis();
		QTSHttpMusicAPIResult result;
		if (mController != null)
		{
			checkSession();
			result = mController.getBluetoothPlaylist(mSession, macAddress, mCommandResultController);
			if (result != null && result.getResultData() != null)
			{
				QCL_AudioListInfo resultData = (QCL_AudioListInfo) result.getResultData();
				if (resultData != null)
				{
					// Entries are appended. audioList is not cleared first.
					if (audioList != null && resultData.getAudioEntryList() != null)
						audioList.addAll(resultData.getAudioEntryList());
				}
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("getBluetoothPlaylist() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	public int setBluetoothPlay(String serverIP, String macAddress, String songId, int sourceType, int index, int volume, int shuffle)
	{
		mRet = -1;
		boolean ret = false;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (serverIP == null || serverIP.equals("") || macAddress == null || macAddress.equals("") || songId == null || songId.equals(""))
			return -6;

		long startTime = System.currentTimeMillis();
		if (mController != null)
		{
			// Out-of-range arguments are replaced, not rejected. sourceType outside 1..3 becomes
			// 1, a negative index becomes 0, volume outside 1..100 becomes 50 (so 0 and 150 both
			// play at 50), and shuffle outside 0..1 becomes 0.
			if (sourceType <= 0 || sourceType > 3)
				sourceType = 1;
			index = Math.max(index, 0);
			if (volume <= 0 || volume > 100)
				volume = 50;
			if (shuffle <= -1 || shuffle > 1)
				shuffle = 0;
			checkSession();
			ret = mController.setBluetoothPlay(mSession, serverIP, macAddress, songId, sourceType, index, volume, shuffle, mCommandResultController);
			if (ret)
			{
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("setBluetoothPlay() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	public int setBluetoothStop(String serverIP, String macAddress)
	{
		mRet = -1;
		boolean ret = false;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (macAddress == null || macAddress.equals(""))
			return -6;

		long startTime = System.currentTimeMillis();
		if (mController != null)
		{
			checkSession();
			ret = mController.setBluetoothStop(mSession, serverIP, macAddress, mCommandResultController);
			if (ret)
			{
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("setBluetoothStop() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	public int setBluetoothVolume(String ip, String macAddress, int volume)
	{
		mRet = -1;
		boolean ret = false;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (ip == null || ip.equals("") || macAddress == null || macAddress.equals(""))
			return -6;

		long startTime = System.currentTimeMillis();
		if (mController != null)
		{
			// Here volume is clamped instead of reset: 150 becomes 100 and -3 becomes 0.
			volume = Math.max(volume, 0);
			volume = Math.min(volume, 100);
			checkSession();
			ret = mController.setBluetoothVolume(mSession, ip, macAddress, volume, mCommandResultController);
			if (ret)
			{
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("setBluetoothVolume() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	public int setBluetoothRepeatMode(String ip, String macAddress, int repeatMode)
	{
		mRet = -1;
		boolean ret = false;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (ip == null || ip.equals("") || macAddress == null || macAddress.equals(""))
			return -6;

		long startTime = System.currentTimeMillis();
		if (mController != null)
		{
			// Only values of zero or below are replaced, by 1. There is no upper bound.
			if (repeatMode <= 0)
				repeatMode = 1;
			checkSession();
			ret = mController.setBluetoothRepeatMode(mSession, ip, macAddress, repeatMode, mCommandResultController);
			if (ret)
			{
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("setBluetoothRepeatMode() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	public int setBluetoothShuffleMode(String ip, String macAddress, int shuffleMode)
	{
		mRet = -1;
		boolean ret = false;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (ip == null || ip.equals("") || macAddress == null || macAddress.equals(""))
			return -6;

		long startTime = System.currentTimeMillis();
		if (mController != null)
		{
			// Any value other than 0 or 1 becomes 0.
			if (shuffleMode < 0 || shuffleMode > 1)
				shuffleMode = 0;
			checkSession();
			ret = mController.setBluetoothShuffleMode(mSession, ip, macAddress, shuffleMode, mCommandResultController);
			if (ret)
			{
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("setBluetoothRepeatMode() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	public int setBluetoothConnectDevice(String ip, String macAddress)
	{
		mRet = -1;
		boolean ret = false;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (ip == null || ip.equals("") || macAddress == null || macAddress.equals(""))
			return -6;

		long startTime = System.currentTimeMillis();
		if (mController != null)
		{
			checkSession();
			ret = mController.setBluetoothConnectDevice(mSession, ip, macAddress, mCommandResultController);
			if (ret)
			{
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("setBluetoothConnectDevice() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	public int setBluetoothDisconnectDevice(String ip, String macAddress)
	{
		mRet = -1;
		boolean ret = false;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (ip == null || ip.equals("") || macAddress == null || macAddress.equals(""))
			return -6;

		long startTime = System.currentTimeMillis();
		if (mController != null)
		{
			checkSession();
			ret = mController.setBluetoothDisconnectDevice(mSession, ip, macAddress, mCommandResultController);
			if (ret)
			{
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("setBluetoothConnectDevice() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	public String getServerId()
	{
		// Returns "" when there is no session yet.
		if (mSession != null)
			return mSession.getServer().getUniqueID();
		return "";
	}

	public int getPlatformInfo()
	{
		if (mServer == null)
			return 2;

		// The match is case-sensitive. Any platform without "ARM", and a null server, gives 2.
		if (mServer.getPlatform().contains("ARM"))
		{
			return 1;
		}
		return 2;
	}
	public void setServer(QCL_Server server)
	{
		mServer = server;
	}

	public QCL_Server getServer()
	{
		return mServer;
	}

	public int getSongsInfo(ArrayList<QCL_AudioEntry> songIdList, ArrayList<QCL_AudioEntry> resultAudioList)
	{

		// A null or empty list returns -1 before any network check.
		if (songIdList == null || songIdList.isEmpty())
			return -1;
		String[] songIds = new String[songIdList.size()];
		for (int i = 0; i < songIdList.size(); i++)
		{
			// Array slots keep the list's positions. Null entries and entries with an empty ID
			// leave their slot null.
			if (songIdList.get(i) != null && !songIdList.get(i).getSongID().isEmpty())
				songIds[i] = songIdList.get(i).getSongID();
		}
		return getSongsInfo(songIds, resultAudioList);
	}

	public int getSongsInfo(String[] songIds, ArrayList<QCL_AudioEntry> audioList)
	{

		mRet = -1;
		// Unlike the other calls, a missing network returns -1 here, not -5.
		if (checkNetworkAvailable(true) == false)
			return mRet;

		long startTime = System.currentTimeMillis();
		QTSHttpMusicAPIResult result;
		if (mController != null)
		{
			checkSession();
			ArrayList<String> songIdList = new ArrayList<String>();
			if (songIds != null)
				songIdList.addAll(Arrays.asList(songIds));
			result = mController.getSongsInfo(mSession, songIdList, mCommandResultController);
			if (result != null && result.getResultData() != null)
			{
				QCL_AudioListInfo resultData = (QCL_AudioListInfo) result.getResultData();
				if (resultData != null)
				{
					if (audioList != null && resultData.getAudioEntryList() != null)
						audioList.addAll(resultData.getAudioEntryList());
				}
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("getSongsInfo() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	public int getLyric(String songId, ArrayList<String> resultList)
	{
		mRet = -1;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		long startTime = System.currentTimeMillis();
		QTSHttpMusicAPIResult result;
		if (mController != null)
		{
			checkSession();
			result = mController.getLyric(mSession, songId, mCommandResultController);
			if (result != null && result.getResultData() != null)
			{
				resultList.add((String) result.getResultData());
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("getLyric() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	private boolean isLoginErrorCase(QCL_Session qcl_session, String serverIP, String password, QCL_Server selectServer, QTSHttpMusicAPIResult parseResult, QBW_CommandResultController cmdResultCtrl)
	{
		boolean isLoginFailed = false;
		// These codes return false and skip recording the last connection. Codes 102 and 88 count
		// only when the server uses SSL.
		if ((cmdResultCtrl.getErrorCode() == 102 && selectServer.getSSL().equals("1")) || cmdResultCtrl.getErrorCode() == 84 || cmdResultCtrl.getErrorCode() == 103)
		{
			return false;
		}
		else if (cmdResultCtrl.getErrorCode() == 11)
		{
			isLoginFailed = true;
			DebugLog.log("====Login Failed NAS FW limited===");
		}
		else if (cmdResultCtrl.getErrorCode() == 37)
		{
			DebugLog.log("====Login Failed Station not install===");
			isLoginFailed = true;
		}
		else if (cmdResultCtrl.getErrorCode() == 38)
		{
			// Code 38 is rewritten to 20 or 21, depending on whether the credentials belong to a
			// system admin, before the caller reads it.
			if (mController.isSystemAdmin(serverIP, password, selectServer, cmdResultCtrl))
				cmdResultCtrl.setErrorCode(20);
			else
				cmdResultCtrl.setErrorCode(21);
			DebugLog.log("====Login Failed Station not enable===");
			isLoginFailed = true;
		}
		else if (cmdResultCtrl.getErrorCode() == 91)
		{
			// Code 91 counts as a login failure only when the server message contains one of these
			// two texts. Any other code 91 returns false.
			if (((String) parseResult.getResultData()).contains("The service is not enabled.") || ((String) parseResult.getResultData()).contains("Music Station is currently offline."))
			{
				DebugLog.log("====Login Failed Station not enable===");
				isLoginFailed = true;
			}
		}
		else if (cmdResultCtrl.getErrorCode() == 97 || (selectServer.getSSL().equals("1") && cmdResultCtrl.getErrorCode() == 88))
		{
			isLoginFailed = true;
		}
		else if (cmdResultCtrl.getErrorCode() == 113)
		{
			DebugLog.log("====Login Failed No content resource added===");
			isLoginFailed = true;
		}
		else if (cmdResultCtrl.getErrorCode() == 116)
		{
			// Code 116 logs the session out and changes the code to 72, but still returns false.
			logout(qcl_session, cmdResultCtrl);
			cmdResultCtrl.setErrorCode(72);
			DebugLog.log("====Login fail LOGIN_MEDIALIB_NOT_ENABLE===");
		}
		// The server IP and the password argument are stored on the controller only when the login
		// is treated as failed.
		if (isLoginFailed)
		{
			cmdResultCtrl.setLastConnectionIP(serverIP);
			cmdResultCtrl.setLastConnectionPort(password);
		}
		return isLoginFailed;
	}

	public boolean logout()
	{
		return logout(mSession, mCommandResultController);
	}

	public void checkSession()
	{
		// With no session yet, the refresh runs on the calling thread, so the request that follows
		// has a session to send.
		if (mSession == null)
		{
			this.updateSession();
		}
		else
		{
			// With an existing session, the refresh runs in the background and the current request
			// goes on with the old session. A second refresh is never started while one is still
			// alive.
			if (mGetSessionThread == null || !mGetSessionThread.isAlive())
			{
				try
				{
					mGetSessionThread = new Thread(new Runnable()
					{

						@Override
						public void run()
						{
							updateSession();
						}
					});

					mGetSessionThread.start();
				}
				catch (IllegalThreadStateException ex)
				{
					DebugLog.log(ex.toString());
					// Clearing the thread lets the next checkSession try again instead of seeing a
					// thread that never started.
					mGetSessionThread = null;
				}
			}
		}
	}

	public void checkSessionByLastThread(final Runnable postExecute, final boolean isForceLogin)
	{

		// Only the latest refresh is allowed to finish. Any earlier one is interrupted and
		// cancelled first. postExecute runs on the background thread, not the caller's.
		if (mGetSessionThread != null)
			mGetSessionThread.interrupt();

		// Each refresh thread has its own command controller. Cancelling it stops only this
		// refresh and leaves the shared mCommandResultController alone.
		mGetSessionThread = new Thread()
		{
			final QBW_CommandResultController ctx = new QBW_CommandResultController();

			public void run()
			{
				super.run();
				DebugLog.log("Updating session");
				updateSession(postExecute, isForceLogin, ctx);
			};

			// The overridden interrupt also cancels ctx, so an in-flight acquireSession can stop
			// early and its result is discarded in updateSession.
			public void interrupt()
			{
				super.interrupt();
				ctx.cancel();
			};
		};
		mGetSessionThread.start();
	}

	public void interruptCheckSessionThread()
	{
		if (mGetSessionThread != null)
			mGetSessionThread.interrupt();
	}

	private void updateSession()
	{
		updateSession(null, false, null);
	}

	/**
	 * Called on the caller's thread by checkSession and on a background thread by
	 * checkSessionByLastThread. A null cmdCtrl means the shared mCommandResultController is used.
	 */
	private void updateSession(Runnable postExecute, boolean isForceLogin, QBW_CommandResultController cmdCtrl)
	{

		QBW_SessionManager mMgr = QBW_SessionManager.getSingletonObject();
		// The singleton is initialised lazily with this object as its authentication API. The
		// static mContext must be set before the first refresh.
		if (!mMgr.isInited())
		{
			mMgr.init(new QBW_SessionManagerConfiguration.Builder(mContext).setAuthenticationAPI(this).setSupportRedirect(true).build());
		}

		if (cmdCtrl == null)
		{
			cmdCtrl = mCommandResultController;
		}
		// The force flag is written to the singleton before every acquire, so a plain refresh sets
		// it back to false.
		mMgr.setForceLogin(isForceLogin);
		QCL_Session qcl_session = mMgr.acquireSession(mServer, cmdCtrl);
		// A cancelled controller means checkSessionByLastThread has started a newer refresh, so
		// this result is dropped: mSession, the shared session info and postExecute are left
		// untouched.
		if (!cmdCtrl.isCancelled())
		{
			mSession = qcl_session;
			CommonResource.setSessionInfo(mSession);
			if (postExecute != null)
			{
				DebugLog.log("Replay Bug 0902 - updateSession postExecute run!");
				postExecute.run();
			}
		}
	}

	private int getMMCEnableStatus(QBW_CommandResultController commRet)
	{
		DebugLog.log("[QNAP]--- getMMCEnableStatus()");
		int mmcStatus = -1;
		// The system handle stored here is static and is later used by getQpkgStatus.
		mHttpSystem = (QtsHttpSystem) commRet.getQdkSystem();
		if (mHttpSystem != null)
		{
			try
			{
				if (QCL_NetworkCheck.isNetworkAvailable(mContext))
				{
					MCStatusResult mcStatusResult = mHttpSystem.getMultimediaConsoleStatus(mCancelController);
					// Returns 6 only when the server reports hf_enable == 1. Otherwise, and on any
					// swallowed exception, the result stays -1. An unavailable network also sets
					// error code 145.
					if (mcStatusResult != null && mcStatusResult.getGlobalInfo() != null && mcStatusResult.getGlobalInfo().getHf_enable() == 1)
					{
						mmcStatus = 6;

					}
				}
				else
					commRet.setErrorCode(145);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		DebugLog.log("[QNAP]--- getMMCEnableStatus() status:" + mmcStatus);
		return mmcStatus;
	}
	
	public SYSAppCenterQPKGEntry getQpkgStatus(QtsHttpCancelController cancelController, int qpkgType)
	{
		DebugLog.log("[QNAP]---MusicStationAPI getQpkgStatus()");
		try
		{
			SYSAppCenterQPKGEntry qpkgEntry = new SYSAppCenterQPKGEntry();
			qpkgEntry.setQpkgType(qpkgType);
			// If getMMCEnableStatus has not run yet, mHttpSystem is null. The resulting exception
			// is caught and the method returns null.
			return mHttpSystem.getQPKGStatus(qpkgEntry, cancelController);
		}
		catch (Exception e)
		{
			DebugLog.logE(e.toString());
		}
		return null;
	}

	private String securityQuestionLanguageMapping()
	{

		String languageCode = "";
		String countryCode = "";
		try
		{
			languageCode = Locale.getDefault().getLanguage();
			DebugLog.log("language = " + languageCode);

			countryCode = Locale.getDefault().getCountry();
			DebugLog.log("country is " + countryCode);
		}
		catch (Exception e)
		{
			DebugLog.log("e = " + e);
			languageCode = "ENG";
		}
		// "zh" is compared case-sensitively, unlike the other codes. Chinese with country TW maps
		// to TCH, and any other Chinese locale maps to SCH. Unmatched languages, and a failed
		// locale lookup, give ENG.
		if (languageCode.equals("zh"))
		{
			if (countryCode.equalsIgnoreCase("TW"))
				return "TCH";
			else
				return "SCH";
		}
		else if (languageCode.equalsIgnoreCase("ja"))
			return "JPN";
		else if (languageCode.equalsIgnoreCase("ro"))
			return "ROM";
		else if (languageCode.equalsIgnoreCase("el"))
			return "GRK";
		else if (languageCode.equalsIgnoreCase("ge"))
			return "GER";
		else if (languageCode.equalsIgnoreCase("es"))
			return "SPA";
		else if (languageCode.equalsIgnoreCase("pl"))
			return "POL";
		else if (languageCode.equalsIgnoreCase("nl"))
			return "DUT";
		else if (languageCode.equalsIgnoreCase("cz"))
			return "CZE";
		else if (languageCode.equalsIgnoreCase("it"))
			return "ITA";
		else if (languageCode.equalsIgnoreCase("pt"))
			return "POR";
		else if (languageCode.equalsIgnoreCase("hu"))
			return "HUN";
		else if (languageCode.equalsIgnoreCase("fi"))
			return "FIN";
		else if (languageCode.equalsIgnoreCase("fr"))
			return "FRE";
		else if (languageCode.equalsIgnoreCase("ko"))
			return "KOR";
		else if (languageCode.equalsIgnoreCase("th"))
			return "THA";
		else if (languageCode.equalsIgnoreCase("ru"))
			return "RUS";
		else if (languageCode.equalsIgnoreCase("da"))
			return "DAN";
		else if (languageCode.equalsIgnoreCase("nb"))
			return "NOR";
		else if (languageCode.equalsIgnoreCase("tr"))
			return "TUR";
		else if (languageCode.equalsIgnoreCase("sv"))
			return "SWE";
		else if (languageCode.equalsIgnoreCase("es"))
			return "ESM";
		else if (languageCode.equalsIgnoreCase("en"))
			return "ENG";
		else
			return "ENG";
	}

}

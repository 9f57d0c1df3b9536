/*
 * Plays an audio playlist on a Chromecast receiver through a ChromeCastManager, while the
 * playlist, the current file and a numeric player status are kept locally. A play request first
 * builds a CastMediaItem from the entry (streaming or local URL, MIME type from an XML table,
 * cover image and duration) and then asks the manager to load it from a start position. Progress,
 * state and failure reports come back through the inner MediaChromecastListener, which updates the
 * position fields and the status, moves to the next track at the end of one, and posts numbered
 * messages to an optional Handler. Every status change reaches the registered status listener
 * through updatePlayerStatus.
 */
package com.zendavel.qmusic.audioplayer;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.android.gms.cast.CastDevice;
import com.zendavel.chromecast.CastMediaItem;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UILApplication;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.debugtools.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class ChromecastController extends BasePlayerController {

    private Context mContext;
    private ChromeCastManager mCastManager;
    /**
     * Registered with the cast manager in init; release replaces it with null.
     */
    private MediaCastListenerImpl mMediaCastListenerImpl = new ChromecastController.MediaChromecastListener();
    private MimeTypes mMimeTypes;
    private MusicStationAPI mMusicStationAPI;
    /**
     * 0 for entries that are not local files (streamed through the station API), 1 for local
     * files; passed to setPlayMediaContent unless the URL was rewritten.
     */
    private int mContentType;

    private Handler mHandlerCallback;
    private AudioErrorListener mAudioPlayerErrorListener;
    private AudioPlayerStatusListener mAudioPlayerStatusListener;
    /**
     * Last status set through updatePlayerStatus or directly by the listener; getCurrentPosition
     * returns 0 while it is 6.
     */
    private int mAudioPlayerStatus;
    private int mVolume;
    private int mLastPlayedTime;
    private int mPlayThenSeekPos;
    /**
     * Start offset of the latest load, or -1; getCurrentPosition prefers it while it is positive,
     * and the first updateSeekbar resets it so the receiver's reported time takes over.
     */
    private boolean mEndReached;
    /**
     * Set by stopMediaPlayer, resetPlayerStatus and onMediaPlayEnd; while it is set, the
     * no-argument play reloads the current file from 0 instead of resuming.
     */
    private boolean mDisconnectToResetCastManager;
    /**
     * Blocks overlapping previous/next calls; cleared when a track switch starts, set again when
     * updateMediaStatus sees any state other than 1, when there is no neighbour, or in
     * resetPlayerStatus.
     */
    private boolean mOperationReady;
    /**
     * One-shot flag; the next play(fileItem, seekPos) loads without autoplay and clears it.
     */
    private boolean mPauseAfterPlayOnce;

    /**
     * Only used to pick the toast text when a load fails; matched case-insensitively against the
     * file extension.
     */
    private static final String[] CHROMECAST_AUDIO_SUPPORT_FORMAT =
    {
        "mp3",
        "mp4",
        "aac",
        "wav",
        "webm",
    };

    /**
     * The manager may be null; most operations then return early. mContext must be set before
     * getMimeTypes, which reads the mimetypes XML from its resources.
     */
    public ChromecastController(Context context)
    {
        mCastManager = null;
        mAudioPlayerStatus = 0;
        mVolume = 50;
        mLastPlayedTime = 0;
        mPlayThenSeekPos = -1;
        mEndReached = false;
        mOperationReady = true;
        mPauseAfterPlayOnce = false;
        mContext = context;
        mCastManager = UILApplication.getCastManager(mContext, false);
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        mAudioPlayerService = AudioPlayerService.getInstance();
        getMimeTypes();
        init();
    }

    @Override
    public void play()
    {
        DebugLog.log("play()");
        if(mCastManager != null)
        {
            // After a stop or the end of a track, play is not sent; instead the current file is
            // rebuilt into a media item and loaded from position 0 with autoplay.
            if(mEndReached)
            {
                mLastPlayedTime = 0;
                mPlayThenSeekPos = -1;
                refreshCastMediaItem(mCurrentAudioFile);
                mEndReached = false;
                mCastManager.loadMedia(true, mLastPlayedTime);
                mCastManager.startRefreshTimer();
                return;
            }

            // State 2 is what isPlaying treats as playing, so play and the refresh timer are only
            // started when the receiver is in some other state.
            if(mCastManager.getPlayerState() != 2)
            {
                mCastManager.play();
                mCastManager.startRefreshTimer();
            }
        }
    }

    @Override
    public void play(QCL_AudioEntry fileItem)
    {
        play(fileItem, 0);
    }

    @Override
    public void play(QCL_AudioEntry fileItem, int seekPos)
    {
        if(mCastManager != null && fileItem != null)
        {
            DebugLog.log("play() fileItem: " + fileItem.getFileName() + "seekPos: " + seekPos);
            // Both position fields take seekPos, so play(entry, 30) makes getCurrentPosition
            // report 30 until the receiver's first progress update.
            mLastPlayedTime = seekPos;
            mPlayThenSeekPos = seekPos;
            refreshCastMediaItem(fileItem);
            mEndReached = false;
            // The autoplay flag is the inverse of mPauseAfterPlayOnce.
            mCastManager.loadMedia(!mPauseAfterPlayOnce, mLastPlayedTime);
            mCastManager.startRefreshTimer();
            if(mPauseAfterPlayOnce)
            {
                mPauseAfterPlayOnce = false;
            }
        }
    }

    @Override
    public void pause()
    {
        if(mCastManager == null)
            return;

        mCastManager.pause();
        // Status 2 is reported at once without waiting for the receiver; updateMediaStatus also
        // sets 2 when the receiver reports state 3.
        updatePlayerStatus(2);
    }

    @Override
    public void stop()
    {
        stopMediaPlayer();
    }

    @Override
    public void previous()
    {
        // Calls are ignored while an earlier track switch is still waiting for the receiver.
        if(mOperationReady)
        {
            mOperationReady = false;
            QCL_AudioEntry fileItem = getPreviousFile();
            if(fileItem != null)
            {
                DebugLog.log("Previous Audio File: " + fileItem.getFileName());
                play(fileItem);
                // mOperationReady stays false after this until the receiver reports a state other
                // than 1.
                updatePlayerStatus(8);
            } else
            {
                // With no previous entry the lock is released and, unless the receiver is playing,
                // status 3 is reported, as stop does.
                mOperationReady = true;
                if(!isPlaying())
                    updatePlayerStatus(3);
            }
        }
    }

    @Override
    public void next()
    {
        next(true);
    }

    @Override
    public void reset()
    {
        if(mCastManager == null)
        {
            return;
        } else
        {
            // Clears the playlist and the manager's media state and reports status 0;
            // mCurrentAudioFile is left as it was.
            if(mAudioList != null)
                mAudioList.clear();
            mCastManager.clearMediaState();
            updatePlayerStatus(0);
            return;
        }
    }

    @Override
    public void release()
    {
        if(mCastManager == null)
        {
            return;
        } else
        {
            // Resets first, then passes null as the cast listener in place of the one registered
            // in init.
            reset();
            mCastManager.setCastListener(null);
            return;
        }
    }

    @Override
    public void setPlayerStatusListener(AudioPlayerStatusListener audioPlayerStatusListener)
    {
        mAudioPlayerStatusListener = audioPlayerStatusListener;
    }

    @Override
    public void setErrorListener(AudioErrorListener audioPlayerErrorListener)
    {
        mAudioPlayerErrorListener = audioPlayerErrorListener;
    }

    @Override
    public void setVolume(int volume)
    {
        if(mCastManager == null)
            return;
        // Clamps to 0..getMaxVolume(): 130 becomes 100 and -5 becomes 0.
        if(volume > getMaxVolume())
            volume = getMaxVolume();
        else
        if(volume < 0)
            volume = 0;
        mCastManager.setVolume(volume);
    }

    @Override
    public void clearPlaylist()
    {
        if(mAudioList != null)
            mAudioList.clear();
        // Seeks the receiver to the end, drops the current file and reports status 3 through
        // resetPlayerStatus.
        seekToEnd();
        mCurrentAudioFile = null;
        resetPlayerStatus();
    }

    @Override
    public int seek(int seekPos)
    {
        if(mCastManager == null)
        {
            return 0;
        } else
        {
            // Always returns 0; the position fields are not changed here but follow the next
            // updateSeekbar.
            mCastManager.seek(seekPos);
            return 0;
        }
    }

    @Override
    public int getPlayerStatus()
    {
        return mAudioPlayerStatus;
    }

    @Override
    public int getDuration()
    {
        // The duration comes from the entry's play time, not from the receiver; a non-empty value
        // must be a decimal integer, or parseInt throws NumberFormatException.
        if(mCurrentAudioFile != null)
        {
            String audioPlayTimeStr = mCurrentAudioFile.getAudioPlayTime();
            if(audioPlayTimeStr != null && !audioPlayTimeStr.equals(""))
            {
                int audioPlayTimeInt = Integer.parseInt(audioPlayTimeStr);
                return audioPlayTimeInt;
            }
        }
        return 0;
    }

    @Override
    public int getCurrentPosition()
    {
        // Status 6 is set when a track ends and the next one is queued, so the position reads 0
        // during the handover.
        if(mAudioPlayerStatus == 6)
            return 0;
        // After play(entry, 45) and before any progress it returns 45; after updateSeekbar(12, …)
        // it returns 12. A start offset of 0 falls through to mLastPlayedTime, which play also set
        // to 0.
        if(mPlayThenSeekPos > 0)
            return mPlayThenSeekPos;
        else
            return mLastPlayedTime;
    }

    @Override
    public int getCurrentVolume()
    {
        if(mCastManager == null)
            return 0;
        else
            return (int)mCastManager.getDeviceVolume();
    }

    @Override
    public QCL_AudioEntry getCurrentPlaybackFile()
    {
        // Before any track has been loaded, the first playlist entry is reported as the current
        // one.
        if(mCurrentAudioFile == null && mAudioList.size() > 0)
        {
            return mAudioList.get(0);
        } else
        {
            return mCurrentAudioFile;
        }
    }

    @Override
    public ArrayList<QCL_AudioEntry> getPlaylist()
    {
        if(mAudioList == null)
            mAudioList = new AudioPlayList();
        return mAudioList.getCurrentPlaylist();
    }

    @Override
    public void changeAudioListData(int index, QCL_AudioEntry fileItem)
    {
        if(mAudioList != null)
            mAudioList.set(index, fileItem);
    }

    @Override
    public void addPlaylistItems(ArrayList<QCL_AudioEntry> songInfo, int flag)
    {
        // Locks on the controller, as deletePlaylistItems and stopMediaPlayer do.
        synchronized(this)
        {
            // flag 1 inserts right after the current file, flag 0 at the front, and any other
            // value at the end.
            if(flag == 1)
            {
                if(mAudioList != null)
                {
                    int index = -1;
                    // The current file is found by reference, not equals; if it isn't found, index
                    // stays -1 and the insertion point becomes 0.
                    if(null != mCurrentAudioFile)
                    {
                        for(int i = 0; i < mAudioList.size(); i++)
                            if(mCurrentAudioFile == mAudioList.get(i))
                            {
                                index = i;
                                break;
                            }

                    }
                    int currentIndex = index;
                    currentIndex = currentIndex + 1;
                    // With the current file at index 2 of 5 the songs go in at 3; at index 4 of 5,
                    // currentIndex 5 is not below 5, so Integer.MAX_VALUE is passed and
                    // addToPlayList clamps it to the end; an empty list gets 0.
                    if(currentIndex < mAudioList.size())
                        addToPlayList(songInfo, currentIndex);
                    else
                        addToPlayList(songInfo, mAudioList.size() != 0 ? 0x7fffffff : 0);
                }
            } else
            if(flag == 0)
                addToPlayList(songInfo, 0);
            else
                addToPlayList(songInfo, 0x7fffffff);
            // The listener receives this code after every add, whichever branch ran.
            notifyChange(0x10000);
        }
    }

    @Override
    public void deletePlaylistItems(ArrayList<QCL_AudioEntry> deleteSongList)
    {
        synchronized(this)
        {
            // Index where the current file was removed, decremented for each later removal before
            // it, so it ends at the entry that slid into the current slot.
            int deletedIndex = -1;
            if(deleteSongList != null && deleteSongList.size() > 0)
            {
                for(Iterator<QCL_AudioEntry> iterator = deleteSongList.iterator(); iterator.hasNext();)
                {
                    QCL_AudioEntry fileItem = iterator.next();
                    // Each item is searched from the back by reference, and only its last
                    // occurrence is removed.
                    int index = mAudioList.size() - 1;
                    while(index >= 0) 
                    {
                        if(fileItem == mAudioList.get(index))
                        {
                            mAudioList.remove(index);
                            // For [a,b,c,d] with current c, deleting [c,a] removes c at 2
                            // (deletedIndex 2), then a at 0 (deletedIndex 1); the list is [b,d]
                            // and playItem(1) plays d.
                            if(fileItem == mCurrentAudioFile)
                                deletedIndex = index;
                            else if(index < deletedIndex)
                                deletedIndex--;
                            break;
                        }
                        index--;
                    }
                }
            }
            if(mAudioList.size() == 0)
                clearPlaylist();
            // A new track starts only when the current file was deleted; if the list is now empty,
            // playItem stops instead.
            if(deletedIndex > -1)
                playItem(deletedIndex);
        }
    }

    @Override
    public boolean isPlaying()
    {
        if(mCastManager == null)
            return false;
        else
            return mCastManager.getPlayerState() == 2;
    }

    @Override
    public void setHandlerCallback(Handler handlerCallback)
    {
        // The handler gets messages with what from 1 to 5 from the inner listener.
        mHandlerCallback = handlerCallback;
    }

    /**
     * Replaces the context used for toasts, dialogs, strings and URL building; the MIME table is
     * not reloaded.
     */
    public void setContext(Context context)
    {
        mContext = context;
    }

    public boolean canSeek()
    {
        return true;
    }

    @Override
    public void initStatus()
    {
    }

    @Override
    public void deinitStatus()
    {

    }

    @Override
    public void volumeUp()
    {

    }

    @Override
    public void volumeDown()
    {

    }

    @Override
    public void connectDevice(String playerType, String playerAddress)
    {

    }

    @Override
    public void disconnectDevice(String playerType, String playerAddress)
    {

    }

    @Override
    public void initController()
    {
        // Re-reads the API reference; a null API makes refreshCastMediaItem use the file path and
        // skip the cover URI conversion.
        mMusicStationAPI = CommonResource.getMusicStationAPI();
    }

    @Override
    public int getMaxVolume()
    {
        // Upper bound used by setVolume.
        return 100;
    }

    @Override
    public void changePlaylistAndPlay(ArrayList<QCL_AudioEntry> mSetList, QCL_AudioEntry fileItem, int flag)
    {
        // Replaces the playlist with mSetList; if the shuffle status is 1, resetRandomAudioList
        // runs with fileItem before playback, and flag is passed on as the start position.
        if(mAudioList != null)
            mAudioList.clear();
        addToPlayList(mSetList, 0);
        if(mCurrentShuffleStatus == 1)
            resetRandomAudioList(fileItem);
        play(fileItem, flag);
    }

    @Override
    public void setPauseAfterPlayOnce(Boolean enable)
    {
       mPauseAfterPlayOnce = enable.booleanValue();
    }

    private void seekToEnd()
    {
        // Used by clearPlaylist.
        if(mCastManager != null)
            mCastManager.seekToEnd();
    }
    private void init()
    {
        if(mCastManager != null)
        {
            // The initial volume is read from the device before the listener is attached.
            mVolume = (int)mCastManager.getDeviceVolume();
            mCastManager.setCastListener(mMediaCastListenerImpl);
        }
    }

    /**
     * isUserAction goes to getNextFile; it is true from the public next() and false from
     * onMediaPlayEnd and onFailed.
     */
    private void next(boolean isUserAction)
    {
        if(mOperationReady)
        {
            mOperationReady = false;
            QCL_AudioEntry fileItem = getNextFile(isUserAction);

            if(fileItem != null)
            {
                DebugLog.log("Next Audio File: " + fileItem.getFileName());
                play(fileItem);
                updatePlayerStatus(8);
            } else
            {
                mOperationReady = true;
                if(!isPlaying())
                    updatePlayerStatus(3);
            }
        }
    }

    /**
     * Sets the current file, reports status 4 and hands a new media item to the manager; the play
     * methods call it before loadMedia so that the item just built is the one loaded.
     */
    private void refreshCastMediaItem(QCL_AudioEntry fileItem)
    {
        if(fileItem != null)
        {
            mCurrentAudioFile = fileItem;
            updatePlayerStatus(4);
            if(!fileItem.isLocalFile())
                mContentType = 0;
            else
                mContentType = 1;
            String title = fileItem.getFileName();
            String url = "";
            // Entries that are not local use the station API streaming URL when the API exists;
            // otherwise the file path is used.
            if(mMusicStationAPI != null && mContentType == 0)
                url = mMusicStationAPI.getStreamingURL(fileItem);
            else
                url = fileItem.getFilePath();
            // The MIME type is looked up from the file name in the XML table; "unsupported" falls
            // back to audio/mpeg only for entries of type "radio".
            String mimeType = mMimeTypes.getMimeType(title);
            if(mimeType.equalsIgnoreCase("unsupported") && fileItem.getFileType().equals("radio"))
                mimeType = "audio/mpeg";
            String coverUri = fileItem.getImagePath();
            // Covers of entries that are not local are converted through the API.
            if(mMusicStationAPI != null && mContentType == 0)
                coverUri = mMusicStationAPI.getImagePathUri(coverUri, true);
            String audioPlayTimeStr = fileItem.getAudioPlayTime();
            long lAudioPlayTimeInt = 0;
            // A missing play time gives a media duration of 0.
            if(audioPlayTimeStr != null && !audioPlayTimeStr.equals(""))
                lAudioPlayTimeInt = Long.parseLong(audioPlayTimeStr);
            String serverId = "";
            if(mMusicStationAPI != null)
                serverId = mMusicStationAPI.getServerId();
            CastMediaItem mediaItem = new CastMediaItem();
            mediaItem.setTitle(title);
            // The media URL and the cover URL both pass through the transfer server helper with
            // the server id.
            String finalUrl = CommonResource.getChromecastUrlFromTransferHttpServer(mContext, url, serverId);
            mediaItem.setFileUrl(finalUrl);
            mediaItem.setMimeaType(mimeType);
            mediaItem.setImageUrl(CommonResource.getChromecastUrlFromTransferHttpServer(mContext, coverUri, serverId));
            DebugLog.log((new StringBuilder()).append("title: ").append(title).toString());
            DebugLog.log((new StringBuilder()).append("url: ").append(url).toString());
            DebugLog.log((new StringBuilder()).append("mimeType: ").append(mimeType).toString());
            DebugLog.log((new StringBuilder()).append("imageUrl: ").append(coverUri).toString());
            DebugLog.log((new StringBuilder()).append("mContentType: ").append(mContentType).toString());
            // If the helper changed the URL, content type 0 is sent whatever mContentType is;
            // otherwise mContentType is sent.
            if(!finalUrl.equals(url))
            {
                if(mCastManager != null)
                    mCastManager.setPlayMediaContent(mediaItem, 0);
            } else
            if(mCastManager != null)
                mCastManager.setPlayMediaContent(mediaItem, mContentType);
            if(mCastManager != null)
                mCastManager.setMediaDuration(lAudioPlayTimeInt);
        }
    }

    /**
     * Parse errors are only logged and leave mMimeTypes unset; the parser is closed in every case.
     */
    private void getMimeTypes()
    {
        MimeTypeParser mtp = new MimeTypeParser();
        XmlResourceParser in = mContext.getResources().getXml(R.xml.mimetypes);
        try
        {
            mMimeTypes = mtp.fromXmlResource(in);
        }
        catch(XmlPullParserException e)
        {
            DebugLog.log(e);
        }
        catch(IOException e)
        {
            DebugLog.log(e);
        }
        catch(Exception e)
        {
            DebugLog.log(e);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * The stop command is sent only in receiver states 2, 3 or 4, but mEndReached, the position
     * and status 3 are set in every case, so the next play() reloads from 0.
     */
    private synchronized void stopMediaPlayer()
    {
        if(mCastManager == null)
            return;
        DebugLog.log("stopMediaPlayer()");
        mEndReached = true;
        mLastPlayedTime = 0;
        if(mCastManager.getPlayerState() == 2 || mCastManager.getPlayerState() == 3 || mCastManager.getPlayerState() == 4)
            mCastManager.stop();
        updatePlayerStatus(3);
    }

    /**
     * The one place where the status listener is told of status changes.
     */
    private void updatePlayerStatus(int status)
    {
        mAudioPlayerStatus = status;
        if(mAudioPlayerStatusListener != null)
            mAudioPlayerStatusListener.onPlayerStatusChanged(status);
    }

    /**
     * A negative position becomes 0 and one past the end is clamped to the size, so
     * Integer.MAX_VALUE with 7 entries appends at 7; songs are inserted in order from there.
     */
    private void addToPlayList(ArrayList<QCL_AudioEntry> songInfo, int position)
    {
        int songCount = songInfo.size();
        int playlistCount = 0;
        if(position < 0)
            position = playlistCount = 0;
        else
            playlistCount = mAudioList != null ? mAudioList.size() : 0;
        // Also creates the playlist when it is missing, before the first add.
        ensurePlayListCapacity(playlistCount + songCount);
        if(position > playlistCount)
            position = playlistCount;
        for(int i = 0; i < songCount; i++)
            mAudioList.add(position + i, songInfo.get(i));
    }

    private void ensurePlayListCapacity(int size)
    {
        if(mAudioList == null)
            mAudioList = new AudioPlayList();
        if(size > mAudioList.size())
            mAudioList.ensureCapacity(size);
    }

    private void notifyChange(int playList)
    {
        if(mAudioPlayerStatusListener != null)
            mAudioPlayerStatusListener.notifyChange(playList);
    }

    /**
     * An index past the end wraps to 0, so removing the current last entry of a list plays the
     * first one; a negative index or an empty list stops playback.
     */
    private void playItem(int index)
    {
        if(mAudioList.size() > 0)
            if(index >= 0)
            {
                int actualIndex = index;
                if(actualIndex >= mAudioList.size())
                    actualIndex = 0;
                QCL_AudioEntry fileItem = mAudioList.get(actualIndex);
                play(fileItem);
            } else
            {
                stopMediaPlayer();
            }
        else
            stopMediaPlayer();
    }

    /**
     * Cancels the refresh timer, marks the end, releases the previous/next lock and reports status
     * 3.
     */
    private void resetPlayerStatus()
    {
        if(mCastManager != null)
            mCastManager.cancelRefreshTimer();
        mEndReached = true;
        mLastPlayedTime = 0;
        mOperationReady = true;
        updatePlayerStatus(3);
    }

    private boolean checkSupportFormat(String extension)
    {
        boolean result = false;
        for(int i = 0; i < CHROMECAST_AUDIO_SUPPORT_FORMAT.length; i++)
        {
            if(CHROMECAST_AUDIO_SUPPORT_FORMAT[i].equalsIgnoreCase(extension))
            {
                result = true;
                break;
            }
        }

        return  result;
    }

    /**
     * Receives callbacks from the cast manager. Handler messages are 1 for remote invoke, 2 for
     * connect, 3 for disconnect, 4 for a volume change and 5 for metadata status 1 or 3.
     */
    protected class MediaChromecastListener extends MediaCastListenerImpl
    {

        public void onRemoteMediaInvoke()
        {
            DebugLog.log("onRemoteMediaInvoke: ");
            if(mHandlerCallback != null)
            {
                Message msg = Message.obtain();
                msg.what = 1;
                mHandlerCallback.sendMessage(msg);
            }
        }

        public void onDeviceConnected(CastDevice device)
        {
            DebugLog.log("onDeviceConnected: ");
            mDisconnectToResetCastManager = false;
            if(mHandlerCallback != null)
            {
                Message msg = Message.obtain();
                msg.what = 2;
                mHandlerCallback.sendMessage(msg);
            }
        }

        public void onDeviceDisconnected()
        {
            DebugLog.log("onDeviceDisconnected: ");
            mDisconnectToResetCastManager = true;
            if(mHandlerCallback != null)
            {
                Message msg = Message.obtain();
                msg.what = 3;
                mHandlerCallback.sendMessage(msg);
            }
        }

        /**
         * Always resets the status and finally reports -2 to the error listener; operations 6 and
         * 7 also disconnect, any nonzero operation shows msg in a dialog, and operation 0 shows a
         * toast and skips to the next track.
         */
        public void onFailed(String msg, int statusCode, int operation)
        {
            DebugLog.log((new StringBuilder()).append("onFailed: msg = ").append(msg).append(" statusCode: ").append(statusCode).append(" operation: ").append(operation).toString());
            resetPlayerStatus();
            if(operation == 7 || operation == 6)
            {
                if(mCastManager != null)
                    mCastManager.disconnect();
            }
            if(operation != 0)
            {
                QBU_DialogManagerV2.showMessageDialog(mContext, mContext.getResources().getString(R.string.error), msg);
            } else
            {
                if(mCurrentAudioFile != null)
                {
                    String url = "";
                    if(mMusicStationAPI != null && mContentType == 0)
                        url = mMusicStationAPI.getStreamingURL(mCurrentAudioFile);
                    else
                        url = mCurrentAudioFile.getPath();

                    if(mCurrentAudioFile != null)
                    {
                        // An extension in the list gets chromecast_on_failed; any other gets
                        // failed_to_load.
                        if(!checkSupportFormat(mCurrentAudioFile.getExtension()))
                        {
                            CommonResource.toastMessage(mContext, mContext.getResources().getString(R.string.failed_to_load), Toast.LENGTH_SHORT);
                        }
                        else
                        {
                            CommonResource.toastMessage(mContext, mContext.getResources().getString(R.string.chromecast_on_failed), Toast.LENGTH_SHORT);
                        }

                    } else
                    {
                        CommonResource.toastMessage(mContext, mContext.getResources().getString(R.string.chromecast_on_failed), Toast.LENGTH_SHORT);
                    }
                }
                // Runs even when there is no current file.
                next(false);
            }
            if(mAudioPlayerErrorListener != null)
                mAudioPlayerErrorListener.onAudioError(-2, 0);
        }

        /**
         * Clearing mPlayThenSeekPos makes getCurrentPosition follow the receiver's time from now
         * on.
         */
        public void updateSeekbar(int currentTime, int duration)
        {
            mLastPlayedTime = currentTime;
            mPlayThenSeekPos = -1;
        }

        /**
         * Receiver state 2 maps to status 1, 3 to status 2 and 5 to status 3; the listener is told
         * only when the status changes.
         */
        public void updateMediaStatus(int playerState)
        {
            if(playerState == 2)
            {
                int pos = getCurrentPosition();
                int duration = getDuration();
                // With duration 200, position 200 and status 1, the track has ended; with a next
                // entry queued, it loads and status becomes 6, otherwise the status is set to 3
                // without telling the listener.
                if(duration > 0 && pos >= duration && mAudioPlayerStatus == 1)
                {
                    if(hasNext())
                    {
                        onMediaPlayEnd();
                        mAudioPlayerStatus = 6;
                        // next already reported 8 through the play path; this overrides it with 6
                        // until state 2 arrives again and sets 1.
                        updatePlayerStatus(6);
                    } else
                    {
                        mAudioPlayerStatus = 3;
                    }
                } else
                {
                    if(mAudioPlayerStatus != 1)
                        updatePlayerStatus(1);
                    mAudioPlayerStatus = 1;
                }
            } else
            if(playerState == 3)
            {
                if(mAudioPlayerStatus != 2)
                    updatePlayerStatus(2);
                mAudioPlayerStatus = 2;
            } else
            if(playerState == 5)
            {
                if(mAudioPlayerStatus != 3)
                    updatePlayerStatus(3);
                mAudioPlayerStatus = 3;
            }
            // Any state other than 1 releases the previous/next lock.
            if(playerState != 1)
                mOperationReady = true;
        }

        /**
         * Updates the fast rating of the finished file and moves on; if there is no next file,
         * mEndReached stays set and play() restarts the current file from 0.
         */
        public void onMediaPlayEnd()
        {
            DebugLog.log("onMediaPlayEnd ");
            mEndReached = true;
            QCL_AudioEntry fileItem = mCurrentAudioFile;
            if(mAudioPlayerService != null)
                mAudioPlayerService.updateFastRating(fileItem);
            next(false);
        }

        /**
         * Stores the new volume and posts message 4.
         */
        public void onVolumeChanged(double volume)
        {
            mVolume = (int)volume;
            if(mHandlerCallback != null)
            {
                Message msg = Message.obtain();
                msg.what = 4;
                mHandlerCallback.sendMessage(msg);
            }
        }

        /**
         * Status 1 or 3 resets the player and posts message 5; any other status restarts the
         * refresh timer.
         */
        public void onRemoteMediaPlayerMetadataUpdated(int status)
        {
            if(status == 1 || status == 3)
            {
                resetPlayerStatus();
                if(mHandlerCallback != null)
                {
                    Message msg = Message.obtain();
                    msg.what = 5;
                    mHandlerCallback.sendMessage(msg);
                }
            } else
            {
                if(mCastManager != null)
                    mCastManager.startRefreshTimer();
            }
            DebugLog.log((new StringBuilder()).append("onRemoteMediaPlayerMetadataUpdated: ").append(status).toString());
        }

        public void onRemoteMediaPlayerStatusUpdated(int status)
        {
            // Status 5 resets the player state.
            if(status == 5)
                resetPlayerStatus();
            DebugLog.log((new StringBuilder()).append("onRemoteMediaPlayerStatusUpdated: ").append(status).toString());
        }

    }

    @Override
    public boolean isNowPlayinglistReady()
    {
        return true;
    }

    @Override
    public boolean isPlayerStatusReady()
    {
        return true;
    }
}

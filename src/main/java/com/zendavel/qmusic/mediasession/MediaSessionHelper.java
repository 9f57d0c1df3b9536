/*
 * Connects one MediaSessionCompat to the app's audio player so system UI, headsets and other
 * controllers can drive playback. initializeSession builds the session and a callback that turns
 * transport commands into synthetic media-button key events for MediaButtonIntentReceiver, and
 * calls AudioPlayerManager directly for seeking, queue jumps, custom actions and play-by-id. Data
 * also flows back out: the player side publishes metadata and cover art through
 * makeMetaDataBuilder and updateMetadataImage, the queue through updateQueue, and states built by
 * makePlayState or makeCustomActionState through updatePlayerState. Voice search runs
 * PlayFromSearchTask, which gets a login session in the background and then starts a search whose
 * callback replaces the playlist. Most publishing methods do nothing until initializeSession has
 * created the session.
 */
package com.zendavel.qmusic.mediasession;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestFutureTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.zendavel.qdk.qtshttpapi.musicstation.AuthLoginResultInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qdk.qtshttpapi.musicstation.SmartPlaylistConfig;
import com.zendavel.qmusic.GlideApp;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.MediaButtonIntentReceiver;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskCallback;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.commonbase.OperationTaskResult;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.zendavel.qmusic.setting.SystemConfig;
import com.qnapcomm.base.wrapper.loginmanager.QBW_SessionManager;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.qnapcomm.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.common.library.util.QCL_ScreenUtil;
import com.qnapcomm.debugtools.DebugLog;
import com.qnapcomm.glidelib.ssl.ServerUrlWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A process-wide singleton reached through getInstance. It owns the session, the receiver, the
 * last-entry marker and the browse lists, so release() discards all of them together.
 */
public class MediaSessionHelper {
    private static final String TAG = "MediaSessionHelper -";
    private static final int PendingItentUniqeRequestCode_MediaButton = 123456789; // simple unique value
    /**
     * Used as the request code for both the media-button broadcast PendingIntent in
     * initializeSession and the activity PendingIntent in setUIActivity.
     */
    private static final int PendingItentUniqeRequestCode_SessionActivity = 5566978; // simple unique value

    /**
     * The speed reported with every state from makePlayState. A value of 1.0 lets controllers
     * advance the shown position in real time from the state's timestamp.
     */
    private static float defaultPlayBackSpeed = 1.0F;
     /**
      * Created lazily by getInstance without any locking, and reset to null by release().
      */
     static MediaSessionHelper mInstance = null;
    /**
     * The three custom action ids are added to the playback state in makeCustomActionState and
     * matched in onCustomAction. Using shared constants keeps both sides matching.
     */
    private static final String EXTRA_ACTION_SHUFFLE = "extra_action_shuffle";
    private static final String EXTRA_ACTION_REPEAT = "extra_action_repeat";
    private static final String EXTRA_ACTION_REPLAY = "extra_action_replay";
    /**
     * These actions are advertised in every state built by makePlayState, and controllers enable
     * only the buttons whose flags are set here. States from makePlayStateWithError and
     * makePlayStateWithDefault advertise no actions.
     */
    private static Long availableAction = PlaybackStateCompat.ACTION_STOP |
                                            PlaybackStateCompat.ACTION_PAUSE |
                                            PlaybackStateCompat.ACTION_PLAY |
                                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                            PlaybackStateCompat.ACTION_FAST_FORWARD |
                                            PlaybackStateCompat.ACTION_SEEK_TO |
                                            PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                            PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                                            PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM |
                                            PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;

    /**
     * Null before initializeSession, after releaseSessionResource, and when session creation
     * threw.
     */
    MediaSessionCompat mMediaSession = null;
    /**
     * Handles both real media-button intents and the synthetic key events from
     * sendMediaButtonEvent. The code calls its onReceive directly instead of registering it.
     */
    private MediaButtonIntentReceiver mReceiver = null;
    /**
     * Compared by reference in makeMetaDataBuilder to skip rebuilding metadata for the same entry
     * object. setLastAudioEntry sets it, and passing null to makeMetaDataBuilder clears it.
     */
    private QCL_AudioEntry mLastPlayedAudioEntry = null;
    /**
     * Browse lists keyed by parent id, filled by setAndroidAutoAudioListMap and read in
     * onPlayFromMediaId. Entries are never removed, and a newer list under the same id replaces
     * the older one.
     */
    private final HashMap<String, ArrayList<QCL_AudioEntry>> mAndroidAutoAudioListMap = new HashMap<String, ArrayList<QCL_AudioEntry>>();

    /**
     * Receives the result of the search started by PlayFromSearchTask. Only onCompleted does
     * anything.
     */
    protected OperationTaskCallback mOperationTaskCallback = new OperationTaskCallback() {
        @Override
        public void onPreparing() { }

        @Override
        public void onCompleted(OperationTaskResult result) {
            // An action result of 0 with a list counts as success. For example, a search returning
            // three songs replaces the playlist with them and starts the first one at position 0.
            // Failed or empty results leave the current playlist untouched.
            if (result.getActionResult() == 0 && result.getAudioListInfo() != null) {
                ArrayList<QCL_AudioEntry> playlist = result.getAudioListInfo().getAudioEntryList();
                if (playlist != null && !playlist.isEmpty()) {
                    AudioPlayerManager.getInstance().changePlaylistAndPlay(null, playlist, playlist.get(0), 0, null, false);
                }
            }
        }

        @Override
        public void onCancelled() { }
    };

    /**
     * Creates the instance on the first call and returns that same object until release() clears
     * it.
     */
    public static MediaSessionHelper getInstance()
    {
        if(mInstance == null)
           mInstance = new MediaSessionHelper();
        return mInstance;
    }

    public interface UpdateImageCallback {
        void onComplete(Bitmap newImage);
    }

    /**
     * Builds a fresh session, releasing any existing one first so only one is live at a time. The
     * optional receiver class becomes the component used for media-button routing on older
     * platforms; a null class is only logged. Any exception is caught and logged, so callers
     * should check getMediaSession() for null afterwards.
     */
    public void initializeSession(Context context, Class mediaButtonBroadCastReciever) {
        try {
            if (mMediaSession != null)
                releaseSessionResource();

            // A new receiver is created on each call. The callback below and the explicit
            // broadcast intent both reach this class.
            mReceiver = new MediaButtonIntentReceiver();
            ComponentName mediaButtonBroadcast = null;
            if (null != mediaButtonBroadCastReciever)
                mediaButtonBroadcast = new ComponentName(context.getPackageName(), mediaButtonBroadCastReciever.getName());
            else
                DebugLog.log("You must provide your on mediaButtonBroadCastReciever to Support devices before android 5.0");

            // The broadcast intent targets the receiver class explicitly. FLAG_IMMUTABLE is
            // required for PendingIntents on recent Android releases. FLAG_UPDATE_CURRENT reuses a
            // matching PendingIntent and replaces its extras.
            Intent receiverIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            ComponentName eventReceiver = new ComponentName(context, mReceiver.getClass());
            receiverIntent.setComponent(eventReceiver);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, PendingItentUniqeRequestCode_SessionActivity, receiverIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mMediaSession = new MediaSessionCompat(context, TAG + context.getPackageName(), mediaButtonBroadcast, pendingIntent);

            // On older platforms these flags are what route buttons and transport controls to the
            // callback. Newer platforms deliver them regardless.
            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            // we need every command to send by ourself.
            mMediaSession.setCallback(new MediaSessionCompat.Callback() {
                // When headset control is off in SystemConfig, the event is consumed without
                // acting, so button presses do nothing. Button intents go straight to the
                // receiver. If there is no receiver the event is reported unhandled, and
                // non-button intents fall through to the default handling.
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    if (!SystemConfig.HEADSET_CONTROL)
                        return true;

                    if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                        if (mReceiver != null) {
                            Log.i("MediaSession Info", "getMediaBtnEvent!");
                            mReceiver.onReceive(context, mediaButtonEvent);
                            return true;
                        } else {
                            return false;
                        }
                    }
                    else return super.onMediaButtonEvent(mediaButtonEvent);
                }

                @Override
                public void onPlayFromMediaId(String mediaId, Bundle extras) {
                    super.onPlayFromMediaId(mediaId, extras);
                    AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance();
                    if(audioPlayerManager == null) {
                        audioPlayerManager = AudioPlayerManager.initialize(context, null);
                    }
                    if(audioPlayerManager != null) {
                        String parentId = extras.getString("PARENT_ID");
                        if(mAndroidAutoAudioListMap != null &&
                                mAndroidAutoAudioListMap.containsKey(parentId) == true) {
                            ArrayList<QCL_AudioEntry> audioEntryList = mAndroidAutoAudioListMap.get(parentId);
                            if(audioEntryList != null && audioEntryList.isEmpty() == false) {
                                QCL_AudioEntry currentEntry = audioEntryList.get(0);
                                try {
                                    int mediaIdInt = Integer.parseInt(mediaId);
                                    if(mediaIdInt <= -1 || mediaIdInt >= audioEntryList.size()) {
                                        return;
                                    }
                                    currentEntry = audioEntryList.get(mediaIdInt);
                                }catch(NumberFormatException numberFormatException) {
                                    DebugLog.log("mediaId is not index");
                                }
                                audioPlayerManager.changePlaylistAndPlay(null, audioEntryList, currentEntry, 0, null, false);
                            }
                        }
                    }
                }

                @Override
                public void onSkipToQueueItem(long id) {
                    AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance();
                    if(audioPlayerManager != null) {
                        ArrayList<QCL_AudioEntry> entryList = audioPlayerManager.getNowPlayingList();
                        if(entryList != null && entryList.size() > 0) {
                            QCL_AudioEntry currentEntry = entryList.get(0);
                            if(id < entryList.size()) {
                                currentEntry = entryList.get((int) id);
                            }
                            audioPlayerManager.changePlaylistAndPlay(null, entryList, currentEntry, 0, null, false);
                        }
                    }
                    DebugLog.log("MediaSessionCallback: onSkipToQueueItem, queueId=" + id);
                }

                @Override
                public void onPlayFromSearch(String query, Bundle extras) {
                    super.onPlayFromSearch(query, extras);
                    String focus = extras.getString("android.intent.extra.focus", "");
                    DebugLog.log("Voice search keyword:" + query + ", media type:" + focus);
                    new PlayFromSearchTask(context, query, focus).execute();
                }

                @Override
                public void onPlay() {
                    super.onPlay();
                    // Transport commands are turned into key events so that the buttons and the
                    // session controls share the receiver's single handling path.
                    sendMediaButtonEvent(KeyEvent.KEYCODE_MEDIA_PLAY);
                }

                @Override
                public void onPause() {
                    super.onPause();
                    sendMediaButtonEvent(KeyEvent.KEYCODE_MEDIA_PAUSE);
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    sendMediaButtonEvent(KeyEvent.KEYCODE_MEDIA_NEXT);
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    sendMediaButtonEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                }

                @Override
                public void onStop() {
                    super.onStop();
                    sendMediaButtonEvent(KeyEvent.KEYCODE_MEDIA_STOP);
                }

                @Override
                public void onCustomAction(String action, Bundle extras) {
                    super.onCustomAction(action, extras);
                    AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance();
                    if (audioPlayerManager != null) {
                        switch (action) {
                            case EXTRA_ACTION_SHUFFLE:
                                int shuffleId = (audioPlayerManager.getShuffleMode() + 1) % 2;
                                audioPlayerManager.setShuffleMode(shuffleId);
                                break;
                            case EXTRA_ACTION_REPEAT:
                                int repeatId = (audioPlayerManager.getRepeatMode() + 1) % 3;
                                audioPlayerManager.setRepeatMode(repeatId);
                                break;
                            case EXTRA_ACTION_REPLAY:
                                audioPlayerManager.seek(0);
                                break;
                        }
                    }
                }

                @Override
                public void onSeekTo(long pos) {
                    super.onSeekTo(pos);
                    AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance();
                    if (audioPlayerManager != null) {
                        audioPlayerManager.seek((int) pos);
                    }
                }

                /**
                 * when press media button, it would send keydown and keyup act,
                 * we would send these 2 act to handler basically.
                 */
                private void sendMediaButtonEvent(int mediaKeyEvent) {
                    // Calls onReceive in-process and synchronously instead of broadcasting.
                    // Nothing is sent when there is no receiver.
                    if (mReceiver != null) {
                        KeyEvent keyDown = new KeyEvent(KeyEvent.ACTION_DOWN, mediaKeyEvent);
                        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyDown);
                        mReceiver.onReceive(context, downIntent);

                        KeyEvent keyUp = new KeyEvent(KeyEvent.ACTION_UP, mediaKeyEvent);
                        Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        upIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyUp);
                        mReceiver.onReceive(context, upIntent);
                    }
                }
            });
            DebugLog.log("initializeSession success!");
        } catch (Exception e) {
            // Reached when, for example, the context is null or session construction fails.
            // Nothing is rethrown.
            DebugLog.log("Create MediaSession Fail, some of the parameters are null or illeagal:" + e);
            e.printStackTrace();
        }
    }

    public MediaSessionCompat getMediaSession()
    {
        return mMediaSession;
    }

    /**
     * Blank ids and null or empty lists are ignored, so the map never holds an empty list. The
     * list is stored by reference, not copied.
     */
    public void setAndroidAutoAudioListMap(String parentId, ArrayList<QCL_AudioEntry> audioEntryList) {
        if(TextUtils.isEmpty(parentId) == false && audioEntryList != null && audioEntryList.isEmpty() == false) {
            mAndroidAutoAudioListMap.put(parentId, audioEntryList);
        }
    }

    public void setLastAudioEntry(QCL_AudioEntry audioEntry) {
        mLastPlayedAudioEntry = audioEntry;
    }

    /**
     * Sets the activity opened when the user taps the session in system UI. The server travels as
     * a Parcelable extra named "server". This does nothing before initializeSession.
     */
    public void setUIActivity(Class UIActivity, Context context, QCL_Server server)
    {
        if (mMediaSession != null) {
            Intent intent = new Intent(context, UIActivity);
            if(server != null)
                intent.putExtra("server",((Parcelable)server));

            PendingIntent pending =  PendingIntent.getActivity(context, PendingItentUniqeRequestCode_SessionActivity ,intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            mMediaSession.setSessionActivity(pending);
        }
    }

    public void updateMetaData(ArrayList<MediaMetadataCompat> mediaMetadataCompat)
    {
        if (mMediaSession != null) {
            if (!mMediaSession.isActive())
                mMediaSession.setActive(true);
        }
    }

    /**
     * The session is activated before the metadata is set, so controllers see the session along
     * with its metadata.
     */
    public void updateMetaData(MediaMetadataCompat mediaMetadataCompat)
    {
        if (mMediaSession != null) {
            if (!mMediaSession.isActive())
                mMediaSession.setActive(true);
            mMediaSession.setMetadata(mediaMetadataCompat);
        }
    }

    /**
     * Publishes art into the builder along one of three paths, and calls the callback with the
     * chosen bitmap. A remote entry with no cover URL gets the default icon. A remote entry with a
     * URL is loaded through Glide, with the default published first. A local file uses the
     * downloaded-database image, then the file's embedded picture, then the default. A null
     * builder does nothing, and the callback is not called.
     */
    public void updateMetadataImage(Context context, QCL_AudioEntry audioEntry, MediaMetadataCompat.Builder mediaBuilder, UpdateImageCallback updateImageCallback) {
        if (mediaBuilder != null) {
            String url = CommonResource.generateCoverUrl(context,audioEntry,true);
            if(!audioEntry.isLocalFile()) {
                if(url.isEmpty()) {
                    Bitmap defaultBg = QCL_ScreenUtil.getBitmapWithSVGDrawable(context, R.drawable.ic_icon_catagory_music);
                    mediaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, defaultBg);
                    // Publishes after 500 ms on the calling thread's looper. new Handler()
                    // requires that the calling thread has a Looper.
                    new Handler().postDelayed(() -> {
                        updateMetaData(mediaBuilder.build());
                        if(updateImageCallback != null)
                            updateImageCallback.onComplete(defaultBg);
                    }, 500);
                } else {
                    Bitmap defaultBg = QCL_ScreenUtil.getBitmapWithSVGDrawable(context, R.drawable.ic_icon_catagory_music);
                    // SIZE_ORIGINAL keeps the cover at full size, and the disk cache keeps the
                    // decoded resource for later loads.
                    GlideApp.with(context)
                            .asBitmap()
                            .load(new ServerUrlWrapper(url, url, "", null))
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .skipMemoryCache(false)
                            .into(new RequestFutureTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                @Override
                                public void onLoadStarted(Drawable placeholder) {
                                    super.onLoadStarted(placeholder);
                                    // The default art is published as soon as loading starts. The
                                    // same builder is reused in later callbacks, so
                                    // onResourceReady overwrites the art key with the loaded
                                    // cover. On failure, the default stays published and is also
                                    // given to the callback.
                                    mediaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, defaultBg);
                                    MediaSessionHelper.getInstance().updateMetaData(mediaBuilder.build());
                                }

                                @Override
                                public synchronized void onLoadFailed(Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                    if (updateImageCallback != null)
                                        updateImageCallback.onComplete(defaultBg);
                                }

                                @Override
                                public synchronized void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    super.onResourceReady(resource, transition);
                                    mediaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, resource);
                                    MediaSessionHelper.getInstance().updateMetaData(mediaBuilder.build());
                                    if (updateImageCallback != null)
                                        updateImageCallback.onComplete(resource);
                                }
                            });
                }
            } else {
                DownloadedAudioDatabaseManager downloadedAudioDatabaseManager = new DownloadedAudioDatabaseManager(context);
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                Bitmap resource = downloadedAudioDatabaseManager.getImageBitmap(audioEntry);
                if(resource == null) {
                    try {
                        // The file path is the entry's directory joined with its name. For
                        // example, path "/sdcard/Music" and name "a.mp3" give
                        // "/sdcard/Music/a.mp3". Failures are logged and the code falls through to
                        // the default icon.
                        mediaMetadataRetriever.setDataSource(audioEntry.getPath() + "/" + audioEntry.getName());
                        byte[] rawArt = mediaMetadataRetriever.getEmbeddedPicture();
                        if (rawArt != null)
                            resource = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length);
                    } catch (Exception ex) {
                        DebugLog.log(ex.toString());
                    }
                }
                // The retriever is released on every path, including when the database already
                // supplied an image and no data source was set.
                try {
                    mediaMetadataRetriever.release();
                } catch (Exception ex) {
                    DebugLog.log(ex.toString());
                }
                // At this point resource holds either the found cover or the default icon, so the
                // callback always receives a non-null bitmap here.
                if(resource != null) {
                    mediaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, resource);
                } else {
                    resource = QCL_ScreenUtil.getBitmapWithSVGDrawable(context, R.drawable.ic_icon_catagory_music);
                    mediaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, resource);
                }
                updateMetaData(mediaBuilder.build());
                if(updateImageCallback != null) {
                    updateImageCallback.onComplete(resource);
                }
            }
        }
    }

    /**
     * Queue item ids are the list indexes 0 to n-1, the same values onSkipToQueueItem and
     * makePlayState's currentMediaID use. The title falls back to the file name when it is empty.
     * A null list or a missing session leaves the queue unchanged.
     */
    public void updateQueue(Context context, ArrayList<QCL_AudioEntry> playList)
    {
        if (mMediaSession != null && playList != null) {
            List<MediaSessionCompat.QueueItem> queueItemList = new ArrayList<>();
            for (int i = 0; i < playList.size(); i++) {
                QCL_AudioEntry audioEntry = playList.get(i);
                String name = audioEntry.getTitle().isEmpty() ? audioEntry.getName() : audioEntry.getTitle();
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                        .setMediaId(audioEntry.getSongID())
                        .setTitle(name)
                        .setSubtitle(audioEntry.getArtist())
                        .build();
                MediaSessionCompat.QueueItem queueItem = new MediaSessionCompat.QueueItem(description, i);
                queueItemList.add(queueItem);
            }
            mMediaSession.setQueue(queueItemList);
            mMediaSession.setQueueTitle(context.getString(R.string.str_now_playing));
        }
    }

    /**
     * Activates the session if needed, then passes the state on, including a null state. Only a
     * non-null state is logged.
     */
    public void updatePlayerState(PlaybackStateCompat playBackState)
    {
        if (mMediaSession != null) {
            if (!mMediaSession.isActive())
                mMediaSession.setActive(true);
            mMediaSession.setPlaybackState(playBackState);
            if (playBackState != null)
                DebugLog.log("updatePlayerState -- playSate:" + playBackState.getState());
        }
    }

    /**
     * Reads the state back through the session's controller, and returns null before
     * initializeSession.
     */
    public PlaybackStateCompat getPlaybackState() {
        PlaybackStateCompat playbackState = null;
        if(mMediaSession != null) {
            playbackState = mMediaSession.getController().getPlaybackState();
        }
        return playbackState;
    }

    /**
     * After this, the next getInstance call builds a new helper with an empty browse map and no
     * last entry.
     */
    public void release() {
        releaseSessionResource();
        mInstance = null;
    }

    /**
     * The session is deactivated before release so controllers drop it, and the field is cleared
     * so later calls see no session.
     */
    private void releaseSessionResource() {
        if (mMediaSession != null) {
            DebugLog.log("releaseSessionResource!!");
            mMediaSession.setActive(false);
            mMediaSession.release();
            mMediaSession = null;
        }
    }

    /**
     * Returns null when the entry is the same object as the last played one, so callers must check
     * for null and skip the update. Entries are compared by reference, not equals. The method does
     * not record the entry itself; setLastAudioEntry does that. A null entry clears the marker and
     * returns an empty builder.
     */
    public MediaMetadataCompat.Builder makeMetaDataBuilder(QCL_AudioEntry audioEntry)
    {
        if (audioEntry == null) {
            mLastPlayedAudioEntry = null;
            return new MediaMetadataCompat.Builder();
        }
        if (audioEntry == mLastPlayedAudioEntry) {
            return null;
        }
        String name = audioEntry.getTitle().isEmpty() ? audioEntry.getName() : audioEntry.getTitle();
        // Uses the play time string, falling back to the duration string when it is null or empty,
        // and parses it as a whole number used unchanged. For example, "245" gives 245, while
        // "4:05" fails to parse and leaves 0.
        long time = 0;
        try {
            String playTime = audioEntry.getAudioPlayTime();
            if(playTime == null || playTime.isEmpty()) {
                playTime = audioEntry.getDuration();
            }
            time = Long.parseLong(playTime);
        }
        catch(Exception ex)
        {
        }
        MediaMetadataCompat.Builder metaData = new MediaMetadataCompat.Builder();
        metaData.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, audioEntry.getSongID())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, audioEntry.getAlbum())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, audioEntry.getArtist())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, time)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, name)
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 0)
                .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1L);
        return metaData;
    }

    /**
     * Stamps the state with elapsedRealtime, so controllers estimate the position as playPosition
     * + (now - stamp) × speed. For example, 10000 ms at the stamp shows as 13000 three seconds
     * later. The active queue item id should be the index that updateQueue assigned.
     */
    public PlaybackStateCompat makePlayState(int playState, long playPosition, int currentMediaID)
    {
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(availableAction).setState(playState, playPosition, defaultPlayBackSpeed, SystemClock.elapsedRealtime());
        stateBuilder.setActiveQueueItemId(currentMediaID);
        return stateBuilder.build();
    }

    public PlaybackStateCompat makePlayStateWithError(String errorString)
    {
        // A speed of 0 stops controllers from advancing the position, and the app error code
        // carries the message for them to display.
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_ERROR, 0, 0); // actually no speed is 0
        builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, errorString);
        return builder.build();
    }

    public PlaybackStateCompat makePlayStateWithDefault()
    {
        PlaybackStateCompat.Builder playstateBuilder = new PlaybackStateCompat.Builder();
        // An idle state with no actions and position 0, used when nothing is loaded.
        playstateBuilder.setState(PlaybackStateCompat.STATE_NONE, 0 , 0);
        return playstateBuilder.build();
    }

    /**
     * Copies the given state, or the session's current one when it is null, and adds Replay,
     * Shuffle and Repeat buttons whose icons follow the modes and night mode. Returns null when no
     * state is available. Replay is always added. A mode with no matching case, such as
     * SHUFFLE_MODE_GROUP, leaves its id at -1, so that button is omitted.
     */
    public PlaybackStateCompat makeCustomActionState(Context context, PlaybackStateCompat currentPlaybackState, int shuffleMode, int repeatMode) {
        if (null == currentPlaybackState)
            currentPlaybackState = mMediaSession.getController().getPlaybackState();
        if (null == currentPlaybackState)
            return null;
        boolean isNight = false;
        if(context != null) {
            // Night mode is taken from the UI configuration's night bits, and selects the white
            // (_w) icon variants over the black (_b) ones.
            isNight = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
        currentPlaybackState.getCustomActions().clear();
        // These English labels are used only when no context is available to load the localized
        // strings.
        String playName = "Replay", shuffleName = "Shuffle", repeatName = "Repeat";
        if(context != null) {
            playName = context.getResources().getString(R.string.str_replay);
            shuffleName = context.getResources().getString(R.string.str_shuffle);
            repeatName = context.getResources().getString(R.string.str_repeat);
        }
        int playResId = isNight ? R.drawable.ic_action_replay_w : R.drawable.ic_action_replay_b;
        int shuffleResId = -1, repeatResId = -1;
        switch (shuffleMode) {
            case PlaybackStateCompat.SHUFFLE_MODE_NONE:
                shuffleResId = R.drawable.ic_action_shuffle_disable;
                break;
            case PlaybackStateCompat.SHUFFLE_MODE_ALL:
                shuffleResId = isNight ? R.drawable.ic_action_shuffle_w : R.drawable.ic_action_shuffle_b;
                break;
        }
        switch (repeatMode) {
            case PlaybackStateCompat.REPEAT_MODE_NONE:
                repeatResId = R.drawable.ic_actionrepeat_disable;
                break;
            case PlaybackStateCompat.REPEAT_MODE_ONE:
                repeatResId = isNight ? R.drawable.ic_repeat_one_w : R.drawable.ic_repeat_one_b;
                break;
            case PlaybackStateCompat.REPEAT_MODE_ALL:
                repeatResId = isNight ? R.drawable.ic_actionrepeat_w : R.drawable.ic_actionrepeat_b;
                break;
        }
        // Building from the copied state keeps its state, position, actions and queue id, and only
        // adds the custom actions.
        PlaybackStateCompat.Builder customActionStateBuilder =new  PlaybackStateCompat.Builder(currentPlaybackState);
        customActionStateBuilder.addCustomAction(EXTRA_ACTION_REPLAY, playName, playResId);
        if(shuffleResId != -1)
            customActionStateBuilder.addCustomAction(EXTRA_ACTION_SHUFFLE, shuffleName, shuffleResId);
        if(repeatResId != -1)
            customActionStateBuilder.addCustomAction(EXTRA_ACTION_REPEAT, repeatName, repeatResId);

        return customActionStateBuilder.build();
    }

    /**
     * Runs login work in doInBackground off the main thread, then starts the search from
     * onPostExecute on the main thread.
     */
    private class PlayFromSearchTask extends AsyncTask<Void, Void, QCL_Session> {
        Context context = null;
        String query = null;
        String mediaFocus = null;
        /**
         * Collects the error code from acquireSession, and is checked before a session counts as
         * successful.
         */
        QBW_CommandResultController ctx = new QBW_CommandResultController();
        MusicStationAPI musicStationAPI = null;
        public PlayFromSearchTask(Context conetxt, String query, String mediaFocus){
            this.context = conetxt;
            this.query = query;
            this.mediaFocus = mediaFocus;
        }

        @Override
        protected QCL_Session doInBackground(Void... voids) {
            QCL_Session session = null;

            QCL_Server server = CommonResource.getFirstServer(context);
            if(server == null){
                return null;
            }

            musicStationAPI = CommonResource.getMusicStationAPI();

            try {
                if(musicStationAPI==null || musicStationAPI.getSession()==null || musicStationAPI.getSession().getServer()==null) {
                    musicStationAPI = new MusicStationAPI(context, server);

                    server.cleanAlreadyConnectList();
                    server.cleanConnectList();

                    QBW_SessionManager qbw_sessionManager = QBW_SessionManager.getSingletonObject();
                    if(!qbw_sessionManager.isInited()){
                        QBW_SessionManagerConfiguration sessionManagerConfig = new QBW_SessionManagerConfiguration.Builder(context)
                                .setAuthenticationAPI(musicStationAPI)
                                .setSupportRedirect(true)
                                .build();

                        qbw_sessionManager.init(sessionManagerConfig);
                    }

                    session = qbw_sessionManager.acquireSession(server,ctx);
                    // Success needs a session with a non-empty sid and an error code of 0.
                    // Otherwise execution falls through to return null and no search runs.
                    if(session!=null && (!session.getSid().isEmpty()) && ctx.getErrorCode()==0){

                        // Success
                        CommonResource.setSessionInfo(new QCL_Session(session));
                        new QBW_ServerController(context).updateServer(session.getServer().getUniqueID(), session.getServer());
                        // The login result travels as session extra info under
                        // "AuthLoginResultInfo", and the new API needs it for later requests.
                        AuthLoginResultInfo alri = (AuthLoginResultInfo)session.getExtraInfo("AuthLoginResultInfo");
                        musicStationAPI.updateAuthLoginResultInfo(alri);

                        CommonResource.setServerInfo(session.getServer());
                        CommonResource.setMusicStationAPI(musicStationAPI);
                        return session;
                    }
                } else {
                    // reuse the already logged-in session
                    return musicStationAPI.getSession();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return  null;
        }

        @Override
        protected void onPostExecute(QCL_Session session) {
            super.onPostExecute(session);
            try {
                if (session != null && musicStationAPI != null && session != null && session.getServer() != null) {
                    QCL_Server server = session.getServer();

                    //Use Advanced Search if supported
                    boolean isAdvSearchSupported = (CommonResource.checkAPPVersionSupport(12, musicStationAPI) == 1);
                    OperationTaskParam.Builder taskParamBuilder = new OperationTaskParam.Builder();
                    taskParamBuilder.setCurrentPage(1).setPageSize(100);
                    OperationTaskDefineValue.ActionCode searchActionCode = OperationTaskDefineValue.ActionCode.SEARCH_FILE_LIST;
                    OperationTaskInitInfo initInfo = new OperationTaskInitInfo(context, server);
                    // A request without a focus searches by its words.
                    if (isAdvSearchSupported && !mediaFocus.isEmpty()) {
                        searchActionCode = OperationTaskDefineValue.ActionCode.ADVANCED_SEARCH_FILE_LIST;
                        taskParamBuilder.setSortingDirection(QtsMusicStationDefineValue.SortingDirection.ASC);
                        SmartPlaylistConfig smartListConfig = new SmartPlaylistConfig();
                        if (mediaFocus.contains("album")) {
                            smartListConfig.setAlbumFilter(query);
                            taskParamBuilder.setSortingType(QtsMusicStationDefineValue.MusicSortingType.TRACK);
                        } else if (mediaFocus.contains("artist")) {
                            smartListConfig.setArtistFilter(query);
                            taskParamBuilder.setSortingType(QtsMusicStationDefineValue.MusicSortingType.ALBUM);
                        } else if (mediaFocus.contains("audio")) {
                            smartListConfig.setTitleFilter(query);
                            taskParamBuilder.setSortingType(QtsMusicStationDefineValue.MusicSortingType.TITLE);
                        }
                        taskParamBuilder.setSmartListConfig(smartListConfig);
                    } else {
                        taskParamBuilder.setQueryKeyword(query).setSearchingFragmentCase(CommonDefineValue.FragmentCase.NONE);
                        if (mediaFocus.contains("album")) {
                            taskParamBuilder.setQueryType("album");
                        } else if (mediaFocus.contains("artist")) {
                            taskParamBuilder.setQueryType("artist");
                        } else if (mediaFocus.contains("audio")) {
                            taskParamBuilder.setQueryType("name");
                        }
                    }
                    // The results arrive in mOperationTaskCallback, which replaces the playlist
                    // and starts the first result.
                    new OperationAsyncTask(initInfo, taskParamBuilder.build(), mOperationTaskCallback).execute(searchActionCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

/*
 * Fills a details drawer view for one file or folder and turns taps on its action buttons into
 * numbered commands. build stores the item, server and session, then init fills the shared header
 * (icon, name, date, path) and shows either the folder or the file button group. Which buttons are
 * visible depends on the session, ToGoBox, admin rights, firmware version checks and the file
 * type. For folders, a worker thread computes the size text and posts it to the UI thread; the
 * owning activity forwards onPause, onResume and release to stop and restart it. onClick maps the
 * tapped button to a command number and sends it by broadcast with the folder flag and item
 * position.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qnapcomm.common.library.util.QCL_FirmwareParserUtil;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.common.library.datastruct.QCL_FileItem;
import com.qnapcomm.common.library.datastruct.QCL_FileListDefineValue;
import com.qnapcomm.common.library.util.QCL_FileSizeConvert;
import com.zendavel.qmusic.R;

import java.io.File;

public class FileDetailsController implements View.OnClickListener {
    
    /**
     * Buttons of the folder group, in the order the visibility loops walk them; an id whose view
     * is not in the container is skipped.
     */
    protected static int[] FolderDetailsMenuItemIds = {
        R.id.folder_openButton,
        R.id.folder_renameButton,
        R.id.folder_copyButton,
        R.id.folder_moveButton,
        R.id.folder_deleteButton,
        R.id.folder_zipButton,
        R.id.folder_sharelinkButton,
    };
    
    /**
     * Buttons of the file group. An id added here becomes clickable and visible by default in
     * initFileDetails unless a case there hides it, and it needs a case in onClick to send a
     * command.
     */
    protected static int[] FileDetailsMenuItemIds = {
        R.id.file_openButton,
        R.id.file_openinButton,
        R.id.file_streaminButton,
        R.id.file_downloadButton,
        R.id.file_airplayFromNasButton,
        R.id.file_dlnaFromNasButton,
        R.id.file_sharelinkButton,
        R.id.file_sharefileButton,
        R.id.file_zipButton,
        R.id.file_unzipButton,
        R.id.file_renameButton,
        R.id.file_copyButton,
        R.id.file_moveButton,
        R.id.file_deleteButton,
        R.id.file_addTranscodeButton,
        R.id.file_removeTranscodeButton,
    };
    
    /**
     * For folders this must be an Activity, because the size thread casts it to post its UI
     * updates.
     */
    private Context mContext = null;
    private View mContainerView = null;
    
    private boolean mIsFolder = false;
    /**
     * Position of the item in the list it came from, sent back unchanged with each command.
     */
    private int mPosition = 0;
    private QCL_FileItem mFileItem = null;
    private QCL_Server mSelServer = null;
    private QCL_Session mSession = null;
    /**
     * Path shown in the header, and read by the size thread for items with no session.
     */
    private String mFilePath = null;
    
    /**
     * Used only for folders; it is held so that a pause, a new start or release can interrupt it.
     */
    private Thread mComputeSizeThread = null;
    
    /**
     * File items never start a size thread, so only folders have anything to stop.
     */
    public void release() {
        if (mIsFolder)
            stopComputeSizeThread();
    }
    
    public static FileDetailsController build(Context context, View containerView, boolean isFolder, int position, 
            QCL_FileItem fileItem, Drawable icon, QCL_Server selServer, QCL_Session curSession) {
        FileDetailsController ret = null;
        
        // Returns null rather than a half-built controller, and callers must handle that null.
        if (containerView == null || fileItem == null)
            return ret;
        
        ret = new FileDetailsController();
        
        ret.mContext = context;
        ret.mContainerView = containerView;
        
        ret.mIsFolder = isFolder;
        ret.mPosition = position;
        ret.mFileItem = fileItem;
        ret.mSelServer = selServer;
        ret.mSession = curSession;
        
        // Runs after all fields are set, because init reads mIsFolder, mFileItem and mSession.
        ret.init(icon);
        
        return ret;
    }
    
    private void init(Drawable icon) {
        // The layout comes first because it sets mFilePath, which the folder size thread reads.
        initLayout(icon);       // 1. initialize layout
        
        if (mIsFolder)
            initFolderDetails();        // 2. initialize folder details               
        else
            initFileDetails();          // 2. initialize file details
    }
    
    private void initLayout(Drawable icon) {
        // Exactly one of the two button groups is visible, picked by mIsFolder. Below this, a
        // supplied icon wins over the folder icon or the large type icon from MultiIconUtil, and
        // name, date and path come from the item.
        mContainerView.findViewById(R.id.folder_detail_items_container).setVisibility(
                mIsFolder ? View.VISIBLE : View.GONE);
        mContainerView.findViewById(R.id.file_detail_items_container).setVisibility(
                mIsFolder ? View.GONE : View.VISIBLE);

        // set image
        if (icon != null)
            ((ImageView) mContainerView.findViewById(R.id.detail_image)).setImageDrawable(icon);
        else if (mIsFolder)
            ((ImageView) mContainerView.findViewById(R.id.detail_image)).setImageResource(R.drawable.ico_folder);
        else
            ((ImageView) mContainerView.findViewById(R.id.detail_image)).setImageResource(MultiIconUtil.iconLargefilter(mFileItem));

        // set name
        ((TextView) mContainerView.findViewById(R.id.file_name_text)).setText(mFileItem.getName());

        // set modify date
        ((TextView) mContainerView.findViewById(R.id.modify_date_text)).setText(mFileItem.getTime());
        //set path
        mFilePath = mFileItem.getPath();
        // A folder with no session needs a non-null path, because the size thread passes mFilePath
        // to new File, which throws NullPointerException on null.
        if(mFileItem.getPath()!= null && mFileItem.getPath().length() >0){
            mFilePath = mFileItem.getPath();
        }
        ((TextView) mContainerView.findViewById(R.id.textView_Path)).setText(mFilePath);
        
    }
    
    private void initFolderDetails() {
        int i;
        View v;
        
        // 1. set all visible and clickable
        for (i = 0; i < FolderDetailsMenuItemIds.length; i++) {
            // A lookup by id can return null when the layout lacks a button, hence the null checks
            // here and in the later loop.
            v = mContainerView.findViewById(FolderDetailsMenuItemIds[i]);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
                v.setOnClickListener(this);
            }
        }
        
        // 2. set visibility for different sub-menus
        if (mSession == null) {
            for (i = 0; i < FolderDetailsMenuItemIds.length; i++) {
                v = mContainerView.findViewById(FolderDetailsMenuItemIds[i]);
                if (v != null) {
                    // With no session, only open, rename and delete stay visible; copy, move, zip
                    // and share link are hidden.
                    int visibility = View.GONE;
                    switch (FolderDetailsMenuItemIds[i]) {
                        case R.id.folder_openButton:
                        case R.id.folder_renameButton:
                        case R.id.folder_deleteButton:
                            visibility = View.VISIBLE;
                            break;
                    }
                    v.setVisibility(visibility);
                }
            }
        }
        else {
            // A ToGoBox session hides zip and share link, and the other buttons keep the
            // visibility set in step 1.
            if (mSession.isToGoBox()) {
                mContainerView.findViewById(R.id.folder_zipButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
            } else {
                // Firmware that passes the "4.0.0" check keeps zip, and shows share link for
                // admins or when it also passes "4.1.0". Firmware that fails the check hides both
                // zip and share link.
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion())) {
                    if (mSession.isAdmin() || QCL_FirmwareParserUtil.validNASFWversion("4.1.0", mSession.getFirmwareVersion()))
                        mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.VISIBLE);
                    else
                        mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
                } else {
                    mContainerView.findViewById(R.id.folder_zipButton).setVisibility(View.GONE);
                    mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
                }
            }
        }
        
        // 3. start computing folder size
        startComputeSizeThread();
    }
    
    private void startComputeSizeThread() {
        // Drops any earlier thread reference first, so mComputeSizeThread holds only the newest
        // thread.
        stopComputeSizeThread();
        
        // Views may only be changed on the UI thread, so each text update is posted through
        // runOnUiThread on the Activity context.
        mComputeSizeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // show calculating message
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) mContainerView.findViewById(R.id.file_size_text)).setText(R.string.str_calculating);
                    }
                });
                
                // compute folder size
                final String filesizeString;
                // A session gives the fixed string "0", which becomes size 0 below; only items
                // without a session read the local file system.
                if (mSession != null) {
                    filesizeString = "0";
                } else {
                    // Without a session, the size is File.length() of the stored path, turned into
                    // a decimal string.
                    final File fileItem = new File(mFilePath);
                    filesizeString = fileItem != null ? String.valueOf(fileItem.length()) : "0";
                }
                // update size
                if (filesizeString == null || filesizeString.length() <= 0)
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) mContainerView.findViewById(R.id.file_size_text)).setText("");
                        }
                    });
                else {
                    // update file size variable
                    mFileItem.setSize(filesizeString);

                    // By this point setSize has already stored the string on the item, on this
                    // worker thread. Long.valueOf then parses it back, so "2048" gives 2048.
                    final long filesize = Long.valueOf(filesizeString);
                    // A negative size clears the text instead of formatting it.
                    if (filesize < 0)
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView) mContainerView.findViewById(R.id.file_size_text)).setText("");
                            }
                        });
                    else {
                        // The size is converted on the worker thread, and only the final string is
                        // handed to the UI post.
                        final String uiString = QCL_FileSizeConvert.convertToStringRepresentation(filesize).toString();
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView) mContainerView.findViewById(R.id.file_size_text)).setText(uiString);
                            }
                        });
                    }                    
                }
            }
        });
        // The "calculating" text is posted first, so the real size or a blank replaces it when the
        // worker finishes.
        mComputeSizeThread.start();
    }
    /**
     * Does nothing when no thread is held.
     */
    private void stopComputeSizeThread() {
        if (mComputeSizeThread == null)
            return;
        
        // Interrupts only a thread that is alive and not already interrupted, and drops the
        // reference either way, so later calls see no thread.
        if (mComputeSizeThread.isAlive() && !mComputeSizeThread.isInterrupted())
            mComputeSizeThread.interrupt();
        mComputeSizeThread = null;
    }
    
    /**
     * Restarts the size computation only for folders with a session whose firmware passes the
     * "4.0.0" check; folders with no session are not recomputed on resume.
     */
    public void onResume() {
        if (mIsFolder && mSession != null && QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion()))
            startComputeSizeThread();
    }
    /**
     * Pairs with onResume, since the activity forwards both, and pausing stops the folder's
     * thread.
     */
    public void onPause() {
        if (mIsFolder)
            stopComputeSizeThread();
    }
    
    private void initFileDetails() {
    	
        int i;
        View v;
        
        // getSize must hold a decimal number, because Long.parseLong throws NumberFormatException
        // otherwise. A value such as "1048576" is turned into the library's readable size text.
        String filesizeString = QCL_FileSizeConvert.convertToStringRepresentation(Long.parseLong(mFileItem.getSize())).toString();
        ((TextView) mContainerView.findViewById(R.id.file_size_text)).setText(filesizeString);
        
        // 1. set all clickable, hide the NAS streaming and transcode items
        for (i = 0; i < FileDetailsMenuItemIds.length; i++) {
            v = mContainerView.findViewById(FileDetailsMenuItemIds[i]);
            if (v != null) {
                // The streamin, airplayFromNas, dlnaFromNas and both transcode buttons start
                // hidden. Every other file button starts visible, and all of them get this
                // controller as click listener.
                switch (FileDetailsMenuItemIds[i]) {
                case R.id.file_streaminButton:
                case R.id.file_airplayFromNasButton:
                case R.id.file_dlnaFromNasButton:
                case R.id.file_addTranscodeButton:
                case R.id.file_removeTranscodeButton:
                    v.setVisibility(View.GONE);
                    break;
                default:
                    v.setVisibility(View.VISIBLE);
                    break;
                }
                v.setOnClickListener(this);
            }
        }
        
        // 2. set visibility for different sub-menus
        if (mSession == null) {
            for (i = 0; i < FileDetailsMenuItemIds.length; i++) {
                v = mContainerView.findViewById(FileDetailsMenuItemIds[i]);
                if (v != null) {
                    // With no session, only open, share file, rename and delete remain; of the
                    // later blocks, only the undefined-type check can still hide open.
                    int visibility = View.GONE;
                    switch (FileDetailsMenuItemIds[i]) {
                    case R.id.file_openButton:
                    case R.id.file_sharefileButton:
                    case R.id.file_renameButton:
                    case R.id.file_deleteButton:
                        visibility = View.VISIBLE;
                        break;
                    }
                    v.setVisibility(visibility);
                }
            }
        }
        else {          
            // Share link shows for admins or when the firmware passes the "4.1.0" check, and is
            // hidden otherwise; the ToGoBox block below may hide it again.
            if (mSession.isAdmin()) {
                mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.VISIBLE);
            }
            else {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.1.0", mSession.getFirmwareVersion()))
                    mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.VISIBLE);
                else if (mSession.isAdmin()) {
                    mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.VISIBLE);
                }
                else{
                    mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.GONE);
                }
            }
        }

        // Open is hidden for items whose large icon is the undefined-type icon, whatever the
        // session.
        if (MultiIconUtil.iconLargefilter(mFileItem) == R.drawable.ico_file_undefined)
            mContainerView.findViewById(R.id.file_openButton).setVisibility(View.GONE);
        
        // getType must not be null, since equals is called on it here and below.
        String filetype = mFileItem.getType();
        if (!filetype.equals("audio") && !filetype.equals("image") && filetype.equals("video")) {
        }
        
        // Runs after step 2, so for a ToGoBox it overrides the share link choice made there, along
        // with the streaming, zip, unzip and transcode buttons.
        if (mSession != null) {
            if (mSession.isToGoBox()) {
                mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_airplayFromNasButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_dlnaFromNasButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_zipButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_unzipButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.GONE);
            } else {
                
                // Unzip is shown only when the extension is a key in ARCHIVE_TYPE_LIST.
                if (QCL_FileListDefineValue.ARCHIVE_TYPE_LIST.get(mFileItem.getExtention()) != null) {
                    mContainerView.findViewById(R.id.file_unzipButton).setVisibility(View.VISIBLE);
                } else {
                    mContainerView.findViewById(R.id.file_unzipButton).setVisibility(View.GONE);
                }
                // The transcode buttons need firmware passing "4.0.0", an admin session and type
                // "video", and failing firmware also hides zip. For example, an admin viewing an
                // "audio" file on passing firmware sees neither transcode button.
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion())) {
                    if (mSession.isAdmin() && (filetype).equals("video")) {
                        mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.VISIBLE);
                        mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.VISIBLE);
                    } else {
                        mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.GONE);
                        mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.GONE);
                    }
                } else {
                    mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.GONE);
                    mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.GONE);
                    mContainerView.findViewById(R.id.file_zipButton).setVisibility(View.GONE);
                }

            }
            
        }
    }
    // click listener
    @Override
    public void onClick(View v) {
        int fileCommand;
        // Folder and file buttons for the same action share a number (rename is 5 and zip is 14 in
        // both groups), so only the mIsFolder flag sent with the command tells them apart.
        switch (v.getId()) {
        // folder
        case R.id.folder_openButton:
            fileCommand = 0;
            break;
        case R.id.folder_renameButton:
            fileCommand = 5;
            break;
        case R.id.folder_copyButton:
            fileCommand = 6;
            break;
        case R.id.folder_moveButton:
            fileCommand = 7;
            break;
        case R.id.folder_deleteButton:
            fileCommand = 8;
            break;
        case R.id.folder_zipButton:
            fileCommand = 14;
            break;
        case R.id.folder_sharelinkButton:
            fileCommand = 1;
            break;
            
        // files
        case R.id.file_openButton:
            fileCommand = 0;
            break;
        case R.id.file_openinButton:
            fileCommand = 4;
            break;
        case R.id.file_streaminButton:
            fileCommand = 9;
            break;
        case R.id.file_downloadButton:
            fileCommand = 3;
            break;
        case R.id.file_airplayFromNasButton:
            fileCommand = 12; 
            break;
        case R.id.file_dlnaFromNasButton:
            fileCommand = 13; 
            break;
        case R.id.file_sharelinkButton:
            fileCommand = 1;
            break;
        case R.id.file_sharefileButton:
            fileCommand = 2;
            break;
        case R.id.file_zipButton:
            fileCommand = 14;
            break;
        case R.id.file_unzipButton:
            fileCommand = 15;
            break;
        case R.id.file_renameButton:
            fileCommand = 5;
            break;
        case R.id.file_copyButton:
            fileCommand = 6;
            break;
        case R.id.file_moveButton:
            fileCommand = 7;
            break;
        case R.id.file_deleteButton:
            fileCommand = 8;
            break;
        case R.id.file_addTranscodeButton:
            fileCommand = 10;
            break;
        case R.id.file_removeTranscodeButton:
            fileCommand = 11;
            break;
            
        // unknown view
        default:
            // Ids not listed here send nothing.
            return;
        }
        
        // Sends the command together with the folder flag and the position given to build.
        BaseFileListFragment.sendFileDetailCommandBroadcast(mContext, mIsFolder, mPosition, fileCommand);
    }
}

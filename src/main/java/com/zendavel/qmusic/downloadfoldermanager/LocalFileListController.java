/*
 * Builds a list of audio entries for the direct children of one local folder, for a file browser.
 * Each child is described from the file system first, then given metadata from the
 * downloaded-audio database, falling back to reading its ID3 tags. A media type is then chosen
 * from the file name's MIME type.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.content.Context;
import android.os.Handler;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

import java.io.File;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.talraren.filemanager.util.MimeTypes;

public class LocalFileListController {
    /**
     * Returns null, not an empty list, when the path is not a directory, cannot be listed, or has
     * no children. Hidden children are included only when enableHiddenFiles is true.
     */
    public static ArrayList<QCL_AudioEntry> getFileListInFolder(String localFilePath, Context context, Handler errorHandler, boolean enableHiddenFiles){
        File file = new File(localFilePath);

        ArrayList<QCL_AudioEntry> directoryFileItemList = null;

        if(file!= null && file.isDirectory()) {
            File[] fileListInSelectedPath = file.listFiles();
            // listFiles returns null if the path cannot be read as a directory, so this check and
            // the length check both leave the result null.
            if(fileListInSelectedPath != null && fileListInSelectedPath.length>0) {
                directoryFileItemList = new ArrayList<QCL_AudioEntry>();
                // The format and the database manager are created once per call and reused for
                // every child. Times are formatted in the device's default time zone.
                Format df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                DownloadedAudioDatabaseManager downloadManager = new DownloadedAudioDatabaseManager(context);
                for (File fileInSelectedDirectory : fileListInSelectedPath) {
                    if (enableHiddenFiles || !fileInSelectedDirectory.isHidden()) {
                        QCL_AudioEntry fileItem = new QCL_AudioEntry();
                        String currentFileName = fileInSelectedDirectory.getName();
                        fileItem.setName(currentFileName);
                        fileItem.setLocalFile(true);
                        fileItem.setPath(localFilePath);
                        fileItem.setFilePath(localFilePath + "/" + currentFileName);
                        fileItem.setOriginalPath(localFilePath);
                        fileItem.setTime(df.format(new Date(fileInSelectedDirectory.lastModified())).toString());
                        fileItem.setSize(String.valueOf(fileInSelectedDirectory.length()));
                        fileItem.setHasSubFolder(fileInSelectedDirectory.isDirectory());
                        if (fileInSelectedDirectory.isDirectory()) {
                            fileItem.setType("Folder");
                        } else {
                            // With no dot, lastIndexOf gives -1, so the whole name becomes the
                            // extension: "song.mp3" gives "mp3", but "README" gives "README".
                            int extentionNum = currentFileName.lastIndexOf(".");
                            fileItem.setExtention(currentFileName.substring(extentionNum + 1));
                        }
                        // Fall back to reading ID3 tags when the database has no entry for this file
                        if(!downloadManager.updateFileItemFromDB(fileItem)){
                            FileListManagerUtil.getID3Info(localFilePath+"/"+currentFileName,fileItem);
                        }
                        // Only audio, video and image MIME prefixes change the type; any other
                        // file keeps the type it had before this step.
                        MimeTypes mime = FileListManagerUtil.getMimeTypes(context);
                        if (mime.getMimeType(currentFileName).startsWith("audio/")) {
                            fileItem.setType("audio");
                        } else if (mime.getMimeType(currentFileName).startsWith("video/")) {
                            fileItem.setType("video");
                        } else if (mime.getMimeType(currentFileName).startsWith("image/")) {
                            fileItem.setType("image");
                        }
                        directoryFileItemList.add(fileItem);
                    }
                }
            }
        }
        return directoryFileItemList;
    }
}

package com.zendavel.qmusic.downloadfoldermanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import com.zendavel.qmusic.R;
import com.qnapcomm.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.sdcard.QCL_File;
import com.qnapcomm.common.library.sdcard.QCL_StorageHelper;
import com.qnapcomm.common.library.util.QCL_FileSizeConvert;
import com.qnapcomm.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;

/**
 * The download folder: where it is, whether it can be used, its size limit, and the audio files in
 * it. Folder paths handed out here end with "/", because callers join folder and file name with
 * no separator.
 *
 * Preferences: "qmusic_preferences"/"download_folder_path" holds the chosen folder (written here
 * and by QBW_ChooseFolderWithPermission); "filelist_manager_preferences"/"folder_size" holds the
 * index of the size limit (R.array.limit_value, bytes, "0" for no limit), the same key the
 * download task reads; "file_list_sorting_type"/"file_list_sorting_direction" hold the file list
 * order.
 */
public class FileListManagerUtil {

    private static final String QMUSIC_PREFERENCES = "qmusic_preferences";
    private static final String KEY_DOWNLOAD_FOLDER_PATH = "download_folder_path";
    private static final String FILELIST_MANAGER_PREFERENCES = "filelist_manager_preferences";
    private static final String KEY_FOLDER_SIZE = "folder_size";

    /**
     * checkDownloadFolderAvailableSize results. 0 and 2 let the folder be shown; 1 and 3 mean no
     * usable storage; 4 means the folder is missing.
     */
    private static final int FOLDER_AVAILABLE = 0;
    private static final int FOLDER_OUT_OF_SPACE = 1;
    private static final int FOLDER_READ_ONLY = 2;
    private static final int FOLDER_STORAGE_UNAVAILABLE = 3;
    private static final int FOLDER_NOT_EXIST = 4;

    private static MimeTypes sMimeTypes = null;

    /**
     * The app's own music folder on the shared storage (no permission needed), or the music folder
     * in the private storage when the shared one is not mounted.
     */
    public static String getDefaultDownloadPath(Context context) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (folder == null) {
            folder = new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC);
        }
        return QBW_ChooseFolderWithPermission.formatDir(folder.getAbsolutePath());
    }

    /**
     * The chosen download folder, or the default one when none was chosen.
     */
    public static String getDownloadPath(Context context) {
        String path = context.getSharedPreferences(QMUSIC_PREFERENCES, Context.MODE_PRIVATE).getString(KEY_DOWNLOAD_FOLDER_PATH, "");
        if (path == null || path.isEmpty()) {
            return getDefaultDownloadPath(context);
        }
        return QBW_ChooseFolderWithPermission.formatDir(path);
    }

    public static boolean isSetToDefaultDownloadPath(Context context) {
        return getDownloadPath(context).equals(getDefaultDownloadPath(context));
    }

    public static void setAsDownloadFolderPath(Context context, String path) {
        QBW_ChooseFolderWithPermission.setAsDownloadFolderPath(context, path);
    }

    /**
     * Creates the download folder when it is missing.
     */
    public static void ensureDownloadFolderExist(Context context) {
        File folder = new File(getDownloadPath(context));
        if (!folder.exists() && !folder.mkdirs()) {
            DebugLog.log("Cannot create download folder: " + folder.getPath());
        }
    }

    /**
     * True when the download folder exists (the default one is created when missing) and the app
     * can write into it.
     */
    public static boolean checkDownloadFolderAvailable(Context context) {
        if (isSetToDefaultDownloadPath(context)) {
            ensureDownloadFolderExist(context);
        }
        String path = getDownloadPath(context);
        File folder = new File(path);
        return folder.isDirectory() && QCL_StorageHelper.canWrite(context, path);
    }

    /**
     * Whether fileSize more bytes fit the download folder: 0 they fit; 1 the device or the
     * folder's size limit has no room; 2 the folder can only be read; 3 the storage cannot be
     * read; 4 the folder is missing. The default folder is created when missing.
     */
    public static int checkDownloadFolderAvailableSize(Context context, long fileSize) {
        if (isSetToDefaultDownloadPath(context)) {
            ensureDownloadFolderExist(context);
        }
        String path = getDownloadPath(context);
        QCL_File folder = new QCL_File(context, path);
        if (!folder.exists() || !folder.isDirectory()) {
            return FOLDER_NOT_EXIST;
        }
        if (!folder.canRead()) {
            return FOLDER_STORAGE_UNAVAILABLE;
        }
        if (!hasRoom(context, folder, fileSize, getDownloadFolderLimitedValue(context, 0))) {
            return FOLDER_OUT_OF_SPACE;
        }
        if (!QCL_StorageHelper.canWrite(context, path)) {
            return FOLDER_READ_ONLY;
        }
        return FOLDER_AVAILABLE;
    }

    /**
     * True when destFolderItem's content plus fileSize stays under the current size limit and the
     * device has room for fileSize.
     */
    public static boolean checkFolderUsedSizeLessThanLimitedValue(Context context, long fileSize, QCL_File destFolderItem) {
        if (destFolderItem == null || !destFolderItem.exists()) {
            return false;
        }
        return hasRoom(context, destFolderItem, fileSize, getDownloadFolderLimitedValue(context, 0));
    }

    /**
     * True when the download folder's content plus fileSize stays under the size limit at
     * folderIndex of R.array.limit_value, and the device has room for fileSize.
     */
    public static boolean downloadFolderUsedSizeLessThanLimitedValue(Context context, long fileSize, int folderIndex) {
        QCL_File folder = new QCL_File(context, getDownloadPath(context));
        if (!folder.exists()) {
            return false;
        }
        return hasRoom(context, folder, fileSize, folderIndex);
    }

    /**
     * The current size limit as shown in the settings, e.g. "500" + "MB".
     */
    public static String getDownloadFolderLimitedValueString(Context context) {
        int index = getDownloadFolderLimitedValue(context, 0);
        String[] dropList = context.getResources().getStringArray(R.array.limit_droplist);
        String[] dropListUnit = context.getResources().getStringArray(R.array.limit_droplist_unit);
        if (index < 0 || index >= dropList.length || index >= dropListUnit.length) {
            return "";
        }
        return dropList[index] + dropListUnit[index];
    }

    /**
     * The index of the size limit of a folder type; type 0 is the download folder, the only folder
     * with a limit. Other types give 0.
     */
    public static int getDownloadFolderLimitedValue(Context context, int type) {
        if (type != 0) {
            return 0;
        }
        return context.getSharedPreferences(FILELIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE).getInt(KEY_FOLDER_SIZE, 0);
    }

    /**
     * Stores the index of the size limit of a folder type; only type 0, the download folder, is
     * stored.
     */
    public static void setDownloadFolderLimitedValue(Context context, int value, int type) {
        if (type != 0) {
            return;
        }
        context.getSharedPreferences(FILELIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE).edit().putInt(KEY_FOLDER_SIZE, value).commit();
    }

    /**
     * The content of the folder, or null when it is no folder or empty. Hidden entries are left
     * out unless enableHiddenFiles is set.
     */
    public static ArrayList<QCL_AudioEntry> getFileListInFolder(String localFilePath, Context context, Handler errorHandler, boolean enableHiddenFiles) {
        return LocalFileListController.getFileListInFolder(localFilePath, context, errorHandler, enableHiddenFiles);
    }

    /**
     * The audio files of the folder, each ready to be written as a song of that folder (its
     * folder path and file name set as download destination). Null when the folder has none.
     */
    public static ArrayList<QCL_AudioEntry> getAudioListInFolder(String folderPath, Context context, boolean enableHiddenFiles) {
        String path = folderPath;
        if (path != null && path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        ArrayList<QCL_AudioEntry> fileList = LocalFileListController.getFileListInFolder(path, context, null, enableHiddenFiles);
        if (fileList == null) {
            return null;
        }
        ArrayList<QCL_AudioEntry> audioList = new ArrayList<>();
        for (QCL_AudioEntry entry : fileList) {
            if ("audio".equals(entry.getType())) {
                entry.setPath(QBW_ChooseFolderWithPermission.formatDir(path));
                entry.setFileName(entry.getName());
                entry.setDestFileName(entry.getName());
                entry.setDownloadDestPath(QBW_ChooseFolderWithPermission.formatDir(path));
                audioList.add(entry);
            }
        }
        return audioList.isEmpty() ? null : audioList;
    }

    /**
     * The file name in the folder.
     */
    public static QCL_File getFile(Context context, String path, String name) {
        return new QCL_File(context, path, name);
    }

    /**
     * Fills the entry's title, artist, album, album artist, genre, year, track, disc and play time
     * from the tags of the audio file. A file that cannot be read leaves the entry as it was.
     */
    public static void getID3Info(String filePath, QCL_AudioEntry audioEntry) {
        if (filePath == null || audioEntry == null) {
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (value != null) {
                audioEntry.setTitle(value);
            }
            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (value != null) {
                audioEntry.setArtist(value);
            }
            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            if (value != null) {
                audioEntry.setAlbum(value);
            }
            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            if (value != null) {
                audioEntry.setAlbumArtist(value);
            }
            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (value != null) {
                audioEntry.setGenre(value);
            }
            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (value != null) {
                audioEntry.setYear(value);
            }
            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            if (value != null) {
                audioEntry.setTrackNumber(value);
            }
            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
            if (value != null) {
                audioEntry.setDisc(value);
            }
            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (value != null) {
                // milliseconds, the unit the song lists show play times in
                audioEntry.setAudioPlayTime(value);
            }
        } catch (Exception e) {
            DebugLog.log("getID3Info failed: " + filePath);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * The file name to MIME type table of res/xml/mimetypes.xml, read once.
     */
    public static synchronized MimeTypes getMimeTypes(Context context) {
        if (sMimeTypes == null) {
            XmlResourceParser parser = context.getResources().getXml(R.xml.mimetypes);
            try {
                sMimeTypes = new MimeTypeParser().fromXmlResource(parser);
            } catch (Exception e) {
                throw new RuntimeException("mimetypes.xml cannot be read", e);
            } finally {
                parser.close();
            }
        }
        return sMimeTypes;
    }

    /**
     * Sorts a folder listing in the file list order of the preferences: folders first, then by
     * name (0), modified time (1), size (2) or extension (3), ascending when the direction is 0.
     * A null list is left alone.
     */
    public static void sortingFile(Context context, ArrayList<QCL_AudioEntry> fileList) {
        if (fileList == null) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(FILELIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        final int sortType = preferences.getInt("file_list_sorting_type", 0);
        final boolean ascending = preferences.getInt("file_list_sorting_direction", 0) == 0;
        Collections.sort(fileList, new Comparator<QCL_AudioEntry>() {
            @Override
            public int compare(QCL_AudioEntry entry1, QCL_AudioEntry entry2) {
                boolean isFolder1 = "Folder".equals(entry1.getType());
                boolean isFolder2 = "Folder".equals(entry2.getType());
                if (isFolder1 != isFolder2) {
                    return isFolder1 ? -1 : 1;
                }
                int result;
                switch (sortType) {
                    case 1:
                        result = entry1.getTime().compareTo(entry2.getTime());
                        break;
                    case 2:
                        result = Long.compare(parseSize(entry1.getSize()), parseSize(entry2.getSize()));
                        break;
                    case 3:
                        result = entry1.getExtention().compareToIgnoreCase(entry2.getExtention());
                        break;
                    default:
                        result = 0;
                        break;
                }
                if (result == 0) {
                    result = entry1.getName().compareToIgnoreCase(entry2.getName());
                }
                return ascending ? result : -result;
            }
        });
    }

    private static long parseSize(String size) {
        try {
            return Long.parseLong(size);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Room for fileSize more bytes: the device must have them free, and with a limit (a non-zero
     * entry of R.array.limit_value at limitIndex) the folder's content plus fileSize must stay
     * under it.
     */
    private static boolean hasRoom(Context context, File folder, long fileSize, int limitIndex) {
        long available;
        try {
            StatFs statFs = new StatFs(folder.getPath());
            available = statFs.getAvailableBytes();
        } catch (Exception e) {
            DebugLog.log(e);
            return false;
        }
        if (fileSize >= available && fileSize > 0) {
            return false;
        }
        long limit = 0;
        String[] limitValues = context.getResources().getStringArray(R.array.limit_value);
        if (limitIndex >= 0 && limitIndex < limitValues.length) {
            try {
                limit = Long.parseLong(limitValues[limitIndex]);
            } catch (NumberFormatException e) {
                limit = 0;
            }
        }
        if (limit == 0) {
            return true;
        }
        long used = QCL_FileSizeConvert.getFileListSize(new QCL_File(context, folder.getPath()));
        return used + fileSize < limit;
    }
}

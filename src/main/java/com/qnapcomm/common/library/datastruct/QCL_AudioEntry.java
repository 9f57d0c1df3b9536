package com.qnapcomm.common.library.datastruct;

/**
 * One item of a music list: a song, album, artist, genre, folder, playlist, radio station or share
 * link from the NAS, or a song file on this device. The same object also carries the state of a
 * download task (status, destination, times). Text fields start as "" so getters return "" until
 * a setter stores something else.
 */
public class QCL_AudioEntry extends QCL_FileItem {

    private String mFileName = "";
    private String mOriginalPath = "";
    private String mFilePath = "";
    private String mRealPath = "";
    private String mTitle = "";
    private String mArtist = "";
    private String mAlbum = "";
    private String mAlbumArtist = "";
    private String mYear = "";
    private String mGenre = "";
    private String mDisc = "";
    private String mTrackNumber = "";
    private String mAudioPlayTime = "";
    private String mDuration = "";
    private String mRating = "";
    private String mFavorite = "";
    private String mImagePath = "";
    private String mLyric = "";
    private String mLinkID = "";
    private String mSongID = "";
    private String mFileType = "";
    private String mOwner = "";
    private String mEditbyo = "";
    private String mPublicValue = "";
    private String mExpiration = "";
    private String mSongCount = "";
    private String mUrl = "";
    private String mPlId = "";
    private String mSsl = "";
    private String mAirplayPath = "";
    private String mOrder = "";
    private String mInsertTime = "";
    private String mCompleteTime = "";
    private String mDestFileName = "";
    private String mDownloadDestPath = "";
    private String mTargetPath = "";
    private String mFilterFolder = "";
    private String mFilterTitle = "";
    private String mFilterArtist = "";
    private String mFilterAlbum = "";
    private String mFilterGenre = "";
    private String mFilterYear = "";
    private String mFilterYearOperator = "";
    private String mFilterRating = "";
    private String mFilterRatingOperator = "";
    /** -1 means "no pending rating from the player". */
    private float mFastRating = -1;
    private int mTransferStatus = 0;
    /** -1 until the item has a row id in a local table. */
    private int mItemId = -1;
    private int mListType = 0;

    public QCL_AudioEntry() {
        super();
    }

    /**
     * A full copy of another entry.
     */
    public QCL_AudioEntry(QCL_AudioEntry entry) {
        super(entry);
        copyAudioFields(entry);
        if (entry != null) {
            mFastRating = entry.mFastRating;
        }
    }

    /**
     * Wraps a plain file item. When the item already is an audio entry, its audio fields are
     * copied too.
     */
    public QCL_AudioEntry(QCL_FileItem item) {
        super(item);
        if (item instanceof QCL_AudioEntry) {
            copyAudioFields((QCL_AudioEntry) item);
            mFastRating = ((QCL_AudioEntry) item).mFastRating;
        }
    }

    /**
     * Replaces every field of this entry with the fields of the given one, e.g. to refresh a
     * now-playing entry with the server's latest info; a quick rating given here and not yet
     * saved (no server has it) is left alone: the refresh runs on another thread while the
     * player page may set one.
     */
    public void audioEntry(QCL_AudioEntry entry) {
        if (entry == null) {
            return;
        }
        setName(entry.getName());
        setExtention(entry.getExtention());
        setPath(entry.getPath());
        setTime(entry.getTime());
        setSize(entry.getSize());
        setType(entry.getType());
        setLocalFile(entry.isLocalFile());
        copyAudioFields(entry);
    }

    private void copyAudioFields(QCL_AudioEntry entry) {
        if (entry == null) {
            return;
        }
        mFileName = entry.mFileName;
        mOriginalPath = entry.mOriginalPath;
        mFilePath = entry.mFilePath;
        mRealPath = entry.mRealPath;
        mTitle = entry.mTitle;
        mArtist = entry.mArtist;
        mAlbum = entry.mAlbum;
        mAlbumArtist = entry.mAlbumArtist;
        mYear = entry.mYear;
        mGenre = entry.mGenre;
        mDisc = entry.mDisc;
        mTrackNumber = entry.mTrackNumber;
        mAudioPlayTime = entry.mAudioPlayTime;
        mDuration = entry.mDuration;
        mRating = entry.mRating;
        mFavorite = entry.mFavorite;
        mImagePath = entry.mImagePath;
        mLyric = entry.mLyric;
        mLinkID = entry.mLinkID;
        mSongID = entry.mSongID;
        mFileType = entry.mFileType;
        mOwner = entry.mOwner;
        mEditbyo = entry.mEditbyo;
        mPublicValue = entry.mPublicValue;
        mExpiration = entry.mExpiration;
        mSongCount = entry.mSongCount;
        mUrl = entry.mUrl;
        mPlId = entry.mPlId;
        mSsl = entry.mSsl;
        mAirplayPath = entry.mAirplayPath;
        mOrder = entry.mOrder;
        mInsertTime = entry.mInsertTime;
        mCompleteTime = entry.mCompleteTime;
        mDestFileName = entry.mDestFileName;
        mDownloadDestPath = entry.mDownloadDestPath;
        mTargetPath = entry.mTargetPath;
        mFilterFolder = entry.mFilterFolder;
        mFilterTitle = entry.mFilterTitle;
        mFilterArtist = entry.mFilterArtist;
        mFilterAlbum = entry.mFilterAlbum;
        mFilterGenre = entry.mFilterGenre;
        mFilterYear = entry.mFilterYear;
        mFilterYearOperator = entry.mFilterYearOperator;
        mFilterRating = entry.mFilterRating;
        mFilterRatingOperator = entry.mFilterRatingOperator;
        mTransferStatus = entry.mTransferStatus;
        mItemId = entry.mItemId;
        mListType = entry.mListType;
        mShared = entry.mShared;
        mIsExpired = entry.mIsExpired;
    }

    /**
     * The name; when only a file name was set, the file name.
     */
    @Override
    public String getName() {
        String name = super.getName();
        if (name == null || name.isEmpty()) {
            return mFileName;
        }
        return name;
    }

    /**
     * The file name; when only a name was set, the name.
     */
    public String getFileName() {
        if (mFileName == null || mFileName.isEmpty()) {
            return super.getName();
        }
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    /**
     * Same value as getExtention().
     */
    public String getExtension() {
        return getExtention();
    }

    public void setExtension(String extension) {
        setExtention(extension);
    }

    /**
     * Same value as getSize(): size in bytes as a decimal string.
     */
    public String getFileSize() {
        return getSize();
    }

    public void setFileSize(String fileSize) {
        setSize(fileSize);
    }

    public void setOriginalPath(String originalPath) {
        mOriginalPath = originalPath;
    }

    /**
     * Full path of the file: folder and file name.
     */
    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    /**
     * Path of the file in the NAS's own file system, for players that read it there.
     */
    public String getRealPath() {
        return mRealPath;
    }

    public void setRealPath(String realPath) {
        mRealPath = realPath;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String artist) {
        mArtist = artist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public void setAlbum(String album) {
        mAlbum = album;
    }

    public String getAlbumArtist() {
        return mAlbumArtist;
    }

    public void setAlbumArtist(String albumArtist) {
        mAlbumArtist = albumArtist;
    }

    public String getYear() {
        return mYear;
    }

    public void setYear(String year) {
        mYear = year;
    }

    public String getGenre() {
        return mGenre;
    }

    public void setGenre(String genre) {
        mGenre = genre;
    }

    public String getDisc() {
        return mDisc;
    }

    public void setDisc(String disc) {
        mDisc = disc;
    }

    public String getTrackNumber() {
        return mTrackNumber;
    }

    public void setTrackNumber(String trackNumber) {
        mTrackNumber = trackNumber;
    }

    /**
     * Play time in milliseconds, as text.
     */
    public String getAudioPlayTime() {
        return mAudioPlayTime;
    }

    public void setAudioPlayTime(String audioPlayTime) {
        mAudioPlayTime = audioPlayTime;
    }

    /**
     * Duration as the NAS reports it, used when there is no play time.
     */
    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }

    /**
     * Rating as text, e.g. "3" or "3.5"; "" when unrated.
     */
    public String getRating() {
        return mRating;
    }

    public void setRating(String rating) {
        mRating = rating;
    }

    /**
     * "1" for a favourite, "0" otherwise.
     */
    public String getFavorite() {
        return mFavorite;
    }

    public void setFavorite(String favorite) {
        mFavorite = favorite;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    public String getLyric() {
        return mLyric;
    }

    public void setLyric(String lyric) {
        mLyric = lyric;
    }

    /**
     * The ID the NAS uses to serve this item (stream, cover, playlist, share link).
     */
    public String getLinkID() {
        return mLinkID;
    }

    public void setLinkID(String linkID) {
        mLinkID = linkID;
    }

    /**
     * The song's ID in the NAS library.
     */
    public String getSongID() {
        return mSongID;
    }

    public void setSongID(String songID) {
        mSongID = songID;
    }

    /**
     * What the item is, e.g. "music", "album", "artist", "genre", "playlist", "radio".
     */
    public String getFileType() {
        return mFileType;
    }

    public void setFileType(String fileType) {
        mFileType = fileType;
    }

    public String getOwner() {
        return mOwner;
    }

    public void setOwner(String owner) {
        mOwner = owner;
    }

    public String getEditbyo() {
        return mEditbyo;
    }

    public void setEditbyo(String editbyo) {
        mEditbyo = editbyo;
    }

    public String getPublicValue() {
        return mPublicValue;
    }

    public void setPublicValue(String publicValue) {
        mPublicValue = publicValue;
    }

    public String getExpiration() {
        return mExpiration;
    }

    public void setExpiration(String expiration) {
        mExpiration = expiration;
    }

    public String getSongCount() {
        return mSongCount;
    }

    public void setSongCount(String songCount) {
        mSongCount = songCount;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Playlist ID of a favourite radio station.
     */
    public String getPlId() {
        return mPlId;
    }

    public void setPlId(String plId) {
        mPlId = plId;
    }

    /**
     * "1" when a share link uses SSL.
     */
    public String getSsl() {
        return mSsl;
    }

    public void setSsl(String ssl) {
        mSsl = ssl;
    }

    public String getAirplayPath() {
        return mAirplayPath;
    }

    public void setAirplayPath(String airplayPath) {
        mAirplayPath = airplayPath;
    }

    /**
     * Position in a local playlist, as text.
     */
    public String getOrder() {
        return mOrder;
    }

    public void setOrder(String order) {
        mOrder = order;
    }

    public String getInsertTime() {
        return mInsertTime;
    }

    public void setInsertTime(String insertTime) {
        mInsertTime = insertTime;
    }

    public String getCompleteTime() {
        return mCompleteTime;
    }

    public void setCompleteTime(String completeTime) {
        mCompleteTime = completeTime;
    }

    /**
     * File name the download is saved under.
     */
    public String getDestFileName() {
        return mDestFileName;
    }

    public void setDestFileName(String destFileName) {
        mDestFileName = destFileName;
    }

    /**
     * Folder the download is saved to.
     */
    public String getDownloadDestPath() {
        return mDownloadDestPath;
    }

    public void setDownloadDestPath(String downloadDestPath) {
        mDownloadDestPath = downloadDestPath;
    }

    /**
     * Folder the item is transferred from (download) or to (upload).
     */
    public String getTargetPath() {
        return mTargetPath;
    }

    public void setTargetPath(String targetPath) {
        mTargetPath = targetPath;
    }

    /**
     * Smart playlist rule: source folder, "default", "private", "qsync" or "all".
     */
    public String getFilterFolder() {
        return mFilterFolder;
    }

    public void setFilterFolder(String filterFolder) {
        mFilterFolder = filterFolder;
    }

    public String getFilterTitle() {
        return mFilterTitle;
    }

    public void setFilterTitle(String filterTitle) {
        mFilterTitle = filterTitle;
    }

    public String getFilterArtist() {
        return mFilterArtist;
    }

    public void setFilterArtist(String filterArtist) {
        mFilterArtist = filterArtist;
    }

    public String getFilterAlbum() {
        return mFilterAlbum;
    }

    public void setFilterAlbum(String filterAlbum) {
        mFilterAlbum = filterAlbum;
    }

    public String getFilterGenre() {
        return mFilterGenre;
    }

    public void setFilterGenre(String filterGenre) {
        mFilterGenre = filterGenre;
    }

    /**
     * Smart playlist rule: a year, or two years "from,to" for a range.
     */
    public String getFilterYear() {
        return mFilterYear;
    }

    public void setFilterYear(String filterYear) {
        mFilterYear = filterYear;
    }

    /**
     * Smart playlist rule: "=", ">" or "<" for a single year.
     */
    public String getFilterYearOperator() {
        return mFilterYearOperator;
    }

    public void setFilterYearOperator(String filterYearOperator) {
        mFilterYearOperator = filterYearOperator;
    }

    public String getFilterRating() {
        return mFilterRating;
    }

    public void setFilterRating(String filterRating) {
        mFilterRating = filterRating;
    }

    /**
     * Smart playlist rule: "=", ">" or "<".
     */
    public String getFilterRatingOperator() {
        return mFilterRatingOperator;
    }

    public void setFilterRatingOperator(String filterRatingOperator) {
        mFilterRatingOperator = filterRatingOperator;
    }


    /**
     * Rating the user gave in the player and not yet saved; -1 when there is none.
     */
    public float getFastRating() {
        return mFastRating;
    }

    public void setFastRating(float fastRating) {
        mFastRating = fastRating;
    }

    /**
     * State of the item's transfer; 0 is waiting.
     */
    public int getTransferStatus() {
        return mTransferStatus;
    }

    public void setTransferStatus(int transferStatus) {
        mTransferStatus = transferStatus;
    }

    public int getItemId() {
        return mItemId;
    }

    public void setItemId(int itemId) {
        mItemId = itemId;
    }

    /**
     * Row ids from SQLite inserts are longs; they are kept as int.
     */
    public void setItemId(long itemId) {
        mItemId = (int) itemId;
    }

    public int getListType() {
        return mListType;
    }

    public void setListType(int listType) {
        mListType = listType;
    }

    /** Playlist sharing and expiry flags as the playlist settings screen keeps them ("true"/"false", "1"/"0"). */
    private String mShared = "";
    private String mIsExpired = "";

    public String getShared() {
        return mShared;
    }

    public void setShared(String shared) {
        mShared = shared;
    }

    public String getIsExpired() {
        return mIsExpired;
    }

    public void setIsExpired(String isExpired) {
        mIsExpired = isExpired;
    }
}

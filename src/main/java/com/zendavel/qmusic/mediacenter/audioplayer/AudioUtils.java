/*
 * Finds a local audio file's MediaStore row by its path, then reads its metadata and album art.
 * init() closes any earlier cursor and queries the row. The cursor and context live in static
 * fields, so every instance shares the last file looked up. The getters read columns from that row
 * while locked on the instance, and return null or -1 when no row matched. getAudioCover() and
 * getCurrentFileDuration() run init() first. Cover loading tries the album art URI, then a file
 * descriptor, then a bundled default icon.
 */
package com.zendavel.qmusic.mediacenter.audioplayer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.zendavel.qmusic.R;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AudioUtils
{
	/**
	 * Album rows; getAlbumArtPath appends an album id to read that album's art path.
	 */
	private static final Uri sAlbumsUri = Uri.parse("content://media/external/audio/albums"); 
	/**
	 * Album art by album id, used for both stream loading and file-descriptor loading.
	 */
	private static final Uri sAlbumArtUri = Uri.parse("content://media/external/audio/albumart");
    /**
     * Options used only for the album art stream decode in getAlbumCover.
     */
    private static final BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
    /**
     * Shared by all instances and replaced on each init(). It is either positioned on the single
     * matched row or null.
     */
    private static Cursor mCursor = null;
	private static Context mContext = null;
	/**
	 * The id column is aliased to _id so getColumnIndexOrThrow(MediaStore.Audio.Media._ID) can
	 * find it.
	 */
	String[] mCursorCols = new String[] {
        "audio._id AS _id", 
        MediaStore.Audio.Media.ARTIST, 
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.MIME_TYPE,
        MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.ARTIST_ID,
        MediaStore.Audio.Media.DURATION
    };
	
    static {
        // RGB_565 uses half the memory per pixel of ARGB_8888 but has no alpha.
        sBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        sBitmapOptions.inDither = false;
    }

    public AudioUtils()
	{	
	}
    
    public void init(Context context, String filePath)
	{		
    	 // The old cursor is closed before the new query so only one stays open.
    	 reset();
         mContext = context;
         mCursor = getCursor(context, filePath);
	}
	
	private void reset() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }
    
    /**
     * Returns a cursor on the first matching row. It returns null for a null context, an empty
     * path, no match, or any exception during the query.
     */
    private Cursor getCursor(Context context, String filePath) {
        synchronized (this) {
        	Cursor retCursor = null;
        	
			if (context == null || filePath.equals(""))
				return retCursor;
        	
			try {
				ContentResolver resolver = context.getContentResolver();

				// getContentUriForPath chooses which MediaStore volume to query from the path.
				Uri uri = MediaStore.Audio.Media.getContentUriForPath(filePath);
				String where = MediaStore.Audio.Media.DATA + "=?";
				String[] selectionArgs = new String[] {
					filePath
				};
				 
				retCursor = resolver.query(uri, mCursorCols, where, selectionArgs,  null);
				if (retCursor != null) {
					// An empty result is closed at once, so the getters see null rather than a
					// cursor with no row.
					if (retCursor.getCount() == 0) {
						retCursor.close();
						retCursor = null;
					} else {
						// Moves to the first row; the getters read from there without moving.
						retCursor.moveToNext();
					}
				}
			} catch (Exception exception) {
			}
        	return retCursor;
        }
    }
    
	public Bitmap getAudioCover(Context context, String filePath)
	{
		init(context, filePath);
		
		// When no row matches, both ids are -1, so getAlbumCover skips the song lookup and returns
		// the default icon.
		long songID = getAudioId();
		long albumID = getAlbumId();
		
		return getAlbumCover(mContext, songID, albumID);
	}

    /**
     * Needs at least one non-negative id. A negative album id reads the per-song albumart URI;
     * otherwise the album art URI is used. An IOException, including a missing file, yields null.
     */
    private static Bitmap getAlbumArtFromFile(Context context, long songid, long albumid) {
        Bitmap bm = null;
        
        if (albumid < 0 && songid < 0) {
            throw new IllegalArgumentException("Must specify an album id or a song id");
        }

        try {
            if (albumid < 0) {
                Uri uri = Uri.parse("content://media/external/audio/media/" + songid + "/albumart");
                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd != null) {
                    FileDescriptor fd = pfd.getFileDescriptor();
                    bm = BitmapFactory.decodeFileDescriptor(fd);
                    pfd.close();
                }
            } else {
                Uri uri = ContentUris.withAppendedId(sAlbumArtUri, albumid);
                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd != null) {
                    FileDescriptor fd = pfd.getFileDescriptor();
                    bm = BitmapFactory.decodeFileDescriptor(fd);
                    pfd.close();
                }
            }
        } catch (IOException ex) {
        }
        return bm;
    }

    /**
     * Decoded with purgeable, input-shareable RGB_565 options. The raw resource stream is closed
     * even if decoding throws.
     */
    private static Bitmap getDefaultAlbumCover(Context context) {
        Bitmap bm = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        InputStream is = context.getResources().openRawResource(R.drawable.icon_media_music_100);
        try {
            bm = BitmapFactory.decodeStream(is, null, opts);
        } finally {
            try {
                is.close();
            } catch (IOException ex) {
            }
        }

        return bm;
    }

	/**
	 * Same as the four-argument form, with the default icon allowed.
	 */
	public static Bitmap getAlbumCover(Context context, long song_id, long album_id) {
    	return getAlbumCover(context, song_id, album_id, true);
	}

	/**
	 * With no album id, it tries the per-song art, then the default icon if allowed, else returns
	 * null. With an album id, the album art stream is decoded first. If that file is missing, the
	 * file-descriptor path is tried. Example: album -1 and song 42 with no art, with allowdefault
	 * true, returns the default icon.
	 */
	public static Bitmap getAlbumCover(Context context, long song_id, long album_id, boolean allowdefault) {
        
        Bitmap bm = null;
        
        if (album_id < 0) {
            if (song_id >= 0) {
                bm = getAlbumArtFromFile(context, song_id, -1);
                if (bm != null) {
                    return bm;
                }
            }
            if (allowdefault) {
                bm = getDefaultAlbumCover(context);
                return bm;
            }
            return null;
        }
        ContentResolver res = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(sAlbumArtUri, album_id);
        if (uri != null) {
            InputStream in = null;
            try {
                in = res.openInputStream(uri);
                return BitmapFactory.decodeStream(in, null, sBitmapOptions);
            } catch (FileNotFoundException ex) {
                bm = getAlbumArtFromFile(context, song_id, album_id);
                if (bm != null) {
                    // getConfig() returns null for formats that Bitmap.Config cannot describe, so
                    // the copy gives a known RGB_565 config. A failed copy falls back to the
                    // default icon when allowed.
                    if (bm.getConfig() == null) {
                        bm = bm.copy(Bitmap.Config.RGB_565, false);
                        if (bm == null && allowdefault) {
                            return getDefaultAlbumCover(context);
                        }
                    }
                } else if (allowdefault) {
                    bm = getDefaultAlbumCover(context);
                }
                return bm;
            } finally {
                // Closes the stream whether decoding returned or the fallback ran.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ex) {
                }
            }
        }
        return bm;
    }
	
	/**
	 * Reads the stored art path for an album id. It uses mContext, so init() must have set it
	 * first, and it returns null when the album row has no entry.
	 */
	private String getAlbumArtPath(long albumid)
	{
		String retPath = null;
		String[] projection = new String[] {
		        MediaStore.Audio.Albums.ALBUM_ART
		    };
		
		Uri uri = ContentUris.withAppendedId(sAlbumsUri, albumid);
		
		ContentResolver r = mContext.getContentResolver();
		Cursor cur = r.query(uri, projection, null, null, null);
		
		if (cur.getCount() > 0 && cur.getColumnCount() > 0)
		{
			cur.moveToNext(); 
			retPath = cur.getString(0);			
		}
		
		cur.close();
		return retPath;
	}
	
	/**
	 * Each getter locks the instance and reads one column from the current row. String getters
	 * return null, and id getters -1, when no row matched.
	 */
	public String getArtistName() {
        synchronized (this) {
            if (mCursor == null) {
                return null;
            }
            return mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
        }
    }
	
	public long getArtistId() {
        synchronized (this) {
            if (mCursor == null) {
                return -1;
            }
            return mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
        }
    }

	public String getAlbumName() {
        synchronized (this) {
            if (mCursor == null) {
                return null;
            }
            return mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
        }
    }
	
	public long getAlbumId() {
        synchronized (this) {
            if (mCursor == null) {
                return -1;
            }
            return mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
        }
    }
	
	public String getTrackName() {
        synchronized (this) {
            if (mCursor == null) {
                return null;
            }
            return mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        }
    }
	
	public String getCurrentPath() {
        synchronized (this) {
            if (mCursor == null) {
                return null;
            }
            return mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        }
    }
	
    public long getAudioId() {
        synchronized (this) {
            if (mCursor == null) {
                return -1;
            }
            return mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
        }
    }
    
    /**
     * Duration is read as a string, not a number.
     */
    public String getDuration()
    {
    	synchronized (this) {
            if (mCursor == null) {
                return null;
            }
            return mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
        }
    }
    
    /**
     * Runs init() again for the given path and turns a missing row or value into an empty string,
     * so callers get a non-null result.
     */
    public String getCurrentFileDuration(Context context, String filePath)
	{
		init(context, filePath);
		
		String duration = getDuration();
		if (duration == null)
			duration = "";
		
		return duration;
	}
}

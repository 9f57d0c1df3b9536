/*
 * Picks the icon resource for an audio entry from its file type and the view it is shown in, and
 * can load that icon as a Drawable. The type string is lowercased once, then matched in a switch
 * on the view type. The list and grid-style views use the same type-to-icon table. The player and
 * Android Auto views return fixed resources whatever the entry. A list or grid type with no match,
 * and any view type outside 0 to 6, falls through to iconfilter for the entry.
 */
package com.zendavel.qmusic.commonbase;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.downloadfoldermanager.MultiIconUtil;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

import java.util.Locale;

/**
 * Callers pass one of the VIEW_TYPE constants as viewType; types it does not match are left to
 * iconfilter.
 */
public class IconUtil extends MultiIconUtil {
    /**
     * Values 0 to 6 are the only view types the switch handles; any other int goes straight to
     * iconfilter.
     */
    public static final int VIEW_TYPE_NONE      = 0;
    public static final int VIEW_TYPE_LIST      = 1;
    public static final int VIEW_TYPE_GRID      = 2;
    public static final int VIEW_TYPE_GRID_BIG  = 3;
    public static final int VIEW_TYPE_BIG       = 4;
    public static final int VIEW_TYPE_PLAYER    = 5;
    public static final int VIEW_TYPE_ANDROID_AUTO = 6;

    /**
     * Needs a non-null entry whose file type is non-null, because toLowerCase is called on it
     * before any view type is checked, even VIEW_TYPE_NONE.
     */
    public static int getIconFilterDrawableResId(QCL_AudioEntry audioEntry, int viewType){
        // Locale.ROOT keeps the lowercasing the same on every device locale, so "Music" and
        // "MUSIC" both become "music" and match below.
        String inFileType = audioEntry.getFileType().toLowerCase(Locale.ROOT);

        switch (viewType) {
            case VIEW_TYPE_NONE:
            {
                // Returns 0 without looking at the entry's type at all.
                return 0;
            }
            case VIEW_TYPE_LIST:
            {
                // 1:list
                if(inFileType.equals("music") || inFileType.equals("audio") || inFileType.equals("radio")){
                    // "music", "audio" and "radio" all share the music icon.
                    return R.drawable.ic_icon_catagory_music;
                }
                else if(inFileType.equals("playlist")){
                    return R.drawable.ic_icon_catagory_playlist;
                }
                else if(inFileType.equals("smartlist")){
                    // A smart list gets the same icon as a plain playlist.
                    return R.drawable.ic_icon_catagory_playlist;
                }
                else if (inFileType.equals("artist")) {
                    return R.drawable.ic_icon_catagory_artist;
                }
                else if (inFileType.equals("album")) {
                    return R.drawable.ic_icon_catagory_album;
                }
                else if (inFileType.equals("genre")) {
                    return R.drawable.ic_icon_catagory_genre;
                }
                else if (inFileType.equals("folder")) {
                    return R.drawable.ic_icon_button_nav_folder_focus;
                }
                else if (inFileType.equals("button")) {
                    return R.drawable.ic_icon_catagory_action_create;
                }
                else if (inFileType.equals("sharelink")) {
                    return R.drawable.ic_icon_folder_sharelist_light;
                }
                else if(inFileType.equals("tuneinmenu") ||
                        inFileType.equals("tuneinlink")){
                    return R.drawable.ic_icon_catagory_radio;
                }
                // Only unmatched types reach this break, which leaves the switch so that, for
                // example, "video" gets iconfilter(audioEntry).
                break;
            }
            case VIEW_TYPE_GRID:
            // GRID, GRID_BIG and BIG share this branch, and its table matches the list branch
            // entry for entry.
            case VIEW_TYPE_GRID_BIG:
            case VIEW_TYPE_BIG:
            {
                // 2:grid
                if(inFileType.equals("music") || inFileType.equals("audio") || inFileType.equals("radio")){
                    return R.drawable.ic_icon_catagory_music;
                }
                else if(inFileType.equals("playlist")){
                    return R.drawable.ic_icon_catagory_playlist;
                }
                else if(inFileType.equals("smartlist")){
                    return R.drawable.ic_icon_catagory_playlist;
                }
                else if (inFileType.equals("artist")) {
                    return R.drawable.ic_icon_catagory_artist;
                }
                else if (inFileType.equals("album")) {
                    return R.drawable.ic_icon_catagory_album;
                }
                else if (inFileType.equals("genre")) {
                    return R.drawable.ic_icon_catagory_genre;
                }
                else if (inFileType.equals("folder")) {
                    return R.drawable.ic_icon_button_nav_folder_focus;
                }
                else if (inFileType.equals("button")) {
                    return R.drawable.ic_icon_catagory_action_create;
                }
                else if (inFileType.equals("sharelink")) {
                    return R.drawable.ic_icon_folder_sharelist_light;
                }
                else if(inFileType.equals("tuneinmenu") ||
                        inFileType.equals("tuneinlink")){
                    return R.drawable.ic_icon_catagory_radio;
                }
                // As in the list case, an unmatched type breaks out to iconfilter.
                break;
            }
            case VIEW_TYPE_PLAYER:
            {
                // 5:player
                return R.drawable.ic_icon_catagory_music;
            }
            case VIEW_TYPE_ANDROID_AUTO:
            {
                // Android Auto gets its background resource instead of a per-type icon.
                return R.drawable.android_auto_bg;
            }
        }

        // Reached by the two breaks or by a view type such as 7 that no case matches.
        return iconfilter(audioEntry);
    }

    /**
     * Looks up the resource id with the same rules as getIconFilterDrawableResId, then loads it
     * from the context's resources.
     */
    public static Drawable getIconFilterDrawable(QCL_AudioEntry audioEntry, Context context, int viewType){
        int iconResId = getIconFilterDrawableResId(audioEntry, viewType);
        return context.getResources().getDrawable(iconResId);
    }
}

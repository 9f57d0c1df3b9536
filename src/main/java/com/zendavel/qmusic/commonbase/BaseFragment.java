/*
 * Base fragment holding the list/grid display state, popup menu setup and sorting logic shared by
 * file-list screens. onCreate captures the host activity into mActivity, and the methods that read
 * it need onCreate to have run first. View mode and sort settings are persisted in the
 * "filelist_manager_preferences" store: viewTypeChanged writes the view mode, and
 * showSortingOptionMenu reads the current sort and feeds the user's choice to sortingTypeChanged.
 * That method saves the choice and calls sortingFile to reorder mFileList in place before pushing
 * it to both adapters. mListView and mGridView must be set before displayFilesByViewType runs, and
 * both adapters before a re-sort with a non-null mFileList.
 */
package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.MusicSortingType;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.SortingDirection;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_FileItem;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.commonbase.CommonDefineValue.FragmentCase;
import com.zendavel.qmusic.setting.SystemConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BaseFragment  extends Fragment {

    protected Activity mActivity = null;
    
    /**
     * True shows mListView and hides mGridView; false does the reverse, as applied by
     * displayFilesByViewType.
     */
    protected boolean mListViewType = true;
    protected ListView mListView = null;
    protected GridView mGridView = null;
    
    /**
     * Zero or less means not yet computed; onCreate then fills it from the current orientation's
     * style, so a subclass that sets a positive value before onCreate keeps its own.
     */
    protected int mGridViewNumColumns = 0;

    protected BaseFragmentAdapter mFileListAdapter = null;
    protected BaseFragmentAdapter mFileGridAdapter = null;
    /**
     * Sorted in place by sortingTypeChanged and handed to both adapters, so list and grid modes
     * share one order.
     */
    protected ArrayList<QCL_AudioEntry> mFileList = null;

    /**
     * Set through setPopupMenuItemListener; when null, popup menus open without a click handler.
     */
    protected OnMenuItemClickListener mPopupMenuItemClickListener = null;
    
    /**
     * Decides the playlist-specific menu changes in createPopupMenuForFileItem.
     */
    protected FragmentCase mFragmentPageCase = FragmentCase.NONE;

    protected MusicSortingType mSortType = MusicSortingType.DEFAULT;
    protected SortingDirection mSortDirection = SortingDirection.ASC;

    public static final String FILE_DETAIL_INDEX = "FileDetailIndex";
    public static final String FILE_DETAIL_COMMAND = "FileDetailCommand";
    public static final String FILE_DETAIL_COMMAND_BROADCAST_ACTION = "FileDetailCommandBroadcastAction";
    public static final String FILE_DETAIL_FOLDER_TYPE = "FileDetailFolderType";

    /**
     * Same resource that createPopupMenuForFileItem falls back to when given a non-positive
     * resource id.
     */
    public static final int DEFAULT_POPUP_MENU = R.menu.file_item_popup_menu;

    protected enum PickMode {
        MODE_SINGLE_PICK, MODE_MULTI_PICK,
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity is read here once; the methods below use mActivity instead.
        mActivity = getActivity();
        
        if(mGridViewNumColumns <= 0){
            mGridViewNumColumns = getGridViewNumColumns();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();  
        
    }       

    public int getGridViewNumColumns(){
        int numColumns = 0;
        // Portrait uses one style; landscape picks between two styles depending on whether
        // SystemConfig.PIN_THE_LEFT_PANEL is set.
        int resourceId = mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 
                                    R.style.FileListGridItemNumColumns :    
                                        (SystemConfig.PIN_THE_LEFT_PANEL) ? 
                                        R.style.FileListGridItemNumColumns_Landscape_PinLeftDrawer :
                                        R.style.FileListGridItemNumColumns_Landscape_LeftDrawerClose;
        int[] gridViewNumColumnsAttrs = new int[] { android.R.attr.numColumns };
        TypedArray typedArray = mActivity.obtainStyledAttributes(resourceId, gridViewNumColumnsAttrs);
        // Falls back to 4 columns when the chosen style defines no numColumns; recycle must
        // follow, since TypedArray objects are a shared resource and must be recycled after use.
        numColumns = typedArray.getInt(0, 4);
        typedArray.recycle();
        
        return numColumns;
    }
    
    public void createPopupMenuForFileItem(View anchor, int popupMenuResource, Object targetSelection, QCL_Server selServer){
        PopupMenu popupMenu = new PopupMenu(mActivity, anchor);
        MenuInflater inflater = popupMenu.getMenuInflater();
        
        // Example: passing 0 or a negative id inflates the default file item menu.
        int menuResourceId = R.menu.file_item_popup_menu;
        if(popupMenuResource > 0)
            menuResourceId = popupMenuResource;
        inflater.inflate(menuResourceId, popupMenu.getMenu());
        
        // Visibility rules apply in order, with later ones overriding earlier: server capabilities
        // (or, with no server, the app version check) hide items first, then the playlist case
        // forces delete back on, then radio entries lose detail and download. Each lookup is
        // null-checked because the chosen menu resource may not contain every item.
        if(selServer != null){
            boolean isHome = selServer.isUserHome();
            boolean isRecycle = selServer.isRecycle();
            
            // hide "Move to Private Collection" and "Move to Public Area" menu items when the server has no user home
            if(false == isHome){
                if(popupMenu.getMenu().findItem(R.id.move_to_private_collection_action) != null)
                    popupMenu.getMenu().findItem(R.id.move_to_private_collection_action).setVisible(false);
                if(popupMenu.getMenu().findItem(R.id.move_to_public_area_action) != null)
                    popupMenu.getMenu().findItem(R.id.move_to_public_area_action).setVisible(false);
            }
            
            if(!isRecycle){
                // hide delete and recovery when the server has no recycle support
                if(popupMenu.getMenu().findItem(R.id.delete_action) != null)
                    popupMenu.getMenu().findItem(R.id.delete_action).setVisible(false);
                if(popupMenu.getMenu().findItem(R.id.recovery_action) != null)
                    popupMenu.getMenu().findItem(R.id.recovery_action).setVisible(false);
            }
        }
        else if(1 != CommonResource.checkAPPVersionSupport(mActivity, 6)){
            if(popupMenu.getMenu().findItem(R.id.delete_action) != null)
                popupMenu.getMenu().findItem(R.id.delete_action).setVisible(false);
            if(popupMenu.getMenu().findItem(R.id.move_to_private_collection_action) != null)
                popupMenu.getMenu().findItem(R.id.move_to_private_collection_action).setVisible(false);
            if(popupMenu.getMenu().findItem(R.id.move_to_public_area_action) != null)
                popupMenu.getMenu().findItem(R.id.move_to_public_area_action).setVisible(false);
            if(popupMenu.getMenu().findItem(R.id.recovery_action) != null)
                popupMenu.getMenu().findItem(R.id.recovery_action).setVisible(false);
        }
        // Delete is shown on playlist pages even if a rule above hid it; playlist settings is
        // hidden when checkAPPVersionSupport for argument 0 returns anything other than 1.
        if(mFragmentPageCase == FragmentCase.PLAYLIST){
            if(popupMenu.getMenu().findItem(R.id.delete_action) != null)
                popupMenu.getMenu().findItem(R.id.delete_action).setVisible(true);
            
            if( 1 != CommonResource.checkAPPVersionSupport(mActivity, 0)){
                if(popupMenu.getMenu().findItem(R.id.playlist_settings_action) != null)
                    popupMenu.getMenu().findItem(R.id.playlist_settings_action).setVisible(false);
            }
        }

        // Only audio entries whose file type is "radio" are affected; getFileType must be non-null
        // for audio entries passed here.
        if(targetSelection != null && targetSelection instanceof QCL_AudioEntry){
            QCL_AudioEntry audioEntry = (QCL_AudioEntry) targetSelection;
            if(audioEntry.getFileType().equals("radio")){
                if(popupMenu.getMenu().findItem(R.id.detail_info_action) != null)
                    popupMenu.getMenu().findItem(R.id.detail_info_action).setVisible(false);
                if(popupMenu.getMenu().findItem(R.id.download_action) != null)
                    popupMenu.getMenu().findItem(R.id.download_action).setVisible(false);
            }
        }
        
        // The listener must be set via setPopupMenuItemListener before this call to take effect
        // for this menu.
        if(mPopupMenuItemClickListener != null)
            popupMenu.setOnMenuItemClickListener(mPopupMenuItemClickListener);
            
        popupMenu.show();
    }
    
    public void setPopupMenuItemListener(OnMenuItemClickListener popupMenuItemListener){
        mPopupMenuItemClickListener = popupMenuItemListener;
    }
        
    protected void viewTypeChanged(boolean listViewEnabled){
        mListViewType = listViewEnabled;
        // The choice is stored under "is_list_view"; commit writes synchronously before the views
        // are switched.
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean("is_list_view", listViewEnabled);
        sharedPreferencesEditor.commit();
        
        displayFilesByViewType();
    }
    
    protected void displayFilesByViewType(){
        mListView.setVisibility(mListViewType ? View.VISIBLE : View.GONE);
        mGridView.setVisibility(mListViewType ? View.GONE : View.VISIBLE);
        // Rebuilds the options menu so items that depend on mListViewType reflect the new mode.
        mActivity.invalidateOptionsMenu();
    }
    
    protected void showSortingOptionMenu(){
        String[] sortingOptions = mActivity.getResources().getStringArray(R.array.sorting_type_name_lists);
        // Names and values are parallel arrays: the checked row position indexes sortingTypes to
        // get the stored type value.
        final int[] sortingTypes = mActivity.getResources().getIntArray(R.array.sorting_type_value_lists);
        if(sortingOptions != null && sortingTypes != null){
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity
                    , android.R.layout.simple_list_item_single_choice
                    , sortingOptions);
            if(adapter != null){
                LayoutInflater inflater = (LayoutInflater) mActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if(inflater != null){
                    View sortingSelection = inflater.inflate(R.layout.element_sorting_selection, null);
                    if(sortingSelection != null){
                        final ListView listView = (ListView) sortingSelection.findViewById(R.id.list);
                        if(listView != null){  
                        	SharedPreferences sharedPreferences = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
        			        // Both default to 0, meaning the first sorting row and ascending order
        			        // when nothing has been saved yet.
        			        final int compareType = sharedPreferences.getInt("file_list_sorting_type", 0);
        			        final int compareDirection = sharedPreferences.getInt("file_list_sorting_direction", 0);
        			        listView.setAdapter(adapter);
        			        // The stored type value is used directly as the row position, so type
        			        // values must match their row index in sorting_type_value_lists.
        			        listView.setItemChecked(compareType, true);
        			        
        			        // highlight the button of the current sorting direction (1: descending, 0: ascending)
        			        int[] sortingButtonResources = new int[] {R.id.descending_content, R.id.ascending_content};
        			        for(int invertedViewResources : sortingButtonResources){
        			            int invertedTextColor = 0;
        			            int invertedDrawable = 0;
        			            TextView sortingButtonTextView = (TextView) sortingSelection.findViewById(invertedViewResources);
        			            if(sortingButtonTextView != null){
        			                switch (invertedViewResources) {
        			                case R.id.descending_content:
        			                    if(compareDirection == 1){
        			                        invertedTextColor = R.color.text_color_dialog_button_highlight;
        			                        invertedDrawable = R.drawable.dlg_btn_descending_c;  
        			                    }
        			                    break;
        			                case R.id.ascending_content:
        			                    if(compareDirection == 0){
        			                        invertedTextColor = R.color.text_color_dialog_button_highlight;
        			                        invertedDrawable = R.drawable.dlg_btn_ascending_c;
        			                    }
        			                    break;
        			                default:
        			                    break;
        			                }
        			                // A button not matching the stored direction keeps the
        			                // layout's default color and drawable, since zero leaves it
        			                // untouched.
        			                if(invertedTextColor != 0)
        			                    sortingButtonTextView.setTextColor(mActivity.getResources().getColor(invertedTextColor));
        			                if(invertedDrawable != 0)
        			                    sortingButtonTextView.setCompoundDrawablesWithIntrinsicBounds(invertedDrawable, 0, 0, 0);
        			            }
        			        }
                                
        			        AlertDialog.Builder alertDialogBuilder = new Builder(mActivity);
                            alertDialogBuilder.setTitle(R.string.sorting).setCancelable(true).setView(sortingSelection);
                            
                            final AlertDialog sortingTypeDialog = alertDialogBuilder.create();
                            sortingTypeDialog.setCanceledOnTouchOutside(true);
                            sortingTypeDialog.show();
        			        // Each button dismisses the dialog first, then passes the previous
        			        // type and direction along with the new ones so sortingTypeChanged can
        			        // skip unchanged choices. Example: stored type 2, ascending; the user
        			        // keeps row 2 checked and taps descending, giving
        			        // sortingTypeChanged(2, 0, sortingTypes[2], 1).
        			        sortingSelection.findViewById(R.id.descending).setOnClickListener(new OnClickListener() {
        			            @Override
        			            public void onClick(View v) {
        			                sortingTypeDialog.dismiss();
        			                sortingTypeChanged(compareType, compareDirection, sortingTypes[listView.getCheckedItemPosition()], 1);
        			            }
        			        });
        			        sortingSelection.findViewById(R.id.ascending).setOnClickListener(new OnClickListener() {
        			            @Override
        			            public void onClick(View v) {
        			                sortingTypeDialog.dismiss();
        			                sortingTypeChanged(compareType, compareDirection, sortingTypes[listView.getCheckedItemPosition()], 0);
        			            }
        			        });
                        }
                    }
                }
            }
        }
    }
    
    protected void sortingTypeChanged(int oldType, int oldSortingDirection, int newType, int newDirection){
        // Nothing is saved or re-sorted when both type and direction match the previous ones.
        if(oldType != newType || oldSortingDirection != newDirection){            
            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putInt("file_list_sorting_type", newType);
            sharedPreferencesEditor.putInt("file_list_sorting_direction", newDirection);
            sharedPreferencesEditor.commit();
            
            // sortingFile reads the just-committed values back from preferences, so the commit
            // above must come first.
            if(mFileList != null){
	            sortingFile(mFileList);
	            
	            // Both adapters receive the same list instance, so list and grid modes show an
	            // identical order.
	            mFileListAdapter.setData(mFileList);
	            mFileListAdapter.notifyDataSetChanged();
	            
	            mFileGridAdapter.setData(mFileList);
	            mFileGridAdapter.notifyDataSetChanged();
            }
        }
    }
    
    protected void sortingFile(ArrayList<QCL_AudioEntry> rawFileList){
        // Lists of zero or one entry are left as they are; the comparator reads the sort type and
        // direction from preferences once per call.
        if(rawFileList != null && rawFileList.size() > 1){
            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
            final int compareType = sharedPreferences.getInt("file_list_sorting_type", 0);
            final int compareDirection = sharedPreferences.getInt("file_list_sorting_direction", 0);
            Collections.sort(rawFileList, new Comparator<QCL_FileItem>(){
                @Override
                public int compare(QCL_FileItem fileItem1, QCL_FileItem fileItem2){
                    int result = 0;
                    // QSync folders are ordered regardless of the sorting direction
                    boolean isFileItem1QSync = fileItem1.getType().equals("QSyncFolder");
                    boolean isFileItem2QSync = fileItem2.getType().equals("QSyncFolder");
                    // QSync folders sort after every other item and return before the direction
                    // flip at the end, so they stay last in both directions.
                    if( isFileItem1QSync && !isFileItem2QSync ){
                        result = 1;
                        return result ;
                    }else if( isFileItem2QSync && !isFileItem1QSync ){
                        result= -1;
                        return result ;
                    }
                       
                   
                    boolean isFileItem1Folder = fileItem1.getType().equals("Folder");
                    boolean isFileItem2Folder = fileItem2.getType().equals("Folder");
                    // Folders come before files here, but this result is flipped with the rest at
                    // the end, so in descending order folders follow files.
                    if(isFileItem1Folder != isFileItem2Folder){
                        result = isFileItem1Folder ? -1 : 1;
                    } else {
                        switch (compareType) {
                            case 1://Date
                                // Times are compared as text, case-insensitively, not parsed as
                                // dates.
                                result = fileItem1.getTime().compareToIgnoreCase(fileItem2.getTime());
                                break;
                            case 2://Size
                                // Example: sizes "2048" and "" become 2048 and 0, giving a
                                // positive result, so the first item sorts after the second in
                                // ascending order.
                                String fileOneSize = fileItem1.getSize();
                                String fileTwoSize;
                                if(null == fileOneSize || fileOneSize.equals("")){
                                    fileOneSize = "0";
                                }
                                fileTwoSize = fileItem2.getSize();
                                
                                if(null == fileTwoSize || fileTwoSize.equals("")){
                                    fileTwoSize = "0";
                                }
                                
                                // Null, empty or non-numeric sizes count as 0.
                                result = Long.valueOf(parseFileSize(fileOneSize)).compareTo(Long.valueOf(parseFileSize(fileTwoSize)));
                                break;
                            case 3://Type
                                // Only files are compared by extension; two folders fall through
                                // with result 0 and are then ordered by name.
                                if(!(isFileItem1Folder && isFileItem2Folder)){
                                    String fileOneName = fileItem1.getName();
                                    String fileTwoName = fileItem2.getName();
                                    int fileOneLastDotIndex = fileOneName.lastIndexOf('.');
                                    int fileTwoLastDotIndex = fileTwoName.lastIndexOf('.');
                                    // A name with no dot, or ending in a dot, counts as having no
                                    // extension; such names sort before names with one, and two
                                    // such names tie. Example: "x.MP3" against "y.flac" compares
                                    // "MP3" with "flac" ignoring case, so x sorts after y in
                                    // ascending order.
                                    if((fileOneLastDotIndex == -1 && fileTwoLastDotIndex == -1) || (((fileOneLastDotIndex + 1) == fileOneName.length()) && ((fileTwoLastDotIndex + 1) == fileTwoName.length())) ){
                                        break;
                                    } else if(fileOneLastDotIndex == -1 || (fileOneLastDotIndex + 1) == fileOneName.length()){
                                        result = -1;
                                    } else if(fileTwoLastDotIndex == -1 || (fileTwoLastDotIndex + 1) == fileTwoName.length()){
                                        result = 1;
                                    } else {
                                        result = fileOneName.substring(fileOneLastDotIndex + 1).compareToIgnoreCase(fileTwoName.substring(fileTwoLastDotIndex + 1));
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // Any tie on the chosen key, including the default case for unknown type
                        // values, falls back to a case-insensitive name comparison.
                        if(result == 0){
                            result = fileItem1.getName().compareToIgnoreCase(fileItem2.getName());
                        }
                    }
                    
                    // Direction 0 keeps the result; any other value reverses it, turning ascending
                    // into descending.
                    return compareDirection == 0 ? result : result * -1;
                }
            });
        }
    }

    /**
     * Long.parseLong accepts only an optional sign and digits, so a string such as "12 MB" yields
     * 0 here, while "-5" parses to -5.
     */
    static long parseFileSize(String size){
        try {
            return Long.parseLong(size);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

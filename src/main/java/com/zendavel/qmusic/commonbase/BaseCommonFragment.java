/*
 * Base fragment for music file lists that can show the same entries as a list or as a grid and
 * sort them. Subclasses supply the two views, the two adapters and the shared mFileList. The view
 * type and the sort settings are stored in the "filelist_manager_preferences" store. The sort
 * dialog reads the stored sort type and direction, and the choice goes through sortingTypeChanged.
 * That method saves the new settings, re-sorts mFileList in place with sortingFile and pushes the
 * list to both adapters. Both views therefore show the new order whichever one is visible.
 */
package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.setting.SystemConfig;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_FileItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class BaseCommonFragment extends QBU_BaseFragment {

	public static final String FILE_DETAIL_COMMAND_BROADCAST_ACTION	= "FileDetailCommandBroadcastAction";
	public static final String FILE_DETAIL_COMMAND					= "FileDetailCommand";
	public static final String FILE_DETAIL_INDEX					= "FileDetailIndex";
	public static final String FILE_DETAIL_FOLDER_TYPE				= "FileDetailFolderType";
	
	protected enum PickMode
	{
		MODE_SINGLE_PICK, MODE_MULTI_PICK
	}
	
	protected Activity mActivity = null;
	/**
	 * True shows mListView and false shows mGridView; displayFilesByViewType reads this flag to
	 * set their visibility.
	 */
	protected boolean mListViewType = true;
	
	protected ListView mListView = null;
	protected GridView mGridView = null;
	/**
	 * Zero or less means "not yet known", so onCreate fills it from the style; a subclass that
	 * sets a positive value before onCreate keeps its own count.
	 */
	protected int mGridViewNumColumns = 0;
	
	protected BaseFragmentAdapter mFileListAdapter = null;
	protected BaseFragmentAdapter mFileGridAdapter = null;
	
	/**
	 * Holds the entries shown by both adapters; sortingFile reorders this list in place instead of
	 * building a new one.
	 */
	protected ArrayList<QCL_AudioEntry> mFileList = null;
	protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;
	
	protected QtsMusicStationDefineValue.MusicSortingType mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
	protected QtsMusicStationDefineValue.SortingDirection mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// mActivity must be set before getGridViewNumColumns runs, because that method reads
		// resources through it.
		mActivity = this.getActivity();

		if( mGridViewNumColumns <= 0 )
		{
			mGridViewNumColumns = getGridViewNumColumns();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Reads android:numColumns from a style that depends on orientation and, in landscape, on
	 * whether the left panel is pinned. It falls back to 4 if the style has no value.
	 */
	public int getGridViewNumColumns()
	{
		int iStyle = R.style.FileListGridItemNumColumns;
		if(mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
			iStyle = (SystemConfig.PIN_THE_LEFT_PANEL ? R.style.FileListGridItemNumColumns_Landscape_PinLeftDrawer : R.style.FileListGridItemNumColumns_Landscape_LeftDrawerClose);

		int num = 4;
		int[] sizeAttr = new int[]{android.R.attr.numColumns};
		TypedArray a = mActivity.obtainStyledAttributes(
							iStyle,
							sizeAttr);
		num = a.getInt(0, 4);
		// The TypedArray has to be recycled after use; num has already been copied out.
		a.recycle();

		return num;
	}

	public CommonDefineValue.FragmentCase getFragmentPageCase() {
		return mFragmentPageCase;
	}

	/**
	 * Saves the choice before showing it, so a later screen built from the stored flag opens in
	 * the same view.
	 */
	protected void viewTypeChanged(boolean isListView) {
		mListViewType = isListView;
		// Mode 0 is Context.MODE_PRIVATE, the same mode the sort methods use for this store.
		SharedPreferences setting = mActivity.getSharedPreferences("filelist_manager_preferences", 0);
		SharedPreferences.Editor editor = setting.edit();
		editor.putBoolean("is_list_view", isListView);
		editor.commit();
			
		displayFilesByViewType();
	}

	/**
	 * Assumes subclasses have already created both mListView and mGridView. Exactly one is visible
	 * at a time, and the options menu is rebuilt so it can match the current view.
	 */
	protected void displayFilesByViewType() {
		mListView.setVisibility( mListViewType ? View.VISIBLE : View.GONE );
		mGridView.setVisibility( mListViewType ? View.GONE : View.VISIBLE  );
		mActivity.invalidateOptionsMenu();
	}
	
	/**
	 * Builds and shows a dialog with a single-choice list of sort types plus descending and
	 * ascending buttons. Pressing either button closes the dialog and reports the checked sort
	 * type with direction 1 (descending) or 0 (ascending).
	 */
	protected void showSortingOptionMenu() {

		String []	sortingTypeNames = mActivity.getResources().getStringArray(R.array.sorting_type_name_lists);
		int []		sortingTypeValues = mActivity.getResources().getIntArray(R.array.sorting_type_value_lists);
		
		if( sortingTypeNames == null || sortingTypeValues == null )
			return;

		ArrayAdapter<String> listViewAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_single_choice, sortingTypeNames);

		if( listViewAdapter == null )
			return;	
		
		LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if( inflater == null )
			return;

		View sortingTypeItem = inflater.inflate(R.layout.element_sorting_selection, null);

		if( sortingTypeItem == null )
			return;

		final ListView listView = (ListView) sortingTypeItem.findViewById(R.id.list);

		if( listView == null )
			return;

	    // sorting type
		int compareType = mActivity.getSharedPreferences("filelist_manager_preferences", Activity.MODE_PRIVATE).getInt("file_list_sorting_type", 0);
	    // sorting direction (0 = ascending, 1 = descending)
		final int compareDirection = mActivity.getSharedPreferences("filelist_manager_preferences", Activity.MODE_PRIVATE).getInt("file_list_sorting_direction", 0);
		// The type and direction read when the dialog opens are captured here, so
		// sortingTypeChanged can compare against them and skip work when nothing changed.
		final int compareSortType = compareType;

		listView.setAdapter(listViewAdapter);
		// The stored sort type is used directly as the row position to pre-check.
		listView.setItemChecked(compareType, true);
		
		// Only the button that matches the stored direction gets the highlight text color and the
		// selected icon. The other button keeps the look set in its layout.
		int[] buttonList = new int[]{R.id.descending_content, R.id.ascending_content};
		
		for( int i = 0; i < buttonList.length ; i++ )
		{
			TextView textView = (TextView) sortingTypeItem.findViewById(buttonList[i]);
			if( textView != null )
			{	
				int color = 0;
				int resId = 0;

				switch(buttonList[i])
				{
					case R.id.descending_content:
						if( compareDirection == 1 )
						{
							color = R.color.text_color_dialog_button_highlight;
							resId = R.drawable.dlg_btn_descending_c;
						}
						break;
					case R.id.ascending_content:
						if( compareDirection == 0 )
						{
							color = R.color.text_color_dialog_button_highlight;
							resId = R.drawable.dlg_btn_ascending_c;
						}
						break;
				}

				
				// Zero means this button is not the current direction, so its color and icon are
				// left alone.
				if( color != 0 )
				{
					textView.setTextColor(mActivity.getResources().getColor(color));
				}
				
				if( resId != 0 )
				{
					textView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
				}
			}
		}
		
		AlertDialog.Builder builder1 = new AlertDialog.Builder(mActivity);
		builder1.setTitle(R.string.sorting)
				.setCancelable(true)
				.setView(sortingTypeItem);
		final AlertDialog sortingTypeDialog = builder1.create();
		sortingTypeDialog.setCanceledOnTouchOutside(true);
		sortingTypeDialog.show();
		
		sortingTypeItem.findViewById(R.id.descending).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sortingTypeDialog.dismiss();
				// The list position picks the sort value from sortingTypeValues; the stored value
				// is this value, not the position.
				sortingTypeChanged( compareSortType, compareDirection, sortingTypeValues[ listView.getCheckedItemPosition() ], 1);
			}
		});

		sortingTypeItem.findViewById(R.id.ascending).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sortingTypeDialog.dismiss();
				sortingTypeChanged(  compareSortType, compareDirection, sortingTypeValues[ listView.getCheckedItemPosition() ], 0);
			}
		});
	}	
	

	
	/**
	 * Does nothing when both type and direction are unchanged. Otherwise it saves both, re-sorts
	 * mFileList and gives the same list to the list and grid adapters, so switching views later
	 * needs no new sort.
	 */
	protected void sortingTypeChanged ( int oldSortingType, int oldSortingDirection, int newSortingType, int newSortingDirection )
	{		
		if( oldSortingType != newSortingType || oldSortingDirection != newSortingDirection )
		{
			SharedPreferences setting = mActivity.getSharedPreferences("filelist_manager_preferences", 0);
			SharedPreferences.Editor editor = setting.edit();
			editor.putInt("file_list_sorting_type", newSortingType);
			editor.putInt("file_list_sorting_direction", newSortingDirection);
			editor.commit();
			
			if( mFileList != null )
			{
				sortingFile(mFileList);
				mFileListAdapter.setData(mFileList);
				mFileListAdapter.notifyDataSetChanged();
				mFileGridAdapter.setData(mFileList);
				mFileGridAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Lists with 0 or 1 entries are already in order. Otherwise it re-reads type and direction
	 * from preferences, so it always uses the values last saved by sortingTypeChanged.
	 */
	protected void sortingFile( ArrayList<QCL_AudioEntry> fileList ) {
		if( fileList == null || fileList.size() <= 1 )
			return;

	    // sorting type
		int compareType = (int) mActivity.getSharedPreferences("filelist_manager_preferences", Activity.MODE_PRIVATE).getInt("file_list_sorting_type", 0);
	    // sorting direction
		int compareDirection = (int) mActivity.getSharedPreferences("filelist_manager_preferences", Activity.MODE_PRIVATE).getInt("file_list_sorting_direction", 0);
		
		// Sort type 1 compares time strings as text, 2 compares parsed sizes, 3 compares
		// extensions, and any other value falls back to names. A tie on type 1, 2 or 3 is broken
		// by name, ignoring case.
		Collections.sort(fileList, new Comparator<QCL_FileItem>() {
						@Override
						public int compare(QCL_FileItem fileItem1,
								QCL_FileItem fileItem2) {
							int result = 0;
							boolean isFileItem1Folder = false;
							boolean isFileItem2Folder = false;
							String item1Size = "0";
							String item2Size = "0";
							String fileItem1Name = fileItem1.getName();
        					String fileItem2Name = fileItem2.getName();

        					// QSyncFolder always goes last, regardless of direction
        					if( fileItem1.getType().equals("QSyncFolder") && !fileItem2.getType().equals("QSyncFolder") )
							{
        						result = 1;
        						return result;
							}
        					else if( fileItem2.getType().equals("QSyncFolder") && !fileItem1.getType().equals("QSyncFolder") )
							{
        						result = -1;
        						return result;
							}
							
        					isFileItem1Folder = fileItem1.getType().equals("Folder");
        					isFileItem2Folder = fileItem2.getType().equals("Folder"); 
	        				
        					// folder or file compare (folder first)
        					if( isFileItem1Folder != isFileItem2Folder ){
        						result = isFileItem1Folder ? -1:1 ;
        					}
        					else {
        						switch(compareType){
				        			case 1 : // sort by date
				        				// Times are compared as strings, so the order is right
				        				// only if the time text sorts the same way as the times
				        				// themselves.
				        				result = fileItem1.getTime().compareToIgnoreCase(fileItem2.getTime());
				        				break;
				        			case 2 : // sort by size
				        				item1Size = fileItem1.getSize();
				        				if(item1Size == null || item1Size.equals("") )
				        					item1Size = "0";
				        				
				        				item2Size = fileItem2.getSize();
				        				if(item2Size == null || item2Size.equals("") )
				        					item2Size = "0";
				        				
				        				// Null, empty or non-numeric sizes count as 0.
				        				result = Long.valueOf(BaseFragment.parseFileSize(item1Size)).compareTo(Long.valueOf(BaseFragment.parseFileSize(item2Size)));
				        				break;
				        			case 3 : // sort by extension
				        				// Two folders get no extension check and are ordered by
				        				// name below.
				        				if( isFileItem1Folder && isFileItem2Folder ) 
				        					break;
				        				
	        							int file1LastDotIndex = fileItem1Name.lastIndexOf('.');
	        							int file2LastDotIndex = fileItem2Name.lastIndexOf('.');
	        							
	        							// If neither name has a dot, or both end in a dot, neither
	        							// has an extension, and the tie goes to the name
	        							// comparison.
	        							if(( file1LastDotIndex == -1 && file2LastDotIndex == -1 )
	        									|| ( file1LastDotIndex+1 == fileItem1Name.length() && file2LastDotIndex+1 == fileItem2Name.length() ) )
	        							{
		        							// compare name
	        								result = 0;
	        								break;
	        							}
	        							
        								// A name that has a real extension sorts after one that
        								// has none. For example, "song.mp3" against "notes" gives
        								// 1, and "notes" against "song.mp3" gives -1. A trailing
        								// dot counts as no extension.
        								if( file1LastDotIndex != -1 && file1LastDotIndex+1 != fileItem1Name.length() )
	        							{
	        								if( file2LastDotIndex != -1 && file2LastDotIndex+1 != fileItem2Name.length() )
		        							{
	        									result = fileItem1Name.substring( file1LastDotIndex+1 ).compareToIgnoreCase(fileItem2Name.substring( file2LastDotIndex+1 ));
		        								break;
		        							}
	        								else
	        								{
	        									result = 1;
	        									break;
	        								}
	        							}
	        							else
	        							{
	        								result = -1;
	        								break;
	        							}
        							default: // sort by name
        								break;
        						}
        						
        						if (result == 0)
        							result = fileItem1Name.compareToIgnoreCase(fileItem2Name);
        					}
        						        					
        					// Direction 0 keeps the ascending result and any other value reverses
        					// it; the QSyncFolder rule returned earlier and is not flipped.
        					return compareDirection == 0 ? result : -1*result;
						}
					});
	}
}

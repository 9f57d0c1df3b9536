/*
 * Builds the left menu's data (a NAS group with a filtered list of child entries, plus a local
 * folder group) and binds the same lists to up to two ExpandableListViews: the pinned panel hosted
 * by RootMenuListFragment and the navigation drawer. Clicks from either list, and from the
 * transfer-status and settings views, come here first. Selection and expansion are copied into
 * both lists so they stay in step, and then the event is passed on to the listeners the caller
 * set. The constructor must build the menu data before binding any adapter, and it reads the
 * server, so that server must not be null.
 */
package com.zendavel.qmusic.main;

import android.app.Activity;
import androidx.fragment.app.FragmentManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;

import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.setting.SystemConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the three listener interfaces so one instance can be registered on both lists and on
 * the footer views, acting as a relay between the views and the caller's listeners.
 */
public class RootMenuListManager implements OnClickListener, OnGroupClickListener, OnChildClickListener{

	private Activity mActivity = null;
	private FragmentManager mFragmentManager = null;
	private QCL_Server mServer = null;
	
	private RootMenuListFragment mRootMenuListFragment = null;
	private ExpandableListView mFragmentListView = null;//List of the left panel hosted by RootMenuListFragment
	private ExpandableDrawerAdapter mFragmentListAdapter = null;//Adapter of the left panel hosted by RootMenuListFragment
	private View mDrawerRootView = null;//Left navigation drawer
	private ExpandableListView mDrawerListView = null;//List of the left navigation drawer
	private ExpandableDrawerAdapter mDrawerListAdapter = null;//Adapter of the left navigation drawer
	private OnClickListener mClickListener = null;
	/**
	 * Receives clicks on child-leaf views inside adapter rows, after the selection has been moved
	 * to that leaf.
	 */
	private OnClickListener mChildLeafOnClickListener = null;
	private OnGroupClickListener mGroupClickListener = null;
	private OnChildClickListener mChildClickListener = null;
	
	/**
	 * Group entries in fixed order; index 0 is the NAS group, which the type-11 checks and the
	 * child map rely on.
	 */
	private List<MenuItemData> mMenuItemDataGroupList = null;
	/**
	 * Children keyed by their group item; only the NAS group gets an entry, so the local folder
	 * group has no children.
	 */
	private HashMap<MenuItemData, List<MenuItemData>> mMenuItemDataChildList = null;

	/**
	 * Last selected group and child, mirrored into both adapters by setSelectedInfo.
	 */
	private MenuSelectedInfo mSelectedInfo = new MenuSelectedInfo();
	private boolean mDrawerLayoutAlwaysExpand = true;

	/**
	 * Left menu types of the entries that DefineValue.MENU_ITEM_TYPE_* has no value for.
	 */
	public static final int MENU_ITEM_TYPE_SMART_PLAYLIST = 14;
	public static final int MENU_ITEM_TYPE_TUNEIN = 15;
	public static final int MENU_ITEM_TYPE_MY_FAVORITE_RADIO = 16;
	public static final int MENU_ITEM_TYPE_SHARED_CENTER = 17;

	    
	/**
	 * Group items are built before children because prepareChildMenuItem keys its map on group 0.
	 * The fragment's adapter gets the shared lists injected, while the drawer gets a new adapter
	 * over the same lists, so one refreshUI call updates both.
	 */
	public RootMenuListManager(Activity activity, FragmentManager fragmentManager, QCL_Server server){
		this.mActivity = activity;
		this.mFragmentManager = fragmentManager;
		this.mServer = server;
		
		prepareGroupMenuItem();
		prepareChildMenuItem();
		
		// Null when no fragment sits in that container, which leaves every fragment-side field
		// null and makes hasLeftDrawerContainerFragment return false.
		mRootMenuListFragment = (RootMenuListFragment)fragmentManager.findFragmentById(R.id.fragment_left_drawer_container);
		
		if(mRootMenuListFragment!=null){
			mFragmentListView = mRootMenuListFragment.getExpandableListView();
			if(mFragmentListView!=null){
				mFragmentListView.setOnGroupClickListener(this);
				mFragmentListView.setOnChildClickListener(this);
			}
			mFragmentListAdapter = mRootMenuListFragment.getExpandableDrawerAdapter();
			if(mFragmentListAdapter!=null){
				mFragmentListAdapter.setMenuItemDataGroupList(mMenuItemDataGroupList);
				mFragmentListAdapter.setMenuItemDataChildList(mMenuItemDataChildList);
				mFragmentListAdapter.setCustomChildLeafOnClickListener(customChildLeafItemEvent);
				mFragmentListAdapter.notifyDataSetChanged();
			}
			mRootMenuListFragment.setTransferStatusClickListener(this);
			mRootMenuListFragment.setSettingsClickListener(this);
		}
		
			
		mDrawerRootView = (View)mActivity.findViewById(R.id.left_drawer_container);
		
		if(mDrawerRootView!=null){
			mDrawerListAdapter = new ExpandableDrawerAdapter(mActivity, mMenuItemDataGroupList, mMenuItemDataChildList);
			mDrawerListAdapter.setCustomChildLeafOnClickListener(customChildLeafItemEvent);
			// The transfer and settings lookups sit inside the list-view check, so those views
			// stay unwired when the drawer list is missing.
			mDrawerListView = (ExpandableListView)mDrawerRootView.findViewById(R.id.view_RootMenuList);
			if(mDrawerListView!=null){
				mDrawerListView.setAdapter(mDrawerListAdapter);
				mDrawerListView.setOnGroupClickListener(this);
				mDrawerListView.setOnChildClickListener(this);
				
				View transferStatusView = (View)mDrawerRootView.findViewById(R.id.transferStatus);
				if(transferStatusView!=null){
					transferStatusView.setOnClickListener(this);
				}
				View settingsView = (View)mDrawerRootView.findViewById(R.id.settings);
				if(settingsView!=null){
					settingsView.setOnClickListener(this);
				}		
			}	
		}			
	}
	
	
	/**
	 * Relays transfer-status and settings clicks from both panels; nothing happens when no
	 * listener is set.
	 */
	@Override
	public void onClick(View v) {
		if(mClickListener!=null){
			mClickListener.onClick(v);
		}
	}

	/**
	 * Selection is stored in both adapters before forwarding, so the highlight is current when the
	 * caller reacts. Returning false reports the click as not handled and ignores the forwarded
	 * listener's result.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

		setSelectedInfo(groupPosition, childPosition);
		if(mChildClickListener!=null){
			mChildClickListener.onChildClick(parent, v, groupPosition, childPosition, id); 
		}
		return false;
	}

	/**
	 * Reads the group from the drawer adapter, so this needs the drawer to have been found in the
	 * constructor. The caller's listener return value decides whether the list does its own expand
	 * or collapse; with no listener, false lets the list toggle.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

		MenuItemData groupMenuItemData = (MenuItemData)mDrawerListAdapter.getGroup(groupPosition);
		
		// 11: NAS group
		if(groupMenuItemData.getType()==11){
			setSelectedInfo(groupPosition, -1);
		}else{
			setSelectedInfo(groupPosition, -1);
		}
		
		if(mGroupClickListener!=null){
			return mGroupClickListener.onGroupClick(parent, v, groupPosition, id);
		}

		return false;
	}
	
	/**
	 * Used when a group is clicked without a list event. For the NAS group it toggles expansion in
	 * both views together: the expanded state is read from the fragment adapter when the panel is
	 * pinned and present, and otherwise from the drawer adapter. For example, with group 0
	 * collapsed, onGroupClick(0) expands group 0 in both lists.
	 */
	public boolean onGroupClick(int groupPosition) {
		
		MenuItemData groupMenuItemData = (MenuItemData)mDrawerListAdapter.getGroup(groupPosition);		
		if(groupMenuItemData.getType()!=11){
			setSelectedInfo(groupPosition, -1);		
		}else{
			setSelectedInfo(groupPosition, -1);
			
			// toggle the NAS group in both lists
			if(mFragmentListAdapter!=null && SystemConfig.PIN_THE_LEFT_PANEL){
				if(!mFragmentListAdapter.isGroupListExpanded(groupPosition)){
					
					if(mFragmentListView!=null){
						mFragmentListView.expandGroup(groupPosition);
					}
					if(mDrawerListView!=null){
						mDrawerListView.expandGroup(groupPosition);
					}	
				}else{
					
					if(mFragmentListView!=null){
						mFragmentListView.collapseGroup(groupPosition);
					}
					if(mDrawerListView!=null){
						mDrawerListView.collapseGroup(groupPosition);
					}
				}
			}else{
				if(!mDrawerListAdapter.isGroupListExpanded(groupPosition)){
					
					if(mFragmentListView!=null){
						mFragmentListView.expandGroup(groupPosition);
						
					}
					if(mDrawerListView!=null){
						mDrawerListView.expandGroup(groupPosition);
						
					}	
				}else{
					
					if(mFragmentListView!=null){
						mFragmentListView.collapseGroup(groupPosition);
						
					}
					if(mDrawerListView!=null){
						mDrawerListView.collapseGroup(groupPosition);
						
					}
				}				
			}
		}
		
		// The forwarded call passes a null parent, a null view and id 0, so the listener must
		// tolerate those; its return value is ignored.
		if(mGroupClickListener!=null){
			mGroupClickListener.onGroupClick(null, null, groupPosition, 0);
		}

		return false;
	}
	
	public void setOnClickListener(OnClickListener listener){
		mClickListener = listener;
	}
	
	public void setOnGroupClickListener(OnGroupClickListener listener){
		mGroupClickListener = listener;
	}
	
	public void setOnChildClickListener(OnChildClickListener listener){
		mChildClickListener = listener;
	}
	
	public void setCustomChildLeafOnClickListener(OnClickListener listener){
		mChildLeafOnClickListener = listener;		
	}
	
	public boolean hasLeftDrawerContainerFragment(){
		if(mRootMenuListFragment!=null){
			return true;
		}
		return false;
	}
	
	public View getDrawerView(){
		return mDrawerRootView;
	}

	/**
	 * Looks up through the drawer adapter; childPosition is ignored when isGroup is true, and the
	 * result stays 0 only if the item's own type is 0.
	 */
	public int getMenuItemType(int groupPosition, int childPosition, boolean isGroup){
		int menuItemType = 0;
		if(isGroup){
			MenuItemData groupMenuItemData = (MenuItemData)mDrawerListAdapter.getGroup(groupPosition);
			menuItemType = groupMenuItemData.getType();
		}else{
			MenuItemData childMenuItemData = (MenuItemData)mDrawerListAdapter.getChild(groupPosition, childPosition);
			menuItemType = childMenuItemData.getType();
		}
		
		return menuItemType;
		
	}
	
	/**
	 * Call after changing the shared menu lists or selection so both panels redraw.
	 */
	public void refreshUI(){

		if(mDrawerListAdapter!=null){
			mDrawerListAdapter.notifyDataSetChanged();
		}

		if(mFragmentListAdapter!=null){
			mFragmentListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The NAS group takes the server's name and type 11; the local folder group takes type 10.
	 */
	private void prepareGroupMenuItem(){
		mMenuItemDataGroupList = new ArrayList<MenuItemData>();
		
		MenuItemData nasItemData = new MenuItemData();
		nasItemData.setName(mServer.getName());
		nasItemData.setType(11);
		mMenuItemDataGroupList.add(nasItemData);
		
		MenuItemData downloadFoderItemData = new MenuItemData();
		downloadFoderItemData.setName(mActivity.getString(R.string.str_local_folder));
		downloadFoderItemData.setType(10);
		mMenuItemDataGroupList.add(downloadFoderItemData);
	}
	
	/**
	 * Types are matched to the string array by index, so the array may hold at most 15 entries,
	 * and entry 0 gets type 0. Skipped entries still use their own index, so a later entry keeps
	 * its type: if entry 5 is hidden, entry 6 still gets type 14.
	 */
	private void prepareChildMenuItem(){
		// menu item type of each entry in nas_child_menu_arrays
		int menuTypeArray[] = new int[15];
		menuTypeArray[1] = 2;
		menuTypeArray[2] = 12;
		menuTypeArray[3] = 3;
		menuTypeArray[4] = 4;
		menuTypeArray[5] = 5;
		menuTypeArray[6] = MENU_ITEM_TYPE_SMART_PLAYLIST;
		menuTypeArray[7] = 6;
		menuTypeArray[8] = 7;
		menuTypeArray[9] = 8;
		menuTypeArray[10] = MENU_ITEM_TYPE_TUNEIN;
		menuTypeArray[11] = MENU_ITEM_TYPE_MY_FAVORITE_RADIO;
		menuTypeArray[12] = MENU_ITEM_TYPE_SHARED_CENTER;
		menuTypeArray[13] = 9;
		menuTypeArray[14] = 13;
		
		mMenuItemDataChildList = new HashMap<MenuItemData, List<MenuItemData>>();
		String[] childMenuListStringArray =  mActivity.getResources().getStringArray(R.array.nas_child_menu_arrays);
		ArrayList<MenuItemData> menuItemChildList = new ArrayList<MenuItemData>();
		
		// Private collection and Qsync both need a user home; Qsync also needs to be enabled on
		// the server.
		boolean hasPrivateCollect = true;
		boolean hasQsync = true;
		if(!mServer.isUserHome()){
			hasPrivateCollect = false;
			hasQsync = false;
		}else if(mServer.getEnableQsync()==false){
			hasQsync = false;
		}
		
		boolean hasFrequentelyPlay = false;
		// The frequently played entry is shown only when the music service has the most-played
		// list (version check 14; the check has no feature 10, which hid the entry always).
		if(CommonResource.checkAPPVersionSupport(mActivity, CommonResource.APPVERSION_50_FREQUENTLY_PLAY_USE_SPOTLIGHT_CGI_SUPPORT)==1){
			hasFrequentelyPlay = true;
		}
		
		String frequentelyPlayString = mActivity.getResources().getString(R.string.frequentely_play);
		String privateCollectString = mActivity.getResources().getString(R.string.private_collection);
		String qsyncString = mActivity.getResources().getString(R.string.qsync);
		boolean hasRecycle = true;
		if(!mServer.isRecycle()){
			hasRecycle = false;
		}
		String trashcanString = mActivity.getResources().getString(R.string.trash_can);
		// Smart playlists need the music service version that has them; the radio entries need a
		// music service with internet radio.
		boolean hasSmartPlaylist = CommonResource.checkAPPVersionSupport(mActivity, CommonResource.APPVERSION_50_SMART_PLAYLIST_SUPPORT) == 1;
		// When there is no music service API, both the TuneIn and favorite radio entries are
		// hidden.
		boolean hasRadio = CommonResource.getMusicStationAPI() != null && CommonResource.getMusicStationAPI().canInternetRadio();
		String smartPlaylistString = mActivity.getResources().getString(R.string.smart_playlist);
		String radioString = mActivity.getResources().getString(R.string.tunein);
		String favoriteRadioString = mActivity.getResources().getString(R.string.my_fav_radio);
		for(int i=0;i<childMenuListStringArray.length;i++){
			// Entries are matched by their localized text, so a hidden feature's entry is removed
			// only if its array string equals the resource string exactly.
			if((!hasPrivateCollect && childMenuListStringArray[i].equals(privateCollectString))||
			   (!hasQsync && childMenuListStringArray[i].equals(qsyncString))||
			   (!hasRecycle && childMenuListStringArray[i].equals(trashcanString))||
			   (!hasFrequentelyPlay && childMenuListStringArray[i].equals(frequentelyPlayString))||
			   (!hasSmartPlaylist && childMenuListStringArray[i].equals(smartPlaylistString))||
			   (!hasRadio && (childMenuListStringArray[i].equals(radioString) || childMenuListStringArray[i].equals(favoriteRadioString)))){
				continue;
			}
			
			MenuItemData itemData = new MenuItemData();
			itemData.setName(childMenuListStringArray[i]);
			itemData.setType(menuTypeArray[i]);
			menuItemChildList.add(itemData);
		}
		
		mMenuItemDataChildList.put(mMenuItemDataGroupList.get(0), menuItemChildList);
	}
	
    private void setItemSelected(int position, boolean value) {
    	if( position < 0 || position >= mDrawerListView.getCount()){
    		return;
    	}    	
    	
    	if(mDrawerListView!=null){
    		mDrawerListView.setItemChecked(position, value);
		}
		if(mFragmentListView!=null){
			mFragmentListView.setItemChecked(position, value);
		}
    }    
    
    /**
     * A childPosition of -1 marks the group itself as selected, and -1 for both clears the
     * selection. The value is pushed to both adapters so each one highlights the same item.
     */
    private void setSelectedInfo(int groupPosition, int childPosition){
    	this.mSelectedInfo.groupPosition = groupPosition;
    	this.mSelectedInfo.childPosition = childPosition;
    	
    	if(mDrawerListAdapter!=null){
    		mDrawerListAdapter.setSelectedInfo(groupPosition, childPosition);
    	}
    	
    	if(mFragmentListAdapter!=null){
    		mFragmentListAdapter.setSelectedInfo(groupPosition, childPosition);
    	}
    }
    
    /**
     * Marks a clicked leaf view by its id in both adapters, kept apart from group and child
     * positions.
     */
    private void setChildLeafSelectedViewId(int viewId){
    	if(mDrawerListAdapter!=null){
    		mDrawerListAdapter.setChildLeafSelectedViewId(viewId);
    	}
    	if(mFragmentListAdapter!=null){
    		mFragmentListAdapter.setChildLeafSelectedViewId(viewId);
    	}    	
    }
    
	/**
	 * Set on both adapters. The group and child selection is cleared before the leaf id is set, so
	 * only the leaf stays highlighted, and then the click is passed to the caller.
	 */
	private OnClickListener customChildLeafItemEvent = new OnClickListener(){	
		@Override
		public void onClick(View v) {
			int viewId = v.getId();			
			setSelectedInfo(-1, -1);
			setChildLeafSelectedViewId(v.getId());
			
			if(mChildLeafOnClickListener!=null){
				mChildLeafOnClickListener.onClick(v);
			}
		}		
	};
	
	/**
	 * Both fields start at -1, meaning nothing is selected, and are written only by
	 * setSelectedInfo.
	 */
	private class MenuSelectedInfo{
		public int groupPosition = -1;
		public int childPosition = -1;
	}

}

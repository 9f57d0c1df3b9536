/*
 * Hosts the server library screens behind a navigation drawer. Drawer and home-menu taps swap list
 * pages in the main container, list taps push detail pages onto the back stack, and Back unwinds
 * those pages before asking to log out. Drawer list pages are kept per menu type in
 * mChildFragmentMap, while mCurrentFragment, mPreviousFragment and the stack of saved titles
 * follow each switch so that Back can restore the page and its title. A MultiZoneManager reports
 * output-device changes to multiZoneResultHandler, which refreshes the now-playing page, the
 * output icon in the action bar and the mini player. The mini player shows and hides its layout
 * through the visibility callbacks.
 */
package com.zendavel.qmusic.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.widget.dialog.QBU_DialogManager;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.util.QCL_AndroidVersion;
import com.qnapcomm.common.library.util.QCL_NetworkCheck;
import com.zendavel.qdk.qtshttpapi.musicstation.SmartPlaylistConfig;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.MiniPlayerFragment;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.DefineValue;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListFragment;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.commonbase.FragmentCallback;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.detailinfo.DetailInfoActivity;
import com.zendavel.qmusic.downloadfoldermanager.DownloadFolderManagerActivity;
import com.zendavel.qmusic.folders.FoldersFragment;
import com.zendavel.qmusic.frequentelyplay.FrequentelyPlayFragment;
import com.zendavel.qmusic.home.AlbumFragment;
import com.zendavel.qmusic.home.AlbumSpecificDetailFragment;
import com.zendavel.qmusic.home.ArtistFragment;
import com.zendavel.qmusic.home.ArtistSpecificAlbumFragment;
import com.zendavel.qmusic.home.ArtistSpecificDetailFragment;
import com.zendavel.qmusic.home.GenreFragment;
import com.zendavel.qmusic.home.GenreSpecificDetailFragment;
import com.zendavel.qmusic.home.SongsFragment;
import com.zendavel.qmusic.home.SpotlightFragment;
import com.zendavel.qmusic.multizone.MultiZoneManager;
import com.zendavel.qmusic.multizone.MultiZoneUtil;
import com.zendavel.qmusic.multizone.OutputDeviceInfo;
import com.zendavel.qmusic.myfavorite.MyFavoriteFragment;
import com.zendavel.qmusic.nowplaying.NowPlayingFragment;
import com.zendavel.qmusic.playlist.PlaylistFragment;
import com.zendavel.qmusic.playlist.PlaylistSpecificDetailFragment;
import com.zendavel.qmusic.privatecollection.PrivateCollectionFragment;
import com.zendavel.qmusic.qsync.QsyncFragment;
import com.zendavel.qmusic.recentlyadded.RecentlyAddedFragment;
import com.zendavel.qmusic.search.AdvancedSearchFragment;
import com.zendavel.qmusic.search.AdvancedSearchResultFragment;
import com.zendavel.qmusic.search.AdvancedTextSearchFragment;
import com.zendavel.qmusic.search.AdvancedTextSearchMoreFragment;
import com.zendavel.qmusic.search.AdvancedTextSearchResultFragment;
import com.zendavel.qmusic.search.SearchFragment;
import com.zendavel.qmusic.serverlogin.ServerLoginActivity;
import com.zendavel.qmusic.setting.SettingsActivity;
import com.zendavel.qmusic.setting.SystemConfig;
import com.zendavel.qmusic.sharelink.ShareCenterDetailFragment;
import com.zendavel.qmusic.sharelink.ShareCenterFragment;
import com.zendavel.qmusic.transferstatus.TransferStatusActivity;
import com.zendavel.qmusic.trashcan.TrashCanFragment;
import com.zendavel.qmusic.tunein.MyFavoriteRadioFragment;
import com.zendavel.qmusic.tunein.TuneInFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class MainNavigationDrawerActivity extends BaseMainActivity implements FragmentCallback,AudioPlayerManager.MiniPlayerViewCallback {
    private final static String TAG = "MainNavigationDrawerActivity - ";

    /**
     * Found in onCreate only on a fresh start; after a restore it stays null, which is why
     * onResume and onDestroy check it first.
     */
    private MiniPlayerFragment mMiniPlayerFragment = null;
    /**
     * The drawer's list pages, kept by their DefineValue.MAIN_MENU_ITEM_TYPE_* so each opens again as
     * the same instance; the detail pages read their list page from it (e.g. 3 artists, 4 albums).
     */
    public HashMap<Integer, Object> mChildFragmentMap = new HashMap<Integer, Object>();
    /**
     * Layout holding the mini player, made visible or gone by isMiniPlayerShow and
     * isMiniPlayerHide; set in onCreate on a fresh start only.
     */
    private RelativeLayout mMiniPlayerLayout = null;
    
    /**
     * The page last placed by switchFragment. Key events, rotation and the multi-zone handler use
     * it to reach the page on view.
     */
    private Fragment mCurrentFragment = null;
	/**
	 * Only one step of history: the page before the last switchFragment. onBackPressed puts it
	 * back and then clears it.
	 */
	private Fragment mPreviousFragment = null;
	/**
	 * Stack of action-bar title strings. switchFragment with a title pushes the title that was
	 * showing, and onBackPressed pops the last one and shows it again.
	 */
	private LinkedList<String> mActionbarTitleResId = new LinkedList<String>();
	/**
	 * Kept from onPrepareOptionsMenu so that outputModeIconChange can reach the output-device item
	 * later.
	 */
	private Menu mMenu = null;
	
	//====================================================================
	// init Activity and Activity Life Cycle (INIT)
	//====================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The mini player wiring, the first drawer group and the multi-zone setup run only on a
        // fresh start. A recreated activity keeps the fragments the framework restored, and its
        // multi-zone manager is made lazily in onPrepareOptionsMenu instead.
        if (savedInstanceState == null) {
              
        	mMiniPlayerLayout = (RelativeLayout)findViewById(R.id.mini_player_layout);
        	mMiniPlayerFragment = (MiniPlayerFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_mini_player_container);
        	// Registered before initMiniPlayerStatus, so any show or hide that the status setup
        	// causes already reaches this activity.
        	mMiniPlayerFragment.setOnVisibilityListener(this);
        	mMiniPlayerFragment.initMiniPlayerStatus();
            //set child menu position
            mRootMenuListManager.onGroupClick(0);
            
        	initMultiZoneManager();
        	SystemConfig.UPDATE_SERVERLIST = true;
        }
    }
    
    @Override
    protected void onPause() {
    	// Detaches the result handler while paused; onResume attaches the same handler again.
    	if(mMultiZoneManager!=null){
    		mMultiZoneManager.setCallbackHandler(false, multiZoneResultHandler);
    	}
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        if(mMultiZoneManager!=null){
        		mMultiZoneManager.setCallbackHandler(true, multiZoneResultHandler);
        }
        
        // Each return to the screen re-checks the mini player, the multi-zone connection status
        // and the drawer panel.
        if (mMiniPlayerFragment != null) {
        	mMiniPlayerFragment.checkMiniPlayerShowHide();
        }
        
        updateMultiZoneConnectionStatus();
        
        checkLeftDrawerPanelStatus();
    }
    
	@Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	// Teardown order: close the mini player, reset the player manager and switch its output
    	// with a fresh OutputDeviceInfo, destroy the multi-zone manager, clear every page's
    	// refresh flag, and only then let the base class finish.
    	if (mMiniPlayerFragment != null) {
    		mMiniPlayerFragment.close(false);
    	}
    	
    	if(mPlayerManager!=null){
			mPlayerManager.reset(0);
			mPlayerManager.reset(4);
			mPlayerManager.switchOutputMode(0, new OutputDeviceInfo());
		}
    	
    	if(mMultiZoneManager!=null){
    		mMultiZoneManager.destroy();
    	}
    	    	
    	CommonResource.resetAllPageRefreshFlag();
    	
    	super.onDestroy();
    }
    
	//====================================================================
	// [END] init Activity and Activity Life Cycle (INIT)
	//====================================================================

    // =====================================================================
    // show when activity call onConfigurationChanged(portrait->landscape,landscape->portrait); 
    // =====================================================================
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Only list pages react to the new configuration, by recomputing their grid column count.
        if(mCurrentFragment!=null){
	        if(mCurrentFragment instanceof CommonListFragment){
	        	((CommonListFragment)mCurrentFragment).changeGridViewNumColumns();
	        }
        }
        
        // Sets the back arrow again when a pushed page shows Up as Back;
        // changeActionBarHomeUpDrawable keeps mHomeAsUpIndicator true while that arrow is in use.
        if (mDisplayHomeAsUpEnabled && mHomeAsUpIndicator) {
            mActionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_holo_light);
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The list page on view sees the key first. When its keyDownEvent returns true, the key is
		// consumed and the base class never gets it.
		if(mCurrentFragment!=null){
			if(mCurrentFragment instanceof CommonListFragment){
	        	if(((CommonListFragment)mCurrentFragment).keyDownEvent(keyCode, event)){
	        		return true;
	        	}
	        }
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
    public void onBackPressed() {  
		// The page on view takes Back first (closing its action mode, going up a folder).
		Fragment visibleFragment = getVisibleFragmentFromMainContainer();
		// Only an added page is asked. processBackPressed returning true ends the handling here,
		// with no pop and no logout question.
		if (visibleFragment instanceof QBU_BaseFragment && visibleFragment.isAdded()
				&& ((QBU_BaseFragment) visibleFragment).processBackPressed()) {
			return;
		}
		//Switch Action Bar HomeUp 返回键
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// popBackStack only enqueues the pop, so the count read next is still the count from
			// before it. A count of 1 therefore means the last entry is being popped, and the
			// drawer icon comes back.
			getSupportFragmentManager().popBackStack();
			if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
				changeActionBarHomeUpDrawable(R.drawable.ic_drawer);
			}
			
			// After this one restore, further Backs leave mCurrentFragment on the page it already
			// names.
			if (mPreviousFragment != null) {
				mCurrentFragment = mPreviousFragment;
				mPreviousFragment = null;
			}
			
			// Only switchFragment with a title saves one. A page pushed without a title pops no
			// title, and the title on view stays.
			if (mActionbarTitleResId.size() > 0) {
				String actionbarTitle = mActionbarTitleResId.getLast();
				changeActionBarTitle(actionbarTitle);
				mActionbarTitleResId.removeLast();
			}
		}
		
		// The pop above is still pending, so 0 here means the back stack was already empty when
		// Back was pressed, that is, a drawer page is on view. Only then is logout confirmed.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			String title = String.format(getResources().getString(R.string.confirm_to_logout), mSelServer.getName());
			QBU_DialogManager.showAlertDialog(mActivity, title, android.R.drawable.ic_dialog_alert, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The login screen is started unless it is already running; then the session
					// is logged out and this screen closes.
					if (ServerLoginActivity.activityIsRunning() == false) {
			        	startServerLoginActivity();
			        }
			        CommonResource.logout(mActivity);
					finish();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
    }
	
	//====================================================================
    // MainActivity Callback (CALLBACK)
    //====================================================================
	@Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPos, int childPos, long id) {
		super.onChildClick(parent, v, groupPos, childPos, id);
		
		// onGroupClick makes the same lookup with childPos -1 and true.
		int menuType = mRootMenuListManager.getMenuItemType(groupPos, childPos, false);
		
		switch(menuType){
		case 0: // home
			Fragment spotlightFrag = new SpotlightFragment();
			switchChildFragment(spotlightFrag, R.string.str_home, DefineValue.MAIN_MENU_ITEM_TYPE_HOME);
			break;
			
        case 12: // folders
			Fragment foldersFrag = new FoldersFragment();
			switchChildFragment(foldersFrag, R.string.str_folders, DefineValue.MAIN_MENU_ITEM_TYPE_FOLDER);
			break;
			
		case 6: // my favorite
			Fragment myFavoriteFrag = (Fragment)new MyFavoriteFragment();
			switchChildFragment(myFavoriteFrag, R.string.str_my_favorite, DefineValue.MAIN_MENU_ITEM_TYPE_MY_FAVORITE);
			break;
			
        case 5: // playlist
        	// The playlist entry does by hand what switchChildFragment does: clear the back stack,
        	// reuse the mapped instance or store a new one, then set the title.
        	popAllBackStack();
    		PlaylistFragment playlistFragment = (PlaylistFragment)mChildFragmentMap.get(DefineValue.MAIN_MENU_ITEM_TYPE_PLAYLIST);
    		if(playlistFragment != null){
    			switchFragment(playlistFragment, false);
    		} else {
    			playlistFragment = new PlaylistFragment();
    			switchFragment(playlistFragment, false);
    			mChildFragmentMap.put(DefineValue.MAIN_MENU_ITEM_TYPE_PLAYLIST, playlistFragment);
    		}
    		
    		changeActionBarTitle(R.string.playlist);
        	break;

        case RootMenuListManager.MENU_ITEM_TYPE_SMART_PLAYLIST:
        	// setFragmentCase matters only on the first tap. Later taps reuse the instance stored
        	// under MAIN_MENU_ITEM_TYPE_SMART_PLAYLIST and drop this new one.
        	PlaylistFragment smartPlaylistFragment = new PlaylistFragment();
        	smartPlaylistFragment.setFragmentCase(CommonDefineValue.FragmentCase.SMART_PLAYLIST);
        	switchChildFragment(smartPlaylistFragment, R.string.smart_playlist, DefineValue.MAIN_MENU_ITEM_TYPE_SMART_PLAYLIST);
        	break;
        	
        case 2: // now playing
        	Fragment nowPlayFrag = new NowPlayingFragment();
			switchChildFragment(nowPlayFrag, R.string.str_now_playing, DefineValue.MAIN_MENU_ITEM_TYPE_NOW_PLAYING);
        	break;
        	
        case 7: // recently added
        	Fragment recentlyAddedFragment = new RecentlyAddedFragment();
			switchChildFragment(recentlyAddedFragment, R.string.str_recently_added, DefineValue.MAIN_MENU_ITEM_TYPE_RECENTLY_ADDED);
        	break;
        	
        case 8: // frequently played
        	Fragment frequentelyPlayFragment = new FrequentelyPlayFragment ();
			switchChildFragment(frequentelyPlayFragment, R.string.frequentely_play, DefineValue.MAIN_MENU_ITEM_TYPE_FREQUENTELY_PLAY);
			break;

        case RootMenuListManager.MENU_ITEM_TYPE_TUNEIN:
        	Fragment tuneInFragment = new TuneInFragment();
        	switchChildFragment(tuneInFragment, R.string.tunein, DefineValue.MAIN_MENU_ITEM_TYPE_TUNEIN);
        	break;

        case RootMenuListManager.MENU_ITEM_TYPE_MY_FAVORITE_RADIO:
        	Fragment myFavoriteRadioFragment = new MyFavoriteRadioFragment();
        	switchChildFragment(myFavoriteRadioFragment, R.string.my_fav_radio, DefineValue.MAIN_MENU_ITEM_TYPE_MY_FAVORITE_RADIO);
        	break;

        case RootMenuListManager.MENU_ITEM_TYPE_SHARED_CENTER:
        	Fragment shareCenterFragment = new ShareCenterFragment();
        	switchChildFragment(shareCenterFragment, R.string.shared_center, DefineValue.MAIN_MENU_ITEM_TYPE_SHARED_CENTER);
        	break;
			
        case 9: // trash can
        	Fragment trashFragment = new TrashCanFragment();
			switchChildFragment(trashFragment, R.string.trash_can, DefineValue.MAIN_MENU_ITEM_TYPE_TRASH_CAN);
        	break;
        	
        case 13: // exit
        	// Same steps as the logout confirmed on Back, but without a dialog.
        	if (ServerLoginActivity.activityIsRunning() == false) {
	        	startServerLoginActivity();
        	}
	        CommonResource.logout(mActivity);
			finish(); 
        	break;
        	
        case 3: // private collection
        	Fragment privateCollectionFrag = new PrivateCollectionFragment();
			switchChildFragment(privateCollectionFrag, R.string.private_collection, DefineValue.MAIN_MENU_ITEM_TYPE_PRIVATE_COLLECTION);
        	break;
        	
        case 4: // qsync
        	Fragment qsyncFragment = new QsyncFragment();
			switchChildFragment(qsyncFragment, R.string.qsync, DefineValue.MAIN_MENU_ITEM_TYPE_QSYNC);
        	break;
		}
		// false leaves the click to the list view's default handling.
		return false;
    }

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		super.onGroupClick(parent, v, groupPosition, id);
		
		int menuType = mRootMenuListManager.getMenuItemType(groupPosition, -1, true);

		switch(menuType){
		case 10: // download folder: the local library screen
			// Opens the local library screen on top of this one. Returning false lets the group
			// expand or collapse as usual.
			startActivity(new Intent(this, DownloadFolderManagerActivity.class));
			break;
			
		case 11: // server
			Fragment spotlightFrag = new SpotlightFragment();
			switchChildFragment(spotlightFrag, R.string.str_home, DefineValue.MAIN_MENU_ITEM_TYPE_HOME);
			// true consumes the click, so this group does not expand or collapse.
			return true;
		}
		return false;
    }
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		case R.id.transferStatus:
			showTransferStatusActivity();
			break;
		case R.id.settings:
			showSettingsActivity();
			break;
		// The home-menu shortcuts use the same per-type reuse as the drawer. A second Songs tap,
		// for example, shows the SongsFragment stored on the first tap and drops the new one.
		case R.id.home_menu_songs:
			Fragment songsFragment = new SongsFragment();
			switchChildFragment(songsFragment, R.string.str_songs, DefineValue.MAIN_MENU_ITEM_TYPE_SONG);
			break;
		case R.id.home_menu_artist:
			Fragment artistFagment = new ArtistFragment();
			switchChildFragment(artistFagment, R.string.str_artist, DefineValue.MAIN_MENU_ITEM_TYPE_ARTIST);
			break;
		case R.id.home_menu_album:
			Fragment albumFragment = new AlbumFragment();
			switchChildFragment(albumFragment, R.string.str_album, DefineValue.MAIN_MENU_ITEM_TYPE_ALBUM);
			break;
		case R.id.home_menu_genre:
			Fragment genreFragment = new GenreFragment();
			switchChildFragment(genreFragment, R.string.str_genre, DefineValue.MAIN_MENU_ITEM_TYPE_GENRE);
			break;
		}
	}
	
	@Override
	public void onFileItemClicked(QCL_AudioEntry fileItem, CommonDefineValue.FragmentCase fragmentCase, String keyword) {
		// Each handled case gives fileItem to a new detail page and pushes that page on the back
		// stack. The search cases also pass the keyword on.
		switch(fragmentCase) {
		case ADVANCED_TEXT_SEARCH_RESULT:
			// The keyword search result lists albums and artists beside the songs.
			if ("artist".equals(fileItem.getFileType())) {
				switchSpecificDetailFragment(new ArtistSpecificAlbumFragment(keyword), 0, fileItem);
			} else {
				switchSpecificDetailFragment(new AlbumSpecificDetailFragment(keyword), 0, fileItem);
			}
			break;
		case ADVANCED_TEXT_SEARCH_MORE_ALBUM:
			switchSpecificDetailFragment(new AlbumSpecificDetailFragment(keyword), 0, fileItem);
			break;
		case ADVANCED_TEXT_SEARCH_MORE_ARTIST:
			switchSpecificDetailFragment(new ArtistSpecificAlbumFragment(keyword), 0, fileItem);
			break;
		case SHARE_CENTER:
			switchSpecificDetailFragment(new ShareCenterDetailFragment(), 0, fileItem);
			break;
		case SMART_PLAYLIST:
			switchSpecificDetailFragment(new PlaylistSpecificDetailFragment(), 0, fileItem);
			break;
		// An album tapped in an artist's album list opens the same album page as one tapped in the
		// album list.
		case HOME_ARTIST_SPECIFIC_ALBUM:
		case HOME_ALBUM:
			Fragment albumSpecificDetailFragment = new AlbumSpecificDetailFragment();
			switchSpecificDetailFragment(albumSpecificDetailFragment, 0, fileItem);
			break;
		case HOME_ARTIST:
			Fragment artistSpecificDetailFragment = new ArtistSpecificDetailFragment();
			switchSpecificDetailFragment(artistSpecificDetailFragment, 0, fileItem);
			break;
		case HOME_GENRE:
			Fragment genreSpecificDetailFragment = new GenreSpecificDetailFragment();
			switchSpecificDetailFragment(genreSpecificDetailFragment, 0, fileItem);
			break;
		case PLAYLIST:
	 		// Playlists get init(fileItem) instead of setSpecificDetailFileItem, and the
	 		// transaction is built here, so this push leaves mCurrentFragment, mPreviousFragment
	 		// and the saved titles unchanged.
	 		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	 		
			PlaylistSpecificDetailFragment playlistSpecificDetailFragment = new PlaylistSpecificDetailFragment();
			playlistSpecificDetailFragment.init(fileItem);
			ft.replace(R.id.content_container, playlistSpecificDetailFragment);
			ft.addToBackStack(null);
			ft.commit();
			
 			changeActionBarHomeUpDrawable(R.drawable.abc_ic_ab_back_holo_light);
			break;
		// Any other page case opens nothing.
		default:
			break;
		}
	}

	@Override
	public void onDetailClicked(Fragment fragment) {
		// The detail page lies over the list, which Back shows again. The list is hidden meanwhile,
		// so that its menu does not take the detail page's items (share) into its own sheet.
		if (fragment instanceof DetailFragment) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			Fragment list = getVisibleFragmentFromMainContainer();
			if (list != null) {
				transaction.hide(list);
			}
			transaction.add(R.id.content_container, fragment);
			transaction.addToBackStack(null);
			// commitAllowingStateLoss does not throw when the state is already saved; in that case
			// the transaction is lost if the activity is restored.
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * The list page on view: the top fragment of the main container, or the list that the detail
	 * page (which asks for these refreshes while it still lies on top) was opened from.
	 */
	private Fragment getVisibleListFragment() {
		java.util.List<Fragment> fragments = getSupportFragmentManager().getFragments();
		// getFragments lists fragments in the order they were added, so walking from the end finds
		// the topmost one. The hidden list under a detail page is still added, so the walk reaches
		// it once it passes the pages above it.
		for (int i = fragments.size() - 1; i >= 0; i--) {
			if (fragments.get(i) instanceof CommonListGridFragment && fragments.get(i).isAdded()) {
				return fragments.get(i);
			}
		}
		return null;
	}

	@Override
	public void refreshVisiableFrament() {
		Fragment fragment = getVisibleListFragment();
		// With no list page added the fragment is null, instanceof is false, and the request does
		// nothing.
		if (fragment instanceof CommonListGridFragment) {
			((CommonListGridFragment) fragment).forceRefreshUI();
		}
	}

	@Override
	public void refreshVisiableListView() {
		Fragment fragment = getVisibleListFragment();
		if (fragment instanceof CommonListGridFragment) {
			((CommonListGridFragment) fragment).updateFileListLayout();
		}
	}

	@Override
	public void refreshTargetItem(QCL_AudioEntry entry) {
		Fragment fragment = getVisibleListFragment();
		if (fragment instanceof CommonListGridFragment) {
			((CommonListGridFragment) fragment).updateTargetItem(entry);
		}
	}

	/**
	 * Shows the songs the advanced search form asks for.
	 */
	public void switchSearchResultFragment(SmartPlaylistConfig smartPlaylistConfig) {
		// Pushed on the back stack with the current title saved, so Back returns to the search
		// form and its title.
		AdvancedSearchResultFragment searchResultFragment = new AdvancedSearchResultFragment();
		searchResultFragment.setSearchConfig(smartPlaylistConfig);
		switchFragment(searchResultFragment, true, R.string.search_result);
	}

	/**
	 * Shows the songs, albums and artists that match the keyword.
	 */
	public void switchTextSearchResultFragment(String keyword) {
		AdvancedTextSearchResultFragment textSearchResultFragment = new AdvancedTextSearchResultFragment();
		textSearchResultFragment.setKeyword(keyword);
		switchFragment(textSearchResultFragment, true, R.string.search_result);
	}

	/**
	 * Shows every match of one group (the header tapped: songs, albums or artists) of a keyword
	 * search.
	 */
	public void switchTextSearchMoreFragment(String header, String keyword) {
		CommonDefineValue.FragmentCase fragmentCase;
		int titleResId;
		// The header text is compared with the localized album and artist labels. Any other
		// header, the songs label or null included, gives the songs list.
		if (getString(R.string.str_album).equals(header)) {
			fragmentCase = CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ALBUM;
			titleResId = R.string.str_album;
		} else if (getString(R.string.str_artist).equals(header)) {
			fragmentCase = CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ARTIST;
			titleResId = R.string.str_artist;
		} else {
			fragmentCase = CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_SONGS;
			titleResId = R.string.str_songs;
		}
		AdvancedTextSearchMoreFragment moreFragment = new AdvancedTextSearchMoreFragment(fragmentCase);
		moreFragment.setKeyword(keyword);
		switchFragment(moreFragment, true, titleResId);
	}

	@Override
	protected int getIdMainContainerView() {
		// The container into which every page switch here places its fragment.
		return R.id.content_container;
	}
	//====================================================================
    // [END] MainActivity Callback (CALLBACK)
    //====================================================================

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mMenu = menu;
		
		// After a restore, onCreate made no manager, so the first menu preparation makes it.
		if(mMultiZoneManager==null){
    		initMultiZoneManager();
    	}
		
		// While the output menu is allowed, its icon follows the render output mode; otherwise the
		// item is hidden if this menu has it.
		if(mMultiZoneManager.isCanShowDeviceOutputMenu()){
				outputModeIconChange(mMultiZoneManager.getRenderDeviceOutputMode());
		} else {
			if (menu.findItem(R.id.action_select_output_device) != null) {
				menu.findItem(R.id.action_select_output_device).setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
    
	//====================================================================
	// MenuItem Callback (CALLBACK)
	//====================================================================
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true for the items handled here; every other item goes to the base class.
		boolean ret = true;
		switch(item.getItemId()){
		case R.id.action_select_output_device:
			// The item's view, looked up by the item's id, becomes the anchor of the output-device
			// drop-down.
			deviceOutputDeviceOnClickListener.onClick(MainNavigationDrawerActivity.this.findViewById(R.id.action_select_output_device));
			break;
			
		case R.id.action_search:
			Fragment searchFragment = new SearchFragment();
			switchFragment(searchFragment, true, R.string.search);
	        break;

		case R.id.action_advance_search:
			// The form preselects the source of the page it was opened from.
			AdvancedSearchFragment advancedSearchFragment = new AdvancedSearchFragment();
			Bundle args = new Bundle();
			Fragment visibleFragment = getVisibleFragmentFromMainContainer();
			if (visibleFragment instanceof CommonListGridFragment) {
				// Only list pages can name their case; from any other page the form gets empty
				// arguments.
				args.putSerializable(DefineValue.PREVIOUS_FRAGMENT_CASE, ((CommonListGridFragment) visibleFragment).getFragmentPageCase());
			}
			advancedSearchFragment.setArguments(args);
			switchFragment(advancedSearchFragment, true, R.string.search);
			break;

		case R.id.action_advance_text_search:
			switchFragment(new AdvancedTextSearchFragment(), true, R.string.search);
			break;
	        
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	@Override
	public void onPopupMenuItemClick(MenuItem menuItem,QCL_AudioEntry fileItem) {
		Intent intent;
		switch(menuItem.getItemId()){
	    case R.id.detail_info_action:
	        // Only the server travels in the extras; the item goes through DetailInfoActivity's
	        // static setter. CLEAR_TOP reuses an instance already in the task and closes the
	        // screens above it.
	        intent = new Intent();
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intent.setClass(this, DetailInfoActivity.class);
	        intent.putExtra("server", mSelServer);
	        DetailInfoActivity.setDetailInfoItem(fileItem);
	        startActivity(intent);
	        break;
		}
	}
	//====================================================================
	// [END] MenuItem Callback (CALLBACK)
	//====================================================================
	private void showTransferStatusActivity(){
		// Without a network the transfer status screen is not opened, and a toast says so.
		if(!QCL_NetworkCheck.networkIsAvailable(mContext)){
			Toast.makeText(this, R.string.str_noNetwork, Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(this, TransferStatusActivity.class);
		startActivity(intent);
	}
	
	private void showSettingsActivity(){
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(mContext, SettingsActivity.class);
		intent.putExtra("server", mSelServer);
		startActivity(intent);
	}
	
	private void changeActionBarHomeUpDrawable(int resId) {
		if (mActionBar != null) {
			// Only the back arrow is a special case. Any other resId shows the drawer icon, and
			// syncState brings the drawer toggle back in step with the drawer.
			if (resId == R.drawable.abc_ic_ab_back_holo_light) {
				mActionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_holo_light);
				mHomeAsUpIndicator = true;
			} else {
				mActionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
				mHomeAsUpIndicator = false;
				mDrawerToggle.syncState();
			}
		}
	}
	
	private void changeActionBarTitle(int resId) {
		if (mActionBar != null) {
			String title = getResources().getString(resId);
			mActionBar.setTitle(title);
		}
	}
	
	private void changeActionBarTitle(String title) {
		if (mActionBar != null) {
			mActionBar.setTitle(title);
		}
	}
	
	
	private void hideAllChildFragment(){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment fragment;
		Set<Integer> fragmentKeySet = mChildFragmentMap.keySet();
		Iterator<Integer> fieldsIter = fragmentKeySet.iterator();
		while(fieldsIter.hasNext()){
			Integer fieldKey = (Integer)fieldsIter.next();
			fragment = (Fragment)mChildFragmentMap.get(fieldKey);
			if(fragment!=null)
                ft.hide(fragment);
		}
	}
	
	private void switchFragment(Fragment fragment, boolean addToBackStack) {
		// The page fields change before the transaction. With addToBackStack, Back restores the
		// replaced page, and the back arrow is shown at once.
		mPreviousFragment = mCurrentFragment;
 		mCurrentFragment = fragment;
 		
 		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
 		ft.replace(R.id.content_container, fragment);
 		if (addToBackStack) {
 			ft.addToBackStack(null);
 			changeActionBarHomeUpDrawable(R.drawable.abc_ic_ab_back_holo_light);
 		}
 		// commit is asynchronous: the new page is in place only once the transaction runs on the
 		// main thread.
 		ft.commit();
 	}

	private void switchFragment(Fragment fragment, boolean addToBackStack, int resId){
		switchFragment(fragment, addToBackStack);
		
		if (mActionBar != null) {
			// Saves the title on view before it changes, for onBackPressed to restore; a null
			// title is saved as an empty string.
			mActionbarTitleResId.add(mActionBar.getTitle() != null ? mActionBar.getTitle().toString() : "");
		}

		changeActionBarTitle(resId);
	}
	
	private void switchChildFragment(Fragment fragment, int resId, int menuItemType){

		// Drawer pages sit at the root. The back stack is cleared first, so Back from one of them
		// reaches the logout question.
		popAllBackStack();
		
 		// When the type is already mapped, the fragment passed in is dropped and the stored
 		// instance is shown again.
 		Fragment mapFragment = (Fragment)mChildFragmentMap.get(menuItemType);

        if (mapFragment == null) {
            switchFragment(fragment, false);
            mChildFragmentMap.put(menuItemType, fragment);
        } else {
            switchFragment(mapFragment, false);
        }

		changeActionBarTitle(resId);
	}
	
	private void popAllBackStack() {
		
		int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
		if(backStackCount > 0) {
			// Each call enqueues one pop, so backStackCount calls empty the stack once they have
			// run.
			for(int i = 0; i < backStackCount; i++) {
				getSupportFragmentManager().popBackStack();
			} 
		}
		
		changeActionBarHomeUpDrawable(R.drawable.ic_drawer);
	}
	
	private void switchSpecificDetailFragment(Fragment fragment, int resId,QCL_AudioEntry fileItem) {
		// The page must extend one of the two list bases; anything else fails on the cast.
		if (fragment instanceof CommonListFragment) {
			((CommonListFragment)fragment).setSpecificDetailFileItem(fileItem);
		} else {
			((CommonListGridFragment)fragment).setSpecificDetailFileItem(fileItem);
		}
		switchFragment(fragment, true);
	}

	@Override
	public void isMiniPlayerShow() {
		// runOnUiThread lets the player call these callbacks from any thread, because the layout
		// may only be changed on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mMiniPlayerLayout.setVisibility(View.VISIBLE);
			}
		});
	}
	
	@Override
	public void isMiniPlayerHide() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mMiniPlayerLayout.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Created while the activity is built on the main thread, so the Handler is bound to the main
	 * looper. The looper check ignores any message handled on another thread.
	 */
	private Handler multiZoneResultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(Looper.myLooper() == Looper.getMainLooper()){
				switch(msg.what){
				case 5: // refresh now playing view
					if(mCurrentFragment!=null){
						if(mCurrentFragment instanceof NowPlayingFragment){
							((NowPlayingFragment) mCurrentFragment).forceRefreshUI();
						}
					}
					break;
				case 6: // output device type changed
					MainNavigationDrawerActivity.this.updateActionbarIcon();
					break;
					
				case 7: // output device switched
					if (MainNavigationDrawerActivity.this.mMiniPlayerFragment != null) {
						MainNavigationDrawerActivity.this.mMiniPlayerFragment.initMiniPlayerStatus();
					}
					break;
				}
			}
		}
	};
	
	private void outputModeIconChange(int outputMode){
		// mMenu is null until the menu has been prepared once; until then no icon is changed.
		if(mMenu != null){
			MenuItem menuItem = mMenu.findItem(R.id.action_select_output_device);
			if(menuItem!=null){
				MultiZoneUtil.menuItemIconChange(menuItem, outputMode);
			}
		}
	}
	
	
	private View.OnClickListener deviceOutputDeviceOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Shows the output-device list as a drop-down under the anchor view, shifted by -30
        	// horizontally.
        	mMultiZoneManager.deviceOutputPopupWindowsShowAsDropDown(v, -30, 0);
        }
    };
    
	private void updateActionbarIcon() {
		// Invalidating the menu makes onPrepareOptionsMenu run again, which redraws the output
		// icon from the new mode.
		if (QCL_AndroidVersion.isHoneycombOrLater()) {
			mActivity.invalidateOptionsMenu();		// for 3.0+
		} else {
			((AppCompatActivity) mActivity).supportInvalidateOptionsMenu();	// for 2.3
		}
	}
	
	private void startServerLoginActivity(){
		Intent intent = new Intent();
    	// SINGLE_TOP reuses a login screen already on top instead of stacking another one.
    	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	intent.setClass(mActivity, ServerLoginActivity.class);
    	startActivity(intent);
	}
	
	private void initMultiZoneManager(){
		// getInstance gets this activity's handler for its results. The render output mode is set
		// to 0 and the output menu is allowed, and onPrepareOptionsMenu checks both.
		mMultiZoneManager = MultiZoneManager.getInstance(mActivity,multiZoneResultHandler);
		mMultiZoneManager.setRenderDeviceOutputMode(0);
		mMultiZoneManager.setCanShowDeviceOutputMenu(true);
	}
	
	private boolean checkActivityExist(Class<?> cls){
		boolean isExist = false;
		Intent intent = new Intent(MainNavigationDrawerActivity.this, cls);
		// resolveActivity returns null when no installed activity matches the intent.
		if(intent.resolveActivity(this.getPackageManager())!=null){
			isExist = true;
		}
		return isExist;
	}
}

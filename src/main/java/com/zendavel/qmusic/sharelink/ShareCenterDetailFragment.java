/*
 * Shows the contents of one shared item as a list or grid, titled after that item, with the path
 * bar hidden and no detail screen behind its entries. The constructor fixes the fragment case, and
 * the overrides supply the layout, the title and the menu for the base list fragment.
 */
package com.zendavel.qmusic.sharelink;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;

public class ShareCenterDetailFragment extends CommonListGridFragment {

    public ShareCenterDetailFragment()
    {
        init(CommonDefineValue.FragmentCase.SHARE_CENTER_SPECIFIC_DETAIL);
    }
    @Override
    public String getActionBarTitleString() {
        // Falls back to an empty title when no item is set or the item has no title, so the action
        // bar never receives null.
        String titleName = "";
        if(mSpecificDetailFileItem != null && mSpecificDetailFileItem.getTitle() != null) {
            titleName = mSpecificDetailFileItem.getTitle();
        }
        return titleName;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        super.init(rootView);
        // The path bar from the shared list layout is hidden on this screen, and GONE also
        // releases the space it took.
        mRootView.findViewById(R.id.view_Path).setVisibility(View.GONE);
        return true;
    }

    @Override
    protected void createDetailFragment(QCL_Server srv, QCL_AudioEntry audioEntry) {

    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_audio_list_manager;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share_center_detail_menu, menu);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
        // The media route item is always hidden, and sorting shows only when there is more than
        // one file; an mFileCount of 1 hides it.
        if(mediaRouteMenuItem != null)
            mediaRouteMenuItem.setVisible( false );
        MenuItem sortMenuItem = menu.findItem(R.id.action_sorting);
        if(sortMenuItem != null)
            sortMenuItem.setVisible( mFileCount > 1 );
    }
}

/*
 * Sets up the shared list/grid page for the folder case. The constructor registers the FOLDER case
 * and a multi-select action-mode callback, and init shows the path bar after the base class has
 * built the view. onStart refreshes the page when the shared refresh flag for FOLDER is set. Menus
 * inflate the default resources and pass every selection on to the base class, and detail requests
 * open the default file-info fragment.
 */
package com.zendavel.qmusic.folders;

import androidx.appcompat.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;

public class FoldersFragment extends CommonListGridFragment
{
    public FoldersFragment()
    {
        init(CommonDefineValue.FragmentCase.FOLDER);
        // Field initializers run before the constructor body, so mActionModeCallback is already
        // built when it is handed to the base class here.
        setFragmentActionModeCallback(mActionModeCallback);
    }
    
    @Override
    protected int getIdFragmentContentLayout()
    {
        return R.layout.fragment_audio_list_manager;
    }

    @Override
    protected boolean init(ViewGroup viewGroup)
    {
        super.init(viewGroup);
        // The base hides the path bar; the folder page walks folders with it.
        mRootView.findViewById(R.id.view_Path).setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public String getActionBarTitleString()
    {
        return getActivity().getString(R.string.str_folders);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        // Refreshes only when the folder page's shared flag asks for it, and calls the refresh
        // listener directly with a null view instead of through a real click.
        if (CommonResource.getPageRefreshFlag(CommonDefineValue.FragmentCase.FOLDER, true))
        {
            enterRefreshEvent.onClick(null);
        }
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        int menuID = R.menu.default_menu;
        
        inflater.inflate(menuID, menu);
    }
    
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * No item is handled here; every id falls through to the base class handler.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        
        switch (id)
        {
            default:
                break;
        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the multi-select menu when action mode starts, and leaves preparing, item clicks
     * and teardown to the base ActionModeCallback.
     */
    private ActionMode.Callback mActionModeCallback = new ActionModeCallback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.default_multi_select_menu, menu);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            return super.onPrepareActionMode(mode, menu);
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            switch (item.getItemId())
            {
                default:
                    break;
            }

            return super.onActionItemClicked(mode, item);
        }

        public void onDestroyActionMode(ActionMode mode)
        {
            super.onDestroyActionMode(mode);
        }
    };

    /**
     * Folder entries have no dedicated detail screen, so the shared file-info fragment is used.
     */
    @Override
    protected void createDetailFragment(QCL_Server selectedServer, QCL_AudioEntry itemData)
    {
        createDefaultFileInfoFragment(selectedServer, itemData);
    }
}

package com.zendavel.qmusic.folders;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zendavel.common.qtshttpapi.loginmanager.Server;
import com.zendavel.common.qtshttpapi.loginmanager.Session;
import com.zendavel.common.structobject.AudioEntry;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListFragment;

public class FoldersFragment extends CommonListFragment
{
    /**
     * Field initializers run before this body, so mActionModeCallback is already assigned when it
     * is registered here.
     */
    public FoldersFragment()
    {
        init(CommonDefineValue.FragmentCase.FOLDER);
        setFragmentActionModeCallback(mActionModeCallback);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mRootView = inflater.inflate(R.layout.fragement_audio_list_manager, container, false);
        
        return mRootView;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        // The refresh runs only when the shared FOLDER refresh flag reports true. The click
        // handler gets a null view, so it must not rely on its argument.
        if (CommonResource.getPageRefreshFlag(CommonDefineValue.FragmentCase.FOLDER, true))
        {
            enterRefreshEvent.onClick(null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        int menuID = R.menu.default_menu;
        
        inflater.inflate(menuID, menu);
        // Items are inflated before the super call, so the base class already sees the
        // default_menu entries.
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }
    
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

    private ActionMode.Callback mActionModeCallback = new ActionModeCallback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // Returning true lets the action mode start with the multi-select menu.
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
    
    public void onFileInfoClick(View v, boolean isFolder, int position, AudioEntry item, Drawable drawableIcon, Server selServer, Session session)
    {
        super.onFileInfoClick(v, isFolder, position, item, drawableIcon, selServer, session);
        
        // The popup is built only after the base handler has run.
        createPopupMenuForFileItem(v, R.menu.file_item_popup_menu, null, selServer);
    }
}

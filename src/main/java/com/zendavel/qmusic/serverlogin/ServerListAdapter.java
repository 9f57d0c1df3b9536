/*
 * Binds a list of server records to list rows for a server picker, inflating a ServerListItem per
 * row and filling in its name, host, username and model icon. The mode set by setMode picks the
 * row layout and controls, and the three notify handlers are copied into each row when it is
 * bound, so they should be set before the list is shown. The adapter reads the list it was given
 * on every call, not a copy.
 */
package com.zendavel.qmusic.serverlogin;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zendavel.qmusic.R;
import com.qnapcomm.base.wrapper.utility.QBW_ServerDisplayHelper;
import com.qnapcomm.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.qnapcomm.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

public class ServerListAdapter extends BaseAdapter
{
    /**
     * MODE_NORMAL and MODE_AUTO_SCAN both use the auto-scan row layout without the edit button;
     * they differ only in whether the username is shown.
     */
    public static final int			MODE_NORMAL         = 0;

    public static final int			MODE_EDIT           = 1;

    public static final int			MODE_AUTO_SCAN      = 2;

    /**
     * Edit mode is the default until setMode is called.
     */
    private int						mMode               = MODE_EDIT;

    private Context					mContext            = null;

    private ArrayList<QCL_Server>	mArrayListServerData;

    private LayoutInflater			mInflater;

    private Handler					mServerMoreEditNotifyHandler;

    private Handler					mClickItemNotifyHandler;

    private Handler					mLongClickItemNotifyHandler;

    public ServerListAdapter(Context context, ArrayList<QCL_Server> arrayServerData)
    {
        mContext = context;
        mArrayListServerData = arrayServerData;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only rows bound afterwards see the new mode, and a recycled convertView keeps whichever
     * layout it was first inflated with.
     */
    public void setMode(int mode)
    {
        mMode = mode;
    }

    public void setServerMoreEditNotifyHandler(Handler serverMoreEditNotifyHandler)
    {
        mServerMoreEditNotifyHandler = serverMoreEditNotifyHandler;
    }

    public void setClickItemNotifyHandler(Handler clickItemNotifyHandler)
    {
        mClickItemNotifyHandler = clickItemNotifyHandler;
    }
    
    public void setLongClickItemNotifyHandler(Handler longClickItemNotifyHandler)
    {
        mLongClickItemNotifyHandler = longClickItemNotifyHandler;
    }

    @Override
    public int getCount()
    {
        return mArrayListServerData.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mArrayListServerData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the index, so it follows the row's place in the list rather than the
        // server record.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ServerListItem serverListItem = null;
        // For a position past the end of the list nothing is inflated or bound, and null is
        // returned.
        if (mArrayListServerData.size() > position)
        {

            QCL_Server serverData = mArrayListServerData.get(position);
            if (convertView == null)
            {
                if (mMode == MODE_EDIT)
                    serverListItem = (ServerListItem) mInflater.inflate(R.layout.element_serverlist_item, null,
                            false);
                else
                    serverListItem = (ServerListItem) mInflater.inflate(R.layout.element_auto_scan_serverlist_item, null,
                            false);
            }
            else
            {
                // The cast assumes convertView was made by this adapter, which is true when the
                // list only shows these rows.
                serverListItem = (ServerListItem) convertView;
            }
            // The position is set again on every bind because a recycled row may now stand for a
            // different index.
            serverListItem.mPosition = position;
            serverListItem.setServerData(serverData);
            serverListItem.setServerName(serverData.getName());
            serverListItem.setServerHostIP(QCL_BoxServerUtil.transferHostNameToIP(serverData.getHost()));
            serverListItem.setServerUsername(serverData.getUsername());

            // Clicks are passed on in every mode, but long-clicks and the edit action are wired
            // only in edit mode.
            serverListItem.setClickItemNotifyHandler(mClickItemNotifyHandler);
            if (mMode == MODE_EDIT)
            {
                serverListItem.showEditButton(true);
                serverListItem.setLongClickItemNotifyHandler(mLongClickItemNotifyHandler);
                serverListItem.setServerMoreEditNotifyHandler(mServerMoreEditNotifyHandler);
            }
            else
            {
                // In MODE_NORMAL the username stays visible; only auto-scan hides it.
                if (mMode == MODE_AUTO_SCAN)
                {
                    serverListItem.setUserNameViewVisibility(View.GONE);
                }
                serverListItem.showEditButton(false);
            }

            // Fall back to the display model name when the model name gives no known icon
            int icon = QBW_ServerDisplayHelper.getImageIdFromModelName(serverData.getModelName());
            // If both names map to the unknown icon, the unknown icon from the second lookup is
            // shown.
            if (icon == R.drawable.qbu_ic_nas_unknown)
                icon = QBW_ServerDisplayHelper.getImageIdFromModelName(serverData.getDisplayModelName());
            serverListItem.setImageResource(icon);
        }

        return serverListItem;
    }
}

package com.zendavel.qmusic.serverlogin;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.qmusic.R;
import com.qnapcomm.common.library.datastruct.QCL_Server;

/**
 * One row of a server list (the root view of element_serverlist_item and
 * element_auto_scan_serverlist_item): the NAS model icon, its name, host and user, and an edit
 * button. A tap, a long press and a tap on the edit button each send a Message to their handler,
 * with arg1 the row position (mPosition) and obj the row's server.
 */
public class ServerListItem extends LinearLayout {

    /** Position of the row in its list, set by the adapter on every bind. */
    public int mPosition = -1;

    private QCL_Server mServer = null;
    private ImageView mIconView = null;
    private TextView mNameView = null;
    private TextView mHostView = null;
    private TextView mUserView = null;
    private View mEditButton = null;
    private Handler mClickItemNotifyHandler = null;
    private Handler mLongClickItemNotifyHandler = null;
    private Handler mServerMoreEditNotifyHandler = null;

    public ServerListItem(Context context) {
        super(context);
    }

    public ServerListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mIconView = (ImageView) findViewById(R.id.server_item_icon);
        mNameView = (TextView) findViewById(R.id.server_item_name);
        mHostView = (TextView) findViewById(R.id.server_item_host);
        mUserView = (TextView) findViewById(R.id.server_item_user);
        mEditButton = findViewById(R.id.server_item_edit);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyHandler(mClickItemNotifyHandler);
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return notifyHandler(mLongClickItemNotifyHandler);
            }
        });
        if (mEditButton != null) {
            mEditButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyHandler(mServerMoreEditNotifyHandler);
                }
            });
        }
    }

    public void setServerData(QCL_Server server) {
        mServer = server;
    }

    public void setServerName(String name) {
        if (mNameView != null) {
            mNameView.setText(name);
        }
    }

    public void setServerHostIP(String host) {
        if (mHostView != null) {
            mHostView.setText(host);
        }
    }

    public void setServerUsername(String username) {
        if (mUserView != null) {
            mUserView.setText(username);
        }
    }

    public void setUserNameViewVisibility(int visibility) {
        if (mUserView != null) {
            mUserView.setVisibility(visibility);
        }
    }

    public void setImageResource(int resId) {
        if (mIconView != null) {
            mIconView.setImageResource(resId);
        }
    }

    public void showEditButton(boolean show) {
        if (mEditButton != null) {
            mEditButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setClickItemNotifyHandler(Handler handler) {
        mClickItemNotifyHandler = handler;
    }

    public void setLongClickItemNotifyHandler(Handler handler) {
        mLongClickItemNotifyHandler = handler;
    }

    public void setServerMoreEditNotifyHandler(Handler handler) {
        mServerMoreEditNotifyHandler = handler;
    }

    /**
     * True when a handler took the event.
     */
    private boolean notifyHandler(Handler handler) {
        if (handler == null) {
            return false;
        }
        Message message = handler.obtainMessage();
        message.arg1 = mPosition;
        message.obj = mServer;
        handler.sendMessage(message);
        return true;
    }
}

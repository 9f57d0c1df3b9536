/*
 * Scans the network for servers through a SearchController, lists the ones it finds, and lets the
 * user pick one or add one by hand, then passes the outcome back to the caller. Each scan begins
 * in reScan, which the refresh button triggers and onCreate triggers once by clicking it. reScan
 * tears down the previous controller and runs searchServer on a new thread. Found servers reach
 * the main thread through updateServerListHandler, which swaps in the new list and rebuilds the
 * adapter rows. A delayed runnable shows the not-found panel after 10 seconds if nothing arrived,
 * and mDestroyed under the activity lock keeps a controller built after onDestroy from being
 * stored.
 */
package com.zendavel.qmusic.serverlogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zendavel.common.controller.SearchController;
import com.qnapcomm.debugtools.DebugLog;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.uicomponent.TitleBar;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerSearch extends Activity {
    /**
     * Created with the activity on the main thread, so the runnables that searchServer posts from
     * its worker thread run on the UI thread.
     */
    private Handler handler = new Handler();
    private ArrayList<QCL_Server> serverList = null;
    private SearchController searchController;
    private boolean mDestroyed = false;
    private FrameLayout mBtnAddNasManually;
    private ListView listViewAutoSearchedServer;
    private TitleBar titlebar;
    private RelativeLayout mProgressLayout;
    /**
     * A value of 3 makes searchServer schedule waitResultRunnable as its timeout; any other value
     * schedules foundServerRunnable instead.
     */
    private int mSearchMethod = 3;
    private ArrayList<HashMap<String, Object>> mArrayServerData = null;
    private SimpleAdapter mServerListAdapter = null;
    private LinearLayout serverNotFoundView;
    public final static int REQUESTCODE_ADDSERVERFROMSERVERSEARCH = 0;
    public final static int REQUESTCODE_ADDSERVERMANUALLY = 1;
    public final static int RESULT_JUMP_TO_ADDMANUALLY = 2;
    private static final int PROGRESS_DIALOG_SHOW = 1;
    private static final int PROGRESS_DIALOG_DISMISS = 2;
    public static final String ACTION_SERVERSEARCH = "serversearch";

    /**
     * Messages are acted on only when this handler's looper is the main looper, so the overlay is
     * only shown or hidden on the UI thread.
     */
    private Handler mProgressDialog = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                    case PROGRESS_DIALOG_SHOW:
                        if (mProgressLayout != null) {
                            mProgressLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                    case PROGRESS_DIALOG_DISMISS:
                        if (mProgressLayout != null) {
                            mProgressLayout.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Timeout for a scan: it changes the screen only when no server has arrived. It hides the list
     * and spinner, shows the not-found panel, re-enables refresh and stops the search. If servers
     * did arrive, updateServerListHandler has already shown them and this does nothing.
     */
    private Runnable waitResultRunnable = new Runnable() {
        public void run() {
            if (serverList == null || serverList.isEmpty()) {
                listViewAutoSearchedServer.setVisibility(View.GONE);
                mProgressLayout.setVisibility(View.GONE);
                serverNotFoundView.setVisibility(View.VISIBLE);
                titlebar.setRightBtnVisibility(View.VISIBLE);
                if (searchController != null) {
                    searchController.stop();
                }
            }
        }
    };

    /**
     * Timeout for search methods other than 3. It pulls the list directly from the controller and
     * stops the search. It then fills the adapter when at least one server is present, or shows
     * the not-found panel otherwise.
     */
    private Runnable foundServerRunnable = new Runnable() {
        public void run() {
            serverList = searchController.getServerList();
            listViewAutoSearchedServer.setVisibility(View.GONE);
            mProgressLayout.setVisibility(View.GONE);
            titlebar.setRightBtnVisibility(View.VISIBLE);
            if (searchController != null) {
                searchController.stop();
            }

            if (serverList != null && serverList.size() > 0) {
                updateServerListView();
            } else {
                //	show "add a server manually" button		
                serverNotFoundView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Receives a server list in msg.obj from the controller. An empty or null list never replaces
     * one already shown. A non-empty list takes the place of the old one after the old one is
     * emptied.
     */
    private Handler updateServerListHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg != null) {
                @SuppressWarnings("unchecked")
                ArrayList<QCL_Server> tmpServerList = (ArrayList<QCL_Server>) msg.obj;
                if (tmpServerList != null && tmpServerList.size() > 0) {
                    if (serverList != null) {
                        serverList.clear();
                    }
                    serverList = tmpServerList;
                }
            }
            // Runs even for an empty message, so a list received earlier is still shown and the
            // spinner hidden.
            if (serverList != null && serverList.size() > 0) {
                mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
                serverNotFoundView.setVisibility(View.GONE);
                listViewAutoSearchedServer.setVisibility(View.VISIBLE);
                titlebar.setRightBtnVisibility(View.VISIBLE);
                updateServerListView();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_auto_search);
        mProgressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
        this.titlebar = (TitleBar) findViewById(R.id.include_title_bar);
        this.titlebar.setTitleIMG(R.drawable.navi_logo);
        this.titlebar.setLeftBtnVisibility(View.VISIBLE);
        this.titlebar.setLeftBtnImg(this, R.drawable.navi_ico_back);
        this.titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener());
        // Refresh stays invisible until a scan finishes or fails, which keeps a second scan from
        // starting while one is running.
        this.titlebar.setRightBtnVisibility(View.INVISIBLE);
        this.titlebar.setRightBtnImg(this, R.drawable.navi_ico_refresh);
        this.titlebar.setRightBtnOnClickListener(new TitlebarRightBtnOnClickListener());

        mBtnAddNasManually = (FrameLayout) findViewById(R.id.frameLayout_AddServerManually);
        mBtnAddNasManually.setOnClickListener(new BtnServerAddManuallyListener());

        listViewAutoSearchedServer = (ListView) findViewById(R.id.listView_mainmenu_commonlist);
        listViewAutoSearchedServer.setOnItemClickListener(new ListViewAutoSearchedServerOnItemClickListener());
        listViewAutoSearchedServer.setFastScrollEnabled(false);
        serverNotFoundView = (LinearLayout) findViewById(R.id.linearLayout_ServerNotFound);
        serverNotFoundView.setVisibility(View.GONE);
        // A blank clickable footer row is added after the server rows. With two servers the list
        // has three rows, and a click on the footer is ignored by the item-click guard.
        TextView test = new TextView(this);
        test.setOnClickListener(null);
        test.setText(" ");
        listViewAutoSearchedServer.addFooterView(test, null, true);
        //		ReScan
        titlebar.getRightBtn().performClick();
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Shares the activity lock with searchServer. Either this sees and destroys the controller
        // that searchServer stored, or searchServer sees mDestroyed and destroys its new
        // controller itself.
        synchronized (this) {
            mDestroyed = true;
            if (searchController != null)
                searchController.destroy();
        }
        super.onDestroy();
    }

    //	Method
    public void searchServer() throws Exception {
        // Runs on the worker thread started by reScan. The controller is built outside the lock
        // and stored only if the activity is still alive.
        try {
            SearchController controller = new SearchController(this, mSearchMethod);
            synchronized (this) {
                if (mDestroyed) {
                    controller.destroy();
                    return;
                }
                searchController = controller;
            }
            searchController.setUpdateUIHandler(updateServerListHandler);
            searchController.start();
            searchController.search();
            // Either timeout is posted 10000 ms (10 seconds) after the search starts and runs on
            // the main thread.
            if (mSearchMethod == 3) {

                handler.postDelayed(waitResultRunnable, 10000);
            } else {
                handler.postDelayed(foundServerRunnable, 10000);
            }
        } catch (Exception e) {
            DebugLog.log(e);
            if (searchController != null) {
                searchController.stop();
            }
            handler.post(waitResultRunnable);
        }
    }

    /**
     * Rebuilds the row data in place rather than swapping lists. The adapter keeps the same
     * mArrayServerData object, so notifyDataSetChanged is enough after the first call.
     */
    private void updateServerListView() {
        if (mArrayServerData == null) {
            mArrayServerData = new ArrayList<>();
        } else {
            mArrayServerData.clear();
        }
        synchronized (serverList) {
            HashMap<String, Object> serverData;
            // Rows follow serverList order, which lets the item-click listener use the row
            // position as a serverList index.
            for (int i = 0; i < serverList.size(); i++) {
                serverData = new HashMap<String, Object>();
                // The "name" and "hostip" keys must match the from array given to the
                // SimpleAdapter below.
                serverData.put("name", serverList.get(i).getName());
                serverData.put("hostip", serverList.get(i).getHost());
                mArrayServerData.add(serverData);
            }
        }

        if (mServerListAdapter == null) {
            mServerListAdapter =
                    new SimpleAdapter(ServerSearch.this, mArrayServerData,
                            R.layout.widget_listitem_nasserver, new String[]{"name", "hostip"},
                            new int[]{R.id.textView_MainInfo, R.id.textView_SlaveInfo});
            listViewAutoSearchedServer.setLongClickable(false);
            listViewAutoSearchedServer.setAdapter(mServerListAdapter);
            listViewAutoSearchedServer.setChoiceMode(ListView.CHOICE_MODE_NONE);
            listViewAutoSearchedServer.setDivider(null);
            listViewAutoSearchedServer.setDividerHeight(0);
            listViewAutoSearchedServer.setVisibility(View.VISIBLE);
        } else {
            mServerListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Order matters here: the UI is switched to the searching state first, then the old controller
     * is fully shut down and dropped, so a late result from it cannot be mixed in.
     */
    private void reScan() {
        titlebar.setRightBtnVisibility(View.GONE);
        listViewAutoSearchedServer.setVisibility(View.GONE);
        serverNotFoundView.setVisibility(View.GONE);
        mProgressLayout.setVisibility(View.VISIBLE);

        if (searchController != null) {
            searchController.stop();
            searchController.reset();
            searchController.destroy();
            searchController = null;
        }

        // Cancels a pending timeout from the previous scan so it cannot show the not-found panel
        // in the middle of the new one.
        if (handler != null)
            handler.removeCallbacks(waitResultRunnable);

        if (null != updateServerListHandler) {
            // Drops queued messages with what 0 from the previous controller.
            updateServerListHandler.removeMessages(0);
        }

        // The list is emptied under its own lock, the same one updateServerListView holds while
        // reading it.
        if (serverList != null && serverList.size() > 0) {
            synchronized (serverList) {
                serverList.clear();
            }
        }

        // searchServer runs off the UI thread; an exception here also falls back to the not-found
        // panel.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    searchServer();
                } catch (Exception e) {
                    DebugLog.log(e);
                    handler.post(waitResultRunnable);
                }
            }
        });
        t.start();
    }

    //	Listener
    class TitlebarLeftBtnOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Closes the screen and reports RESULT_CANCELED to the caller.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    class TitlebarRightBtnOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            reScan();
        }
    }

    class BtnServerAddManuallyListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // A null server tells EditServerActivity to open an empty form for a manual entry.
            Intent intent = EditServerActivity.createIntent(ServerSearch.this, null, true, 0);
            intent.setAction("addservermanually");
            startActivityForResult(intent, REQUESTCODE_ADDSERVERMANUALLY);
        }
    }

    class ListViewAutoSearchedServerOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // the footer row has no server behind it
            if (serverList == null || position >= serverList.size()) {
                return;
            }
            // Safe to index after the guard above, because row positions match serverList order.
            QCL_Server server = serverList.get(position); //	get ListView's clicked item
            Intent intent = EditServerActivity.createIntent(ServerSearch.this, server, true, 0);
            intent.setAction("addserverfromserversearch");
            startActivityForResult(intent, REQUESTCODE_ADDSERVERFROMSERVERSEARCH);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both request codes are handled the same way: a result of 100 or RESULT_OK is passed on
        // to this activity's caller and the screen closes. A cancel, or any other code, leaves the
        // user on the search screen.
        switch (requestCode) {
            case REQUESTCODE_ADDSERVERFROMSERVERSEARCH:
            case REQUESTCODE_ADDSERVERMANUALLY:
                if (resultCode != RESULT_CANCELED) {
                    if (resultCode == 100) {
                        setResult(100);
                        finish();
                    } else if (resultCode == RESULT_OK) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key release hides the progress overlay. Back then finishes without setResult, so the
        // caller gets Activity's default RESULT_CANCELED.
        mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}

package com.zendavel.qmusic.multizone;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.qnapcomm.base.ui.activity.toolbar.QBU_Toolbar;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.common.library.datastruct.multizone.QCL_BaseMultizoneInfo;
import com.qnapcomm.common.library.datastruct.multizone.QCL_BluetoothDeviceInfo;
import com.qnapcomm.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps which output the music plays on (the output mode of AudioPlayerService and the device)
 * and the list of outputs the user can pick from, shown as a popup under the output button or
 * as the MultiZoneFragment page. The list has groups, each under a header row: the selected
 * output device group holds this phone ("Streaming mode"); then the NAS's own audio outputs,
 * the network media players (DLNA and AirPlay) and the Bluetooth speakers paired to the NAS, each
 * only when the signed-in user may play there. A group's devices are read from the NAS in the
 * background (its header shows a searching state meanwhile); a group without devices holds a
 * "Device not found" row. The rows are what the read put in its list, which it fills only when it
 * succeeds: its result code is a field of the API that a call on another thread may reset.
 * <p>
 * Screens register a handler to hear of changes: 5 the now playing list should reload, 6 the
 * output changed (refresh the action bar), 7 the player state should be read again, and after a
 * device check ACTION_RESULT_CHECK_MUSIC_REMOTE_AUDIO_DEVICE_(NOT_)EXIST or
 * ACTION_RESULT_CHECK_DMC_DEVICE_(NOT_)EXIST of CommonResource.
 */
public class MultiZoneManager {

    /**
     * The address of the NAS the devices belong to.
     */
    public static class ServerInfo {
        public String hostIp = "";
        public String hostPort = "";
    }

    private static MultiZoneManager sInstance = null;

    private Activity mActivity = null;
    private final ArrayList<Handler> mCallbackHandlers = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int mRenderDeviceOutputMode = 0;
    private OutputDeviceInfo mOutputDeviceInfo = new OutputDeviceInfo();
    private boolean mCanShowDeviceOutputMenu = true;

    private final CopyOnWriteArrayList<DeviceOutputPopupItemModel> mPopupItems = new CopyOnWriteArrayList<>();
    private PopupWindow mPopupWindow = null;
    private DeviceOutputAdapter mPopupAdapter = null;
    private MultiZoneFragment mMultiZoneFragment = null;

    private MultiZoneManager() {
    }

    /**
     * The manager, made on first use; activity becomes the one its popup, dialogs and page use,
     * and handler (when not null) gets its messages until released.
     */
    public static synchronized MultiZoneManager getInstance(Activity activity, Handler handler) {
        if (sInstance == null) {
            sInstance = new MultiZoneManager();
        }
        if (activity != null) {
            sInstance.mActivity = activity;
        }
        sInstance.setCallbackHandler(true, handler);
        return sInstance;
    }

    /**
     * The manager, or null while no screen has made it.
     */
    public static synchronized MultiZoneManager getInstance() {
        return sInstance;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * register true adds the handler to those that get the messages, false removes it.
     */
    public void setCallbackHandler(boolean register, Handler handler) {
        if (handler == null) {
            return;
        }
        synchronized (mCallbackHandlers) {
            mCallbackHandlers.remove(handler);
            if (register) {
                mCallbackHandlers.add(handler);
            }
        }
    }

    public void release(Handler handler) {
        setCallbackHandler(false, handler);
    }

    /**
     * Closes the popup and forgets the manager; the next screen makes a new one.
     */
    public void destroy() {
        deviceOutputPopupWindowsDismiss();
        synchronized (mCallbackHandlers) {
            mCallbackHandlers.clear();
        }
        mMultiZoneFragment = null;
        mActivity = null;
        synchronized (MultiZoneManager.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    public void sendEmptyMessage(int what) {
        ArrayList<Handler> handlers;
        synchronized (mCallbackHandlers) {
            handlers = new ArrayList<>(mCallbackHandlers);
        }
        for (Handler handler : handlers) {
            handler.sendEmptyMessage(what);
        }
    }

    public boolean isCanShowDeviceOutputMenu() {
        return mCanShowDeviceOutputMenu;
    }

    public void setCanShowDeviceOutputMenu(boolean canShow) {
        mCanShowDeviceOutputMenu = canShow;
    }

    /**
     * The AudioPlayerService output mode of the chosen output (0 this phone).
     */
    public int getRenderDeviceOutputMode() {
        return mRenderDeviceOutputMode;
    }

    public void setRenderDeviceOutputMode(int mode) {
        mRenderDeviceOutputMode = mode;
    }

    /**
     * The chosen device; never null (this phone has an empty one).
     */
    public OutputDeviceInfo getOutputDeviceInfo() {
        return mOutputDeviceInfo;
    }

    public void setOutputDeviceInfo(OutputDeviceInfo outputDeviceInfo) {
        mOutputDeviceInfo = outputDeviceInfo != null ? outputDeviceInfo : new OutputDeviceInfo();
    }

    /**
     * Back to this phone, in the state and in the list's selection.
     */
    public void resetOutputModeToStreaming() {
        mRenderDeviceOutputMode = 0;
        mOutputDeviceInfo = new OutputDeviceInfo();
        for (DeviceOutputPopupItemModel item : mPopupItems) {
            if (!item.isHeader()) {
                item.setSelected(isStreamingRow(item));
            }
        }
        refreshAdapters();
    }

    public boolean canNasAudioOutputPlayback() {
        MusicStationAPI api = CommonResource.getMusicStationAPI();
        return api != null && api.canMusicRemotePlayback();
    }

    public boolean canNetworkMediaPlayerPlayback() {
        MusicStationAPI api = CommonResource.getMusicStationAPI();
        return api != null && api.canNetworkMediaPlayerPlayback();
    }

    public boolean canBluetoothPlayback() {
        MusicStationAPI api = CommonResource.getMusicStationAPI();
        return api != null && api.canBluetoothPlayback();
    }

    //======================================================================================
    // The list: popup and page
    //======================================================================================

    /**
     * Shows the list as a popup under anchor (moved by xoff, yoff pixels) and reads every
     * group's devices again.
     */
    public void deviceOutputPopupWindowsShowAsDropDown(View anchor, int xoff, int yoff) {
        if (activityOf(anchor) != null) {
            // the list belongs to the activity it is opened from
            mActivity = activityOf(anchor);
        }
        if (mActivity == null || anchor == null) {
            return;
        }
        deviceOutputPopupWindowsDismiss();
        buildItems();
        View content = LayoutInflater.from(mActivity).inflate(R.layout.fragment_multi_zone, null);
        ListView listView = (ListView) content.findViewById(R.id.device_list_view);
        mPopupAdapter = new DeviceOutputAdapter(mActivity, mPopupItems);
        mPopupAdapter.setItemClickListener(new DeviceOutputOnItemClickListener());
        ServerInfo serverInfo = getServerInfo();
        mPopupAdapter.setServerInfo(serverInfo.hostIp, serverInfo.hostPort);
        listView.setAdapter(mPopupAdapter);
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, mActivity.getResources().getDisplayMetrics());
        mPopupWindow = new PopupWindow(content, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(mActivity.getResources().getColor(R.color.general_background_color)));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mPopupWindow = null;
                mPopupAdapter = null;
            }
        });
        mPopupWindow.showAsDropDown(anchor, xoff, yoff);
        checkAllGroups();
    }

    /**
     * Closes the popup, or leaves the list page when it is the page shown.
     */
    public void deviceOutputPopupWindowsDismiss() {
        if (mPopupWindow != null) {
            PopupWindow popupWindow = mPopupWindow;
            mPopupWindow = null;
            mPopupAdapter = null;
            popupWindow.dismiss();
        }
        if (mMultiZoneFragment != null && mActivity instanceof FragmentActivity) {
            Fragment shown = ((FragmentActivity) mActivity).getSupportFragmentManager().findFragmentById(mMultiZoneFragment.getId());
            if (shown == mMultiZoneFragment && mMultiZoneFragment.isAdded()) {
                ((FragmentActivity) mActivity).getSupportFragmentManager().popBackStack();
            }
            mMultiZoneFragment = null;
        }
    }

    /**
     * Shows the list as a page of the activity (one with a main container); when that page is
     * already shown, leaves it. Every group's devices are read again.
     */
    public void switchMultizoneFragment(View view) {
        if (activityOf(view) != null) {
            mActivity = activityOf(view);
        }
        if (!(mActivity instanceof QBU_Toolbar)) {
            if (view != null) {
                deviceOutputPopupWindowsShowAsDropDown(view, 0, 0);
            }
            return;
        }
        QBU_Toolbar activity = (QBU_Toolbar) mActivity;
        if (mMultiZoneFragment != null && activity.getVisibleFragmentFromMainContainer() == mMultiZoneFragment) {
            deviceOutputPopupWindowsDismiss();
            return;
        }
        buildItems();
        mMultiZoneFragment = new MultiZoneFragment(null, getServerInfo(), mPopupItems);
        activity.addFragmentToMainContainer(mMultiZoneFragment, true);
        checkAllGroups();
    }

    /**
     * The rows of the list as it is now.
     */
    public CopyOnWriteArrayList<DeviceOutputPopupItemModel> getPopupItems() {
        return mPopupItems;
    }

    /**
     * Takes the rows of items (the list as a popup or page shows it) as the list.
     */
    public void updateDeviceOutputPopupWindows(ArrayList<DeviceOutputPopupItemModel> items) {
        if (items != null && (Object) items != mPopupItems) {
            ArrayList<DeviceOutputPopupItemModel> copy = new ArrayList<>(items);
            mPopupItems.clear();
            mPopupItems.addAll(copy);
        }
        refreshAdapters();
    }

    /**
     * As updateDeviceOutputPopupWindows(items), with the header titled headerTitle shown as
     * searching or not.
     */
    public void updateDeviceOutputPopupWindows(ArrayList<DeviceOutputPopupItemModel> items, String headerTitle, boolean isSearching) {
        if (items != null) {
            for (DeviceOutputPopupItemModel item : items) {
                if (item.isHeader() && item.getGroupHeaderTitle().equals(headerTitle)) {
                    item.setSearching(isSearching);
                }
            }
        }
        updateDeviceOutputPopupWindows(items);
    }

    //======================================================================================
    // Device checks
    //======================================================================================

    /**
     * Reads the NAS's own audio outputs into their group (and shows this phone as the selected
     * output group's device). Ends with message 29 (found) or 30 (none).
     */
    public void checkNasAudioOutputDeviceExist() {
        final String header = DeviceOutputDefineValue.DEFINE_GROUP_HEADER_NAS_AUDIO_OUTPUT;
        if (!hasGroup(header)) {
            return;
        }
        setSearching(header, true);
        new Thread("MultiZone-NasAudioOutput") {
            @Override
            public void run() {
                ArrayList<QCL_BaseMultizoneInfo> devices = new ArrayList<>();
                MusicStationAPI api = CommonResource.getMusicStationAPI();
                if (api != null) {
                    ArrayList<QCL_RenderDeviceInfo> list = new ArrayList<>();
                    api.getNasAudioOutputList(list);
                    devices.addAll(list);
                }
                postGroup(header, devices, devices.isEmpty()
                        ? CommonResource.ACTION_RESULT_CHECK_MUSIC_REMOTE_AUDIO_DEVICE_NOT_EXIST
                        : CommonResource.ACTION_RESULT_CHECK_MUSIC_REMOTE_AUDIO_DEVICE_EXIST);
            }
        }.start();
    }

    /**
     * Reads the DLNA and AirPlay players the NAS can drive into their group. Ends with message
     * 31 (found) or 32 (none).
     */
    public void checkDmcDeviceExist() {
        final String header = DeviceOutputDefineValue.DEFINE_GROUP_HEADER_DLNA_AIRPLAY;
        if (!hasGroup(header)) {
            return;
        }
        setSearching(header, true);
        new Thread("MultiZone-Dmc") {
            @Override
            public void run() {
                ArrayList<QCL_BaseMultizoneInfo> devices = new ArrayList<>();
                MusicStationAPI api = CommonResource.getMusicStationAPI();
                if (api != null) {
                    ArrayList<QCL_RenderDeviceInfo> list = new ArrayList<>();
                    api.getDmcRenderList(list);
                    devices.addAll(list);
                }
                postGroup(header, devices, devices.isEmpty()
                        ? CommonResource.ACTION_RESULT_CHECK_DMC_DEVICE_NOT_EXIST
                        : CommonResource.ACTION_RESULT_CHECK_DMC_DEVICE_EXIST);
            }
        }.start();
    }

    /**
     * Reads the Bluetooth speakers paired to the NAS into their group.
     */
    public void checkBluetoothDeviceExist() {
        final String header = DeviceOutputDefineValue.DEFINE_GROUP_HEADER_NAS_BLUETOOTH;
        if (!hasGroup(header)) {
            return;
        }
        setSearching(header, true);
        new Thread("MultiZone-Bluetooth") {
            @Override
            public void run() {
                ArrayList<QCL_BaseMultizoneInfo> devices = new ArrayList<>();
                MusicStationAPI api = CommonResource.getMusicStationAPI();
                if (api != null) {
                    ArrayList<QCL_BluetoothDeviceInfo> list = new ArrayList<>();
                    api.getBluetoothDeviceHistory(list);
                    devices.addAll(list);
                }
                postGroup(header, devices, -1);
            }
        }.start();
    }

    //======================================================================================
    // Private
    //======================================================================================

    private void checkAllGroups() {
        checkNasAudioOutputDeviceExist();
        checkDmcDeviceExist();
        checkBluetoothDeviceExist();
    }

    /**
     * The headers the user may use, each with its rows kept from the last check (or "Device not
     * found"), the selection following the current output.
     */
    private void buildItems() {
        ArrayList<DeviceOutputPopupItemModel> items = new ArrayList<>();
        items.add(new DeviceOutputPopupItemModel(DeviceOutputDefineValue.DEFINE_GROUP_HEADER_SELECTED_OUTPUT_DEVICE, false));
        QCL_BaseMultizoneInfo phone = new QCL_BaseMultizoneInfo();
        phone.setBaseDeviceName(DeviceOutputDefineValue.DEFINE_STREAMING_MODE);
        phone.setBaseDeviceType(DeviceOutputDefineValue.DEFINE_DEVICE_TYPE_MACHINE);
        phone.setBaseDeviceID("");
        items.add(new DeviceOutputPopupItemModel(phone, mRenderDeviceOutputMode == 0, false));
        if (canNasAudioOutputPlayback()) {
            addGroup(items, DeviceOutputDefineValue.DEFINE_GROUP_HEADER_NAS_AUDIO_OUTPUT);
        }
        if (canNetworkMediaPlayerPlayback()) {
            addGroup(items, DeviceOutputDefineValue.DEFINE_GROUP_HEADER_DLNA_AIRPLAY);
        }
        if (canBluetoothPlayback()) {
            addGroup(items, DeviceOutputDefineValue.DEFINE_GROUP_HEADER_NAS_BLUETOOTH);
        }
        mPopupItems.clear();
        mPopupItems.addAll(items);
        refreshAdapters();
    }

    private void addGroup(ArrayList<DeviceOutputPopupItemModel> items, String header) {
        items.add(new DeviceOutputPopupItemModel(header, false));
        ArrayList<QCL_BaseMultizoneInfo> known = new ArrayList<>();
        boolean inGroup = false;
        for (DeviceOutputPopupItemModel item : mPopupItems) {
            if (item.isHeader()) {
                inGroup = item.getGroupHeaderTitle().equals(header);
            } else if (inGroup && !isNotFoundRow(item)) {
                known.add((QCL_BaseMultizoneInfo) item.getModel());
            }
        }
        addDeviceRows(items, known);
    }

    private void addDeviceRows(ArrayList<DeviceOutputPopupItemModel> items, ArrayList<QCL_BaseMultizoneInfo> devices) {
        if (devices.isEmpty()) {
            QCL_BaseMultizoneInfo notFound = new QCL_BaseMultizoneInfo();
            notFound.setBaseDeviceName(DeviceOutputDefineValue.DEFINE_DEVICE_NOT_FOUND);
            notFound.setBaseDeviceType("");
            notFound.setBaseDeviceID("");
            items.add(new DeviceOutputPopupItemModel(notFound, false, false));
            return;
        }
        for (QCL_BaseMultizoneInfo device : devices) {
            boolean selected = mRenderDeviceOutputMode != 0 && deviceId(device).equals(mOutputDeviceInfo.getRenderDeviceID());
            items.add(new DeviceOutputPopupItemModel(device, selected, false));
        }
    }

    /**
     * On the main thread: the group's rows become devices, its header stops searching, and
     * message (when not -1) goes to the handlers.
     */
    private void postGroup(final String header, final ArrayList<QCL_BaseMultizoneInfo> devices, final int message) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<DeviceOutputPopupItemModel> items = new ArrayList<>();
                boolean inGroup = false;
                for (DeviceOutputPopupItemModel item : mPopupItems) {
                    if (item.isHeader()) {
                        inGroup = item.getGroupHeaderTitle().equals(header);
                        if (inGroup) {
                            item.setSearching(false);
                            items.add(item);
                            addDeviceRows(items, devices);
                            continue;
                        }
                    } else if (inGroup) {
                        continue;
                    }
                    items.add(item);
                }
                mPopupItems.clear();
                mPopupItems.addAll(items);
                refreshAdapters();
                if (message != -1) {
                    sendEmptyMessage(message);
                }
            }
        });
    }

    private boolean hasGroup(String header) {
        if (mPopupItems.isEmpty()) {
            buildItems();
        }
        for (DeviceOutputPopupItemModel item : mPopupItems) {
            if (item.isHeader() && item.getGroupHeaderTitle().equals(header)) {
                return true;
            }
        }
        return false;
    }

    private void setSearching(String header, boolean searching) {
        for (DeviceOutputPopupItemModel item : mPopupItems) {
            if (item.isHeader() && item.getGroupHeaderTitle().equals(header)) {
                item.setSearching(searching);
            }
        }
        refreshAdapters();
    }

    private void refreshAdapters() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshAdapters();
                }
            });
            return;
        }
        if (mPopupAdapter != null) {
            mPopupAdapter.changeItems(mPopupItems);
            mPopupAdapter.notifyDataSetChanged();
        }
        if (mMultiZoneFragment != null && mMultiZoneFragment.isAdded()) {
            try {
                mMultiZoneFragment.setPopupItems(mPopupItems);
            } catch (RuntimeException e) {
                // the page has no list yet; it shows the items when it builds it
                DebugLog.log(e);
            }
        }
    }

    private ServerInfo getServerInfo() {
        ServerInfo serverInfo = new ServerInfo();
        MusicStationAPI api = CommonResource.getMusicStationAPI();
        QCL_Session session = api != null ? api.getSession() : null;
        if (session != null) {
            serverInfo.hostIp = session.getServerHost() != null ? session.getServerHost() : "";
            serverInfo.hostPort = session.getPort() != null ? session.getPort() : "";
        }
        return serverInfo;
    }

    /**
     * The activity a view shows in (a toolbar's views have the toolbar's themed context around
     * it), or null.
     */
    private static Activity activityOf(View view) {
        Context context = view != null ? view.getContext() : null;
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private static boolean isStreamingRow(DeviceOutputPopupItemModel item) {
        return item.getModel() instanceof QCL_BaseMultizoneInfo
                && DeviceOutputDefineValue.DEFINE_DEVICE_TYPE_MACHINE.equals(((QCL_BaseMultizoneInfo) item.getModel()).getBaseDeviceType());
    }

    private static boolean isNotFoundRow(DeviceOutputPopupItemModel item) {
        return !(item.getModel() instanceof QCL_BaseMultizoneInfo)
                || DeviceOutputDefineValue.DEFINE_DEVICE_NOT_FOUND.equals(((QCL_BaseMultizoneInfo) item.getModel()).getBaseDeviceName());
    }

    /**
     * The id an output is known by: a render device's or Bluetooth speaker's own id, else the
     * base id.
     */
    private static String deviceId(QCL_BaseMultizoneInfo device) {
        String id = null;
        if (device instanceof QCL_RenderDeviceInfo) {
            id = ((QCL_RenderDeviceInfo) device).getDeviceID();
        } else if (device instanceof QCL_BluetoothDeviceInfo) {
            id = ((QCL_BluetoothDeviceInfo) device).getDeviceID();
        }
        if (id == null || id.isEmpty()) {
            id = device.getBaseDeviceID();
        }
        return id != null ? id : "";
    }
}

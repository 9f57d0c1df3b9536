/*
 * Handles the actions of the output-device popup: refreshing one device group, choosing a row,
 * carrying the now-playing queue to another device and disconnecting a NAS Bluetooth device. Each
 * content row's model is read as a QCL_BaseMultizoneInfo, and its device type string is mapped by
 * getOutputMode to an integer mode that is compared with, and stored in, the MultiZoneManager
 * singleton. itemSelectAction switches at once when the queue is empty, closes the popup when the
 * same device is chosen, and otherwise asks through a yes/no dialog whether to carry the queue
 * over. switchOutputDevice is the shared step that marks the chosen row, tells AudioPlayerManager
 * to switch and dismisses the popup.
 */
package com.zendavel.qmusic.multizone;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.multizone.QCL_BaseMultizoneInfo;
import com.qnapcomm.common.library.datastruct.multizone.QCL_BluetoothDeviceInfo;
import com.qnapcomm.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.qnapcomm.debugtools.DebugToast;

import java.util.ArrayList;

public class DeviceOutputOnItemClickListener implements DeviceOutputItemClickListener {
    /**
     * Dialog id passed to showDialog, whose switch has a case only for this value, so any other id
     * shows nothing.
     */
    private static final int DIALOG_CONFIRM_PLAYLIST_TO_OTHER_DEVICE = 1;


	/**
	 * Looks for a header row whose title equals headerTitle and is one of four known group titles.
	 * It redraws the popup for that group, asks the manager to check that group's devices, and
	 * returns after the first match. Content rows and headers with other titles are passed over. A
	 * null or empty list does nothing beyond the debug toast. Titles are compared as exact,
	 * case-sensitive strings.
	 */
	@Override
	public void refreshAction(View view, ArrayList<DeviceOutputPopupItemModel> popupItems, String headerTitle) {
		Context context = view.getContext();
		DebugToast.show(context, "refresh Action: " + headerTitle, 0);
		if (popupItems == null || popupItems.size() <= 0) {
			return;
		}
		
		for (int i=0; i<popupItems.size(); i++) {
			DeviceOutputPopupItemModel item = popupItems.get(i);
			
			MultiZoneManager multizoneManager = MultiZoneManager.getInstance();
			
			if (item.isHeader()) {

				// The saved-device header is refreshed through the NAS audio output check, the
				// same call used for the NAS Audio Output group.
				if (item.getGroupHeaderTitle().equals(headerTitle) && headerTitle.equals("Selected output device")){// saved output device headerTitle
					
					multizoneManager.updateDeviceOutputPopupWindows(popupItems,headerTitle ,false);
					
					multizoneManager.checkNasAudioOutputDeviceExist();
					return;
					
				}else if (item.getGroupHeaderTitle().equals(headerTitle) && headerTitle.equals("DLNA&Airplay")){//headerTitle : DLNA&Airplay
					
					multizoneManager.updateDeviceOutputPopupWindows(popupItems,headerTitle ,false);

					multizoneManager.checkDmcDeviceExist();
					return;
					
				}else if (item.getGroupHeaderTitle().equals(headerTitle) && headerTitle.equals("Bluetooth")){//headerTitle : Bluetooth
					
					multizoneManager.updateDeviceOutputPopupWindows(popupItems,headerTitle ,false);
					
					multizoneManager.checkBluetoothDeviceExist();
					return;
					
				}else if(item.getGroupHeaderTitle().equals(headerTitle) && headerTitle.equals("NAS Audio Output")){//headerTitle : NAS audio output
					
					multizoneManager.updateDeviceOutputPopupWindows(popupItems,headerTitle ,false);

					multizoneManager.checkNasAudioOutputDeviceExist();
					return;
				}
			}
		}
	}


	/**
	 * Checks the chosen row before any switch. A mode-1 row is refused with a message when
	 * CommonResource reports a TAS server. A row of any mode from 2 up that has an empty base
	 * device ID is refused with the extension-pack message. Either refusal returns before the
	 * output or the queue is touched.
	 */
	@Override
	public void itemSelectAction(View view, ArrayList<DeviceOutputPopupItemModel> popupItems, final int selectPosition) {
		
		Context context = view.getContext();
		DebugToast.show(context, "item Select Action: " + selectPosition, 0);
		
		// A null list, or a position at or past its end, skips these checks but still reaches the
		// switch logic below.
		if (popupItems != null && selectPosition < popupItems.size()) {
			DeviceOutputPopupItemModel item = popupItems.get(selectPosition);
            // Computed before the header test. For example, a "Nas dlna device" row gives 2, so it
            // takes the else branch and its device ID is checked.
            final int outPutMode = getOutputMode(item);
			if (!item.isHeader()) {
	            if (outPutMode == 0 ||
	                    outPutMode == 1) {
	                if (outPutMode == 1) {
	                	if (CommonResource.isTASServer()) {
							QBU_DialogManagerV2.showMessageDialog(context, null, context.getString(R.string.cannot_select_usb_output, "TAS"));
							return;
	                	}
	                }
	            } else {
					if(((QCL_BaseMultizoneInfo) item.getModel()).getBaseDeviceID().equals("")){
						QBU_DialogManagerV2.showMessageDialog(context, null, context.getString(R.string.to_stream_media_via_chromecast_please_install_multimedia_extension_pack_from_app_center));
						return;
					}
	            }
			}
		}
		
		MultiZoneManager multizoneManager = MultiZoneManager.getInstance();
		AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance();
		// With nothing queued there is no playlist to carry over, so output switches directly and
		// no dialog is shown.
		if (audioPlayerManager.getNowPlayingList() == null || audioPlayerManager.getNowPlayingList().size() <= 0) {
            switchOutputDevice(view,popupItems,selectPosition);
            multizoneManager.sendEmptyMessage(5);
            CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.NOW_PLAYING, true);
        }
        else {
			// Same device means the same mode and, for modes other than 0 and 1, the same device
			// ID. In that case the popup just closes with nothing changed.
			if(isSameDevice(popupItems,selectPosition)){
				DebugToast.show(context, "The same device ", 0);
				multizoneManager.deviceOutputPopupWindowsDismiss();
			}else{
				// The Now Playing refresh flag is set as soon as the dialog is shown, before the
				// user answers either way.
				showDialog(DIALOG_CONFIRM_PLAYLIST_TO_OTHER_DEVICE,view,popupItems,selectPosition);
				CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.NOW_PLAYING, true);
			}
		}
	}


	/**
	 * Snapshots the queue, the playing track and the position, then clears the queue and switches
	 * output. When the new mode is not 0 it drops local files, then restarts playback with what is
	 * left. It is run by the dialog's yes button. A null or empty queue only shows a toast.
	 */
	@Override
	public void playlistOutputToAction(View view, ArrayList<DeviceOutputPopupItemModel> popupItems, int selectPosition) {
		
		Context context = view.getContext();
		
		DebugToast.show(context, "playlist Output To Action: " + selectPosition, 0);

		MultiZoneManager multizoneManager = MultiZoneManager.getInstance();
		
		//playlist change
		AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance();
		ArrayList<QCL_AudioEntry> nowPlayingList = audioPlayerManager.getNowPlayingList();
		if(nowPlayingList != null && nowPlayingList.size() > 0) {
            int currentPlayNowPlayingListIdx = audioPlayerManager.getCurrentAudioIndex();
            // An index outside the queue falls back to the first track, which keeps the get on the
            // snapshot below in range.
            if (currentPlayNowPlayingListIdx < 0 || currentPlayNowPlayingListIdx >= audioPlayerManager.getNowPlayingList().size()) {
                currentPlayNowPlayingListIdx = 0;
            }
            DebugToast.show(context, "currentPlayNowPlayingListIdx: " + currentPlayNowPlayingListIdx, 0);

			ArrayList<QCL_AudioEntry> playlist = new ArrayList<>();
			// The snapshot is taken before the queue is cleared, so the tracks are still available
			// for replay afterwards.
			playlist.addAll(nowPlayingList);

			int currentPosition = audioPlayerManager.getCurrentPosition();
			// A position below zero or past the track's duration restarts at 0; for example,
			// 250000 against a duration of 200000 becomes 0.
			if (currentPosition < 0 || currentPosition > audioPlayerManager.getDuration()) {
				currentPosition = 0;
			}


			// The queue is emptied before the output switch, and the snapshot above keeps the
			// tracks for the restart.
			audioPlayerManager.clearNowPlayingList();


			switchOutputDevice(view,popupItems,selectPosition);
			
			// Picked from the snapshot by the clamped index, before any local tracks are filtered
			// out.
			QCL_AudioEntry tmpCurrentPlayAudio = playlist.get(currentPlayNowPlayingListIdx);
			boolean isContainLocalTrack = false;
            // Read after switchOutputDevice, so it is the newly stored mode; if the switch was
            // skipped as the same device, it is the current one.
            int renderDeviceOutputMode = multizoneManager.getRenderDeviceOutputMode();
			// Any mode other than 0 removes every local file. The loop walks a copy so that
			// removing from playlist does not disturb the iteration.
			if (renderDeviceOutputMode != 0) {
				ArrayList<QCL_AudioEntry> tmpAudioList = new ArrayList<>();
				tmpAudioList.addAll(playlist);
				boolean setNextOne = false;
                for (QCL_AudioEntry tmpAudio : tmpAudioList) {
                    if (tmpAudio.isLocalFile()) {
                        // When the playing track is local it is cleared, and the next non-local
                        // track after it becomes current. For example, with [remote A, local B
                        // playing, local C, remote D], D becomes current. If no non-local track
                        // follows, it stays null and the first remaining track is used below.
                        if (tmpAudio.equals(tmpCurrentPlayAudio)) {
                            tmpCurrentPlayAudio = null;
                            setNextOne = true;
                        }
                        playlist.remove(tmpAudio);
                        isContainLocalTrack = true;
                    } else {
                        if (setNextOne) {
                            setNextOne = false;
                            tmpCurrentPlayAudio = tmpAudio;
                        }
                    }
                }

            }

			
			if(isContainLocalTrack) {
				CommonResource.toastMessage(multizoneManager.getActivity(), context.getString(R.string.music_files_in_the_download_foler_cannot_be_played_using_multizone), Toast.LENGTH_SHORT);
			}
			
			// If every track was local nothing is played, and the queue stays empty after the
			// clear above.
			if(playlist.size() == 0) {
                return;
            }
			// The filtered list no longer lines up with the old indices, so index 0 is used only
			// to pick a fallback first track.
			currentPlayNowPlayingListIdx = 0;
			if (tmpCurrentPlayAudio == null) {
				tmpCurrentPlayAudio = playlist.get(currentPlayNowPlayingListIdx);
			}
			// The resume position is kept only for modes 0 and 4. Any other mode starts the track
			// from the beginning; for example, mode 2 turns a position of 90000 into 0.
			if (renderDeviceOutputMode != 0 && renderDeviceOutputMode != 4) {
				currentPosition = 0;
			}
            audioPlayerManager.changePlaylistAndPlay(null, playlist, tmpCurrentPlayAudio, currentPosition, null, false);
		} else {
			CommonResource.toastMessage(context, context.getString(R.string.there_is_no_music_in_now_playing), Toast.LENGTH_SHORT);
		}
	}


	/**
	 * Only NAS Bluetooth devices are disconnected (with 5). Output then switches to this phone,
	 * the row at position 1 under the list's first header. The popup is dismissed in every case.
	 */
	@Override
	public void disconnectAction(View view, ArrayList<DeviceOutputPopupItemModel> popupItems, int selectPosition) {
		MultiZoneManager multizoneManager = MultiZoneManager.getInstance();
		AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance();

		if(audioPlayerManager != null) {

			//disconnect device
			DeviceOutputPopupItemModel item = popupItems.get(selectPosition);
			String deviceType = ((QCL_BaseMultizoneInfo)popupItems.get(selectPosition).getModel()).getBaseDeviceType();
			OutputDeviceInfo outputDeviceInfo = new OutputDeviceInfo();
			// Starts from the row's base ID and type. For a Bluetooth model the ID is then
			// replaced by the model's own device ID, and its adapter ID and connection state are
			// added before the disconnect.
			outputDeviceInfo.setRenderDeviceID(((QCL_BaseMultizoneInfo)item.getModel()).getBaseDeviceID());
			outputDeviceInfo.setRenderDeviceType(deviceType);
			if(deviceType.equalsIgnoreCase("Nas bluetooth device")) {
				if(item.getModel() instanceof QCL_BluetoothDeviceInfo) {
					outputDeviceInfo.setRenderDeviceID(((QCL_BluetoothDeviceInfo)item.getModel()).getDeviceID());
					outputDeviceInfo.setRenderAdapterID(((QCL_BluetoothDeviceInfo)item.getModel()).getAdapterId());
					// Connected is true only for the exact string "Yes"; any other value,
					// including "yes", gives false.
					outputDeviceInfo.setConnected(((QCL_BluetoothDeviceInfo) item.getModel()).getConnected().equals("Yes") ? true : false);
					audioPlayerManager.disconnectDevice(5, outputDeviceInfo);
					switchOutputDevice(view,popupItems,1);
				}
			}
		}
		multizoneManager.deviceOutputPopupWindowsDismiss();
	}
	/**
	 * Walks every row. The chosen row is marked selected and, if it differs from the current
	 * output, becomes the new output; rows before it are unmarked. After a change, the popup list
	 * is redrawn, the new mode is stored and messages 6 and 7 are sent. The popup is dismissed
	 * whether or not anything changed.
	 */
	private void switchOutputDevice(View view, ArrayList<DeviceOutputPopupItemModel> popupItems, int selectPosition){
		Context context = view.getContext();
		
		MultiZoneManager multizoneManager = MultiZoneManager.getInstance();

		boolean hasChangeOutputMode = false;
		int renderType = 0;
		if (popupItems != null && popupItems.size() > 0) {

			for (int i=0; i<popupItems.size(); i++) {
				DeviceOutputPopupItemModel item = popupItems.get(i);

				if (i == selectPosition) {
					String deviceType = ((QCL_BaseMultizoneInfo) item.getModel()).getBaseDeviceType();
					// A chosen row with no type is skipped: nothing is switched, and the loop
					// carries on unmarking the other rows.
					if (deviceType == null || deviceType.equals("")) {
						continue;
					}

					item.setSelected(true);
					OutputDeviceInfo outputDeviceInfo = new OutputDeviceInfo();
					outputDeviceInfo.setRenderDeviceID(((QCL_BaseMultizoneInfo) item.getModel()).getBaseDeviceID());
					outputDeviceInfo.setRenderDeviceType(deviceType);
					outputDeviceInfo.setRenderDeviceName(((QCL_BaseMultizoneInfo) item.getModel()).getBaseDeviceName());

					renderType = getOutputMode(item);

					// For these render types the base ID is replaced by the model's own device ID.
					// Bluetooth rows also get their adapter ID and connection state. Any other
					// type keeps the base ID.
					if (deviceType.equalsIgnoreCase("Nas dlna device")
							|| deviceType.equalsIgnoreCase("Nas Airplay device")
							|| deviceType.equalsIgnoreCase("Nas chromecast device")
							|| deviceType.equalsIgnoreCase("Nas alsa hdmi device")
							|| deviceType.equalsIgnoreCase("Nas alsa usb device")
							|| deviceType.equalsIgnoreCase("Nas alsa analog device")
							|| deviceType.equalsIgnoreCase("Nas usb device")
							|| deviceType.equalsIgnoreCase("Nas analog device")) {
						if (item.getModel() instanceof QCL_RenderDeviceInfo) {
							outputDeviceInfo.setRenderDeviceID(((QCL_RenderDeviceInfo) item.getModel()).getDeviceID());
						}
					} else if (deviceType.equalsIgnoreCase("Nas bluetooth device")) {
						if (item.getModel() instanceof QCL_BluetoothDeviceInfo) {
							outputDeviceInfo.setRenderDeviceID(((QCL_BluetoothDeviceInfo) item.getModel()).getDeviceID());
							outputDeviceInfo.setRenderAdapterID(((QCL_BluetoothDeviceInfo) item.getModel()).getAdapterId());
							outputDeviceInfo.setConnected(((QCL_BluetoothDeviceInfo) item.getModel()).getConnected().equals("Yes") ? true : false);
						}


					}
					// Switches when the mode differs, or, for modes other than 0 and 1, when the
					// device ID differs from the stored output. For example, moving from one DLNA
					// renderer to another keeps mode 2 but changes the ID, so it switches. This
					// test is the exact negation of the one in isSameDevice.
					if (multizoneManager.getRenderDeviceOutputMode() != renderType
							|| (renderType != 0
							&& renderType != 1
							&& !((QCL_BaseMultizoneInfo) item.getModel()).getBaseDeviceID().equals(multizoneManager.getOutputDeviceInfo().getRenderDeviceID()))) {
						multizoneManager.setOutputDeviceInfo(outputDeviceInfo);
						AudioPlayerManager.getInstance().switchOutputMode(renderType, outputDeviceInfo);
						hasChangeOutputMode = true;
					} else {
						// already on this device: stop without touching the remaining items
						break;
					}
				} else {
					item.setSelected(false);
				}

			}

			if(hasChangeOutputMode) {
				multizoneManager.updateDeviceOutputPopupWindows(popupItems);
				// The mode is stored only after the loop, so while the loop runs
				// getRenderDeviceOutputMode still returns the old mode.
				multizoneManager.setRenderDeviceOutputMode(renderType);
				multizoneManager.sendEmptyMessage(6);
				multizoneManager.sendEmptyMessage(7);
			}
		}
		multizoneManager.deviceOutputPopupWindowsDismiss();
	}
	/**
	 * Shows the carry-over question on the manager's Activity rather than on the clicked view's
	 * context. Yes moves the queue with playlistOutputToAction; No only switches output and leaves
	 * the queue as it was. Both then send message 5.
	 */
	private void showDialog(int id,final View view, final ArrayList<DeviceOutputPopupItemModel> popupItems, final int selectPosition){

		final MultiZoneManager multizoneManager = MultiZoneManager.getInstance();
		Activity activity = multizoneManager.getActivity();
		switch(id) {


			case DIALOG_CONFIRM_PLAYLIST_TO_OTHER_DEVICE:
				QBU_DialogManagerV2.showMessageDialog(activity,
						"",
						activity.getString(R.string.check_playback_now_playing_list_on_the_selected_device),
						false,
						false,
						"",
						null,
						true,
						R.string.yes,R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								playlistOutputToAction(view, popupItems, selectPosition);
								multizoneManager.sendEmptyMessage(5);
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switchOutputDevice(view,popupItems, selectPosition);
								multizoneManager.sendEmptyMessage(5);
							}
						});
				break;
		}
	}
	/**
	 * Checks only the row at selectPosition, so a position outside the list, or a null or empty
	 * list, gives false. For modes 0 and 1 the mode alone decides; device IDs are compared only
	 * for the other modes.
	 */
	private boolean isSameDevice(ArrayList<DeviceOutputPopupItemModel> popupItems, final int selectPosition){
		MultiZoneManager multizoneManager = MultiZoneManager.getInstance();

		if (popupItems == null || popupItems.size() <= 0){
			return false;
		}

		for (int i=0; i<popupItems.size(); i++) {
			DeviceOutputPopupItemModel item = popupItems.get(i);

			if(i != selectPosition){
				continue;
			}
			int renderType = getOutputMode(item);
				if (multizoneManager.getRenderDeviceOutputMode() == renderType
						&& (renderType == 0
						|| renderType == 1
						|| ((QCL_BaseMultizoneInfo)item.getModel()).getBaseDeviceID().equals(multizoneManager.getOutputDeviceInfo().getRenderDeviceID()))) {
					return true;
				}
		}
			return false;
	}
	/**
	 * Maps the row's base device type, ignoring case, to an output mode from 1 to 11. Any other
	 * type gives 0, and 4 is never returned here. The model must be a QCL_BaseMultizoneInfo whose
	 * type is not null.
	 */
	private int getOutputMode(DeviceOutputPopupItemModel item){
		int renderType = 0;

		String deviceType = ((QCL_BaseMultizoneInfo)item.getModel()).getBaseDeviceType();
		if (deviceType.equalsIgnoreCase("Nas audio output device")) {
			renderType = 1;
		} else if (deviceType.equalsIgnoreCase("Nas dlna device")) {
			renderType = 2;
		} else if (deviceType.equalsIgnoreCase("Nas Airplay device")) {
			renderType = 3;
		} else if(deviceType.equalsIgnoreCase("Nas bluetooth device")){
			renderType = 5;
		} else if(deviceType.equalsIgnoreCase("Nas chromecast device")){
			renderType = 6;
		} else if(deviceType.equalsIgnoreCase("Nas alsa hdmi device")){
			renderType = 7;
		} else if(deviceType.equalsIgnoreCase("Nas alsa usb device")){
			renderType = 8;
		} else if(deviceType.equalsIgnoreCase("Nas alsa analog device")){
			renderType = 9;
		} else if(deviceType.equalsIgnoreCase("Nas usb device")){
			renderType = 10;
		} else if(deviceType.equalsIgnoreCase("Nas analog device")){
			renderType = 11;
		}

		return renderType;
	}
}

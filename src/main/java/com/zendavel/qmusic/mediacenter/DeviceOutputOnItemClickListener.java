/*
 * Handles taps in the output-device popup: refreshing one device group, choosing a device, and
 * moving the now-playing queue onto the chosen device. All three read and write shared state in
 * CommonResource: the audio service, the current render output mode and the current output device
 * info. Every device switch goes through switchOutputDevice. When tracks are queued, choosing a
 * different device first asks whether to carry the queue over, and the answer leads to
 * playlistOutputToAction or to a plain switch. The view's context must be the AudioPlayer or
 * MainMenu activity, because it is cast to one of them after a switch.
 */
package com.zendavel.qmusic.mediacenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.zendavel.common.debug.DebugToast;
import com.zendavel.common.qtshttpapi.musicstation.RenderDeviceInfo;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.mediacenter.audioplayer.AudioPlayer;
import com.zendavel.qmusic.mediacenter.audioplayer.OutputDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceOutputOnItemClickListener implements DeviceOutputItemClickListener{
    /**
     * Dialog id passed to showDialog; it is the only id that method's switch handles, so any other
     * id shows nothing.
     */
    private final static int DIALOG_CONFIRM_PLAYLIST_TO_OTHER_DEVICE = 1;

	/**
	 * Restarts discovery for one device group. It scans for the header row whose title equals
	 * headerTitle, and the first match ends the scan. Only the titles "Selected output device" and
	 * "DLNA&Airplay" start a check: each first redraws the popup with the flag false, then hands
	 * the handler to the matching CommonResource check. Any other title, or a null or empty list,
	 * does nothing beyond the debug toast.
	 */
	@Override
	public void refreshAction(View view, final ArrayList<DeviceOutputPopupItemModel> popupWindowsItems , final String headerTitle) {
		final Context context = view.getContext();
		DebugToast.show(context, "refresh Action: " + headerTitle, Toast.LENGTH_SHORT);
		
		// Receives the results of the device checks started below; codes 29 through 32 redraw the
		// popup from CommonResource's current items, this time with the flag true.
		Handler updateListHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages delivered on any looper other than the main one are dropped entirely,
				// including those that would reach the default branch.
				if(Looper.myLooper() == Looper.getMainLooper()) {
					switch (msg.what) {
	                    // device list update messages
	                    case 29:
	                    case 30:
	                    case 31:
	                    case 32:
	                    	CommonResource.updateDeviceOutputPopupWindows(CommonResource.getDeviceOutputPopupItems(),headerTitle,true);
	                        break;
	                    default:
	                        super.handleMessage(msg);
	                        break;
	                }
				}
			}
		};
		
		if( popupWindowsItems != null && popupWindowsItems.size() > 0){
            for (int i = 0; i < popupWindowsItems.size(); i++) {
                final DeviceOutputPopupItemModel qfileDeviceOutputItem = popupWindowsItems.get(i);
                if (qfileDeviceOutputItem.isHeader()){
                    // headerTitle is matched against fixed strings, so the header titles built for
                    // the popup must equal these literals exactly.
                    if(qfileDeviceOutputItem.getGroupHeaderTitle().equals(headerTitle) && headerTitle.equals("Selected output device")){
                    	CommonResource.updateDeviceOutputPopupWindows(popupWindowsItems,headerTitle,false);
                    	CommonResource.checkMusicRemoteAudioDeviceExist(context, updateListHandler);
                        break;
                    }else if(qfileDeviceOutputItem.getGroupHeaderTitle().equals(headerTitle) && headerTitle.equals("DLNA&Airplay")){
                    	CommonResource.updateDeviceOutputPopupWindows(popupWindowsItems,headerTitle,false);
                    	CommonResource.checkDmcDeviceExist(context, updateListHandler);
                        break;
                    }
                }
            }
		}
	}

	/**
	 * With tracks queued, choosing a device other than the current one opens the confirmation
	 * dialog, and choosing the current one only dismisses the popup. With a null or empty queue
	 * the device is switched at once and the host is redrawn. A context whose class name holds the
	 * AudioPlayer path gets refreshUI; any other context is cast to MainMenu and gets init.
	 */
	@Override
	public void itemSelectAction(View view, ArrayList<DeviceOutputPopupItemModel> popupWindowsItems, int position) {
		final Context context = view.getContext();
		final View v = view;
		final ArrayList<DeviceOutputPopupItemModel> popupItems = popupWindowsItems;
		final int pos = position;
		DebugToast.show(context, "item Select Action: " + position, Toast.LENGTH_SHORT);
		
		if(CommonResource.getAudioService().getQueue() != null && CommonResource.getAudioService().getQueue().size()>0){
			if(!isSameDevice(popupWindowsItems, position)){
				showDialog(DIALOG_CONFIRM_PLAYLIST_TO_OTHER_DEVICE, v, popupItems, pos);
			}else{
				DebugToast.show(context, "The same device ", Toast.LENGTH_SHORT);
				CommonResource.deviceOutputPopupWindowsDismiss();
			}
		}else{
        	switchOutputDevice(view, popupWindowsItems, position);
            if(context.getClass().toString().contains("com.zendavel.qmusic.mediacenter.audioplayer.AudioPlayer")) {
             	AudioPlayer audioPlayerActivity =(AudioPlayer)context;
             	audioPlayerActivity.refreshUI();
            }else{
            	MainMenu mainMenuActivity =(MainMenu)context;
            	mainMenuActivity.init();
            }
		}
	}

	/**
	 * Moves the now-playing queue to the device at position and resumes there. It saves the track
	 * index and playback position, stops and clears the service, switches device, and stops and
	 * clears again. It then enqueues the saved copy and plays the saved track from the saved
	 * position. With no queued tracks it only shows a toast.
	 */
	@Override
	public void playlistOutputToAction(View view, ArrayList<DeviceOutputPopupItemModel> popupWindowsItems, int position) {
		Context context = view.getContext();
		DebugToast.show(context, "playlist Output To Action: " + position, Toast.LENGTH_SHORT);
				
		if(CommonResource.getAudioService().getQueue() != null && CommonResource.getAudioService().getQueue().size()>0){					
			int currentPlayNowPlayingListIdx = CommonResource.getAudioService().getCurrentAudioIndex();
			// A negative index, or one at or above the queue size, restarts from the first track.
			if(currentPlayNowPlayingListIdx<0||currentPlayNowPlayingListIdx>=CommonResource.getAudioService().getQueue().size()){
				currentPlayNowPlayingListIdx = 0;
			}
			DebugToast.show(context, "currentPlayNowPlayingListIdx: " + currentPlayNowPlayingListIdx, Toast.LENGTH_SHORT);
			// The queue is copied into a new list before stop and clearPlaylist run, so the tracks
			// to re-enqueue are held in a list apart from the service's queue.
			ArrayList<HashMap<String, Object>> currentNowPlayingList = new ArrayList<HashMap<String, Object>>();
			currentNowPlayingList.addAll(CommonResource.getAudioService().getQueue());
			
			// A position below zero or past the track duration resumes from the start; for example
			// -1, or 250000 against a duration of 200000, both become 0.
			int currentPosition = CommonResource.getAudioService().getCurrentPosition();
			if(currentPosition<0||currentPosition>CommonResource.getAudioService().getDuration()){
				currentPosition = 0;
			}
			
			CommonResource.getAudioService().stop();
			CommonResource.getAudioService().clearPlaylist();
			switchOutputDevice(view, popupWindowsItems, position);
			CommonResource.getAudioService().stop();
			CommonResource.getAudioService().clearPlaylist();
			CommonResource.getAudioService().enqueue(currentNowPlayingList,2);
			// The index was clamped against the size of the same queue the copy came from, so this
			// get stays in range.
			CommonResource.getAudioService().play(currentNowPlayingList.get(currentPlayNowPlayingListIdx),currentPosition);
		}else{
			Toast.makeText(context, context.getString(R.string.there_is_no_music_in_now_playing), Toast.LENGTH_SHORT).show();;
		}
	}
	
	/**
	 * Marks the item at position selected and makes it the output when it differs from the current
	 * one. The item must be a content row whose model is a RenderDeviceInfo. Its type maps to a
	 * mode: "NAS Audio Output" to 1, "DLNA" to 2, "Airplay" to 3, anything else to 0. A different
	 * mode always switches. The same mode switches only for modes 2 and 3, and only when the
	 * device ID differs, so picking mode 1 while already in mode 1 changes nothing.
	 */
	private void switchOutputDevice(View view,ArrayList<DeviceOutputPopupItemModel> popupWindowsItems, int position){
		Context context = view.getContext();
	    if(popupWindowsItems != null && popupWindowsItems.size() > 0){
	    	boolean changeOutput = false;
	    	int newRenderDeviceOutputMode = 0;
	    	deviceOutputList:{
		        for(int i = 0; i < popupWindowsItems.size(); i++) {
		            final DeviceOutputPopupItemModel qfileDeviceOutputItem = popupWindowsItems.get(i);
		            if(i == position) {
		            	qfileDeviceOutputItem.setSelected(true);
		            	String deviceType = ((RenderDeviceInfo)qfileDeviceOutputItem.getModel()).getDeviceType();
		            	OutputDeviceInfo switchDeviceInfo = new OutputDeviceInfo();
		            	switchDeviceInfo.setRenderDeviceID(((RenderDeviceInfo)qfileDeviceOutputItem.getModel()).getDeviceID());
		            	switchDeviceInfo.setRenderDeviceType(deviceType);
		            	if(deviceType.equalsIgnoreCase("NAS Audio Output")){
		            		newRenderDeviceOutputMode = 1;
		            	}else if(deviceType.equalsIgnoreCase("DLNA")){
		            		newRenderDeviceOutputMode = 2;
		            	}else if(deviceType.equalsIgnoreCase("Airplay")){
		            		newRenderDeviceOutputMode = 3;
		            	}
		            	
		            	// Example: current mode 2 on device X and the chosen DLNA item has ID Y,
		            	// so the ID check sets changeOutput and switches; with ID X nothing
		            	// changes.
		            	if(CommonResource.getRenderDeviceOutputMode() == newRenderDeviceOutputMode){
		            		if(newRenderDeviceOutputMode == 3 || newRenderDeviceOutputMode == 2 ){
		            			if(!((RenderDeviceInfo)qfileDeviceOutputItem.getModel()).getDeviceID().equals(CommonResource.getOutputDeviceInfo().getRenderDeviceID())){
		            				changeOutput = true;
		            				CommonResource.setOutputDeviceInfo(switchDeviceInfo);
		            				CommonResource.getAudioService().switchOutputMode(newRenderDeviceOutputMode, switchDeviceInfo);
		            			}
		            		}
		            	}else{
		            		changeOutput = true;
		            		CommonResource.setOutputDeviceInfo(switchDeviceInfo);
		            		CommonResource.getAudioService().switchOutputMode(newRenderDeviceOutputMode, switchDeviceInfo);
		            	}
		            	// on a switch, keep going so the remaining items get deselected
		            	if(!changeOutput){
		            		// Items after position then keep whatever selected flag they had,
		            		// while those before it were already cleared.
		            		break ;
		            	}
		            }else{
		            	qfileDeviceOutputItem.setSelected(false);
		            }
		        }
	    	}  
	    	
	    	// On a switch the popup is redrawn, the new mode is stored, and the host updates its
	    	// output icon and resets its player info. A context whose class name holds the
	    	// MainMenu path is treated as MainMenu; any other is cast to AudioPlayer.
	    	if(changeOutput){
	            CommonResource.updateDeviceOutputPopupWindows(popupWindowsItems);
	            CommonResource.setRenderDeviceOutputMode(newRenderDeviceOutputMode);
	            if(context.getClass().toString().contains("com.zendavel.qmusic.mediacenter.MainMenu")) {
	            	MainMenu mainMenuActivity =(MainMenu)context;
	            	mainMenuActivity.outputModeIconChange(newRenderDeviceOutputMode);
	            	mainMenuActivity.playerInitDefaultInfo();
	            }else{
	             	AudioPlayer audioPlayerActivity =(AudioPlayer)context;
	             	audioPlayerActivity.outputModeIconChange(newRenderDeviceOutputMode);
	             	audioPlayerActivity.playerInitDefaultInfo();
	            }
	    	}
	    }
		// Runs whether or not anything changed, so every call closes the popup, even for a null or
		// empty list.
		CommonResource.deviceOutputPopupWindowsDismiss();
	}
	
	/**
	 * Builds and shows the confirmation for moving the queue. Yes carries the queue over through
	 * playlistOutputToAction, then refreshes the AudioPlayer if that is the host. No switches the
	 * device without carrying the queue. The dialog is cancelable, and cancelling leaves both the
	 * device and the queue unchanged.
	 */
	private void showDialog(int id, View view, ArrayList<DeviceOutputPopupItemModel> popupWindowsItems, int position) {
		final Context context = view.getContext();
		final View v = view;
		final ArrayList<DeviceOutputPopupItemModel> popupItems = popupWindowsItems;
		final int pos = position;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        switch (id) {
        case DIALOG_CONFIRM_PLAYLIST_TO_OTHER_DEVICE:
        	builder.setMessage(context.getResources().getString(R.string.check_playback_now_playing_list_on_the_selected_device))
            .setCancelable(true)
            .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	playlistOutputToAction(v, popupItems, pos);
                	if(context.getClass().toString().contains("com.zendavel.qmusic.mediacenter.audioplayer.AudioPlayer")) {
                    	AudioPlayer audioPlayerActivity =(AudioPlayer)context;
                    	audioPlayerActivity.refreshUI();
                   }
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	switchOutputDevice(v, popupItems, pos);
                }
            });
        	AlertDialog confirmDialog = builder.create();
        	confirmDialog.show();
            break;
        }
	}
	
	/**
	 * Reports whether the item at position is the current output, using the same type-to-mode
	 * mapping as switchOutputDevice. For modes 2 and 3, both the mode and the device ID must
	 * match; for other modes a matching mode is enough. A null or empty list, or a position
	 * outside the list, gives false.
	 */
	private boolean isSameDevice(ArrayList<DeviceOutputPopupItemModel> popupWindowsItems, int position){
		boolean isSame = false;
	    if(popupWindowsItems != null && popupWindowsItems.size() > 0){        
	        for(int i = 0; i < popupWindowsItems.size(); i++) {
	            final DeviceOutputPopupItemModel qfileDeviceOutputItem = popupWindowsItems.get(i);
	            if(i == position) {
	            	String deviceType = ((RenderDeviceInfo)qfileDeviceOutputItem.getModel()).getDeviceType();
	            	int renderOutputMode = 0;
	            	if(deviceType.equalsIgnoreCase("NAS Audio Output")){
	            		renderOutputMode = 1;
	            	}else if(deviceType.equalsIgnoreCase("DLNA")){
	            		renderOutputMode = 2;
	            	}else if(deviceType.equalsIgnoreCase("Airplay")){
	            		renderOutputMode = 3;
	            	}
	            	
	            	if(CommonResource.getRenderDeviceOutputMode() == renderOutputMode){
	            		if(renderOutputMode == 3 || renderOutputMode == 2 ){
	            			if(((RenderDeviceInfo)qfileDeviceOutputItem.getModel()).getDeviceID().equals(CommonResource.getOutputDeviceInfo().getRenderDeviceID())){
	            				isSame = true;
	            			}
	            		}else{
	            			isSame = true;
	            		}
	            	}
	                // The scan stops at position whatever the result, since only that item is
	                // checked.
	                break ;
	            }
	        }
	        
    	} 
		return isSame;
	}

}

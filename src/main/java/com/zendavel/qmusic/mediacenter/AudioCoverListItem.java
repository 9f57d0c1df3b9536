/*
 * A relative-layout row that shows an audio name and holds that row's data map. The name text view
 * is looked up on the first setAudioName call, once the layout's children exist, and getServerData
 * returns the map stored by setAudioData.
 */
package com.zendavel.qmusic.mediacenter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qmusic.R;

import java.util.HashMap;

public class AudioCoverListItem extends RelativeLayout {

	private TextView textViewAudioName;
	private HashMap<String, Object> mAudioData;

	public AudioCoverListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
	}

	public AudioCoverListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AudioCoverListItem(Context context) {
		super(context);
	}

	private void init() {
		textViewAudioName = (TextView)findViewById(R.id.textview_audioName);
	}

	public void setAudioName(String audioName) {
		if (null == textViewAudioName) {
			init();
		}
		textViewAudioName.setText(audioName);
	}

	public void setAudioData(HashMap<String, Object> audioData) {
		mAudioData = audioData;
	}

	public HashMap<String, Object> getServerData() {
		return mAudioData;
	}

}

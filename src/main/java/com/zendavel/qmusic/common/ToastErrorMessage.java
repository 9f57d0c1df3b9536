/*
 * Shows a centered custom toast with white text for a string resource, logging and swallowing any
 * failure so callers never see an exception.
 */
package com.zendavel.qmusic.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;

public class ToastErrorMessage {
    
	static public void makeText(Context ct, int errorMessage, int length){
        try {
                View errorSelection = LayoutInflater.from(ct).inflate(R.layout.my_toast, null);
                TextView error_message = (TextView) errorSelection.findViewById(R.id.toast_message);
                error_message.setText(errorMessage);
                error_message.setTextColor(Color.rgb(255, 255, 255));
                Toast toast_error_selection = new Toast(ct);
                // Gravity CENTER with a y offset of 60 pixels places the toast slightly below the
                // screen center; length goes straight to setDuration, typically Toast.LENGTH_SHORT
                // or LENGTH_LONG.
                toast_error_selection.setGravity(Gravity.CENTER, 0, 60);
                toast_error_selection.setDuration(length);
                toast_error_selection.setView(errorSelection);
                toast_error_selection.show();    
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }
}

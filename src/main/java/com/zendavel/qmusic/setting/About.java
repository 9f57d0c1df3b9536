/*
 * Shows an about screen assembled from string resources and the installed version name, and offers
 * a button that opens an email chooser prefilled with a report subject and with the app version,
 * device maker and model, and Android release. onCreate sets up the title bar, the title text, the
 * about text and the report button. The title bar's left button finishes the activity, and onKeyUp
 * sends the back key through that same button. If the package lookup fails in either place, the
 * error is only logged.
 */
package com.zendavel.qmusic.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zendavel.tutkcontroller.VlinkController;
import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.uicomponent.TitleBar;

import java.text.SimpleDateFormat;
import java.util.Date;

public class About extends Activity{

    private TitleBar titlebar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        titlebar = (TitleBar) this.findViewById(R.id.include_title_bar);
        titlebar.setTitleIMG(R.drawable.navi_logo);
        titlebar.setLeftBtnVisibility(View.VISIBLE);
        titlebar.setLeftBtnImg(this, R.drawable.navi_ico_back);
        titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener());
        titlebar.setRightBtnVisibility(View.INVISIBLE);

        TextView textViewContextTitle = (TextView)findViewById(R.id.textview_content_title);
        String strContextTitle = getString(R.string.str_content_title);
        // The suffixes are appended in a fixed order: with both flags on, a title "X" becomes
        // "X_Internal.debug"; with neither, it stays "X".
        strContextTitle += (VlinkController.useAlphaSite() ? "_Internal" : "") + (DebugLog.getEnable() ? ".debug" : "");
        textViewContextTitle.setText(strContextTitle);

        // This starts empty so that a failed package lookup leaves "" to format into the version
        // string rather than null.
        String versionName = "";
        try{
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e){
            DebugLog.log(e);
        }
        // The version line and the date line come first, then each entry of the about array is
        // appended in order with no separator; an empty array leaves only the two version lines.
        String content_about_qmusic = getResources().getString(R.string.str_version_name, versionName) + getResources().getString(R.string.str_version_date);
        String[] array_content_about_qmusic = getResources().getStringArray(R.array.str_content_about_app);
        for (String temp : array_content_about_qmusic){
            content_about_qmusic += temp;
        }

        TextView textview_content_article = (TextView)findViewById(R.id.textview_content_article);
        textview_content_article.setText(content_about_qmusic);
        
        findViewById(R.id.sendReportButton).setOnClickListener(sendReportEvent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	// Clicking the left title bar button runs its finish listener, so hardware back
            	// and the on-screen back close the screen the same way; returning true stops the
            	// default back handling, and other keys fall through to super.
            	titlebar.getLeftBtn().performClick();
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    class TitlebarLeftBtnOnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v){
        	About.this.finish();
        }
    }
       
    
    /**
     * If getPackageInfo throws, nothing is sent; the exception is only logged.
     */
    private View.OnClickListener sendReportEvent = new View.OnClickListener() {
		public void onClick(View v) {
			PackageInfo pInfo;
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				DebugLog.log("Status: Send Email");
				Intent sendEmailIntent = new Intent(android.content.Intent.ACTION_SEND); 
				// The pattern includes the brackets, so the subject ends in a bracketed timestamp
				// to the second in the device's local time zone.
				SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss]");
				String stringDateFormat = dateFormat.format(new Date());
				String subject = "Qmusic issue report " + stringDateFormat;
				String contents = "[Qmusic Version: " + pInfo.versionName +"]\n";
				contents += "[Device Information: " + Build.MANUFACTURER + " " + Build.MODEL + "]\n";
				contents += "[Android version: " + Build.VERSION.RELEASE + "]\n";
				sendEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject); 
				sendEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, contents); 
				String[] emailTo = {"report@mail.example"};
				sendEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailTo);
				// The message/rfc822 type limits the chooser to apps that handle email messages,
				// and the null title leaves the chooser without a title of its own.
				sendEmailIntent.setType("message/rfc822"); 
				About.this.startActivity(Intent.createChooser(sendEmailIntent, null));
			} catch (PackageManager.NameNotFoundException e) {
				DebugLog.log(e);
			}
			

		}
	};
}

/*
 * Lets the user pick where downloads are stored: either a fixed folder under the storage path
 * passed in the "FOLDER" extra, or another location chosen in SdCardManagerActivity. onCreate must
 * read that extra and derive the default path before initUIContent, which shows both. The default
 * button saves the path under "download_folder_path" in the "qmusic_preferences" preferences,
 * creates the folder, and closes. The other button opens SdCardManagerActivity in mode 5 with the
 * same path and closes. The back key reopens SdCardManagerActivity in mode 6, while the title bar
 * back button only finishes.
 */
package com.zendavel.qmusic.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.uicomponent.TitleBar;
import com.zendavel.qmusic.filemanager.SdCardManagerActivity;

import java.io.File;
import java.util.regex.Pattern;

public class ChooseDownloadFolderPathActivity extends Activity
{
	private String mSdCardPath = "";
	private String mDefaultExternalStoragePath = "";
	private Button mBtnDefaultPath;
	private Button mBtnOtherPath;
	private TextView mTextViewDefaultPathDescriptor;
	
	public TitleBar mTitlebar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_change_download_folder_path_mode);

		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras; if "FOLDER" is absent, mSdCardPath becomes null
		// and the concatenation below begins with the text "null".
		mSdCardPath = bundle.getString("FOLDER");
		// For example, a FOLDER of "/storage/sdcard1" and a package name p give
		// "/storage/sdcard1/Android/data/p/localfolder".
		mDefaultExternalStoragePath = mSdCardPath + "/" + "Android/data/" + this.getPackageName() + "/" + "localfolder";
		
		initTitlebar();
		initUIContent();
	}

	@Override
	public void onBackPressed()
	{
		Intent intent = new Intent();
		intent.setClass(this, SdCardManagerActivity.class);
		// This MODE value differs from the 5 sent by the other-path button; the SD card manager
		// opens first, then super.onBackPressed finishes this activity.
		intent.putExtra("MODE", 6);
		startActivity(intent);
		super.onBackPressed();

	}
	
	private void initTitlebar()
	{
		mTitlebar = (TitleBar)this.findViewById(R.id.include_title_bar);
		mTitlebar.setTitle(this.getResources().getString(R.string.select_Folder));
		mTitlebar.setLeftBtnVisibility(View.VISIBLE);
		mTitlebar.setLeftBtnImg(this, R.drawable.navi_ico_back);
		mTitlebar.setLeftBtnOnClickListener(backOnClickListener);
		mTitlebar.setRightBtnVisibility(View.INVISIBLE);
		// The right button is hidden and given a null listener, so setting its image here has no
		// visible effect.
		mTitlebar.setRightBtnImg(this, R.drawable.navi_ico_edit);
		mTitlebar.setRightBtnOnClickListener(null);
	}

	private OnClickListener backOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			ChooseDownloadFolderPathActivity.this.finish();
		}
	};
	
	private void initUIContent()
	{
		mBtnDefaultPath = (Button)findViewById(R.id.button_DownloadFolderDefaultPath);
		mBtnDefaultPath.setOnClickListener(defaultPathOnClickListener);
		
		// The card number fills the format argument; "/storage/sdcard1" yields "1", as traced in
		// getSdcardNumber.
		String btnTextDescriptor = String.format(getString(R.string.sdcard_default_path), getSdcardNumber(mSdCardPath));
		mBtnDefaultPath.setText(btnTextDescriptor);
		
		mBtnOtherPath = (Button)findViewById(R.id.button_DownloadFolderOtherPath);
		mBtnOtherPath.setOnClickListener(otherPathOnClickListener);
		
		mTextViewDefaultPathDescriptor = (TextView)findViewById(R.id.textView_DefaultPathDescriptor);
		String defaultPathDescriptor = getString(R.string.default_path) + ": " + mDefaultExternalStoragePath;
		mTextViewDefaultPathDescriptor.setText(defaultPathDescriptor);
	}


	private OnClickListener defaultPathOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String downloadFolder = mDefaultExternalStoragePath;
			
			// save the path
			SharedPreferences settings = getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("download_folder_path", downloadFolder);
			// commit writes synchronously, so the new path is stored before the folder is created
			// and the screen closes.
			editor.commit();
			
            if(downloadFolder != null)
            {
                // create download folder
                File file = new File(downloadFolder);
                // mkdirs also makes any missing parent folders; the result
                // is not checked.
                file.mkdirs();
            }
			
			finish();
		}
	};

	private OnClickListener otherPathOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent();
			intent.setClass(ChooseDownloadFolderPathActivity.this, SdCardManagerActivity.class);
			int mode = 5;
			intent.putExtra("MODE", mode);
			intent.putExtra("FOLDER", mSdCardPath);
			startActivity(intent);
			// finish closes this chooser, so it does not remain under the manager's screen.
			finish();

		}
	};

	// Returns the first run of digits found in a path segment, or "1" if none
	private String getSdcardNumber(String folderPath)
	{
		// This is the result when the path is null or empty, or when no segment contains a digit.
		String sdcardNumber = "1";

		if (folderPath != null && !folderPath.equals(""))
		{
			final String PATH_SPLIT_STRING = "/";
			// A leading "/" produces an empty first segment, which has no digits and is passed
			// over.
			String[] splitedFolderPath = folderPath.split(PATH_SPLIT_STRING);

			if (splitedFolderPath != null && splitedFolderPath.length > 0)
			{
				Pattern p;

				for (int i = 0; i < splitedFolderPath.length; i++)
				{
					p = Pattern.compile("[^0-9]");
					// Every non-digit is removed, so all the digits of a segment are joined, for
					// example "sd1a2" gives "12". The first segment with any digit decides the
					// result, so "/storage/emulated/0" gives "0".
					String digits = p.matcher(splitedFolderPath[i]).replaceAll("").trim();

					if (digits != null && !digits.equals(""))
					{
						sdcardNumber = digits;
						break;
					}
				}
			}
		}

		return sdcardNumber;

	}
}

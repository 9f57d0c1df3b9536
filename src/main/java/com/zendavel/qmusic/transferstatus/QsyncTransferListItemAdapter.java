/*
 * Backs a transfer-status list of Qsync upload tasks: getView draws each entry as an
 * incomplete-tasks header, a completed-tasks header or a task row, chosen by the task's list type.
 * Rows come from enqueue, and the refresh handler later replaces them with the service's upload
 * list. startUpdateProgress registers two TransferStatusUtil listeners whose callbacks post to
 * mNotifyDataSetChangedHandler, which swaps the list if one is attached and redraws;
 * stopUpdateProgress unregisters them. Row buttons reach QsyncService through per-row action
 * listeners, some of which first show a confirmation dialog. Icons and thumbnails load through the
 * shared universal image loader.
 */
package com.zendavel.qmusic.transferstatus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.zendavel.qmusic.R;
import com.qnapcomm.base.ui.widget.dialog.QBU_DialogManager;
import com.qnapcomm.common.library.datastruct.QCL_FileListDefineValue;
import com.qnapcomm.common.library.definevalue.QCL_FileTransferPolicy;
import com.qnapcomm.debugtools.DebugLog;

import java.io.IOException;
import java.util.ArrayList;

import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class QsyncTransferListItemAdapter extends BaseAdapter {
	public final static int MODE_UPLOAD							= 1;
	public final static int MODE_DOWNLOAD						= 2;

	/**
	 * Sent as the what of an empty message; the handler ignores what, and because obj is null it
	 * only redraws with the current list.
	 */
	private final static int MSG_REFRESH_ITEM					= -1;

	public int mMode											= MODE_UPLOAD;
	/**
	 * Rows in display order. enqueue creates it on first use and appends to it, while the refresh
	 * handler replaces it wholesale. It stays null after the one-argument constructor until a list
	 * arrives.
	 */
	private ArrayList<QsyncUploadTask> mTaskList				= null;
	private Context mContext; 
	private LayoutInflater mInflater;
	/**
	 * Static, so every adapter instance shares the loader most recently assigned by a constructor.
	 */
	static ImageLoader mImageLoader;

	public Handler mHandler 									= new Handler();
	private boolean mStopUpdateProgress							= false;

	private MimeTypes mMimeTypes;


	/**
	 * Per-instance icon cache filled by the constructor and handed out by iconfilter.
	 */
	private volatile Drawable mDocDrawable;
	private volatile Drawable mXlsDrawable;
	private volatile Drawable mHtmlDrawable;
	private volatile Drawable mPdfDrawable;
	private volatile Drawable mPptDrawable;
	private volatile Drawable mTxtDrawable;
	private volatile Drawable mPhotoDrawable;
	private volatile Drawable mAudioDrawable;
	private volatile Drawable mVideoDrawable;
	private volatile Drawable mSubtitleDrawable;
	private volatile Drawable mUndefinedDrawable;	
	private volatile Drawable mPicDrawable;

	private int mStatus;

	private QsyncService mQsyncService = null;

	/**
	 * Only non-image rows use it, as the pre-processor for loading the local file itself.
	 */
	private ThumbnailProcessor mThumbnailProcessor = new ThumbnailProcessor();

	// Overlays the video icon on top of the loaded bitmap
	public final class ThumbnailProcessor implements BitmapProcessor {
		@Override
		public Bitmap process(Bitmap bitmap) {
			Bitmap b1 = bitmap;
			// The icon is decoded again on every call, and TransferStatusUtil combines the two
			// bitmaps.
			Bitmap b2 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.video_icon);
			return TransferStatusUtil.bitmapOverlay(b1, b2);
		}
	}	

	/**
	 * Caches the file-type icons and fetches the shared image loader only when context is
	 * non-null, then parses the MIME-type table. No task list is created here.
	 */
	public QsyncTransferListItemAdapter(Context context){
		mContext = context;
		mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(context != null){
			mDocDrawable = context.getResources().getDrawable(R.drawable.qbu_ic_filetype_doc);
			mXlsDrawable = context.getResources().getDrawable(R.drawable.qbu_ic_filetype_excel);
			mHtmlDrawable = context.getResources().getDrawable(R.drawable.qbu_ic_filetype_html);
			mPdfDrawable = context.getResources().getDrawable(R.drawable.qbu_ic_filetype_pdf);
			mPptDrawable = context.getResources().getDrawable(R.drawable.qbu_ic_filetype_ppt);
			mTxtDrawable = context.getResources().getDrawable(R.drawable.qbu_ic_filetype_text);
			mPhotoDrawable = context.getResources().getDrawable(R.drawable.qbu_ic_filetype_image);
			mAudioDrawable = context.getResources().getDrawable(R.drawable.qbu_ic_filetype_audio);
			mVideoDrawable = context.getResources().getDrawable(R.drawable.qbu_ic_filetype_video);
			mSubtitleDrawable = context.getResources().getDrawable(R.drawable.ico_file_subtitle);
			mUndefinedDrawable = context.getResources().getDrawable(R.drawable.qbu_ic_filetype_unknow);
			mImageLoader = TransferStatusUtil.getImageLoaderInstance(context);
		}
		getMimeTypes();
	}

	/**
	 * Stores the mode, then appends itemList, dropping any null entries.
	 */
	public QsyncTransferListItemAdapter (Context context, ArrayList<QsyncUploadTask> itemList, int mode) {
		this(context);
		mMode = mode;
		enqueue(itemList);
	}
	/**
	 * Exact, case-sensitive matches for office, HTML, PDF and text extensions are tried first,
	 * then the photo, audio, video and subtitle maps in that order, so "docx" gives the Word icon
	 * while "DOCX" falls through to the maps. A null argument throws from equals.
	 */
	public Drawable iconfilter(String Extenstion) {
		if (Extenstion.equals("doc") || Extenstion.equals("docx")) {
			return mDocDrawable;
		} else if (Extenstion.equals("xls") || Extenstion.equals("xlsx")) {
			return mXlsDrawable;
		} else if (Extenstion.equals("htm") || Extenstion.equals("html")) {
			return mHtmlDrawable;
		} else if (Extenstion.equals("pdf")) {
			return mPdfDrawable;
		} else if (Extenstion.equals("ppt") || Extenstion.equals("pptx")) {
			return mPptDrawable;
		} else if (Extenstion.equals("txt")) {
			return mTxtDrawable;
		} else if (QCL_FileListDefineValue.PHOTO_TYPE_LIST.get(Extenstion) != null) {
			return mPhotoDrawable;
		} else if (QCL_FileListDefineValue.AUDIO_TYPE_LIST.get(Extenstion) != null) {
			return mAudioDrawable;
		} else if (QCL_FileListDefineValue.VIDEO_TYPE_LIST.get(Extenstion) != null) {
			return mVideoDrawable;
		} else if (QCL_FileListDefineValue.SUBTITLE_TYPE_LIST.get(Extenstion) != null) {
			return mSubtitleDrawable;
		} else {
			return mUndefinedDrawable;
		}
	}
	/**
	 * Same decision order as iconfilter, but returns resource IDs because DisplayImageOptions
	 * takes IDs. Keep both methods in step when adding a type.
	 */
	public int iconFilterResourceId(String Extenstion) {
		if (Extenstion.equals("doc") || Extenstion.equals("docx")) {
			return R.drawable.qbu_ic_filetype_doc;
		} else if (Extenstion.equals("xls") || Extenstion.equals("xlsx")) {
			return R.drawable.qbu_ic_filetype_excel;
		} else if (Extenstion.equals("htm") || Extenstion.equals("html")) {
			return R.drawable.qbu_ic_filetype_html;
		} else if (Extenstion.equals("pdf")) {
			return R.drawable.qbu_ic_filetype_pdf;
		} else if (Extenstion.equals("ppt") || Extenstion.equals("pptx")) {
			return R.drawable.qbu_ic_filetype_ppt;
		} else if (Extenstion.equals("txt")) {
			return R.drawable.qbu_ic_filetype_text;
		} else if (QCL_FileListDefineValue.PHOTO_TYPE_LIST.get(Extenstion) != null) {
			return R.drawable.qbu_ic_filetype_image;
		} else if (QCL_FileListDefineValue.AUDIO_TYPE_LIST.get(Extenstion) != null) {
			return R.drawable.qbu_ic_filetype_audio;
		} else if (QCL_FileListDefineValue.VIDEO_TYPE_LIST.get(Extenstion) != null) {
			return R.drawable.qbu_ic_filetype_video;
		} else if (QCL_FileListDefineValue.SUBTITLE_TYPE_LIST.get(Extenstion) != null) {
			return R.drawable.ico_file_subtitle;
		} else {
			return R.drawable.qbu_ic_filetype_unknow;
		}
	}
	/**
	 * After this, upload and transfer callbacks keep posting refreshes until stopUpdateProgress
	 * removes the same two listener objects.
	 */
	public void startUpdateProgress() {
		TransferStatusUtil.setOnAutoPhotoUploadListener(mOnAutoPhotoUploadListener, true);
		TransferStatusUtil.setOnAutoPhotoUploadTransferListener(mOnAutoPhotoUploadTransferListener, true);
	}

	public void stopUpdateProgress() {
		TransferStatusUtil.setOnAutoPhotoUploadListener(mOnAutoPhotoUploadListener, false);
		TransferStatusUtil.setOnAutoPhotoUploadTransferListener(mOnAutoPhotoUploadTransferListener, false);
	}

	/**
	 * Appends rather than replaces, so passing the same list twice shows every row twice.
	 */
	public void setViewList(ArrayList<QsyncUploadTask> itemList) {
		enqueue(itemList);
	}

	/**
	 * Returns the live list that backs the adapter, not a copy.
	 */
	public ArrayList<QsyncUploadTask> getList() {
		return mTaskList;
	}

	@Override
	public int getCount() {
		return mTaskList.size();
	}

	@Override
	public Object getItem(int position) {
		return mTaskList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as IDs, so an ID names a different task after the list is swapped.
		return position;
	}

	/**
	 * Reads the task from the row's data when the button is pressed, so a recycled row acts on the
	 * task it currently shows.
	 */
	private class RemoveItemActionNotifyListener implements QsyncTransferItemActionNotifyListener {
		@Override
		public void actionExecuted (int command, int position, QsyncTransferListItem item) {
			QsyncUploadTask task = (QsyncUploadTask)item.getData();
			QsyncService.removeTask(task);
		}
	}
	private class StopItemActionNotifyListener implements QsyncTransferItemActionNotifyListener{
		@Override
		public void actionExecuted (int command, int position, QsyncTransferListItem item) {
			QsyncUploadTask task = (QsyncUploadTask)item.getData();
			QsyncService.stopTask(task);
		}		

	}

	/**
	 * Status 7 and status 6 ask for confirmation before restarting, and status 12 shows a
	 * certificate warning; any other status restarts at once. Cancelling either of the first two
	 * dialogs leaves the task untouched.
	 */
	private class PlayItemActionNotifyListener implements QsyncTransferItemActionNotifyListener{
		@Override
		public void actionExecuted (int command, final int position, QsyncTransferListItem item) {
			QsyncUploadTask task = (QsyncUploadTask)item.getData();
			if(task != null){
				// paused because of the Wi-Fi only policy
				if(task.getStatus() == 7){
					AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
					dialog.setTitle(R.string.app_name);
					dialog.setMessage(R.string.str_dialog_message_use_3G);

					dialog.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick (DialogInterface dialog, int which) {
							try {
								// Both flags are set before startTask so the restarted task
								// already carries the mobile-data permission.
								task.setNetworkPolicy(0);
								task.setForce3GTransfer(true);
								QsyncService.startTask(task);
							} catch (Exception e) {
								DebugLog.log(e);
							}
						}
					});
					dialog.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick (DialogInterface dialog, int which) {
						}
					});
					dialog.show();
				}
				// skipped
				else if(task.getStatus() == 6){
					AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
					dialog.setTitle(R.string.app_name);
					dialog.setMessage(R.string.str_dialog_message_overwrite_existing_file);

					dialog.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick (DialogInterface dialog, int which) {
							try {
								// Switching the overwrite rule before restarting lets the task
								// replace the file that made it skip.
								task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
								QsyncService.startTask(task);
							} catch (Exception e) {
								DebugLog.log(e);
							}
						}
					});
					dialog.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick (DialogInterface dialog, int which) {
						}
					});
					dialog.show();
				// SSL certificate failure
				}else if(task.getStatus() == 12){
					// The warning text has a placeholder that is filled with the app name.
					String warningMessage = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure),  mContext.getResources().getString(R.string.app_name));
					QBU_DialogManager.showMessageDialog2(mContext, mContext.getResources().getString(R.string.app_name), warningMessage, false, "", null, mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
						@Override
						public void onClick (DialogInterface dialog, int which) {
							if(task != null){
								task.setSSLCertificatePass(true);
							}
							QsyncService.startTask(task);
						}
					}, mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
						@Override
						public void onClick (DialogInterface dialog, int which) {
							// Cancel also restarts the task, but without marking the certificate
							// as passed.
							QsyncService.startTask(task);
						}
					}  );
				}
				else{
					QsyncService.startTask(task);
				}
			}
		}		

	}

	/**
	 * Mirrors the play listener for statuses 7 and 6, but has no certificate branch, so a
	 * status-12 task restarts directly.
	 */
	private class RetryItemActionNotifyListener implements QsyncTransferItemActionNotifyListener{
		@Override
		public void actionExecuted (int command, final int position, QsyncTransferListItem item) {
			QsyncUploadTask task = (QsyncUploadTask)item.getData();
			if(task != null){
				// paused because of the Wi-Fi only policy
				if(task.getStatus() == 7){
					AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
					dialog.setTitle(R.string.app_name);
					dialog.setMessage(R.string.str_dialog_message_use_3G);

					dialog.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick (DialogInterface dialog, int which) {
							try {
								task.setNetworkPolicy(0);
								task.setForce3GTransfer(true);
								QsyncService.startTask(task);
							} catch (Exception e) {
								DebugLog.log(e);
							}
						}
					});
					dialog.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick (DialogInterface dialog, int which) {
						}
					});
					dialog.show();
				}
				// skipped
				else if(task.getStatus() == 6){
					AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
					dialog.setTitle(R.string.app_name);
					dialog.setMessage(R.string.str_dialog_message_overwrite_existing_file);

					dialog.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick (DialogInterface dialog, int which) {
							try {
								task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
								QsyncService.startTask(task);
							} catch (Exception e) {
								DebugLog.log(e);
							}
						}
					});
					dialog.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick (DialogInterface dialog, int which) {
						}
					});
					dialog.show();
				}
				else{
					QsyncService.startTask(task);
				}
			}
		}		

	}


	/**
	 * List type 1 gives the incomplete header, 0 a task row and 2 the completed header. Any other
	 * type, or a null entry, returns convertView unchanged.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		QsyncUploadTask data = mTaskList.get(position);
		if ( data!=null ) {
			switch (data.getListType()) {
				case 1: // incomplete tasks header
					view = showIncompleteTaskHeader (position, convertView, data);
					break;
				case 0: // task row
					view = showTask (position, convertView, data);
					break;
				case 2: // completed tasks header
					view = showCompletedTaskHeader (position, convertView, data);
					break;
			}
		}
		return view;
	}

	public void setTransferItemActionNotifyListener (QsyncTransferItemActionNotifyListener actionNotifyListner) {

	}

	private int reversePosition (int position) {
		if (mTaskList==null || mTaskList.size()<=0 || position>=mTaskList.size()) {
			return 0;
		} else {
			return mTaskList.size()-1 - position;
		}
	}

	/**
	 * Creates the backing list on first call and appends non-null entries in order without
	 * clearing. For example, appending [a, null, b] adds two rows.
	 */
	private void enqueue (ArrayList<QsyncUploadTask> itemList) {
		if (mTaskList==null) {
			mTaskList = new ArrayList<QsyncUploadTask> ();
		}
		if (itemList != null) {
			QsyncUploadTask item;
			for (int i=0; i<itemList.size(); i++) {
				item = itemList.get(i);
				if (item!=null) {
					mTaskList.add (item);
				}
			}
		}
	}

	/**
	 * Parses R.xml.mimetypes into mMimeTypes. A parse or read error is logged and rethrown
	 * unchecked, so the constructor fails with it.
	 */
	private void getMimeTypes() {


		MimeTypeParser mtp = new MimeTypeParser();

		XmlResourceParser in = mContext.getResources().getXml(R.xml.mimetypes);
		try {
			mMimeTypes = mtp.fromXmlResource(in);
		} catch (XmlPullParserException e) {
			Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
			throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
		} catch (IOException e) {
			Log.e("", "PreselectedChannelsActivity: IOException", e);
			throw new RuntimeException("PreselectedChannelsActivity: IOException");
		}
	}

	/**
	 * Inflated fresh on every call, never reused. Tag 1 stops showTask from recycling it as a task
	 * row.
	 */
	private View showIncompleteTaskHeader (int position, View convertView, QsyncUploadTask data) {
		View view = mInflater.inflate(R.layout.element_listview_item_incomplete_summary_header, null, false);
		view.setTag(Integer.valueOf(1));

		TextView text = (TextView)view.findViewById(R.id.textView_IncompleteSummary);

		if (text != null) {
			String prefix = mContext.getString(R.string.str_incomplete_tasks) + mContext.getString(R.string.comma) + " ";
			// Renders as the label, the comma string, a space, then the current incomplete count
			// taken from TransferStatusUtil rather than from this list.
			text.setText(prefix + TransferStatusUtil.getAutoPhotoUploadIncompleteCount());
		}
		
		return view;
	}

	private View showCompletedTaskHeader (int position, View convertView, QsyncUploadTask data) {
		// Tag 2 marks this as a completed header so showTask will not reuse it.
		View view = mInflater.inflate(R.layout.element_listview_item_completed_summary_header, null, false);
		view.setTag(Integer.valueOf(2));

		TextView text = (TextView)view.findViewById(R.id.textView_CompletedSummary);

		if (text != null) {
			String prefix = mContext.getString(R.string.str_completed_tasks) + mContext.getString(R.string.comma) + " ";
			text.setText(prefix + TransferStatusUtil.getAutoPhotoUploadCompletedCount());
		}
		
		return view;
	}

	/**
	 * Reuses convertView only when its tag is 0, fills in the task's text, progress and sizes,
	 * attaches fresh action listeners, maps the status to a label and visual state, and finally
	 * starts the thumbnail load.
	 */
	private QsyncTransferListItem showTask (int position, View convertView, QsyncUploadTask data) {
		QsyncTransferListItem listItem = null;
		if (convertView == null ) {
			listItem = (QsyncTransferListItem)mInflater.inflate(R.layout.element_transfer_qsync_list_item, null, false);
		} else {
			// Every view this adapter builds carries an Integer tag of 0, 1 or 2, so the unboxing
			// holds for recycled views.
			int mode = (Integer)convertView.getTag();
			// reuse the view only if it is a task row
			if ( mode== 0 ) {
				listItem = (QsyncTransferListItem)convertView;
			} else {
				listItem = (QsyncTransferListItem)mInflater.inflate(R.layout.element_transfer_qsync_list_item, null, false);
			}
		}

		// Resetting the tag to 0 marks the view as a reusable task row for later binds.
		listItem.setTag(Integer.valueOf(0));
		listItem.setData(data, position, mStatus);

		listItem.setTextTargetPath(data.getDisplayRemoteFolderPath());

		listItem.setFileName(data.getLocalFileName());
		listItem.setNasName(data.getServer().getName());
		listItem.setProgress(data.getProgress());
		listItem.setTextStartTime(data.getInsertTime());

		// New listener objects are created on every bind. Each one reads the task from the row at
		// click time.
		listItem.setTransferItemRemoveActionNotifyListener(new RemoveItemActionNotifyListener());
		listItem.setTransferItemPauseActionNotifyListener(new StopItemActionNotifyListener());
		listItem.setTransferItemPlayActionNotifyListener(new PlayItemActionNotifyListener());
		listItem.setTransferItemRetryActionNotifyListener(new RetryItemActionNotifyListener());

		// Maps status codes to a label and row state, and unlisted codes fall back to waiting. For
		// example, 10 shows uploading with the transferring state, while 12 and 9 share the failed
		// state but show different text.
		switch (data.getStatus()) {
			case 0:
				listItem.setTextStatus(R.string.wating);
				listItem.showWaitingStatus();
				break;
			case 10:
				listItem.setTextStatus(R.string.uploading);
				listItem.showTransferringStatus();
				break;
			case 2:
				listItem.setTextStatus(R.string.uploaded);
				listItem.showTransferSuccessStatus();
				break;
			case 3:
				listItem.setTextStatus(R.string.str_upload_failed_waiting_for_retry);
				listItem.showTransferFailedStatus();
				break;
			case 12:
				listItem.setTextStatus(R.string.str_failed_sslcertificate_failure);
				listItem.showTransferFailedStatus();
				break;
			case 7:
				listItem.setTextStatus(R.string.str_paused_wifi_only);
				listItem.showTransferFailedWifiOnlyStatus();
				break;
			case 9:
				listItem.setTextStatus(R.string.str_failed_authentication_failure);
				listItem.showTransferFailedStatus();
				break;
			case 6:
				listItem.setTextStatus(R.string.str_upload_skipped);
				listItem.showTransferSkippedStatus();
				break;
			case 5:
				listItem.setTextStatus(R.string.str_stopped);
				listItem.showTransferStoppedStatus();
				break;
			default:
				listItem.setTextStatus(R.string.wating);
				listItem.showWaitingStatus();
				break;
		}
		listItem.setTextTransferedSize(data.getTransferedFileLengthInBytes());
		listItem.setTextTotalSize(data.getLocalFileSizeInBytes());
		listItem.setAverageSpeed(data.getAverageSpeed());

		// Takes the text after the last dot. With no dot, lastIndexOf gives -1 and the whole name
		// is used. For example, "IMG_01.JPG" gives "JPG", which is lowercased to "jpg" before each
		// icon lookup.
		String ExtenstionType = data.getLocalFileName().substring(data.getLocalFileName().lastIndexOf(".") + 1);
		if(TransferStatusUtil.isImage( data.getLocalFileName())){
			// Images load their MediaStore thumbnail. The type icon is shown while loading, for an
			// empty URI and on failure, and results are cached in memory only, as RGB_565.
			String thumbnailPath = TransferStatusUtil.getMediaStoreThumbnailContentUriPath( mContext, data.getLocalFileName());
			DebugLog.log("thumbnailPath: "+thumbnailPath);
			DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
				.showStubImage(iconFilterResourceId(ExtenstionType.toLowerCase()))          // resource or drawable
				.showImageForEmptyUri(iconFilterResourceId(ExtenstionType.toLowerCase())) // resource or drawable
				.showImageOnFail(iconFilterResourceId(ExtenstionType.toLowerCase())) // resource or drawable
				.cacheInMemory(true)
				.cacheOnDisc(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
			mImageLoader.displayImage(thumbnailPath, listItem.getItemImageView(), displayImageOptions );
		}else{
			DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
				.showStubImage(iconFilterResourceId(ExtenstionType.toLowerCase()))          // resource or drawable
				.showImageForEmptyUri(iconFilterResourceId(ExtenstionType.toLowerCase())) // resource or drawable
				.showImageOnFail(iconFilterResourceId(ExtenstionType.toLowerCase())) // resource or drawable
				.cacheInMemory(true)
				.cacheOnDisc(false)
				.preProcessor(mThumbnailProcessor)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
			// Other files are decoded from the local path, and the pre-processor overlays the
			// video icon on the result. If decoding fails, the type icon is shown.
			mImageLoader.displayImage("file://"+data.getLocalFileName(), listItem.getItemImageView(), displayImageOptions );
		}

		return listItem;
	}

	/**
	 * Handler() binds to the looper of the thread that builds the adapter, so listener callbacks
	 * reach the list and notifyDataSetChanged on that thread. A message carrying a list replaces
	 * mTaskList before the redraw.
	 */
	private Handler mNotifyDataSetChangedHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.obj != null) {
				mTaskList = (ArrayList<QsyncUploadTask>) msg.obj; 
			}
			QsyncTransferListItemAdapter.this.notifyDataSetChanged();
		}
	};
	
	private OnAutoPhotoUploadListener mOnAutoPhotoUploadListener = new OnAutoPhotoUploadListener() {
		@Override
		public void onAutoPhotoUpload(int allUploadCount, int successCount, int remainingCount) {
			// Fetches the service's current upload list and posts it for the swap. Nothing is sent
			// if the list is null.
			ArrayList<QsyncUploadTask> taskList = QsyncService.getUploadList();
			Message msg = Message.obtain();
			if ((msg!=null)&&(taskList!=null)) {
				msg.obj = taskList;
				mNotifyDataSetChangedHandler.sendMessage(msg);
			}

		}
	};
	
	private OnAutoPhotoUploadTransferListener mOnAutoPhotoUploadTransferListener = new OnAutoPhotoUploadTransferListener() {
		
		@Override
		public void onAutoPhotoUploadTransfer(int remainingCount, float averageSpeed) {
			// Progress ticks only trigger a redraw of the list already held.
			mNotifyDataSetChangedHandler.sendEmptyMessage(MSG_REFRESH_ITEM);
		}
	};

}

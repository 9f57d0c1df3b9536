/*
 * Shows a summary panel for background downloads, with the incomplete count and the transfer rate,
 * and opens DownloadCenterActivity when the panel is tapped. On resume it starts the download
 * service if none exists, then after 500 ms registers a transfer listener and refreshes the panel;
 * after that each transfer event schedules a delayed refresh through the same Handler. On pause it
 * unregisters the listener and removes pending messages, so no refresh runs while the screen is
 * hidden.
 */
package com.zendavel.qmusic.transferstatus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.qnapcomm.base.wrapper.utility.QBW_NetworkUtil;
import com.qnapcomm.debugtools.DebugLog;

public class TransferStatusActivity extends BaseActionBarActivity {
	/**
	 * Never changed in this class, so the download info view is shown whenever the summary panel
	 * exists.
	 */
	private boolean mTurnOnDownloadInfo = true;

	private DownloadService mDownloadService = null;

	private TextView mTextViewTransferRate_Download;

	private TextView mTextViewIncompleteCount_Download;

	private View mViewDownloadInfo;

	private View mRelativeLayoutSummaryInfo_Download;

	private DownloadManager mDownloadManger = null;

	@Override
	protected boolean initMainFrameControl(Bundle mSavedInstanceState) {
		super.initMainFrameControl(mSavedInstanceState);

		init();

		setActionBarDisplayHomeAsUpEnabled(true);
		if (null != mActionBar) {
			mActionBar.setTitle(R.string.qbu_background_task);
		}

		// startProcessSummaryInfo and refreshDownloadStatus reach the download service through
		// this manager.
		mDownloadManger = DownloadManager.initialize(mActivity, mSelServer);

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		startProcessSummaryInfo(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		QBW_NetworkUtil.updateNetworkInfo(mContext);
		startProcessSummaryInfo(true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hides the media route item if the inherited menu contains one.
		MenuItem item = menu.findItem(R.id.media_route_menu_item);
		if (item != null)
			item.setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected int getIdMainContentLayout() {
		return R.layout.activity_transfer_status;
	}

	@Override
	protected boolean processBackPressed() {
		return false;
	}

	@Override
	protected void showChromecastDeviceName(boolean forceInvisible) {
	}

	/**
	 * Views and the click handler are set up only when the summary panel is found, and any lookup
	 * error is logged instead of being thrown.
	 */
	private void init() {
		try {
			mRelativeLayoutSummaryInfo_Download = (View) findViewById(R.id.include_summary_info_download);

			if (mRelativeLayoutSummaryInfo_Download != null) {
				mTextViewIncompleteCount_Download = (TextView) mRelativeLayoutSummaryInfo_Download.findViewById(R.id.textView_IncompleteCount);

				mTextViewTransferRate_Download = (TextView) mRelativeLayoutSummaryInfo_Download.findViewById(R.id.textView_TransferRate);
				if (mTextViewTransferRate_Download != null) {
					mTextViewTransferRate_Download.setText("0KB/s");
				}

				mRelativeLayoutSummaryInfo_Download.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, DownloadCenterActivity.class);
						// With CLEAR_TOP, if DownloadCenterActivity is already in the task, the
						// activities above it are cleared instead of another copy being stacked.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}

				});

				mViewDownloadInfo = (View) findViewById(R.id.view_DownloadInfo);

				mViewDownloadInfo.setVisibility(mTurnOnDownloadInfo ? View.VISIBLE : View.GONE);
			}

		} catch (Exception e) {
			DebugLog.log(e);
		}
	}

	private void startProcessSummaryInfo(boolean isBind) {
		// On resume the service is started if the manager has none, and binding is posted 500 ms
		// later rather than done at once; on pause the listener is removed and both message types
		// are dropped.
		if (isBind) {
			mDownloadService = mDownloadManger.getDownloadService();
			if (mDownloadService == null) {
				mDownloadManger.startDownloadService(this);
			}
			summaryInfoHandler.sendEmptyMessageDelayed(MSG_BIND_TRANSFER, 500);
		} else {
			registerProcessListener(false);
			int[] msg_ids = { MSG_BIND_TRANSFER, MSG_REFRESH };
			for (int id : msg_ids) {
				summaryInfoHandler.removeMessages(id);
			}
		}
	}

	private void registerProcessListener(boolean isRegister) {
		if (isRegister) {
			if( mDownloadManager != null ) {
				mDownloadManager.setOnDownloadTransferListener(mOnDownloadTransferListener, true);
			}
		} else {
			if( mDownloadManager != null ) {
				mDownloadManager.setOnDownloadTransferListener(mOnDownloadTransferListener, false);
			}
		}
	}

	private void refreshDownloadStatus() {
		// Asks the manager again, which covers a service that was started after onResume found
		// none.
		if (mDownloadService == null) {
			mDownloadService = mDownloadManger.getDownloadService();
		}
		if (mDownloadService != null) {
			SummaryInfo summaryInfo = mDownloadService.getDownloadStatusInfo();
			if (summaryInfo != null) {
				mTextViewIncompleteCount_Download.setText(summaryInfo.getIncompleteCount());
				mTextViewTransferRate_Download.setText(summaryInfo.getTransferRate());
			}
		}
	}

	/**
	 * Message codes for summaryInfoHandler; a pause removes both.
	 */
	private static final int MSG_BIND_TRANSFER = 0;

	private static final int MSG_REFRESH = 1;

	private DownloadService.OnDownloadTransferListener mOnDownloadTransferListener = new DownloadService.OnDownloadTransferListener() {
		@Override
		public void onDownloadTransfer(int finishCount, float percent) {
			DebugLog.log("TransferStatusSummary: OnDownloadTransferListener");
			// While a refresh is pending, further transfer events are dropped, so at most one
			// refresh is queued at a time and it runs 250 ms after the first event.
			if (summaryInfoHandler.hasMessages(MSG_REFRESH)) {
				return;
			}
			summaryInfoHandler.sendEmptyMessageDelayed(MSG_REFRESH, 250);
		}
	};

	private Handler summaryInfoHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// binding registers the listener, then refreshes like MSG_REFRESH
			switch (msg.what) {
			case MSG_BIND_TRANSFER:
				registerProcessListener(true);
			case MSG_REFRESH:
				refreshDownloadStatus();
			default:
				break;
			}

			// Drops any copies of the same message queued in the meantime, so a burst of posts
			// leads to one refresh.
			summaryInfoHandler.removeMessages(msg.what);

			return true;
		}
	});

}

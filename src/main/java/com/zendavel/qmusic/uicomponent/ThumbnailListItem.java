/*
 * Holds one QCL_AudioEntry in a gallery cell, with a thumbnail image, a now-playing badge, a
 * loading bar and a landscape info block showing the file name. init() finds the children lazily.
 * On first use it also stores the display size in the static SystemConfig.WINDOW_WIDTH and
 * WINDOW_HEIGHT, which all items share, and picks a default thumbnail size tier from it.
 * setThumbnailData fills the cached names that the scale methods later show. Both scale methods
 * size the thumbnail from the smaller window side. showLoading posts the bar's visibility through
 * a Handler tied to the thread that built the view.
 */
package com.zendavel.qmusic.uicomponent;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.setting.SystemConfig;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.debugtools.DebugLog;

public class ThumbnailListItem extends RelativeLayout{

    private QCL_AudioEntry data;
    private String dataFileName = "";
    private String dataTitleName = "";
    private String dataArtistName = "";
    private ImageView imageViewThumbnail;
    private ImageView imageViewNowPlaying;
    /**
     * These stay 0 while the display size is unknown, and both scale methods then do nothing.
     */
    private int imageViewThumbnailWidthDefault=0;
    private int imageViewThumbnailHeighDefault=0;
    /**
     * This is copied from SystemConfig in init, and the scale methods use the smaller of width and
     * height.
     */
    private int windowWidth = 0 ;
    private int windowHeight = 0;
    private Context context = null;
    private LinearLayout slideThumbnailInfoLandscape = null;    
    private TextView itemTitle = null;
	private ProgressBar mSlideThumbnailLoadingBar = null;
    
    // message.what carries the visibility to apply to the loading bar
	private final Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (mSlideThumbnailLoadingBar != null) {
				mSlideThumbnailLoadingBar.setVisibility(msg.what);
			}
			return true;
		}
	});
    
    public ThumbnailListItem(Context context) {
        super(context);
        this.context = context;
    }
    
    public ThumbnailListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    public ThumbnailListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }
    
    
    private void init(){
        imageViewThumbnail = (ImageView)findViewById(R.id.imageView_Thumbnail);
        
        imageViewNowPlaying = (ImageView)findViewById(R.id.imageView_NowPlaying);
        
		mSlideThumbnailLoadingBar = (ProgressBar) findViewById(R.id.progressBar_SlideThumbnailLoading);
        
    	// The display is queried only while the shared size is unknown. The context must be an
    	// Activity; otherwise the cast throws, the error is logged and the sizes stay 0.
    	if(SystemConfig.WINDOW_WIDTH == 0 || SystemConfig.WINDOW_HEIGHT == 0){
    		try{
	    		WindowManager wm = ((Activity)context).getWindowManager();
	    		wm.getDefaultDisplay();
	    		Point size = new Point();
	    		Display display1 = wm.getDefaultDisplay(); 
	    		display1.getSize(size);
	    		SystemConfig.WINDOW_WIDTH = size.x;
	    		SystemConfig.WINDOW_HEIGHT = size.y;
    		}catch(Exception e){
    			DebugLog.log(e);
    		}
    	}
    	
    	// Both sides must pass each threshold. For example, 1080x1920 passes 800 and gets 540;
    	// 720x1280 fails 800 but passes 480 and gets 400; 480x800 fails 480 and gets 240.
    	if(SystemConfig.WINDOW_WIDTH > 0 && SystemConfig.WINDOW_HEIGHT > 0) {
    	    if(SystemConfig.WINDOW_WIDTH > 240 && SystemConfig.WINDOW_HEIGHT > 240) {
    	        if(SystemConfig.WINDOW_WIDTH > 320 && SystemConfig.WINDOW_HEIGHT > 320) {
    	            if(SystemConfig.WINDOW_WIDTH > 480 && SystemConfig.WINDOW_HEIGHT > 480) {
    	                if(SystemConfig.WINDOW_WIDTH > 800 && SystemConfig.WINDOW_HEIGHT > 800) { 
                            imageViewThumbnailWidthDefault = 540;
                            imageViewThumbnailHeighDefault = 540;
    	                } else {
                            imageViewThumbnailWidthDefault = 400;
                            imageViewThumbnailHeighDefault = 400;                	                    
        	                }    		    			
    		                } else { 
        	                imageViewThumbnailWidthDefault = 240;
    	                    imageViewThumbnailHeighDefault = 240;
    	                }
    	            } else {
    	    	            imageViewThumbnailWidthDefault = 110;
    	    	            imageViewThumbnailHeighDefault = 110; 
        	            }
    	        } else {
                	    imageViewThumbnailWidthDefault = 50;
                    	imageViewThumbnailHeighDefault = 50;
            	    }
    		}    			
        
        windowWidth = SystemConfig.WINDOW_WIDTH;
    	windowHeight = SystemConfig.WINDOW_HEIGHT;
        
        slideThumbnailInfoLandscape= (LinearLayout)findViewById(R.id.slideThumbnail_info_layout);
        itemTitle = (TextView)findViewById(R.id.ItemTitle);        
    }
    
    
    /**
     * The first call triggers init. data must be non-null because its names are read right away.
     */
    public void setThumbnailData(QCL_AudioEntry data){
    	if(imageViewThumbnail == null)
    		init();
        this.data = data;
        dataFileName = data.getFileName();
        dataTitleName = data.getTitle();
        dataArtistName = data.getArtist();
    }
    
    public QCL_AudioEntry getThumbnailData(){
    	return data;
    }
    
    public String getItemFileName() {
    	return dataFileName;
    }
    
    public String getItemTtileName() {
    	return dataTitleName;
    }
       
    public String getItemArtistName() {
    	return dataArtistName;
    }
    
    public ImageView getThumbnailImageView(){
        return imageViewThumbnail;
    }
    
    /**
     * INVISIBLE keeps the badge's space in the layout, and bringToFront draws the badge above the
     * thumbnail.
     */
    public void showNowPlayingIcon(boolean isShown){
    	if(imageViewNowPlaying == null){
    		init();
    	}
    	if(isShown){
    		imageViewNowPlaying.setVisibility(View.VISIBLE);
    	    imageViewNowPlaying.bringToFront(); 
    	}else{
    		imageViewNowPlaying.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * Sizes the thumbnail to 70% of the smaller window side in portrait and 60% in landscape. In
     * landscape it also caps the title width and shows the info block. For example, a 1080x1920
     * window gives 756 in portrait and 648 in landscape.
     */
    public void scaleImageViewThumbnail() {
		if (imageViewThumbnailWidthDefault != 0 && imageViewThumbnailHeighDefault != 0) {
			int imageViewThumbnailWidth = 0;
			int imageViewThumbnailHeigh = 0;
			int minValue = Math.min(windowWidth, windowHeight);
			
			if(slideThumbnailInfoLandscape == null)
				init();
			
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				imageViewThumbnailWidth = imageViewThumbnailHeigh = (int) (minValue * 0.7);
				slideThumbnailInfoLandscape.setVisibility(View.GONE);
			} else {
				imageViewThumbnailWidth = imageViewThumbnailHeigh = (int) (minValue * 0.6);
				itemTitle.setMaxWidth(imageViewThumbnailWidth);
				slideThumbnailInfoLandscape.setVisibility(View.VISIBLE);
			}
	    			    	
	    	// The converted name is written back into dataFileName, so later reads see it as well.
	    	dataFileName = StringUtil.cvtEmptyString(itemTitle.getContext(), dataFileName);
	    	
				itemTitle.setText(dataFileName);

	    	imageViewThumbnail.setScaleType(ScaleType.FIT_CENTER);
	    	FrameLayout.LayoutParams  fLp = new FrameLayout.LayoutParams(imageViewThumbnailWidth, imageViewThumbnailHeigh);
    		imageViewThumbnail.setLayoutParams(fLp);
    	}
    }

    /**
     * Shrinks the thumbnail to 50% of the smaller side in portrait and 40% in landscape, so 1080
     * gives 540 or 432. The info block is hidden in both orientations.
     */
    public void scaleImageViewThumbnailToOriginalSize(){
    	if(imageViewThumbnailWidthDefault != 0 && imageViewThumbnailHeighDefault != 0){
    		int minValue = Math.min(windowWidth, windowHeight);
    		int imageViewThumbnailWidth = 0;
    		int imageViewThumbnailHeigh = 0;
    		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				imageViewThumbnailWidth = imageViewThumbnailHeigh = (int) (minValue * 0.5);
    		}else{
				imageViewThumbnailWidth = imageViewThumbnailHeigh = (int) (minValue * 0.4);

    		}
    		if(slideThumbnailInfoLandscape == null)
				init();
    		
    		slideThumbnailInfoLandscape.setVisibility(View.GONE);
    		
	    	imageViewThumbnail.setScaleType(ScaleType.FIT_CENTER);
	    	FrameLayout.LayoutParams  fLp = new FrameLayout.LayoutParams(imageViewThumbnailWidth, imageViewThumbnailHeigh);
    		imageViewThumbnail.setLayoutParams(fLp);    
    		}
    }
    
	/**
	 * The visibility value is sent as message.what. It can be called from any thread, and the
	 * handler applies the change when its looper runs it.
	 */
	public void showLoading(boolean isShow) {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(isShow ? View.VISIBLE : View.GONE);
		}
	}
}

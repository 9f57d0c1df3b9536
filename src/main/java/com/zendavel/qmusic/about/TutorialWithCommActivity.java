/*
 * Shows the five intro images in a ViewPager, with a row of dots that marks the current page and
 * can be tapped to jump to one. onCreate reads "second_launch" from "qmusic_preferences" into
 * mSecondLaunch before a worker thread sets it to 1, so this visit still counts as the first one.
 * Start and Skip go through startbtnEvent to the login page or the NAS search and close the
 * tutorial. Opened from the About page, the activity keeps its action bar and never shows or hides
 * Start and Skip. onCreate must call initDots before any page change, because setCurDot and
 * onPageSelected index into dots.
 */
package com.zendavel.qmusic.about;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.zendavel.qmusic.serverlogin.ServerLoginActivity;
import com.zendavel.qmusic.serverlogin.SearchNasActivity;

public class TutorialWithCommActivity extends BaseActionBarActivity implements View.OnClickListener,
                                                                                    ViewPager.OnPageChangeListener {

    /**
     * Portrait images, one per page. Their count also sets the number of dots and the last-page
     * index used by Start and Skip.
     */
    private static final int pics[] = {
        R.drawable.intro1,
        R.drawable.intro2,
        R.drawable.intro3,
        R.drawable.intro4,
        R.drawable.intro5
    };

    /**
     * Landscape versions in the same page order, used only after a rotation handled by
     * onConfigurationChanged.
     */
    private static final int picsLand[] = {
        R.drawable.intro1_land,
        R.drawable.intro2_land,
        R.drawable.intro3_land,
        R.drawable.intro4_land,
        R.drawable.intro5_land
    };

    /**
     * 1 once the tutorial has been shown on an earlier launch. It decides where Start and Skip
     * lead and whether back ends the process.
     */
    private int mSecondLaunch = 0;

    private ViewPager mViewPager;
    private ViewPagerAdapter mVPAdapter;
    private ImageView[] dots;
    private int currentIndex;
    /**
     * Set by back on a first launch so that onDestroy calls System.exit(0).
     */
    private boolean mSystemExit = false;
    private int mImageWidth = 0;
    private int mImageHeight = 0;
    public boolean mIsFromAboutPage = false;

    private static final int DIALOG_CONFIRM_EXIT = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        mImageWidth = calcGridViewColumnWidth();
        DebugLog.log("mImageWidth:"+mImageWidth);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // The images are always square: the same shorter screen side is passed as both width and
        // height.
        mVPAdapter = new ViewPagerAdapter(this, pics, mImageWidth, mImageWidth, getScreenInch());
        mViewPager.setAdapter(mVPAdapter);
        mViewPager.setOnPageChangeListener(this);

        View v = (View)findViewById(R.id.button_Start);
        v.setOnClickListener(startbtnEvent);

        v = (View)findViewById(R.id.button_Skip);
        v.setOnClickListener(startbtnEvent);

        if (mActionBar!=null){
            Intent intent = getIntent();
            String action = intent.getAction();
            // An intent with the "welcomepage" action shows the pager without an action bar.
            if ("welcomepage".equals(action)) {
                mActionBar.hide();
            }else if (AboutActivity.ACTION_ABOUT_PAGE.equals(action)) {
                mIsFromAboutPage = true;

                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setHomeButtonEnabled(true);
                mActionBar.setTitle(R.string.introduction);
            }
        }

        mSystemExit = false;
        initDots();

        // Read whether this is a repeated launch, then mark later launches as repeated
        final SharedPreferences sp = getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
        mSecondLaunch = sp.getInt("second_launch", 0);
        final Thread detectSecondLaunchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // mSecondLaunch is read on the UI thread before this starts. commit() writes
                // synchronously on this thread.
                sp.edit().putInt("second_launch", 1).commit();
            }
        });
        detectSecondLaunchThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter's bitmaps are recycled and the list is emptied before a possible process
        // exit.
        for ( int i =0 ; i<mVPAdapter.mBitmapList.size() ; i++ ) {
            mVPAdapter.mBitmapList.get(i).recycle();
        }
        mVPAdapter.mBitmapList.clear();
        if (mSystemExit) {
            System.exit(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.about_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isReturn = true;
        switch (item.getItemId()) {
            case R.id.action_feedback:
                AboutActivity.sendFeedbackMail(this);
                break;
            default:
                isReturn = super.onOptionsItemSelected(item);
                break;
        }
        return isReturn;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Portrait uses pics and every other orientation uses picsLand. A new adapter replaces the
        // old one, and the saved currentIndex brings the pager back to the page the user was on.
        int[] sourcePic = pics;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            sourcePic = pics;
        } else {
            sourcePic = picsLand;
        }
        mImageWidth = calcGridViewColumnWidth();
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mVPAdapter = new ViewPagerAdapter(this, sourcePic, mImageWidth, mImageWidth, getScreenInch());
        mViewPager.setAdapter(mVPAdapter);
        mViewPager.setOnPageChangeListener(this);
        // setCurDot returns at once here because currentIndex already equals the position, so only
        // setCurView moves the pager.
        setCurDot(currentIndex);
        setCurView(currentIndex);
    }

    private View.OnClickListener startbtnEvent = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
             // On a first launch the route depends on saved servers. With at least one, the login
             // page opens with the "server" extra. With none, the NAS search opens. Later launches
             // always go to the login page.
             if (mSecondLaunch != 1){
                 QBW_ServerController sc = new QBW_ServerController(TutorialWithCommActivity.this);
                 if(sc.getServerListDataCount() > 0){
                     Intent intent = new Intent();
                     intent.putExtra("server", mSelServer);
                     intent.setClass(TutorialWithCommActivity.this, ServerLoginActivity.class);
                     startActivity(intent);
                 }else{
                     Intent intent = new Intent();
                     intent.setClass(TutorialWithCommActivity.this, SearchNasActivity.class);
                     startActivity(intent);
                 }
             }else{
                 Intent intent = new Intent();
                 intent.putExtra("server", mSelServer);
                 intent.setClass(TutorialWithCommActivity.this, ServerLoginActivity.class);
                 startActivity(intent);
             }

             // The tutorial is finished either way, so back from the next page does not return to
             // it.
             finish();
        }
    };

    /**
     * Returns the shorter side of the display in pixels, e.g. 1080 for a 1080x2340 screen.
     */
    private int calcGridViewColumnWidth() {
        int mImageColumnWidth = 0;
        // Calc Device Resolution
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int vWidth = dm.widthPixels;
        int vHeight = dm.heightPixels;

        mImageColumnWidth = (vWidth < vHeight) ? vWidth : vHeight;
        return mImageColumnWidth;
    }

    private double getScreenInch() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        // This first estimate is the diagonal in inches, using the separate x and y densities.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);//屏幕尺寸
        
        // This second estimate divides int by int, so each side is truncated to whole units before
        // squaring. The method returns the larger of the two estimates.
        double x1 = Math.pow(dm.widthPixels / dm.densityDpi, 2);
        double y1 = Math.pow(dm.heightPixels / dm.densityDpi, 2);
        double screenInches1 = Math.sqrt(x1 + y1);//屏幕尺寸
        
        if (screenInches < screenInches1) {
            screenInches = screenInches1;
        }
        
        return screenInches;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back on a first launch ends the whole process once the activity is destroyed. On a
            // later launch it only closes the tutorial.
            if (mSecondLaunch != 1){
                this.mSystemExit = true;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initDots() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.docFrame);

        // Uses the first pics.length children of docFrame as dots, so the layout must hold at
        // least that many ImageViews.
        dots = new ImageView[pics.length];

        // 循环取得小点图片
        for ( int i =0 ; i < pics.length ; i++ ) {
            dots[i] = (ImageView) ll.getChildAt(i);
            // An enabled dot marks a page other than the current one. The current page's dot is
            // the disabled one.
            dots[i].setEnabled(true);
            dots[i].setOnClickListener(this);
            // The tag holds the page index that onClick reads back.
            dots[i].setTag(i);
        }

        currentIndex = 0;
        dots[currentIndex].setEnabled(false);
        // Here this call only sets Start and Skip visibility for page 0, because setCurDot skips a
        // position equal to currentIndex.
        onPageSelected(0);
    }

    private void setCurView(int position)
    {
        if (position < 0 || position >= pics.length) {
            return;
        }

        mViewPager.setCurrentItem(position);
    }

    private void setCurDot(int positon)
    {
        // Out-of-range positions and the page already marked are ignored, so the old and new dots
        // never coincide.
        if (positon < 0 || positon > pics.length - 1 || currentIndex == positon) {
            return;
        }

        dots[positon].setEnabled(false);
        dots[currentIndex].setEnabled(true);

        currentIndex = positon;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {


    }

    @Override
    public void onPageSelected(int position) {
        setCurDot(position);

        if(!mIsFromAboutPage){


         View v = (View)findViewById(R.id.button_Start);
         if(v != null){
             // With five images, only index 4 shows Start. Every other page shows Skip instead.
             v.setVisibility((position == pics.length - 1) ? View.VISIBLE : View.GONE);
         }
         v = (View)findViewById(R.id.button_Skip);
         if(v != null){
             v.setVisibility((position == pics.length - 1) ? View.GONE : View.VISIBLE);
         }

        }
    }

    @Override
    public void onClick(View v) {
        // The page index comes from the tag set in initDots. A view without an Integer tag would
        // make this cast fail.
        int position = (Integer) v.getTag();
        setCurView(position);
        setCurDot(position);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The media route item is hidden on this page.
        MenuItem item = menu.findItem(R.id.media_route_menu_item);
        if(item!=null) {
            item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
}

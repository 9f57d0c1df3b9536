/*
 * Builds a fixed set of tutorial pages for a ViewPager. The constructor inflates one page per
 * image resource up front and pairs each with the title and detail string at the same index. Both
 * the views and their decoded bitmaps are kept for the adapter's lifetime. The paging callbacks
 * only attach or detach these prebuilt views, so instantiateItem returns the view itself as the
 * page key and isViewFromObject compares by identity. readBitMap is the shared decode helper used
 * for every page image.
 */
package com.zendavel.qmusic.about;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {
    private static final String TAG = "ViewPagerAdapter - ";
    /**
     * Views are created once and never dropped; destroyItem only detaches them, so revisiting a
     * page reuses the same view.
     */
    private  ArrayList<View> mViewLists = new ArrayList<View>();
    /**
     * Holds the same Bitmap objects shown in the pages, in page order.
     */
    public  ArrayList<Bitmap> mBitmapList = new ArrayList<Bitmap>();
    private String[] mTextTitle;
    private String[] mTextDetail;

    public ViewPagerAdapter(Context context, int resId[], int loca_FHD_height,
    		int loca_FHD_lower, double screenInch) {
        super();
        
        mTextTitle = new String[] {
        	(String)context.getResources().getString(R.string.tutorial_title_page1),
            (String)context.getResources().getString(R.string.tutorial_title_page2),
            (String)context.getResources().getString(R.string.tutorial_title_page3),
            (String)context.getResources().getString(R.string.tutorial_title_page4),
            (String)context.getResources().getString(R.string.tutorial_title_page5),
        };
        
        mTextDetail = new String[] {
        	(String)context.getResources().getString(R.string.tutorial_detail_page1),
        	(String)context.getResources().getString(R.string.tutorial_detail_page2),
        	(String)context.getResources().getString(R.string.tutorial_detail_page3),
        	(String)context.getResources().getString(R.string.tutorial_detail_page4),
        	(String)context.getResources().getString(R.string.tutorial_detail_page5),
        };
        
        DebugLog.log(TAG + "screenInch: " + screenInch);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Titles and details are read by the same index, so resId may hold at most five entries,
        // one per string pair.
        for (int i = 0; i < resId.length; i++) {            

            View view = inflater.inflate(R.layout.element_tutorial, null);
            ImageView img = (ImageView) view.findViewById(R.id.img_content);
            Bitmap bitM = readBitMap(context, resId[i]);
            img.setImageBitmap(bitM);
            TextView textTitle = (TextView) view.findViewById(R.id.textview_introduction);
            textTitle.setText(mTextTitle[i]);
            TextView textDetail = (TextView) view.findViewById(R.id.textview_detail);
            textDetail.setText(mTextDetail[i]);
            
            mViewLists.add(view);
            mBitmapList.add(bitM);
        }
    }

    /**
     * 以最省内存的方式读取本地资源的图片
     * 
     * @param context
     * @param resId
     * @return
     */
    public static Bitmap readBitMap(Context context, int resId) {

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel instead of four for ARGB_8888, at the cost of the
        // alpha channel; inSampleSize 1 keeps full resolution.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        opt.inSampleSize = 1;
        // 获取资源图片
        InputStream is = context.getResources().openRawResource(resId);

        try {
            return BitmapFactory.decodeStream(is, null, opt);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                DebugLog.log(TAG + "close failed: " + e);
            }
        }
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {

        // Identity works because instantiateItem returns the very view it adds as the page key.
        return arg0 == arg1;
    }

    @Override
    public int getCount() {
        return mViewLists != null ? mViewLists.size() : 0;
    }

    @Override
    public void startUpdate(View arg0) {
    }

    @Override
    public Object instantiateItem(View arg0, int arg1) {
        ((ViewPager) arg0).addView(mViewLists.get(arg1), 0);
        return mViewLists.get(arg1);
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    /**
     * Removes the page from the pager but leaves it in mViewLists, so a later instantiateItem can
     * add it again.
     */
    @Override
    public void destroyItem(View arg0, int arg1, Object arg2) {
        ((ViewPager) arg0).removeView(mViewLists.get(arg1));
    }
}

/*
 * Pairs a Gallery with a PageControl found among this layout's children by id, so the dot row
 * follows the gallery's selection and a dot tap moves the gallery. Child lookup is lazy: most
 * public methods call init when the views are not yet resolved, so children with ids item_gallery
 * and pagecontrol must exist before the first call. setAdapter loads the items and builds one dot
 * per item. Gallery selections then reach the dots through onItemSelected, and dot taps reach the
 * gallery through notifypagechanged.
 */
package com.zendavel.qmusic.common.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;

import com.zendavel.qmusic.R;

public class PageGallery extends RelativeLayout implements PageControl.PageControlPageChangedListener, AdapterView.OnItemSelectedListener
{
    private int currentpage = 0;
    private Gallery mGallery;
    private PageControl mPageControl;
    private SpinnerAdapter adapterData;
    
    public PageGallery(Context context)
    {
        super(context);
    }
    
    public PageGallery(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public PageGallery(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Resolves both children and registers this object as the listener on each. That wiring is
     * what links the two views.
     */
    private void init()
    {
        mGallery = (Gallery) findViewById(R.id.item_gallery);
        mGallery.setOnItemSelectedListener(this);
        mPageControl = (PageControl) findViewById(R.id.pagecontrol);
        mPageControl.setPageControlPageChangedListener(this);
    }
    
    /**
     * Clears the old adapter and dots only when the gallery already holds items. It then shows the
     * new adapter, builds one dot per item and reselects the stored page, which wraps to 0 when it
     * is past the new item count.
     */
    public void setAdapter(Context context, SpinnerAdapter adapter)
    {
    	if (mGallery == null || mPageControl == null) 
    	{
    		init();
    	}
    	adapterData = adapter;
    	if (mGallery.getCount() > 0)
        {
        	reset();
        }
        mGallery.setAdapter(adapterData);
        mPageControl.setPageNumber(context, adapter.getCount());
		setCurrentPage(currentpage);
    }
    
    public int getCount(){
    	if (mGallery == null) {
    		init();
    	}
    	return mGallery.getCount();
    }
    
    /**
     * Uses mGallery without calling init, so setAdapter or another initializing method must run
     * first. For example, with 4 items, page 5 is past index 3, so both the field and the argument
     * become 0. For an in-range page the stored field is left unchanged.
     */
    public void setCurrentPage(int currentpage){
		Log.d("currentpage", currentpage + " " + (mGallery.getChildCount()-1));
		if (currentpage > mGallery.getCount()-1){
			this.currentpage = currentpage = 0;
		}
		mGallery.setSelection(currentpage, true);
		mPageControl.setCurrentPage(currentpage);
	}

    public void reset()
    {
    	if (mGallery == null || mPageControl == null) 
        {
        	init();
        }
        // Removing the dots is needed because PageControl.setPageNumber only appends.
        mGallery.setAdapter(null);
        mPageControl.removeAllViews();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onitemclicklistener)
    {
    	if (mGallery == null) 
    	{
    		init();
    	}
        mGallery.setOnItemClickListener(onitemclicklistener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onitemlongclicklistener)
    {
    	if (mGallery == null) 
    	{
    		init();
    	}
        mGallery.setOnItemLongClickListener(onitemlongclicklistener);
    }

    public void performItemLongClick()
    {
    	if (mGallery == null) 
    	{
    		init();
    	}
        // Calls the registered long-click listener directly for the selected view, passing the
        // gallery's id as the id argument. setOnItemLongClickListener must have been called first.
        mGallery.getOnItemLongClickListener().onItemLongClick(mGallery, mGallery.getSelectedView(), mGallery.getPositionForView(mGallery.getSelectedView()), mGallery.getId());
    }

    public Object getSelectedItem()
    {
    	if (mGallery == null) 
    	{
    		init();
    	}
        // Returns the selected child view, not the adapter item.
        return mGallery.getSelectedView();
    }

	@Override
	public void notifypagechanged(int page)
	{
		if (mGallery == null)
		{
			init();
		}
		// Moves the gallery without animation. The gallery's selection callback then re-applies
		// the same page to the dots, which changes no check state.
		mGallery.setSelection(page);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Keeps the dots in step whether the selection changed by swipe or in code.
		mPageControl.setCurrentPage(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

}

/*
 * Pairs a Gallery child with a PageControl child, found by id, and keeps the gallery selection and
 * the highlighted dot in step in both directions. The children are looked up lazily by init on
 * first use, so the inflated layout must contain item_gallery and pagecontrol. Selecting a gallery
 * item updates the dots through onItemSelected. Tapping a dot reaches notifypagechanged, which
 * moves the gallery. setAdapter replaces the content and rebuilds one dot per adapter item.
 */
package com.zendavel.qmusic.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;

import com.zendavel.qmusic.R;

public class PageGallery extends RelativeLayout implements PageControl.PageControlPageChangedListener,AdapterView.OnItemSelectedListener {

	private Gallery mGallery;
	private PageControl mPageControl;
	private SpinnerAdapter adapterData;
	private int currentpage = 0;

	public PageGallery(Context context) {
		super(context);

	}
	
	public PageGallery(Context context,AttributeSet attr){
		super(context,attr);
	}
    public PageGallery(Context context, AttributeSet attrs, int defStyle)
    {
            super(context, attrs, defStyle);
    }
	
	private void init(){
		mGallery = (Gallery) this.findViewById(R.id.item_gallery);
		mGallery.setOnItemSelectedListener(this);
		mPageControl = (PageControl) this.findViewById(R.id.pagecontrol);
		mPageControl.setPageControlPageChangedListener(this);
	}

	public void setAdapter(Context context,SpinnerAdapter imageAdapter) {
		if (mGallery==null||mPageControl==null){
			init();
		}
		adapterData=imageAdapter;
		// Old content is cleared first because setPageNumber only appends dots; without reset, a
		// second adapter would add a second row of dots.
		if (mGallery.getCount() > 0) {
			this.reset();
		}
		mGallery.setAdapter(adapterData);
		mPageControl.setPageNumber(context, imageAdapter.getCount());
		// Reapplies the stored page to the new content, so a page past the new end resets to 0.
		setCurrentPage(currentpage);
	}
	
	public int getCount(){
		if (mGallery==null){
			init();
		}
		return mGallery.getCount();
	} 
	public void setCurrentPage(int currentpage) {
		Log.d("currentpage", currentpage + " " + (mGallery.getChildCount() - 1));
		// A page past the last item resets both the argument and the stored field to 0; with 4
		// items, page 4 becomes page 0.
		if (currentpage > mGallery.getCount() - 1) {
			this.currentpage = currentpage = 0;
		}
		mGallery.setSelection(currentpage, true);
		mPageControl.setCurrentPage(currentpage);
	}
	
	public void reset(){
		if (mGallery==null||mPageControl==null){
			init();
		}
		mGallery.setAdapter(null);
		mPageControl.removeAllViews();
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
		if (mGallery==null){
			init();
		}
		mGallery.setOnItemClickListener(listener);
	}
	
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener){
		if (mGallery==null){
			init();
		}
		mGallery.setOnItemLongClickListener(listener);
	}
	
	public void performItemLongClick(){
		if (mGallery==null){
			init();
		}
		// Requires a long-click listener to have been set, and passes the gallery's own id as the
		// id argument.
		mGallery.getOnItemLongClickListener().onItemLongClick(mGallery, mGallery.getSelectedView(),
				mGallery.getPositionForView(mGallery.getSelectedView()),
				mGallery.getId());	
	}
	
	public Object getSelectedItem(){
		if (mGallery==null){
			init();
		}
		// Returns the selected child view, not the adapter's data item.
		return mGallery.getSelectedView();
	}

	@Override
	public void notifypagechanged(int page) {
		if (mGallery==null){
			init();
		}
		// The gallery's selection callback then calls mPageControl.setCurrentPage with this same
		// page, which is already current there, so no further notification follows.
		mGallery.setSelection(page);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
		// The setChecked calls this triggers reach PageControl.onCheckedChanged after its index is
		// already updated, so they do not call notifypagechanged again.
		mPageControl.setCurrentPage(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}

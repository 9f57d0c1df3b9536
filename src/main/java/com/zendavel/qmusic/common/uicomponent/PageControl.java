/*
 * Draws a row of toggle-button dots, one per page, and marks the current page by checking its dot
 * and unchecking the rest. setPageNumber must run before setCurrentPage or any tap, because both
 * index into the dot array it creates. A tap that checks a new dot makes onCheckedChanged move the
 * current page, refresh every dot and tell the registered listener. Unchecking the current page's
 * dot is reversed at once.
 */
package com.zendavel.qmusic.common.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.zendavel.qmusic.R;

public class PageControl extends LinearLayout implements CompoundButton.OnCheckedChangeListener{
	private int currentpage = 0;
	private ToggleButton [] pageDotArr;
	private PageControlPageChangedListener listener;

	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageControl(Context context) {
		super(context);
	}
	
	/**
	 * Creates pagenum dots of 15 by 15 pixels, with a 10-pixel gap before every dot but the first,
	 * and gives each dot its index as its view id. It appends to any existing children;
	 * PageGallery.reset clears them with removeAllViews.
	 */
	public void setPageNumber(Context context, int pagenum){
		pageDotArr= new ToggleButton[pagenum];
		
		LinearLayout.LayoutParams li = new LinearLayout.LayoutParams(15,15);
		for (int i = 0; i < pageDotArr.length; i++){
			li = new LinearLayout.LayoutParams(15,15);
			pageDotArr[i] = new ToggleButton(context);
			pageDotArr[i].setId(i);
			pageDotArr[i].setBackgroundResource(R.drawable.btn_pagecontrol_page_checkstate);
			pageDotArr[i].setTextOff("");
			pageDotArr[i].setTextOn("");
			pageDotArr[i].setOnCheckedChangeListener(this);
			if (i == 0)
			{
				li.leftMargin = 0;
				addView(pageDotArr[i], li);
			}
			else
			{
				li.leftMargin = 10;
				addView(pageDotArr[i], li);
			}
		}
	}
	
	/**
	 * A page past the last dot wraps to 0. For example, with 3 dots, setCurrentPage(3) selects
	 * page 0.
	 */
	public void setCurrentPage(int currentpage){
		if (currentpage > pageDotArr.length-1){
			this.currentpage = 0;
		} else {
			this.currentpage = currentpage;
		}
		
		// setChecked fires onCheckedChanged only for dots whose state changes. There the checked
		// dot matches currentpage and the unchecked ones are not the current dot, so nothing
		// recurses.
		for (int i = 0; i < pageDotArr.length; i++){
			if (i == this.currentpage){
				pageDotArr[i].setChecked(true);
			} else {
				pageDotArr[i].setChecked(false);
			}
		}
	}
	
	public interface PageControlPageChangedListener
	{
		public void notifypagechanged(int page);
	}
	public void setPageControlPageChangedListener(PageControlPageChangedListener listener){
		this.listener = listener;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked){
			// Finds the tapped dot by identity.
			int index = -1;
			for (int i = 0; i < pageDotArr.length; i++){
				if (pageDotArr[i] == buttonView){
					index = i;
				}
			}
			
			// Acts only on a new page; re-checking the current dot does nothing.
			if (index != currentpage){
				currentpage = index;
				setCurrentPage(currentpage);
				if (listener != null)
					listener.notifypagechanged(currentpage);
			}
		} else {
			// keep the current page's dot from being unchecked
			if (buttonView == pageDotArr[currentpage]){
				buttonView.setChecked(true);
			}
		}
	}
}

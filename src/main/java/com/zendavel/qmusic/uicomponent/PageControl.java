/*
 * Shows a row of toggle-button dots, one per page, and keeps only the current page's dot checked.
 * setPageNumber must run first to build the dots, since the other methods read pageDotArr.
 * setCurrentPage moves the checked state from code. A user tap arrives in onCheckedChanged, which
 * updates the current index, rechecks the dots and tells the registered listener which page was
 * chosen.
 */
package com.zendavel.qmusic.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.zendavel.qmusic.R;

public class PageControl extends LinearLayout implements
		CompoundButton.OnCheckedChangeListener {

	private ToggleButton[] pageDotArr;
	private int currentpage = 0;
	private PageControlPageChangedListener listener;

	public PageControl(Context context) {
		super(context);
	}
	
	public PageControl(Context context,AttributeSet attr){
		super(context,attr);
	}

	/**
	 * Each dot's id is set to its array index. Every dot after the first gets a 10-pixel left
	 * margin, so spacing falls only between dots. Dots are appended to the layout without removing
	 * earlier ones.
	 */
	public void setPageNumber(Context context, int totalcnt) {
		pageDotArr = new ToggleButton[totalcnt];
		LinearLayout.LayoutParams dotparam =new LinearLayout.LayoutParams(15, 15);
		for (int i = 0; i < pageDotArr.length; i++) {
			dotparam = new LinearLayout.LayoutParams(15, 15);
			pageDotArr[i] = new ToggleButton(context);
			pageDotArr[i].setId(i);
			pageDotArr[i].setBackgroundResource(R.drawable.btn_pagecontrol_page_checkstate);
			pageDotArr[i].setTextOff("");
			pageDotArr[i].setTextOn("");
			pageDotArr[i].setOnCheckedChangeListener(this);
			if (i == 0) {
				dotparam.leftMargin=0;
				addView(pageDotArr[i], dotparam);
			} else {
				dotparam.leftMargin=10;
				addView(pageDotArr[i], dotparam);
			}
		}
	}

	public void setCurrentPage(int currentpage) {
		// An index past the last dot falls back to the first page; with 3 dots, asking for page 5
		// selects page 0.
		if (currentpage > pageDotArr.length - 1) {
			this.currentpage = 0;
		} else {
			this.currentpage = currentpage;
		}
		for (int i = 0; i < pageDotArr.length; i++) {
			if (i == this.currentpage) {
				pageDotArr[i].setChecked(true);
			} else {
				pageDotArr[i].setChecked(false);
			}
		}
	}

	public void setPageControlPageChangedListener(
			PageControlPageChangedListener pageControlPageChangedListener) {
		this.listener = pageControlPageChangedListener;
	}

	public interface PageControlPageChangedListener {
		public void notifypagechanged(int page);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			int newpage = -1;
			for (int i = 0; i < pageDotArr.length; i++) {
				if (pageDotArr[i] == buttonView) {
					newpage = i;
				}
			}
			// currentpage is stored before setCurrentPage runs, so the checked events that its
			// setChecked calls re-enter here with newpage equal to currentpage and do not notify
			// twice.
			if (newpage != currentpage) {
				currentpage = newpage;
				this.setCurrentPage(currentpage);
				if (listener != null) {
					listener.notifypagechanged(currentpage);
				}
			}
		} else {
			// keep the current page's dot checked
			if (buttonView == pageDotArr[currentpage])
				buttonView.setChecked(true);
		}
	}
}

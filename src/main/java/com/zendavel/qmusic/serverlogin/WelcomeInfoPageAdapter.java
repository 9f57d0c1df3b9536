/*
 * Supplies five welcome pages, each an image paired with a text string, to an adapter-backed view.
 * Images and texts are parallel arrays indexed by position, and getCount takes its value from the
 * image array. getView inflates each page once and caches it in a map keyed by position, returning
 * that same view on later calls instead of reusing convertView.
 */
package com.zendavel.qmusic.serverlogin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qmusic.R;

import java.util.HashMap;

public class WelcomeInfoPageAdapter extends BaseAdapter
{
	private Context context;
	/**
	 * Holds one inflated page per position ever requested. Entries are never removed, so each page
	 * is built only once.
	 */
	private HashMap<Integer , View> viewmap;
	
	public int[] imgArr = { R.drawable.img_welcomeinfo_page1 , R.drawable.img_welcomeinfo_page2 ,R.drawable.img_welcomeinfo_page3 ,R.drawable.img_welcomeinfo_page4 , R.drawable.img_welcomeinfo_page5};
	/**
	 * Built in the constructor from string resources. It must stay the same length as imgArr,
	 * since getView indexes both arrays by position.
	 */
	public String[] textArr;
	
	public WelcomeInfoPageAdapter( Context c ) {
		context = c;
		viewmap = new HashMap<Integer, View>();
		textArr=new String[]{context.getResources().getString( R.string.str_welcome_info_page1 ) , 
									context.getResources().getString( R.string.str_welcome_info_page2 ),
									context.getResources().getString( R.string.str_welcome_info_page3 ),
									context.getResources().getString( R.string.str_welcome_info_page4 ),
									context.getResources().getString( R.string.str_welcome_info_page5 )
								};
		
	}
	
	@Override
	public int getCount() {
		return imgArr.length;
	}

	@Override
	public Object getItem(int position) 
	{
		// Returns the drawable resource id for the page, boxed as an Integer.
		return imgArr[position];
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	class ViewHolder 
	{
		ImageView imgSW;
		TextView imgTXT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = null;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder = new ViewHolder();
		View view = null;
		// convertView is ignored, and a cached page is returned as is, so its image and text are
		// set only when it is first inflated.
		if (viewmap.get(position)==null)
		{
			view = inflater.inflate(R.layout.widget_welcome_pagegallery_content, null);
			
			//加上圖吧
			holder.imgSW = (ImageView) view.findViewById(R.id.img_content);
			holder.imgSW.setImageResource(imgArr[position]);
			holder.imgTXT = (TextView)view.findViewById(R.id.textview_introduction);
			holder.imgTXT.setText(textArr[position]);
			
			//裝起來
			viewmap.put(position, view);
			view.setTag(holder);
		}
		else
		{
			view = viewmap.get(position);
		}
		
		return view;
	}

}

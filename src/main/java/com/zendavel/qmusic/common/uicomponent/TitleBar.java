package com.zendavel.qmusic.common.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qmusic.R;

/**
 * Title bar of the older screens: a left button, a title (text or logo image) and two right buttons.
 * The buttons start invisible; a screen shows the ones it uses with set...Visibility.
 */
public class TitleBar extends RelativeLayout {
	private Button mLeftBtn;
	private Button mRightBtn;
	private Button mRightBtn1;
	private TextView mTitleText;
	private ImageView mTitleImg;

	public TitleBar(Context context) {
		super(context);
		init(context);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.common_title_bar, this, true);
		if (getBackground() == null) {
			setBackgroundColor(context.getResources().getColor(R.color.titlebar_background, context.getTheme()));
		}
		setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.titlebar_height));
		mLeftBtn = (Button) findViewById(R.id.titlebar_btn_left);
		mRightBtn = (Button) findViewById(R.id.titlebar_btn_right);
		mRightBtn1 = (Button) findViewById(R.id.titlebar_btn_right1);
		mTitleText = (TextView) findViewById(R.id.titlebar_title_text);
		mTitleImg = (ImageView) findViewById(R.id.titlebar_title_img);
	}

	public void setTitle(int resId) {
		setTitle(getContext().getString(resId));
	}

	public void setTitle(String title) {
		mTitleText.setText(title);
		mTitleText.setVisibility(View.VISIBLE);
		mTitleImg.setVisibility(View.GONE);
	}

	/** Shows a logo image in place of the title text. */
	public void setTitleIMG(int resId) {
		mTitleImg.setImageResource(resId);
		mTitleImg.setVisibility(View.VISIBLE);
		mTitleText.setVisibility(View.GONE);
	}

	public void setLeftBtnVisibility(int visibility) {
		mLeftBtn.setVisibility(visibility);
	}

	public void setLeftBtnImg(Context context, int resId) {
		setBtnImg(context, mLeftBtn, resId);
	}

	public void setLeftBtnOnClickListener(View.OnClickListener listener) {
		mLeftBtn.setOnClickListener(listener);
	}

	public Button getLeftBtn() {
		return mLeftBtn;
	}

	public void setRightBtnVisibility(int visibility) {
		mRightBtn.setVisibility(visibility);
	}

	public void setRightBtnImg(Context context, int resId) {
		setBtnImg(context, mRightBtn, resId);
	}

	/** Shows a text label on the right button in place of an image. */
	public void setRightBtnText(Context context, int resId) {
		mRightBtn.setBackgroundResource(R.drawable.titlebar_btn_text_background);
		mRightBtn.setText(context.getString(resId));
	}

	public void setRightBtnOnClickListener(View.OnClickListener listener) {
		mRightBtn.setOnClickListener(listener);
	}

	public Button getRightBtn() {
		return mRightBtn;
	}

	public void setRightBtn1Visibility(int visibility) {
		mRightBtn1.setVisibility(visibility);
	}

	public void setRightBtn1Img(Context context, int resId) {
		setBtnImg(context, mRightBtn1, resId);
	}

	public void setRightBtn1OnClickListener(View.OnClickListener listener) {
		mRightBtn1.setOnClickListener(listener);
	}

	/** Drops the click listeners (which usually hold the activity), for the screen's onDestroy. */
	public void destroy() {
		mLeftBtn.setOnClickListener(null);
		mRightBtn.setOnClickListener(null);
		mRightBtn1.setOnClickListener(null);
	}

	private void setBtnImg(Context context, Button btn, int resId) {
		btn.setText("");
		btn.setBackground(context.getResources().getDrawable(resId, context.getTheme()));
	}
}

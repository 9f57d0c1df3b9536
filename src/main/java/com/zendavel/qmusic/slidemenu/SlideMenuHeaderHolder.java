/*
 * Fills the slide menu header with the device name and type, the account title, the device icon
 * and a logout button. Binding hands this holder to the callback, which then calls the setters.
 * Each text view and the logout button use that same callback as their click listener, so clicks
 * on them all reach one handler. Each setter looks up its view by id and does nothing when the
 * layout lacks that view.
 */
package com.zendavel.qmusic.slidemenu;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.qmusic.GlideApp;
import com.zendavel.qmusic.R;
import com.qnapcomm.base.ui.activity.fragment.QBU_SlideMenuBaseViewHolder;
import com.qnapcomm.glidelib.svg.DeviceIconModelNameWrapper;

public class SlideMenuHeaderHolder  extends QBU_SlideMenuBaseViewHolder{
    public SlideMenuHeaderHolder(View v)
    {
        super(v);
    }

    @Override
    public void extraDataBind(Object object) {
        // The callback must be a SlideMenuHeaderHolderCallback or the cast throws; with no
        // callback set, nothing is filled in.
        if( mCallback != null) {
            ((SlideMenuHeaderHolderCallback) mCallback).getViewHolder(this);
        }
    }

    public void setNasType(String NasType)
    {
        setTextView(R.id.qbu_tv_nas_type,NasType);
    }


    public void setNasName(String NasName)
    {
        setTextView(R.id.qbu_tv_nas_name,NasName);
    }
    /**
     * Shows a local drawable resource, while the String overload below loads a device icon by
     * model name instead.
     */
    public void setMainIcon(int iconId)
    {
        ImageView imageView = mItemView.findViewById(R.id.qbu_iv_account_icon);
        if( imageView != null) {
            imageView.setImageResource(iconId);
        }
    }
    public void setMainIcon(String mainIcon) {
        ImageView mainIconIV = (ImageView) mItemView.findViewById(R.id.qbu_iv_account_icon);
        if(mainIconIV != null) {
            try {
                // Loads by the lowercased model name and skips both the Glide disk cache and the
                // memory cache, so each call fetches the image again.
                GlideApp.with(mContext)
                        .as(BitmapDrawable.class)
                        .load(new DeviceIconModelNameWrapper(mainIcon.toLowerCase(), null))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(mainIconIV);

                // A color string that parseColor rejects throws and ends in the catch, as does a
                // null model name; in either case the exception is only printed.
                int colorId = Color.parseColor(QnapDeviceIcon.getColor("dark"));
                mainIconIV.setColorFilter(colorId);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setAccountTitle(String AccountTitle)
    {
        setTextView(R.id.qbu_tv_account,AccountTitle);
    }

    public void setLogoutIcon(int iconId)
    {
        ImageView imageView = mItemView.findViewById(R.id.qbu_account_logout_btn);
        if( imageView != null)
        {
            imageView.setImageResource(iconId);
            // The same callback that handles the text views also handles the logout click, and a
            // null callback clears any listener.
            imageView.setOnClickListener(mCallback);
        }

    }

    private void setTextView(int itemId , String title)
    {
        TextView tv = mItemView.findViewById(itemId);
        if(tv != null)
        {
            tv.setText(title);
            // The text is set even without a callback; only the click listener depends on it.
            if( mCallback != null)
            {
                tv.setOnClickListener(mCallback);
            }
            tv.invalidate();
        }

    }
}

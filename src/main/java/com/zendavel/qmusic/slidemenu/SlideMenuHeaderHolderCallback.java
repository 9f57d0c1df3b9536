package com.zendavel.qmusic.slidemenu;

import android.view.View;

/**
 * The click listener of a slide-menu header row. Binding hands it the header holder, so it can fill
 * in the NAS type, NAS name, icon and account; taps on those texts and on the logout icon come back
 * to its onClick.
 */
public interface SlideMenuHeaderHolderCallback extends View.OnClickListener {

    void getViewHolder(SlideMenuHeaderHolder holder);
}

package com.qnapcomm.common.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

/**
 * Screen sizes, system bar sizes and small view helpers, read from Android's DisplayMetrics,
 * theme and window.
 */
public class QCL_ScreenUtil {

    private static final int DEFAULT_ACTION_BAR_HEIGHT_DP = 56;
    private static final int DEFAULT_STATUS_BAR_HEIGHT_DP = 24;
    private static final int DEFAULT_NAVIGATION_BAR_HEIGHT_DP = 48;
    private static final int DEFAULT_BITMAP_SIZE_DP = 48;

    /**
     * Gives the view a top padding of the status bar height, for a view drawn under a transparent
     * status bar. With resizeHeight the view's height becomes actionBarHeight plus the status bar
     * height, so its content keeps the action bar height below the status bar.
     */
    public static void addPaddingForStatusBarHeight(Activity activity, View view, boolean resizeHeight, int actionBarHeight) {
        if (activity == null || view == null) {
            return;
        }
        int statusBarHeight = getStatusBarHeight(activity);
        view.setPadding(view.getPaddingLeft(), statusBarHeight, view.getPaddingRight(), view.getPaddingBottom());
        if (resizeHeight) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = actionBarHeight + statusBarHeight;
                view.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Keeps the view clear of the navigation bar when the window lays out behind it: a right
     * margin when the bar stands at the side (phones in landscape), a bottom margin otherwise.
     * When the window doesn't reach behind the bar both margins are 0. Call again after a
     * configuration change.
     */
    public static void changeMarginRightBottomForNavigationBar(Activity activity, View view) {
        if (activity == null || view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        int rightMargin = 0;
        int bottomMargin = 0;
        if (isLayoutBehindNavigationBar(activity)) {
            WindowInsets insets = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                insets = activity.getWindow().getDecorView().getRootWindowInsets();
            }
            if (insets != null) {
                rightMargin = insets.getStableInsetRight();
                bottomMargin = insets.getStableInsetBottom();
            } else {
                boolean barAtSide = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        && !QCL_AndroidDevice.isTablet(activity);
                if (barAtSide) {
                    rightMargin = getAndroidDimension(activity, "navigation_bar_width", DEFAULT_NAVIGATION_BAR_HEIGHT_DP);
                } else {
                    bottomMargin = getAndroidDimension(activity, "navigation_bar_height", DEFAULT_NAVIGATION_BAR_HEIGHT_DP);
                }
            }
        }
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.rightMargin = rightMargin;
        layoutParams.bottomMargin = bottomMargin;
        view.setLayoutParams(layoutParams);
    }

    /**
     * The action bar height of the context's theme in pixels (56 dp when the theme has none).
     */
    public static int getActionBarHeight(Context context) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        }
        return dpToPx(context, DEFAULT_ACTION_BAR_HEIGHT_DP);
    }

    /**
     * Draws a drawable resource (a vector drawable too) into a new bitmap of its own size, or
     * 48 dp square when it has none. Returns null for an unknown resource.
     */
    public static Bitmap getBitmapWithSVGDrawable(Context context, int drawableResId) {
        if (context == null) {
            return null;
        }
        Drawable drawable;
        try {
            drawable = ContextCompat.getDrawable(context, drawableResId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int defaultSize = dpToPx(context, DEFAULT_BITMAP_SIZE_DP);
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : defaultSize;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : defaultSize;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The diagonal of the whole display in inches, from its pixel size and density.
     */
    public static double getScreenInch(WindowManager windowManager) {
        if (windowManager == null) {
            return 0;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        float xdpi = metrics.xdpi > 0 ? metrics.xdpi : metrics.densityDpi;
        float ydpi = metrics.ydpi > 0 ? metrics.ydpi : metrics.densityDpi;
        if (xdpi <= 0 || ydpi <= 0) {
            return 0;
        }
        double widthInches = metrics.widthPixels / (double) xdpi;
        double heightInches = metrics.heightPixels / (double) ydpi;
        return Math.sqrt(widthInches * widthInches + heightInches * heightInches);
    }

    /**
     * One of Configuration.SCREENLAYOUT_SIZE_SMALL, _NORMAL, _LARGE, _XLARGE (or _UNDEFINED).
     */
    public static int getScreenLayoutSize(Context context) {
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * The status bar height in pixels.
     */
    public static int getStatusBarHeight(Context context) {
        return getAndroidDimension(context, "status_bar_height", DEFAULT_STATUS_BAR_HEIGHT_DP);
    }

    /**
     * Hides the soft keyboard shown for the window the token belongs to.
     */
    public static void hideSoftInput(Context context, IBinder windowToken) {
        if (context == null || windowToken == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean isLayoutBehindNavigationBar(Activity activity) {
        if (activity.getWindow() == null) {
            return false;
        }
        int windowFlags = activity.getWindow().getAttributes().flags;
        int systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        return (windowFlags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0
                || (systemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0;
    }

    /** A dimension of the Android framework in pixels, or the fallback in dp when it is missing. */
    private static int getAndroidDimension(Context context, String name, int fallbackDp) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(name, "dimen", "android");
        if (resourceId > 0) {
            int size = resources.getDimensionPixelSize(resourceId);
            if (size > 0) {
                return size;
            }
        }
        return dpToPx(context, fallbackDp);
    }

    private static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}

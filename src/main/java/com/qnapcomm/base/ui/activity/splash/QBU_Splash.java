package com.qnapcomm.base.ui.activity.splash;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.zendavel.qmusic.R;

/**
 * The launcher's splash: it shows the splash picture for the current orientation, waits the
 * timeout, then starts the next page and finishes. A timeout set before onCreate is used.
 */
public abstract class QBU_Splash extends AppCompatActivity {
    private static final int DEFAULT_TIMEOUT = 2000;

    private int mTimeout = DEFAULT_TIMEOUT;
    private ImageView mSplashImage = null;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mGoNextPage = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            Intent intent = getNextPageIntent();
            if (intent != null) {
                startActivity(intent);
            }
            finish();
        }
    };

    /**
     * The page started when the splash ends; null only finishes the splash.
     */
    protected abstract Intent getNextPageIntent();

    /**
     * The splash picture in landscape.
     */
    protected abstract int getIDimgLandscapeSplash();

    /**
     * The splash picture in portrait.
     */
    protected abstract int getIDimgProtraitSplash();

    /**
     * How long the splash shows, in milliseconds.
     */
    protected void setTimeout(int timeout) {
        mTimeout = Math.max(0, timeout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.qbu_splash);
        mSplashImage = findViewById(R.id.qbu_splash_image);
        showSplashImage(getResources().getConfiguration());
        mHandler.postDelayed(mGoNextPage, mTimeout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        showSplashImage(newConfig);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mGoNextPage);
        super.onDestroy();
    }

    private void showSplashImage(Configuration configuration) {
        int imageId = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? getIDimgLandscapeSplash() : getIDimgProtraitSplash();
        if (mSplashImage != null && imageId != 0) {
            mSplashImage.setImageResource(imageId);
        }
    }
}

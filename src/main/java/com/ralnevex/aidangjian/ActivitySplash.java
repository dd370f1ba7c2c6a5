/*
 * Shows a welcome image loaded through Glide, then after a delay opens FullscreenActivity with a
 * fade and finishes itself, so Back does not return here. onCreate queues one delayed message on a
 * main-looper handler, and that handler performs the switch. onDestroy clears the queue, so a
 * splash closed early never launches the next screen.
 */
package com.ralnevex.aidangjian;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;

public class ActivitySplash extends Activity {

    private SwitchHandler mHandler = new SwitchHandler(Looper.getMainLooper(),
            this);
    /**
     * Subtracted from the 3000 ms base delay; at 0 the switch happens after 3000 ms.
     */
    private int splashTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_shit);
        ImageView imageView = findViewById(R.id.the_tv);
        Glide.with(this).load(R.drawable.welcome).into(imageView);
        // The code 1 is never inspected; any message delivered to the handler triggers the switch.
        mHandler.sendEmptyMessageDelayed(1, 3000 - splashTime);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending message and callback, so the delayed switch cannot
        // fire once the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
    }


    class SwitchHandler extends Handler {

        private WeakReference<ActivitySplash> mWeakReference;

        public SwitchHandler(Looper mLooper, ActivitySplash activity) {
            super(mLooper);
            mWeakReference = new WeakReference<ActivitySplash>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent i = new Intent(
                    ActivitySplash.this,
                    FullscreenActivity.class);
            ActivitySplash.this.startActivity(i);
            ActivitySplash.this.overridePendingTransition(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out);
            ActivitySplash.this.finish();
        }
    }


}

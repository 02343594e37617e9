/*
 * Splash screen that inflates its layout, picks a bottom image for the app's channel and starts an
 * 1800 ms timer as soon as it is built. It moves on to MainActivity, finishing the hosting
 * Activity, once three flags are all set: the timer has fired, the update finished without
 * failure, and markSplashReady was called. Each place that sets a flag checks all three
 * afterwards, so whichever arrives last opens the main screen, in any order. It also shows or
 * hides an updating indicator and the failure texts, which callers fill with string resource ids.
 */
package com.kk.poem.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.poem.activity.MainActivity;
import com.kk.poem.util.AppInfo;
import com.kk.poem.util.ErrorLogger;
import com.kk.poem.util.ResourceIds;

public class SplashView extends LinearLayout {
    private Context context;
    private Resources resources;

    private static final int MSG_SPLASH_TIMEOUT = 1;
    /**
     * Minimum time on screen before the timer flag is set.
     */
    private static final int SPLASH_DELAY_MS = 1800;

    private LinearLayout loadingLayout;
    private TextView failedPromptView;
    private TextView failedReasonView;
    private ImageView bottomSpecImage;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds the
     * view.
     */
    private SplashHandler splashHandler;
    /**
     * The three flags are only ever set to true; none is cleared.
     */
    private boolean timerElapsed;
    private boolean updateFinished;
    private boolean splashReady;

    public SplashView(Context context) {
        super(context);
        this.context = context;
        resources = getResources();
        initViews();
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        resources = getResources();
        initViews();
    }

    public void setFailedPrompt(int stringId) {
        failedPromptView.setText(stringId);
    }

    public void setFailedReason(int stringId) {
        failedReasonView.setText(stringId);
    }

    public void setIsUpdating(boolean isUpdating) {
        if (isUpdating) {
            loadingLayout.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the indicator's space in the layout, unlike GONE.
            loadingLayout.setVisibility(INVISIBLE);
        }
    }

    /**
     * Only an update that did not fail counts as finished here; after a failure updateFinished
     * stays unset, so the splash never advances on its own.
     */
    public void setUpdateComplete(boolean updateFailed) {
        if (!updateFailed) {
            updateFinished = true;
            if (timerElapsed && updateFinished && splashReady) {
                openMainActivity();
            }
        }
    }

    /**
     * Unlike the other two paths, this one hides the view before opening; if a flag is still
     * missing, it makes the view visible to wait.
     */
    public void markSplashReady() {
        splashReady = true;
        if (timerElapsed && updateFinished && splashReady) {
            setVisibility(GONE);
            openMainActivity();
        } else {
            setVisibility(VISIBLE);
        }
    }

    private class SplashHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
            case MSG_SPLASH_TIMEOUT:
                timerElapsed = true;
                // If markSplashReady and a successful update both came within the first 1800 ms,
                // this timer message is what opens the main screen.
                if (timerElapsed && updateFinished && splashReady) {
                    openMainActivity();
                }
                break;

            default:
                // Any other message id is only logged.
                ErrorLogger.logUnexpectedValue(msg.what);
                break;
            }
        }
    }

    private void initViews() {
        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(
                ResourceIds.getLayoutId("splash", resources, context), this, true);
        loadingLayout = (LinearLayout) findViewById(
                ResourceIds.getIdId("linear_updating", resources, context));
        failedPromptView = (TextView) findViewById(
                ResourceIds.getIdId("text_update_failed_prompt", resources, context));
        failedReasonView = (TextView) findViewById(
                ResourceIds.getIdId("text_update_failed_reason", resources, context));
        bottomSpecImage = (ImageView) findViewById(
                ResourceIds.getIdId("image_update_bottom_spec", resources, context));
        setBottomSpecImage();
        splashHandler = new SplashHandler();
        // The delay counts from construction, not from when the view is first shown.
        splashHandler.sendEmptyMessageDelayed(MSG_SPLASH_TIMEOUT, SPLASH_DELAY_MS);
    }

    private void setBottomSpecImage() {
        String channel = AppInfo.getChannel(context);
        // Channel names are matched exactly, and getChannel must not return null since equals is
        // called on it; any other channel keeps the image set in the layout.
        if (channel.equals("360SF")) {
            bottomSpecImage.setImageResource(
                    ResourceIds.getDrawableId("splash_bottom_spec_360_sf", resources, context));
        } else if (channel.equals("360HD")) {
            bottomSpecImage.setImageResource(
                    ResourceIds.getDrawableId("splash_bottom_spec_360_hd", resources, context));
        } else if (channel.equals("qqSF")) {
            bottomSpecImage.setImageResource(
                    ResourceIds.getDrawableId("splash_bottom_spec_qq_sf", resources, context));
        } else if (channel.equals("wandoujiaHD")) {
            bottomSpecImage.setImageResource(
                    ResourceIds.getDrawableId("splash_bottom_spec_wandoujia_hd", resources, context));
        } else if (channel.equals("91SF") || channel.equals("hiapkSF")) {
            // Two channels share this one image.
            bottomSpecImage.setImageResource(
                    ResourceIds.getDrawableId("splash_bottom_spec_91_hiapk_sf", resources, context));
        } else if (channel.equals("baiduSF")) {
            bottomSpecImage.setImageResource(
                    ResourceIds.getDrawableId("splash_bottom_spec_baidu_sf", resources, context));
        } else if (channel.equals("lenovoSF")) {
            bottomSpecImage.setImageResource(
                    ResourceIds.getDrawableId("splash_bottom_spec_lenovo_sf", resources, context));
        } else if (channel.equals("lenovoHD")) {
            bottomSpecImage.setImageResource(
                    ResourceIds.getDrawableId("splash_bottom_spec_lenovo_hd", resources, context));
        } else if (channel.equals("nearmeSF")) {
            bottomSpecImage.setImageResource(
                    ResourceIds.getDrawableId("splash_bottom_spec_nearme_sf", resources, context));
        } else if (channel.equals("meizuSF")) {
            bottomSpecImage.setImageResource(
                    ResourceIds.getDrawableId("splash_bottom_spec_meizu_sf", resources, context));
        } else if (channel.equals("taobaoHD")) {
            bottomSpecImage.setImageResource(
                    ResourceIds.getDrawableId("splash_bottom_spec_taobao_hd", resources, context));
        }
    }

    /**
     * The context must be an Activity, since it is cast and finished right after the start.
     */
    private void openMainActivity() {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity in the task before
        // delivering the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        ((Activity)context).finish();
    }
}

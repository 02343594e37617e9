/*
 * Runs a splash screen through a logo panel, a four-page guide and an update panel, each switched
 * in by a message to GuideHandler. The logo shows for 1800 ms, and then the guide is built.
 * Leaving its last page by the enter button, a tap or a left swipe goes to MainActivity if the
 * update already succeeded; otherwise it shows the failed panel or the updating panel. Outside
 * code reports the update result through setUpdateComplete and can supply string resources for the
 * failed panel beforehand. The context must be an Activity, since it is cast to one.
 */
package com.kk.poem.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.poem.activity.MainActivity;
import com.kk.poem.bean.Linklist;
import com.kk.poem.util.AppInfo;
import com.kk.poem.util.ErrorLogger;
import com.kk.poem.util.FontUtil;
import com.kk.poem.util.ResourceIds;

import java.util.ArrayList;
import java.util.List;

public class SplashGuildView extends LinearLayout implements View.OnClickListener {

    /**
     * Message codes for GuideHandler; each one shows one panel and sets the STATE value of the
     * same number.
     */
    private static final int MSG_SHOW_LOGO = 1;
    private static final int MSG_SHOW_GUIDE = 2;
    private static final int MSG_SHOW_UPDATE = 3;
    private static final int MSG_UPDATE_FAILED = 4;

    /**
     * Stored in currentState, where only STATE_UPDATE is ever read, by setUpdateComplete.
     */
    private static final int STATE_LOGO = 1;
    private static final int STATE_GUIDE = 2;
    private static final int STATE_UPDATE = 3;
    private static final int STATE_UPDATE_FAILED = 4;

    private static final int LOGO_DELAY_MS = 1800;
    /**
     * Converted to pixels in initViews; if getDensity returns 2, a drag must pass 12 px to count
     * as a swipe.
     */
    private static final int SWIPE_THRESHOLD_DP = 6;

    private Context context;
    private Resources resources;
    private LinearLayout delayContainer;
    private LinearLayout updateContainer;
    private LinearLayout updatingView;
    private TextView failedPromptView;
    private TextView failedReasonView;
    private ImageView bottomSpecImage;
    private ImageView updateBottomImage;
    private ViewPager viewPager;
    private Button enterButton;
    /**
     * 0 until the first message is handled, then one of the STATE values.
     */
    private int currentState;
    /**
     * Null until MSG_SHOW_GUIDE builds the pages; the pager adapter and the page listener both
     * index into it.
     */
    private List<View> pages;
    private GuideHandler handler;
    private GuidePagerAdapter pagerAdapter;
    private float swipeThreshold;
    /**
     * Set once the update finished without failing while the update panel was not showing; from
     * then on, leaving the guide goes straight to MainActivity.
     */
    private boolean updateSucceeded;
    /**
     * Set when the update reported a failure; leaving the guide then shows the failed panel.
     */
    private boolean updateFailed;
    /**
     * String resource ids for the failed panel; 0 keeps the layout's own text.
     */
    private int failedPrompt;
    private int failedReason;


    /**
     * Both constructors call initViews, which posts the first message, so panel switching starts
     * only after construction returns and the looper runs.
     */
    public SplashGuildView(Context context) {
        super(context);
        this.context = context;
        resources = getResources();
        initViews();
    }

    public SplashGuildView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        resources = getResources();
        initViews();
    }

    /**
     * The enter button is wired only on the last guide page. Tapping it makes the same three-way
     * choice as onGuideFinished, but without the slide animation.
     */
    @Override
    public void onClick(View view) {
        if (view.equals(enterButton)) {
            if (updateSucceeded) {
                enterMainActivity();
            } else if (updateFailed) {
                handler.sendEmptyMessage(MSG_UPDATE_FAILED);
            } else {
                handler.sendEmptyMessage(MSG_SHOW_UPDATE);
            }
        }
    }

    /**
     * Read only when MSG_UPDATE_FAILED is handled, so it takes effect only if set before the
     * failed panel appears.
     */
    public void setFailedPrompt(int prompt) {
        failedPrompt = prompt;
    }

    public void setFailedReason(int reason) {
        failedReason = reason;
    }

    /**
     * The order of the checks matters. When the update panel is already showing, an update that
     * did not fail leaves for MainActivity immediately. Otherwise the result is stored and acted
     * on when the guide ends.
     */
    public void setUpdateComplete(boolean failed) {
        if (failed) {
            updateFailed = true;
        } else if (currentState != STATE_UPDATE){
            updateSucceeded = true;
        } else {
            enterMainActivity();
        }
    }

    /**
     * The layout is inflated into this view itself, and every child is found by resource name
     * through ResourceIds. The GuideHandler created here binds to the calling thread's Looper, so
     * construction must happen on a thread that has one, such as the UI thread.
     */
    private void initViews() {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(
                ResourceIds.getLayoutId("splash_first", resources, context), this, true);
        delayContainer = (LinearLayout) findViewById(
                ResourceIds.getIdId("linear_delay_container", resources, context));
        bottomSpecImage = (ImageView) findViewById(
                ResourceIds.getIdId("image_delay_bottom_spec", resources, context));
        viewPager = (ViewPager) findViewById(
                ResourceIds.getIdId("splash_viewpager_id", resources, context));
        updateContainer = (LinearLayout) findViewById(
                ResourceIds.getIdId("linear_update_container", resources, context));
        updatingView = (LinearLayout) findViewById(
                ResourceIds.getIdId("linear_updating", resources, context));
        failedPromptView = (TextView) findViewById(
                ResourceIds.getIdId("text_update_failed_prompt", resources, context));
        failedReasonView = (TextView) findViewById(
                ResourceIds.getIdId("text_update_failed_reason", resources, context));
        updateBottomImage = (ImageView) findViewById(
                ResourceIds.getIdId("image_update_bottom_spec", resources, context));

        applyChannelSpec();

        handler = new GuideHandler();
        // The message is queued rather than handled now, so the logo panel and its timer begin on
        // the looper's next pass.
        handler.sendEmptyMessage(MSG_SHOW_LOGO);
        Activity activity = (Activity) context;
        // The cast throws ClassCastException if the view was built with a context that is not an
        // Activity.
        swipeThreshold = SWIPE_THRESHOLD_DP * AppInfo.getDensity(activity);
    }

    /**
     * Picks a bottom image by distribution channel and puts the same drawable into both the logo
     * panel and the update panel; two of the channel strings share one drawable. A channel that
     * matches no branch keeps the images from the layout.
     */
    private void applyChannelSpec() {
        String channel = AppInfo.getChannel(context);
        if (channel.equals("360SF")) {
            int drawable = ResourceIds.getDrawableId(
                    "splash_bottom_spec_360_sf", resources, context);
            bottomSpecImage.setImageResource(drawable);
            updateBottomImage.setImageResource(drawable);
        } else if (channel.equals("360HD")) {
            int drawable = ResourceIds.getDrawableId(
                    "splash_bottom_spec_360_hd", resources, context);
            bottomSpecImage.setImageResource(drawable);
            updateBottomImage.setImageResource(drawable);
        } else if (channel.equals("qqSF")) {
            int drawable = ResourceIds.getDrawableId(
                    "splash_bottom_spec_qq_sf", resources, context);
            bottomSpecImage.setImageResource(drawable);
            updateBottomImage.setImageResource(drawable);
        } else if (channel.equals("wandoujiaHD")) {
            int drawable = ResourceIds.getDrawableId(
                    "splash_bottom_spec_wandoujia_hd", resources, context);
            bottomSpecImage.setImageResource(drawable);
            updateBottomImage.setImageResource(drawable);
        } else if (channel.equals("91SF") ||
                channel.equals("hiapkSF")) {
            int drawable = ResourceIds.getDrawableId(
                    "splash_bottom_spec_91_hiapk_sf", resources, context);
            bottomSpecImage.setImageResource(drawable);
            updateBottomImage.setImageResource(drawable);
        } else if (channel.equals("baiduSF")) {
        	int drawable = ResourceIds.getDrawableId(
        			"splash_bottom_spec_baidu_sf", resources, context);
        	bottomSpecImage.setImageResource(drawable);
        	updateBottomImage.setImageResource(drawable);
        }
        else if (channel.equals("lenovoSF")) {
            int drawable = ResourceIds.getDrawableId(
                    "splash_bottom_spec_lenovo_sf", resources, context);
            bottomSpecImage.setImageResource(drawable);
            updateBottomImage.setImageResource(drawable);
        } else if (channel.equals("lenovoHD")) {
            int drawable = ResourceIds.getDrawableId(
                    "splash_bottom_spec_lenovo_hd", resources, context);
            bottomSpecImage.setImageResource(drawable);
            updateBottomImage.setImageResource(drawable);
        } else if (channel.equals("nearmeSF")) {
            int drawable = ResourceIds.getDrawableId(
                    "splash_bottom_spec_nearme_sf", resources, context);
            bottomSpecImage.setImageResource(drawable);
            updateBottomImage.setImageResource(drawable);
        } else if (channel.equals("meizuSF")) {
            int drawable = ResourceIds.getDrawableId(
                    "splash_bottom_spec_meizu_sf", resources, context);
            bottomSpecImage.setImageResource(drawable);
            updateBottomImage.setImageResource(drawable);
        } else if (channel.equals("taobaoHD")) {
            int drawable = ResourceIds.getDrawableId(
                    "splash_bottom_spec_taobao_hd", resources, context);
            bottomSpecImage.setImageResource(drawable);
            updateBottomImage.setImageResource(drawable);
        }
    }

    private void initGuidePages() {
        int[] guidePages = new int[] {
                ResourceIds.getDrawableId("navigation_1", resources, context),
                ResourceIds.getDrawableId("navigation_2", resources, context),
                ResourceIds.getDrawableId("navigation_3", resources, context),
                ResourceIds.getDrawableId("navigation_4", resources, context)
        };
        pages = new ArrayList<View>(guidePages.length);
        for (int i = 0; i < guidePages.length; i++) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            View textLayout = LayoutInflater.from(context)
                    .inflate(ResourceIds
                    .getLayoutId("splash_textview", resources, context),
                    linearLayout, false);
            // set font
            TextView tv1 = (TextView) textLayout.findViewById(
                    ResourceIds.getIdId("tv1", resources, context));
            TextView tv2 = (TextView) textLayout.findViewById(
                    ResourceIds.getIdId("tv2", resources, context));
            TextView tv3 = (TextView) textLayout.findViewById(
                    ResourceIds.getIdId("tv3", resources, context));
            TextView tv4 = (TextView) textLayout.findViewById(
                    ResourceIds.getIdId("tv4", resources, context));
            TextView tv5 = (TextView) textLayout.findViewById(
                    ResourceIds.getIdId("tv5", resources, context));
            TextView tv6 = (TextView) textLayout.findViewById(
                    ResourceIds.getIdId("tv6", resources, context));
            FontUtil.applyFont(context, tv1, tv2, tv3, tv4, tv5, tv6);

            Linklist segment = new Linklist();
            segment.createlink(tv1, tv2, tv3, tv4, tv5, tv6);
            // The first page starts its animation at once because the pager shows it first; the
            // other pages keep their Linklist in the view tag until they are first selected.
            if (i == 0) {
                tv1.setText(context.
                        getString(ResourceIds.getStringId("splash_11", resources, context)));
                tv2.setText(context.
                        getString(ResourceIds.getStringId("splash_12", resources, context)));
                tv3.setText(context.
                        getString(ResourceIds.getStringId("splash_13", resources, context)));
                tv4.setText(context.
                        getString(ResourceIds.getStringId("splash_14", resources, context)));
                tv5.setText(context.
                        getString(ResourceIds.getStringId("splash_15", resources, context)));
                tv6.setText(context.
                        getString(ResourceIds.getStringId("splash_16", resources, context)));
                segment.startAnim(context);
            } else if (i == 1) {
                tv1.setText(context.
                        getString(ResourceIds.getStringId("splash_21", resources, context)));
                tv2.setText(context.
                        getString(ResourceIds.getStringId("splash_22", resources, context)));
                tv3.setText(context.
                        getString(ResourceIds.getStringId("splash_23", resources, context)));
                tv4.setText(context.
                        getString(ResourceIds.getStringId("splash_24", resources, context)));
                tv5.setText(context.
                        getString(ResourceIds.getStringId("splash_25", resources, context)));
                tv6.setText(context.
                        getString(ResourceIds.getStringId("splash_26", resources, context)));
                linearLayout.setTag(segment);
            } else if (i == 2) {
                tv1.setText(context.
                        getString(ResourceIds.getStringId("splash_31", resources, context)));
                tv2.setText(context.
                        getString(ResourceIds.getStringId("splash_32", resources, context)));
                tv3.setText(context.
                        getString(ResourceIds.getStringId("splash_33", resources, context)));
                tv4.setText(context.
                        getString(ResourceIds.getStringId("splash_34", resources, context)));
                tv5.setText(context.
                        getString(ResourceIds.getStringId("splash_35", resources, context)));
                tv6.setText(context.
                        getString(ResourceIds.getStringId("splash_36", resources, context)));
                linearLayout.setTag(segment);
            } else if (i == 3) {
                tv1.setText(context.
                        getString(ResourceIds.getStringId("splash_41", resources, context)));
                tv2.setText(context.
                        getString(ResourceIds.getStringId("splash_42", resources, context)));
                tv3.setText(context.
                        getString(ResourceIds.getStringId("splash_43", resources, context)));
                tv4.setText(context.
                        getString(ResourceIds.getStringId("splash_44", resources, context)));
                tv5.setText(context.
                        getString(ResourceIds.getStringId("splash_45", resources, context)));
                tv6.setText(context.
                        getString(ResourceIds.getStringId("splash_46", resources, context)));
                linearLayout.setTag(segment);
                // Only the last page's button is fetched, wired and made visible, so enterButton
                // stays null until the loop reaches that page.
                enterButton = (Button) textLayout.findViewById(
                        ResourceIds.getIdId("enter_btn", resources, context));
                enterButton.setOnClickListener(this);
                enterButton.setVisibility(View.VISIBLE);
                FontUtil.applyFont(context, enterButton);
            }
            linearLayout.addView(textLayout);
            linearLayout.setBackgroundResource(guidePages[i]);
            pages.add(linearLayout);
        }

        pagerAdapter = new GuidePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // do nothing
            }

            // Runs a page's stored animation the first time the page is selected, then clears the
            // tag so that going back to the page does not replay it.
            @Override
            public void onPageSelected(int position) {
                View view = pages.get(position);
                if (view.getTag() != null) {
                    ((Linklist) view.getTag()).startAnim(getContext());
                    view.setTag(null);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // do nothing
            }
        });
        // The touch listener returns false except for taps it handles itself, so the pager still
        // carries out its own swipes.
        viewPager.setOnTouchListener(new GuideTouchListener());
    }

    /**
     * The splash Activity finishes right after starting MainActivity, and FLAG_ACTIVITY_CLEAR_TOP
     * clears any activities above an existing MainActivity in the task.
     */
    private void enterMainActivity() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    /**
     * The slide transition is set right after finish(), the point at which
     * overridePendingTransition applies; the other two outcomes stay in this view and switch
     * panels through the handler.
     */
    private void onGuideFinished() {
        if (updateSucceeded) {
            enterMainActivity();
            ((Activity) context).overridePendingTransition(
                    ResourceIds.getAnimId("push_left_in_first", resources, context),
                    ResourceIds.getAnimId("push_left_out_first", resources, context));
        } else if (updateFailed) {
            handler.sendEmptyMessage(MSG_UPDATE_FAILED);
        } else {
            handler.sendEmptyMessage(MSG_SHOW_UPDATE);
        }
    }

    /**
     * On the last page, a tap or a left swipe leaves the guide. A rightward drag past the
     * threshold sets swipingBack, and that release is then ignored so the pager can go back. On
     * other pages, a tap advances one page and a real swipe is left to the pager.
     */
    public class GuideTouchListener implements OnTouchListener {
        /**
         * Both hold x in the pager's own coordinates. swipingBack persists across gestures until a
         * release on the last page clears it.
         */
        private float downX = 0, upX = 0;
        private boolean swipingBack;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            ViewPager pager = (ViewPager) view;
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = motionEvent.getX();
                    break;
                case MotionEvent.ACTION_UP :
                    upX = motionEvent.getX();
                    // A positive dX is a leftward drag: down at 300 and up at 200 gives 100.
                    float dX = downX - upX;
                    if (pager.getCurrentItem() == pagerAdapter.getCount() - 1) {
                        // A release that follows a rightward drag is ignored once. Any other
                        // release leaves the guide unless it is a rightward drag past the
                        // threshold; with 12 px, a dX of 5 (a tap) or 100 (a left swipe) both
                        // finish.
                        if (swipingBack) {
                            swipingBack = false;
                        } else if (dX > -swipeThreshold) {
                            onGuideFinished();
                            return true;
                        }
                    } else {
                        // A drag past the threshold in either direction is a swipe, left to the
                        // pager by returning false.
                        if (Math.abs(dX) > swipeThreshold) {
                            return false;
                        } else {
                            int cur = viewPager.getCurrentItem();
                            if (cur < pagerAdapter.getCount() - 1) {
                                viewPager.setCurrentItem(cur + 1);
                            } else {
                                if (updateSucceeded) {
                                    enterMainActivity();
                                } else if (updateFailed) {
                                    handler.sendEmptyMessage(MSG_UPDATE_FAILED);
                                } else {
                                    handler.sendEmptyMessage(MSG_SHOW_UPDATE);
                                }
                            }
                            // Returning true consumes the tap so the pager does not act on it as
                            // well.
                            return true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (pager.getCurrentItem() == pagerAdapter.getCount() - 1) {
                        float moveX = motionEvent.getX();
                        // Marks a back swipe once the finger is more than the threshold to the
                        // right of where it went down; with 12 px, down at 100 and a move to 120
                        // gives -20, which counts.
                        if (downX - moveX < -swipeThreshold) {
                            swipingBack = true;
                        }
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * Serves the prebuilt page views. instantiateItem adds the view and returns the view itself,
     * so isViewFromObject is an identity check, and destroyItem only detaches the view, leaving it
     * in pages to be reused.
     */
    private class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }
    }

    /**
     * Each known code sets the visibility of all four containers, so no view from the previous
     * panel stays visible.
     */
    private class GuideHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_SHOW_LOGO:
                    // The guide is scheduled 1800 ms ahead at the moment the logo is shown.
                    handler.sendEmptyMessageDelayed(MSG_SHOW_GUIDE, LOGO_DELAY_MS);
                    delayContainer.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.GONE);
                    updateContainer.setVisibility(View.GONE);
                    updatingView.setVisibility(View.INVISIBLE);
                    currentState = STATE_LOGO;
                    break;
                case MSG_SHOW_GUIDE:
                    // The pages are built only now, so pages, pagerAdapter and enterButton are
                    // null while the logo is up.
                    initGuidePages();
                    delayContainer.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                    updateContainer.setVisibility(View.GONE);
                    updatingView.setVisibility(View.INVISIBLE);
                    currentState = STATE_GUIDE;
                    break;
                case MSG_SHOW_UPDATE:
                    delayContainer.setVisibility(View.GONE);
                    viewPager.setVisibility(View.GONE);
                    updateContainer.setVisibility(View.VISIBLE);
                    // The update and failed panels share updateContainer; only updatingView tells
                    // them apart, shown while updating and hidden on failure.
                    updatingView.setVisibility(View.VISIBLE);
                    currentState = STATE_UPDATE;
                    break;
                case MSG_UPDATE_FAILED:
                    delayContainer.setVisibility(View.GONE);
                    viewPager.setVisibility(View.GONE);
                    updateContainer.setVisibility(View.VISIBLE);
                    updatingView.setVisibility(View.INVISIBLE);
                    // Android resource ids are never 0, so 0 means no text was supplied, and the
                    // layout's text stays.
                    if (failedPrompt > 0) {
                        failedPromptView.setText(failedPrompt);
                    }
                    if (failedReason > 0) {
                        failedReasonView.setText(failedReason);
                    }
                    currentState = STATE_UPDATE_FAILED;
                    break;
                default:
                    handleUnknown(msg.what);
                    break;
            }
        }

        /**
         * Unknown message codes are passed to ErrorLogger rather than dropped silently.
         */
        private void handleUnknown(int what) {
            ErrorLogger.log(what);
        }
    }
}

/*
 * Adds a pull-down header row and a pull-up footer row to a list; each starts 1 px tall, grows
 * with the finger and, if released after reaching full height, triggers onRefresh or onLoadMore.
 * dispatchTouchEvent feeds DOWN, MOVE and UP to the handlers ahead of normal list dispatch. On
 * DOWN, the atTop and atBottom flags kept by onScroll choose the pulling edge, and both edges
 * share startY and pullDistance. Full heights stay 0 until setActivity is called. A refresh lasts
 * until its complete method is called, since the touch handlers return early while either refresh
 * runs.
 */
package com.kk.poem.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.kk.poem.util.AppInfo;
import com.kk.poem.util.ResourceIds;

public class PullRefreshListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * A pull shows one third of the finger's travel: 150 px of drag gives a 50 px header.
     */
    private static final float PULL_RATIO = 3f;
    /**
     * Full heights in dp, which setActivity turns into pixels; if getDensity returns 2, the header
     * tops out at 72 px and the footer at 64 px.
     */
    private static final int HEADER_HEIGHT_DP = 36;
    private static final int FOOTER_HEIGHT_DP = 32;

    private OnRefreshListener refreshListener;
    private View headerView;
    private View footerView;
    private Context context;
    private Resources resources;
    private Activity activity;
    private int headerMaxHeight;
    private int footerMaxHeight;
    private float startY;
    private boolean atTop, atBottom;
    private boolean headerPulling;
    private boolean footerPulling;
    /**
     * Set in handleTouchMove once an edge reaches full height; read and cleared on release to fire
     * the callback.
     */
    private boolean headerReadyToRefresh;
    private boolean footerReadyToRefresh;
    /**
     * True from the callback until the matching complete method runs; while either is true, every
     * touch handler returns early.
     */
    private boolean headerRefreshing;
    private boolean footerRefreshing;
    /**
     * Both start true in initViews; false keeps that edge from ever pulling.
     */
    private boolean headerCanRefresh;
    private boolean footerCanRefresh;
    private int pullDistance;

    public interface OnRefreshListener {
        public void onRefresh(PullRefreshListView listView);
        public void onLoadMore(PullRefreshListView listView);
    }

    public PullRefreshListView(Context context) {
        super(context);
        this.context = context;
        resources = getResources();
        initViews();
    }

    public PullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        resources = getResources();
        initViews();
    }

    public PullRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        resources = getResources();
        initViews();
    }

    /**
     * Must run before any pull: it scales the dp heights by the Activity's density and truncates,
     * so a density of 1.5 gives 54 px and 48 px.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        float density = AppInfo.getDensity(this.activity);
        headerMaxHeight = (int) (HEADER_HEIGHT_DP * density);
        footerMaxHeight = (int) (FOOTER_HEIGHT_DP * density);
    }

    /**
     * Collapses the header to the 1 px height it starts with and hides it; handleTouchUp's height
     * > 1 test also treats 1 px as closed. The list position is left as it is.
     */
    public void onHeaderRefreshComplete() {
        headerRefreshing = false;
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        headerView.setLayoutParams(lp);
        headerView.setVisibility(View.INVISIBLE);
    }

    public void onFooterRefreshComplete() {
        footerRefreshing = false;
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        footerView.setLayoutParams(lp);
        footerView.setVisibility(View.INVISIBLE);
    }

    public void setFooterCanRefresh(boolean refresh) {
        footerCanRefresh = refresh;
    }

    public void setHeaderCanRefresh(boolean refresh) {
        headerCanRefresh = refresh;
    }

    public void setOnActionListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }

    /**
     * The pull handlers only observe, and the event always goes on to the list, so normal
     * scrolling still works. Only DOWN, MOVE and UP are handled; other actions leave the pull
     * state unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleTouchDown(ev);
                break;
            case MotionEvent.ACTION_UP:
                handleTouchUp();
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouchMove(ev);
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Header and footer are list rows, so position 0 is the header and the last position is the
	 * footer; with a short list, both flags can be true at once.
	 */
	@Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem == 0) {
            atTop = true;
        } else {
            atTop = false;
        }

        if (getLastVisiblePosition() == totalItemCount - 1) {
            atBottom = true;
        } else {
            atBottom = false;
        }
    }

    /**
     * Runs from every constructor, so the header and footer are added before any adapter is set.
     * It registers the list as its own scroll listener, and a later setOnScrollListener call would
     * replace it and stop atTop and atBottom from updating.
     */
    private void initViews() {
        footerCanRefresh = true;
        headerCanRefresh = true;
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(
                ResourceIds.getLayoutId("refresh_header", resources, context), null);
        footerView = inflater.inflate(
                ResourceIds.getLayoutId("refresh_footer", resources, context), null);

        LayoutParams headerLp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        LayoutParams footerLp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        headerView.setLayoutParams(headerLp);
        footerView.setLayoutParams(footerLp);
        addHeaderView(headerView);
        addFooterView(footerView);
        setOnScrollListener(this);
    }

    /**
     * An edge starts pulling only if it is enabled and the list sits at that edge; when both
     * apply, both edges pull from the same startY.
     */
    private void handleTouchDown(MotionEvent ev) {
        if (headerRefreshing || footerRefreshing) {
            return;
        } else {
            if (headerCanRefresh) {
            	if (atTop) {
                    headerPulling = true;
                    startY = ev.getRawY();
                } else {
                    headerPulling = false;
                }
            }
            if (footerCanRefresh) {
            	if (atBottom) {
                    footerPulling = true;
                    startY = ev.getRawY();
                } else {
                    footerPulling = false;
                }
            }
        }
    }

    private void handleTouchUp() {
        if (headerRefreshing || footerRefreshing) {
            return;
        } else {
            if (headerCanRefresh && headerPulling) {
                headerPulling = false;
                startY = 0;
                if (headerCanRefresh && refreshListener != null && headerReadyToRefresh) {
                    headerReadyToRefresh = false;
                    headerRefreshing = true;
                    refreshListener.onRefresh(this);
                }
                // A partial pull collapses the header, and setSelection(1) scrolls past the header
                // row. A full pull leaves it open until onHeaderRefreshComplete. The header's own
                // height is read, as the shared pullDistance may hold the footer's.
                int headerHeight = headerView.getLayoutParams().height;
                if (headerHeight < headerMaxHeight && headerHeight > 1) {
                    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
                    headerView.setLayoutParams(lp);
                    headerView.setVisibility(View.INVISIBLE);
                    setSelection(1);
                }
            }
            // The footer is skipped if the header started refreshing during this release, so one
            // gesture fires at most one callback.
            if (footerCanRefresh && !headerRefreshing && footerPulling) {
                footerPulling = false;
                startY = 0;
                if (footerCanRefresh && refreshListener != null && footerReadyToRefresh) {
                    footerReadyToRefresh = false;
                    footerRefreshing = true;
                    refreshListener.onLoadMore(this);
                }
                int footerHeight = footerView.getLayoutParams().height;
                if (footerHeight < footerMaxHeight && footerHeight > 1) {
                    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
                    footerView.setLayoutParams(lp);
                    footerView.setVisibility(View.INVISIBLE);
                    // A partial footer pull collapses the footer and scrolls to the last row,
                    // mirroring the header.
                    setSelection(this.getCount() - 1);
                }
            }
        }
    }

    /**
     * For the header, downward travel is divided by PULL_RATIO and capped at full height, and
     * reaching the cap shows the header and marks it ready. With a 72 px cap, 180 px of drag gives
     * 60 px, and 300 px gives 72 px plus readiness. Moving back up does not clear readiness.
     */
    private void handleTouchMove(MotionEvent ev) {
        if (headerRefreshing || footerRefreshing) {
            return;
        } else {
            float currentY = ev.getRawY();
            if (headerCanRefresh && headerPulling) {
                pullDistance = (int) (currentY - startY);
                pullDistance = (int) (pullDistance / PULL_RATIO);
                if (pullDistance >= headerMaxHeight) {
                    pullDistance = headerMaxHeight;
                    headerView.setVisibility(View.VISIBLE);
                    headerReadyToRefresh = true;
                }
                // A height of 1 px or less, including negative travel when the finger moves the
                // other way, leaves the size unchanged.
                if (pullDistance > 1) {
                    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, pullDistance);
                    headerView.setLayoutParams(lp);
                }
            }
            if (footerCanRefresh && footerPulling) {
                // The footer measures upward travel, startY minus the current y, and otherwise
                // follows the header's rules.
                pullDistance = (int) (startY - currentY);
                pullDistance = (int) (pullDistance / PULL_RATIO);
                if (pullDistance >= footerMaxHeight) {
                    pullDistance = footerMaxHeight;
                    footerView.setVisibility(View.VISIBLE);
                    footerReadyToRefresh = true;
                }
                if (pullDistance > 1) {
                    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, pullDistance);
                    footerView.setLayoutParams(lp);
                }
            }
        }
    }
}

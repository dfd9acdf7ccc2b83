/*
 * Wraps one content child between a header and a footer and lets the user drag past the content's
 * top or bottom edge to ask for a refresh. The header is inserted at index 0 with a negative top
 * margin equal to its height, so it starts hidden. The footer is appended after inflation. The
 * header's top margin holds the position of both gestures: a pull-down raises it from
 * -headerHeight toward 0, and a pull-up lowers it below -headerHeight so the footer is shown.
 * onInterceptTouchEvent takes over a vertical drag once the content cannot scroll further that
 * way, and onTouchEvent then moves the margin and calls a listener or snaps back when the finger
 * lifts. While either side is refreshing, touches are ignored until the matching
 * onXxxRefreshComplete resets the margin and state.
 */
package com.syvovio.camp.common.modules;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvovio.camp.R;

/**
 * 下拉刷新、上拉加载更多。竖直LinearLayout，XML中只放一个内容子View（ListView、GridView、ScrollView等）。
 * 顶部加入隐藏的头部(common_refresh_header)，底部加入尾部(common_refresh_footer)；
 * 内容在顶部时下拉、在底部时上拉，拉够距离松手即回调监听者，完成后调用onXxxRefreshComplete复位。
 */
public class PullToRefreshView extends LinearLayout {

    /**
     * Called synchronously from headerRefreshing(), whether that is reached by a released
     * pull-down or by a direct call.
     */
    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView view);
    }

    /**
     * Called synchronously from footerRefreshing(), only after startPull chose PULL_UP, which
     * needs pull-load-more enabled and a footer present.
     */
    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView view);
    }

    /**
     * Direction of the current gesture. startPull sets it once, and every down, up and cancel
     * resets it to PULL_NONE.
     */
    private static final int PULL_NONE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;

    /**
     * Display state kept for each side. STATE_RELEASE means lifting now will refresh, and
     * STATE_REFRESHING blocks all touch handling through isRefreshing().
     */
    private static final int STATE_PULL = 0;
    private static final int STATE_RELEASE = 1;
    private static final int STATE_REFRESHING = 2;

    private View header;
    private View footer;
    private ImageView headerArrow;
    private ProgressBar headerProgress;
    private TextView headerText;
    private TextView headerUpdatedAt;
    private ImageView footerArrow;
    private ProgressBar footerProgress;
    private TextView footerText;
    /**
     * Both heights are measured once with an unspecified spec. The header margin runs from
     * -headerHeight (hidden) to 0 (shown) for a pull-down, and reaches -(headerHeight +
     * footerHeight) when the footer is fully shown.
     */
    private int headerHeight;
    private int footerHeight;

    private int headerState = STATE_PULL;
    private int footerState = STATE_PULL;
    private int pullDirection = PULL_NONE;
    /**
     * The footer is null until inflation finishes, so the setter can only change visibility once
     * the footer exists; onFinishInflate applies the stored flag.
     */
    private boolean enablePullLoadMore = true;
    /**
     * Raw Y of the down point, and after a pull has started, of the last consumed move, so each
     * move adds only its own delta to the margin.
     */
    private float lastY;
    private int touchSlop;

    private OnHeaderRefreshListener onHeaderRefreshListener;
    private OnFooterRefreshListener onFooterRefreshListener;

    public PullToRefreshView(Context context) {
        super(context);
        init();
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Runs before the XML children are added, so index 0 keeps the header above them; the footer
     * has to wait for onFinishInflate so that it lands after them.
     */
    private void init() {
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        header = LayoutInflater.from(getContext()).inflate(R.layout.common_refresh_header, this, false);
        headerArrow = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
        headerProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
        headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
        headerUpdatedAt = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
        headerHeight = measureHeight(header);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
        lp.topMargin = -headerHeight;
        addView(header, 0, lp);
        showHeaderState(STATE_PULL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Added here rather than in init so that it follows the inflated content child. When the
        // view is built in code, this never runs, footer stays null, and showFooterState and
        // startPull skip it.
        footer = LayoutInflater.from(getContext()).inflate(R.layout.common_refresh_footer, this, false);
        footerArrow = (ImageView) footer.findViewById(R.id.pull_to_load_image);
        footerProgress = (ProgressBar) footer.findViewById(R.id.pull_to_load_progress);
        footerText = (TextView) footer.findViewById(R.id.pull_to_load_text);
        footerHeight = measureHeight(footer);
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight));
        footer.setVisibility(enablePullLoadMore ? VISIBLE : GONE);
        showFooterState(STATE_PULL);
    }

    private static int measureHeight(View view) {
        // UNSPECIFIED in both directions yields the height the layout itself asks for, before this
        // view has any size of its own.
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        return view.getMeasuredHeight();
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        onHeaderRefreshListener = listener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        onFooterRefreshListener = listener;
    }

    /** 是否允许上拉加载更多 */
    public void setEnablePullLoadMoreDataStatus(boolean enable) {
        enablePullLoadMore = enable;
        if (footer != null) {
            footer.setVisibility(enable ? VISIBLE : GONE);
        }
    }

    /** 显示刷新中的头部，并立即（同步）回调下拉刷新监听者 */
    public void headerRefreshing() {
        // State is set before the listener runs, so a listener that calls onHeaderRefreshComplete
        // synchronously still leaves the view reset.
        showHeaderState(STATE_REFRESHING);
        setHeaderTopMargin(0);
        if (onHeaderRefreshListener != null) {
            onHeaderRefreshListener.onHeaderRefresh(this);
        }
    }

    private void footerRefreshing() {
        showFooterState(STATE_REFRESHING);
        // Moves the content up by the footer height beyond the hidden header. For example, a
        // header of 60 and a footer of 50 give a margin of -110, which keeps the footer in view
        // while loading.
        setHeaderTopMargin(-(headerHeight + footerHeight));
        if (onFooterRefreshListener != null) {
            onFooterRefreshListener.onFooterRefresh(this);
        }
    }

    /** 下拉刷新结束，收起头部 */
    public void onHeaderRefreshComplete() {
        setHeaderTopMargin(-headerHeight);
        showHeaderState(STATE_PULL);
        if (headerUpdatedAt != null) {
            headerUpdatedAt.setText("最近更新：" + DateFormat.format("yyyy-MM-dd HH:mm", System.currentTimeMillis()));
        }
    }

    /** 上拉加载结束，收起尾部 */
    public void onFooterRefreshComplete() {
        // The footer resets through the header margin too, because the pulled-up position is
        // stored there.
        setHeaderTopMargin(-headerHeight);
        showFooterState(STATE_PULL);
    }

    private boolean isRefreshing() {
        return headerState == STATE_REFRESHING || footerState == STATE_REFRESHING;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, nothing is intercepted or consumed, so the content scrolls normally
        // and no new pull can begin.
        if (isRefreshing()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down is only recorded, not intercepted, so the child still receives it; the
                // gesture is taken over only on a later move.
                lastY = ev.getRawY();
                pullDirection = PULL_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                // lastY is not updated here, so the first move passed to onTouchEvent is measured
                // from the down point, slop included.
                return startPull(ev.getRawY() - lastY);
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isRefreshing()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child consumed the down, such as a touch on the header or on
                // empty space; returning true keeps the moves and the up coming here.
                lastY = ev.getRawY();
                pullDirection = PULL_NONE;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getRawY() - lastY;
                // With no direction chosen yet, each move is measured from the down point and
                // swallowed until it passes the slop.
                if (pullDirection == PULL_NONE && !startPull(dy)) {
                    return true;
                }
                lastY = ev.getRawY();
                // 手指移动距离的一半，带阻尼
                int top = getHeaderTopMargin() + (int) (dy / 2);
                if (pullDirection == PULL_DOWN) {
                    // The clamp stops a reversed pull-down at the hidden position instead of
                    // letting it reach the footer range.
                    top = Math.max(top, -headerHeight);
                    setHeaderTopMargin(top);
                    showHeaderState(top >= 0 ? STATE_RELEASE : STATE_PULL);
                } else {
                    // The clamp stops a reversed pull-up from revealing the header. The release
                    // state begins once the extra upward shift covers footerHeight.
                    top = Math.min(top, -headerHeight);
                    setHeaderTopMargin(top);
                    showFooterState(-top >= headerHeight + footerHeight ? STATE_RELEASE : STATE_PULL);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            // A cancel is handled like an up, so a cancel after the release threshold still starts
            // a refresh.
            case MotionEvent.ACTION_CANCEL:
                if (pullDirection == PULL_DOWN && headerState == STATE_RELEASE) {
                    headerRefreshing();
                } else if (pullDirection == PULL_UP && footerState == STATE_RELEASE) {
                    footerRefreshing();
                } else {
                    // Snapping back resets both labels to their pull text, whichever side moved.
                    setHeaderTopMargin(-headerHeight);
                    showHeaderState(STATE_PULL);
                    showFooterState(STATE_PULL);
                }
                pullDirection = PULL_NONE;
                return true;
            default:
                return false;
        }
    }

    /** 根据移动方向和内容位置决定是否开始下拉/上拉 */
    private boolean startPull(float dy) {
        // canContentScroll(-1) being false means the content is at its top. Moves within the
        // system touch slop in either direction start no pull, and once a direction is chosen it
        // holds for the rest of the gesture.
        if (dy > touchSlop && !canContentScroll(-1)) {
            pullDirection = PULL_DOWN;
        } else if (dy < -touchSlop && enablePullLoadMore && footer != null && !canContentScroll(1)) {
            pullDirection = PULL_UP;
        }
        return pullDirection != PULL_NONE;
    }

    /**
     * Only the first child that is neither header nor footer is asked. With no such child the
     * result is false, so pulls are then allowed in both directions.
     */
    private boolean canContentScroll(int direction) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == header || child == footer) {
                continue;
            }
            if (child instanceof AbsListView) {
                return ((AbsListView) child).canScrollList(direction);
            }
            return child.canScrollVertically(direction);
        }
        return false;
    }

    private int getHeaderTopMargin() {
        return ((LayoutParams) header.getLayoutParams()).topMargin;
    }

    /**
     * setLayoutParams asks for a new layout, which moves the header and everything below it.
     */
    private void setHeaderTopMargin(int top) {
        LayoutParams lp = (LayoutParams) header.getLayoutParams();
        lp.topMargin = top;
        header.setLayoutParams(lp);
    }

    private void showHeaderState(int state) {
        headerState = state;
        headerArrow.setVisibility(state == STATE_REFRESHING ? GONE : VISIBLE);
        // The arrow is turned 180 degrees in the release state as a sign that lifting will
        // refresh.
        headerArrow.setRotation(state == STATE_RELEASE ? 180 : 0);
        headerProgress.setVisibility(state == STATE_REFRESHING ? VISIBLE : GONE);
        headerText.setText(state == STATE_REFRESHING ? R.string.pull_to_refresh_refreshing_label
                : state == STATE_RELEASE ? R.string.pull_to_refresh_release_label
                : R.string.pull_to_refresh_pull_label);
    }

    private void showFooterState(int state) {
        footerState = state;
        // The state is recorded even without a footer so that isRefreshing stays accurate; only
        // the view updates are skipped.
        if (footer == null) {
            return;
        }
        footerArrow.setVisibility(state == STATE_REFRESHING ? GONE : VISIBLE);
        footerArrow.setRotation(state == STATE_RELEASE ? 180 : 0);
        footerProgress.setVisibility(state == STATE_REFRESHING ? VISIBLE : GONE);
        footerText.setText(state == STATE_REFRESHING ? R.string.pull_to_refresh_footer_refreshing_label
                : state == STATE_RELEASE ? R.string.pull_to_refresh_footer_release_label
                : R.string.pull_to_refresh_footer_pull_label);
    }
}

/*
 * Shows a news page in a web view, loading the url from the launching intent after rewriting a
 * legacy host prefix to a gateway prefix. A toolbar button opens a popup with three actions. One
 * shares the title and url through the system chooser. One opens a font panel whose seek bar snaps
 * to three web text sizes. One toggles a stored bookmark row keyed by the intent's id. The
 * bookmark state is read from the database when the popup opens and again on each toggle, so the
 * icon follows the stored row rather than a cached flag, and back navigation walks the web history
 * before closing the activity.
 */
package com.syvovio.camp.product.subscription;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.utils.ToolsUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Date;
import java.util.Locale;

public class FTNewsDetailWebActivity extends BaseActivity {

    @ViewInject(R.id.ft_news_detail_webView)
    private FTNewsWebView ft_news_detail_webView;

    @ViewInject(R.id.navMore)
    private ImageView navMore;

    @ViewInject(R.id.rl_setfont)
    private RelativeLayout rl_setfont;

    @ViewInject(R.id.setfont_seekbar)
    private SeekBar setfont_seekbar;

    @ViewInject(R.id.setfont_seekbarbg)
    private ImageView seekbarbg;

    @ViewInject(R.id.setfont_view)
    private View setfont_view;

    @ViewInject(R.id.tv_small)
    private TextView tv_s;

    @ViewInject(R.id.tv_middle)
    private TextView tv_m;

    @ViewInject(R.id.tv_large)
    private TextView tv_l;

    /**
     * Filled from intent extras in onCreate. url can be rewritten again before sharing, and a
     * saved bookmark keeps whatever url holds at that moment; id is the bookmark's database key
     * and time is stored as the news time.
     */
    private String url;
    private String title;
    private String id;
    private String time;

    private SharedPreferences preferences;
    /**
     * Holds the last bookmark row read or built; it is re-read from the database before each use,
     * so null means no row for id existed at the latest lookup.
     */
    private NewsStoreBean newsStoreBean;
    private DbUtils dbUtils;

    /**
     * drawable1 marks a stored bookmark and drawable2 an unstored one; which is shown depends on
     * whether a row for id exists.
     */
    private Drawable drawable1;
    private Drawable drawable2;

    /**
     * Kept in a field because the font seek bar listener changes the text size on it after
     * onCreate returns.
     */
    private WebSettings settings;

    /**
     * Rebound each time the menu opens, since every tap on navMore builds a new popup.
     */
    private TextView share_pop;
    private TextView fontsize_pop;
    private TextView store_pop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_ft_news_detail_webview);
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        if (url.toLowerCase(Locale.getDefault()).startsWith("http://legacy.example:8081")) {
            // Points the legacy host prefix at the gateway path; the share action runs the same
            // rewrite again before building its message.
            url = url.replaceAll("http://legacy.example:8081", "http://gateway.example:10086/cszx/8081");
        }
        title = intent.getStringExtra("title");
        id = intent.getStringExtra("id");
        time = intent.getStringExtra("time");
        // Both stores are set before any listener is attached below, so every click handler can
        // use them.
        dbUtils = SysUtil.getDb("TouchCV3.CHDB");
        preferences = SysUtil.getSp(context);
        ft_news_detail_webView.loadUrl(url);
        settings = ft_news_detail_webView.getSettings();
        settings.setSupportZoom(true);   //支持缩放
        // Wires the font panel listeners once; the panel stays hidden until the popup's font item
        // makes it visible.
        SetFontsize();
        drawable1 = getResources().getDrawable(R.drawable.ic_ft_news_store_press);
        drawable2 = getResources().getDrawable(R.drawable.ic_ft_news_store_normal);
        // setBounds规定了drawable的位置和大小，其中left、top为左上角坐标，right填图片的宽度，bottom填图片的高度。
        drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
        drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());

        navMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh popup per tap; the listeners below close over this instance, so each
                // action dismisses the popup it came from.
                final MorePopWindow morePopWindow = new MorePopWindow(FTNewsDetailWebActivity.this);
                morePopWindow.showPopupWindow(navMore);

                share_pop = (TextView) morePopWindow.getContentView().findViewById(R.id.share_pop);
                fontsize_pop = (TextView) morePopWindow.getContentView().findViewById(R.id.fontsize_pop);
                store_pop = (TextView) morePopWindow.getContentView().findViewById(R.id.store_pop);

                try {
                    // No row for id means not stored, shown with drawable2. On a database error
                    // neither icon is set and the menu still opens.
                    newsStoreBean = dbUtils.findById(NewsStoreBean.class, id);
                    if (newsStoreBean == null) {
                        store_pop.setCompoundDrawables(drawable2, null, null, null);  //画在左边
                    } else {
                        store_pop.setCompoundDrawables(drawable1, null, null, null);  //画在左边
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }

                share_pop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (url.toLowerCase(Locale.getDefault()).startsWith("http://legacy.example:8081")) {
                            url = url.replaceAll("http://legacy.example:8081", "http://gateway.example:10086/cszx/8081");
                        }
                        // Title and url are joined with no separator, so a title "News" and url
                        // "u" give "Newsu".
                        final String sharemsg = title + url;
                        ShareNews(sharemsg);
                        morePopWindow.dismiss();
                    }
                });

                fontsize_pop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Shows the font panel; tapping setfont_view hides it again.
                        rl_setfont.setVisibility(View.VISIBLE);
                        morePopWindow.dismiss();
                    }
                });

                store_pop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Re-reads the row so the toggle acts on the current stored state, not
                            // on the one read when the popup opened.
                            newsStoreBean = dbUtils.findById(NewsStoreBean.class, id);
                            if (newsStoreBean == null) {
                                newsStoreBean = new NewsStoreBean();
                                newsStoreBean.setId(id);
                                newsStoreBean.setType("class");
                                newsStoreBean.setAction("com.syvovio.camp.product.subscription.FTNewsDetailWebActivity");
                                newsStoreBean.setStoreTime(new Date());
                                newsStoreBean.setNewsTime(time);
                                newsStoreBean.setNewsTitle(title);
                                // The owner id comes from preferences, with an empty string used
                                // when none is stored.
                                newsStoreBean.setCid(preferences.getString("CLOUD_USER_ID", ""));
                                JSONObject object = new JSONObject();
                                object.put("id", id);
                                object.put("url", url);
                                object.put("title", title);
                                // The row carries id, url and title as a JSON string, together
                                // with this activity's class name as its action.
                                newsStoreBean.setParamsJson(object.toString());
                                dbUtils.save(newsStoreBean);
                                store_pop.setCompoundDrawables(drawable1, null, null, null);  //画在左边
                                ToolsUtil.showToast("收藏成功");
                            } else {
                                // Deletes the row just read, so the next toggle finds none and
                                // saves a new one.
                                dbUtils.delete(newsStoreBean);
                                store_pop.setCompoundDrawables(drawable2, null, null, null);  //画在左边
                                ToolsUtil.showToast("取消收藏");
                            }
                        } catch (DbException e) {
                            // On a database error the icon and toast are skipped, but the popup is
                            // still dismissed below.
                            e.printStackTrace();
                        }
                        morePopWindow.dismiss();
                    }
                });

            }
        });
    }

    /**
     * Sends plain text with a fixed subject; the chooser lets the user pick the receiving app.
     */
    private void ShareNews(String sharemsg) {
        // 发送类型为text
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "好友推荐");
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharemsg);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareIntent, "分享到"));
    }

    private void SetFontsize() {
        // Hides the font panel without changing the chosen size.
        setfont_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_setfont.setVisibility(View.GONE);
            }
        });

        setfont_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Snaps the released thumb to the nearest of three stops and marks the matching
                // label red, the other two grey. Example: a release at 60 falls in 25 to 74, so
                // the text size becomes NORMAL and the thumb moves to 50.
                int x = seekBar.getProgress();
                if (0 <= x && x < 25) {
                    settings.setTextSize(WebSettings.TextSize.SMALLER);  //较小的字体
                    // Each setProgress call here fires onProgressChanged, which refreshes the
                    // background image for the snapped value.
                    setfont_seekbar.setProgress(0);
                    tv_s.setTextColor(Color.RED);
                    tv_m.setTextColor(0xff666666);
                    tv_l.setTextColor(0xff666666);
                } else if (25 <= x && x < 75) {
                    settings.setTextSize(WebSettings.TextSize.NORMAL);    // 正常的字体
                    setfont_seekbar.setProgress(50);
                    tv_s.setTextColor(0xff666666);
                    tv_m.setTextColor(Color.RED);
                    tv_l.setTextColor(0xff666666);
                } else if (75 <= x && x <= 100) {
                    settings.setTextSize(WebSettings.TextSize.LARGER);    // 较大的字体
                    setfont_seekbar.setProgress(100);
                    tv_s.setTextColor(0xff666666);
                    tv_m.setTextColor(0xff666666);
                    tv_l.setTextColor(Color.RED);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only two background images exist: below 50 shows the small one, 50 and above the
                // middle one, so the LARGER stop at 100 also shows the middle image.
                int x = seekBar.getProgress();
                if (x < 50) {
                    seekbarbg.setImageDrawable(getResources().getDrawable(R.drawable.ic_ft_news_setsmall));
                } else if (50 <= x) {
                    seekbarbg.setImageDrawable(getResources().getDrawable(R.drawable.ic_ft_news_setmiddle));
                }
            }
        });
    }

    private String getHtml() {
        StringBuffer html = new StringBuffer();
        html.append("<html><head><meta name='viewport' content='initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no, width=device-width'></head><body style='text-align:center;'>");
        html.append("<div style='text-align:center;margin: 180px auto;'><img src='file:///android_asset/html/images/loading.gif' alt='loading' style='width:33px;height:33px'/></div>");
        html.append("</body><script type='text/javascript'>window.location.href='" + url + "';</script></html>");
        return html.toString();
    }

    /**
     * Both back views share this handler.
     */
    @OnClick({R.id.btn_back, R.id.tv_back})
    public void onClickBack(View v) {
        // Steps back when the history holds at least one entry behind the current page.
        // With no entry behind, the activity closes instead of going back.
        if (ft_news_detail_webView.canGoBackOrForward(-1)) {
            ft_news_detail_webView.goBack();
        } else {
            finish();
        }
    }

    @OnClick(R.id.btn_close)
    public void onClickClose(View v) {
        // Closes even when web history remains, unlike the back handlers.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Uses the same one-entry rule as onClickBack. Returning true consumes the key. Otherwise
        // the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (ft_news_detail_webView.canGoBackOrForward(-1)) {
                ft_news_detail_webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from showing; the navMore popup provides the page
        // actions instead.
        return false;
    }
}

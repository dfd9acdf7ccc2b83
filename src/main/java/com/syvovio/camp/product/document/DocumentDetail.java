/*
 * Shows one document's detail screen, filled from an XML reply to a GET request that sends the
 * account and detail URL taken from the launching Intent. onCreate reads those extras and the
 * stored download-confirm flag, then loadData parses the reply with dom4j and passes the baseinfo,
 * content, attachments and historylist elements to the methods that build each part of the screen.
 * The body file and each attachment are downloaded into a temp folder, renamed into the approval
 * folder, then opened with FileHelper. The isDownloadConfirm flag is shared by the stored
 * preference, the Handler and both click paths: while it is false, a confirm dialog comes before
 * each download.
 */
package com.syvovio.camp.product.document;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.modules.DownLoadProgressDialog;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.files.FileHelper;
import com.syvovio.camp.kcore.modules.view.CustomTipsDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.document.utils.CDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/***
 * 详情
 *
 */
public class DocumentDetail extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.tv_spdetail_title)
    TextView tv_spdetail_title;// 标题
    @ViewInject(R.id.tv_spdetail_time)
    TextView tv_spdetail_time;
    @ViewInject(R.id.ii_spdetail_important)
    ImageView ii_spdetail_important;
    @ViewInject(R.id.tv_spdetail_content)
    TextView tv_spdetail_content;// 正文摘要
    @ViewInject(R.id.tv_spdetail_content_more)
    TextView tv_spdetail_content_more;// 详情
    @ViewInject(R.id.tv_spdetail_history_more)
    TextView tv_spdetail_history_more;// 历史隐藏
    @ViewInject(R.id.ll_spdetail_attach)
    LinearLayout ll_spdetail_attach;// 附件列表：
    @ViewInject(R.id.lv_spdetail_sphistorylist)
    LinearLayout lv_spdetail_sphistorylist;// 历史列表
    @ViewInject(R.id.ic_back)
    private ImageView ic_back;
    @ViewInject(R.id.sv_spdetail)
    ScrollView scrollView;
    @ViewInject(R.id.layout_title)
    RelativeLayout layout_title;
    /**
     * When true, downloads start at once with no confirm dialog. It is read from preferences in
     * onCreate and changed only through the Handler after the dialog's confirm button.
     */
    private boolean isDownloadConfirm;
    /**
     * Sent as the ssoAccount query parameter on the detail request and on both download requests.
     */
    private String ssoAccount;
    /**
     * Identifies the document to the server, both in loadData and in the attachment download
     * request.
     */
    private String detailUrl;
    private String time;
    private String title;
    /**
     * Shown unchanged in tv_shenpi_status once the detail reply has loaded.
     */
    private String person;
    @ViewInject(R.id.tv_shenpi_status)
    TextView tv_shenpi_status;
    @ViewInject(R.id.layout_content)
    LinearLayout layout_content;
    private int contentLineCount;
    private RadioButton checkedRadioButton;
    /**
     * Set in loadData's onSuccess, falling back to the Intent title. The body download uses it as
     * the local file name, so that download can only be set up after the reply is parsed.
     */
    private String oa_title;//公告标题
    private SharedPreferences preferences;
    /**
     * Holds every history element from the last parsed reply. It stays null until
     * loadSpDetailHistory runs, and the expand/collapse toggle rebuilds its rows from this list.
     */
    List history = null;

    /**
     * Returned by getId; nothing in this class assigns it after this initialiser.
     */
    private String id = "0";

    private int resid;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_detail);
        // This preferences file and key are the ones the confirm dialogs write, so a "don't ask
        // again" choice persists across launches. The default of false means the dialog shows on
        // first use.
        preferences = getSharedPreferences("TouchC_Mobile_Shared",
                MODE_PRIVATE);
        isDownloadConfirm = preferences.getBoolean("isDownloadConfirm", false);
        // 获取Intent
        Intent intent = getIntent();
        // 获取intent保存的属性
        ssoAccount = intent.getStringExtra("ssoAccount");
        // ssoAccount and detailUrl must be read before loadData, because loadData puts both into
        // the request parameters.
        detailUrl = intent.getStringExtra("detailUrl");
        time = intent.getStringExtra("time");
        title = intent.getStringExtra("title");
        person = intent.getStringExtra("person");

        loadData();
        // The xUtils callback is delivered later on the main thread, so the content stays hidden
        // here until onSuccess makes it visible. If there is no network, it stays hidden.
        layout_content.setVisibility(View.GONE);
        tv_spdetail_history_more.setOnClickListener(this);
        ic_back.setOnClickListener(this);
    }

    /**
     * 装载审批历史的方法，初始只显示第一条
     */
    private void loadSpDetailHistory(Element historylist) {
        history = historylist.elements("history");

        for (int i = 0; i < history.size(); i++) {

            Element historyItem = (Element) history.get(i);
            // The content text goes inside a font tag and is parsed by Html.fromHtml, so it shows
            // in grey rather than as plain text.
            String handlePerson = historyItem.elementTextTrim("content");
            String time = historyItem.elementTextTrim("time");
            if (i == 0) {
                View v = getLayoutInflater().inflate(
                        R.layout.document_detail_sphistoryitem, null);
                StringBuffer spnameBuffer = new StringBuffer();
                spnameBuffer.append("<font color='#777777'>")
                        .append(handlePerson).append("</font>");
                ((TextView) v.findViewById(R.id.tv_spdetail_spname)).append(Html
                        .fromHtml(spnameBuffer.toString()));
                ((TextView) v.findViewById(R.id.tv_spdetail_sptime)).setText(time);
                lv_spdetail_sphistorylist.addView(v);
            }

        }
    }


    /**
     * 将附件列表显示在视图上
     */
    private void showAttachList(Element attachments) {
        // 先清除附件显示框
        ll_spdetail_attach.removeAllViews();
        // For example, size="0" hides the whole container even if attachment children exist.
        // size="2" with three children shows three rows.
        if (Integer.parseInt(attachments.attributeValue("size")) > 0) {// 判断是否有附件

            try {
                List attachmentsList = attachments.elements("attachment");

                for (final Iterator it = attachmentsList.iterator(); it.hasNext(); ) {
                    final Element attachment = (Element) it.next();
                    final String name = attachment.elementTextTrim("name");

                    // The url value is passed as the fileUrl parameter of the server download, not
                    // fetched directly.
                    final String path = attachment.elementTextTrim("url");
                    // 创建附件的单行并装载数据
                    LinearLayout linearLayout = new LinearLayout(this);
                    ImageView imageView = new ImageView(this);
                    TextView textView = new TextView(this);
                    imageView.setImageResource(R.drawable.document_ic_attach);
                    // The name is wrapped in book-title marks for display. The bare name is what
                    // becomes the local file name in openAttach.
                    textView.setText("《" + name + "》");
                    textView.setTextColor(Color.rgb(53, 170, 220));
                    textView.setTextSize(16);
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    linearLayout.addView(imageView);
                    linearLayout.addView(textView);
                    // 设置附件点击事件
                    linearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // 判断用户是否设置不再提示
                                if (isDownloadConfirm) {
                                    // 下载并打开
                                    openAttach(name, path, false);
                                } else {
                                    // 1.创建自定义对话框对象
                                    final CustomTipsDialog dialog = new CustomTipsDialog(DocumentDetail.this,
                                            R.style.CustomTipsDialogStyle, R.layout.document_dialog_tips_custom);
                                    // Not cancelable, so only the two buttons can close it. Cancel
                                    // closes it without writing the preference or downloading.
                                    dialog.setCancelable(false);
                                    dialog.show();

                                    // 2.获得SharedPreferences对象
                                    final SharedPreferences.Editor editor = preferences.edit();

                                    //3.设置对话框控件
                                    final CheckBox checkBox = (CheckBox) dialog.getWindow()
                                            .findViewById(R.id.check);
                                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            if (isChecked) {
                                                checkBox.setChecked(true);
                                            } else {
                                                checkBox.setChecked(false);
                                            }
                                        }
                                    });
                                    dialog.getWindow().findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.getWindow().findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                            // 记录数据
                                            editor.putBoolean("isDownloadConfirm", checkBox.isChecked());
                                            editor.commit();
                                            // 判断用户是否设置不再提示
                                            if (checkBox.isChecked()) {
                                                // The Handler runs after this click finishes on the
                                                // main looper, so the in-memory flag changes after
                                                // openAttach has started. openAttach does not read
                                                // the flag.
                                                handler.sendEmptyMessage(1);
                                            } else {
                                                handler.sendEmptyMessage(0);
                                            }
                                            // 下载并打开
                                            openAttach(name, path, false);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    ll_spdetail_attach.addView(linearLayout);

                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else {
            // Reached when size is zero or negative, and it hides the container instead of leaving
            // an empty box.
            ll_spdetail_attach.setVisibility(View.GONE);
        }
    }

    private Map<String, String> actionName_targetUrl = new HashMap<String, String>();

    /**
     * 点击详情的方法
     */

    public void onClickTVSPDetailContentMore(final Element contentList) {

        // 显示详情内容
        tv_spdetail_content_more.setText("详情∨");
        tv_spdetail_content_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                tv_spdetail_content_more.setText("详情∨");
                try {
                    Element content = contentList.element("content");


                    // The text is the document's server path or URL. A missing content element
                    // makes this throw, and the catch below turns the tap into a no-op.
                    final String path = content.getText();

                    String[] detailDownParh = path.split("/");
                    // The last segment after "/" is kept only for its extension. For example,
                    // ".../files/report.doc" gives "report.doc".
                    String fileName = detailDownParh[detailDownParh.length - 1];

                    // The path is itself a URL placed inside a query parameter, so it is UTF-8
                    // URL-encoded to keep its "/", "?" and "&" from splitting the outer query.
                    String detailDownloadpath = SysUtil.getUrl("oa_detailFiledownload") + "?ssoAccount=" + ssoAccount + "&oaUrl=" + URLEncoder.encode(path, "UTF-8");
                    LogUtils.i("detailDownloadpath==" + detailDownloadpath);
                    LogUtils.i("isDownloadConfirm===" + isDownloadConfirm);
                    // For "report.doc" this gives c = 6, so the extension ".doc" is appended to
                    // oa_title. If there is no "." then c is -1 and substring throws, so the tap
                    // does nothing.
                    int c = fileName.lastIndexOf(".");
                    // The local name depends only on oa_title and the extension. Two documents
                    // with the same title and extension map to one file, so the content is
                    // downloaded again on each tap. A "/" in the title fails checkInFolder.
                    String downFileName = oa_title + fileName.substring(c);
                    // 判断用户是否设置不再提示
                    if (isDownloadConfirm) {
                        // 下载并打开
                        detailOnClick(downFileName, detailDownloadpath, true);

                    } else {
                        // 1.创建自定义对话框对象
                        final CustomTipsDialog dialog = new CustomTipsDialog(DocumentDetail.this,
                                R.style.CustomTipsDialogStyle, R.layout.document_dialog_tips_custom);
                        // Same confirm flow as the attachment dialog: confirm stores the checkbox,
                        // updates the flag through the Handler and then downloads, while cancel
                        // only dismisses.
                        dialog.setCancelable(false);
                        dialog.show();

                        // 2.获得SharedPreferences对象
                        final SharedPreferences.Editor editor = preferences.edit();

                        // 3.设置对话框控件

                        final CheckBox checkBox = (CheckBox) dialog.getWindow()
                                .findViewById(R.id.check);
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    checkBox.setChecked(true);
                                } else {
                                    checkBox.setChecked(false);
                                }
                            }
                        });
                        dialog.getWindow().findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.getWindow().findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                // 记录数据
                                editor.putBoolean("isDownloadConfirm", checkBox.isChecked());
                                editor.commit();

                                // 判断用户是否设置不再提示
                                if (checkBox.isChecked()) {
                                    handler.sendEmptyMessage(1);
                                } else {
                                    handler.sendEmptyMessage(0);
                                }

                                // 下载并打开
                                detailOnClick(downFileName, detailDownloadpath, true);

                            }
                        });

                    }

                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });

    }

    /**
     * Built during construction on the main thread, so it handles messages on the main looper.
     * what 1 sets the flag, 0 clears it, and any other value leaves it unchanged.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                isDownloadConfirm = true;
            } else if (msg.what == 0) {
                isDownloadConfirm = false;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 点击历史隐藏的方法
     */
    public void onClickTVSPDetailHistoryMore() {

        try {
            lv_spdetail_sphistorylist.removeAllViews();
            // Whatever label the layout gives at first, any text other than this one leads to the
            // expand branch, so the first tap expands.
            if (tv_spdetail_history_more.getText().equals("隐藏历史∧")) {
                tv_spdetail_history_more.setText("展开全部∨");

                if (history.size() > 0) {
                    Element element = (Element) history.get(0);
                    String handlePerson = element.elementTextTrim("content");
                    String time = element.elementTextTrim("time");
                    View v = getLayoutInflater().inflate(
                            R.layout.document_detail_sphistoryitem, null);
                    StringBuffer spnameBuffer = new StringBuffer();
                    spnameBuffer.append("<font color='#777777'>")
                            .append(handlePerson).append("&nbsp;&nbsp;").append("</font>");
                    ((TextView) v.findViewById(R.id.tv_spdetail_spname))
                            .append(Html.fromHtml(spnameBuffer.toString()));
                    ((TextView) v.findViewById(R.id.tv_spdetail_sptime))
                            .setText(time);
                    lv_spdetail_sphistorylist.addView(v);
                }
            } else {

                tv_spdetail_history_more.setText("隐藏历史∧");

                // Rebuilds every row from the stored elements in reply order, with the same grey
                // content and time layout as the first row.
                for (int i = 0; i < history.size(); i++) {
                    Element element = (Element) history.get(i);

                    // 显示审批文本
                    View v = getLayoutInflater().inflate(
                            R.layout.document_detail_sphistoryitem, null);
                    StringBuffer spnameBuffer = new StringBuffer();
                    spnameBuffer.append("<font color='#777777'>")
                            .append(element.elementTextTrim("content"))
                            .append("</font>");
                    ((TextView) v
                            .findViewById(R.id.tv_spdetail_spname))
                            .append(Html.fromHtml(spnameBuffer
                                    .toString()));
                    ((TextView) v
                            .findViewById(R.id.tv_spdetail_sptime))
                            .setText(element
                                    .elementTextTrim("time"));
                    lv_spdetail_sphistorylist.addView(v);

                }

            }
        } catch (Exception e) {

        }

    }

    /**
     * 打开附件
     */
    private void openAttach(final String name, final String path, boolean reload) {
        final DownLoadProgressDialog cpd = new DownLoadProgressDialog(
                this.context, R.style.DownloadProgressDialogStyle);
        cpd.setCanceledOnTouchOutside(false);
        try {
            String downloadPath = Constant.FilePath.APPROVAL_PATH + "/"
                    + name;
            String downloadTempPath = Constant.FilePath.TEMP_PATH + "/"
                    + name;
            // Both paths are checked before any file access, so a name with a path separator or
            // ".." throws here and nothing is downloaded.
            checkInFolder(Constant.FilePath.APPROVAL_PATH, downloadPath);
            checkInFolder(Constant.FilePath.TEMP_PATH, downloadTempPath);
            // 判断文件是否存在
            File downFile = new File(downloadPath);

            // 文件在手机上存在直接打开
            if (downFile.exists() && downFile.isFile()
                    && reload == false) {
                try {
                    FileHelper fileHelper = new FileHelper(
                            DocumentDetail.this);
                    fileHelper.openFile(downFile.getAbsolutePath());
                } catch (Exception e) {
                    Toast.makeText(this, "系统未安装打开此类型文件的软件",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                LogUtils.e("path>>>>>" + path);
                // Only the approval folder is created here, while the temp folder passed to
                // download is not created in this method.
                new File(Constant.FilePath.APPROVAL_PATH).mkdirs();
                HttpUtils httpUtils = new HttpUtils();
                RequestParams params = new RequestParams();
                params.addQueryStringParameter("ssoAccount", ssoAccount);
                params.addQueryStringParameter("fileUrl", path);
                params.addQueryStringParameter("detailUrl", detailUrl);
                // This local HttpHandler shadows the Handler field; the cancel button below uses
                // it. The two flags are xUtils' autoResume and autoRename, so a partial temp file
                // can resume and the target name is not changed from the response.
                final HttpHandler handler = httpUtils.download(SysUtil.getUrl("oa_fileDownload"), downloadTempPath, params, true, false, new RequestCallBack<File>() {

                    @Override
                    public void onStart() {
                        super.onStart();

                        cpd.show();
                        LogUtils.e("附件下载开始！");
                    }

                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        // The cancel button dismisses the dialog before the download stops, so the
                        // failure for that user stop skips dismissing again. Other failures close
                        // the dialog without a toast.
                        if (!arg1.equals("user stop download thread")) {
                            LogUtils.e("附件下载失败！", arg0);
                            cpd.dismiss();
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> arg0) {
                        LogUtils.e("附件下载成功！");
                        // 重命名
                        if (arg0.result.exists() && arg0.result.isFile()) {
                            // The file is downloaded under the temp path and only moved into the
                            // approval folder on success. A partial download therefore never sits
                            // at the path that the exists check opens directly.
                            arg0.result.renameTo(new File(downloadPath));
                            // 判断进度条
                            if (cpd.isShowing()) {
                                cpd.dismiss();

                                // 打开
                                try {
                                    FileHelper fileHelper = new FileHelper(
                                            DocumentDetail.this);
                                    fileHelper.openFile(downloadPath);
                                } catch (Exception e) {
                                    Toast.makeText(DocumentDetail.this,
                                            "系统未安装打开此类型文件的软件",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(DocumentDetail.this, "附件加载完成，请重新点击附件打开",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {

                            cpd.dismiss();
                        }

                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        LogUtils.i(current + "/" + total);
                        super.onLoading(total, current, isUploading);
                        // Bytes become MiB rounded half-up to two places. For example, 1572864
                        // gives "1.50M". A total of 0, or any total under about 5243 bytes,
                        // becomes "0.00M" and is shown as unknown.
                        String sumsize = new BigDecimal((double) total
                                / 1024 / 1024).setScale(2,
                                BigDecimal.ROUND_HALF_UP)
                                + "M";
                        String downsize = new BigDecimal((double) current
                                / 1024 / 1024).setScale(2,
                                BigDecimal.ROUND_HALF_UP)
                                + "M";
                        cpd.setTag("总大小："
                                + (sumsize.equals("0.00M") ? "未知" : sumsize)
                                + " 已下载：" + downsize);
                        // Both values are cast to int, so the bar assumes sizes below
                        // Integer.MAX_VALUE bytes.
                        cpd.setProgress((int) current);
                        cpd.setMax((int) total);
                    }

                });

                // 设置后台下载按钮事件
                cpd.setPostButtonListener("后台下载", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cpd.dismiss();
                    }
                });

                // 设置取消下载按钮事件
                cpd.setNegativeButtonListener("取消下载", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        handler.cancel();
                        cpd.dismiss();
                    }
                });

            }
        } catch (Exception e) {
            cpd.dismiss();
        }
    }

    public String getId() {
        return id;
    }

    /**
     * Canonicalises the folder and the file's parent, which resolves "..", "." and links, and
     * requires them to be the same directory. For example, with folder "/x/approval", the name
     * "../a.doc" has parent "/x" and "sub/a.doc" has parent "/x/approval/sub", so both throw.
     */
    private static void checkInFolder(String folder, String filePath) throws IOException {
        File dir = new File(folder + "/").getCanonicalFile();
        File parent = new File(filePath).getCanonicalFile().getParentFile();
        if (!dir.equals(parent)) {
            throw new IOException("Invalid file name: " + filePath);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_spdetail_history_more:
                // 历史隐藏
                onClickTVSPDetailHistoryMore();
                break;
            case R.id.ic_back:
                // 返回
                finish();
                break;
            default:
                break;
        }
    }

    /***
     * 加载数据
     */
    private void loadData() {
        // 获取网络连接状态
        if (!NetWorkUtil.isConnect(this)) {
            Toast.makeText(context, R.string.exception_network,
                    Toast.LENGTH_SHORT).show();
        } else {
            final CDialog pd = new CDialog(this);
            pd.show();
            HttpUtils httpUtils = new HttpUtils();
            // Starts from the shared request parameters from SysUtil and adds the account and
            // detail URL.
            RequestParams params = SysUtil.getRequestParams();
            params.addQueryStringParameter("ssoAccount", ssoAccount);
            params.addQueryStringParameter("detailUrl", detailUrl);

            httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("documentDetail"), params, new RequestCallBack<String>() {
                @Override
                public void onFailure(HttpException error, String msg) {
                    error.printStackTrace();
                    Toast.makeText(
                            DocumentDetail.this,
                            "网络连接超时，请稍后再试！",
                            Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        layout_content.setVisibility(View.VISIBLE);
                        String result = responseInfo.result;
                        LogUtils.i("result>>>>>" + result);
                        // Any exception from here on, for example unparsable XML or a missing
                        // baseinfo, skips every later step. pd is still dismissed, because that
                        // call sits after the catch.
                        Document document = DocumentHelper.parseText(result);
                        Element rootElement = document.getRootElement();
                        Element baseinfor = rootElement.element("baseinfo");
                        oa_title = baseinfor.elementTextTrim("title");
                        // Falls back to the Intent title when the reply has no usable title, so
                        // oa_title is non-null before the body download's file name is built from
                        // it.
                        if (oa_title == null || oa_title.equals("")) {
                            oa_title = title;
                        }
                        tv_shenpi_status.setText(person);
                        //正文内容显示
                        String summary = baseinfor.elementTextTrim("summary");
                        // A missing summary element leaves the layout's own text in place.
                        if (summary != null) {
                            tv_spdetail_content.setText(summary);
                        }
                        tv_spdetail_title.setText(oa_title);
                        tv_spdetail_time.setText(time);
                        // 详情
                        Element contentList = rootElement.element("content");
                        // The order matters only in part: oa_title is read later at tap time, but
                        // a parse failure in attachments stops the history from being built.
                        onClickTVSPDetailContentMore(contentList);
                        // 附件
                        Element attachments = rootElement.element("attachments");
                        showAttachList(attachments);

                        // 历史
                        Element historylist = rootElement.element("historylist");
                        loadSpDetailHistory(historylist);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    pd.dismiss();
                }
            });
        }
    }

    /**
     * reload must not be null, because comparing it with false unboxes it. The shown callers pass
     * true, so the content is always downloaded again instead of opening an existing local copy.
     */
    private void detailOnClick(final String name, String path, final Boolean reload) {

        // Same flow as openAttach, except that path is a full download URL with its query already
        // built. It is fetched with the plain download overload, without extra parameters or
        // logging.
        final DownLoadProgressDialog cpd = new DownLoadProgressDialog(this.context,R.style.DownloadProgressDialogStyle);
        cpd.setCanceledOnTouchOutside(false);
        try {
            String downloadPath = Constant.FilePath.APPROVAL_PATH+ "/"+name;
            String downloadTempPath =Constant.FilePath.TEMP_PATH + "/"+name;
            // The local name comes from oa_title, so this check rejects titles containing a path
            // separator before any file access.
            checkInFolder(Constant.FilePath.APPROVAL_PATH, downloadPath);
            checkInFolder(Constant.FilePath.TEMP_PATH, downloadTempPath);
            File downFile = new File(downloadPath);
            // 文件在手机上存在直接打开
            if (downFile.exists() && downFile.isFile() && reload == false){
                try {
                    FileHelper fileHelper = new FileHelper(DocumentDetail.this);
                    fileHelper.openFile(downFile.getAbsolutePath());
                }catch (Exception e) {
                    Toast.makeText(this, "系统未安装打开此类型文件的软件",Toast.LENGTH_SHORT).show();
                }
            }else{
                File fileDir =new File(Constant.FilePath.APPROVAL_PATH);
                // Creates the approval folder only when it is missing or is not a directory.
                if(!fileDir.exists() || !fileDir.isDirectory()){
                    fileDir.mkdirs();
                }

                HttpUtils httpUtils = new HttpUtils();

                // This overload takes no autoResume or autoRename arguments. The file still goes
                // to the temp path first and is renamed on success.
                final HttpHandler handler = httpUtils.download(path, downloadTempPath,new RequestCallBack<File>() {

                    @Override
                    public void onStart() {
                        //开始时显示弹框
                        cpd.show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> arg0) {
                        // 重命名
                        if (arg0.result.exists() && arg0.result.isFile()) {
                            // The rename into the approval folder replaces nothing the exists
                            // branch relies on, because reload is true for every caller here and
                            // that branch is not taken.
                            arg0.result.renameTo(new File(downloadPath));
                            // 判断进度条
                            if (cpd.isShowing()) {
                                cpd.dismiss();

                                // 打开
                                try {
                                    FileHelper fileHelper = new FileHelper(DocumentDetail.this);
                                    fileHelper.openFile(downloadPath);
                                } catch (Exception e) {
                                    Toast.makeText(DocumentDetail.this, "系统未安装打开此类型文件的软件",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(DocumentDetail.this, "附件加载完成，请重新点击附件打开", Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            cpd.dismiss();
                        }

                    }

                    @Override
                    public void onFailure(HttpException e, String arg1) {
                        // 异常处理
                        if (!arg1.equals("user stop download thread")) {
                            cpd.dismiss();
                        }
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        super.onLoading(total, current, isUploading);
                        // 显示进度条
                        String sumsize = new BigDecimal((double)total / 1024 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP) + "M";
                        String downsize = new BigDecimal((double)current / 1024 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP) + "M";
                        // Same MiB formatting and "0.00M"-as-unknown rule as openAttach's progress
                        // display.
                        cpd.setTag("总大小：" + (sumsize.equals("0.00M") ? "未知" : sumsize) + " 已下载：" + downsize);
                        cpd.setProgress((int) current);
                        cpd.setMax((int) total);
                    }
                });

                // 设置后台下载按钮事件
                cpd.setPostButtonListener("后台下载", new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        cpd.dismiss();
                    }
                });

                // 设置取消下载按钮事件
                cpd.setNegativeButtonListener("取消下载", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Cancels this download's HttpHandler, not the activity's Handler field.
                        handler.cancel();
                        cpd.dismiss();
                    }
                });
            }
        }catch(Exception e){
            cpd.dismiss();
        }

    }
}

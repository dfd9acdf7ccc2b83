/*
 * Scans the download directory in the background for files whose extension is in a fixed list, and
 * shows them in a list that can be sorted, filtered by name, opened, or multi-selected for
 * deletion. GetFileAsyncTask fills filesList and mListPath, and the rest of the activity uses
 * those same lists: mListPath keeps every matched path and is the source that the Runnable
 * eChanged rebuilds filesList from, while filesList is what the Adapter shows. The Adapter reads
 * the activity's isMulChoice, tag, selectid and filesList when it is built and when rows are
 * bound, so each state change is followed by building a new Adapter and setting it on the list.
 * The order is chosen by the label text shown in the order header, which picks one of three
 * comparators.
 */
package com.syvovio.camp.touchc.modules.myfiles;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.kcore.modules.files.FileHelper;
import com.syvovio.camp.kcore.modules.view.CustomTipsDialog;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * 展示具备指定后缀名的文件
 *
 */

public class MyFilesActivity extends BaseActivity implements OnClickListener {

    /**
     * True while the list is in multi-select delete mode; the Adapter constructor reads it to show
     * checkboxes, and row clicks read it to toggle selection instead of opening the file.
     */
    private boolean isMulChoice = false;// 是否多选
    /**
     * When true, each row binds its checkbox as checked; select-all sets it, and cancel, back,
     * delete and the second select-all tap clear it.
     */
    public boolean tag = false;
    ArrayList<String> mData = new ArrayList<String>();
    /**
     * Created while the activity is constructed, so eChanged posted through it runs on that
     * thread's looper, the UI thread that owns the list views.
     */
    Handler myhandler = new Handler();

    EditText eSearch;
    ListView listView;
    /**
     * Rows currently shown, in display order; the scan fills it, the order popup re-sorts it in
     * place, and eChanged clears and refills it.
     */
    public ArrayList<File> filesList; // 文件集合
    private Adapter adapter;
    /**
     * Files ticked for deletion; row taps add and remove entries here, and removal matches by
     * File.equals, which compares paths.
     */
    public ArrayList<File> selectid;
    private LinearLayout layoutBottom;

    public ArrayList<File> mDataSubs;

    private PopupWindow popupwindow;
    private LinearLayout layout_size;
    private LinearLayout layout_name;

    private ImageView btn_back, btn_delete;
    TextView cancel_delete; // 取消删除
    private TextView delete; // 删除
    private TextView allChoose;

    TextView order;// 排序
    GetFileSize g;
    private LinearLayout order_layout;// 排序模块布局
    /**
     * Every matched path in scan order; it is never sorted, so its indices do not line up with
     * filesList. Search and delete both work from it.
     */
    ArrayList<String> mListPath; // 保存所有的文件路径
    ArrayList<String> mListSize;
    /**
     * Select-all toggle: 0 means the next tap selects everything, 1 means the next tap clears the
     * selection.
     */
    private int Flag = 0; //用来标识全选操作

    // 需要展示指定后缀名的文件
    private String[] showFileType = {"apk", "doc", "docx", "xls", "xlsx",
            "ppt", "pptx", "jpg", "png", "jpeg", "gif", "pdf", "txt", "exe"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tc_activity_myfiles);

        layoutBottom = (LinearLayout) findViewById(R.id.layoutBottom);
        cancel_delete = (TextView) findViewById(R.id.cancel_delete);
        order_layout = (LinearLayout) findViewById(R.id.order_layout);
        delete = (TextView) findViewById(R.id.delete);
        allChoose = (TextView) findViewById(R.id.allChoose);
        order = (TextView) findViewById(R.id.order);
        listView = (ListView) findViewById(R.id.list);
        btn_delete = (ImageView) findViewById(R.id.btn_delete);
        btn_back = (ImageView) findViewById(R.id.btn_back);

        cancel_delete.setOnClickListener(this);
        allChoose.setOnClickListener(this);
        delete.setOnClickListener(this);

        // The scan starts at the configured download directory, and subfolders are walked
        // recursively.
        File root = new File(Constant.FilePath.DOWNLOAD_PATH);
        filesList = new ArrayList<File>();
        mDataSubs = new ArrayList<File>();
        selectid = new ArrayList<File>();
        mListPath = new ArrayList<String>();
        mListSize = new ArrayList<String>();
        g = new GetFileSize();

        // The task receives the same list objects the activity holds, so its additions are what
        // the Adapter shows once onPostExecute builds it.
        GetFileAsyncTask asyncTask = new GetFileAsyncTask(filesList, mListPath);
        asyncTask.execute(root);
        set_eSearch_TextChanged();// 搜索框

        /** 获取弹窗布局 */
        initmPopupWindowView();

        /** 退出“文件” */
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyFilesActivity.this.finish();
            }
        });

    }

    /**
     * 排序
     *
     * @param v
     */
    public void onChange(View v) {
        // Toggles the sort popup: a tap while it shows hides it, otherwise it drops down under the
        // view passed in. The popup must already exist, which onCreate ensures by calling
        // initmPopupWindowView.
        if (popupwindow != null && popupwindow.isShowing()) {
            popupwindow.dismiss();
        } else {
            /** 设置弹窗位置 */
            popupwindow.showAsDropDown(v, 0, 0); // 下方弹出
        }
    }

    /**
     * 拿到弹窗布局
     */
    public void initmPopupWindowView() {
        // 获取自定义弹窗布局的视图
        View customView = getLayoutInflater().inflate(
                R.layout.tc_activity_myfiles_popwindow, null, false);
        // 创建PopupWindow实例,参数1,2指PopupWindow的宽度和高度
        popupwindow = new PopupWindow(customView,
                order_layout.getLayoutParams().width + 2,
                order_layout.getLayoutParams().height * 2, true);
        // 设置点击外部是否dismiss
        popupwindow.setOutsideTouchable(true);
        popupwindow.setFocusable(true);
        // 不设置背景则点击外部无法隐藏
        popupwindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 找到自定义视图中的资源文件
        final TextView order_size = (TextView) customView
                .findViewById(R.id.order_size);
        final TextView order_name = (TextView) customView
                .findViewById(R.id.order_name);
        // layout_size and layout_name are the two clickable rows of the popup, each paired with
        // the label found above it.
        layout_size = (LinearLayout) customView.findViewById(R.id.layout1);
        layout_name = (LinearLayout) customView.findViewById(R.id.layout2);

        // 按大小排序
        layout_size.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Swaps labels between the header and this popup row, so the chosen order moves to
                // the header and the previous header order takes its place in the popup. Example:
                // a header showing the time order and this row showing the size order become size
                // in the header and time here.
                String s1 = order_size.getText().toString();
                String s2 = order.getText().toString();
                order.setText(s1);
                order_size.setText(s2);

                // Sorts by whatever label the header now holds rather than by this row's original
                // meaning, because after earlier swaps this row can carry any of the three labels.
                String s = order.getText().toString();
                if (s.equals("按大小排序")) {
                    Collections.sort(filesList, new FileComparatorSize());
                } else if (s.equals("按时间排序")) {
                    Collections.sort(filesList,
                            new FileComparatorlastModified());
                } else if (s.equals("按名称排序")) {
                    Collections.sort(filesList, new FileComparatorName());
                }
                // A local Adapter is set on the list here; the field adapter still refers to the
                // previous instance.
                Adapter adapter = new Adapter(MyFilesActivity.this);
                listView.setAdapter(adapter);
                popupwindow.dismiss();
            }
        });

        // 按名称排序
        layout_name.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same label swap as the size row, applied to the second popup row, followed by
                // the same three-way sort dispatch in a different order.
                String s1 = order_name.getText().toString();
                String s2 = order.getText().toString();
                order.setText(s1);
                order_name.setText(s2);

                String s = order.getText().toString();
                if (s.equals("按时间排序")) {
                    Collections.sort(filesList,
                                    new FileComparatorlastModified());
                } else if (s.equals("按大小排序")) {
                    Collections.sort(filesList, new FileComparatorSize());
                } else if (s.equals("按名称排序")) {
                    Collections.sort(filesList, new FileComparatorName());
                }
                Adapter adapter = new Adapter(MyFilesActivity.this);
                listView.setAdapter(adapter);
                popupwindow.dismiss();
            }
        });
    }

    /**
     * 点击删除
     *
     * @param view
     * @return
     */
    public boolean onClickDelete(View view) {
        // Enters multi-select mode: it clears any old selection and resets the select-all toggle,
        // so the first select-all tap selects everything.
        isMulChoice = true;
        selectid.clear();
        Flag = 0;
        btn_delete.setVisibility(view.GONE);
        order_layout.setVisibility(view.GONE);
        layoutBottom.setVisibility(View.VISIBLE);
        cancel_delete.setText("撤销删除");
        // Writes into the current adapter's maps, so this method expects the scan's onPostExecute
        // to have built one; the Adapter built next sets its own maps from isMulChoice.
        for (int i = 0; i < filesList.size(); i++) {
            adapter.visiblecheck.put(i, View.VISIBLE);
        }
        // A fresh Adapter is needed because rows are cached per position; its constructor marks
        // every checkbox visible because isMulChoice is now true.
        adapter = new Adapter(MyFilesActivity.this);
        listView.setAdapter(adapter);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_delete:// 撤销删除
                // Cancel leaves multi-select mode and restores the browsing header and sort
                // controls; the rebuilt Adapter hides all checkboxes because isMulChoice is false.
                isMulChoice = false;
                selectid.clear();
                tag = false;
                layoutBottom.setVisibility(View.GONE);
                cancel_delete.setText("文件浏览");
                btn_delete.setVisibility(View.VISIBLE);
                order_layout.setVisibility(View.VISIBLE);
                for (int i = 0; i < filesList.size(); i++) {
                    adapter.visiblecheck.put(i, View.GONE);
                    adapter.ischeck.put(i, false);
                }
                adapter = new Adapter(MyFilesActivity.this);
                listView.setAdapter(adapter);
                break;

            case R.id.allChoose: //全选
                // The first tap copies every shown file into selectid and sets tag so every row
                // binds as checked; the second tap clears both. Only rows in filesList are added,
                // so under an active search only matching files are selected.
                if (Flag == 0) {
                    Flag = 1;
                    for (int i = 0; i < filesList.size(); i++) {
                        selectid.add(filesList.get(i));
                        tag = true;
                        // The Adapter is rebuilt on each pass of the loop, and the list ends with
                        // the one built after the last file was added.
                        adapter = new Adapter(MyFilesActivity.this);
                        listView.setAdapter(adapter);
                    }
                } else {
                    Flag = 0;
                    selectid.clear();
                    tag = false;
                    adapter = new Adapter(MyFilesActivity.this);
                    listView.setAdapter(adapter);
                }
                break;

            case R.id.delete: //删除
                // An empty selection only shows a short toast; otherwise a confirm dialog is
                // shown.
                if (selectid.size() == 0) {
                    Toast.makeText(context, "未选择删除项", Toast.LENGTH_SHORT).show();
                } else {
                    final CustomTipsDialog alertDialogView = new CustomTipsDialog(MyFilesActivity.this, R.style.CustomTipsDialogStyle, R.layout.common_dialog_tips);
                    // Not cancelable, so the dialog closes only through its cancel or confirm
                    // button.
                    alertDialogView.setCancelable(false);
                    alertDialogView.show();
                    TextView msgView = (TextView) alertDialogView.findViewById(R.id.tv_message);
                    msgView.setText(R.string.myfiles_delete_tips);

                    Button btn1 = (Button) alertDialogView.findViewById(R.id.btn_cancle);
                    btn1.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialogView.dismiss();
                        }
                    });

                    Button btn2 = (Button) alertDialogView.findViewById(R.id.btn_confirm);
                    btn2.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 修改存储路径的集合数据和文件集合数据
                            for (int i = 0; i < selectid.size(); i++) {
                                // For each selected file, the inner loop looks for its absolute
                                // path in mListPath, so paths rather than object identity link the
                                // selection to the stored list.
                                for (int j = 0; j < mListPath.size(); j++) {
                                    // A file is deleted only when its absolute path is still in
                                    // mListPath, and that path is dropped from mListPath once the
                                    // delete succeeds.
                                    if (selectid.get(i).getAbsolutePath().equals(mListPath.get(j))) {
                                        if (selectid.get(i).delete()) {
                                            mListPath.remove(j);
                                            // Each successful delete posts eChanged, which runs
                                            // after this click handler returns and rebuilds
                                            // filesList from the shortened mListPath with the
                                            // current search text and order. A failed delete
                                            // leaves both the path and the file in place.
                                            myhandler.post(eChanged);
                                        }
                                    }
                                }
                            }

                            // Selection and select-all state reset whether or not every delete
                            // succeeded.
                            selectid.clear();
                            tag = false;
                            Flag = 0;
                            adapter = new Adapter(MyFilesActivity.this);
                            listView.setAdapter(adapter);
                            alertDialogView.dismiss();
                        }
                    });
                }
                break;

            default:
                break;
        }

    }

    /**
     * 异步扫描文件并显示文件集合
     *
     *
     */
    class GetFileAsyncTask extends AsyncTask<File, ArrayList<File>, String> {

        /**
         * These are the activity's own filesList and mListPath, handed in by the constructor.
         */
        private ArrayList<File> filesList;
        private ArrayList<String> mListPath;
        private ImageView img_scanning;
        private Animation ani;
        /**
         * The scanning dialog and its view are built when the task object is created, on the
         * thread running onCreate.
         */
        LayoutInflater inflater = LayoutInflater.from(MyFilesActivity.this);
        View dialogView = inflater.inflate(R.layout.tc_dialog_myfile_scanning, null);
        Dialog dialog = new Dialog(MyFilesActivity.this, R.style.scanDialog);


        public GetFileAsyncTask(ArrayList<File> filesList, ArrayList<String> mListPath) {

            this.filesList = filesList;
            this.mListPath = mListPath;

        }

        @Override
        protected String doInBackground(File... params) {
            // Only the first argument is scanned; results go straight into the shared lists rather
            // than through publishProgress or the return value, which is always null.
            getAllFiles(params[0]);
            LogUtils.i("文件地址>>>" + params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread after the scan; the Adapter built here is the first one, and
            // later handlers such as onClickDelete write into its maps.
            LogUtils.i("filesList.size()>>" + filesList.size());
            adapter = new Adapter(MyFilesActivity.this);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            dialog.dismiss(); //关闭旋转符
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //显示扫描对话框
            dialog.setContentView(dialogView);
            dialog.show();
            // The user cannot cancel the dialog, so it stays until onPostExecute dismisses it.
            dialog.setCancelable(false);
            //加载动画
            img_scanning = (ImageView) dialogView.findViewById(R.id.img_scanfile);
            ani = AnimationUtils.loadAnimation(MyFilesActivity.this, R.anim.myfiles_scanning);
            img_scanning.setAnimation(ani);

            //动画结束后重新开始，循环播放
            ani.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                // Restarts the animation each time it ends while the dialog is showing, so the
                // spinner loops until the scan is done.
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (dialog.isShowing()) {
                        img_scanning.startAnimation(ani);
                    }
                }
            });
        }

        @SuppressLint("DefaultLocale")
        private void getAllFiles(File root) {
            LogUtils.i("调用了");
            // listFiles returns null for a path that is not a readable directory, so such folders
            // are skipped.
            File files[] = root.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        getAllFiles(f);
                    } else {
                        //过滤出指定的文件类型，分别保存到文件集合（filesList）和文件路径集合(mListPath)
                        String path = f.getPath().toString();
                        String name = f.getName();
                        // Files with no dot in their name are skipped.
                        if (name.indexOf(".") != -1) {
                            // The extension is the text after the last dot, compared in lower
                            // case. Example: Report.Final.PDF gives pdf and matches, while
                            // backup.tar.gz gives gz and does not.
                            String extension = name.substring(name.lastIndexOf(".") + 1);
                            for (int i = 0; i < showFileType.length; i++) {
                                if (showFileType[i].equals(extension.toLowerCase())) {
                                    // A match adds the File and its path together, so both lists
                                    // hold the same entries, and break stops at the first matching
                                    // type.
                                    filesList.add(f);
                                    mListPath.add(path);

                                    //将文件全路径加入列表
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Runs at the end of every recursive call, so filesList is re-sorted newest first
            // after each directory; the sort in the root call gives the order first shown.
            Collections.sort(filesList, new FileComparatorlastModified());
        }
    }

    // 适配器
    class Adapter extends BaseAdapter {

        private TextView itemText;// 名称
        private TextView file_time;// 修改时间
        private ImageView file_type;// 类型图片
        private TextView file_size;// 文件大小
        private LayoutInflater inflater = null;
        private Context context;
        /**
         * Row views are cached by position: getView builds a row once and then returns the cached
         * one, ignoring convertView, so checkbox state and text only change when a new Adapter is
         * built.
         */
        private HashMap<Integer, View> mView;
        /**
         * visiblecheck and ischeck hold per-position checkbox visibility and checked state, filled
         * for every index of filesList when the Adapter is built.
         */
        public HashMap<Integer, Integer> visiblecheck;//用来控制CheckBox的显示状况
        public HashMap<Integer, Boolean> ischeck;

        public Adapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = new HashMap<Integer, View>();
            visiblecheck = new HashMap<Integer, Integer>();
            ischeck = new HashMap<Integer, Boolean>();
            // Checkboxes always start unchecked; only their visibility depends on isMulChoice.
            if (isMulChoice) {
                for (int i = 0; i < filesList.size(); i++) {
                    //参数初始化
                    ischeck.put(i, false);
                    visiblecheck.put(i, View.VISIBLE);
                }
            } else {
                for (int i = 0; i < filesList.size(); i++) {
                    ischeck.put(i, false);
                    visiblecheck.put(i, View.GONE);
                }
            }
        }

        @Override
        public int getCount() {
            return filesList.size();
        }

        @Override
        public Object getItem(int position) {
            return filesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // 取缓存的列表项视图
            View view = mView.get(position);

            // Binding happens only on a cache miss; itemText, file_type and the other view fields
            // are shared across rows and keep only the last row built.
            if (view == null) {
                view = inflater.inflate(R.layout.tc_activity_myfiles_list_item, null); // 加载每一项布局
                itemText = (TextView) view.findViewById(R.id.ItemText); // 获取文件名视图内容
                file_type = (ImageView) view.findViewById(R.id.file_type);// 图标
                file_time = (TextView) view.findViewById(R.id.file_time); // 获取文件最后修改时间视图内容
                file_size = ((TextView) view.findViewById(R.id.file_size));// 获取文件大小
                final CheckBox ceb = (CheckBox) view.findViewById(R.id.check);// 复选框

                // tag forces every box checked for select-all; otherwise the state comes from
                // ischeck, which every new Adapter sets to false.
                if (tag) {
                    ceb.setChecked(true);// 全选时设置为选中
                } else {
                    ceb.setChecked(ischeck.get(position));
                }

                ceb.setVisibility(visiblecheck.get(position));//如果是多选操作，CheckBox显示

                long time = filesList.get(position).lastModified();// 获取文件最后修改时间

                // 时间格式化
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");

                // 获取文件名称
                String path = filesList.get(position).getPath();
                // The name is the part after the last slash. Example: /storage/Download/a.pdf
                // gives a.pdf; a path with no slash is kept whole, because lastIndexOf returns -1
                // and the substring then starts at 0.
                String name = path.substring(path.lastIndexOf("/") + 1, path.length()); // 获取文件名称

                file_time.setText(dateFormat.format(new Date(time)));
                itemText.setText(name);

                // 文件图片
                file_type.setImageResource(R.drawable.ic_files);

                // 文件大小
                File f1 = filesList.get(position);
                long size = f1.length();
                // Example: a 1536-byte file shows as 1.50KB.
                String fileSize = g.FormetFileSize(size);
                file_size.setText(fileSize);

                // 单击查看列表项内容
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // In multi-select mode a row tap toggles the box and keeps selectid in
                        // step; remove matches by File.equals, so it also finds the File objects
                        // that eChanged creates from paths.
                        if (isMulChoice) {
                            if (ceb.isChecked()) { //如果已经选中
                                ceb.setChecked(false); //取消CheckBox选中状态
                                selectid.remove(filesList.get(position)); //将此数据从选中删除项中剔除
                            } else {
                                ceb.setChecked(true); //设置此项为选中
                                selectid.add(filesList.get(position));
                            }
                        } else {
                            String path = filesList.get(position).getPath();
                            FileHelper fileHelper = new FileHelper(context);

                            //通过文件帮助类打开文件
                            fileHelper.openFile(path);
                        }
                    }
                });
                // The cached row is returned for this position from now on.
                mView.put(position, view);
            }
            return view;
        }
    }

    /**
     * 获得文件大小
     *
     *
     */
    public class GetFileSize {
        /**
         * Picks the largest unit the size reaches, stepping by 1024, and formats with two
         * decimals. Example: 500 gives 500.00B, 1536 gives 1.50KB, 3145728 gives 3.00MB. The
         * pattern requires no integer digit, so 0 gives .00B.
         */
        public String FormetFileSize(long fileS) {
            DecimalFormat df = new DecimalFormat("#.00");
            String fileSizeString = "";
            if (fileS < 1024) {
                fileSizeString = df.format((double) fileS) + "B";
            } else if (fileS < 1048576) {
                fileSizeString = df.format((double) fileS / 1024) + "KB";
            } else if (fileS < 1073741824) {
                fileSizeString = df.format((double) fileS / 1048576) + "MB";
            } else {
                fileSizeString = df.format((double) fileS / 1073741824) + "GB";
            }
            return fileSizeString;
        }
    }

    /**
     * 文件排序
     *
     *
     */
    public class FileComparatorName implements Comparator<File> {
        /**
         * A collator for the Chinese locale, so names order by that locale's collation rules
         * instead of by raw character codes.
         */
        Collator myCollator = Collator.getInstance(java.util.Locale.CHINA);

        @Override
        public int compare(File file1, File file2) {
            String path1 = file1.getPath().toString();
            String name1 = path1.substring(path1.lastIndexOf("/") + 1, path1.length()); // 获取文件名称
            String path2 = file2.getPath().toString();
            String name2 = path2.substring(path2.lastIndexOf("/") + 1, path2.length()); // 获取文件名称
            // The result is clamped to -1, 0 or 1 and sorts ascending by file name only, so files
            // with the same name in different folders compare equal.
            return myCollator.compare(name1, name2) < 0 ? -1 : (myCollator
                    .compare(name1, name2) > 0 ? 1 : 0);
        }
    }

    public class FileComparatorSize implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {

            try {
                // Larger files sort first: comparing a 10-byte file with a 20-byte file returns 1.
                // File.length gives 0 for a missing file, so such entries sort last.
                long size1 = file1.length();
                long size2 = file2.length();
                if (size1 < size2) {
                    return 1;
                } else if (size1 == size2) {
                    return 0;
                } else {
                    return -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;


        }
    }

    public class FileComparatorlastModified implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            // Newest first: a file modified at 2000 compared with one modified at 1000 returns -1,
            // so it goes ahead. Files with equal timestamps keep their relative order because
            // Collections.sort is stable.
            if (file1.lastModified() < file2.lastModified()) {
                return 1;
            } else if (file1.lastModified() == file2.lastModified()) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * 查询框动态监听
     */
    Runnable eChanged = new Runnable() {

        @Override
        public void run() {
            // The list is rebuilt from mListPath and sorted again by the order the header shows,
            // and holds new File objects built from the stored paths.
            String data = eSearch.getText().toString();
            // Clearing in place keeps the same list object that the Adapter and the other handlers
            // read.
            filesList.clear();
            // The name match is a case-sensitive substring test against the file-name part of each
            // stored path.
            getmDataSub(filesList, data);
            sortByOrder();
            adapter = new Adapter(MyFilesActivity.this);
            listView.setAdapter(adapter);
        }
    };

    /**
     * Same dispatch as the popup rows: the header label picks the comparator, and a label matching
     * none of the three leaves filesList in mListPath order.
     */
    private void sortByOrder() {
        String s = order.getText().toString();
        if (s.equals("按大小排序")) {
            Collections.sort(filesList, new FileComparatorSize());
        } else if (s.equals("按时间排序")) {
            Collections.sort(filesList, new FileComparatorlastModified());
        } else if (s.equals("按名称排序")) {
            Collections.sort(filesList, new FileComparatorName());
        }
    }

    private void set_eSearch_TextChanged() {
        eSearch = (EditText) findViewById(R.id.search);

        eSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit posts eChanged, so each keystroke rebuilds and re-sorts the whole
                // list.
                myhandler.post(eChanged);
            }
        });
    }

    /**
     * The parameter mDataSubs hides the field of the same name; eChanged passes filesList here, so
     * matches go into the shown list.
     */
    private void getmDataSub(ArrayList<File> mDataSubs, String data) {
        int length = mListPath.size();
        for (int i = 0; i < length; i++) {
            String path = mListPath.get(i);
            String name = path.substring(path.lastIndexOf("/") + 1, path.length()); // 获取文件名称
            // Example: the query rep matches report.pdf but not Report.pdf.
            if (name.contains(data)) {
                // 将名称匹配的文件加入集合
                File f1 = new File(path);
                mDataSubs.add(f1);
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In multi-select mode, back only leaves that mode, restoring the same state as the cancel
        // button, and returns without finishing; outside that mode the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isMulChoice) {
                isMulChoice = false;
                selectid.clear();
                tag = false;
                layoutBottom.setVisibility(View.GONE);
                cancel_delete.setText("文件浏览");
                btn_delete.setVisibility(View.VISIBLE);
                order_layout.setVisibility(View.VISIBLE);
                for (int i = 0; i < filesList.size(); i++) {
                    adapter.visiblecheck.put(i, View.GONE);
                    adapter.ischeck.put(i, false);
                }
                adapter = new Adapter(MyFilesActivity.this);
                listView.setAdapter(adapter);
                return false;
            }
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}

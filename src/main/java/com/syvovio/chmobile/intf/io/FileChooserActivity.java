/*
 * One-screen file browser on a plain ListView: showDir lists a directory into files, and the
 * adapter prepends a ".." row whenever currentDir has a parent, so list positions are shifted by
 * one against files. A click moves to the parent, descends into a folder, or returns the chosen
 * file. Layouts and icons are looked up by name at runtime.
 */
package com.syvovio.chmobile.intf.io;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 本地文件选择：从Intent的data目录（默认"/"）开始浏览，点文件夹进入，点".."返回上级，
 * 点文件后以RESULT_OK返回，data为该文件的file:// Uri；按返回键为RESULT_CANCELED。
 */
public class FileChooserActivity extends Activity {

    private File currentDir;
    /**
     * Entries of currentDir only, without the ".." row; showDir refills it in place.
     */
    private final List<File> files = new ArrayList<File>();
    private FileAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        // Only the path of the data Uri is used, so its scheme is ignored.
        String start = data != null && data.getPath() != null ? data.getPath() : "/";
        ListView listView = new ListView(this);
        setContentView(listView);
        // Must exist before showDir, which calls notifyDataSetChanged on it.
        adapter = new FileAdapter();
        File dir = new File(start);
        // A missing or non-directory start path falls back to the root.
        showDir(dir.isDirectory() ? dir : new File("/"));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onFileClick(position);
            }
        });
    }

    private void onFileClick(int position) {
        // Row 0 is ".." unless the current folder is the root, where getParentFile is null.
        if (hasParent() && position == 0) {
            showDir(currentDir.getParentFile());
            return;
        }
        // Removes the shift: in /sdcard with files [a, b], row 2 is files.get(1), which is b; at /
        // with [a, b], row 1 is b.
        File file = files.get(hasParent() ? position - 1 : position);
        if (file.isDirectory()) {
            showDir(file);
        } else {
            Intent intent = new Intent();
            intent.setData(Uri.fromFile(file));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private boolean hasParent() {
        return currentDir.getParentFile() != null;
    }

    private void showDir(File dir) {
        currentDir = dir;
        setTitle(dir.getAbsolutePath());
        files.clear();
        // listFiles gives null for unreadable folders, which then show only the ".." row.
        File[] list = dir.listFiles();
        if (list != null) {
            // Folders come first, then entries sort case-insensitively by name; for example,
            // [b.txt, Docs, a.txt] becomes [Docs, a.txt, b.txt].
            Arrays.sort(list, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            files.addAll(Arrays.asList(list));
        }
        adapter.notifyDataSetChanged();
    }

    private int res(String name, String type) {
        // Resolved by name within this app's package; getIdentifier returns 0 when no such
        // resource exists.
        return getResources().getIdentifier(name, type, getPackageName());
    }

    private class FileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Adds one extra row for ".." everywhere except the root.
            return files.size() + (hasParent() ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return hasParent() ? (position == 0 ? currentDir.getParentFile() : files.get(position - 1)) : files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(res("chjssdk_adapter_file_list", "layout"), parent, false);
            }
            ImageView icon = (ImageView) convertView.findViewById(res("img", "id"));
            TextView name = (TextView) convertView.findViewById(res("info", "id"));
            if (hasParent() && position == 0) {
                icon.setImageResource(res("chjssdk_icon_folder_back", "drawable"));
                name.setText("..");
            } else {
                File file = (File) getItem(position);
                icon.setImageResource(res(file.isDirectory() ? "chjssdk_icon_folder" : "chjssdk_icon_file", "drawable"));
                name.setText(file.getName());
            }
            return convertView;
        }
    }
}

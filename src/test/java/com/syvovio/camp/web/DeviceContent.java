package com.syvovio.camp.web;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.android.internal.telephony.ISms;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts and pictures (Robolectric has neither provider): one contact with a phone,
 * a mail and an address, and the pictures put on the phone by the test.
 */
public class DeviceContent extends ContentProvider {
    static final List<String> pictures = new ArrayList<>();

    /** Registers the contacts and media providers of the phone, with no pictures yet. */
    static void install() {
        pictures.clear();
        Robolectric.setupContentProvider(DeviceContent.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(DeviceContent.class, MediaStore.AUTHORITY);
    }

    /** The phone's SMS service (Robolectric has none), which SmsManager asks for the SIM to divide a text for. */
    static void installSms() {
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 1
                        : method.getReturnType() == boolean.class ? Boolean.FALSE
                        : method.getReturnType() == IBinder.class ? new Binder() : null);
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
    }

    /** A picture on the phone; its content Uri. */
    static Uri addPicture(String path) {
        pictures.add(path);
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(pictures.size()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String path = uri.getPath();
        if (uri.getAuthority().equals(MediaStore.AUTHORITY)) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE});
            if (path.startsWith("/external/images/media")) {
                String id = uri.getLastPathSegment();
                for (int i = 0; i < pictures.size(); i++) {
                    if (id.equals("media") || id.equals(String.valueOf(i + 1))) {
                        c.addRow(new Object[] {i + 1, pictures.get(i), "image/png"});
                    }
                }
            }
            return c;
        }
        if (path.equals("/contacts")) {
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            c.addRow(new Object[] {1, "张三", "1"});
            return c;
        }
        // phones, emails and postal addresses of contact 1 ("contact_id = 1")
        MatrixCursor c = new MatrixCursor(new String[] {"data1"});
        if (selection != null && selection.replace(" ", "").endsWith("=1")) {
            c.addRow(new Object[] {path.endsWith("/phones") ? "13800000001"
                    : path.endsWith("/emails") ? "zhangsan@example.com" : "北京市海淀区"});
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

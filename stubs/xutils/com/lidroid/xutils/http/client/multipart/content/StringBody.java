// Stand-in for xUtils 2.x (com.lidroid.xutils): text part of a MultipartEntity, backed by httpmime.
package com.lidroid.xutils.http.client.multipart.content;

import java.nio.charset.Charset;

import org.apache.http.entity.ContentType;

public class StringBody extends org.apache.http.entity.mime.content.StringBody {
    public StringBody(String text, String mimeType, Charset charset) {
        super(text, ContentType.create(mimeType, charset));
    }
}

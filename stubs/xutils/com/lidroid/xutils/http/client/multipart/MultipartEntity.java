// Stand-in for xUtils 2.x (com.lidroid.xutils): multipart/form-data HttpEntity, backed by httpmime.
package com.lidroid.xutils.http.client.multipart;

@SuppressWarnings("deprecation")
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {
    public MultipartEntity() {
        super();
    }
}

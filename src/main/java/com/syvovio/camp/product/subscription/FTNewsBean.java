package com.syvovio.camp.product.subscription;

/**
 * One row of the subscribed news list (ftNewslist "Data"): id, title, time and the detail page
 * address opened by FTNewsDetailWebActivity.
 */
public class FTNewsBean {
    private String id;
    private String title;
    private String time;
    private String detailUrl;

    public FTNewsBean(String id, String title, String time, String detailUrl) {
        this.id = id;
        this.title = title;
        this.time = time;
        this.detailUrl = detailUrl;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public String getDetailUrl() {
        return detailUrl;
    }
}

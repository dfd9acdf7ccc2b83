/*
 * Value for one bound device: id, model and bind time are set once in the constructor and only
 * read through getters.
 */
package com.syvovio.camp.touchc.personal.detail;

/**
 * 绑定的设备（device_bind 返回的一项）
 */
public class DeviceEntity {
    /** 设备id，解绑时拼在 device_unbind 地址后 */
    private String deviceId;
    /** 机型 */
    private String phoneModel;
    /** 绑定时间 */
    private String time;

    /**
     * Values are stored as given; null is not checked.
     */
    public DeviceEntity(String deviceId, String phoneModel, String time) {
        this.deviceId = deviceId;
        this.phoneModel = phoneModel;
        this.time = time;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public String getTime() {
        return time;
    }
}

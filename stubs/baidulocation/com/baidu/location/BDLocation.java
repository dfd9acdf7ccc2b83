// Stand-in for the Baidu location SDK (com.baidu.location): one location fix, as the caller sets it.
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    private String time = "";
    private int locType;
    private double latitude;
    private double longitude;
    /**
     * This stub has no setter for radius or speed, so both stay 0, whereas Baidu's BDLocation has
     * setRadius and setSpeed.
     */
    private float radius;
    private float speed;
    private int satelliteNumber;
    private String addrStr;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getRadius() {
        return radius;
    }

    public float getSpeed() {
        return speed;
    }

    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public void setAddrStr(String addrStr) {
        this.addrStr = addrStr;
    }
}

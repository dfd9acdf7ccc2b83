package com.syvovio.camp.touchc.personal.detail.addpicker;

/**
 * wheel view适配器
 */
public interface WheelAdapter {
    /**
     * 接口获取数据项的数量
     *
     * @return 项目的数量
     */
    public int getItemsCount();

    /**
     * 从指定的所在地获取接口项目
     *
     * @param index the item index
     * @return 指定位置的项目
     */
    public String getItem(int index);

    /**
     * 获取项目需要的最大长度
     *
     * @return 项目需要的最大长度
     */
    public int getMaximumLength();
}

package com.syvovio.chmobile.intf.io;

public interface IChNativeIO {

	/**
	 * 读取文件内容,仅支持文本文件。
	 *
	 * @param filename 文件名称
	 * @return File data
	 */
	public String readFile(String filename);

	/**
	 * 写入文件内容,仅支持文本文件。
	 *
	 * @param filename 文件名称
	 * @param msg
	 * @param successKey  写入文件成功回调函数
	 * @param failKey 写入文件失败回调函数
	 */
	public boolean writeFile(String filename, String msg, String successKey, String failKey);

	/**
	 * 删除文件
	 *
	 * @param filename 文件名称
	 */
	public boolean deleteFile(String filename);

	/**
	 * 是否包含这个键值
	 *
	 * @param key
	 */
	public boolean containsSharedValue(String dbName, String key);

	/**
	 * 根据传过来的key值,返回它对应的value值
	 *
	 * @param key
	 */
	public String getSharedValue(String dbName, String key);

	/**
	 * 添加键值对格式的数据
	 *
	 * @param key
	 */
	public String putSharedValue(String dbName, String key, String value);

	/**
	 * 移除这个键值数据
	 *
	 * @param key
	 */
	public boolean removeSharedValue(String dbName, String key);

	/**
	 * 清除这个key键值的数据
	 *
	 * @param key
	 */
	public boolean clearSharedCache(String key);

	/**
	 * 获取设备信息
	 */
	public void getDeviceInfo(String successKey, String failKey);

	/**
	 * 截图
	 */
	public void screenShot(String successKey, String failKey);

	/**
	 * 获取接插件信息
	 */
	public void getConnecter(String connecterId, String successKey, String failKey);

	/**
	 * 获取接插件信息
	 */
	public void getConnecterList(String successKey, String failKey);

	/**
	 * 打开数据库，如果path不存在，那么就创建对应的数据库
	 */
	public String openDataBase(String path);

	/**
	 * 执行sql语句
	 */
	public void execSql(String path, String sql, String successKey, String failKey);

	/**
	 * 关闭数据库
	 *
	 * @param path
	 */
	public String closeDataBase(String path);

	/**
	 * 下载apk
	 *
	 * @param urlAdress 下载地址
	 * @param fileName 文件名称
	 */
	public boolean downloadApp(String urlAdress, String fileName, String successKey, String failKey);

	/**
	 * 解压,zip文件路径
	 */
	public void unZipApp(String folderPath, String endPath, String successKey, String failKey);


}

/*
 * Constants shared by the app: update address and log file name.
 */
package com.xbl.staract;

public class SysConstant {
    // 更新地址：没有更新服务器，指向本机
    public static final String UPDATE_URL = "http://localhost/update";
    // 游戏日志文件名，位于可写目录(getFilesDir)
    public static final String LOG_FILE = "game.log";
}

/*
 * Prints one tagged line to standard error.
 */
package cn.xiaoneng.utils;

// 日志：每次输出一行
public class XNLOG {

    public static void i(String tag, String msg){
        System.err.println("XNLOG " + tag + ": " + msg);
    }
}

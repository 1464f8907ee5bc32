package cn.xiaoneng.api;

// 应用间连接的回调，由调用者传入
public interface IAPPListener {

    // 0: 断开连接  1：连接中  2: 已连接
    void onConnectStatus(int status);

    // 发布信息ACK
    void onPublishACK(boolean success, String message);

    // 接收对端APP的信息
    void onPublish(String message);
}

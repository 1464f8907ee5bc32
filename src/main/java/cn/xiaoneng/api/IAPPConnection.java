package cn.xiaoneng.api;

// 应用间连接：连接对端APP并向其发信息
public interface IAPPConnection {

    // 让应用间连接开始去连接对方APPID
    void connect();

    // 断开应用间连接
    void disconnect();

    // 向对端APP发信息，结果经 IAPPListener.onPublishACK 返回
    void publishWithACK(String message);

    // 0: 断开连接  1：连接中  2: 已连接
    int getConnectStatus();

    String getSessionid();

    // 设置超时参数：
    void setTimeoutLong(long connecttimeout, long requesttimeout, long keepalivetimeout);
}

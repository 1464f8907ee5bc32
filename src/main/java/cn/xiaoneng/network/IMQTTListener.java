package cn.xiaoneng.network;

// MQTTConnection 的回调
public interface IMQTTListener {

    // 0: 断开连接  1：连接中  2: 连接建立
    void onConnectStatus(int status);

    // 订阅确认
    void onSubscribeACK(boolean success, String[] topics);

    // 发布信息ACK
    void onPublishACK(boolean success, String message);

    // 接收发布信息
    void onPublish(String topic, String message);
}

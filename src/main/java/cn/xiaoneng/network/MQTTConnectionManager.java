/*
 * Lazily creates and starts one MQTTConnection per host string, using the clientid and userid last
 * given to init(); all access goes through the synchronized singleton.
 */
package cn.xiaoneng.network;

import java.util.HashMap;
import java.util.Map;

// 管理每个 host 的 MQTT 连接
public class MQTTConnectionManager {

    private static MQTTConnectionManager _instance = null;

    private String _clientid;
    private String _userid;
    private Map<String, MQTTConnection> _connections = new HashMap<String, MQTTConnection>();

    public static synchronized MQTTConnectionManager getInstance(){
        if(_instance==null) _instance = new MQTTConnectionManager();
        return _instance;
    }

    // 保存之后新建连接所用的 clientid 与 userid
    public synchronized void init(String clientid, String userid){
        _clientid = clientid;
        _userid = userid;
    }

    // 每个 host（如 tcp://127.0.0.1:1883）一个连接，第一次获取时用当前的 id 新建并开始连接
    public synchronized MQTTConnection getMQTT(String host){
        MQTTConnection mqtt = _connections.get(host);
        if(mqtt==null){
            mqtt = new MQTTConnection(host, _clientid, _userid);
            _connections.put(host, mqtt);
            mqtt.start();
        }
        return mqtt;
    }
}

/*
 * Keeps one MQTT client connection to a host and shares it among the APPConnections added to it.
 * Every action and every library callback runs on one hawtdispatch queue, so _connection is only
 * set and used there. start() queues the first connect(). On success it subscribes C/<clientid>
 * and reports connected to each APPConnection; any failure reports disconnected and queues a new
 * connect() after RETRY_INTERVAL. Incoming messages go out by subscribed topic, and publish and
 * subscribe results go out by appid.
 */
package cn.xiaoneng.network;

import cn.xiaoneng.utils.XNLOG;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.hawtdispatch.Dispatch;
import org.fusesource.hawtdispatch.DispatchQueue;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

// 一个 host 上的 MQTT 连接，由加入的 APPConnection 共用
public class MQTTConnection {

    private long RETRY_INTERVAL = 3000L;                  // 连接失败或断开后重试的间隔时间

    private String _host;
    private String _clientid;
    private MQTT _mqtt = new MQTT();
    private DispatchQueue _queue;                          // 连接的所有动作与回调都在这个队列上执行
    private CallbackConnection _connection;
    /**
     * Copy-on-write because callers add and remove entries on their own threads while the queue
     * thread loops over the list in setStatus, onMessage and the ack callbacks.
     */
    private List<APPConnection> _appconnections = new CopyOnWriteArrayList<APPConnection>();

    public MQTTConnection(String host, String clientid, String userid){
        // An exception here, such as from setHost on a string that is not a valid URI, is only
        // printed and leaves the object partly set up.
        try{
            _host = host;
            _clientid = clientid;
            _queue = Dispatch.createQueue("MQTTConnection " + host);
            // With this queue the library also runs its listener and callbacks on _queue, so they
            // never overlap with the tasks this class queues.
            _mqtt.setDispatchQueue(_queue);
            _mqtt.setHost(host);
            _mqtt.setClientId(clientid);
            // 遗嘱：本端掉线时对端从 W/<userid> 得知
            _mqtt.setWillTopic("W/" + userid);
            _mqtt.setWillMessage(userid);
            // 每次只试一次，失败与断开都由本类报告并重试
            _mqtt.setConnectAttemptsMax(0);
            _mqtt.setReconnectAttemptsMax(0);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void start(){
        // Queued rather than called, so connect() runs on _queue; MQTTConnectionManager calls this
        // once, right after creating the object.
        _queue.execute(() -> connect());
    }

    public void addAppConnection(APPConnection appconnection){
        // The new APPConnection hears only later status changes; the current status is not
        // replayed to it.
        _appconnections.add(appconnection);
    }

    // 移除应用连接，并取消其余应用连接都不再订阅的主题
    public void removeAppConnection(APPConnection appconnection){
        try{
            // Removed first so isSubscribed() checks only the remaining connections: a topic
            // another APPConnection also holds stays subscribed, and only topics nobody else uses
            // are unsubscribed.
            _appconnections.remove(appconnection);
            final List<UTF8Buffer> topics = new ArrayList<UTF8Buffer>();
            for(String topic : appconnection.getSubscribeTopic()){
                if(!isSubscribed(topic)) topics.add(new UTF8Buffer(topic));
            }
            if(topics.isEmpty()) return;
            _queue.execute(() -> _connection.unsubscribe(topics.toArray(new UTF8Buffer[0]), ack(null, null, null)));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    // QoS 高于 AT_MOST_ONCE 时，结果交给该 appid 的应用连接
    public void publish(final String appid, final String topic, final String msg, final QoS qos){
        _queue.execute(() -> {
            try{
                // With AT_MOST_ONCE no APPConnection gets onPublishACK; with a higher QoS each
                // APPConnection whose appid matches does.
                String ackappid = (qos == QoS.AT_MOST_ONCE) ? null : appid;
                // Sent as UTF-8 bytes without the retain flag; a null msg throws inside the try,
                // so it is only printed and no ack follows.
                _connection.publish(topic, msg.getBytes("UTF-8"), qos, false, ack(ackappid, msg, null));
            }catch(Exception e){
                e.printStackTrace();
            }
        });
    }

    // 订阅结果交给该 appid 的应用连接
    public void subscribe(final String appid, final String[] topics){
        _queue.execute(() -> _connection.subscribe(toTopics(topics), ack(appid, null, topics)));
    }

    // 开始一次连接：连上后订阅路由应答主题 C/<clientid>
    private void connect(){
        try{
            // Reported before every attempt, retries included, so each attempt shows connecting
            // and then connected or disconnected.
            setStatus(APPConnection.AT_CONNECTING);
            final CallbackConnection connection = _mqtt.callbackConnection();
            _connection = connection;
            connection.listener(new Listener(){
                // Both do nothing; this class reacts to a lost connection only through onFailure,
                // which calls retry().
                public void onConnected(){}
                public void onDisconnected(){}
                public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack){
                    onMessage(topic.toString(), body.utf8().toString());
                    // The message is acknowledged to the broker only after every matching
                    // APPConnection has handled it.
                    ack.run();
                }
                public void onFailure(Throwable value){
                    retry(value);
                }
            });
            connection.connect(new Callback<Void>(){
                public void onSuccess(Void value){
                    // Subscribes with this object's own clientid and reports connected at once,
                    // without waiting for that subscription's ack.
                    connection.subscribe(toTopics(new String[]{ "C/" + _clientid }), ack(null, null, null));
                    setStatus(APPConnection.AT_CONNECTED);
                }
                public void onFailure(Throwable value){
                    retry(value);
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    // 连接失败或断开：报告断开，过 RETRY_INTERVAL 再连
    private void retry(Throwable value){
        XNLOG.i("MQTTConnection", _host + " " + value);
        setStatus(APPConnection.AT_DISCONNECTED);
        _queue.executeAfter(RETRY_INTERVAL, TimeUnit.MILLISECONDS, () -> connect());
    }

    private void setStatus(int status){
        for(APPConnection appconnection : _appconnections){
            appconnection.onConnectStatus(status);
        }
    }

    // 收到的信息交给订阅了该主题的应用连接；无人订阅的主题（如路由应答）交给所有应用连接
    private void onMessage(String topic, String message){
        // Worked out once for the whole loop. For example, C/<clientid> is held by no
        // APPConnection, so every one gets that message, while a topic held by one APPConnection
        // reaches only that one.
        boolean bsubscribed = isSubscribed(topic);
        for(APPConnection appconnection : _appconnections){
            if(!bsubscribed || appconnection.hasSubscribeTopic(topic)){
                appconnection.onPublish(topic, message);
            }
        }
    }

    private boolean isSubscribed(String topic){
        for(APPConnection appconnection : _appconnections){
            if(appconnection.hasSubscribeTopic(topic)) return true;
        }
        return false;
    }

    private Topic[] toTopics(String[] topics){
        Topic[] result = new Topic[topics.length];
        for(int i=0;i<topics.length;++i){
            result[i] = new Topic(topics[i], QoS.AT_LEAST_ONCE);
        }
        return result;
    }

    // 发布或订阅的结果交给 appid 的应用连接：有 topics 时为订阅确认，否则为发布确认；appid 为 null 时只记录失败
    private <T> Callback<T> ack(final String appid, final String msg, final String[] topics){
        return new Callback<T>(){
            public void onSuccess(T value){
                report(true);
            }
            public void onFailure(Throwable value){
                XNLOG.i("MQTTConnection", _host + " " + value);
                report(false);
            }
            private void report(boolean success){
                if(appid==null) return;
                for(APPConnection appconnection : _appconnections){
                    // Every APPConnection with that appid gets the result, not only the caller;
                    // two connections sharing appid app1 both get each publish ack.
                    if(!appid.equals(appconnection.getAppid())) continue;
                    if(topics!=null) appconnection.onSubscribeACK(success, topics);
                    else appconnection.onPublishACK(success, msg);
                }
            }
        };
    }
}

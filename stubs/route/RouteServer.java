// Stand-in for the route server that APPConnection talks to: it is not the real one. It starts an
// embedded Moquette broker on this machine (no persistence, no telemetry) and answers
// requestServer on S/ROUTE/+ with responseServer on C/<clientid>.
package route;

import cn.xiaoneng.utils.MQTTJSON;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import io.moquette.broker.Server;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Promise;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONArray;

public class RouteServer {

    private Server _broker = new Server();
    private CallbackConnection _connection;
    private Map<String, String> _sessions = new HashMap<String, String>();   // 两个用户 -> sessionid

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1883;
        new RouteServer().start(port);
        System.out.println("route server stand-in on tcp://127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    public void start(int port) throws Exception {
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", String.valueOf(port));
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        props.setProperty("websocket_port", "disabled");
        _broker.startServer(props);

        MQTT mqtt = new MQTT();
        mqtt.setHost("tcp://127.0.0.1:" + port);
        mqtt.setClientId("ROUTE");
        _connection = mqtt.callbackConnection();
        _connection.listener(new Listener(){
            public void onConnected(){}
            public void onDisconnected(){}
            public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack){
                onRequest(body.utf8().toString());
                ack.run();
            }
            public void onFailure(Throwable value){}
        });
        final Promise<byte[]> ready = new Promise<byte[]>();
        _connection.getDispatchQueue().execute(() -> _connection.connect(new Callback<Void>(){
            public void onSuccess(Void value){
                _connection.subscribe(new Topic[]{ new Topic("S/ROUTE/+", QoS.AT_LEAST_ONCE) }, ready);
            }
            public void onFailure(Throwable value){
                ready.onFailure(value);
            }
        }));
        ready.await(10, TimeUnit.SECONDS);
    }

    public void stop(){
        _connection.getDispatchQueue().execute(() -> _connection.kill(null));
        _broker.stopServer();
    }

    // params: [userid, clientid, appid, targetuserid, sessionid]
    private void onRequest(String message){
        try{
            MQTTJSON request = new MQTTJSON(message);
            JSONArray params = request.getParams();
            if(!"requestServer".equals(request.getMethod()) || params == null || params.length() < 5) return;
            String userid = params.getString(0);
            String targetuserid = params.getString(3);
            String sessionid = params.getString(4);
            String pair = userid.compareTo(targetuserid) < 0 ? userid + "\n" + targetuserid : targetuserid + "\n" + userid;
            if(sessionid.isEmpty()) sessionid = _sessions.get(pair);
            if(sessionid == null) sessionid = UUID.randomUUID().toString();
            _sessions.put(pair, sessionid);

            String[] answer = { "A/" + sessionid + "/" + targetuserid, "W/" + targetuserid, "A/" + sessionid + "/" + userid, params.getString(2), sessionid };
            _connection.publish("C/" + params.getString(1), new MQTTJSON("responseServer", answer).toString().getBytes("UTF-8"),
                    QoS.AT_LEAST_ONCE, false, new Promise<Void>());
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}

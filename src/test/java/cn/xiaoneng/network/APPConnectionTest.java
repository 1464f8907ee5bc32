/*
 * Starts a RouteServer on a free port before each test and drives real APPConnections against it.
 * Every callback is recorded in a Recorder, and the test polls the lists until they equal the
 * expected sequence. Peers use different host spellings, and so get separate MQTTConnections,
 * except where a test gives two peers the same host. After each test every peer made through
 * peer() is disconnected and the server is stopped.
 */
package cn.xiaoneng.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.xiaoneng.api.IAPPListener;
import cn.xiaoneng.utils.MQTTJSON;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import route.RouteServer;

// 通过路由服务替身（内嵌 broker）驱动真实的 APPConnection
public class APPConnectionTest {

    /**
     * The lists are copy-on-write because callbacks arrive on other threads while the test thread
     * polls them; an ack is stored as success:message, e.g. true:hi.
     */
    static class Recorder implements IAPPListener {
        List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
        List<String> acks = new CopyOnWriteArrayList<String>();
        List<String> messages = new CopyOnWriteArrayList<String>();
        public void onConnectStatus(int status){ statuses.add(status); }
        public void onPublishACK(boolean success, String message){ acks.add(success + ":" + message); }
        public void onPublish(String message){ messages.add(message); }
    }

    private int _port;
    private RouteServer _server;
    private List<APPConnection> _peers = new CopyOnWriteArrayList<APPConnection>();

    @Before
    public void startServer() throws Exception {
        _port = freePort();
        _server = new RouteServer();
        _server.start(_port);
    }

    @After
    public void stopServer(){
        for(APPConnection peer : _peers) peer.disconnect();
        _server.stop();
    }

    private static int freePort() throws Exception {
        try(ServerSocket socket = new ServerSocket(0)){ return socket.getLocalPort(); }
    }

    // 每个用户用自己的 host 写法，得到自己的 MQTTConnection
    private APPConnection peer(String host, int port, String userid, String targetuserid, String sessionid, Recorder listener){
        APPConnection peer = new APPConnection("app1", userid, userid + "-c", "tcp://" + host + ":" + port + "/chat", targetuserid, sessionid, listener);
        _peers.add(peer);
        peer.connect();
        return peer;
    }

    private static void waitFor(List<?> list, Object... expected) throws Exception {
        // Polls every 100 ms, up to 300 times (about 30 s), until the list equals the expected
        // values in order and length; the final assertEquals then shows any mismatch. For example,
        // statuses [1, 2, 1] never equal [1, 2], so that wait fails.
        for(int i = 0; i < 300 && !list.equals(Arrays.asList(expected)); ++i) Thread.sleep(100);
        assertEquals(Arrays.asList(expected), list);
    }

    /**
     * JUnit makes a new instance for each test method, so each test starts with empty recorders.
     */
    private Recorder alice = new Recorder(), bob = new Recorder();
    private APPConnection alicepeer, bobpeer;

    private void connectBoth(String sessionid) throws Exception {
        alicepeer = peer("127.0.0.1", _port, "alice", "bob", sessionid, alice);
        waitFor(alice.statuses, 1, 2);
        bobpeer = peer("localhost", _port, "bob", "alice", null, bob);
        waitFor(bob.statuses, 1, 2);
    }

    @Test
    public void connectCompletesWithTheRouteServersSession() throws Exception {
        // Only alice passes s1. Bob passes null and is still expected to get s1, because the route
        // server keeps one session per user pair.
        connectBoth("s1");
        assertEquals(2, alicepeer.getConnectStatus());
        assertEquals("s1", alicepeer.getSessionid());
        assertEquals("s1", bobpeer.getSessionid());
    }

    @Test
    public void publishWithACKReachesThePeer() throws Exception {
        alicepeer = peer("127.0.0.1", _port, "alice", "bob", null, alice);
        // Published before alice is connected. Since the waits expect exactly [hi] and [true:hi],
        // neither this nor the blank line below may give a message at bob or an ack.
        alicepeer.publishWithACK("early");
        waitFor(alice.statuses, 1, 2);
        bobpeer = peer("localhost", _port, "bob", "alice", null, bob);
        waitFor(bob.statuses, 1, 2);
        alicepeer.publishWithACK(" ");
        alicepeer.publishWithACK("hi");
        waitFor(bob.messages, "hi");
        waitFor(alice.acks, "true:hi");
    }

    @Test
    public void peerWillMakesTheSideRequestAgain() throws Exception {
        connectBoth(null);
        // Plays the broker's will for bob by publishing W/bob directly; alice is expected to go
        // through connecting and connected a second time.
        MQTT mqtt = new MQTT();
        mqtt.setHost("tcp://127.0.0.1:" + _port);
        BlockingConnection will = mqtt.blockingConnection();
        will.connect();
        will.publish("W/bob", "bob".getBytes("UTF-8"), QoS.AT_LEAST_ONCE, false);
        will.disconnect();
        waitFor(alice.statuses, 1, 2, 1, 2);
    }

    @Test
    public void disconnectedSideGetsNoMoreMessages() throws Exception {
        connectBoth(null);
        bobpeer.disconnect();
        // Gives bob's disconnect time to take effect; alice's publish must still be acked true
        // while bob receives nothing.
        Thread.sleep(500);
        alicepeer.publishWithACK("gone");
        waitFor(alice.acks, "true:gone");
        Thread.sleep(500);
        assertEquals(Arrays.asList(), bob.messages);
    }

    @Test
    public void reconnectsAfterTheBrokerIsBack() throws Exception {
        connectBoth(null);
        // After the broker stops, alice should show connecting again. The new RouteServer on the
        // same port has no stored sessions, and both peers must get back to connected and exchange
        // a message.
        _server.stop();
        waitFor(alice.statuses, 1, 2, 1);
        _server = new RouteServer();
        _server.start(_port);
        waitFor(alice.statuses, 1, 2, 1, 2);
        waitFor(bob.statuses, 1, 2, 1, 2);
        bobpeer.publishWithACK("back");
        waitFor(alice.messages, "back");
    }

    // 同一 host 上的 MQTT 连接只订阅第一个 clientid 的 C/<clientid>，erin 的路由应答因而丢失
    @Test
    public void lostRouteResponseIsRetriedAndReportedAfterTheConnectTimeout() throws Exception {
        alicepeer = peer("127.0.0.1", _port, "alice", "bob", null, alice);
        waitFor(alice.statuses, 1, 2);
        Recorder erin = new Recorder();
        peer("127.0.0.1", _port, "erin", "bob", null, erin);
        // Erin, on the same host as alice, is expected to show connecting and then disconnected,
        // with no connected in between.
        waitFor(erin.statuses, 1, 0);
    }

    @Test
    public void invalidArgumentsLeaveConnectDoingNothing() throws Exception {
        // An empty appid and a null listener must each leave connect() with no callback and status
        // 0.
        new APPConnection("", "carol", "carol-c", "tcp://127.0.0.1:" + _port + "/chat", "bob", null, alice).connect();
        APPConnection nolistener = new APPConnection("app1", "carol", "carol-c", "tcp://127.0.0.1:" + _port + "/chat", "bob", null, null);
        nolistener.connect();
        assertEquals(Arrays.asList(), alice.statuses);
        assertEquals(0, nolistener.getConnectStatus());
    }

    @Test
    public void unreachableBrokerIsReportedAfterTheConnectTimeout() throws Exception {
        // Nothing listens on a fresh free port, so the expected sequence is connecting and then
        // disconnected.
        peer("127.0.0.1", freePort(), "dave", "bob", null, alice);
        waitFor(alice.statuses, 1, 0);
    }

    @Test
    public void routeRules() throws Exception {
        APPConnection carol = peer("127.0.0.1", freePort(), "carol", "bob", null, alice);
        // No broker runs on carol's port, so these route answers are fed straight to onPublish; a
        // wrong appid, a wrong method and non-JSON text must all leave the session id null.
        carol.onPublish("C/carol-c", new MQTTJSON("responseServer", new String[]{ "A/s9/bob", "W/bob", "A/s9/carol", "app2", "s9" }).toString());
        carol.onPublish("C/carol-c", new MQTTJSON("otherMethod", new String[]{ "A/s9/bob", "W/bob", "A/s9/carol", "app1", "s9" }).toString());
        carol.onPublish("C/carol-c", "not json");
        assertNull(carol.getSessionid());

        assertEquals("APPConnection 订阅成功，连接完成", APPConnection.getStatusString(APPConnection.AT_APPCOMPLETED));
        assertEquals("APPConnection 未知连接状态", APPConnection.getStatusString(9));

        MQTTJSON json = new MQTTJSON(new MQTTJSON("requestServer", new String[]{ "alice", "" }).toString());
        assertEquals("requestServer", json.getMethod());
        // The empty string parameter survives the JSON round trip as an empty string.
        assertEquals(2, json.getParams().length());
        assertTrue(json.getParams().getString(1).isEmpty());
    }
}

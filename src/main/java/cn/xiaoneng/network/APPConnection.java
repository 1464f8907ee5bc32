/*
 * Keeps one logical link between this app and a peer app, carried over an MQTT connection picked
 * by the host part of the address. The constructor parses the address into a host and an app name,
 * gets the MQTT connection for that host and registers itself with it. A link moves through
 * disconnected, connecting and connected, then requesting (a requestServer message on
 * S/ROUTE/<app>), subscribing (to the topics named in the responseserver reply) and completed once
 * that subscription is acknowledged. While not completed, GlobalTimer calls run() every second,
 * and any step held for 10 s is pushed forward again. The listener receives a coarser three-level
 * status, messages on the app topic and publish acks.
 */
package cn.xiaoneng.network;

import cn.xiaoneng.api.IAPPConnection;
import cn.xiaoneng.api.IAPPListener;
import cn.xiaoneng.utils.GlobalTimer;
import cn.xiaoneng.utils.MQTTJSON;
import cn.xiaoneng.utils.XNLOG;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

import org.fusesource.mqtt.client.QoS;

/**
 * State fields are written both from the MQTT callbacks and from the timer's run(); only
 * updateConnectStatus is synchronized.
 */
public class APPConnection implements IMQTTListener, Runnable,IAPPConnection {
    
    /**
     * Internal steps in the order a link advances; run() and updateAppConnectStatus switch on
     * these values.
     */
    public static final int AT_DISCONNECTED = 0x00;   // 断开连接
    public static final int AT_CONNECTING = 0x01;     // 连接中
    public static final int AT_CONNECTED = 0x02;      // 连接建立
    public static final int AT_APPREQUESTING = 0x03;  // 请求目标服务器
    public static final int AT_APPSUBSCRIBING = 0x04; // 订阅目标服务器
    public static final int AT_APPCOMPLETED = 0x05;   // 订阅成功，连接完成




    /**
     * Coarser status reported to IAPPListener and returned by getConnectStatus;
     * updateAppConnectStatus maps the AT_ steps onto these.
     */
    public static final int APPSTATUS_DISCONNECTED = 0x00;   // 断开连接
    public static final int APPSTATUS_CONNECTTING = 0x01;     // 连接中
    public static final int APPSTATUS_CONNECTED = 0x02;      // 连接建立

    // 连接配置：
    protected String _appid;
    protected String _userid;
    protected String _clientid;
    protected String _address;     // 连接地址
    protected String _host;
    protected String _appname;     // 用于拼接路由主题：S/ROUTE/ + _appname
    private String _targetuserid;
    private String _sessionid;
    // 连接中需要用到的参数：
    protected String _myapptopic;
    /**
     * These three topics stay null until a responseserver reply arrives; publishWithACK needs
     * _peertopic, and onPublish routes incoming topics by comparing them with the other two.
     */
    protected String _peertopic;
    protected String _peerwilltopic;
    protected String _peerroutetopic;
    /**
     * Holds the topics from the latest route reply only, and is refilled on each reply.
     */
    protected Set<String>  _mysubscribetopics = new HashSet<String>();

    protected MQTTConnection _mqtt;

    protected   int            _status             = AT_DISCONNECTED;              // 系统状态
    protected   long           _statusTimeStamp    = 0L;       // 更新系统状态时的时间戳
    private   long           _startConnectingTimeStamp    = 0L;       // 动作连接状态时间戳
    protected   long           _maxConnectTimeout  = 5000L;     // 连接超时时间
    protected   long           _maxRequestTimeout  = 10000L;     // 请求超时时间

    private long STATUS_TIMEOUT = 10000L;                // 状态保持总时间，超时后定时器重新推进连接动作
    private long START_CONNECT_TIMEOUT = 20000L;         // 创建连接总时间，超时后连接中状态视为断开
    private long STATUS_TIMER_INTERVAL = 1000L;          // 定时器检查状态间隔时间
    
    protected IAPPListener _applistener = null;
    
    protected int _appstatus = APPSTATUS_DISCONNECTED;
    
    // 构造函数：
    public APPConnection(
            String appid, 
            String userid, 
            String clientid, 
            String address,
            String targetuserid,
            String sessionid,
            IAPPListener listener) {
         
    	 // A missing required argument ends construction early with _mqtt left null, which
    	 // connect() and disconnect() check.
    	 try{
    		 if(appid==null || appid.length()<=0){
    	            return;
    	        }
    	        if(userid==null || userid.length()<=0){
    	            return;
    	        }
    	        if(clientid==null || clientid.length()<=0){
    	            return;
    	        }
    	        if(address==null || address.length()<=0){
    	            return;
    	        }
    	        
    	        if(listener==null){
    	            return;
    	        }
    	        
    	        _appid              = appid;
    	        _userid             = userid;
    	        _clientid           = clientid;
    	        _address            = address;
    	        _targetuserid       = targetuserid;
    	        _sessionid          = sessionid;
    	        _host               = getPureHost(address);    // 试着解析出 host 地址
    	        _appname            = getAppName(address);
    	        XNLOG.i("_host", "APPConnection connecting! address,_host,_appname=" + address + "," + _host + "," + _appname);

    	        _peerroutetopic     = "S/ROUTE/" + _appname;
    	    	// The fixed prefix keeps _peerroutetopic non-empty, so in practice this stops
    	    	// construction only when no host was parsed.
    	    	if(_host==null || _host.length()<=0 || _peerroutetopic==null || _peerroutetopic.length()<=0){
    	            return;
    	        }
    	        _myapptopic         = null;
    	        _peertopic          = null;
    	        _peerwilltopic      = null;
    	        _applistener        = listener;

    	        // The IMQTTListener methods below are how this object receives its events from the
    	        // connection it registers with here.
    	        MQTTConnectionManager.getInstance().init(clientid,userid);
    	        _mqtt = MQTTConnectionManager.getInstance().getMQTT(_host);
    	        _mqtt.addAppConnection(this);
    	 }catch(Exception e){
         	e.printStackTrace();
         }
    }
    
    // 设置超时参数：
    public void setTimeoutLong(long connecttimeout,long requesttimeout,long keepalivetimeout){
        try{
            // A negative value leaves the current timeout unchanged, while zero is accepted.
            if(connecttimeout>=0){
                _maxConnectTimeout = connecttimeout;
            }
            if(requesttimeout>=0){
                _maxRequestTimeout = requesttimeout;
            }
        }catch(Exception e){
        	e.printStackTrace();
        }
        return;
    }

    
    // 获取连接状态字符串：
    public static String getStatusString(int status){
        switch(status){
        case AT_DISCONNECTED:
            return("APPConnection 断开连接");
        case AT_CONNECTING:
            return("APPConnection 连接中");
        case AT_CONNECTED:
            return("APPConnection 连接建立");
        case AT_APPREQUESTING:
            return("APPConnection 请求目标服务器");
        case AT_APPSUBSCRIBING:
            return("APPConnection 订阅目标服务器");
        case AT_APPCOMPLETED:
            return("APPConnection 订阅成功，连接完成");
        default:
            return("APPConnection 未知连接状态");
        }
    }
    
    // 获取APP 连接状态：
    // 0: 断开连接
    // 1：连接中
    // 2: 已连接

    private String getAppStatusString(int appstatus){
        switch(appstatus){
        case APPSTATUS_DISCONNECTED:
            return("应用连接断开");
        case APPSTATUS_CONNECTTING:
            return("应用连接中");
        case APPSTATUS_CONNECTED:
            return("应用已连接");
        default:
            return("应用连接状态未知");
        }
    }
    /**
     * Reports to the listener only when the coarse status changes, and reports a disconnect only
     * after the 20 s start-connecting limit has passed. So a drop during reconnecting is hidden
     * from the app.
     */
    private void updateAppConnectStatus(int status){
        try{
            int newstatus = -1;
            switch(status){
            case AT_DISCONNECTED:
                newstatus = APPSTATUS_DISCONNECTED;
                break;
            case AT_CONNECTING:
            case AT_CONNECTED:
            case AT_APPREQUESTING:
            case AT_APPSUBSCRIBING:
                newstatus = APPSTATUS_CONNECTTING;
                break;
            case AT_APPCOMPLETED:
                newstatus = APPSTATUS_CONNECTED;
                break;
            default:
                newstatus = APPSTATUS_DISCONNECTED;
                break;
            }

            // 连接中，超时也归于断开连接
            boolean btoolongtoconnect = isStartConnectingTimeout();
            // Example: with the start stamp set at t=0, a request still pending at t=25000 is
            // reported as disconnected. At t=5000 an AT_DISCONNECTED step is not reported at all.
            if(btoolongtoconnect && newstatus == APPSTATUS_CONNECTTING) newstatus = APPSTATUS_DISCONNECTED;
            
            if(newstatus != APPSTATUS_DISCONNECTED || btoolongtoconnect == true){
                if(newstatus != _appstatus){
                    _appstatus = newstatus;
                    // 执行状态更新：
                    _applistener.onConnectStatus(newstatus);
                }
            }
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
    
    
    // 更新连接状态
    private synchronized boolean updateConnectStatus(int status){

        // 开始连接请求继续请求时的保护时间
        if(_startConnectingTimeStamp==0L && status != AT_APPCOMPLETED){
            // The clock starts at the first step that is not completion and is not reset by later
            // steps, so the 20 s limit covers the whole sequence, not one step. This runs even
            // when the status is unchanged.
            _startConnectingTimeStamp = System.currentTimeMillis();
        }

        // 完成连接时应去掉开始连接时间
        if(status == AT_APPCOMPLETED){
            _startConnectingTimeStamp = 0L;
        }

        // 状态相同的不需要更新系统状态：
        if(_status == status) return false;
        
        // Once completed the timer is dropped. Any other step keeps run() scheduled every
        // STATUS_TIMER_INTERVAL.
        if(status == AT_APPCOMPLETED){
            GlobalTimer.getInstance().removeRunable(this);
        }else{
            GlobalTimer.getInstance().addRunable(this,STATUS_TIMER_INTERVAL);
        }
        // The timestamp is taken only on an actual change, so run() measures how long the current
        // step has lasted.
        _status = status;
        _statusTimeStamp = new Date().getTime();

        // 更新APP的连接状态：
        updateAppConnectStatus(status);
        return true;
    }
    
    
    // 判断开始连接后是否已超过 START_CONNECT_TIMEOUT

    private boolean isStartConnectingTimeout(){
        long now = System.currentTimeMillis();
        // Example: started at t=1000, this turns true at the first check at or after t=21000. A
        // stamp of 0 means not connecting and is never a timeout.
        if(_startConnectingTimeStamp>0 && (now-_startConnectingTimeStamp)>=START_CONNECT_TIMEOUT){
            return true;
        }
        return false;
    }
    
    // 获取APP名
    private String getAppName(String address){
        try{
            int splitindex = address.lastIndexOf("/");
            // If there is no slash, or only one at index 0, the app name is empty.
            if(splitindex<=0) return("");

            return address.substring(splitindex+1,address.length());
        }catch(Exception e){
        	e.printStackTrace();
            return address;
        }
    }


    

    // 尝试提取出 host 地址：
    private String getPureHost(String address){
        try{
            // Replacing // with ++ keeps the length, so the first single slash found in temp has
            // the same index in address. The scheme separator is skipped this way.
            String temp = address.replace("//","++");
            int splitindex = temp.indexOf("/");
            if(splitindex<=0) return(address);  // 没找到，原样输出地址

            return address.substring(0,splitindex);

        }catch(Exception e){
        	e.printStackTrace();
            return(address);
        }
    }




    public String getAppid(){
        return(_appid);
    }

    public boolean hasSubscribeTopic(String topic){
        if(topic==null) return false;
        return (_mysubscribetopics.contains(topic));
    }
    public Set<String> getSubscribeTopic(){
        // Returns the set itself, so callers see later changes made by onPeerRouteTopic.
        return _mysubscribetopics;
    }

    // 订阅确认
    public void onSubscribeACK(boolean success, String[] topics) {
        try{
            // Only an ack that lists the app topic matters. A failed ack changes nothing here: the
            // subscribing step then times out in run(), which sends the request again.
            if(topics==null || topics.length<=0) return;

            boolean bfind = false;
            for(int i=0;i<topics.length;++i){
                String t = topics[i];
                if(t==null) continue;

                if(_myapptopic.equals(t)){
                    bfind = true;
                    break;
                }
            }
            // 没找到，跳出：
            if(bfind == false){
                return;
            }

            // 订阅成功，连接完成
            if (success) {
                updateConnectStatus(AT_APPCOMPLETED);
            }

        }catch(Exception e){
        	e.printStackTrace();
        }
        return;
    }

    // 发布信息ACK
    public void onPublishACK(boolean success, String message){
        try{
            _applistener.onPublishACK(success, message);
        }catch(Exception e){
            e.printStackTrace();
        }
        return;
    }

    // 接收发布信息
    public void onPublish(String topic, String message) {
        try{
            if(topic==null || topic.trim().length()==0){
                return;
            }

            // Before the first reply, both topic fields are null, so every message falls through
            // to the route handler, which then filters by method and appid.
            if(topic.equals(_myapptopic)){
                _applistener.onPublish(message);
            }
            else if(topic.equals(_peerwilltopic)){
                onPeerWillTopic(message);
            }else{
                onPeerRouteTopic(message);
            }
        }catch(Exception e){
        	e.printStackTrace();
        }
        return;
    }



    // 处理 peerRoutetopic
    private void onPeerRouteTopic(String message){
        try{
            // params：[peertopic, peerwilltopic, myapptopic, appid, sessionid]
            XNLOG.i("responseserver", "message:" + message);

            MQTTJSON o = new MQTTJSON(message);
            String method = o.getMethod();
            if(method==null || method.length()<=0) return;

            // The method name is compared after trimming and ignoring case.
            method = method.trim().toLowerCase();
            if(!method.equals("responseserver")) return;

            JSONArray params = o.getParams();
            if(params==null || params.length()<=0) return;

            // optString gives an empty string for a missing index, so a short params array fails
            // this appid check instead of throwing.
            String appid = params.optString(3);
            if(!_appid.equals(appid)) return;

            _peertopic              = params.optString(0);
            _peerwilltopic          = params.optString(1);
            _myapptopic             = params.optString(2);
            _sessionid              = params.optString(4);
            XNLOG.i("responseserver", "_sessionid:" + _sessionid);
            // Clearing first drops topics from any earlier reply; hasSubscribeTopic answers from
            // this set.
            _mysubscribetopics.clear();
            _mysubscribetopics.add(_myapptopic);
            _mysubscribetopics.add(_peerwilltopic);
            // 订阅目标业务系统信息：
            doSubscribePeerTopic();

        }catch(Exception e){
        	e.printStackTrace();
        }
        return;
    }

    // 处理 peerWilltopic
    private void onPeerWillTopic(String message){
        // Any message on the peer's will topic, whatever its content, starts the request step
        // again.
        try{
            // 对端遗嘱消息，重新发送请求
            doRequestServer();
        }catch(Exception e){
        	e.printStackTrace();
        }
        return;
    }

    public void onConnectStatus(int status) {
        // The MQTT side reports its status with the same AT_ codes; only the first three are acted
        // on here.
        if(status == AT_DISCONNECTED) onDisconnected();
        if(status == AT_CONNECTING) onConnecting();
        if(status == AT_CONNECTED) onConnected();
    }

    // 发送客服请求
    private void doRequestServer(){
        try{

            XNLOG.i("doRequestServer", "APPConnection _applistener != null!");
            excuteDoReqestServer();

        }catch(Exception e){
        	e.printStackTrace();
        }
        return;
    }
    // 执行客服请求
    private void excuteDoReqestServer(){
        try{

            // The status changes before the publish, so the 10 s clock in run() counts from the
            // request. With AT_MOST_ONCE, a lost request is retried only through that timeout.
            updateConnectStatus(AT_APPREQUESTING);

            // A null target user or session is sent as an empty string, and the fields keep that
            // value. _sessionid is later replaced by the reply.
            if (_targetuserid == null) {
                _targetuserid = "";
            }
            if (_sessionid == null) {
                _sessionid = "";
            }
            // The order here is user, client, app, target user, session.
            String[] params = new String[] { _userid, _clientid, _appid, _targetuserid, _sessionid };
            MQTTJSON o = new MQTTJSON("requestServer", params);
            String msg = o.toString();
            _mqtt.publish(_appid, _peerroutetopic, msg, QoS.AT_MOST_ONCE);

        }catch(Exception e){
        	e.printStackTrace();
        }
        
        return;
    }
    // 订阅对端消息：
    private void doSubscribePeerTopic(){
        try{
            updateConnectStatus(AT_APPSUBSCRIBING);

            // Completion comes only through onSubscribeACK for _myapptopic.
            String[] topics = { _myapptopic, _peerwilltopic };
            _mqtt.subscribe(_appid, topics);
        }catch(Exception e){
        	e.printStackTrace();
        }
        return ;
    }
    private void onConnected(){
        try{
            // Only a real change into AT_CONNECTED sends a request, so repeated connected notices
            // do not resend it. run() relies on this when it moves a stale request or subscription
            // back here.
            if(updateConnectStatus(AT_CONNECTED)==false) return;

            // 发起请求
            doRequestServer();

        }catch(Exception e){
        	e.printStackTrace();
        }
    }



    private void onDisconnected(){
        try{

            // This keeps the timer scheduled, so run() later starts connecting again.
            updateConnectStatus(AT_DISCONNECTED);

        }catch(Exception e){
        	e.printStackTrace();
        }

    }


    private void onConnecting(){
        try{

            updateConnectStatus(AT_CONNECTING);


        }catch(Exception e){
        	e.printStackTrace();
        }
    }


    public void run() {
        try{
            long now            = System.currentTimeMillis();
            long detaltime      = (now-_statusTimeStamp);
            // With STATUS_TIMEOUT 10000 and a 1000 ms tick, a step set at t=0 is first acted on at
            // the tick at or after t=10000. A zero timestamp means no step has been set yet.
            if(_statusTimeStamp<=0 || detaltime<STATUS_TIMEOUT) return;

            // 状态超时：依次推进到下一个连接动作（case 之间有意贯穿）
            switch(_status){
            // From AT_DISCONNECTED the cases fall through: onConnecting moves to AT_CONNECTING,
            // then onConnected moves to AT_CONNECTED and sends the request. A request or
            // subscription held too long goes back to AT_CONNECTED and is sent again.
            case AT_DISCONNECTED:
            	onDisconnected();
            case AT_CONNECTING:
            	onConnecting();
                break;
            case AT_CONNECTED:
            case AT_APPREQUESTING:
            case AT_APPSUBSCRIBING:
                break;
            // AT_APPCOMPLETED and unknown codes take no action.
            default:
                return;
            }
            onConnected();

        }catch(Exception e){
        	e.printStackTrace();
        }
    }

    // 让应用间连接开始去连接对方APPID
    public void connect() {
        // Moving to AT_CONNECTING only schedules the timer. The request follows when the MQTT side
        // reports connected, or when run() finds this step 10 s old.
        try{

            XNLOG.i("ntest", "APPConnection connecting!");
            if(_mqtt==null){
                XNLOG.i("ntest", "APPConnection mqtt == null!");
                return;
            }
            // 连接对端APPID
            updateConnectStatus(AT_CONNECTING);
        }catch(Exception e){
        	e.printStackTrace();
        }
    }

    // 断开应用间连接
    public void disconnect() {
        try{

            if(_mqtt==null) return;

            XNLOG.i("ntest", "准备断开连接");
            // This call schedules the timer and may set the start stamp, which is why both are
            // undone just below, after it.
            updateConnectStatus(AT_DISCONNECTED);
            // 主动断开：去掉开始连接时间，并告知应用已断开
            _startConnectingTimeStamp = 0L;
            if(_appstatus != APPSTATUS_DISCONNECTED){
                _appstatus = APPSTATUS_DISCONNECTED;
                _applistener.onConnectStatus(APPSTATUS_DISCONNECTED);
            }
            // 取消定时器
            GlobalTimer.getInstance().removeRunable(this);

            XNLOG.i("ntest", "准备断开连接2");
            // After this, the MQTT side no longer holds this object; a later connect() does not
            // register it again.
            _mqtt.removeAppConnection(this);

            
        }catch(Exception e){
        	e.printStackTrace();
        }
    }

    // 向对端APP发信息
    public void publishWithACK(String message) {
        try{

            XNLOG.i("publishWithACK", "_appid,_peertopic=" + _appid +"," + _peertopic);
            // Until a route reply sets _peertopic, messages are dropped without notice.
            if(_appid==null || _appid.trim().length()==0 || _peertopic==null || _peertopic.trim().length()==0) {
                return;
            }
            if(message==null || message.trim().length()==0){
                return;
            }
            // Uses AT_LEAST_ONCE, unlike the route request. Acks come back through onPublishACK,
            // which passes them to the listener.
            _mqtt.publish(_appid, _peertopic, message, QoS.AT_LEAST_ONCE);
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
    
    /**
     * Returns the three-level app status, not the internal AT_ step.
     */
    public int getConnectStatus(){
        return(_appstatus);
    }

    /**
     * May be empty or null until a responseserver reply supplies the session from params index 4.
     */
    public String getSessionid(){
        return _sessionid;
    }
}

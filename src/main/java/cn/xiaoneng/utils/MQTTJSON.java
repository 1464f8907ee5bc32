/*
 * Builds and reads the JSON body of the MQTT messages, with org.json doing the parsing and the
 * output.
 */
package cn.xiaoneng.utils;

import org.json.JSONArray;
import org.json.JSONObject;

// MQTT 消息体：{"method":"...","params":[...]}
public class MQTTJSON {

    private JSONObject _json = new JSONObject();

    // 解析收到的消息，格式不对时 getMethod() 与 getParams() 返回 null
    public MQTTJSON(String json){
        try{
            _json = new JSONObject(json);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public MQTTJSON(String method, String[] params){
        try{
            _json.put("method", method);
            _json.put("params", new JSONArray(params));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public String getMethod(){
        // A null default here means a missing method gives null rather than an empty string; a
        // params value that is not an array likewise gives null below.
        return _json.optString("method", null);
    }

    public JSONArray getParams(){
        return _json.optJSONArray("params");
    }

    public String toString(){
        return _json.toString();
    }
}

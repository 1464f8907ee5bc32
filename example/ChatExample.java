// One short use of the library: talks to one peer app through APPConnection.
// Arguments: address appid userid clientid targetuserid [sessionid]

import cn.xiaoneng.api.IAPPListener;
import cn.xiaoneng.network.APPConnection;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ChatExample {

    public static void main(String[] args) throws Exception {
        // The optional sixth argument is the session id; with only five arguments, null is passed.
        String sessionid = args.length > 5 ? args[5] : null;
        // The constructor takes the command-line values in a different order: appid, userid,
        // clientid, address, targetuserid, sessionid.
        APPConnection connection = new APPConnection(args[1], args[2], args[3], args[0], args[4], sessionid, new IAPPListener(){
            public void onConnectStatus(int status){
                System.out.println("status " + status);
            }
            public void onPublishACK(boolean success, String message){
                System.out.println("ack " + success + " " + message);
            }
            public void onPublish(String message){
                System.out.println("received " + message);
            }
        });
        connection.connect();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // Each UTF-8 line from standard input is published. Outcomes come back through
        // onPublishACK, and the peer's messages through onPublish.
        for(String line = in.readLine(); line != null; line = in.readLine()){
            connection.publishWithACK(line);
        }
        // Reached once standard input ends.
        connection.disconnect();
    }
}

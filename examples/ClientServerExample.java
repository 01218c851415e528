/*
 * Example of the asynchronous client (com.eltalor.client): binds a user's stamp, sends one
 * request through the shared queue, prints its reply and the pushes that arrive, then unbinds.
 *
 *   java -cp "target/classes:target/dependency/*" examples/ClientServerExample.java \
 *       <port> <userId> <stampId> <functionNo> <name=value>...
 */

import com.eltalor.client.ASClient;
import com.eltalor.client.ASClientResponse;
import com.eltalor.client.CallBack;
import com.eltalor.client.ClientServer;
import com.eltalor.client.ServerInfo;

public class ClientServerExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.out.println("usage: ClientServerExample <port> <userId> <stampId> <functionNo> <name=value>...");
            System.exit(1);
        }
        // Set before ClientServer is first touched: loading it opens the connection.
        ServerInfo.hosts = "127.0.0.1";
        ServerInfo.port = Integer.parseInt(args[0]);
        final int userId = Integer.parseInt(args[1]);
        final int stampId = Integer.parseInt(args[2]);

        ClientServer.setCallBack(new CallBack() {
            public int getUserId() {
                return userId;
            }

            public int getStampId() {
                return stampId;
            }

            public String getMaxMsgId() {
                return "0";
            }

            public boolean isServer() {
                return true;
            }

            public boolean isOnline() {
                return true;
            }

            public void callBack(ASClientResponse response) {
                System.out.println("push: function " + response.getFuncNo() + " rows " + response.getValueList());
            }
        });
        System.out.println("binder: " + ClientServer.binder());

        ASClient client = new ASClient();
        client.setHead(10, Integer.parseInt(args[3]));
        client.setRange(args.length - 4);
        for (int i = 4; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            client.setField(pair[0]);
            client.setValue(pair.length > 1 ? pair[1] : "");
        }
        client.sendReceive();
        System.out.println("errorNo=" + client.getErrorNo() + " errorMsg=" + client.getErrorMsg());
        while (client.next()) {
            for (int i = 4; i < args.length; i++) {
                String field = args[i].split("=", 2)[0];
                System.out.print(field + "=" + client.fieldByName(field) + " ");
            }
            System.out.println();
        }
        client.freePack();

        System.out.println("rePush: " + ClientServer.rePush("0"));
        // The push travels through the queue and the reading thread, each pausing SLEEPTIME.
        Thread.sleep(4 * ClientServer.SLEEPTIME);
        System.out.println("unBindStamp: " + ClientServer.unBindStamp());
        Thread.sleep(2 * ClientServer.SLEEPTIME);
        System.exit(0);
    }
}

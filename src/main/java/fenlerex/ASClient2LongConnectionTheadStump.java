/*
 * Drives repeated load through the pooled factory. run loops forever, calling longConnectionCall
 * and then pausing 500 ms. Each call makes two requests in turn: function 304305 as a single-field
 * query, then function 409009 with named parameters. For each request it takes a client from
 * ASClientFactory2, hands it back through freeASClient for reuse, and prints the elapsed
 * milliseconds.
 */
package fenlerex;

public class ASClient2LongConnectionTheadStump extends Thread {

    public void run() {
        while (true) {
            longConnectionCall();
            // An interrupt is swallowed, so the thread keeps looping and has no exit path.
            try {
                sleep(500);
            } catch (InterruptedException e) {
            }
        }
    }

    public void longConnectionCall() {
        ASClient2 client = null;
        // Timing starts before getASClient, so the printed figure includes waiting for a pooled
        // connection as well as the round trip.
        long start = System.currentTimeMillis();
        client = ASClientFactory2.getASClient();
        if (client != null) {
            client.setHead(10, 304305);
            client.setRange(1);
            client.setField("i_user_id");
            client.setValue("1936");
            client.sendReceive();

            ASClientFactory2.freeASClient(client);
        }
        System.out.println("调用304305耗时: " + (System.currentTimeMillis() - start));

        start = System.currentTimeMillis();
        String sourceId = "";
        client = ASClientFactory2.getASClient();
        if (client != null) {
            client.setHead(10, 409009);
            client.put("i_user_id", "234");
            client.put("i_ip", "qwe");
            client.put("i_app_id", "6");

            client.sendReceive();

            ASClientFactory2.freeASClient(client);
        }
        System.out.println("调用409009耗时: " + (System.currentTimeMillis() - start));
    }

    private void println(ASClient2 client) {
        System.out.println("errorNo=" + client.getErrorNo() + " errorIno="
                + client.getErrorMsg() + " content=" + client.getBuffer());
        while (client.next()) {
            for (short i = 0; i < client.getFieldNum(); i++) {
                String field = client.getFieldName(i);
                String value = client.fieldByName(field);
                System.out.print(field + "=" + value + " ");
            }
            System.out.println();
        }
    }
}

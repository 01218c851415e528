/*
 * Loads the server without the pool. Every 50 ms each thread builds a new ASClient2, sends the
 * function 304305 query for user 1936, prints the reply and closes the client, so every call opens
 * and tears down its own connection.
 */
package fenlerex;

public class ASClient2ShortConnectionTheadStump extends Thread {
    public void run() {
        while (true) {
            shortConnectionCall();
            try {
                sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    public void shortConnectionCall() {
        ASClient2 client = null;
        client = new ASClient2();
        if (client != null) {
            client.setHead(10, 304305);
            client.setRange(1);
            client.setField("i_user_id");
            client.setValue("1936");
            client.sendReceive();
            println(client);
            client.close();
        }
    }

    /**
     * Prints the error number, message and raw buffer, then steps through the result rows with
     * next, printing each field as name=value.
     */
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

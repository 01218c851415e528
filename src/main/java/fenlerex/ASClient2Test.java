/*
 * JUnit 3 tests that send function 490026 with field i_oa_name in two ways. The first goes through
 * the factory and returns the client with freeASClient; the second uses a directly built client
 * that is closed afterwards. Results are printed rather than asserted, so a test fails only if a
 * call throws.
 */
package fenlerex;

import junit.framework.TestCase;

public class ASClient2Test extends TestCase {

    public void testLongConnectionCall() {
        ASClient2 client = ASClientFactory2.getASClient();
        if (client != null) {
            client.setHead(10, 490026);
            client.setRange(1);
            client.setField("i_oa_name");
            client.setValue("testuser");
            client.sendReceive();
            println(client);          
            ASClientFactory2.freeASClient(client);
        }
    }

    public void testShortConnectionCall1() {
        ASClient2 client = new ASClient2();
        if (client != null) {
            client.setHead(10, 490026);
            client.setRange(1);
            client.setField("i_oa_name");
            client.setValue("testuser");
            client.sendReceive();
            println(client);
            client.close();
        }
    }

    /**
     * Dumps the reply: error number, message and buffer, then each row's fields as name=value,
     * with next advancing rows until it returns false.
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

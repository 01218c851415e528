/*
 * Example of the synchronous library call fenlerex.bean.ARCorrespond.post: sends one request with
 * the given parameters through ASClientFactory2 (asclient.xml decides pool or direct client) and
 * prints the reply.
 *
 *   java -cp "target/classes:target/dependency/*" examples/ARCorrespondExample.java \
 *       <functionNo> <name=value>...
 */

import fenlerex.bean.ARCorrespond;
import fenlerex.bean.ARRequest;
import fenlerex.bean.ARResponse;

public class ARCorrespondExample {

    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("usage: ARCorrespondExample <functionNo> <name=value>...");
            System.exit(1);
        }
        ARRequest request = new ARRequest();
        request.setFunctionNo(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            request.setParam(pair[0], pair.length > 1 ? pair[1] : "");
        }
        ARResponse response = ARCorrespond.post(request);
        System.out.println("errorNo=" + response.getErroNo() + " errorMsg=" + response.getErrorMsg()
                + " rows=" + response.getRowNum());
        while (response.next()) {
            for (int i = 0; i < response.getFieldNum(); i++) {
                System.out.print(response.getFieldName(i) + "=" + response.getValue(i) + " ");
            }
            System.out.println();
        }
        // The pool's threads never end by themselves.
        System.exit(0);
    }
}

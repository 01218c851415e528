/*
 * Starts 100 direct-connection load threads that loop forever, keeping the process alive.
 */
package fenlerex;

public class ASClient2ShortConnectionThreadStart {

    public static void main(String[] args) {
        for (int i = 0; i < 100; i++) {
            new ASClient2ShortConnectionTheadStump().start();
        }

    }

}

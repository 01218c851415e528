/*
 * Starts 100 pooled-client load threads; they never end, so the process keeps running after main
 * returns.
 */
package fenlerex;

public class ASClient2LongConnectionThreadStart {
    public static void main(String[] args) {
        for (int i = 0; i < 100; i++) {
            new ASClient2LongConnectionTheadStump().start();
        }     
    }  
}

/*
 * Stand-in for the application server that both clients talk to; the real server can't be had.
 * JDK only. Start it with:
 *
 *   java stubs/ASServerStub.java [port] [deflate] [encrypt=<packet.key>]
 *
 * It listens on 127.0.0.1 (default port 10010), serves each connection on its own thread and
 * prints one line per frame it receives. Frames are the CJ frames of the clients: a 53-byte
 * request head and a 45-byte reply head, little-endian, and a GBK body. Its work:
 *   heartbeat (type 1)  a type 1 reply with the same sequence id
 *   function 10         keeps the certificate's public key, replies a fresh random svr_session
 *   function 11         RSA-decrypts i_ent_svrsession with that key and compares it with the
 *                       MD5 hex of the session
 *   function 7000       records the stamp binding (client id, login status)
 *   function 7030       sends a type 3 push whose row carries the request's fields and values
 *   any other function  errorNo 0 and one row echoing the request's fields and values
 * With "deflate" and/or "encrypt=KEY" every reply body is deflated and/or DES-encrypted (ECB,
 * PKCS5 padding, key: the first 8 UTF-8 bytes of KEY, zero-padded).
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ASServerStub {

    static final String SOH = "\u0001";
    static final String STX = "\u0002";
    static final SecureRandom random = new SecureRandom();
    /** stamp bindings: client id -> login status (1 bound, 0 unbound) */
    static final Map<Integer, Integer> bindings = new ConcurrentHashMap<>();
    static boolean deflate = false;
    static String key = null;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10010;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("deflate")) {
                deflate = true;
            } else if (args[i].startsWith("encrypt=")) {
                key = args[i].substring("encrypt=".length());
            }
        }
        ServerSocket server = new ServerSocket(port, 200, InetAddress.getLoopbackAddress());
        System.out.println("ASServerStub listening on 127.0.0.1:" + port
                + (deflate ? " deflate" : "") + (key != null ? " encrypt" : ""));
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        PublicKey certKey = null;
        String session = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] headBytes = new byte[53];
                try {
                    in.readFully(headBytes);
                } catch (EOFException e) {
                    return;
                }
                ByteBuffer head = ByteBuffer.wrap(headBytes).order(ByteOrder.LITTLE_ENDIAN);
                if (headBytes[0] != 'C' || headBytes[1] != 'J') {
                    System.out.println("not a CJ frame, closing");
                    return;
                }
                int type = head.get(12);
                int func = head.getInt(13);
                int branch = head.getInt(17);
                int length = head.getInt(21);
                int seq = head.getInt(25);
                int clientId = head.getInt(29);
                int loginStatus = head.getInt(33);
                int appType = head.getInt(41);
                byte[] body = new byte[length];
                in.readFully(body);
                List<String> fields = new ArrayList<>();
                List<String> values = new ArrayList<>();
                String[] parts = new String(body, "GBK").split(STX);
                if (parts.length >= 2) {
                    fields.addAll(Arrays.asList(parts[0].split(SOH)));
                    values.addAll(Arrays.asList(parts[1].split(SOH, -1)));
                }
                StringBuilder line = new StringBuilder("frame type=" + type + " func=" + func
                        + " branch=" + branch + " seq=" + seq + " client=" + clientId
                        + " login=" + loginStatus + " app=" + appType);
                for (int i = 0; i < fields.size(); i++) {
                    line.append(' ').append(fields.get(i)).append('=').append(value(values, i));
                }
                System.out.println(line);

                if (type == 1) {
                    reply(out, 1, seq, func, "0" + SOH + "heartbeat ok" + STX);
                } else if (func == 10) {
                    String cert = value(values, fields.indexOf("i_clt_cert"));
                    certKey = CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cert)))
                            .getPublicKey();
                    session = new BigInteger(64, random).toString(16);
                    reply(out, 2, seq, func, "0" + SOH + "ok" + STX + "svr_session" + SOH + STX + session + SOH + STX);
                } else if (func == 11) {
                    boolean ok = false;
                    try {
                        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        rsa.init(Cipher.DECRYPT_MODE, certKey);
                        byte[] answer = rsa.doFinal(Base64.getDecoder().decode(value(values, fields.indexOf("i_ent_svrsession"))));
                        ok = new String(answer, StandardCharsets.US_ASCII).equalsIgnoreCase(md5Hex(session));
                    } catch (Exception e) {
                        System.out.println("certificate answer unreadable: " + e);
                    }
                    System.out.println("certificate check " + (ok ? "passed" : "failed"));
                    reply(out, 2, seq, func, ok ? "0" + SOH + "ok" + STX : "-1" + SOH + "certificate check failed" + STX);
                } else if (func == 7000) {
                    bindings.put(clientId, loginStatus);
                    System.out.println("stamp binding client=" + clientId + " status=" + loginStatus
                            + " bound=" + bindings.entrySet().stream().filter(b -> b.getValue() == 1).map(b -> b.getKey()).toList());
                    reply(out, 2, seq, func, "0" + SOH + "ok" + STX);
                } else if (func == 7030) {
                    reply(out, 3, seq, func, "0" + SOH + "push" + STX + rows(fields, values));
                } else {
                    reply(out, 2, seq, func, "0" + SOH + "ok" + STX + rows(fields, values));
                }
            }
        } catch (Exception e) {
            System.out.println("connection ended: " + e);
        }
    }

    static String value(List<String> values, int i) {
        return i >= 0 && i < values.size() ? values.get(i) : "";
    }

    /** the field names, STX, and one row of the values, STX; nothing when there are no fields */
    static String rows(List<String> fields, List<String> values) {
        if (fields.isEmpty()) {
            return "";
        }
        StringBuilder names = new StringBuilder();
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            names.append(fields.get(i)).append(SOH);
            row.append(value(values, i)).append(SOH);
        }
        return names + STX + row + STX;
    }

    static String md5Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    static void reply(OutputStream out, int type, int seq, int func, String text) throws Exception {
        byte[] body = text.getBytes("GBK");
        int plainLength = 0;
        if (deflate) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (DeflaterOutputStream zos = new DeflaterOutputStream(bos)) {
                zos.write(body);
            }
            body = bos.toByteArray();
        }
        if (key != null) {
            plainLength = body.length;
            Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES"));
            body = des.doFinal(body);
        }
        ByteBuffer head = ByteBuffer.allocate(45 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        head.put((byte) 'C').put((byte) 'J').putInt(0).putInt(0);
        head.put((byte) (key != null ? 1 : 0)).put((byte) (deflate ? 1 : 0)).put((byte) type);
        head.putInt(body.length).putInt(seq).putInt(func).putInt(0).putInt(plainLength);
        head.putInt(0).putInt(0).putInt(0);
        head.put(body);
        synchronized (out) {
            out.write(head.array());
            out.flush();
        }
    }
}

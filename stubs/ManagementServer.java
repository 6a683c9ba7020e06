// A plain stand-in for the management server, which is another program and can't be had here.
// It answers the three calls that the app makes, from the request and the accounts it was started with:
//   java stubs/ManagementServer.java <port> <account:password>...   (a leading + marks an account that needs two-factor sign-in)
// It writes HTTP by hand, since the JDK's HttpServer would rewrite the two-factor header's name.
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class ManagementServer {

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        List<String> accounts = Arrays.asList(args).subList(1, args.length);
        new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    answer(socket, accounts);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    static void answer(Socket socket, List<String> accounts) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String path = in.readLine().split(" ")[1];
        String credentials = "";
        for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
            if (line.toLowerCase().startsWith("authorization: basic ")) {
                credentials = new String(Base64.getMimeDecoder().decode(line.substring(21).trim()), StandardCharsets.UTF_8);
            }
        }
        String account = credentials.split(":")[0];
        String status = "200 OK", header = "", type = "application/json", body;
        String encryptPath = "/rmm/v1/appinfo/getEncryptPwd/";
        if (path.equals("/rmm/v1/accounts/login")) {
            body = "{\"account\":\"" + account + "\"}";
            if (accounts.contains("+" + credentials)) {
                status = "401 Unauthorized";
                header = "X-DeviceOn-2FA: required\r\n";
            } else if (!accounts.contains(credentials)) {
                status = "401 Unauthorized";
            }
        } else if (path.startsWith(encryptPath)) {
            String password = URLDecoder.decode(path.substring(encryptPath.length()), StandardCharsets.UTF_8);
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            body = "{\"result\":\"" + hex + "\"}";
        } else if (path.equals("/")) {
            type = "text/html";
            body = "<html><body><h1>Management portal</h1><p>Signed in as " + account + "</p></body></html>";
        } else {
            status = "404 Not Found";
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\n" + header + "Content-Type: " + type + "; charset=utf-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }
}

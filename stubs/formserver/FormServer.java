/*
 * Stand-in for the two form servers that the app posts to, https://forms.example/emailsender/
 * (FinalStep, the case form) and https://backend.example/test2/ (NewLawerActivity, the lawyer
 * registration), which can't be reached here. It listens on the loopback and, once route() is
 * called, takes those two hosts' HTTPS traffic as their proxy: it answers CONNECT, speaks TLS with
 * a certificate made for the two hosts (by the JDK's keytool, trusted only by this process), reads
 * each form post, decodes its msg field, keeps it and answers. The URLs in the app stay as they are.
 */
package formserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class FormServer implements Closeable {

    public static final List<String> HOSTS = Arrays.asList("forms.example", "backend.example");
    private static final char[] PASSWORD = "formserver".toCharArray();

    private final ServerSocket serverSocket;
    private final SSLContext tls;
    /** Each decoded msg received, under "host/path", in arrival order. */
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();

    public FormServer() throws Exception {
        tls = makeTls();
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "form-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Sends the two hosts' HTTPS connections through this server and trusts its certificate. */
    public void route() {
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, serverSocket.getLocalSocketAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(HOSTS.contains(uri.getHost()) ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** The messages posted to url, e.g. "https://forms.example/emailsender/". */
    public List<String> messages(String url) {
        URI uri = URI.create(url);
        List<String> list = received.get(uri.getHost() + uri.getPath());
        return list == null ? Collections.<String>emptyList() : new ArrayList<>(list);
    }

    @Override
    public void close() throws IOException {
        ProxySelector.setDefault(null);
        serverSocket.close();
    }

    private static SSLContext makeTls() throws Exception {
        File store = File.createTempFile("formserver", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "formserver", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=" + HOSTS.get(0), "-ext", "SAN=dns:" + String.join(",dns:", HOSTS),
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            // The client first asks for a tunnel: "CONNECT host:443 HTTP/1.1".
            String[] connect = readHead(plain.getInputStream()).get(0).split(" ");
            String host = connect[1].substring(0, connect[1].lastIndexOf(':'));
            OutputStream out = plain.getOutputStream();
            if (!connect[0].equals("CONNECT") || !HOSTS.contains(host)) {
                out.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, host, plain.getPort(), false)) {
                secure.setUseClientMode(false);
                answer(host, secure.getInputStream(), secure.getOutputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void answer(String host, InputStream in, OutputStream out) throws IOException {
        List<String> head = readHead(in);
        String[] request = head.get(0).split(" ");
        int length = 0;
        for (String header : head) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
        String status = "400 Bad Request";
        if (request[0].equals("POST")) {
            for (String field : body.split("&")) {
                if (field.startsWith("msg=")) {
                    String msg = URLDecoder.decode(field.substring(4), "UTF-8");
                    received.computeIfAbsent(host + request[1], k -> new CopyOnWriteArrayList<>()).add(msg);
                    status = "200 OK";
                }
            }
        }
        byte[] reply = (status + "\n").getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + reply.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(reply);
        out.flush();
    }

    /** Reads the request line and headers, up to the blank line. */
    private static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                String text = line.toString(StandardCharsets.US_ASCII.name()).trim();
                if (text.isEmpty()) break;
                lines.add(text);
                line.reset();
            } else {
                line.write(c);
            }
        }
        if (lines.isEmpty()) throw new IOException("no request");
        return lines;
    }
}

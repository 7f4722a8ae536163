/*
 * Stand-in for the maker's servers, which can't be had and are never reached: stubs/hosts points
 * their names at this machine and this process answers there, over TLS with the key store that
 * the build makes (target/stand-in-tls.p12).
 *
 *   https://127.0.0.1:443   the update site (files.example, www.site.example), serving FOLDER:
 *     GET /update/manifest.json    FOLDER/manifest.json, signed in the header x-celestra-signature
 *                                  (hex r then s, SHA256withECDSA) with a P-256 key made at start;
 *                                  the app's own key is not had, so the app refuses it
 *     GET /update/files/<sha256>   the file under FOLDER with that SHA-256, else 404
 *     GET /descargas/archivos/<n>  FOLDER/<n>, else 404
 *   127.0.0.1:44405           the game server (game.home.example), a plain TLS echo
 *
 * Run: java stubs/Servers.java FOLDER   (prints "ready" once both listen)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class Servers {
    private static final Map<String, File> byHash = new ConcurrentHashMap<>();
    private static File folder;
    private static KeyPair signer;

    public static void main(String[] args) throws Exception {
        folder = new File(args[0]);
        char[] password = System.getProperty("tls.password", "stand-in").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(
                System.getProperty("tls.keystore", "target/stand-in-tls.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        signer = generator.generateKeyPair();
        index();

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpsServer update = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        update.setHttpsConfigurator(new HttpsConfigurator(tls));
        update.setExecutor(Executors.newCachedThreadPool());
        update.createContext("/", Servers::handle);
        update.start();

        SSLServerSocket game = (SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(44405, 50, loopback);
        Thread echo = new Thread(() -> {
            while (true) {
                try {
                    Socket client = game.accept();
                    new Thread(() -> echo(client)).start();
                } catch (IOException stopped) {
                    return;
                }
            }
        });
        echo.start();
        System.out.println("ready");
    }

    private static void echo(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (IOException closed) {
            // The client went away.
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/update/manifest.json")) {
                byte[] body = Files.readAllBytes(new File(folder, "manifest.json").toPath());
                Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
                signature.initSign(signer.getPrivate());
                signature.update(body);
                exchange.getResponseHeaders().add("x-celestra-signature",
                        HexFormat.of().formatHex(signature.sign()));
                send(exchange, body);
            } else if (path.startsWith("/update/files/")) {
                String hash = path.substring("/update/files/".length());
                if (!byHash.containsKey(hash)) index();
                send(exchange, byHash.containsKey(hash)
                        ? Files.readAllBytes(byHash.get(hash).toPath()) : null);
            } else if (path.startsWith("/descargas/archivos/")) {
                File file = new File(folder, path.substring("/descargas/archivos/".length()));
                send(exchange, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
            } else {
                send(exchange, null);
            }
        } catch (Exception error) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) { exchange.sendResponseHeaders(404, -1); return; }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    /** Learns the hash of every file under the folder; a file is read again when it is served. */
    private static void index() throws Exception {
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                byHash.put(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(Files.readAllBytes(file))), file.toFile());
            }
        }
    }
}

package stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in's HTTPS side: an HttpsServer that answers for the same sites as StubServer, with a key
 * pair and self-signed certificate made at start (keytool, into target/) naming every host, and
 * in front of it a CONNECT proxy that the JVM's https.proxyHost/https.proxyPort point at. The JVM
 * trusts that certificate alone, as a device whose trust store holds it would; host names are
 * still checked against it.
 */
class TlsTunnel {
	private static final String PASS = "stand-in";

	static void start(StubServer s, Collection<String> hosts) throws IOException {
		Path store = Paths.get("target", "stand-in-tls.p12");
		Files.deleteIfExists(store);
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", PASS,
				"-alias", "stand-in", "-keyalg", "EC", "-dname", "CN=stand-in", "-validity", "2",
				"-ext", "SAN=dns:" + String.join(",dns:", hosts)).redirectErrorStream(true).start();
		String said = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		SSLContext tls;
		try {
			if (keytool.waitFor() != 0)
				throw new IOException("keytool: " + said);
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(store)) {
				keys.load(in, PASS.toCharArray());
			}
			// The first installed provider's TLS: under Robolectric its Conscrypt, beside which the
			// JDK's own TLS fails to start.
			KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			km.init(keys, PASS.toCharArray());
			TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tm.init(keys);
			tls = SSLContext.getInstance("TLS");
			tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", s::dispatch);
		https.start();
		ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket client = proxy.accept();
					new Thread(() -> tunnel(client, https.getAddress())).start();
				}
			} catch (IOException e) {
				// closed
			}
		}, "stand-in CONNECT").start();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
	}

	/** Reads the CONNECT request's head, answers 200 and pipes both ways to the HttpsServer. */
	private static void tunnel(Socket client, InetSocketAddress to) {
		try (Socket c = client; Socket server = new Socket(to.getAddress(), to.getPort())) {
			InputStream in = c.getInputStream();
			for (int last4 = 0, b; last4 != 0x0d0a0d0a; last4 = last4 << 8 | b)
				if ((b = in.read()) < 0)
					return;
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			new Thread(() -> pipe(in, server)).start();
			pipe(server.getInputStream(), c);
		} catch (IOException e) {
			// a side closed
		}
	}

	private static void pipe(InputStream in, Socket to) {
		try {
			in.transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// a side closed
		}
	}
}

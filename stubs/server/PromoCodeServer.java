package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the promo code check of the app's placeholder host www.vendor-site.example:
 * GET https://www.vendor-site.example/download/promocode/check_promo_code.php?pc=CODE answers
 * with an empty body and the status code the app's PromoCodeDialogFragment reads, 512 plus the
 * ordinal of its PromoCodeResult (PCR_CANCELED 0, PCR_INVALID 1, PCR_UNLOCK_LEVELS 2,
 * PCR_PREMIUM 3, PCR_NO_INTERNET 4).
 * The codes it accepts are the ones it is given, each with the result it answers; any other code
 * (or none) answers PCR_INVALID. No code is built in.
 *
 * The app checks the code over HTTPS on the default port (443), after testing that the host
 * answers on port 80 (Connectivity.isReachable), so StandInServer must listen on port 80 as well
 * and the host name must be in the hosts file (src/test/resources/stand-in-hosts). The HTTPS
 * side needs a certificate for the host: {@link #selfSignedContext} makes one with the JDK's
 * keytool; a client trusts it through the same context (e.g.
 * HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory())).
 */
public final class PromoCodeServer implements HttpHandler {
	public static final String HOST = "www.vendor-site.example";
	public static final String PATH = "/download/promocode/check_promo_code.php";
	/** Status code base: the answer is BASE + the ordinal of the result. */
	public static final int BASE = 512;
	public static final int RESULT_INVALID = 1;
	public static final int RESULT_UNLOCK_LEVELS = 2;
	public static final int RESULT_PREMIUM = 3;

	private final Map<String, Integer> codes;
	private final HttpsServer https;

	/** codes: each accepted code and the result ordinal it answers (RESULT_UNLOCK_LEVELS or RESULT_PREMIUM). */
	private PromoCodeServer(Map<String, Integer> codes, SSLContext context, int port) throws IOException {
		this.codes = Collections.unmodifiableMap(new HashMap<>(codes));
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		https.createContext(PATH, this);
	}

	public static PromoCodeServer start(Map<String, Integer> codes, SSLContext context, int port) throws IOException {
		PromoCodeServer server = new PromoCodeServer(codes, context, port);
		server.https.start();
		return server;
	}

	public int getPort() {
		return https.getAddress().getPort();
	}

	public void stop() {
		https.stop(0);
	}

	/** The status code for a code: BASE plus its result, or BASE + RESULT_INVALID for an unknown one. */
	public int answer(String code) {
		Integer result = code == null ? null : codes.get(code);
		return BASE + (result != null ? result : RESULT_INVALID);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String code = StandInServer.parseQuery(exchange.getRequestURI().getRawQuery()).get("pc");
			exchange.sendResponseHeaders(answer(code), -1);
		} finally {
			exchange.close();
		}
	}

	/**
	 * A TLS context holding a new self-signed certificate for host (made by keytool in dir), used
	 * both as the server's key and as the trusted certificate of clients.
	 */
	public static SSLContext selfSignedContext(File dir, String host) throws Exception {
		File store = new File(dir, "promo-stand-in.p12");
		char[] pass = "stand-in".toCharArray();
		if (!store.isFile()) {
			dir.mkdirs();
			String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(pass),
					"-keypass", new String(pass)).inheritIO().start();
			if (p.waitFor() != 0)
				throw new IOException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}
}

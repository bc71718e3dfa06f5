package me.gall.totalpay.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the TotalPay server, a billing service that is not rebuilt. On this machine's
 * loopback it answers the requests the payment SDK makes: channel info (404 for a disabled
 * channel), the config files (200, or 304 when the client's copy is as new), the billing-plugin
 * list, mobile-proxy random codes and order checks, and result uploads. No order is ever paid.
 *
 * Start: java -cp target/classes me.gall.totalpay.server.TotalPayServer [port [mobileProxy]]
 */
public final class TotalPayServer implements HttpHandler {

	/** The config files by request name (payments, escrow, blacklist, billingType-plugins). */
	public final Map<String, String> files = new ConcurrentHashMap<>();
	public final Set<String> disabledChannels = ConcurrentHashMap.newKeySet();
	/** Whether channels pay through the mobile proxy. */
	public volatile boolean mobileProxy;
	/** The uploaded results, in order; a result's id is its place plus one (the SDK reads 1 as no id). */
	public final List<String> results = Collections.synchronizedList(new ArrayList<>());
	public final HttpServer http;

	private final Set<String> randomCodes = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();
	/** The files are all dated when the server starts. */
	private final long modified = System.currentTimeMillis();

	public TotalPayServer(int port) throws IOException {
		files.put("payments", "[{\"id\":\"1\",\"price\":100,\"type\":\"sms\"},"
				+ "{\"id\":\"2\",\"price\":200,\"type\":\"sms\"},{\"id\":\"4\",\"price\":400,\"type\":\"sms\"}]");
		files.put("escrow", "[]");
		files.put("blacklist", "[]");
		files.put("billingType-plugins", "[]");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
		String query = exchange.getRequestURI().getQuery();
		String last = path[path.length - 1];
		if (path[0].equals("mobileProxy") && last.equals("randomCode")) {
			String code = String.valueOf(100000 + random.nextInt(900000));
			randomCodes.add(code);
			send(exchange, 200, code);
		} else if (path[0].equals("mobileProxy") && last.equals("order")) {
			send(exchange, randomCodes.contains(path[1]) ? 200 : 404, "{\"cliState\":0,\"paymentActAmt\":0}");
		} else if (!path[0].equals("api") || path.length < 2) {
			send(exchange, 404, null);
		} else if (path[1].equals("channel")) {
			send(exchange, disabledChannels.contains(last) ? 404 : 200, "{\"channelName\":\"channel " + last
					+ "\",\"isUpdateBilling\":0,\"isMobileProxy\":" + (mobileProxy ? 1 : 0)
					+ ",\"isPopMsg\":0,\"popMsg\":\"\",\"consumerInfo\":\"\"}");
		} else if (path[1].equals("result") && exchange.getRequestMethod().equals("POST")) {
			InputStream in = exchange.getRequestBody();
			results.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			send(exchange, 201, String.valueOf(results.size() + 1));
		} else {
			String file = files.get(path[1].equals("carrier") ? last : path[1]);
			long since = 0;
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("since=")) {
					since = Long.parseLong(pair.substring(6));
				}
			}
			send(exchange, file == null ? 404 : since >= modified ? 304 : 200, file);
		}
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body == null || code == 304 || code == 404 ? null
				: body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes == null ? -1 : bytes.length);
		if (bytes != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		TotalPayServer server = new TotalPayServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		server.mobileProxy = args.length > 1 && args[1].equals("mobileProxy");
		System.out.println("TotalPay stand-in at " + server.url());
	}
}

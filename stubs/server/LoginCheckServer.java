package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xxtea.XXTEA;

/**
 * Stand-in for the game's login-check server, which is not here. It serves loopback, decrypts the
 * request that Http.GetDataFromServer posts ("transData=", the 8-digit length, then Base64 XXTEA
 * ciphertext) and answers the same way: the 8-digit length of the plain reply, then its Base64
 * XXTEA ciphertext. A request with umid and token passes the check; any other fails it.
 */
public class LoginCheckServer {

	public static final int PORT = 11000;
	private static final String KEY = "XXTEA_KEY_PLACEHOLDER";
	private static final String PREFIX = "transData=";

	/** Every request that it decrypted, in order. */
	public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final HttpServer server;

	public LoginCheckServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		new LoginCheckServer(PORT).start();
		System.out.println("login-check server on 127.0.0.1:" + PORT);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String reply;
		try {
			reply = check(body).toString();
		} catch (Exception e) {
			reply = "{\"retCode\":\"100002\",\"msg\":\"bad request\"}";
		}
		byte[] data = (String.format("%08d", reply.length()) + XXTEA.encryptToBase64String(reply, KEY))
				.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private JSONObject check(String body) throws JSONException {
		String plain = XXTEA.decryptBase64StringToString(body.substring(PREFIX.length() + 8), KEY);
		System.out.println("login check request: " + plain);
		JSONObject request = new JSONObject(plain);
		requests.add(request);
		JSONObject reply = new JSONObject();
		if (request.has("umid") && request.has("token")) {
			reply.put("retCode", "000000");
			reply.put("umid", request.get("umid"));
			reply.put("extras", request.opt("extras"));
		} else {
			reply.put("retCode", "100001");
			reply.put("msg", "umid and token are required");
		}
		return reply;
	}
}

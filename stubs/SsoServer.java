/*
 * SSO服务器的替身（stand-in），仅供本地试用example，并非真正的SSO服务器。
 * 启动：java stubs/SsoServer.java，监听 localhost:8081
 * /login  输入userId后签发一次性ticket，跳回auth或service
 * /verify 校验ticket，通过时返回 userId=<id>，并记住sid与service
 * /logout 向记住的每个service POST method=_LOG_OUT_&sid=<sid>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The handlers share two in-memory maps, so the order of calls matters. A ticket from login can be
 * verified only once, because verify removes it before comparing the service, so a call with a
 * mismatched service also uses it up. Logout reaches only the sids stored by a successful verify,
 * and drops each one after posting to it.
 */
public class SsoServer {

	/*ticket -> {userId, service}*/
	static Map<String,String[]> tickets = new ConcurrentHashMap<String,String[]>();
	/*sid -> service*/
	static Map<String,String> sessions = new ConcurrentHashMap<String,String>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8081), 0);
		server.createContext("/login", SsoServer::login);
		server.createContext("/verify", SsoServer::verify);
		server.createContext("/logout", SsoServer::logout);
		server.start();
		System.out.println("SSO stand-in on http://localhost:8081/");
	}

	static void login(HttpExchange exchange) throws IOException {
		Map<String,String> query = query(exchange);
		String service = query.getOrDefault("service", ""), auth = query.get("auth"), userId = query.get("userId");
		if(userId == null || "".equals(userId)){
			String hidden = "<input type=\"hidden\" name=\"service\" value=\"" + service + "\">";
			if(auth != null){
				hidden += "<input type=\"hidden\" name=\"auth\" value=\"" + auth + "\">";
			}
			answer(exchange, 200, "<form action=\"/login\">userId: <input name=\"userId\">" + hidden + "<button>登录</button></form>");
			return;
		}
		String ticket = "ST-" + UUID.randomUUID();
		tickets.put(ticket, new String[]{userId, service});
		String back = auth != null ? auth : service;
		exchange.getResponseHeaders().set("Location", back + (back.contains("?") ? "&" : "?") + "ticket=" + ticket);
		answer(exchange, 302, "");
	}

	static void verify(HttpExchange exchange) throws IOException {
		Map<String,String> query = query(exchange);
		String[] issued = tickets.remove(query.getOrDefault("stKey", ""));
		if(issued == null || !issued[1].equals(query.get("service"))){
			answer(exchange, 200, "fail");
			return;
		}
		sessions.put(query.get("sid"), issued[1]);
		answer(exchange, 200, "userId=" + URLEncoder.encode(issued[0], StandardCharsets.UTF_8));
	}

	static void logout(HttpExchange exchange) throws IOException {
		String links = "";
		for(Map.Entry<String,String> entry : sessions.entrySet()){
			HttpURLConnection conn = (HttpURLConnection)new URL(entry.getValue()).openConnection();
			conn.setInstanceFollowRedirects(false);
			conn.setDoOutput(true);
			conn.getOutputStream().write(("method=_LOG_OUT_&sid=" + URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
			conn.getResponseCode();
			sessions.remove(entry.getKey());
			links += "<a href=\"" + entry.getValue() + "\">" + entry.getValue() + "</a><br>";
		}
		answer(exchange, 200, "<p>已退出登录</p>" + links);
	}

	static Map<String,String> query(HttpExchange exchange) {
		Map<String,String> params = new HashMap<String,String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for(String pair : raw == null ? new String[0] : raw.split("&")){
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}

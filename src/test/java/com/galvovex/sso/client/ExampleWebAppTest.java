/*
 * Runs the example web app in Jetty at "/" and a bare context at "/bare", and plays the SSO
 * server's /verify endpoint on localhost:8081 with a JDK HttpServer. Each test sets the static
 * answer before a request, and reads verifyQuery and verifyHeaders afterwards to see what the
 * filter sent. A cookie-keeping HttpClient acts as the browser, so a session won in one request
 * carries into the next. Results are checked through redirects to LOGIN, page bodies, and the
 * sid-keyed sessions exposed by VerifyFilter.getSessionMap().
 */
package com.galvovex.sso.client;

import static org.junit.Assert.*;

import com.galvovex.sso.client.filter.Assertion;
import com.galvovex.sso.client.filter.SsoFilter;
import com.galvovex.sso.client.filter.VerifyFilter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*在Jetty中加载example的web.xml，SSO服务器的校验应答由本测试扮演*/
public class ExampleWebAppTest {

	/**
	 * The service points at port 8080 even though Jetty listens on a random port, so the filter
	 * does not build it from the request's own port.
	 */
	static final String LOGIN = "http://localhost:8081/login?service=http%3A%2F%2Flocalhost%3A8080%2F";

	/**
	 * Port 0 lets the OS pick a free port; base is read back only after start.
	 */
	static Server server = new Server(0);
	static HttpServer sso;
	/**
	 * A null answer makes the fake /verify reply 500 with no body; any other value is sent as a
	 * 200 body.
	 */
	static String answer, verifyQuery;
	static Headers verifyHeaders;
	/**
	 * Sessions are enabled so passFilter in the bare context has an HttpSession to work with.
	 */
	static ServletContextHandler bare = new ServletContextHandler(ServletContextHandler.SESSIONS);
	static String bareErr, base;
	/**
	 * JUnit 4 builds a new test instance for each test method, so every test starts with an empty
	 * cookie jar and no session.
	 */
	HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@BeforeClass
	public static void start() throws Exception {
		// The port is fixed at 8081 because the filters send their verify calls there and LOGIN
		// expects that host.
		sso = HttpServer.create(new InetSocketAddress("localhost", 8081), 0);
		sso.createContext("/verify", exchange -> {
			verifyQuery = exchange.getRequestURI().getRawQuery();
			verifyHeaders = exchange.getRequestHeaders();
			byte[] body = answer == null ? new byte[0] : answer.getBytes("utf-8");
			// A length of -1 tells HttpServer there is no body; for example an answer of "" gives
			// a 200 with nothing in it.
			exchange.sendResponseHeaders(answer == null ? 500 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		sso.start();
		// Loads the web.xml from the "example" directory and serves it at the root.
		WebAppContext example = new WebAppContext("example", "/");
		//没有ssoConfigLocation的应用，并由自己的过滤器调用passFilter
		bare.setContextPath("/bare");
		bare.addFilter(VerifyFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// The lambda builds a new SsoFilter on every request and calls passFilter directly, with
		// no init, so this context runs with no SSO configuration loaded.
		bare.addFilter(new FilterHolder((req, res, chain) -> new SsoFilter().passFilter(req, res, chain)), "/*", EnumSet.of(DispatcherType.REQUEST));
		// HandlerList tries bare first; requests outside /bare fall through to the example app.
		server.setHandler(new HandlerList(bare, example));
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Stderr is swapped only while the server starts, so bareErr holds what the bare context
		// printed; finally restores it even if start fails.
		System.setErr(new PrintStream(captured, true));
		try {
			server.start();
		} finally {
			System.setErr(err);
		}
		bareErr = captured.toString();
		base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		sso.stop(0);
	}

	HttpResponse<String> get(String path) throws Exception {
		// These fixed headers let the verify test check which ones reach /verify: Accept-Language
		// must be passed on, the other three must not.
		return browser.send(HttpRequest.newBuilder(URI.create(base + path)).header("Accept-Language", "zh-CN")
				.header("Accept-Encoding", "gzip").header("Authorization", "Basic YTpi").header("Cookie", "theme=dark").build(), HttpResponse.BodyHandlers.ofString());
	}

	//登出请求由SSO服务器发出，不带浏览器的cookie
	HttpResponse<String> signOut(String sid) throws Exception {
		// A fresh client has no cookie manager, so the POST carries no session cookie. The sid
		// goes into the form body unencoded, so "" sends "sid=".
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("method=_LOG_OUT_&sid=" + sid)).build(), HttpResponse.BodyHandlers.ofString());
	}

	String signIn() throws Exception {
		// The name value has an encoded & and =, and title is empty, so the test can show that
		// decoding comes after splitting.
		answer = "userId=alice&name=A%26B%3DC&title=";
		HttpResponse<String> page = get("?ticket=ST-1");
		assertEquals(200, page.statusCode());
		assertTrue(page.body(), page.body().contains("userId: alice"));
		// Takes the first parameter's value, for example "sid=abc&stKey=ST-1&..." gives "abc";
		// this assumes sid comes first.
		return verifyQuery.replaceAll("^sid=([^&]*)&.*", "$1");
	}

	void assertSentToLogin(HttpResponse<String> response) {
		assertEquals(302, response.statusCode());
		assertEquals(LOGIN, response.headers().firstValue("Location").get());
	}

	@Test
	public void requestWithoutSessionIsSentToLogin() throws Exception {
		assertSentToLogin(get(""));
	}

	@Test
	public void ticketIsVerifiedAndSessionSignedIn() throws Exception {
		String sid = signIn();
		// The ticket is sent as stKey, and the parameters arrive in the order sid, stKey, service.
		assertEquals("sid=" + sid + "&stKey=ST-1&service=http%3A%2F%2Flocalhost%3A8080%2F", verifyQuery);
		assertEquals("zh-CN", verifyHeaders.getFirst("Accept-Language"));
		//浏览器的凭证与压缩编码不转发给SSO服务器
		for (String header : new String[] {"Cookie", "Authorization", "Accept-Encoding"}) {
			assertFalse(header, verifyHeaders.containsKey(header));
		}
		HttpSession session = VerifyFilter.getSessionMap().get(sid);
		assertEquals("alice", session.getAttribute("userId"));
		//先拆分再解码，空值也保留
		Map<String,String> attributes = ((Assertion)session.getAttribute(SsoFilter.CONST_SSO_ASSERTION)).getAttributes();
		assertEquals("A&B=C", attributes.get("name"));
		assertEquals("", attributes.get("title"));
		// The same browser's cookie brings back the signed-in session, so no ticket is needed.
		HttpResponse<String> later = get("");
		assertEquals(200, later.statusCode());
		//页面上的退出链接取自加载的配置
		assertTrue(later.body().contains("href=\"http://localhost:8081/logout\""));
	}

	@Test
	public void failedOrMissingVerifyAnswerLeavesSessionSignedOut() throws Exception {
		// Three kinds of failure: a "fail" body, an empty 200 body, and a 500. The plain request
		// after each one shows that no signed-in session was left behind.
		for (String failed : new String[] {"fail", "", null}) {
			answer = failed;
			assertSentToLogin(get("?ticket=ST-2"));
			assertSentToLogin(get(""));
		}
	}

	@Test
	public void signOutEndsThatSession() throws Exception {
		String sid = signIn();
		signOut(sid);
		assertFalse(VerifyFilter.getSessionMap().containsKey(sid));
		assertSentToLogin(get(""));
	}

	@Test
	public void signOutWithoutSidEndsNothing() throws Exception {
		String sid = signIn();
		// An empty sid must match no entry, so the earlier session and its page survive.
		signOut("");
		assertTrue(VerifyFilter.getSessionMap().containsKey(sid));
		assertEquals(200, get("").statusCode());
	}

	@Test
	public void passFilterGuardsOnlyAuthPass() throws Exception {
		// Without auth.pass, passFilter lets the request through, and the bare context has no
		// servlet, hence 404.
		assertEquals(404, get("bare/page").statusCode());
		HttpResponse<String> guarded = get("bare/auth.pass");
		assertEquals(302, guarded.statusCode());
		// A guarded request adds &auth= with the full request URL encoded, after the configured
		// login URL.
		assertEquals(LOGIN + "&auth=" + URLEncoder.encode(base + "bare/auth.pass", "utf-8"), guarded.headers().firstValue("Location").get());
	}

	@Test
	public void webAppWithoutConfigLocationStillStarts() throws Exception {
		// Without ssoConfigLocation, startup only prints a message and the context still comes up.
		assertTrue(bare.isAvailable());
		assertTrue(bareErr.contains("ssoConfigLocation is null"));
	}
}

// Part of the backend stand-in (stubs/server): the app's backend, which can't be had, replaced for the start and the tests.
package com.fenvarex.tingshu.backend;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The backend stand-in: one local HTTP server, used as the JVM's HTTP proxy, that answers by path whatever the host. */
public class BackendServer {
	/** One endpoint: reads the request and sets its reply. Runs under the store's lock. */
	public interface Endpoint {
		void handle(Request request) throws IOException;
	}

	public final Store store;
	private final Map<String, Endpoint> routes = new HashMap<String, Endpoint>();
	private final Map<Pattern, Endpoint> patterns = new LinkedHashMap<Pattern, Endpoint>();
	private HttpServer server;
	private ExecutorService executor;

	public BackendServer() throws IOException {
		store = new Store();
	}

	/** Answers requests whose path is exactly {@code path}, e.g. "/PSIndex2". */
	public void route(String path, Endpoint endpoint) {
		routes.put(path, endpoint);
	}

	/** Answers requests whose whole path matches {@code regex}; tried in order after the exact routes. */
	public void routeMatching(String regex, Endpoint endpoint) {
		patterns.put(Pattern.compile(regex), endpoint);
	}

	/** Registers every area and starts listening on 127.0.0.1; returns the port. */
	public int start() throws IOException {
		StartEndpoints.register(this);
		AlbumEndpoints.register(this);
		PlayerEndpoints.register(this);
		AccountEndpoints.register(this);
		ForumEndpoints.register(this);
		ShowEndpoints.register(this);
		MediaEndpoints.register(this);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Points this JVM's plain-HTTP connections, whatever their host, at the server on {@code port}. */
	public static void useProxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("http.nonProxyHosts", "");
	}

	private Endpoint find(String path) {
		Endpoint e = routes.get(path);
		if (e != null)
			return e;
		for (Map.Entry<Pattern, Endpoint> p : patterns.entrySet())
			if (p.getKey().matcher(path).matches())
				return p.getValue();
		return null;
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			Request request = new Request(exchange);
			Endpoint endpoint = find(request.path);
			try {
				synchronized (store) {
					if (endpoint == null)
						request.json(404, Replies.result(404, "没有这个接口：" + request.path));
					else
						endpoint.handle(request);
				}
			} catch (Exception e) {
				e.printStackTrace();
				request.json(500, Replies.result(500, "服务器错误：" + e));
			}
			request.send(exchange);
		} finally {
			exchange.close();
		}
	}
}

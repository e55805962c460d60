// Stand-in for Twitter's servers on 127.0.0.1: the OAuth endpoints (request token, the browser's
// authorize page, access token), the few REST calls NmgTwitter makes (verify_credentials,
// friendships/create, friendships/show) and the user stream. start() runs it on a free port and
// points twitter4j's own settings (twitter4j.restBaseURL, twitter4j.userStreamBaseURL,
// twitter4j.oauth.*URL) at it. It starts with no account; addAccount() gives it one, and the
// statuses that post() is given go out on that account's user streams.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer
{
	private static TwitterServer s_running;

	private final HttpServer m_server;
	private final String m_base;
	private int m_nextId = 1;
	private final List<String> m_accounts = new ArrayList<>();
	private final Set<String> m_follows = new HashSet<>();
	/** request token -> {secret, callback, verifier, account}; access token -> {secret, account}. */
	private final Map<String, String[]> m_requestTokens = new HashMap<>();
	private final Map<String, String[]> m_accessTokens = new HashMap<>();
	private final Map<String, LinkedBlockingQueue<String>> m_statuses = new HashMap<>();

	/** Runs the server (once per class loader; twitter4j reads its settings once) with no account. */
	public static synchronized TwitterServer start() throws IOException
	{
		if (s_running == null)
		{
			s_running = new TwitterServer();
			System.setProperty("twitter4j.restBaseURL", s_running.m_base + "1.1/");
			System.setProperty("twitter4j.userStreamBaseURL", s_running.m_base + "1.1/");
			System.setProperty("twitter4j.oauth.requestTokenURL", s_running.m_base + "oauth/request_token");
			System.setProperty("twitter4j.oauth.authorizationURL", s_running.m_base + "oauth/authorize");
			System.setProperty("twitter4j.oauth.accessTokenURL", s_running.m_base + "oauth/access_token");
		}
		s_running.clear();
		return s_running;
	}

	private TwitterServer() throws IOException
	{
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		ExecutorService executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "TwitterServer"); t.setDaemon(true); return t; });
		m_server.setExecutor(executor);
		m_server.createContext("/", this::handle);
		m_server.start();
		m_base = "http://127.0.0.1:" + m_server.getAddress().getPort() + "/";
	}

	private synchronized void clear()
	{
		m_accounts.clear();
		m_follows.clear();
		m_requestTokens.clear();
		m_accessTokens.clear();
		m_statuses.clear();
	}

	public synchronized void addAccount(String screenName)
	{
		m_accounts.add(screenName);
		m_statuses.put(screenName, new LinkedBlockingQueue<String>());
	}

	/** Signs the account in as an earlier OAuth flow would have: answers {token, secret}. */
	public synchronized String[] issueAccessToken(String screenName)
	{
		String token = "access-" + m_nextId++;
		String secret = "secret-" + m_nextId++;
		m_accessTokens.put(token, new String[] { secret, screenName });
		return new String[] { token, secret };
	}

	/** A status the account posted (as its Twitter client would): its user streams report it. */
	public synchronized void post(String screenName, String text)
	{
		m_statuses.get(screenName).add("{\"id\":" + m_nextId++ + ",\"text\":" + quote(text) + ",\"user\":" + user(screenName) + "}");
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> params = new HashMap<>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header != null ? header : "");
		while (m.find())
		{
			params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/1.1/user.json"))
		{
			stream(exchange, params.get("oauth_token"));
			return;
		}
		String[] reply;
		synchronized (this)
		{
			reply = answer(path, params);
		}
		byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
		if (reply.length > 2)
		{
			exchange.getResponseHeaders().add("Location", reply[2]);
		}
		exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** Answers {status, body} or {status, body, location}. */
	private String[] answer(String path, Map<String, String> p)
	{
		// No OAuth signature or consumer key is checked here, unlike Twitter, which rejects a
		// request whose signature does not match.
		String token = p.get("oauth_token");
		if (path.equals("/oauth/request_token"))
		{
			String requestToken = "request-" + m_nextId++;
			String secret = "secret-" + m_nextId++;
			m_requestTokens.put(requestToken, new String[] { secret, p.get("oauth_callback"), null, null });
			return new String[] { "200", "oauth_token=" + requestToken + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true" };
		}
		if (path.equals("/oauth/authorize"))
		{
			// The page the browser shows; the user signs in to it with screen_name and allows access.
			String[] request = m_requestTokens.get(token);
			if (request == null || !m_accounts.contains(p.get("screen_name")))
			{
				return new String[] { "401", "Sign in to allow access." };
			}
			request[2] = "verifier-" + m_nextId++;
			request[3] = p.get("screen_name");
			return new String[] { "302", "", request[1] + "?oauth_token=" + token + "&oauth_verifier=" + request[2] };
		}
		if (path.equals("/oauth/access_token"))
		{
			String[] request = m_requestTokens.remove(token);
			if (request == null || request[2] == null || !request[2].equals(p.get("oauth_verifier")))
			{
				return new String[] { "401", "Invalid request token." };
			}
			String[] access = issueAccessToken(request[3]);
			// The reply has no user_id, unlike Twitter's, which gives user_id along with
			// screen_name.
			return new String[] { "200", "oauth_token=" + access[0] + "&oauth_token_secret=" + access[1] + "&screen_name=" + request[3] };
		}
		String[] access = m_accessTokens.get(token);
		if (access == null)
		{
			return error("401", 89, "Invalid or expired token.");
		}
		String me = access[1];
		if (path.equals("/1.1/account/verify_credentials.json"))
		{
			return new String[] { "200", user(me) };
		}
		if (path.equals("/1.1/friendships/create.json"))
		{
			String target = p.get("screen_name");
			if (!m_accounts.contains(target))
			{
				return error("404", 108, "Cannot find specified user.");
			}
			if (!m_follows.add(me + " " + target))
			{
				return error("403", 160, "You've already requested to follow " + target + ".");
			}
			return new String[] { "200", user(target) };
		}
		if (path.equals("/1.1/friendships/show.json"))
		{
			String source = p.get("source_screen_name");
			String target = p.get("target_screen_name");
			if (!m_accounts.contains(source) || !m_accounts.contains(target))
			{
				return error("404", 50, "User not found.");
			}
			return new String[] { "200", "{\"relationship\":{\"source\":{\"id\":" + id(source) + ",\"screen_name\":" + quote(source)
					+ ",\"following\":" + m_follows.contains(source + " " + target) + ",\"followed_by\":" + m_follows.contains(target + " " + source)
					+ "},\"target\":{\"id\":" + id(target) + ",\"screen_name\":" + quote(target) + "}}}" };
		}
		return error("404", 34, "Sorry, that page does not exist.");
	}

	/** The user stream: the account's friends, then each status the account posts, one a line. */
	private void stream(HttpExchange exchange, String token) throws IOException
	{
		LinkedBlockingQueue<String> statuses;
		synchronized (this)
		{
			String[] access = m_accessTokens.get(token);
			statuses = (access != null) ? m_statuses.get(access[1]) : null;
		}
		if (statuses == null)
		{
			byte[] body = error("401", 89, "Invalid or expired token.")[1].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(401, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		try
		{
			// The friends list is always empty here, even for accounts the user follows. Twitter's
			// user stream lists the ids of the followed accounts.
			out.write("{\"friends\":[]}\r\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			while (true)
			{
				// No blank keep-alive lines go out while no status is waiting, unlike Twitter's
				// stream, which sent them about every 30 seconds.
				out.write((statuses.take() + "\r\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		}
		catch (InterruptedException | IOException e)
		{
			// The client went away.
		}
		exchange.close();
	}

	private String user(String screenName)
	{
		return "{\"id\":" + id(screenName) + ",\"name\":" + quote(screenName) + ",\"screen_name\":" + quote(screenName) + "}";
	}

	private int id(String screenName)
	{
		return m_accounts.indexOf(screenName) + 1;
	}

	private static String[] error(String status, int code, String message)
	{
		return new String[] { status, "{\"errors\":[{\"code\":" + code + ",\"message\":" + quote(message) + "}]}" };
	}

	private static String quote(String s)
	{
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void parseForm(String form, Map<String, String> into)
	{
		if (form == null || form.isEmpty())
		{
			return;
		}
		for (String pair : form.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}
}

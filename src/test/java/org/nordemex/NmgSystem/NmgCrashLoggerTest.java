package org.nordemex.NmgSystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Extends LauncherCase so the launcher is running while reports are sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmgCrashLoggerTest.ShadowCrashLoggerCallback.class)
public class NmgCrashLoggerTest extends LauncherCase
{
	/**
	 * Each response is recorded as "code body". tearDown clears the list.
	 */
	static final List<String> s_responses = new ArrayList<>();

	@Implements(NmgCrashLogger.class)
	public static class ShadowCrashLoggerCallback
	{
		@Implementation
		protected void SubmitCrashReportResponse(int responseCode, String responseData) { s_responses.add(responseCode + " " + responseData); }
	}

	private final List<String> m_received = Collections.synchronizedList(new ArrayList<>());
	private HttpServer m_server;

	@Before
	public void setUp() throws Exception
	{
		// The task's background step runs inline when the main looper runs the post.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free loopback port. URLs are built from getAddress
		// afterwards.
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_server.createContext("/", exchange ->
		{
			m_received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
						   + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// /busy answers 503 to drive the error path. Every other path gets 201.
			boolean busy = exchange.getRequestURI().getPath().equals("/busy");
			byte[] body = (busy ? "try later" : "stored").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(busy ? 503 : 201, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		m_server.start();
	}

	@After
	public void tearDown()
	{
		m_server.stop(0);
		s_responses.clear();
	}

	@Test
	public void reportIsPostedAndTheStatusAndBodyComeBack()
	{
		String base = "http://127.0.0.1:" + m_server.getAddress().getPort();
		NmgCrashLogger logger = new NmgCrashLogger();
		// Returns true once the request is queued. The POST and the callback happen only after
		// idle().
		assertTrue(logger.SubmitCrashReport(base + "/crash", "id=1&trace=abc"));
		idle();
		assertEquals(List.of("POST /crash id=1&trace=abc"), m_received);
		// The body comes back with a trailing newline.
		assertEquals(List.of("201 stored\n"), s_responses);

		// An error status comes back with the error body.
		assertTrue(logger.SubmitCrashReport(base + "/busy", "id=2"));
		idle();
		assertEquals("503 try later\n", s_responses.get(1));
	}

	@Test
	public void unreachableUrlReportsAFailure() throws Exception
	{
		int port;
		// A port that was bound and then closed has no listener, so the connection is refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			port = closed.getLocalPort();
		}
		assertTrue(new NmgCrashLogger().SubmitCrashReport("http://127.0.0.1:" + port + "/crash", "id=3"));
		idle();
		assertEquals(1, s_responses.size());
		// A failed connection reports -1, with the exception text as the body.
		assertTrue(s_responses.get(0), s_responses.get(0).startsWith("-1 java.net.ConnectException"));
	}
}

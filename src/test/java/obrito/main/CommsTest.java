package obrito.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.locks.LockSupport;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import obrito.comms.HttpUrlConnectionIO;

class CommsTest
	{
	@Test
	void LoginListFetchAndDelete() throws Exception
		{
		Listener listener = StandIn.Read(StandIn.Config("ann", "s3cret", ""));
		StandIn.User("ann", "ann s3cret");
		HttpUrlConnectionIO comms = new HttpUrlConnectionIO("localhost:1");
		comms.setHost("localhost:" + StandIn.port);
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
			{
			comms.connect(listener, "ann", "s3cret");
			}
		finally
			{
			System.setOut(console);
			}
		assertEquals("ann", comms.monitorPath);
		assertFalse(printed.toString().contains("s3cret"));

		byte data[] = new byte[32768];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		StandIn.Put("ann", "a.bin", data);
		assertEquals("<files><file>a.bin</file></files>", comms.writeLength("type=GetFiles&path=ann", listener));
		assertArrayEquals(data, FileUtils.readFileToByteArray(comms.GetFile(listener, "a.bin")));
		assertTrue(listener.GetDisplay().contains("Downloading...100%"));

		assertEquals("OK", comms.writeLength("type=Delete&path=ann&file=a.bin", listener));
		assertFalse(new File(StandIn.folder, "ann/a.bin").exists());
		}

	// a server that is busy at first, then sends the reply's length in two pieces
	@Test
	void BusyServerAndSplitReply() throws Exception
		{
		int requests[] = { 0 };
		HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
		server.createContext("/", exchange ->
			{
			if (requests[0]++ == 0)
				exchange.sendResponseHeaders(503, -1);
			else
				{
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write("00000".getBytes());
				exchange.getResponseBody().flush();
				LockSupport.parkNanos(500000000L);
				exchange.getResponseBody().write("00003OK\u00fb".getBytes("ISO-8859-1"));
				}
			exchange.close();
			});
		server.start();
		try
			{
			long start = System.currentTimeMillis();
			assertEquals("OK", new HttpUrlConnectionIO("localhost:" + server.getAddress().getPort()).writeLength("type=CheckIP&code=ann", null));
			assertTrue(System.currentTimeMillis() - start < 10000);
			}
		finally
			{
			server.stop(0);
			}
		}

	@Test
	void WrongPasswordShowsInvalidLogin() throws Exception
		{
		Listener listener = StandIn.Read(StandIn.Config("bob", "wrong", ""));
		StandIn.User("bob", "bob right");
		listener.StartListener(false);
		StandIn.Await(() -> !listener.IsBusy());
		assertTrue(listener.GetDisplay().contains("Unable to establish connection\r\nInvalid Login"));
		}

	@Test
	void RevokedUserStopsAtAccessCheck() throws Exception
		{
		Listener listener = StandIn.Read(StandIn.Config("cat", "pw", ""));
		StandIn.User("cat", "cat pw");
		listener.StartListener(false);
		StandIn.Await(() -> listener.IsConnected());
		StandIn.User("cat", "cat pw revoked");
		StandIn.Await(() -> !listener.IsBusy());
		assertTrue(listener.GetDisplay().contains("Disconnecting -cat has been revoked"));
		}

	@Test
	void ProxyFromConfigOrSystem() throws Exception
		{
		URLConnection connection = new URLConnection(new URL("http://localhost/"))
			{
				public void connect()
					{
					}
			};
		try
			{
			HttpUrlConnectionIO.checkProxy(new String[] { "proxy.test", "8080", "user", "pass" }, connection);
			assertEquals("proxy.test", System.getProperty("http.proxyHost"));
			assertEquals("Basic dXNlcjpwYXNz", connection.getRequestProperty("Proxy-Authorization"));

			// empty host: the system's proxy, from http_proxy (set for the tests in pom.xml)
			HttpUrlConnectionIO.checkProxy(new String[] { "", "", null, null }, connection);
			assertEquals("browserproxy.invalid", System.getProperty("http.proxyHost"));
			assertEquals("3128", System.getProperty("http.proxyPort"));
			}
		finally
			{
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			}
		}
	}

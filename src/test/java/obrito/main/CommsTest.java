package obrito.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import obrito.comms.HttpUrlConnectionIO;

class CommsTest
	{
	@Test
	void LoginListFetchAndDelete() throws Exception
		{
		Listener listener = StandIn.Read(StandIn.Config("ann", "pw", ""));
		StandIn.User("ann", "ann pw");
		HttpUrlConnectionIO comms = new HttpUrlConnectionIO("localhost:1");
		comms.setHost("localhost:" + StandIn.port);
		comms.connect(listener, "ann", "pw");
		assertEquals("ann", comms.monitorPath);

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

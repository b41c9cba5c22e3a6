package obrito.main;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

// Test helper: runs stubs/ObriToServer.java once on a free port, and writes config files for it
class StandIn
	{
	static final String stubs = System.getProperty("basedir") + "/stubs/";
	static File folder;
	static int port;
	private static Process server;

	static synchronized void Start() throws Exception
		{
		if (server != null)
			return;

		folder = Files.createTempDirectory("obrito-server").toFile();
		try (ServerSocket socket = new ServerSocket(0))
			{
			port = socket.getLocalPort();
			}
		server = new ProcessBuilder("java", stubs + "ObriToServer.java", String.valueOf(port), folder.getPath()).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
		Await(() ->
			{
			try (Socket socket = new Socket("localhost", port))
				{
				return true;
				}
			catch (Exception exc)
				{
				return false;
				}
			});
		}

	// the user's line in users.txt, replacing any line of that user
	static void User(String user, String line) throws Exception
		{
		File users = new File(folder, "users.txt");
		String text = users.exists() ? FileUtils.readFileToString(users, "UTF-8").replaceAll("(?m)^" + user + " .*\n", "") : "";
		FileUtils.writeStringToFile(users, text + line + "\n", "UTF-8");
		}

	// a config file with one server for user
	static File Config(String user, String pass, String server) throws Exception
		{
		Start();
		File config = new File(Files.createTempDirectory("obrito").toFile(), "ObriTo.xml");
		FileUtils.writeStringToFile(config, "<obrito ConnectInterval=\"1\" PCLConverter=\"" + stubs + "pcl2pdf\">\n<server name=\"" + user
				+ "\" port=\"\">\n<login host=\"localhost:" + port + "\" user=\"" + user + "\" pass=\"" + pass + "\"/>\n" + server + "</server>\n</obrito>", "UTF-8");
		return config;
		}

	// the config read as the program reads it, with the window opened once; its first server
	static Listener Read(File config) throws Exception
		{
		ArrayList<Listener> listeners = AppConfig.readConfig(config);
		if (ObriTo.space == null)
			SwingUtilities.invokeAndWait(() -> ObriTo.space = new Workspace(listeners));

		return listeners.get(0);
		}

	// a file into the user's monitor folder, whole at once
	static void Put(String user, String name, byte data[]) throws Exception
		{
		new File(folder, user).mkdirs();
		File temp = new File(folder, name + ".part");
		FileUtils.writeByteArrayToFile(temp, data);
		assertTrue(temp.renameTo(new File(folder, user + "/" + name)));
		}

	static void Await(Callable<Boolean> condition) throws Exception
		{
		for (int i = 0; i < 300 && !condition.call(); i++)
			Thread.sleep(100);

		assertTrue(condition.call());
		}
	}

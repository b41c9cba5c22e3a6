// Stand-in for the ObriTo print server (not this project's code): answers the protocol of
// HttpUrlConnectionIO from a folder. Run: java stubs/ObriToServer.java PORT FOLDER
// FOLDER/users.txt holds lines "user password" (a third word "revoked" revokes), read on
// every request; a user's files wait in FOLDER/USER/.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

public class ObriToServer
	{
	static File root;

	public static void main(String args[]) throws Exception
		{
		root = new File(args[1]).getCanonicalFile();
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange ->
			{
			try
				{
				Handle(exchange);
				}
			catch (Exception exc)
				{
				exc.printStackTrace();
				exchange.sendResponseHeaders(400, -1);
				}
			exchange.close();
			});
		server.start();
		}

	static void Handle(HttpExchange exchange) throws Exception
		{
		String query = exchange.getRequestURI().getRawQuery();
		if (query == null || !query.contains("?"))
			{
			Reply(exchange, "OK");
			return;
			}

		// 10-digit length, then type=...&name=value...
		String request = URLDecoder.decode(query.substring(query.indexOf('?') + 1), "UTF-8").substring(10);
		HashMap<String, String> parms = new HashMap<String, String>();
		for (String pair : request.split("&"))
			parms.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));

		String type = parms.get("type");
		String user[] = FindUser(parms.get("code"));
		if (type.equals("Login"))
			{
			if (user == null || !user[1].equals(parms.get("pass")))
				Reply(exchange, "Invalid Login");
			else if (user.length > 2 && user[2].equals("revoked"))
				Reply(exchange, user[0] + " has been revoked");
			else
				{
				InFolder(user[0]).mkdirs();
				Reply(exchange, user[0]);
				}
			}
		else if (type.equals("CheckIP"))
			Reply(exchange, (user != null && user.length < 3) ? "OK" : parms.get("code") + " has been revoked");
		else if (type.equals("GetFiles"))
			{
			String names[] = InFolder(parms.get("path")).list();
			Arrays.sort(names);
			String files = "";
			for (String name : names)
				files += "<file>" + name + "</file>";
			Reply(exchange, files.equals("") ? "NoFiles" : "<files>" + files + "</files>");
			}
		else if (type.equals("GetFile"))
			{
			byte data[] = Files.readAllBytes(InFolder(parms.get("path") + "/" + parms.get("file")).toPath());
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			}
		else if (type.equals("Delete"))
			{
			Files.delete(InFolder(parms.get("path") + "/" + parms.get("file")).toPath());
			Reply(exchange, "OK");
			}
		else
			Reply(exchange, "ERROR - Unknown Request " + type);
		}

	// the user's line of users.txt, split into words, or null
	static String[] FindUser(String code) throws Exception
		{
		for (String line : Files.readAllLines(new File(root, "users.txt").toPath()))
			{
			String words[] = line.trim().split("\\s+");
			if (words.length > 1 && words[0].equals(code))
				return words;
			}
		return null;
		}

	static File InFolder(String path) throws Exception
		{
		File file = new File(root, path).getCanonicalFile();
		if (!file.toPath().startsWith(root.toPath()))
			throw new Exception("Path outside the folder: " + path);
		return file;
		}

	// framed: 10-digit length, the text, then char 0xFB, which the length counts
	static void Reply(HttpExchange exchange, String text) throws Exception
		{
		byte data[] = (String.format("%010d", text.length() + 1) + text + (char) 0xFB).getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(200, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		}
	}

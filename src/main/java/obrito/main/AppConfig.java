package obrito.main;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import shared.utils.ConvertUtils;

public class AppConfig
	{
	private static File configFile;
	private static Properties properties = new Properties();
	private static ArrayList<String> fallbacks = new ArrayList<String>();
	private static String proxyParms[] = null;
	private static ArrayList<Listener> listeners = new ArrayList<Listener>();

	// <obrito ConnectInterval="10"> <fallback host=""/> <proxy host="" port="" user="" pass=""/> <server>... </obrito>
	public static synchronized ArrayList<Listener> readConfig(File file) throws Exception
		{
		configFile = file;
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();

		properties = new Properties();
		NamedNodeMap attributes = root.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			properties.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());

		fallbacks = new ArrayList<String>();
		NodeList nodes = root.getElementsByTagName("fallback");
		for (int i = 0; i < nodes.getLength(); i++)
			fallbacks.add(((Element) nodes.item(i)).getAttribute("host").trim());

		proxyParms = null;
		nodes = root.getElementsByTagName("proxy");
		if (nodes.getLength() > 0)
			{
			Element proxy = (Element) nodes.item(0);
			proxyParms = new String[] { proxy.getAttribute("host"), proxy.getAttribute("port"), proxy.getAttribute("user"), proxy.getAttribute("pass") };
			}

		listeners = new ArrayList<Listener>();
		nodes = root.getElementsByTagName("server");
		for (int i = 0; i < nodes.getLength(); i++)
			listeners.add(new Listener((Element) nodes.item(i)));

		return listeners;
		}

	public static synchronized void writeConfig()
		{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<obrito");
		for (String name : properties.stringPropertyNames())
			xml.append(" " + name + "=\"" + ConvertUtils.EscapeXML(properties.getProperty(name)) + "\"");
		xml.append(">");

		for (String host : fallbacks)
			xml.append("\r\n<fallback host=\"" + ConvertUtils.EscapeXML(host) + "\"/>");

		if (proxyParms != null)
			xml.append("\r\n<proxy host=\"" + ConvertUtils.EscapeXML(proxyParms[0]) + "\" port=\"" + ConvertUtils.EscapeXML(proxyParms[1]) + "\" user=\""
					+ ConvertUtils.EscapeXML(proxyParms[2]) + "\" pass=\"" + ConvertUtils.EscapeXML(proxyParms[3]) + "\"/>");

		for (Listener listener : listeners)
			xml.append(listener.GetXML());

		xml.append("\r\n</obrito>\r\n");

		try
			{
			FileUtils.writeStringToFile(configFile, xml.toString(), "UTF-8");
			}
		catch (Exception exc)
			{
			ObriTo.LogErrData("Unable to write config file", exc);
			}
		}

	public static synchronized void AddListener(Listener listener)
		{
		listeners.add(listener);
		writeConfig();
		}

	public static String getProperty(String name, String defaultValue)
		{
		return properties.getProperty(name, defaultValue);
		}

	// the host after currentHost in the list of the base host and the fallbacks, wrapping round
	public static String GetNextFallback(String baseHost, String currentHost)
		{
		ArrayList<String> hosts = new ArrayList<String>(fallbacks);
		hosts.add(0, baseHost);
		return hosts.get((hosts.indexOf(currentHost) + 1) % hosts.size());
		}

	public static String[] GetProxyParms()
		{
		return proxyParms;
		}
	}

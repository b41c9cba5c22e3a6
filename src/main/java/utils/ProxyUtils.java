package utils;

import java.net.URI;

public class ProxyUtils
	{
	// the system's proxy setting, from the http_proxy environment variable
	public static BrowserProxyInfo getBrowserProxyInfo()
		{
		String proxy = System.getenv("http_proxy");

		try
			{
			URI uri = new URI(proxy.contains("://") ? proxy : "http://" + proxy);
			if (uri.getHost() != null)
				return new BrowserProxyInfo(1, uri.getHost(), uri.getPort());
			}
		catch (Exception exc)
			{
			}

		return new BrowserProxyInfo(0, null, -1);
		}
	}

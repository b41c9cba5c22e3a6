package utils;

public class BrowserProxyInfo
	{
	private int type = 0;
	private String httpHost = null;
	private int httpPort = -1;

	// type 1: a manual proxy; 0: none
	public BrowserProxyInfo(int type, String httpHost, int httpPort)
		{
		this.type = type;
		this.httpHost = httpHost;
		this.httpPort = httpPort;
		}

	public int getType()
		{
		return type;
		}

	public String getHttpHost()
		{
		return httpHost;
		}

	public int getHttpPort()
		{
		return httpPort;
		}
	}

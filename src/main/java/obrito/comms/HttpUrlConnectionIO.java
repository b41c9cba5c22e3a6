package obrito.comms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

import shared.comms.SocketDataEvent;
import shared.comms.SocketDataEventListener;

import obrito.main.AppConfig;

import utils.BrowserProxyInfo;
import utils.ProxyUtils;

public class HttpUrlConnectionIO
{
	  public static final char END_MARK = 0xFB;

	  private URL url;

	  private HttpURLConnection connection;

	  private URLConnection urlConnection;

	  private BufferedInputStream in; // stream for reading from server

	  private BufferedOutputStream out; // stream for writing to server

	  private String host; // site host name

	  private String urlString;
	  
	  public String monitorPath;   
	  
	  


	  private String localip;

	  private boolean isConnected; // connection status

	  private int bytesRead;


	  private Object source = new Object();

	  public boolean isCommunicating = false;

	  private NumberFormat formatter = new DecimalFormat("0000000000");

	  private SocketDataEvent dataEvent;
	  
	  public static final String SERVER_ENCODING = "ISO-8859-1";

	  
	  public HttpUrlConnectionIO(String hostName)
	  {
	    this.host = hostName;
	    this.urlString = "http://" + host + "?" + "ObriTo";
	    
	    initialize();
	  }

	  private void initialize()
	  {
	    this.dataEvent = new SocketDataEvent(source);
	  }

	  public void setHost(String hostName)
	  {
	    this.host = hostName;
	    this.urlString = "http://" + host + "?" + "ObriTo";
	  }

	  public String getLocalAddress()
	  {
	    return localip;
	  }



	  public String getHost()
	  {
	    return this.host;
	  }



	  public boolean IsConnected()
	  {
	    if (connection == null || in == null )
	    {
	      return false;
	    } else
	    {
	      return true;
	    }

	  }

	  public int available() throws IOException
	  {
	    return in.available();
	  }

	  // Connect to the configured host

	  public void connect(SocketDataEventListener socketObject) throws Exception
	  {

	    InetAddress ownIP = null;


	    if (socketObject != null)
	    {
	      fireConnectingEvent(socketObject);
	    }

	    ownIP = InetAddress.getLocalHost();
	    this.localip = ownIP.getHostAddress();

		OpenConnection(this.urlString);
		
		monitorPath = connection.getHeaderField("monitorPath");
		CloseConnection();

	    if (socketObject != null)
	    {
	      fireConnectEvent(socketObject);
	    }



	  }

	  // Connect, then log in: the reply is the monitor path or the reason for refusal

	  public void connect(SocketDataEventListener socketObject, String login, String password) throws Exception
	  {
	    connect(socketObject);
	    monitorPath = writeLength("type=Login&code=" + login + "&pass=" + password, socketObject);
	  }

	  // Fetch a file's bytes, unframed, into a temporary file, reporting progress

	  public File GetFile(SocketDataEventListener socketObject, String fileName) throws Exception
	  {
	    String requestData = "type=GetFile&path=" + monitorPath + "&file=" + fileName;
	    write(formatter.format(requestData.length()) + requestData, socketObject);

	    File file = File.createTempFile("obrito", ".dat");
	    file.deleteOnExit();
	    DownloadCountingOutputStream fileOut = new DownloadCountingOutputStream(new FileOutputStream(file));
	    fileOut.setEventListener(socketObject, connection.getContentLengthLong());
	    try
	    {
	      IOUtils.copy(in, fileOut);
	    }
	    finally
	    {
	      fileOut.close();
	      CloseConnection();
	    }
	    return file;
	  }

	  private void OpenConnection(String data) throws Exception
	  {
	      int connectAttempts = 0;
	      
		  this.url = new URL(data);

	      
	      //
	      // Try repeatedly to connect
	      //
	      while (connectAttempts<=10)
	      {
	    	  connectAttempts++;
	    	
	    	  System.out.println("Connecting to URL - " + this.urlString + " Attempt " + connectAttempts);

	    	  if (connectAttempts>1)
	    	   //
	    	   // After one attempt - pause for two seconds to allow the server to sort itself out
	    	   //
	           synchronized (this)
	           {
			        wait(2000);
	           }

	           urlConnection = url.openConnection();
	           urlConnection.setDefaultUseCaches(false);
	           urlConnection.setUseCaches(false);
	           urlConnection.setRequestProperty("Cache-Control","max-age=0,no-cache");
	           urlConnection.setRequestProperty("Pragma","no-cache");
	           checkProxy(AppConfig.GetProxyParms(),urlConnection);

	           try
	           {
	           	
		           urlConnection.connect();

	           }
	           catch (Exception exc)
	           {
	           	  System.out.println("Unable to connect " + exc.getMessage());
		           continue;
	           }

	           
	           
	           
	           connection = (HttpURLConnection)urlConnection;
		       if (connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST)
		       {
		       	   throw new Exception(connection.getResponseMessage());

		       }    	           	
	           
	           if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
	           	   break;

			   System.out.println("Unable to Connect Response Code " + connection.getResponseCode());
	      
	      }
	      
		  
	      if (connectAttempts > 10)
	      {
	      	System.out.println("Unable to Establish Connection throwing Exception");
	      	throw new Exception("Unable to Connect to Server");
	      }

	      in = new BufferedInputStream(connection.getInputStream());
	      this.isConnected = true;	
		

	  }

	  private void CloseConnection()
	  {
		  try
		  {
		  	if (in!=null)
			  in.close();
			  
		  	if (connection !=null)
			  connection.disconnect();
			  
		  }
		  catch  (Exception e)
		  {
		  	
		  }
		  isConnected = false;
	  }


	  // Disconnect from the currently connected server

	  public void disconnect(SocketDataEventListener socketObject) throws
	      IOException
	  {
	    if (socketObject != null)
	    {
	      fireDisconnectingEvent(socketObject);
	    }


	    if (socketObject != null)
	    {
	      fireDisconnectEvent(socketObject);
	    }

	  }

	  public String writeLength(String requestData,
		                                SocketDataEventListener socketObject) throws Exception
	  {
	      try
	      {

	      String returnString = null;
	      int iLength = 0;
	      String requestLength = null;
	      String sendString = null;

	      isCommunicating = true;

	      if (requestData != null)
	      {
	        iLength = requestData.length();
          requestLength = formatter.format(iLength);
          sendString = requestLength + requestData;

	        if (socketObject != null)
	        {

	          dataEvent.CalcPercentage(iLength, sendString.length());
	          fireSendDataEvent(socketObject);
	        }

	      }


	      write(sendString, socketObject);



	      returnString = readLength(socketObject);

		  //try to close connection - if fail just continue
		  CloseConnection();
  
          return (returnString);
	      }
	      catch (Exception exc)
	      {
	        System.out.println("write error" + exc.getMessage());
	        throw exc;
	      }
	      finally
	      {
	        isCommunicating = false;
	      }
	  }

	  public String readLength(SocketDataEventListener socketObject) throws
	      Exception
	  {
	    try
	    {
	    	
	      isCommunicating = true;
	      String returnStr = "";
	      String retString = "";

	      /**
	       *  read the header
	       */
	      String slenToRead = read(10);
	      while (slenToRead != null && slenToRead.length() < 10)
	      {
	        String rest = read(10 - slenToRead.length());
	        slenToRead = (rest == null) ? null : slenToRead + rest;
	      }

	      if (slenToRead == null)
	      {
	        return slenToRead;
	      }

	      int lenToRead = Integer.parseInt(slenToRead);
	      int lenReadSoFar = 0;

	      while (true)
	      {
	        if (lenReadSoFar >= lenToRead)
	        {
	        	  break;
	        }

	        int readCount = lenToRead - lenReadSoFar;
	        if (readCount >= 10000)
	        {
	          readCount = 10000;
	        }
    	          retString = read(readCount);
	          lenReadSoFar += this.bytesRead;
   	

	        if (socketObject != null)
	        {

	          dataEvent.CalcPercentage(lenReadSoFar, lenToRead);
	          fireReceiveDataEvent(socketObject);
	        }

	        if (retString == null)
	        {
	          setTimeOut(0);
	          return retString;
	        }
	        returnStr += retString;
	      }

	      setTimeOut(0);
	      
	      if (returnStr.endsWith(String.valueOf(END_MARK)))
	    	  returnStr = returnStr.substring(0,returnStr.length()-1);
	      return returnStr;
	    }
	    catch (Exception exc)
	    {
	      System.out.print("read error" + exc.getMessage());
	      throw exc;
	    }
	    finally
	    {
	      isCommunicating = false;
	      if (in!=null)
	    	  in.close();
	    }

	  }

	  public void write(String data, SocketDataEventListener socketObject) throws Exception
	  {
	      if (socketObject != null)
	      {
	        fireWriteDataEvent(socketObject, data);
	      }
	      
	      String sendUrlString = this.urlString + "?";
	      
	      sendUrlString = sendUrlString + URLEncoder.encode(data);
	      

		  OpenConnection(sendUrlString);

	  }

	  public void setTimeOut(int timeout) throws Exception
	  {
	  }

	  public String read(int bytelen)
	  {
	    try
	    {
	    	
	        System.out.println("Reading...");
	        byte[] buffer = new byte[bytelen];
		    int count = readBytes(buffer);
		    String bufferstr = new String(buffer,0,count,SERVER_ENCODING);
		    System.out.println("Read " + bufferstr);
		    return bufferstr;
	    }
	    catch (Exception exc)
	    {
	      return null;
	    }
	  }



	  public int readBytes(byte[] returnBuffer)
	  {
	    try
	    {

	      int readStatus = in.read();

	      if (readStatus <0) return -1;
	      
	      byte first = (byte)readStatus;

	      int count = in.available();
	      
	      //
	      // in range to return buffer
	      //
	      if (count>(returnBuffer.length-1))
	      	count = returnBuffer.length-1;


	      byte[] readbuffer = new byte[count];
	      count = in.read(readbuffer, 0, count);
	      
	      returnBuffer[0] = first;


	      if (readbuffer != null)
	      {
	      	System.arraycopy(readbuffer,0,returnBuffer,1,count);
	      }
	      
	      
	      count ++;


	      this.bytesRead = count;

	      return count;
	    }
	    catch (Exception exc)
	    {
	      return -1;
	    }
	  }



	  //SocketDataEvent calls

	  private void fireConnectEvent(SocketDataEventListener socketObject)
	  {
	    Object[] listeners = socketObject.getSocketListeners();
	    for (int i = 0; i < listeners.length; i++)
	    {
	      if (listeners[i] == SocketDataEventListener.class)
	      {
	        ( (SocketDataEventListener) listeners[i + 1]).connectOccured();
	        break;
	      }

	    }

	  }

	  private void fireConnectingEvent(SocketDataEventListener socketObject)
	  {
	    Object[] listeners = socketObject.getSocketListeners();

	    for (int i = 0; i < listeners.length; i++)
	    {
	      if (listeners[i] == SocketDataEventListener.class)
	      {
	        ( (SocketDataEventListener) listeners[i + 1]).connectingOccured();
	        break;
	      }

	    }

	  }

	  private void fireDisconnectEvent(SocketDataEventListener socketObject)
	  {
	    Object[] listeners = socketObject.getSocketListeners();

	    for (int i = 0; i < listeners.length; i++)
	    {
	      if (listeners[i] == SocketDataEventListener.class)
	      {
	        ( (SocketDataEventListener) listeners[i + 1]).disconnectOccured();
	        break;
	      }

	    }

	  }

	  private void fireDisconnectingEvent(SocketDataEventListener socketObject)
	  {
	    Object[] listeners = socketObject.getSocketListeners();
	    for (int i = 0; i < listeners.length; i++)
	    {
	      if (listeners[i] == SocketDataEventListener.class)
	      {
	        ( (SocketDataEventListener) listeners[i + 1]).disconnectingOccured();
	        break;
	      }

	    }

	  }

	  private void fireWriteDataEvent(SocketDataEventListener socketObject,
	                                  String data)
	  {
	    Object[] listeners = socketObject.getSocketListeners();

	    for (int i = 0; i < listeners.length; i++)
	    {
	      if (listeners[i] == SocketDataEventListener.class)
	      {
	        ( (SocketDataEventListener) listeners[i + 1]).writeOccured(data);
	        break;
	      }

	    }

	  }

	  private void fireReceiveDataEvent(SocketDataEventListener socketObject)
	  {

	    Object[] listeners = socketObject.getSocketListeners();

	    for (int i = 0; i < listeners.length; i++)
	    {
	      if (listeners[i] == SocketDataEventListener.class)
	      {
	        ( (SocketDataEventListener) listeners[i + 1]).receiveDataOccurred(
	            dataEvent);
	        break;
	      }
	    }

	  }

	  private void fireSendDataEvent(SocketDataEventListener socketObject)
	  {


	    Object[] listeners = socketObject.getSocketListeners();

	    for (int i = 0; i < listeners.length; i++)
	    {
	      if (listeners[i] == SocketDataEventListener.class)
	      {
	        ( (SocketDataEventListener) listeners[i + 1]).sendDataOccurred(
	            dataEvent);
	        break;
	      }
	    }

	  }


	  private void fireProgressEvent(SocketDataEventListener socketObject,
	                                 int value, String data)
	  {
	    Object[] listeners = socketObject.getSocketListeners();

	    for (int i = 0; i < listeners.length; i++)
	    {
	      if (listeners[i] == SocketDataEventListener.class)
	      {
	        ( (SocketDataEventListener) listeners[i + 1]).progressOccurred(data,
	            value);
	        break;
	      }
	    }

	  }

	   private void UpdateProgress(int value, String data,
	                               SocketDataEventListener socketObject)
	   {
		if (socketObject != null)
		{
		  fireProgressEvent(socketObject, value, data);
		}
	  
	   }
	   
	   public static void checkProxy(String[] proxyParms,URLConnection conn)
	   {
		if ((proxyParms==null) ||
		    (proxyParms[0]==null) ||
		    (proxyParms[1]==null))
		  return;
		
		if (proxyParms[2]==null) proxyParms[2]="";
		if (proxyParms[3]==null) proxyParms[3]="";
		  
		
		String proxyServer = proxyParms[0];
		String proxyPort = proxyParms[1];
		String password;
		
		if ((proxyServer.equals("")) ||
			(proxyPort.equals("")))
		 {
		   BrowserProxyInfo browserInfo = ProxyUtils.getBrowserProxyInfo();
		   if ((browserInfo.getType() == 1) &&
		       (browserInfo.getHttpHost() != null) &&
		       (browserInfo.getHttpPort() != -1))
		   {
		   	proxyServer = browserInfo.getHttpHost();
		   	proxyPort   = String.valueOf(browserInfo.getHttpPort());
		   }
		   else return;
		 }
		 
		  
		  System.getProperties().put("http.proxyHost",proxyServer);
		  System.getProperties().put("http.proxyPort",proxyPort);
		  
          if (!proxyParms[2].equals(""))
          {
          	 password = proxyParms[2]+":"+proxyParms[3];
			 String encodedPassword = Base64.getEncoder().encodeToString(password.getBytes());
			 conn.setRequestProperty("Proxy-Authorization", "Basic " + encodedPassword);             
          }          

          


	   }

}

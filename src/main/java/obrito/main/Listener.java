package obrito.main;

import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.awt.Color;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Properties;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.event.EventListenerList;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

import shared.comms.SocketDataEvent;
import shared.comms.SocketDataEventListener;
import shared.utils.ConvertUtils;

import obrito.comms.HttpUrlConnectionIO;

public class Listener implements Runnable, SocketDataEventListener
	{
	private Thread reader = null;
	private HttpUrlConnectionIO comms;
	private volatile boolean connected = false;
	private volatile boolean isConnecting = false;
	public volatile boolean sleeping = false;
	private StringBuffer statusDisplay = new StringBuffer();

	private Boolean printActive = false;

	private EventListenerList listenerList = new EventListenerList();

	private String baseHost;
	private int connectAttempts = 0;

	private Properties properties = null;
	public volatile boolean stopServer = false;

	public Listener(Properties props) throws Exception
		{
		properties = (Properties) props.clone();
		Initialize();
		}


	public Listener(Element element) throws Exception
		{
		NodeList nodes;
		Element childElement;
		properties = new Properties();

		properties.put("Name", element.getAttribute("name").trim());
		properties.put("Port", element.getAttribute("port").trim());

		nodes = element.getElementsByTagName("login");
		childElement = (Element) nodes.item(0);

		properties.put("Host", childElement.getAttribute("host").trim());
		properties.put("Login", childElement.getAttribute("user").trim());
		properties.put("Password", childElement.getAttribute("pass").trim());

		String propArray[] =
			{ "printer", "noteColor" };

		for (int i = 0; i < propArray.length; i++)
			{
			nodes = element.getElementsByTagName(propArray[i]);

			if (nodes.getLength() > 0)
				{
				childElement = (Element) nodes.item(0);
				properties.put(propArray[i], ((Text) childElement.getFirstChild()).getData().trim());
				}
			}

		ArrayList<Note> noteList = GetNotes();
		nodes = element.getElementsByTagName("notes");
		if (nodes.getLength() == 1)
			{
			childElement = (Element) nodes.item(0);
			nodes = childElement.getElementsByTagName("note");
			for (int i = 0; i < nodes.getLength(); i++)
				{
				Element nodeElement = (Element) nodes.item(i);
				noteList.add(new Note(nodeElement));
				}
			}

		Initialize();
		}


	public void AddOldNote(String values[], String color, String content) throws Exception
		{
		ArrayList<Note> noteList = GetNotes();
		noteList.add(new Note(values, color, content));
		}

	private void Initialize() throws Exception
		{
		if (!properties.containsKey("printer"))
			{
			try
				{
				GetDefaultPrinter();
				}
			catch (Exception exc)
				{
				Workspace.ShowErrorDialog(null, exc.getMessage(), exc);
				}
			}


		if (!properties.containsKey("noteColor"))
			SetNoteColor(new Color(153, 204, 255));

		if (properties.containsKey("printer"))
			{
			try
				{
				SetPrintService((String) properties.get("printer"));
				}
			catch (Exception exc)
				{
				UpdateDisplay(exc.getMessage());
				}
			}
		listenerList.add(SocketDataEventListener.class, this);
		}

	public void receiveDataOccurred(SocketDataEvent e)
		{
		}

	public void sendDataOccurred(SocketDataEvent e)
		{
		}

	public void progressOccurred(String progDesc, int progValue)
		{
		UpdateDisplay(progDesc.replaceAll("\n", " ") + String.valueOf(progValue) + "%");
		}

	public void writeOccured(String data)
		{
		}

	public void connectOccured()
		{
		connected = true;
		ClearDisplay();
		ObriTo.space.UpdateConnectionStatus(false, true, this);
		}

	public void connectingOccured()
		{
		}

	public void disconnectOccured()
		{
		connected = false;
		ClearDisplay();
		ObriTo.space.UpdateConnectionStatus(true, true, this);
		}

	public void disconnectingOccured()
		{
		}

	public Object[] getSocketListeners()
		{
		return listenerList.getListenerList();
		}

	private void GetDefaultPrinter() throws Exception
		{
		PrintService defaultService = null;
		int attempts = 0;

		while (attempts < 10)
			{
			attempts = attempts + 1;
			defaultService = PrintServiceLookup.lookupDefaultPrintService();

			if (defaultService == null)
				synchronized (this)
					{
					wait(1 * 1000);
					}
			else
				{
				properties.put("printer", defaultService.getName());
				break;
				}
			}

		if (defaultService == null)
			{
			properties.put("printer", "Unknown");
			throw new Exception("There are no default printers set for your computer\nuntil one is set, printing will be disabled.");
			}
		}

	private void SetPrintService(String name) throws Exception
		{
		if (properties.containsKey("PrintService"))
			properties.remove("PrintService");

		if (name.equals("Unknown"))
			return;

		PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
		PrintService printService[] = PrintServiceLookup.lookupPrintServices(null, pras);

		for (int i = 0; i < printService.length; i++)
			{
			if (printService[i].getName().equals(name))
				{
				properties.put("PrintService", printService[i]);
				break;
				}
			}

		if (!properties.containsKey("PrintService"))
			{
			GetDefaultPrinter();
			SetPrintService((String) properties.get("printer"));
			throw new Exception("Could not find Printer " + name + " Reverting to Default");
			}
		}

	public PrintService GetPrintService()
		{
		if (properties.containsKey("PrintService"))
			return (PrintService) properties.get("PrintService");

		return null;
		}

	public void SetNoteColor(Color color)
		{
		properties.put("noteColor", ConvertUtils.GetColorAsStr(color));
		}

	public void SetPrinter(String name) throws Exception
		{
		properties.put("printer", name);
		SetPrintService((String) properties.get("printer"));
		}

	public boolean IsBusy()
		{
		return (reader != null && reader.isAlive());
		}

	public boolean IsConnected()
		{
		return connected && comms != null && comms.IsConnected();
		}

	public boolean IsConnecting()
		{
		return (comms != null && isConnecting);
		}

	public void ClearDisplay()
		{
		statusDisplay.delete(0, statusDisplay.length());
		if (IsConnected())
			UpdateDisplay("Connection Established, Listening...");
		else
			UpdateDisplay("Connection Lost.");
		}

	public void UpdateDisplay(String dispStr)
		{
		LogData(dispStr);
		statusDisplay.append("\n" + dispStr);
		Workspace.UpdateConsole(dispStr);
		}

	public String GetDisplay()
		{
		return statusDisplay.toString();
		}

	public ArrayList<Note> GetNotes()
		{
		ArrayList<Note> noteList = null;

		if (!properties.containsKey("Notes"))
			{
			noteList = new ArrayList<Note>();
			properties.put("Notes", noteList);
			}
		else
			{
			noteList = (ArrayList<Note>) properties.get("Notes");
			}

		return noteList;
		}

	public void DeleteNote(Note note)
		{
		ArrayList<Note> noteList = GetNotes();
		if (noteList.contains(note))
			{
			note.Delete();
			noteList.remove(note);
			AppConfig.writeConfig();
			}
		}

	public void AddNote(Note note)
		{
		ArrayList<Note> noteList = GetNotes();
		if (!noteList.contains(note))
			{
			noteList.add(note);
			AppConfig.writeConfig();
			}
		}

	private void ShowNotes(Note.Status status)
		{
		ArrayList<Note> noteList = GetNotes();

		for (int i = 0; i < noteList.size(); i++)
			{

			Note note = noteList.get(i);

			if (note.GetStatus() == status)
				{
				try
					{
					ObriTo.space.ShowNote(this, note);
					}
				catch (Exception exc)
					{
					ObriTo.LogErrData("Unable to show note", exc);
					}
				}
			}

		}

	public void run()
		{
		Disconnect("Initial Connection");
		stopServer = false;
		try
			{
			comms = new HttpUrlConnectionIO(GetProperty("Host"));
			baseHost = comms.getHost();
			connectAttempts = 0;

			while (!stopServer)
				{
				comms.setHost(GetNextHost());

				try
					{
					comms.connect(this, (String) properties.get("Login"), (String) properties.get("Password"));

					if (comms.monitorPath != null && comms.monitorPath.startsWith("ERROR - File Lock"))
						throw new Exception(comms.monitorPath);

					if (!connected)
						{
						UpdateConnectPanel(true);
						ClearDisplay();
						}
					}
				catch (Exception exc)
					{
					LogData("Unable to Login\r\n" + exc.getMessage());
					UpdateConnectPanel(false);
					UpdateDisplay("Unable to Login\r\n" + exc.getMessage());
					Sleep(Integer.parseInt(AppConfig.getProperty("ConnectInterval", ObriTo.interval)));
					continue;
					}

				break;
				}

			if (comms.monitorPath == null || comms.monitorPath.equals(""))
				throw new Exception("Unable to Get Monitor Path");

			if (comms.monitorPath.startsWith("Invalid"))
				throw new Exception(comms.monitorPath);

			if (comms.monitorPath.contains("has been revoked"))
				throw new Exception(comms.monitorPath);

			if (comms.monitorPath.startsWith("ERROR"))
				throw new Exception(comms.monitorPath);

			System.out.println(comms.monitorPath);
			}
		catch (Exception exc)
			{
			UpdateConnectPanel(false);
			UpdateDisplay("Unable to establish connection\r\n" + exc.getMessage());
			LogData("Unable to establish connection\r\n" + exc.getMessage());
			Disconnect("Unable to establish connection\r\n" + exc.getMessage());
			return;
			}
		UpdateDisplay("Monitoring Directory " + comms.monitorPath);

		String processString = null;
		int ipCheckCount = 0;

		String lastMessage = null;
		while (!stopServer)
			{
			ipCheckCount++;
			connectAttempts = 0;
			while (!stopServer)
				{
				comms.setHost(GetNextHost());
				try
					{
					if (ipCheckCount % 5 == 0)
						{
						processString = comms.writeLength("type=CheckIP&code=" + properties.get("Login"), this);
						ipCheckCount = 0;
						}
					else
						{
						processString = comms.writeLength("type=GetFiles&path=" + comms.monitorPath, this);
						}

					if (!connected)
						{
						ClearDisplay();
						UpdateConnectPanel(true);
						}
					}
				catch (Exception exc)
					{
					LogData("Unable to Check for Files\r\n" + exc.getMessage());
					if (connected)
						{
						UpdateDisplay("Unable to Check for Files\r\n" + exc.getMessage());
						UpdateConnectPanel(false);
						}
					Sleep(Integer.parseInt(AppConfig.getProperty("ConnectInterval", ObriTo.interval)));
					continue;
					}
				break;
				}

			if (processString != null && !processString.equals(""))
				{
				if (processString.contains("has been revoked"))
					{
					lastMessage = processString;
					break;
					}
				else if (!processString.equals("OK"))
					{
					ParseReturnData(processString);
					}
				}
			Sleep(Integer.parseInt(AppConfig.getProperty("ConnectInterval", ObriTo.interval)));
			}

		disconnectOccured();
		synchronized (reader)
			{
			reader.notifyAll();
			}
		if (lastMessage == null)
			lastMessage = "Stop Server";

		Disconnect(lastMessage);
		}

	private void UpdateConnectPanel(boolean connectFlag)
		{
		connected = connectFlag;
		ClearDisplay();
		ObriTo.space.UpdateConnectionStatus(false, false, this);
		}

	private void Sleep(int seconds)
		{
		try
			{
			synchronized (reader)
				{
				sleeping = true;
				reader.wait(seconds * 1000);
				sleeping = false;
				}
			}
		catch (Exception exc)
			{
			}
		}

	private void LogData(String logData)
		{
		String name = properties.get("Name").toString();
		ObriTo.LogData(name + " - " + logData);
		}

	private void LogCommsData(String logData)
		{
		String name = properties.get("Name").toString();
		ObriTo.LogCommsData(name + " - " + logData);
		}

	public void Disconnect(String value)
		{
		LogData("disconnecting - " + value);

		if (comms != null && comms.IsConnected())
			{
			try
				{
				comms.disconnect(this);
				}
			catch (Exception exc)
				{
				UpdateDisplay("Unable to disconnect " + exc.getMessage());
				}
			}

		UpdateDisplay("Disconnecting -" + value);
		if (comms != null)
			comms.monitorPath = null;
		connected = false;
		stopServer = true;
		}

	public void StartListener(boolean wait)
		{
		try
			{
			if (wait == false)
				{
				if (reader != null && reader.isAlive())
					return;
				}
			
			if (reader != null && reader.isAlive())
				synchronized (reader)
					{
					reader.wait(10000);
					}

			}
		catch (Exception exc)
			{
			}

		ShowNotes(Note.Status.UnRead);
		reader = new Thread(this);
		reader.start();
		}

	public void StopListener()
		{
		if (stopServer && reader == null)
			return;

		UpdateDisplay("Sending a Stop Request...");
		LogData("Stop Request");
		stopServer = true;
		}

	public String GetXML()
		{
		String returnString = "\r\n<server name=\"" + ConvertUtils.EscapeXML(GetProperty("Name"));
		returnString += "\" port=\"" + ConvertUtils.EscapeXML(GetProperty("Port")) + "\">";

		returnString += "\r\n<login host=\"" + ConvertUtils.EscapeXML(GetProperty("Host")) + "\" user=\"" + ConvertUtils.EscapeXML(GetProperty("Login")) + "\" pass=\""
				+ ConvertUtils.EscapeXML(GetProperty("Password")) + "\"/>";

		String propArray[] =
			{ "printer", "noteColor" };

		for (int i = 0; i < propArray.length; i++)
			{
			returnString += "\r\n<" + propArray[i] + ">" + ConvertUtils.EscapeXML(GetProperty(propArray[i])) + "</" + propArray[i] + ">";
			}

		ArrayList<Note> noteList = GetNotes();
		if (noteList.size() > 0)
			{
			returnString += "\r\n<notes>";
			for (int i = 0; i < noteList.size(); i++)
				{
				Note note = noteList.get(i);
				returnString += "\r\n" + note.GetXML();
				}

			returnString += "\r\n</notes>";
			}
		returnString += "\r\n</server>";
		return returnString;
		}

	public String GetProperty(String propertyName)
		{
		return properties.getProperty(propertyName, "");
		}

	public void SetProperty(String propertyName, String value)
		{
		properties.put(propertyName, value);
		}

	private void ParseReturnData(String data)
		{
		NodeList list;
		Document configDoc;
		File f;
		String fileName;

		if (data.endsWith(String.valueOf(HttpUrlConnectionIO.END_MARK)))
			data = data.substring(0, data.length() - 1);

		if (data.equals(""))
			{
			LogCommsData("Empty String");
			return;
			}
		else if (data.equals("NoFiles"))
			{
			LogCommsData("No Files");
			return;
			}

		try
			{
			LogData("Data Received, Processing");
			DOMParser parser = new DOMParser();
			// server-supplied XML: do not resolve external entities or DTDs
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(new InputSource(new StringReader(data)));
			configDoc = parser.getDocument();

			list = configDoc.getElementsByTagName("file");
			int count = list.getLength();
			for (int i = 0; i < count; i++)
				{
				try
					{
					Element childElement = (Element) list.item(i);

					fileName = ((Text) childElement.getFirstChild()).getData().trim();

					connectAttempts = 0;
					f = null;
					while (!stopServer)
						{
						comms.setHost(GetNextHost());
						try
							{
							f = comms.GetFile(this, fileName);

							if (f == null)
								UpdateDisplay("Unable to get file from file - " + fileName);
							}
						catch (Exception exc)
							{
							UpdateDisplay("Error Receiving File - " + exc.getMessage());
							continue;
							}
						break;
						}

					if (f != null)
						{
						String fileData = FileUtils.readFileToString(f, "ISO-8859-1");
						StartProcessThread(fileData);
						}

					connectAttempts = 0;
					while (!stopServer)
						{
						comms.setHost(GetNextHost());
						try
							{
							comms.writeLength("type=Delete&path=" + comms.monitorPath + "&file=" + fileName, this);
							}
						catch (Exception exc)
							{
							UpdateDisplay("Error Deleting File - " + exc.getMessage());
							continue;
							}

						break;
						}
					}
				catch (Exception exc)
					{
					ObriTo.LogErrData("Unable to Get Servers", exc);
					exc.printStackTrace();

					}
				}

			}
		catch (Exception exc)
			{
			ObriTo.LogErrData("Unable to parse XML Document\r\n" + data, exc);
			}
		}
	
	public String GetNextHost()
		{
		connectAttempts++;
		
		if (connectAttempts == 1)
			return comms.getHost();
		
		try
			{
			synchronized(this)
				{
				wait(1000);
				}
			}
		catch (Exception exc)
		
			{
			
			}
		
		return AppConfig.GetNextFallback(baseHost, comms.getHost());
		}

	private void StartProcessThread(String data)
		{
		Thread t = new Thread(new Runnable()
			{
				public void run()
					{
					try
						{
						ProcessData(data);
						}
					catch (Exception exc)
						{
						UpdateDisplay("Error Processing - " + exc.getMessage());
						}
					}
			});

		LogData("Starting Thread");
		t.start();
		}

	private void ProcessData(String data) throws Exception
		{
		int nextpos;

		if (data.charAt(0) == 128)
			{
			nextpos = data.indexOf(String.valueOf((char) 128), 1);
			if (nextpos > -1)
				{
				String messageStr = data.substring(1, nextpos);
				data = data.substring(nextpos + 1);

                if (messageStr.contains("UNZIP"))
                    {
                    messageStr = messageStr.substring(messageStr.indexOf("UNZIP") + 5);
                    data = ListenerFunctions.UnzipFile(data, this);
                    }

				if (messageStr.startsWith("ScreenMessage"))
					{
					LogData("Screen Message Received");
					UpdateDisplay("Note Received from Server, Processing...");
					String color = null;

					if (!messageStr.equals("ScreenMessage") && !(messageStr.equals("ScreenMessageNoClose")))
						color = messageStr.substring(messageStr.length() - 1);

					Note note = new Note(this, data, messageStr.contains("NoClose"), color);

					ObriTo.space.PerformServerOperation("NoteRefresh");
					ObriTo.space.ShowNote(this, note);
					}
				else if (messageStr.equalsIgnoreCase("URL"))
					{
					LogData("URL Receieved");
					ListenerFunctions.OpenURL(data, this);
					}
				else if (messageStr.equalsIgnoreCase("PCLPRINT") || messageStr.equalsIgnoreCase("PCLPRINTGDI"))
					{
					LogData("PCL Print Receieved");
					PrintData(messageStr, data);
					}

				else if (messageStr.equalsIgnoreCase("PCLPDF"))
					{
					LogData("PCL2PDF Receieved");
					PrintData(messageStr, data);
					}
				else if (messageStr.equalsIgnoreCase("OPENPDF"))
					{
					LogData("Open PDF Received");
					ListenerFunctions.OpenPDF(data, this);
					}
				else if (messageStr.equalsIgnoreCase("PRINTPDF") || messageStr.equals("PRINTPDFL"))
					{
					LogData("Print PDF Received");
					PrintData(messageStr, data);
					}

				else if (messageStr.equalsIgnoreCase("PRINT"))
					{
					LogData("Print Received");
					PrintData(messageStr, data);
					}
				}
			}
		else
			{
			LogData("Raw Print Received");
			PrintData("PRINT", data);
			}
		}

	private synchronized void PrintData(String messageStr, String data) throws Exception
		{
		synchronized (printActive)
			{
			try
				{
				printActive = true;
				if (messageStr.equalsIgnoreCase("PCLPRINT"))
					ListenerFunctions.PCLPrint(data, this, false);
				else if (messageStr.equals("PCLPRINTGDI"))
					ListenerFunctions.PCLPrint(data, this, true);
				else if (messageStr.equalsIgnoreCase("PCLPDF"))
					ListenerFunctions.PCLPDF(data, this);
				else if (messageStr.equalsIgnoreCase("PRINTPDF"))
					ListenerFunctions.PrintPDF(data, this);
				else if (messageStr.equalsIgnoreCase("PRINTPDFL"))
					{
					UpdateDisplay("Saving PDF Data to File...");
					File pdfFile = ListenerFunctions.SaveDataToFile(data, ".pdf", false);
					ListenerFunctions.StartPDFPrintLandscapeThread(pdfFile, this);
					}
				else if (messageStr.equalsIgnoreCase("PRINT"))
					ListenerFunctions.RawPrint(data, this);

				}
			finally
				{
				printActive = false;
				printActive.notifyAll();
				}
			}
		}
	}

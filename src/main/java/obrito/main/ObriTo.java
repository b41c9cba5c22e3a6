package obrito.main;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.SwingUtilities;

public class ObriTo
	{
	public static Workspace space;
	public static String interval = "10";
	private static File logFile = new File("ObriTo.log");

	public static void main(String args[]) throws Exception
		{
		File configFile = new File(args.length > 0 ? args[0] : "ObriTo.xml").getAbsoluteFile();
		logFile = new File(configFile.getParentFile(), "ObriTo.log");

		ArrayList<Listener> listeners = AppConfig.readConfig(configFile);
		SwingUtilities.invokeAndWait(() -> space = new Workspace(listeners));

		for (Listener listener : listeners)
			listener.StartListener(false);
		}

	public static void LogData(String logData)
		{
		Log("", logData);
		}

	public static void LogCommsData(String logData)
		{
		Log("COMMS ", logData);
		}

	public static void LogErrData(String logData, Exception exc)
		{
		StringWriter trace = new StringWriter();
		exc.printStackTrace(new PrintWriter(trace));
		Log("ERROR ", logData + "\r\n" + trace);
		}

	private static synchronized void Log(String kind, String logData)
		{
		try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true)))
			{
			writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + kind + logData);
			}
		catch (Exception exc)
			{
			}
		}
	}

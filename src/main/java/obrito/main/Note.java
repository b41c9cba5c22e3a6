package obrito.main;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JDialog;

import org.w3c.dom.Element;

import shared.utils.ConvertUtils;

public class Note
	{
	public enum Status
		{
		UnRead, Read
		}

	private static final String colorCodes = "RGBYOW";
	private static final Color colors[] =
		{ Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.ORANGE, Color.WHITE };

	Status status = Status.UnRead;
	String color;
	boolean noClose;
	private String received;
	String content;
	JDialog window = null;

	// a note from the server; color is null or the one-letter code that ends the command
	public Note(Listener listener, String data, boolean noClose, String color)
		{
		this(new String[] { Status.UnRead.name(), String.valueOf(noClose), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) },
				listener.GetProperty("noteColor"), data);

		int code = (color == null) ? -1 : colorCodes.indexOf(color.toUpperCase());
		if (code > -1)
			this.color = ConvertUtils.GetColorAsStr(colors[code]);

		listener.AddNote(this);
		}

	public Note(Element element)
		{
		this(new String[] { element.getAttribute("status"), element.getAttribute("noClose"), element.getAttribute("received") },
				element.getAttribute("color"), element.getTextContent());
		}

	// values: status, noClose and received, in the order GetXML writes them
	public Note(String values[], String color, String content)
		{
		status = Status.valueOf(values[0]);
		noClose = Boolean.parseBoolean(values[1]);
		received = values[2];
		this.color = color;
		this.content = content;
		}

	public String GetXML()
		{
		return "<note status=\"" + status + "\" noClose=\"" + noClose + "\" received=\"" + received + "\" color=\"" + color + "\"><![CDATA["
				+ content.replace("]]>", "]]]]><![CDATA[>") + "]]></note>";
		}

	public Status GetStatus()
		{
		return status;
		}

	public void Delete()
		{
		if (window != null)
			window.dispose();
		}

	public String toString()
		{
		return received + " " + status + " - " + content;
		}
	}

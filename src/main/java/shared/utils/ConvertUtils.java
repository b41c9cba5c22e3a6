package shared.utils;

import java.awt.Color;

public class ConvertUtils
	{
	// "#RRGGBB", which Color.decode reads back
	public static String GetColorAsStr(Color color)
		{
		return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
		}

	// a value for an XML attribute or text
	public static String EscapeXML(String value)
		{
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
	}

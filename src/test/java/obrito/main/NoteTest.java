package obrito.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class NoteTest
	{
	@Test
	void ScreenMessagesKeptInConfig() throws Exception
		{
		File config = StandIn.Config("fay", "pw", "");
		StandIn.User("fay", "fay pw");
		Listener listener = StandIn.Read(config);
		listener.StartListener(false);
		StandIn.Put("fay", "1", "\u0080ScreenMessageNoCloseR\u0080Red note".getBytes("ISO-8859-1"));
		StandIn.Put("fay", "2", "\u0080ScreenMessage\u0080Plain note".getBytes("ISO-8859-1"));
		StandIn.Await(() -> FileUtils.readFileToString(config, "UTF-8").matches("(?s).*Red note.*Plain note.*|.*Plain note.*Red note.*"));
		listener.StopListener();

		Listener reread = StandIn.Read(config);
		assertEquals(2, reread.GetNotes().size());
		for (Note note : reread.GetNotes())
			{
			String xml = note.GetXML();
			assertTrue(xml.startsWith("<note status=\"UnRead\""));
			if (xml.contains("Red note"))
				assertTrue(xml.contains("noClose=\"true\"") && xml.contains("color=\"#FF0000\""));
			else
				assertTrue(xml.contains("noClose=\"false\"") && xml.contains("color=\"#99CCFF\"") && xml.contains("Plain note"));
			}

		reread.DeleteNote(reread.GetNotes().get(0));
		assertEquals(1, StandIn.Read(config).GetNotes().size());

		// a note from saved values, as GetXML writes them
		Note note = reread.GetNotes().get(0);
		reread.AddOldNote(new String[] { "Read", "true", "2026-01-02 03:04:05" }, "#00FF00", "Old note");
		assertEquals("<note status=\"Read\" noClose=\"true\" received=\"2026-01-02 03:04:05\" color=\"#00FF00\"><![CDATA[Old note]]></note>",
				reread.GetNotes().get(1).GetXML());
		assertFalse(reread.GetNotes().get(1) == note);
		}
	}

package obrito.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class ConfigTest
	{
	@Test
	void ConfigReadAndWrittenBack() throws Exception
		{
		File config = StandIn.Config("dan", "p&amp;&quot;&lt;w", "<printer>obrito</printer>\n<noteColor>#FFFF00</noteColor>\n");
		FileUtils.writeStringToFile(config, FileUtils.readFileToString(config, "UTF-8").replace("<server",
				"<fallback host=\"b:1\"/><fallback host=\"c:2\"/>\n<proxy host=\"px\" port=\"3128\" user=\"u\" pass=\"p&amp;\"/>\n<server"), "UTF-8");
		String xml = StandIn.Read(config).GetXML();

		AppConfig.writeConfig();
		Listener reread = StandIn.Read(config);
		assertEquals(xml, reread.GetXML());
		assertEquals("p&\"<w", reread.GetProperty("Password"));
		assertTrue(xml.contains("<noteColor>#FFFF00</noteColor>"));
		assertEquals("1", AppConfig.getProperty("ConnectInterval", "10"));
		assertArrayEquals(new String[] { "px", "3128", "u", "p&" }, AppConfig.GetProxyParms());

		assertEquals("b:1", AppConfig.GetNextFallback("a:0", "a:0"));
		assertEquals("c:2", AppConfig.GetNextFallback("a:0", "b:1"));
		assertEquals("a:0", AppConfig.GetNextFallback("a:0", "c:2"));
		}

	@Test
	void StartOpensWindowAndStartsServers() throws Exception
		{
		StandIn.User("eve", "eve pw");
		File config = StandIn.Config("eve", "pw", "");
		ObriTo.main(new String[] { config.getPath() });
		Listener listener = ObriTo.space.servers.get(0);
		File log = new File(config.getParentFile(), "ObriTo.log");
		StandIn.Await(() -> log.exists() && Workspace.RowText(listener).equals("eve - Connected"));
		StandIn.Await(() -> FileUtils.readFileToString(log, "UTF-8").contains("eve - Monitoring Directory eve"));

		listener.StopListener();
		StandIn.Await(() -> !listener.IsBusy());
		assertEquals("eve - Not Connected", Workspace.RowText(listener));
		SwingUtilities.invokeAndWait(() -> Button(ObriTo.space, "Start").doClick());
		StandIn.Await(() -> listener.IsConnected());
		listener.StopListener();
		}

	private static JButton Button(Container container, String text)
		{
		for (Component component : container.getComponents())
			{
			if (component instanceof JButton && ((JButton) component).getText().equals(text))
				return (JButton) component;
			if (component instanceof Container && Button((Container) component, text) != null)
				return Button((Container) component, text);
			}
		return null;
		}
	}

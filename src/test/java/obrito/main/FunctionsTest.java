package obrito.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.print.PrintServiceLookup;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;

// needs the printer stand-in: stubs/setup-printer /tmp/obrito-printed
class FunctionsTest
	{
	static final File printed = new File("/tmp/obrito-printed");

	@Test
	void CommandsReachThePrinter() throws Exception
		{
		StandIn.User("gus", "gus pw");
		Listener listener = StandIn.Read(StandIn.Config("gus", "pw", ""));
		ArrayList<String> before = new ArrayList<String>(Arrays.asList(printed.list()));

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip))
			{
			out.putNextEntry(new ZipEntry("job.txt"));
			out.write("unzipped job".getBytes());
			}
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument document = new PDDocument())
			{
			document.addPage(new PDPage(PDRectangle.A4));
			document.save(pdf);
			}
		String pcl = "\u001BE\u001B&l0OPCL job\r\n\u001BE";

		String files[][] = { { "", "no header job" }, { "PRINT", "raw job" }, { "PCLPRINT", pcl },
				{ "UNZIPPRINT", zip.toString("ISO-8859-1") }, { "PRINTPDF", pdf.toString("ISO-8859-1") },
				{ "PRINTPDFL", pdf.toString("ISO-8859-1") }, { "PCLPDF", pcl }, { "PCLPRINTGDI", pcl } };
		for (int i = 0; i < files.length; i++)
			{
			String header = files[i][0].equals("") ? "" : "\u0080" + files[i][0] + "\u0080";
			StandIn.Put("gus", "f" + i, (header + files[i][1]).getBytes("ISO-8859-1"));
			}
		listener.StartListener(false);

		ArrayList<String> jobs = new ArrayList<String>();
		StandIn.Await(() ->
			{
			jobs.clear();
			for (String name : printed.list())
				if (!before.contains(name) && !name.endsWith(".tmp"))
					jobs.add(FileUtils.readFileToString(new File(printed, name), "ISO-8859-1"));
			return jobs.size() == files.length;
			});
		listener.StopListener();

		for (String raw : new String[] { "no header job", "raw job", pcl, "unzipped job" })
			assertTrue(jobs.contains(raw), raw);

		// the PDFs come out as PostScript pages, one of them landscape (A4, 841.89 wide)
		assertEquals(4, jobs.stream().filter(job -> job.startsWith("%!PS")).count());
		assertEquals(1, jobs.stream().filter(job -> job.startsWith("%!PS") && job.contains("\n841.89 0.0 L")).count());
		}

	@Test
	void PrinterChoice() throws Exception
		{
		Listener listener = StandIn.Read(StandIn.Config("hal", "pw", "<printer>obrito</printer>\n"));
		String defaultPrinter = PrintServiceLookup.lookupDefaultPrintService().getName();

		Exception exc = assertThrows(Exception.class, () -> listener.SetPrinter("No Such Printer"));
		assertEquals("Could not find Printer No Such Printer Reverting to Default", exc.getMessage());
		assertEquals(defaultPrinter, listener.GetPrintService().getName());
		assertEquals(defaultPrinter, listener.GetProperty("printer"));

		listener.SetPrinter("Unknown");
		assertNull(listener.GetPrintService());
		exc = assertThrows(Exception.class, () -> ListenerFunctions.RawPrint("job", listener));
		assertEquals("No Printer Set, Printing is Disabled", exc.getMessage());
		}
	}

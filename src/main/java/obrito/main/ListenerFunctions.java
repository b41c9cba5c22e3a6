package obrito.main;

import java.awt.Desktop;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.util.zip.ZipInputStream;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.Orientation;
import org.apache.pdfbox.printing.PDFPageable;

public class ListenerFunctions
	{
	// data and the result are bytes held as ISO-8859-1 chars, as Listener reads files
	public static String UnzipFile(String data, Listener listener) throws Exception
		{
		listener.UpdateDisplay("Unzipping Data...");
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data.getBytes("ISO-8859-1")));
		zip.getNextEntry();
		return new String(zip.readAllBytes(), "ISO-8859-1");
		}

	public static File SaveDataToFile(String data, String extension, boolean deleteOnExit) throws Exception
		{
		File file = File.createTempFile("obrito", extension);
		if (deleteOnExit)
			file.deleteOnExit();

		FileUtils.writeStringToFile(file, data, "ISO-8859-1");
		return file;
		}

	public static void RawPrint(String data, Listener listener) throws Exception
		{
		PrintService service = GetPrinter(listener);
		listener.UpdateDisplay("Printing to " + service.getName() + "...");
		service.createPrintJob().print(new SimpleDoc(data.getBytes("ISO-8859-1"), DocFlavor.BYTE_ARRAY.AUTOSENSE, null), new HashPrintRequestAttributeSet());
		}

	public static void PCLPrint(String data, Listener listener, boolean gdi) throws Exception
		{
		if (gdi)
			PCLPDF(data, listener);
		else
			RawPrint(data, listener);
		}

	// the converter named by PCLConverter is run as COMMAND IN.pcl OUT.pdf
	public static void PCLPDF(String data, Listener listener) throws Exception
		{
		File pclFile = SaveDataToFile(data, ".pcl", true);
		File pdfFile = new File(pclFile.getPath().replaceAll("\\.pcl$", ".pdf"));
		pdfFile.deleteOnExit();

		listener.UpdateDisplay("Converting PCL to PDF...");
		Process process = new ProcessBuilder(AppConfig.getProperty("PCLConverter", "pcl2pdf"), pclFile.getPath(), pdfFile.getPath()).inheritIO().start();
		if (process.waitFor() != 0)
			throw new Exception("PCL Conversion Failed");

		PrintPDF(pdfFile, listener, Orientation.PORTRAIT);
		}

	public static void PrintPDF(String data, Listener listener) throws Exception
		{
		PrintPDF(SaveDataToFile(data, ".pdf", true), listener, Orientation.PORTRAIT);
		}

	public static void StartPDFPrintLandscapeThread(File pdfFile, Listener listener)
		{
		new Thread(() ->
			{
			try
				{
				PrintPDF(pdfFile, listener, Orientation.LANDSCAPE);
				}
			catch (Exception exc)
				{
				listener.UpdateDisplay("Error Printing - " + exc.getMessage());
				}
			}).start();
		}

	private static void PrintPDF(File pdfFile, Listener listener, Orientation orientation) throws Exception
		{
		PrintService service = GetPrinter(listener);
		listener.UpdateDisplay("Printing PDF to " + service.getName() + "...");
		try (PDDocument document = Loader.loadPDF(pdfFile))
			{
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPrintService(service);
			job.setPageable(new PDFPageable(document, orientation));
			job.print();
			}
		}

	private static PrintService GetPrinter(Listener listener) throws Exception
		{
		PrintService service = listener.GetPrintService();
		if (service == null)
			throw new Exception("No Printer Set, Printing is Disabled");

		return service;
		}

	public static void OpenPDF(String data, Listener listener) throws Exception
		{
		listener.UpdateDisplay("Opening PDF...");
		Desktop.getDesktop().open(SaveDataToFile(data, ".pdf", false));
		}

	public static void OpenURL(String data, Listener listener) throws Exception
		{
		listener.UpdateDisplay("Opening " + data.trim());
		Desktop.getDesktop().browse(new URI(data.trim()));
		}
	}

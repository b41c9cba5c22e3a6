package obrito.comms;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.output.CountingOutputStream;

import shared.comms.SocketDataEventListener;

public class DownloadCountingOutputStream extends CountingOutputStream
{
   private SocketDataEventListener listener;
   private long totalBytes;
   private int lastMark = 0; // quarter marks reported so far
   
public DownloadCountingOutputStream(OutputStream out)
{
	super(out);
}

public void setEventListener(SocketDataEventListener socketObject,long total)
{
	listener = socketObject;
	totalBytes = total;
}

@Override
protected void afterWrite(int n) throws IOException
{
	long byteCount;
	int perc=0;
	long percLong;
	
	super.afterWrite(n);
	
	   //
	   // Call observer on key percentage points
	   //
	   if (listener != null)
	   {
		   byteCount=getByteCount();
		   if (totalBytes>0)
		   {
			   percLong = byteCount * 100;
			   percLong = percLong / totalBytes;
			   perc= Math.round(percLong);
		   }		   
		   
	       while ((perc / 25) > lastMark)
	    	   listener.progressOccurred("Downloading...",++lastMark * 25);
	   }
		   
	
	
  }
}

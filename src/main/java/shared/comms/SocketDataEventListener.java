package shared.comms;

import java.util.EventListener;

public interface SocketDataEventListener extends EventListener
	{
	public void receiveDataOccurred(SocketDataEvent e);

	public void sendDataOccurred(SocketDataEvent e);

	public void progressOccurred(String progDesc, int progValue);

	public void writeOccured(String data);

	public void connectOccured();

	public void connectingOccured();

	public void disconnectOccured();

	public void disconnectingOccured();

	public Object[] getSocketListeners();
	}

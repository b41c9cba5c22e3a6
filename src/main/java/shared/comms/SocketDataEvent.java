package shared.comms;

import java.util.EventObject;

public class SocketDataEvent extends EventObject
	{
	public int percentage = 0;

	public SocketDataEvent(Object source)
		{
		super(source);
		}

	public void CalcPercentage(int done, int total)
		{
		percentage = (total > 0) ? (int) ((long) done * 100 / total) : 0;
		}
	}

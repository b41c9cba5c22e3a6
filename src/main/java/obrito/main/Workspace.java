package obrito.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Properties;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class Workspace extends JFrame
	{
	private static JTextArea console = new JTextArea(8, 60);

	DefaultListModel<Listener> servers = new DefaultListModel<Listener>();
	JList<Listener> serverList = new JList<Listener>(servers);
	private JTextArea display = new JTextArea(10, 30);
	private DefaultListModel<Note> notes = new DefaultListModel<Note>();
	private JList<Note> noteList = new JList<Note>(notes);

	private interface ServerAction
		{
		void Run(Listener listener) throws Exception;
		}

	public Workspace(ArrayList<Listener> listeners)
		{
		super("ObriTo");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		for (Listener listener : listeners)
			servers.addElement(listener);

		serverList.setCellRenderer(new DefaultListCellRenderer()
			{
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus)
					{
					return super.getListCellRendererComponent(list, RowText((Listener) value), index, selected, focus);
					}
			});
		serverList.addListSelectionListener(e ->
			{
			Refresh();
			RefreshNotes();
			});
		display.setEditable(false);
		console.setEditable(false);

		JPanel buttons = new JPanel();
		AddButton(buttons, "Start", true, listener -> listener.StartListener(false));
		AddButton(buttons, "Stop", true, listener -> listener.StopListener());
		AddButton(buttons, "Add Server", false, listener -> AddServer());
		AddButton(buttons, "Printer", true, listener -> ChoosePrinter(listener));
		AddButton(buttons, "Note Colour", true, listener -> ChooseNoteColor(listener));
		AddButton(buttons, "Show Note", true, listener ->
			{
			if (noteList.getSelectedValue() != null)
				ShowNote(listener, noteList.getSelectedValue());
			});
		AddButton(buttons, "Delete Note", true, listener -> listener.DeleteNote(noteList.getSelectedValue()));

		JPanel center = new JPanel(new GridLayout(1, 2));
		center.add(new JScrollPane(display));
		center.add(new JScrollPane(noteList));

		add(buttons, BorderLayout.NORTH);
		add(new JScrollPane(serverList), BorderLayout.WEST);
		add(center, BorderLayout.CENTER);
		add(new JScrollPane(console), BorderLayout.SOUTH);
		serverList.setSelectedIndex(0);
		pack();
		setVisible(true);
		}

	// each button acts on the selected server, then the change is saved
	private void AddButton(JPanel panel, String name, boolean needsServer, ServerAction action)
		{
		JButton button = new JButton(name);
		button.addActionListener(e ->
			{
			Listener listener = serverList.getSelectedValue();
			if (needsServer && listener == null)
				return;

			try
				{
				action.Run(listener);
				}
			catch (Exception exc)
				{
				ShowErrorDialog(this, exc.getMessage(), exc);
				}
			AppConfig.writeConfig();
			Refresh();
			RefreshNotes();
			});
		panel.add(button);
		}

	private void AddServer() throws Exception
		{
		String keys[] = { "Name", "Host", "Login", "Password" };
		JTextField fields[] = new JTextField[keys.length];
		JPanel panel = new JPanel(new GridLayout(keys.length, 2));
		for (int i = 0; i < keys.length; i++)
			{
			panel.add(new JLabel(keys[i]));
			panel.add(fields[i] = new JTextField(20));
			}

		if (JOptionPane.showConfirmDialog(this, panel, "Add Server", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;

		Properties props = new Properties();
		for (int i = 0; i < keys.length; i++)
			props.put(keys[i], fields[i].getText().trim());

		Listener listener = new Listener(props);
		servers.addElement(listener);
		AppConfig.AddListener(listener);
		serverList.setSelectedValue(listener, true);
		listener.StartListener(false);
		}

	private void ChoosePrinter(Listener listener) throws Exception
		{
		PrintService services[] = PrintServiceLookup.lookupPrintServices(null, null);
		String names[] = new String[services.length];
		for (int i = 0; i < services.length; i++)
			names[i] = services[i].getName();

		Object name = JOptionPane.showInputDialog(this, "Printer", "Printer", JOptionPane.PLAIN_MESSAGE, null, names, listener.GetProperty("printer"));
		if (name != null)
			listener.SetPrinter(name.toString());
		}

	private void ChooseNoteColor(Listener listener)
		{
		Color color = JColorChooser.showDialog(this, "Note Colour", Color.decode(listener.GetProperty("noteColor")));
		if (color != null)
			listener.SetNoteColor(color);
		}

	static String RowText(Listener listener)
		{
		return listener.GetProperty("Name") + " - " + (listener.IsConnected() ? "Connected" : listener.IsConnecting() ? "Connecting" : "Not Connected");
		}

	// the rows and the selected server's display
	private void Refresh()
		{
		Listener listener = serverList.getSelectedValue();
		serverList.repaint();
		display.setText(listener == null ? "" : listener.GetDisplay());
		}

	// the selected server's notes, rebuilt only when they change, so that a selection in the list holds
	private void RefreshNotes()
		{
		Listener listener = serverList.getSelectedValue();
		notes.clear();
		if (listener != null)
			notes.addAll(listener.GetNotes());
		}

	public static void UpdateConsole(String data)
		{
		SwingUtilities.invokeLater(() ->
			{
			console.append(data + "\n");
			if (ObriTo.space != null)
				ObriTo.space.Refresh();
			});
		}

	public static void ShowErrorDialog(Component parent, String message, Exception exc)
		{
		ObriTo.LogErrData(message, exc);
		UpdateConsole(message);
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parent, message, "ObriTo", JOptionPane.ERROR_MESSAGE));
		}

	public void UpdateConnectionStatus(boolean disconnected, boolean eventFired, Listener listener)
		{
		SwingUtilities.invokeLater(() -> Refresh());
		}

	public void PerformServerOperation(String operation)
		{
		if (operation.equals("NoteRefresh"))
			SwingUtilities.invokeLater(() -> RefreshNotes());
		}

	// a note window in the note's colour; closing it marks the note read
	public void ShowNote(Listener listener, Note note)
		{
		SwingUtilities.invokeLater(() ->
			{
			if (note.window != null && note.window.isDisplayable())
				return;

			JDialog window = new JDialog(this, "Note from " + listener.GetProperty("Name"));
			JTextArea text = new JTextArea(note.content, 8, 30);
			text.setBackground(Color.decode(note.color));
			text.setEditable(false);
			text.setLineWrap(true);
			window.add(new JScrollPane(text));
			window.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

			if (!note.noClose)
				{
				JButton close = new JButton("Close");
				close.addActionListener(e ->
					{
					note.status = Note.Status.Read;
					note.Delete();
					AppConfig.writeConfig();
					RefreshNotes();
					});
				window.add(close, BorderLayout.SOUTH);
				}

			note.window = window;
			window.pack();
			window.setLocationRelativeTo(this);
			window.setVisible(true);
			});
		}
	}

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** The help window: the text of the help file, a button to the online help and a Close button */

public class Help extends JFrame implements ActionListener
{
	protected static boolean aktiv = false; // true while a help window is open

	private JButton online, close;
	private String url;

	/** Constructor: shows the text of file, url is the online help */
	Help(String file, String url)
	{
		super("Help");
		this.url = url;
		aktiv = true;

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosed(WindowEvent we)
			{
				aktiv = false;
			}
		});

		JTextArea text = new JTextArea(25, 70);
		text.setEditable(false);

		try
		{
			FileReader in = new FileReader(file);
			text.read(in, null);
			in.close();
		}
		catch (IOException e)
		{
			text.setText("The help file " + file + " could not be read.\nPlease see the online help: " + url);
		}

		text.setCaretPosition(0);
		add(new JScrollPane(text), BorderLayout.CENTER);

		JPanel bot = new JPanel();
		online = new JButton("Online Help");
		online.addActionListener(this);
		bot.add(online);
		close = new JButton("Close");
		close.addActionListener(this);
		bot.add(close);
		add(bot, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/** Method: what happens when a button is clicked */
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() == online)
			new Browse(url);
		else
			dispose();
	}
}

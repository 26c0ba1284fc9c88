import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URLEncoder;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

/** The registration window: name and e-mail address, sent as a registration e-mail */

public class Regis extends JFrame implements ActionListener
{
	protected static boolean aktiv = false; // true while a registration window is open

	private JTextField name, address;
	private JButton register, close;

	/** Constructor: shows the registration window */
	Regis()
	{
		super("Registration");
		aktiv = true;

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosed(WindowEvent we)
			{
				aktiv = false;
			}
		});

		setLayout(new GridLayout(3, 2, 5, 5));
		add(new JLabel("Name:"));
		name = new JTextField(25);
		add(name);
		add(new JLabel("E-mail address:"));
		address = new JTextField(25);
		add(address);

		register = new JButton("Register");
		register.addActionListener(this);
		add(register);
		close = new JButton("Close");
		close.addActionListener(this);
		add(close);

		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/** Method: what happens when a button is clicked */
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() == register)
		{
			try
			{
				String body = "Please register OTS Viewer.\nName: " + name.getText() + "\nE-mail: " + address.getText();
				new Browse("mailto:support@styletools.example?subject=" + encode("OTS Viewer registration") + "&body=" + encode(body));
			}
			catch (Exception e) {}
		}
		else
			dispose();
	}

	/** Method: encodes text for a mailto: address */
	private String encode(String text) throws Exception
	{
		return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
	}
}

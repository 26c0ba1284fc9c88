import javax.swing.JOptionPane;

/** The About box: name and version, copyright, e-mail and web address */

public class About
{
	/** Constructor: shows the About box */
	About(String copyright, String email, String www, String ver, String app_name)
	{
		String[] lines = {app_name + " " + ver, copyright, "E-mail: " + email, "Web: " + www};
		JOptionPane.showMessageDialog(null, lines, "About " + app_name, JOptionPane.INFORMATION_MESSAGE);
	}
}

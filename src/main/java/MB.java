import javax.swing.JOptionPane;

/** A message box: a modal information dialog with a title and two lines of text */

public class MB
{
	/** Constructor: shows the message, the second line may be empty */
	MB(String title, String text1, String text2)
	{
		JOptionPane.showMessageDialog(null, new String[] {text1, text2}, title, JOptionPane.INFORMATION_MESSAGE);
	}
}

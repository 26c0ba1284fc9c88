import java.awt.Desktop;
import java.net.URI;

/** Hands an address to the system's web browser, a mailto: address to the mail program */

public class Browse
{
	/** Constructor: opens url, or tells the user which address could not be opened */
	Browse(String url)
	{
		try
		{
			if (url.startsWith("mailto:"))
				Desktop.getDesktop().mail(new URI(url));
			else
				Desktop.getDesktop().browse(new URI(url));
		}
		catch (Exception e)
		{
			new MB("Browser", "Could not open " + url, "");
		}
	}
}

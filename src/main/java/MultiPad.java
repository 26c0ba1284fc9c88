import java.util.Arrays;
import java.util.List;

/** Stand-in for the keyboards' Multi Pad lists, whose internal numbers are not published.
 * <p>* Every number that an OTS Multi Pad message can give (high byte 0-127 times 256 plus low
 * byte 0-127, 0 left out) is named "Multi Pad N". The models whose Multi Pads the program does
 * not read have none.
 */

public class MultiPad
{
	private static List<String> notRead = Arrays.asList("PSR S500", "PSR S550", "PSR S650", "CVP 609", "CVP 605", "CVP 601",
		"CVP 509", "CVP 505", "CVP 503", "CVP 501", "PSR OR700", "PSR 550", "PSR A2000");

	private static int[] values = new int[128 * 128 - 1];
	private static String[] names = new String[128 * 128 - 1];

	static
	{
		int i = 0;

		for (int h = 0; h < 128; h++)
			for (int l = 0; l < 128; l++)
				if (h * 256 + l != 0)
				{
					values[i] = h * 256 + l;
					names[i] = "Multi Pad " + values[i];
					i++;
				}
	}

	/** Method: the internal Multi Pad numbers that an OTS of model can hold */
	protected static int[] getTypeValues(String model)
	{
		return notRead.contains(model) ? new int[0] : values;
	}

	/** Method: the names of the Multi Pads, parallel to getTypeValues */
	protected static String[] getTypes(String model)
	{
		return notRead.contains(model) ? new String[0] : names;
	}
}

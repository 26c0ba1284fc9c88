/*
 * Drives the OTSviewer program end to end through the window that main() builds, by clicking its
 * buttons, menu items and check boxes on the event thread and reading back the HTML reports,
 * settings file and list of opened addresses. Style files are built in memory from MIDI chunks and
 * events, so each test knows exactly which voices and Multi Pads the report must show. A component
 * lookup walks the window tree, menus included, and a polling helper waits for modal dialogs and
 * background work. Each test deletes the settings file and the address list first and disposes
 * every window afterwards, so no state carries over between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Tests: OTSviewer's reports, options, view sizes, settings and menus, driven through its window as main() builds it */

public class OTSviewerTest
{
	/**
	 * The settings file the program reads at start and writes on exit: line one is the last
	 * folder, line two the view scale.
	 */
	private static File ini = new File(System.getProperty("user.home"), "Application Data/jososoft/OTSViewer.ini");
	/**
	 * Each address handed to the browser or mail program is expected here, one per line; browsed()
	 * reads it back.
	 */
	private static File opened = new File("stubs/opened.txt");
	/**
	 * MIDI end-of-track meta event with a zero delta time: FF 2F 00.
	 */
	private static byte[] END = {0, (byte) 0xFF, 0x2F, 0};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private OTSviewer win;

	@Before
	public void clean()
	{
		// Deleting both files makes every test start with default settings and no opened
		// addresses.
		ini.delete();
		opened.delete();
	}

	@After
	public void closeAll() throws Exception
	{
		// Disposing every window, dialogs included, also fires windowClosed, which clears the
		// static aktiv flags of Help and Regis.
		onEdt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
	}

	@Test
	public void reportsAFolderWithAutoSave() throws Exception
	{
		// Worked numbers: pad(261) writes low byte 5 and high byte 1, which MultiPad lists as
		// 1*256+5 = "Multi Pad 261"; program 48 is shown counted from 1 as 49 and maps to gm[48],
		// "String Ensemble 1"; bank 8 is neither 0 nor 127, so the name is plain "Voice".
		File dir = folder("Pop", "Pop.sty", style(true, "SFF2", track(voice(0, 0, 112, 0), voice(1, 0, 112, 48), voice(2, 127, 0, 0), voice(3, 8, 1, 24), pad(261))));
		String report = goAutoSave(dir);

		assertTrue(report.contains("Pop.sty (Format SFF2 - " + new File(dir, "Pop.sty").length() + " bytes)"));
		assertTrue(report.contains("<tr><td>OTS 1</td><td>Acoustic Grand Piano (0/112/1)</td><td>String Ensemble 1 (0/112/49)</td><td>Drum Kit (127/0/1)</td><td>Voice (8/1/25)</td><td>Multi Pad 261</td></tr>"));
		assertEquals("Done", label());
	}

	@Test
	public void skipsFilesThatAreNoStyleAndShowsUnsetVoicesAsDash() throws Exception
	{
		File dir = folder("Mixed", "Swing.sty", style(true, "SFF1", track(voice(0, 0, 0, 56)), track(), track(voice(3, 0, 0, 32), pad(3))));
		// Each extra file lacks one thing the reader needs: a style extension, enough length, the
		// format marker, the SInt marker or the OTSc chunk; none may appear in the report.
		Files.write(new File(dir, "notes.txt").toPath(), "no style here, just some text that is long enough to pass the size check of the reader".getBytes());
		Files.write(new File(dir, "short.sty").toPath(), Arrays.copyOf(style(true, "SFF2", track(voice(0, 0, 0, 0))), 60));
		Files.write(new File(dir, "song.mid").toPath(), style(true, "", track(voice(0, 0, 0, 0))));
		Files.write(new File(dir, "nosint.sty").toPath(), style(false, "SFF2", track(voice(0, 0, 0, 0))));
		Files.write(new File(dir, "noots.sty").toPath(), style(true, "SFF2"));
		String report = goAutoSave(dir);

		// Splitting on the marker gives one more piece than there are matches, so 1 means exactly
		// one reported style.
		assertEquals(1, report.split("class='c1'").length - 1);
		assertTrue(report.contains("Swing.sty (Format SFF1"));
		assertTrue(report.contains("<tr><td>OTS 1</td><td>Trumpet (0/0/57)</td><td>-</td><td>-</td><td>-</td><td>Not found</td></tr>"));
		assertTrue(report.contains("<tr><td>OTS 3</td><td>-</td><td>-</td><td>-</td><td>Acoustic Bass (0/0/33)</td><td>Multi Pad 3</td></tr>"));
		// style() pads the three given tracks with an empty fourth, which shows as dashes and no
		// Multi Pad.
		assertTrue(report.contains("<tr><td>OTS 4</td><td>-</td><td>-</td><td>-</td><td>-</td><td>Not found</td></tr>"));
	}

	@Test
	public void saveDialogProposesTheNameAddsHtmAndOpensTheReport() throws Exception
	{
		File dir = folder("Ballads", "Pop.sty", style(true, "SFF2", track(voice(0, 0, 0, 0))));
		start();
		open(dir);
		clickLater(find(win, JButton.class, "Go"));
		JFileChooser fc = await(JFileChooser.class);

		// The proposed name is the folder name plus "_OTS_voices.htm", in that folder.
		assertEquals("Ballads_OTS_voices.htm", fc.getSelectedFile().getName());
		assertEquals(dir.getCanonicalFile(), fc.getCurrentDirectory().getCanonicalFile());
		// "Mine" has no extension, so the report is expected as Mine.htm.
		onEdt(() -> { fc.setSelectedFile(new File(dir, "Mine")); fc.approveSelection(); });
		waitFor(() -> "Done".equals(label()));

		assertTrue(read(new File(dir, "Mine.htm")).contains("Pop.sty (Format SFF2"));
		waitFor(() -> browsed().toString().contains("Mine.htm"));
	}

	@Test
	public void includeSubFoldersWritesAReportInEachFolder() throws Exception
	{
		File dir = folder("Top", "Pop.sty", style(true, "SFF2", track(voice(0, 0, 0, 0))));
		File sub = new File(dir, "Sub");
		sub.mkdir();
		Files.write(new File(sub, "Swing.sty").toPath(), style(true, "SFF1", track(voice(0, 0, 0, 0))));
		start();
		open(dir);
		// Ticking Include Sub Folders also turns Auto Save on, so Go writes without a dialog, one
		// report per folder.
		click(find(win, JCheckBox.class, "Include Sub Folders"));
		click(find(win, JButton.class, "Go"));

		String top = read(new File(dir, "Top_OTS_voices.htm"));
		assertTrue(top.contains("Pop.sty") && !top.contains("Swing.sty"));
		assertTrue(read(new File(sub, "Sub_OTS_voices.htm")).contains("Swing.sty"));
	}

	@Test
	public void saveOptionsFollowTheirRules() throws Exception
	{
		start();
		JCheckBox subdir = find(win, JCheckBox.class, "Include Sub Folders");
		JCheckBox auto = find(win, JCheckBox.class, "Auto Save in Folders");
		JCheckBox ask = find(win, JCheckBox.class, "Show Save Dialog");

		// The traced rules: Show Save Dialog and Auto Save exclude each other, and Include Sub
		// Folders only stays on together with Auto Save.
		assertTrue(ask.isSelected() && !auto.isSelected() && !subdir.isSelected());
		click(subdir);
		assertTrue(!ask.isSelected() && auto.isSelected() && subdir.isSelected());
		click(auto);
		assertTrue(ask.isSelected() && !auto.isSelected() && !subdir.isSelected());
		click(ask);
		assertTrue(!ask.isSelected() && auto.isSelected());
		click(subdir);
		click(ask);
		assertTrue(ask.isSelected() && !auto.isSelected() && !subdir.isSelected());
	}

	@Test
	public void modelWithoutMultiPadsWarnsThenShowsNotFound() throws Exception
	{
		File dir = folder("Cvp", "Pop.sty", style(true, "SFF2", track(voice(0, 0, 0, 0), pad(261))));
		start();
		// The only combo box is the Keyboard Model box; CVP 609 is in MultiPad's list of models
		// without Multi Pads.
		onEdt(() -> find(win, JComboBox.class, null).setSelectedItem("CVP 609"));
		clickLater(find(win, JMenuItem.class, "Open Folder"));
		JOptionPane mb = await(JOptionPane.class);

		assertTrue(Arrays.toString((Object[]) mb.getMessage()).contains("Multi Pads Settings are not implemented in CVP 609"));
		// Closing the warning lets the folder chooser that follows it appear.
		onEdt(() -> mb.setValue(JOptionPane.OK_OPTION));
		approve(await(JFileChooser.class), dir);

		assertTrue(goAutoSave(dir).contains("<td>Acoustic Grand Piano (0/0/1)</td><td>-</td><td>-</td><td>-</td><td>Not found</td>"));
	}

	@Test
	public void viewSizesScaleByStepsAndStayCentred() throws Exception
	{
		start();
		int w0 = win.getWidth();
		int[] widths = new int[6];
		String[] sizes = {"Normal", "Large", "XL", "XXL", "XXXL", "XXXXL"};

		// Sizes are chosen from largest to smallest, so each click shrinks the window; the x
		// position must put it in the middle of the screen within 1 pixel.
		for (int i = 5; i >= 0; i--)
		{
			click(find(win, JMenuItem.class, sizes[i]));
			widths[i] = win.getWidth();
			assertEquals((Toolkit.getDefaultToolkit().getScreenSize().width - widths[i]) / 2, win.getX(), 1);
		}

		// The first ratio must be a real step, and every further ratio must equal it within 0.01,
		// so the sizes grow geometrically.
		double step = (double) widths[1] / widths[0];
		assertTrue(step > 1.05);
		for (int i = 2; i < 6; i++)
			assertEquals(step, (double) widths[i] / widths[i - 1], 0.01);
		// The start size equals Normal within 2 pixels, since no settings file exists at that
		// point.
		assertEquals(w0, widths[0], 2);
	}

	@Test
	public void settingsAreSavedOnExitAndReadBackAtStart() throws Exception
	{
		start();
		int w0 = win.getWidth();
		File dir = tmp.newFolder("Last");
		// Written between the two starts, so only the second start reads folder and scale 1.5 from
		// it.
		Files.write(ini.toPath(), Arrays.asList(dir.getPath(), "1.5"));
		start();

		assertEquals(w0 * 1.5, win.getWidth(), 2);
		clickLater(find(win, JMenuItem.class, "Open Folder"));
		JFileChooser fc = await(JFileChooser.class);
		assertEquals(dir.getCanonicalFile(), fc.getCurrentDirectory().getCanonicalFile());
		onEdt(() -> fc.cancelSelection());

		click(find(win, JMenuItem.class, "Normal"));
		// Exit must end the program with status 0 and write Normal's scale 1.0.
		exits(() -> find(win, JButton.class, "Exit").doClick(0));
		assertEquals(dir.getPath(), Files.readAllLines(ini.toPath()).get(0));
		assertEquals(1.0, Double.parseDouble(Files.readAllLines(ini.toPath()).get(1)), 1e-9);

		click(find(win, JMenuItem.class, "XL"));
		// Deleting the file first proves that closing the window by its frame writes it anew.
		ini.delete();
		exits(() -> win.dispatchEvent(new WindowEvent(win, WindowEvent.WINDOW_CLOSING)));
		assertTrue(Double.parseDouble(Files.readAllLines(ini.toPath()).get(1)) > 1.1);
	}

	@Test
	public void helpShowsTheReadmeOnlyOnce() throws Exception
	{
		start();
		Frame help = openTwice("Help");
		// openTwice also proves that a second Help click, while one is open, adds no window.
		assertEquals(read(new File("readme.txt")), find(help, JTextArea.class, null).getText());
		click(find(help, JButton.class, "Close"));
		assertFalse(help.isShowing());
		openTwice("Help");
	}

	@Test
	public void webPagesOpenInTheBrowser() throws Exception
	{
		start();
		click(find(win, JMenuItem.class, "Online Help"));
		click(find(win, JMenuItem.class, "Technical Help"));
		click(find(win, JMenuItem.class, "Check for new Version"));

		waitFor(() -> browsed().size() == 3);
		assertTrue(browsed().containsAll(Arrays.asList("http://www.styletools.example/yamaha/software/otsviewer/help.htm",
			"http://www.styletools.example/yamaha/articles/software_5.htm", "http://www.styletools.example/yamaha/software/otsviewer/index.htm#1.26")));
	}

	@Test
	public void registrationOpensOnceAndMailsNameAndAddress() throws Exception
	{
		start();
		Frame regis = openTwice("Registration");
		List<JTextField> fields = all(regis, JTextField.class);
		onEdt(() -> { fields.get(0).setText("Ann Lee"); fields.get(1).setText("ann@example.org"); });
		click(find(regis, JButton.class, "Register"));

		waitFor(() -> browsed().size() == 1);
		String mail = browsed().get(0);
		// URLEncoder turns the space into "+", which encode() replaces by %20, and "@" into %40.
		assertTrue(mail.startsWith("mailto:support@styletools.example?") && mail.contains("Ann%20Lee") && mail.contains("ann%40example.org"));
	}

	@Test
	public void aboutShowsNameVersionAndAddresses() throws Exception
	{
		start();
		clickLater(find(win, JMenuItem.class, "About"));
		JOptionPane about = await(JOptionPane.class);
		String text = Arrays.toString((Object[]) about.getMessage());

		for (String s : new String[] {"OTS Viewer 1.26", "© 2012-2024 Nils Berg", "support@styletools.example", "http://www.styletools.example/yamaha/software/otsviewer"})
			assertTrue(s, text.contains(s));
	}

	/** Method: starts the program as main() does and keeps its window */
	private void start() throws Exception
	{
		// Runs main on the event thread, as a Swing program must build its window there.
		onEdt(() -> OTSviewer.main(new String[0]));
		// The newest showing viewer that is not the previous one becomes win, so a second start()
		// switches to the new window.
		for (Frame f : Frame.getFrames())
			if (f instanceof OTSviewer && f.isShowing() && f != win) win = (OTSviewer) f;
	}

	/** Method: picks dir with File > Open Folder */
	private void open(File dir) throws Exception
	{
		clickLater(find(win, JMenuItem.class, "Open Folder"));
		approve(await(JFileChooser.class), dir);
	}

	/** Method: approves dir in the folder chooser and waits until Go can be clicked */
	private void approve(JFileChooser fc, File dir) throws Exception
	{
		onEdt(() -> { fc.setSelectedFile(dir); fc.approveSelection(); });
		waitFor(() -> find(win, JButton.class, "Go").isEnabled());
	}

	/** Method: reports a folder with Auto Save and returns the report */
	private String goAutoSave(File dir) throws Exception
	{
		// Opens the folder only when no viewer is showing, so a test may start and pick its own
		// model and folder first.
		if (win == null || !win.isShowing())
		{
			start();
			open(dir);
		}
		click(find(win, JCheckBox.class, "Auto Save in Folders"));
		click(find(win, JButton.class, "Go"));
		return read(new File(dir, dir.getName() + "_OTS_voices.htm"));
	}

	/** Method: runs a click that ends the program, and checks that it ends it */
	private void exits(Runnable r) throws Exception
	{
		// checkPermission allows everything, so only System.exit is stopped, by an exception that
		// carries the status.
		System.setSecurityManager(new SecurityManager()
		{
			public void checkPermission(Permission p) {}

			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		});
		try
		{
			// invokeAndWait wraps the exception from the event thread, so the exit shows up as the
			// cause of an InvocationTargetException.
			onEdt(r);
			fail("the program did not end");
		}
		catch (InvocationTargetException e)
		{
			assertEquals("exit 0", e.getCause().getMessage());
		}
		finally
		{
			// Removed in all cases, so later tests and the JVM itself can exit again.
			System.setSecurityManager(null);
		}
	}

	/**
	 * The status text is the label right after the one whose text starts with "3."; the loop has
	 * no bound and ends in an IndexOutOfBoundsException if no such label exists.
	 */
	private String label() throws Exception
	{
		List<JLabel> labels = all(win, JLabel.class);
		for (int i = 0; ; i++)
			if (labels.get(i).getText().startsWith("3.")) return labels.get(i + 1).getText();
	}

	private static List<String> browsed() throws Exception
	{
		// No file means nothing has been opened yet.
		return opened.exists() ? Files.readAllLines(opened.toPath()) : new ArrayList<String>();
	}

	/** Method: chooses the menu item twice and returns the one window of that title it opens */
	private Frame openTwice(String item) throws Exception
	{
		click(find(win, JMenuItem.class, item));
		click(find(win, JMenuItem.class, item));

		List<Frame> frames = new ArrayList<Frame>();
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f.getTitle().equals(item)) frames.add(f);
		assertEquals(1, frames.size());
		return frames.get(0);
	}

	/** Method: runs r on the event thread, then waits until the window system has caught up */
	private static void onEdt(Runnable r) throws Exception
	{
		// invokeAndWait returns after r has run; waitForIdle also lets the events that r posted be
		// handled before the next check.
		SwingUtilities.invokeAndWait(r);
		new Robot().waitForIdle();
	}

	private static void click(AbstractButton b) throws Exception
	{
		// A zero press time makes the click immediate.
		onEdt(() -> b.doClick(0));
	}

	/** Method: clicks a button that opens a modal dialog */
	private static void clickLater(AbstractButton b)
	{
		// A click that opens a modal dialog blocks until the dialog closes, so invokeAndWait would
		// never return; invokeLater lets the test go on and find the dialog.
		SwingUtilities.invokeLater(() -> b.doClick(0));
	}

	private interface Check
	{
		boolean ok() throws Exception;
	}

	private static void waitFor(Check c) throws Exception
	{
		// 100 tries at 100 ms wait about ten seconds before failing.
		for (int i = 0; i < 100; i++)
		{
			if (c.ok()) return;
			Thread.sleep(100);
		}
		fail("waited in vain");
	}

	/** Method: waits for a modal dialog that holds a component of type */
	private static <T extends Component> T await(Class<T> type) throws Exception
	{
		// The list lives outside the check and only grows, but the first match ends the wait, so
		// found.get(0) is the first component seen.
		List<T> found = new ArrayList<T>();
		waitFor(() ->
		{
			for (Window w : Window.getWindows())
				if (w.isShowing()) found.addAll(all(w, type));
			return !found.isEmpty();
		});
		return found.get(0);
	}

	/** Method: the first component of exactly type whose text is text (any, if text is null) */
	private static <T extends Component> T find(Container c, Class<T> type, String text)
	{
		for (T t : all(c, type))
			if (text == null || text.equals(((AbstractButton) t).getText())) return t;
		fail("no " + type.getSimpleName() + " " + text);
		return null;
	}

	/** Method: the components of exactly type in c, menus included, in order */
	private static <T extends Component> List<T> all(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		List<Component> kids = new ArrayList<Component>(Arrays.asList(c.getComponents()));
		// A JMenu keeps its items in its popup menu, not among its own components, so they are
		// added here.
		if (c instanceof JMenu) kids.addAll(Arrays.asList(((JMenu) c).getMenuComponents()));

		for (Component k : kids)
		{
			// The class must match exactly: a subclass, such as a check box menu item when
			// JMenuItem is sought, is not counted.
			if (k.getClass() == type) found.add(type.cast(k));
			if (k instanceof Container) found.addAll(all((Container) k, type));
		}
		return found;
	}

	private File folder(String name, String file, byte[] content) throws Exception
	{
		File dir = tmp.newFolder(name);
		Files.write(new File(dir, file).toPath(), content);
		return dir;
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** Method: a style file: the format marker (none if empty), SInt if sint, and an OTSc chunk of four tracks if any are given */
	private static byte[] style(boolean sint, String format, byte[]... ots) throws Exception
	{
		ByteArrayOutputStream main = new ByteArrayOutputStream();
		// marker() needs at least four ASCII characters, so an empty format must leave the marker
		// out.
		if (format.length() > 0) main.write(marker(format));
		if (sint) main.write(marker("SInt"));
		// Eight note-on events (note 60, velocity 64) fill the main track.
		for (int i = 0; i < 8; i++) main.write(new byte[] {0, (byte) 0x90, 60, 64});
		main.write(END);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Standard MIDI header: length 6, format 0, one track, and 0x01E0 = 1*256+224 = 480 ticks
		// per quarter note.
		out.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 1, (byte) 0xE0});
		out.write(chunk("MTrk", main.toByteArray()));
		if (ots.length > 0)
		{
			// copyOf fills the missing slots with null; the loop puts empty tracks there, so the
			// OTSc chunk always holds four tracks.
			byte[][] four = Arrays.copyOf(ots, 4);
			for (int i = ots.length; i < 4; i++) four[i] = track();
			out.write(chunk("OTSc", four));
		}
		return out.toByteArray();
	}

	/** Method: one OTS track of events */
	private static byte[] track(byte[]... events) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] e : events) out.write(e);
		out.write(END);
		return chunk("MTrk", out.toByteArray());
	}

	private static byte[] chunk(String tag, byte[]... parts) throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] p : parts) body.write(p);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag.getBytes("US-ASCII"));
		int n = body.size();
		// The body length goes in big-endian order, for example 260 bytes gives 0, 0, 1, 4.
		out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
		body.writeTo(out);
		return out.toByteArray();
	}

	private static byte[] marker(String text) throws Exception
	{
		// Meta event FF 06 (marker) of length 4, whose four text bytes start at index 4.
		byte[] b = {0, (byte) 0xFF, 0x06, 0x04, 0, 0, 0, 0};
		System.arraycopy(text.getBytes("US-ASCII"), 0, b, 4, 4);
		return b;
	}

	/** Method: bank select MSB and LSB and program change pc on channel ch */
	private static byte[] voice(int ch, int msb, int lsb, int pc)
	{
		// Controller 0 sets bank MSB, controller 0x20 bank LSB, then a program change, all on
		// channel ch.
		return new byte[] {0, (byte) (0xB0 + ch), 0, (byte) msb, 0, (byte) (0xB0 + ch), 0x20, (byte) lsb, 0, (byte) (0xC0 + ch), (byte) pc};
	}

	/** Method: the Multi Pad message of an OTS, low byte first */
	private static byte[] pad(int n)
	{
		// A SysEx event whose length byte 11 counts the bytes after it, F7 included; the pad
		// number comes last, as n % 256 and then n / 256.
		return new byte[] {0, (byte) 0xF0, 11, 0x43, 0x73, 1, 0x51, 7, 0, 0, 2, (byte) (n % 256), (byte) (n / 256), (byte) 0xF7};
	}
}

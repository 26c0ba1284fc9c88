/*
 * Scans folders of Yamaha style files, pulls the OTS voice settings out of each file's OTSc chunk
 * and writes one HTML table per folder. A Swing window collects the folder, save options and
 * keyboard model, and the Go button drives the chain go → run → getVoice/getMultiPad, with rekur
 * repeating go for every subfolder. run parses a style file's bytes into the shared voices,
 * set_voices and mulTypes arrays, then appends four table rows to out_txt, which go opens and
 * later writes to disk. Each chunk is parsed by wrapping it in a MIDI header, writing it to a temp
 * file in the settings folder and reading it back with MidiSystem. The last folder and the zoom
 * factor persist across sessions in OTSViewer.ini.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/** A viewer for OTS (One Touch Setting) voices in Yamaha Style Files
 * <p>* Supported: .sty, (SFF1 and SFF2) 
 */

public class OTSviewer extends JFrame implements ActionListener, ItemListener 
{
	private String copyright = "© 2012-2024 Nils Berg";
	private String email = "support@styletools.example";
	private String www = "http://www.styletools.example/yamaha/software/otsviewer";
	/**
	 * Used as the anchor of the page opened by "Check for new Version".
	 */
	private String ver = "1.26";
	private String app_name = "OTS Viewer";

	protected static String sep = System.getProperty("file.separator"); // Systems filesep, \ in windows, / in linux/unix
	private static File appDataDir = new File(System.getProperty("user.home"), "Application Data"); // Settings folder in user home
	/**
	 * Holds OTSViewer.ini and the temp.ots scratch file; the constructor creates this folder and
	 * its parent if they are missing.
	 */
	private static File settingsDir = new File(System.getProperty("user.home"), "Application Data"+sep+"jososoft"); // Settings folder in user home

	/**
	 * Hidden frame, used only as the parent of the save dialog in go.
	 */
	private JFrame frame;
	private JMenuBar bar;
	private JMenu filerMenu, viewMenu, helpMenu;
	private JMenuItem openD, exit, w0, w1, w2, w3, w4, w5, onlineHelp, help, tech_help, regis, about, checkNew;
	private JPanel top, top2, bot;
	private JCheckBox subdir, ask, auto;
	private JComboBox<String> modelC;
	private JButton goB, close;
	private JLabel ld;

	private Dimension d;
	/**
	 * view is the zoom applied so far, as a product of every factor passed to resizeUI; view_ini
	 * is the value read from the ini file; step is the zoom ratio between neighbouring View menu
	 * sizes.
	 */
	private double view = 1.0, view_ini = 1.0, step;
	/**
	 * Lets resizeUI scale the menu fonts on just the outer call of a recursive pass, not once per
	 * nested container.
	 */
	private boolean set_once = false;

	/**
	 * Folder chosen in the Open Folder dialog; Go reads from it and then copies it into lastDir.
	 */
	protected static String readDir;
	/**
	 * Start folder of the Open Folder dialog, saved as the first line of the ini file.
	 */
	protected static String lastDir = "";

	/**
	 * Whole current style file; m_end is the offset just past the first end-of-track mark, and
	 * o_start/olen give the OTSc chunk's offset and total length, header included.
	 */
	private byte[] content;
	private int m_end, c_start, clen, o_start, olen;
	private String filename;

	private Sequence midi;
	private Track[] inTrack;
	private MidiEvent event;
	private MidiMessage message;
	private byte[] mess;  
	private int status;

	/**
	 * Indexed [track][channel 0..3][0 = program, 1 = bank MSB, 2 = bank LSB]; run allocates it
	 * fresh for each file.
	 */
	protected static int[][][] voices;
	/**
	 * True only where a program change was seen for that track and channel; getVoice shows "-"
	 * otherwise.
	 */
	protected static boolean[][] set_voices;
	/**
	 * Multi pad type per track, built from bytes 9 and 10 of a matching 12-byte message; stays 0
	 * when no such message occurs.
	 */
	protected static int[] mulTypes;

	private String model;
	private String style_format;

	/**
	 * HTML report for the folder being processed: go writes the head and foot, and run appends a
	 * block per readable style file.
	 */
	private String out_txt;

	/** Constructor: only for GUI */
	OTSviewer() // Konstruktor kun til GUI
	{
		super("OTS Viewer");

		// Closing the window saves the settings just as the Exit item and button do.
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent we)
			{
				save();
				System.exit(0);
			}
		});

		// The ini file's first line is lastDir and its second is the zoom factor; a missing file
		// or a bad number lands in the empty catch, leaving lastDir "" and view_ini 1.0.
		try 
		{ // Read last folder and font factor from previous session
			if (!appDataDir.exists()) appDataDir.mkdir();
			if (!settingsDir.exists()) settingsDir.mkdir();

			File infil = new File(settingsDir, "OTSViewer.ini"); 
			BufferedReader in = new BufferedReader(new FileReader(infil.getAbsolutePath())); 
			String linje;
			int cnt = 0;
			while ((linje = in.readLine()) != null)
			{
				if (cnt == 0)
					lastDir = linje;

				if (cnt == 1)
					view_ini = Double.parseDouble(linje);

				cnt++;
			}
			linje = null;
			in.close();
		}
		catch (Exception e) {}

		frame = new JFrame();

		bar = new JMenuBar(); // Lav en menubar
		setJMenuBar(bar); // Brug denne menubar for dette vindue

		filerMenu = new JMenu("File");

		openD = new JMenuItem("Open Folder"); // Submuligheder  
		openD.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
		openD.addActionListener(this);
		filerMenu.add(openD);

		filerMenu.addSeparator();

		exit = new JMenuItem("Exit");
		exit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
		exit.addActionListener(this);
		filerMenu.add(exit);

		bar.add(filerMenu);

		viewMenu = new JMenu("View");

		w0 = new JMenuItem("Normal");
		w0.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, ActionEvent.CTRL_MASK));
		w0.addActionListener(this);
		viewMenu.add(w0);

		w1 = new JMenuItem("Large");
		w1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, ActionEvent.CTRL_MASK));
		w1.addActionListener(this);
		viewMenu.add(w1);

		w2 = new JMenuItem("XL");
		w2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, ActionEvent.CTRL_MASK));
		w2.addActionListener(this);
		viewMenu.add(w2);

		w3 = new JMenuItem("XXL");
		w3.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, ActionEvent.CTRL_MASK));
		w3.addActionListener(this);
		viewMenu.add(w3);

		w4 = new JMenuItem("XXXL");
		w4.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4, ActionEvent.CTRL_MASK));
		w4.addActionListener(this);
		viewMenu.add(w4);

		w5 = new JMenuItem("XXXXL");
		w5.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_5, ActionEvent.CTRL_MASK));
		w5.addActionListener(this);
		viewMenu.add(w5);

		bar.add(viewMenu);

		helpMenu = new JMenu("Help");

		onlineHelp = new JMenuItem("Online Help");
		onlineHelp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, ActionEvent.CTRL_MASK));
		onlineHelp.addActionListener(this);
		helpMenu.add(onlineHelp);

		help= new JMenuItem("Help");
		help.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, ActionEvent.CTRL_MASK));
		help.addActionListener(this);
		helpMenu.add(help);

		tech_help = new JMenuItem("Technical Help");
		tech_help.addActionListener(this);
		helpMenu.add(tech_help); 

		helpMenu.addSeparator();

		checkNew = new JMenuItem("Check for new Version");
		checkNew.addActionListener(this);
		helpMenu.add(checkNew);

		regis = new JMenuItem("Registration");
		regis.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
		regis.addActionListener(this);
		helpMenu.add(regis);

		about= new JMenuItem("About");
		about.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK));
		about.addActionListener(this);
		helpMenu.add(about);

		bar.add(helpMenu);

		// Three rows: two instruction panels and the options panel.
		setLayout(new GridLayout(3, 1));

		top = new JPanel();
		top.setLayout(new GridLayout(2, 1));
		top.add(new JLabel("1. Select Style Folder in File menu."));
		top.add(new JLabel("2. Set Folder and Save Options."));
		add(top);

		top2 = new JPanel();
		top2.setLayout(new GridLayout(2, 1));
		top2.add(new JLabel("3. Select Keyboard Model and click button 'Go'."));
		ld = new JLabel("");
		top2.add(ld);
		add(top2); 

		bot = new JPanel();
		bot.setLayout(new GridLayout(2, 4, 5, 0));

		subdir = new JCheckBox("Include Sub Folders");
		subdir.addItemListener(this);
		bot.add(subdir);

		auto = new JCheckBox("Auto Save in Folders");
		auto.addItemListener(this);
		bot.add(auto);

		ask = new JCheckBox("Show Save Dialog");
		ask.addItemListener(this);
		bot.add(ask);	
		// Fires itemStateChanged, which unticks auto and subdir, so the save dialog is the
		// starting mode.
		ask.setSelected(true);

		bot.add(new JLabel(""));

		bot.add(new JLabel("Keyboard Model:"));
		modelC = new JComboBox<String>();
		modelC.setEditable(false);
		// The model list comes from XG.modelsO, and its first entry is the starting model.
		for (int i = 0; i < XG.modelsO.length; i++) modelC.addItem(XG.modelsO[i]);
		modelC.setSelectedIndex(0);
		model = XG.modelsO[0];
		modelC.addItemListener(this);
		bot.add(modelC);

		goB = new JButton("Go");
		goB.addActionListener(this);
		bot.add(goB);
		// Stays disabled until a folder has been chosen, so go never runs on a null readDir.
		goB.setEnabled(false);

		close = new JButton("Exit");
		close.addActionListener(this);
		bot.add(close);

		add(bot);

		setResizable(false);
		pack();
		setIconImage(Toolkit.getDefaultToolkit().getImage("icon.gif"));

		d = Toolkit.getDefaultToolkit().getScreenSize();

		// The fifth root of the screen-to-window ratio, so five steps (XXXXL) fill the screen
		// along its tighter dimension; e.g. a 1080-pixel screen and a 300-pixel window give
		// 3.6^0.2 ≈ 1.29.
		double f1 = Math.pow((double) d.width / getWidth(), 0.2);
		double f2 = Math.pow((double) d.height / getHeight(), 0.2);

		if (f1 > f2)
			step = f2;
		else
			step = f1;

		// Caps the step so XXXXL is at most 1.148^5 ≈ 1.99 times Normal; the 1.29 above becomes
		// 1.148.
		if (step > 1.148) step = 1.148;

		// Restores last session's zoom; because view starts at 1.0, view ends up equal to
		// view_ini.
		resizeUI(view_ini, this);

		setVisible(true);
	}

	/** Method: runs the program */
	public static void main (String[] arg)
	{
		new OTSviewer();
	}

	/** Method: scales GUI by factor fac */
	public void resizeUI(double fac, Container c)
	{  
		// Multiplies view by fac, so callers that want an absolute size pass target / view; the
		// menu bar sits outside the content panes and is scaled here separately.
		if (set_once == false)
		{	
			view = view * fac;

			for (int i = 0; i < bar.getMenuCount(); i++)
			{
				JMenu menu = bar.getMenu(i);

				for (int j = 0; j < menu.getMenuComponentCount(); j++)
				{
					JMenuItem mi = menu.getItem(j);

					// JMenu.getItem returns null for a separator, and the resulting exception is
					// swallowed here, so separators are skipped.
					try
					{
						Font o = mi.getFont();
						int fsize = o.getSize();
						int fstyle = o.getStyle();
						Font nf = new Font(null, fstyle,(int)((fsize*fac)+0.5));
						mi.setFont(nf);
					}
					catch (Exception e) {}
				}
			}

			// Recursive calls for child containers skip the menu block; the View actions reset the
			// flag before each new zoom.
			set_once = true;
		}

		Component[] cmp = c.getComponents();
		Dimension ns = c.getSize();

		// Sizes are rounded to the nearest pixel, e.g. a height of 100 at factor 1.148 becomes
		// 115.
		ns.height = (int)((ns.height * fac) + 0.5);
		ns.width = (int)((ns.width * fac) + 0.5);
		c.setSize(ns);

		for (int i = 0; i < cmp.length; i++)
		{
			Font o = cmp[i].getFont();
			int fsize = o.getSize();
			int fstyle = o.getStyle();
			Font nf = new Font(null, fstyle, (int)((fsize * fac) + 0.5));
			cmp[i].setFont(nf);

			// Containers recurse so their children get scaled too; only leaf components are
			// resized here, containers having already resized themselves at the top of the call.
			if (cmp[i] instanceof Container)
				resizeUI(fac, (Container)cmp[i]);
			else
			{
				ns = cmp[i].getSize();

				ns.height = (int)((ns.height * fac) + 0.5);
				ns.width = (int)((ns.width * fac) + 0.5);
				cmp[i].setSize(ns);
			}
		}

		// Re-centres the window on the screen after every pass, nested ones included.
		this.setLocation(d.width / 2 - this.getWidth() / 2, d.height / 2 - this.getHeight() / 2);
	}

	/** Method: what happes when item state is changed */
	public void itemStateChanged(ItemEvent ie)
	{
		// Keeps the three save options consistent: ask and auto are opposites, and subdir needs
		// auto. Each setSelected call that changes a box fires this method again for that box, so
		// one click can cascade.
		if (ie.getSource() == modelC)
			model = (String)modelC.getSelectedItem();
		else
		{
			// Ticking ask clears auto and subdir; unticking it switches to auto-save so a save
			// mode is always on.
			if (ie.getSource() == ask) // Vaelg show dialog
			{
				if (ask.isSelected())
				{
					auto.setSelected(false);
					subdir.setSelected(false); 
				}
				else
					auto.setSelected(true);
			}
			else if (ie.getSource() == auto) // Vaelg auto save in folder
			{
				if (auto.isSelected())
					ask.setSelected(false);
				else
				{
					ask.setSelected(true);
					subdir.setSelected(false); // Ingen vits at inludere sub folder
				}
			}
			else if (ie.getSource() == subdir) // Save in subfolder
			{
				// Including subfolders means one report per folder, so it forces auto-save and
				// turns the dialog off; unticking subdir changes nothing else.
				if (subdir.isSelected())
				{
					ask.setSelected(false);
					auto.setSelected(true);
				}
			}
		}
	}

	/** Method: saves program settings */
	private void save()
	{
		// Writes the same two lines the constructor reads: lastDir, then the current zoom view; a
		// write error is ignored.
		try
		{
			File ouf = new File(settingsDir, "OTSViewer.ini");
			BufferedWriter out = new BufferedWriter(new FileWriter(ouf.getAbsolutePath(), false));
			out.write(lastDir); out.newLine();
			out.write(""+view); // History Data
			out.close(); out = null; 
		}
		catch (IOException e){}
	}

	/** Method: what happens when button is klicked or menu chosen */
	public void actionPerformed(ActionEvent evt)
	{
		// Settings are saved before the process ends so the folder and zoom survive.
		if (evt.getSource() == exit || evt.getSource() == close)
		{
			save(); // Save program settings before exit

			System.exit(0);
		}
		else if (evt.getSource() == w0)
		{  
			// Each View item passes target / view, so after resizeUI view equals the target, step
			// to the power 0 to 5. E.g. with step 1.1 at XL (view 1.21), Large passes 1.1 / 1.21 ≈
			// 0.909 and view becomes 1.1.
			set_once = false;
			resizeUI(1.0 / view, this);
		}
		else if (evt.getSource() == w1)
		{  
			set_once = false;
			resizeUI(step / view, this);
		}
		else if (evt.getSource() == w2)
		{  
			set_once = false;
			resizeUI(step * step / view, this);
		}
		else if (evt.getSource() == w3)
		{  
			set_once = false;
			resizeUI(step * step * step / view, this);
		}
		else if (evt.getSource() == w4)
		{  
			set_once = false;
			resizeUI(step * step * step * step / view, this);
		}
		else if (evt.getSource() == w5)
		{  
			set_once = false;
			resizeUI(step * step * step * step * step / view, this);
		}
		else if (evt.getSource() == onlineHelp)
			new Browse(www + "/help.htm");
		else if (evt.getSource() == help)
		{ 
			if (Help.aktiv == false) new Help("readme.txt", www + "/help.htm"); // Help.aktiv to prevent multi help popup
		}
		else if (evt.getSource() == tech_help)
			new Browse("http://www.styletools.example/yamaha/articles/software_5.htm");
		else if (evt.getSource() == checkNew)
			new Browse(www + "/index.htm#" + ver);
		else if (evt.getSource() == regis)
		{
			if (Regis.aktiv == false) new Regis();
		}
		else if (evt.getSource() == about)
			new About(copyright, email, www, ver, app_name);
		else if (evt.getSource() == openD) // Open a folder
		{
			// These models only trigger an information box; the folder dialog below still opens
			// for them.
			if (modelC.getSelectedItem() == "PSR S500" || modelC.getSelectedItem() == "PSR S550" || modelC.getSelectedItem() == "PSR S650" ||
		           modelC.getSelectedItem() == "CVP 609" || modelC.getSelectedItem() == "CVP 605" || modelC.getSelectedItem() == "CVP 601" || 
		           modelC.getSelectedItem() == "CVP 509" || modelC.getSelectedItem() == "CVP 505" || modelC.getSelectedItem() == "CVP 503" || modelC.getSelectedItem() == "CVP 501")
				new MB("Not implemented Feature", "Multi Pads Settings are not implemented in " + modelC.getSelectedItem(), "");
			else if (modelC.getSelectedItem() == "PSR OR700" || modelC.getSelectedItem() == "PSR 550" || modelC.getSelectedItem() == "PSR A2000")
				new MB("Not implemented Feature", "Multi Pads Settings in " + modelC.getSelectedItem() + " are not yet implemented in this program.", "Contact the developer for further information.");

			try
			{
				JFileChooser fc = new JFileChooser(lastDir);

				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fc.setDialogTitle("Select SOURCE Folder");

				// Only an approved choice sets readDir and enables Go; cancelling keeps the
				// previous state.
				if (fc.showOpenDialog(new JFrame()) == JFileChooser.APPROVE_OPTION)
				{
					// Builds the full path from the chooser's directory and the chosen name,
					// adding a separator only when the directory does not already end in one, e.g.
					// a drive root.
					if (fc.getCurrentDirectory().toString().endsWith(sep))
						readDir = fc.getCurrentDirectory() + fc.getSelectedFile().getName();
	     			else
						readDir = fc.getCurrentDirectory() + sep + fc.getSelectedFile().getName();

					goB.setEnabled(true);
					ld.setText("Please wait ");
				}
			}
			catch(Exception ex){}
		}
		else if (evt.getSource() == goB) // Klik paa GO knappen
		{
		    	// Without subdir one report is made for readDir; with it, one report for every
		    	// folder in the tree.
		    	if (!subdir.isSelected()) go(readDir);
			else rekur(readDir); // Inclued subfolders checkbox

			ld.setText("Done");
			lastDir = readDir;
			// A factor of 1 leaves sizes unchanged but re-applies fonts and re-centres the window.
			resizeUI(1.0, this);
		}
	}

	/** Method: deep folder recursion */
	private void rekur(String dr) 
	{
		// Depth-first: the folder's own report is made before any of its subfolders'; listFiles
		// returns null for an unreadable folder, which the loop condition turns into no
		// iterations.
		go(dr);

		File[] lst = new File(dr).listFiles(); // Lav en array over filer/folder i current folder
		for (int i = 0; lst != null && i < lst.length; i++) 
			if (lst[i].isDirectory()) rekur(lst[i].getAbsolutePath()); // Hvis det er et folder saa goa
	}

	private void go(String folder_in)
	{
		// Starts a fresh report each call, so every folder gets its own page; the table has the
		// row-label column plus Right 1–3, Left and Multi Pad.
		out_txt = "<!DOCTYPE html PUBLIC '-//W3C//DTD HTML 4.01 Transitional//EN' 'http://www.w3.org/TR/html4/loose.dtd'>";
		out_txt = out_txt + "<html><head><meta http-equiv='content-type' content='text/html; charset=ISO-8859-1'>";
		out_txt = out_txt + "<title>OTS Voices for styles in " + folder_in + "</title>";
		out_txt = out_txt + "<style type='text/css'>td.c1 {background-color: #D0D0D0}</style></head>";             
		out_txt = out_txt + "<body><h3>OTS Voices for styles in " + folder_in + "</h3>";
		out_txt = out_txt + "<table width='100%' border='1' cellspacing='1' cellpadding='1' summary='OTS voices in Style Files'>";
		out_txt = out_txt + "<tr><td width='10%'>-</td><td width='18%'><b>Right 1 voice</b></td><td width='18%'><b>Right 2 voice</b></td><td width='18%'><b>Right 3 voice</b></td><td width='18%'><b>Left voice</b></td><td width='18%'><b>Multi Pad</b></td></tr>";

		// Every plain file is handed to run, which quietly skips files that are not valid styles,
		// so other files in the folder add no rows.
		if (folder_in.length() > 0)
		{
			File[] lst = new File(folder_in).listFiles();
			for (int i = 0; lst != null && i < lst.length; i++)
				if (lst[i].isFile()) run(lst[i].getAbsolutePath());
		}

		out_txt = out_txt + "</table><p>This list is generated by <a href='" + www + "'>" + app_name + "</a> - " + copyright + "</body></html>";        
		// Escapes every ampersand in the finished page, including any that came from file names or
		// voice names.
		out_txt = out_txt.replace("&", "&amp;");

		// Last path segment of the folder, used to name the report, e.g. a folder ending in "Pop"
		// gives "Pop_OTS_voices.htm".
		String fin = folder_in.substring(folder_in.lastIndexOf(sep) + 1); 

		BufferedWriter out;
		File fil_out = null; // The file we output too

		// The dialog starts in the source folder with the default name filled in; cancelling
		// leaves without writing anything.
		if (ask.isSelected()) // Show save dialog
		{
			fil_out = new File(folder_in); //Set save folder to where source folder comes from

			File proposed_fil_og_fold = new File(fin + "_OTS_voices.htm"); // Default name for save dialog

			JFileChooser fc = new JFileChooser("");
			fc.setCurrentDirectory(fil_out);
			fc.setSelectedFile(proposed_fil_og_fold);

			fc.setDialogTitle("Select SAVE Folder");
			int returnVal = fc.showSaveDialog(frame);

			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				try
				{
					String fili = fc.getSelectedFile().toString();
					// Adds the extension when the user typed a name without it.
					if (!fili.endsWith(".htm")) fili = fili + ".htm";
					out = new BufferedWriter(new FileWriter(fili, false));
					out.write(out_txt); // Write HTML file
					out.close(); out = null;

					fil_out = new File(fili); 
					new Browse(fil_out.toURI().toString()); // Open htm file in WWW-browser
				}
				catch (Exception fejl) { new MB("Save Error", "The report could not be saved:", fejl.getMessage()); }
			}
			else
				return;
		}
		else
		{ // no save dialog - save file directly in same folder as input folder
			// Auto-save mode writes the report straight into the scanned folder, overwriting any
			// earlier report of the same name.
			String fili = fin + "_OTS_voices.htm"; // Default output file name

			try
			{
				out = new BufferedWriter(new FileWriter(folder_in + sep + fili, false)); 
				out.write(out_txt); // Write HTML file
				out.close(); out = null;
			}
			catch (Exception fejl) { new MB("Save Error", "The report could not be saved:", fejl.getMessage()); }
		}

		// temp.ots is rewritten by run for each style file, so one delete after the whole folder
		// is enough.
		File temp = new File(settingsDir + sep + "temp.ots");
		temp.delete();
	}

	private void run(String input_filename)
	{
		// Adds one dot per file as a progress sign; once the text passes 120 characters (about 109
		// dots after "Please wait ") it starts over.
		ld.setText(ld.getText() + "."); // Show we do something
		if (ld.getText().length() > 120) ld.setText("Please wait "); // zero counter

		File in = new File(input_filename); // Open a style file

		// Sized from the file length; the loop below fills it, so later offsets may use the full
		// length.
		content = new byte[(int)in.length()];

		filename = in.getName();

		try
		{
			FileInputStream inputStream = new FileInputStream(in);     
			int i; 
			int ok = 0; 
			int cnt = 0;

			// Reads one byte at a time so that a file whose first four bytes differ from the MThd
			// signature is dropped after at most four reads.
			while (ok == 0)
			{
				i = inputStream.read();

				if (i == -1)
				{
					ok = 1;
					break;
				}

				content[cnt] = (byte)i;

				if (cnt == 0 && content[cnt] != 77) { inputStream.close(); return; }        
				if (cnt == 1 && content[cnt] != 84) { inputStream.close(); return; }        
				if (cnt == 2 && content[cnt] != 104) { inputStream.close(); return; }
				if (cnt == 3 && content[cnt] != 100) { inputStream.close(); return; }

				cnt++;
			}

			inputStream.close(); 
		}
		catch (IOException e) {return;}

		// Files shorter than 100 bytes are skipped before any offset arithmetic.
		if (content.length < 100) return; // Invalid file

		m_end = 0; 

		boolean valid = false, found = false;

		if (content[0] == 77 && content[1] == 84 && content[2] == 104 && content[3] == 100) valid = true; // Read MThd - Check that file is readable
		if (!valid) return;

		// m_end marks the end of the first track; the SFF and SInt searches below look only before
		// it, and stopping 30 bytes early keeps the i + 2 reads inside the array.
		for (int i = 0; i < content.length - 30; i++)
		{
			if (content[i] == (byte)0xFF && content[i + 1] == 0x2F && content[i + 2] == 0x00)
			{
				m_end = i + 3; found = true; 
				break;
			}
		}

		if (!found) return; // FF 2F 00 mark not found

		c_start = 0; clen = 0;

		for (int i = m_end; i < content.length - 3; i++)
		{
			if (content[i] == 0x43 && content[i + 1] == 0x41 && content[i + 2] == 0x53 && content[i + 3] == 0x4D)
			{
				c_start = i;

				int h, l;

				if (content[c_start + 6] >= 0)
					h = content[c_start + 6];
				else
					h = content[c_start + 6] + 256;

				if (content[c_start + 7] >= 0)
					l = content[c_start + 7];
				else
					l = content[c_start + 7] + 256;

				clen = h * 256 + l + 8;
				break;
			}
		}           

		found = false;
		o_start = 0; olen = 0;

		// Searches the whole file from offset 0 for the OTSc tag; only the first match is used.
		for (int i = 0; i < content.length - 3; i++)
		{
			if (content[i] == 0x4F && content[i + 1] == 0x54 && content[i + 2] == 0x53 && content[i + 3] == 0x63)
			{
				o_start = i; found = true;

				int h, l;

				// Java bytes are signed, so adding 256 turns e.g. -32 back into 224. Only bytes 6
				// and 7 of the chunk's four-byte length field are read.
				if (content[o_start + 6] >= 0)
					h = content[o_start + 6];
				else
					h = content[o_start + 6] + 256;

				if (content[o_start + 7] >= 0)
					l = content[o_start + 7];
				else
					l = content[o_start + 7] + 256;

				// Adds the 8 header bytes (tag and length) to the body length; e.g. length bytes
				// 0x01 and 0x20 give 256 + 32 + 8 = 296.
				olen = h * 256 + l + 8;
				break;
			}
		}

		if (!found) return; // OTSc Chunk not found

		found = false;
		boolean sff1 = false;

		// The search stops 10 bytes before m_end so that reads up to i + 6 stay inside the track.
		for (int i = 0; i < m_end - 10; i++)
		{
			// FF 06 04 is a four-byte MIDI marker meta event. Every match is kept, so the last one
			// found sets style_format.
			if (content[i] == (byte)0xFF && content[i + 1] == 0x06 && content[i + 2] == 0x04 && content[i + 3] == 0x53 && content[i + 4] == 0x46 && content[i + 5] == 0x46 && content[i + 6] == 0x31)
			{
				sff1 = true; found = true;
				style_format = "SFF1";
			}
		}

		boolean sff2 = false;

		// This loop runs after the SFF1 loop, so when both marks occur the file is reported as
		// SFF2.
		for (int i = 0; i < m_end - 10; i++)
		{
			if (content[i] == (byte)0xFF && content[i + 1] == 0x06 && content[i + 2] == 0x04 && content[i + 3] == 0x53 && content[i + 4] == 0x46 && content[i + 5] == 0x46 && content[i + 6] == 0x32)
			{
				sff2 = true; found = true;
				style_format = "SFF2";
			}
		}

		found = false;

		// found is reused here to mean that the SInt marker occurs.
		for (int i = 0; i < m_end - 10; i++)
		{
			if (content[i] == (byte)0xFF && content[i + 1] == 0x06 && content[i + 2] == 0x04 && content[i + 3] == 0x53 && content[i + 4] == 0x49 && content[i + 5] == 0x6E && content[i + 6] == 0x74)
			{
				found = true;
			}
		}

		// A file is reported only if it has the OTSc chunk, an SFF1 or SFF2 mark and the SInt
		// marker.
		if ((sff1 == false && sff2 == false) || found == false) return; // Not SFF1 or SFF2 style, SInt block not found

		// New arrays for each file so one style's voices never carry over into the next.
		voices = new int[4][4][3];
		set_voices = new boolean[4][4];
		mulTypes = new int[4];

		// The grey header row of the file: name, format and size.
		String head = "<tr><td class='c1' colspan='6'>" + filename + " (Format " + style_format + " - " + in.length() + " bytes)";

		try{
			// Any failure from here on, in copying, writing the temp file or parsing MIDI, ends in
			// the catch below with an explanatory row.
			byte[] ots = new byte[olen];

			for (int i = 0; i < olen; i++)
				ots[i] = content[i + o_start];

			byte[] dummy_head = {77, 84, 104, 100, 0, 0, 0, 6, 0, 1, 0, 4, 7, (byte)128}; // Dummy header for fake midi file

			FileOutputStream outf = new FileOutputStream(new File(settingsDir, "temp.ots"), false);
			outf.write(dummy_head);
			// Offset 8 skips the chunk's own tag and length, so the chunk body follows the fixed
			// MIDI header directly.
			outf.write(ots, 8, ots.length - 8); // Insert OTS track    

			outf.close(); outf = null; ots = null; dummy_head = null;     

			// The MIDI parser reads the file back; each track it finds is one OTS slot.
			midi = MidiSystem.getSequence(new File(settingsDir, "temp.ots"));

			inTrack = midi.getTracks(); // Have in internal structure [track number][event number][data]           

			// tr indexes the first dimension of voices, set_voices and mulTypes, which hold four
			// entries; a fifth track that holds a matching event throws and lands in the catch.
			for (int tr = 0; tr < inTrack.length; tr++) // Go through tracks in style track
			{
				for (int ev = 0; ev < inTrack[tr].size() ; ev++) // Go through events in track
				{
					event = inTrack[tr].get(ev);

					message = event.getMessage();
					mess = message.getMessage(); // message as byte array
					status = message.getStatus();

					// The low nibble of the status byte is the MIDI channel. Channels 0 to 3 fill
					// the Right 1, Right 2, Right 3 and Left columns of the table. Other channels
					// have no column and are passed over.
					if (status >= ShortMessage.PROGRAM_CHANGE && status < ShortMessage.PROGRAM_CHANGE + 4) // Program Change
					{
						// status % 16 is the channel; e.g. status 0xC2 stores the program in
						// voices[tr][2], the Right 3 column. A later program change on the same
						// channel overwrites the earlier one.
						voices[tr][status % 16][0] = ((ShortMessage)message).getData1();
						set_voices[tr][status % 16] = true;    
					}
					else if (status >= ShortMessage.CONTROL_CHANGE && status < ShortMessage.CONTROL_CHANGE + 4) // Controlchange
					{
						// Controller 0 is the bank MSB and controller 0x20 the bank LSB; other
						// controllers are ignored. Bank values alone do not set set_voices.
						if (((ShortMessage)message).getData1() == 0)
							voices[tr][status % 16][1] = ((ShortMessage)message).getData2();
						else if (((ShortMessage)message).getData1() == 0x20)
							voices[tr][status % 16][2] = ((ShortMessage)message).getData2();
					}

					// A message of exactly 12 bytes that matches this fixed byte pattern carries
					// the multi pad type in bytes 9 and 10, e.g. 2 and 1 give 1 * 256 + 2 = 258.
					if (mess.length == 12 && mess[1] == 0x43 && mess[2] == 0x73 && mess[3] == 0x01 &&
							mess[4] == 0x51 && mess[5] == 0x07 && mess[6] == 0x00 && mess[7] == 0x00 && mess[8] == 0x02)
						mulTypes[tr] = (mess[10] * 256) + mess[9];
				}
			}
		}
		catch(Exception e)
		{
			// A damaged OTSc chunk, e.g. one longer than the file, gets its header row with this
			// note and no OTS rows, so its voices do not look unset.
			out_txt = out_txt + head + " - OTS data could not be read</td></tr>";
			return;
		}

		// One header row per file, then one row per OTS slot 1 to 4, in the same column order as
		// the table head.
		String lineOut = head + "</td></tr>"; // Header line for file
		// getVoice takes (msb, pc, lsb), so each call passes indices 1, 0, 2 of the voices entry.
		lineOut = lineOut + "<tr><td>OTS 1</td><td>" + getVoice(set_voices[0][0], voices[0][0][1], voices[0][0][0], voices[0][0][2]) + "</td><td>" + getVoice(set_voices[0][1], voices[0][1][1], voices[0][1][0], voices[0][1][2]) + "</td><td>" + getVoice(set_voices[0][2], voices[0][2][1], voices[0][2][0], voices[0][2][2]) + "</td><td>" + getVoice(set_voices[0][3], voices[0][3][1], voices[0][3][0], voices[0][3][2]) + "</td><td>" + getMultiPad(mulTypes[0]) + "</td></tr>";
		lineOut = lineOut + "<tr><td>OTS 2</td><td>" + getVoice(set_voices[1][0], voices[1][0][1], voices[1][0][0], voices[1][0][2]) + "</td><td>" + getVoice(set_voices[1][1], voices[1][1][1], voices[1][1][0], voices[1][1][2]) + "</td><td>" + getVoice(set_voices[1][2], voices[1][2][1], voices[1][2][0], voices[1][2][2]) + "</td><td>" + getVoice(set_voices[1][3], voices[1][3][1], voices[1][3][0], voices[1][3][2]) + "</td><td>" + getMultiPad(mulTypes[1]) + "</td></tr>";
		lineOut = lineOut + "<tr><td>OTS 3</td><td>" + getVoice(set_voices[2][0], voices[2][0][1], voices[2][0][0], voices[2][0][2]) + "</td><td>" + getVoice(set_voices[2][1], voices[2][1][1], voices[2][1][0], voices[2][1][2]) + "</td><td>" + getVoice(set_voices[2][2], voices[2][2][1], voices[2][2][0], voices[2][2][2]) + "</td><td>" + getVoice(set_voices[2][3], voices[2][3][1], voices[2][3][0], voices[2][3][2]) + "</td><td>" + getMultiPad(mulTypes[2]) + "</td></tr>";
		lineOut = lineOut + "<tr><td>OTS 4</td><td>" + getVoice(set_voices[3][0], voices[3][0][1], voices[3][0][0], voices[3][0][2]) + "</td><td>" + getVoice(set_voices[3][1], voices[3][1][1], voices[3][1][0], voices[3][1][2]) + "</td><td>" + getVoice(set_voices[3][2], voices[3][2][1], voices[3][2][0], voices[3][2][2]) + "</td><td>" + getVoice(set_voices[3][3], voices[3][3][1], voices[3][3][0], voices[3][3][2]) + "</td><td>" + getMultiPad(mulTypes[3]) + "</td></tr>";
		out_txt = out_txt + lineOut;
	}

	private String getVoice(boolean set, int msb, int pc, int lsb)
	{
		// Only channels that got a program change are looked up; XG.getVoice receives the model
		// chosen in the combo box.
		if (set == true)
			return XG.getVoice(model, msb, pc, lsb);
		else
			return "-";
	}

	private String getMultiPad(int type)
	{
		// types and names are read as parallel arrays for the current model, and the first
		// matching value gives the name.
		int [] types = MultiPad.getTypeValues(model);
		String[] names = MultiPad.getTypes(model);

		for (int i = 0; i < types.length; i++)
			if (type == types[i]) return names[i];

		// Reached when no value matches; a track with no multi pad message keeps type 0 and ends
		// here unless the model's list holds 0.
		return "Not found";
	}
}

/*
 * Runs a Swing editor for localization data. The main window shows a Data object as a JTable under
 * a menu bar, and every menu item reports to this class's actionPerformed. That handler either
 * calls Data directly or opens one of the modal dialogs declared here as inner classes. All
 * dialogs share the AppDialog base, which places components by absolute bounds and reruns an init
 * hook on every setVisible call, so most of them reload from data each time they appear. Dialog
 * constructors only build widgets; data is first read later, in their init or action code, which
 * is why initSwing can create the dialogs before data exists.
 */
package com.syvolin.pwloc;

import com.syvolin.helpers.GCThread;
import com.syvolin.helpers.Misc;
import com.syvolin.helpers.ui.GameText;
import com.syvolin.helpers.ui.GameTextPane;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class Localizer implements ActionListener
{
	private Image icon;
	
	private JFrame window;
	/**
	 * The table model behind the JTable. Every dialog reads and writes this one instance, so
	 * changes made in a dialog show up in the main table.
	 */
	private Data data;
	private JTable table;
	
	/**
	 * Chooser shared by Open and Save As, so both start in the last folder used by either. The
	 * import dialog keeps its own chooser, so its folder is tracked separately.
	 */
	private JFileChooser fc;
	 
	private JMenuItem menuExit;
	private JMenuItem
		menuNew,
		menuLoad,
		menuSave,
		menuSaveAs,
		menuImport,
		menuImportLocalized,
		menuSettings,
		menuBuild,
		menuNewLoc,
		menuRemLoc,
		menuNewLang,
		menuEditLang,
		menuRemLang,
		menuMoveUp,
		menuMoveDown,
		menuEditText
	;
	
	private ImportDialog dialogImport;
	private DeleteLanguageDialog dialogDeleteLanguage;
	private SaveDialog dialogSave;
	private LoadDialog dialogLoad;
	private SettingsDialog dialogSettings;
	private EditLanguageDialog dialogEditLanguage;
	private ExitDialog dialogExit;
	private BuildDialog dialogBuild;
	private EditTextDialog dialogEditText;
	
	public static void main(String args[])
	{
		new Localizer();
	}
	
	
	private Localizer() 
	{	
		GCThread.startGCThread();
		icon = Misc.loadImage("/res/icon.png");
		
		// Swing components must be built on the event dispatch thread, so the whole UI is deferred
		// to initSwing through invokeLater.
		SwingUtilities.invokeLater(
		    new Runnable() 
		    {
		        public void run() 
		        {
		        	initSwing();
		        }
		    }
		);	
	}
	
	
	private void initSwing()
	{
		Misc.setLF();
		
		window = new JFrame("Localizer 1.0.4 by Quillwright");
		
		// Each dialog is built once here and reused for the life of the window; reopening one
		// shows the same instance again.
		dialogImport = new ImportDialog();
		dialogDeleteLanguage = new DeleteLanguageDialog();
		dialogSave = new SaveDialog();
		dialogLoad = new LoadDialog();
		dialogSettings = new SettingsDialog();
		dialogEditLanguage = new EditLanguageDialog();
		dialogExit = new ExitDialog();
		dialogBuild = new BuildDialog();
		dialogEditText = new EditTextDialog();
		
		
		fc = new JFileChooser();
		fc.setCurrentDirectory(new File("."));
	    fc.setFileFilter(new FileFilter() 
	    {
        	@Override
        	public boolean accept(File f) 
        	{
				// Directories are accepted so the user can browse into folders. The extension test
				// ignores case, so "strings.LOC" is listed along with "strings.loc".
				if(f.getName().toLowerCase().endsWith(".loc") || f.isDirectory())
			    	return true;
			    else
			    	return false;
        	}
        	@Override
        	public String getDescription() 
        	{
        		return "Localizer files (*.loc)";
        	}
		});
	    
		data = new Data();
		
		// With DO_NOTHING_ON_CLOSE set below, the close button only opens ExitDialog. The program
		// ends only through that dialog's Exit button.
		window.addWindowListener(new WindowAdapter() 
		{
		    @Override
			public void windowClosing(WindowEvent e) 
		    {
		    	dialogExit.setVisible(true);
		    }
		});
		
		window.setIconImage(icon);
		window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		window.setMinimumSize(new Dimension(200,100));
		
		Container content = window.getContentPane();
		content.setPreferredSize(new Dimension(800,600));
		content.setBackground(Color.RED);
		
		// Data is passed as the table's model and then gets a reference back to the table, so each
		// holds the other.
		table = new JTable(data);
		
		data.setTable(table);
		
		// Only one contiguous block of rows or columns can be selected at a time.
		table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		table.getTableHeader().setReorderingAllowed(false);
		
		table.setPreferredScrollableViewportSize(new Dimension(500, 70));
        table.setFillsViewportHeight(true);
        
        JScrollPane scrollPane = new JScrollPane(table);
        content.add(scrollPane);
        
        window.setJMenuBar(createMenu());
		
        
        //Display the window.
        window.pack();
        window.setLocationRelativeTo(null);				//Center
        window.setVisible(true);
	}
	
	
	private JMenuBar createMenu()
	{
		//Create all menu items
		menuNew = createMenuItem("New");
		menuLoad = createMenuItem("Open...");
		// Items created with a key code get a Ctrl accelerator. Here Ctrl+S saves, and below
		// Ctrl+T adds a loc, Ctrl+O and Ctrl+L move it up or down, and Ctrl+E edits text.
		menuSave = createMenuItem("Save",KeyEvent.VK_S);
		menuSaveAs = createMenuItem("Save As...");
		menuImport = createMenuItem("Import OLD Loc");
		menuImportLocalized = createMenuItem("Import Localized");
		menuExit = createMenuItem("Exit");
		menuBuild = createMenuItem("Build Localizations");
		menuSettings = createMenuItem("Settings");
		menuNewLoc = createMenuItem("New Loc", KeyEvent.VK_T);
		menuRemLoc = createMenuItem("Remove Loc");
		menuNewLang = createMenuItem("New Language");
		menuEditLang = createMenuItem("Edit Language");
		menuRemLang = createMenuItem("Remove Language");
		menuMoveUp = createMenuItem("Move Loc Up", KeyEvent.VK_O);
		menuMoveDown = createMenuItem("Move Loc Down",KeyEvent.VK_L);
		menuEditText = createMenuItem("Edit Text",KeyEvent.VK_E);
		
		
		//Create the menu bar.
		JMenuBar menuBar = new JMenuBar();

		//Build the first menu.
		JMenu menu = new JMenu("File");
		
		menu.add(menuNew);
		menu.add(menuLoad);
		menu.add(menuSave);
		menu.add(menuSaveAs);
		menu.addSeparator();
		menu.add(menuImport);
		menu.add(menuImportLocalized);
		menu.addSeparator();
		menu.add(menuExit);
		
		menuBar.add(menu);
		
		
		//Build the second menu.
		menu = new JMenu("Edit");
		
		menu.add(menuNewLoc);
		menu.addSeparator();
		menu.add(menuNewLang);
		menu.add(menuEditLang);
		menu.add(menuRemLang);
		menu.addSeparator();
		menu.add(menuMoveUp);
		menu.add(menuMoveDown);
		menu.add(menuEditText);
		menu.addSeparator();
		menu.add(menuSettings);
		
		menuBar.add(menu);
		
		//Build the third menu.
		menu = new JMenu("Build");
		
		menu.add(menuBuild);
		
		menuBar.add(menu);
		
		
		//Build the fourth menu.
		menu = new JMenu("Delete Loc");
		
		// Remove Loc sits alone in its own top-level menu rather than under Edit.
		menu.add(menuRemLoc);
		
		menuBar.add(menu);
		
		
		
		return menuBar;
	}
	
	
	private JMenuItem createMenuItem(String name)
	{
		// -1 is the marker for "no accelerator", which the two-argument overload checks for.
		return createMenuItem(name, -1);
	}
	private JMenuItem createMenuItem(String name, int key)
	{
		JMenuItem 
		menuItem = new JMenuItem(name);
		// Every item reports to this window's actionPerformed, which tells them apart by object
		// identity.
		menuItem.addActionListener(this);
	        
		if(key != -1)
		{
			menuItem.setAccelerator(KeyStroke.getKeyStroke(
				key, ActionEvent.CTRL_MASK));
		}
	        
	    return menuItem;
	}
	

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		Object 
		source = e.getSource();
		
		if(source == menuNewLoc)
		{
			data.addLoc();
		}
		else if(source == menuRemLoc)
		{
			data.removeLoc();
		}
		else if(source == menuNewLang)
		{
			int 
			i = table.getSelectedColumn()-4;
			if(i < 0)i = table.getColumnCount() - 4;
			
			data.addLang(i);
		}
		else if(source == menuEditLang)
		{
			dialogEditLanguage.setVisible(true);
		}
		else if(source == menuRemLang)
		{
			dialogDeleteLanguage.setVisible(true);
		}
		else if(source == menuImport || source == menuImportLocalized)
		{
			// Both imports share the dialog. It reads the kind of file that the menu item names.
			dialogImport.localized = (source == menuImportLocalized);
			dialogImport.setVisible(true);
		}
		else if(source == menuMoveUp)
		{
			data.moveUp();
		}
		else if(source == menuMoveDown)
		{
			data.moveDown();
		}
		else if(source == menuEditText)
		{
			int
			row = table.getSelectedRow();
			int
			col = table.getSelectedColumn();
			
			// getValueAt returns null for cells it has no text for; in that case the edit dialog
			// does not open.
			String 
			text = data.getValueAt(row, col);
			if(text != null)
			{
				data.stopEdit();
				// The row and column are handed over so the dialog can write the edited text back
				// to the same cell.
				dialogEditText.doIt(text, row, col);
			}
		}
		else if(source == menuSettings)
		{
			dialogSettings.setVisible(true);
		}
		else if(source == menuBuild)
		{
			dialogBuild.setVisible(true);
		}
		else if(source == menuSave)
		{
			String
			sl = data.getSaveLocation();
			
			// A file that already has a save location is written there directly with the
			// no-argument save; sl goes to the dialog only for its message. Otherwise this falls
			// back to the Save As chooser.
			if(sl != null)
			{
				dialogSave.doIt(sl, data.save()); 
			}
			else
			{
				save();
			}
		}
		else if(source == menuSaveAs)
		{
			save();
		}
		else if(source == menuLoad)
		{
			load();
		}
		else if(source == menuNew)
		{
			data.newData();
		}
		else if(source == menuExit)
		{
			dialogExit.setVisible(true);
		}
	}
	
	private void save()
	{
		// The title is reset on each call because the chooser is shared with load.
		fc.setDialogTitle("Save As...");
		int 
	    returnVal = fc.showSaveDialog(window);

	    if (returnVal == JFileChooser.APPROVE_OPTION) 
	    {
	        File 
	        file = fc.getSelectedFile();
	        String
	        path = file.getAbsolutePath();
			// data.save(path) returns whether writing worked, and SaveDialog shows the matching
			// message. Being modal, it blocks here until OK is pressed.
			dialogSave.doIt(path, data.save(path)); 
	    } 
	    else 
	    {
	    	// A cancelled chooser leaves data and its save location untouched.
	    	return;
	    }
	}
	private void load()
	{
		fc.setDialogTitle("Open...");
		int 
	    returnVal = fc.showOpenDialog(window);

	    if (returnVal == JFileChooser.APPROVE_OPTION) 
	    {
	        File 
	        file = fc.getSelectedFile();
	        String 
	        path = file.getAbsolutePath();
			// As with saving, the boolean from data.load picks the message shown in the modal
			// LoadDialog.
			dialogLoad.doIt(path, data.load(path)); 
	    } 
	    // revalidate runs whether or not a file was opened.
	    table.revalidate();
	}

		
	/**
	 * Base for all dialogs: modal, not resizable, centered on screen, with a content pane of the
	 * given size and no layout manager. For that reason, every component must get explicit bounds,
	 * as the create helpers do.
	 */
	private abstract class AppDialog extends JDialog implements ActionListener
	{
		private static final long serialVersionUID = 1L;
		
		public AppDialog(String title, Dimension d)
		{
			setIconImage(icon);		//Set the icon for the program
			setTitle(title);		//Set its window title to the given
			setLayout(null);		//Get rid of the layout, we will do it manually
			setModal(true);			//Make this window intercept focus
			
			setResizable(false);	//Disable window resizing
			
			getContentPane().setPreferredSize(d);
			// pack sizes the window around the preferred content size, so size d excludes the
			// title bar and borders.
			pack();
			
			setLocationRelativeTo(null);
		}
		
		/**
		 * Hook for subclasses to refresh their contents; it does nothing unless overridden.
		 */
		protected void init() {}
		
		protected JButton createButton(String text, int x, int y, int w, int h)
		{
			JButton newButton = new JButton(text);
			
			Misc.doDefaults(newButton, this);
			
			newButton.setBounds(x, y, w, h);
			// Buttons report to the dialog's own actionPerformed, not to the main window's.
			newButton.addActionListener(this);
			
			return newButton;
		}
		protected JLabel createLabel(String text, int x, int y, int w, int h)
		{
			JLabel newLabel = new JLabel(text);
			
			Misc.doDefaults(newLabel, this);

			newLabel.setBounds(x, y, w, h);
			
			return newLabel;
		}
		protected JTextArea createTextArea(String desc)
		{
			JTextArea newTextArea = new JTextArea(desc);
			
			Misc.doDefaults(newTextArea, this);
			
			newTextArea.setLineWrap(true);
			newTextArea.setBackground(Color.WHITE);
			
			return newTextArea;
		}
		
		public void setVisible(boolean visible)
		{
			// init runs on every call, hiding included, and before the dialog is shown. Because
			// the dialog is modal, super.setVisible(true) does not return until it is hidden
			// again.
			init();
			super.setVisible(visible);
		}
	}
	
	private class ImportDialog extends AppDialog
	{
		private static final long serialVersionUID = 1L;
		
		private JButton
		buttonReset;
		
		private JButton
		buttonImportOld;
		
		private JButton
		buttonInsert;
		
		/**
		 * Last file read by "Import file". It survives closing the dialog, since init clears only
		 * the output pane; Reset or a new load replaces it.
		 */
		private OldLocFile
		olf;
		
		/**
		 * Set by the main window just before each opening; it selects which OldLocFile loader and
		 * chooser title are used.
		 */
		private boolean
		localized;
				
		private JFileChooser
		fc;
		
		private GameTextPane
		textOutput;
		
		private GameText
		language;
		
		private GameText
		languageShort;
		
		public ImportDialog()
		{
			super("Import", new Dimension(400, 400));
			
			fc = new JFileChooser();
			fc.setCurrentDirectory(new File("."));
			
			buttonReset = createButton("Reset", 20, 20, 100, 30);
			add(buttonReset);
			
			buttonImportOld = createButton("Import file", 150, 20, 100, 30);
			add(buttonImportOld);
			
			buttonInsert = createButton("Insert", 280, 20, 100, 30);
			add(buttonInsert);
			
			language = new GameText(20,70,310,30,"UnknownLanguage","language", this);
			language.setBackground(Color.WHITE);
			add(language);
			
			languageShort = new GameText(350,70,30,30,"xx","languageShort", this);
			languageShort.setBackground(Color.WHITE);
			add(languageShort);
			
			textOutput = new GameTextPane("", this);
			textOutput.setBackground(Color.WHITE);
			
			JScrollPane 
			scroll = new JScrollPane(textOutput);
			
			scroll.setBounds(20, 120, 360, 260);
			add(scroll);
			
		}
		
		@Override
		protected void init()
		{
			// Only the preview is cleared on reopening. The loaded file and the language fields
			// keep their values.
			textOutput.setText("");
		}
		
		@Override
		public void actionPerformed(ActionEvent e) 
		{
			Object 
			source = e.getSource();
			
			if(source == buttonImportOld)
			{
				fc.setDialogTitle(localized ? "Select localized file (LTF)" : "Select old Localization.txt");
				int 
			    returnVal = fc.showOpenDialog(ImportDialog.this);

			    if (returnVal == JFileChooser.APPROVE_OPTION) 
			    {
			    	textOutput.setText("");
			    	
			        File 
			        file = fc.getSelectedFile();

			        // Both loaders return null on failure, which leads to the error text below.
			        olf = localized ? OldLocFile.loadLocalized(file) : OldLocFile.load(file);
			        
			        if(olf != null)
			        {
			        	// locs and tls are paired by index, so each preview line reads as "loc ->
			        	// text" for entry i of both arrays.
			        	for(int i = 0; i < olf.locs.length; i++)
			        	{
			        		textOutput.setText(textOutput.getText() + olf.locs[i] + " -> " + olf.tls[i] + "\n"); 
			        	}
			        }
			        else
			        {
			        	textOutput.setText("Error while loading");
			        }
			    } 
			}
			else if(source == buttonInsert)
			{
				// Insert does nothing until a file has loaded. After a successful insert, the
				// dialog closes, but olf remains set.
				if(olf != null)
				{
					// The language name and short form typed in the two fields go with the arrays
					// to Data.
					data.insertImported(language.getText(), languageShort.getText(), olf.locs, olf.tls);
					setVisible(false);
				}
			}
			else if(source == buttonReset)
			{
				// Restores the same defaults the constructor used and drops the loaded file, so
				// Insert is inert again.
				textOutput.setText("");
				olf = null;
				language.setText("UnknownLanguage");
				languageShort.setText("xx");
			}
		}
	}
	
	private class DeleteLanguageDialog extends AppDialog
	{
		private static final long serialVersionUID = 1L;
		
		private JButton[]
		buttonLang;
		
		private JCheckBox
		safetyCheck;
		
		/**
		 * Language names from the last init. Button i removes language i, so indices must match
		 * this array.
		 */
		private String[]
		langs;
		
		public DeleteLanguageDialog()
		{
			super("Remove a language", new Dimension(200, 50));
			
			safetyCheck = new JCheckBox("Check me!");
			safetyCheck.addActionListener(this);
			
			Misc.doDefaults(safetyCheck, this);
			
			safetyCheck.setBounds(10,10,210,30);
			add(safetyCheck);
		}
		
		@Override
		protected void init()
		{
			// Old buttons are removed using the previous langs length, which is why langs is
			// replaced only afterwards.
			if(langs != null)
			{
				for(int i = 0; i < langs.length; i++)
				{
					remove(buttonLang[i]);
				}
			}
			
			safetyCheck.setSelected(false);
			
			langs = data.getLangs();
			// The dialog grows 50 pixels per language. For example, 3 languages give a 200 x 200
			// content pane, with buttons at y = 50, 100 and 150.
			getContentPane().setPreferredSize(new Dimension(200, 50 + langs.length*50));
			pack();
			
			buttonLang = new JButton[langs.length];
			
			for(int i = 0; i < langs.length; i++)
			{
				buttonLang[i] = createButton(i + ": " + langs[i], 25, 50 + 50*i, 150, 30);
				// Buttons start disabled and are only enabled by ticking safetyCheck, so a single
				// click cannot remove a language.
				buttonLang[i].setEnabled(false);
				add(buttonLang[i]);
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			Object 
			source = e.getSource();
			
			if(source == safetyCheck)
			{
				// The buttons are enabled while the box is ticked and disabled again when it is unticked.
				for(int i = 0; i < langs.length; i++)
				{
					buttonLang[i].setEnabled(safetyCheck.isSelected());
				}	
				return;
			}
			
			for(int i = 0; i < langs.length; i++)
			{
				if(source == buttonLang[i])
				{
					data.removeLang(i);
					// Reopening reruns init, rebuilding the buttons for the shorter list and
					// unticking safetyCheck. Each further removal needs the box ticked again.
					setVisible(true);
					break;
				}
			}
		}
	}

	private class SaveDialog extends AppDialog
	{
		private static final long serialVersionUID = 1L;
		
		private JButton buttonOk;
		private JLabel label;
		
		public SaveDialog()
		{
			super("Saving...", new Dimension(200, 150));

			label = createLabel("", 20, 20, 160, 60);
			
			label.setHorizontalAlignment(SwingConstants.CENTER);
			add(label);
			
			buttonOk = createButton("OK", 65, 100, 70, 30);
			add(buttonOk);
		}
		
		/**
		 * A false result with a null path reports an invalid location; any other failure reports a
		 * write error.
		 */
		protected void doIt(String path, boolean success)
		{
			if(success){
				label.setText("Success!");
			}else{
				if(path == null)
					label.setText("Invalid location!");
				else
					label.setText("File saving error!");
			}
			setVisible(true);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) 
		{
			Object 
			source = e.getSource();
			
			if(source == buttonOk)
			{
				setVisible(false);
			}
		}
	}
	
	private class LoadDialog extends AppDialog
	{
		private static final long serialVersionUID = 1L;
		
		private JButton buttonOk;
		private JLabel label;
		
		public LoadDialog()
		{
			super("Opening...", new Dimension(200, 150));
			
			// Built by hand, but with the same defaults and bounds that createLabel applies.
			label = new JLabel();
			Misc.doDefaults(label, this);
			
			label.setBounds(20,20,160,60);
			label.setHorizontalAlignment(SwingConstants.CENTER);
			add(label);
			
			buttonOk = createButton("OK", 65, 100, 70, 30);
			add(buttonOk);
		}
		
		protected void doIt(String path, boolean success)
		{
			if(success){
				label.setText("Success!");
			}else{
				if(path == null)
					label.setText("Invalid location!");
				else
					label.setText("File loading error!");
			}
			setVisible(true);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) 
		{
			Object 
			source = e.getSource();
			
			if(source == buttonOk)
			{
				setVisible(false);
			}
		}
	}
	
	private class SettingsDialog extends AppDialog
	{
		private static final long serialVersionUID = 1L;
		
		private JButton
		buttonSave;
		
		private JTextArea 
		textLMF,
		textInfo;
		
		/**
		 * This checkbox is created in its field initializer, which runs before the constructor
		 * body that positions it.
		 */
		private JCheckBox
		checkEmptyString = new JCheckBox("Empty Text will not get localized"),
		checkNewLine;
		
		private GameText 
		textMainLang;
		
		public SettingsDialog()
		{
			super("Settings", new Dimension(300, 430));
			
			Misc.doDefaults(checkEmptyString, this);
			checkEmptyString.setBounds(10, 10, 210, 30);
			add(checkEmptyString);
			
			checkNewLine = new JCheckBox("Do not localize newlines");
			Misc.doDefaults(checkNewLine, this);
			checkNewLine.setBounds(10, 40, 210, 30);
			add(checkNewLine);
			
			JLabel label = createLabel("Main Language (overrides Default)", 20, 70, 200, 20);
			add(label);
			textMainLang = new GameText(230,70,50,20,"","mainLang", this);
			textMainLang.setBackground(Color.WHITE);
			add(textMainLang);
			
			label = createLabel("File Info", 20, 85, 260, 30);
			label.setHorizontalAlignment(SwingConstants.CENTER);
			add(label);
			
			
			textInfo = createTextArea("");
			JScrollPane 
			sp = new JScrollPane(textInfo);
			
			sp.setBounds(20,115,260,180);
			
			add(sp);
			
			label = createLabel("Path for the LMF", 20, 300, 260, 30);
			label.setHorizontalAlignment(SwingConstants.CENTER);
			add(label);
			
			textLMF = createTextArea("");
			
			sp = new JScrollPane(textLMF);
			
			sp.setBounds(20,330,260,50);
			
			add(sp);
			
			buttonSave = createButton("Update", 100, 390, 100, 30);
			add(buttonSave);
		}
		
		@Override
		protected void init()
		{
			// Each opening reloads all five values from data, so edits closed without Update are
			// discarded.
			textMainLang.setText(data.getMainLanguageString());
			textInfo.setText(data.getInfo());
			textLMF.setText(data.getLMFPath());
			checkEmptyString.setSelected(data.getEmptyStringRule());
			checkNewLine.setSelected(data.getNewLineRule());
		}
		
		@Override
		public void actionPerformed(ActionEvent e) 
		{
			Object 
			source = e.getSource();
			
			if(source == buttonSave)
			{
				// All five settings are written back in one call, and only on Update.
				data.setSettings(textMainLang.getText(), textInfo.getText(), textLMF.getText(), checkEmptyString.isSelected(), checkNewLine.isSelected());
				setVisible(false);
			}
		}
	}
	
	private class ExitDialog extends AppDialog
	{
		private static final long serialVersionUID = 1L;
		
		private JButton buttonBack;
		private JButton buttonExit;
		
		public ExitDialog()
		{
			super("Always save!", new Dimension(300, 100));

			JLabel label = createLabel("Remember to save! I won't do it for you!", 10, 10, 280, 40);
			label.setHorizontalAlignment(SwingConstants.CENTER);
			add(label);
			
			buttonBack = createButton("Go back", 30, 50, 100, 30);
			add(buttonBack);
			
			buttonExit = createButton("Exit", 170, 50, 100, 30);
			add(buttonExit);
		}

		@Override
		public void actionPerformed(ActionEvent e) 
		{
			Object 
			source = e.getSource();
			
			if(source == buttonBack)
			{
				setVisible(false);
			}
			else if(source == buttonExit)
			{
				// Ends the process at once; nothing is saved here.
				System.exit(0);
			}
		}
	}
	
	private class BuildDialog extends AppDialog
	{
		private static final long serialVersionUID = 1L;
		
		private GameTextPane result;
		
		public BuildDialog()
		{
			super("Building...", new Dimension(500, 500));

			result = new GameTextPane("", this);
			result.setBackground(Color.WHITE);
			
			JScrollPane
			scroll = new JScrollPane(result);
			scroll.setBounds(10,10,480,480);
			
			add(scroll);
		}
		
		@Override
		protected void init()
		{
			result.setText("");
			// The build runs inside init, so it runs again on every setVisible call, with its
			// output written into the cleared result pane.
			data.build(result);
		}
		
		/**
		 * The dialog has no buttons of its own, so there is nothing to handle.
		 */
		@Override
		public void actionPerformed(ActionEvent e) 
		{
		
		}
	}
	
	private class EditTextDialog extends AppDialog
	{
		private static final long serialVersionUID = 1L;
		
		private JTextArea input;
		private JButton save;
		/**
		 * Cell coordinates captured when the dialog opened. Insert writes to them even if the
		 * table selection has changed since.
		 */
		private int row;
		private int col;
		
		public EditTextDialog()
		{
			super("Edit Text", new Dimension(500, 500));
			
			input = createTextArea("");

			JScrollPane
			scroll = new JScrollPane(input);
			scroll.setBounds(10,10,480,450);
			add(scroll);
			
			save = createButton("Insert", 150, 460, 200, 30);
			add(save);
		}

		public void doIt(String text, int row, int col)
		{
			input.setText(text);
			this.row = row;
			this.col = col;
			setVisible(true);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) 
		{
			Object 
			source = e.getSource();
			
			if(source == save)
			{
				// The text is written back, but the dialog stays open until the user closes it.
				data.setValueAt(input.getText(), row, col);
			}
		}
	}
	
	private class EditLanguageDialog extends AppDialog
	{
		private static final long serialVersionUID = 1L;
		
		private JButton buttonSave;
		private JButton buttonLeft;
		private JButton buttonRight;
		private JButton buttonMoveLeft;
		private JButton buttonMoveRight;
		private GameText textName;
		private GameText textShort;
		private JTextArea textLTF;
		private JLabel counter;
		/**
		 * Languages fetched from data on each init; num indexes into this list.
		 */
		private ArrayList<Data.Language> langs;
		/**
		 * Kept between openings, so the dialog reopens on the language last shown.
		 */
		private int num = 0;
		
		public EditLanguageDialog()
		{
			super("Edit Language", new Dimension(300, 280));
			
			buttonLeft = createButton("<", 20, 15, 60, 60);
			add(buttonLeft);
			
			buttonRight = createButton(">", 220, 15, 60, 60);
			add(buttonRight);
			
			counter = createLabel("?", 100, 10, 100, 70);
			counter.setHorizontalAlignment(SwingConstants.CENTER);
			add(counter);
			
			textName = new GameText(20,100,220,30,"","", this);
			textName.setBackground(Color.WHITE);
			add(textName);
			
			textShort = new GameText(250,100,30,30,"","", this);
			textShort.setBackground(Color.WHITE);
			add(textShort);
			
			textLTF = createTextArea("");
			
			JScrollPane 
			sp = new JScrollPane(textLTF);
			
			sp.setBounds(20,140,260,70);
			
			add(sp);
			
			buttonMoveLeft = createButton("Move left", 20, 220, 70, 30);
			add(buttonMoveLeft);
			
			buttonMoveRight = createButton("Move right", 210, 220, 70, 30);
			add(buttonMoveRight);
			
			buttonSave = createButton("Update", 100, 220, 100, 40);
			add(buttonSave);
		}
		
		@Override
		protected void init()
		{
			langs = data.getLanguages();
			
			// num is clamped to the current list. For example, num 3 with 2 languages becomes 1;
			// with no languages it ends at -1, which selects the hidden-controls branch.
			if(num < 0)
				num = 0;
			
			if(num >= langs.size())
				num = langs.size()-1;
			
			if(num < 0)
			{
				// Hide all buttons and text fields
				buttonSave.setVisible(false);
				buttonLeft.setVisible(false);
				buttonRight.setVisible(false);
				buttonMoveLeft.setVisible(false);
				buttonMoveRight.setVisible(false);
				textName.setVisible(false);
				textShort.setVisible(false);
				textLTF.setVisible(false);
				counter.setText("-");
			}
			else
			{
				// Show all buttons and text fields
				buttonSave.setVisible(true);
				buttonLeft.setVisible(true);
				buttonRight.setVisible(true);
				buttonMoveLeft.setVisible(true);
				buttonMoveRight.setVisible(true);
				textName.setVisible(true);
				textShort.setVisible(true);
				textLTF.setVisible(true);
				
				loadData();
			}
		}
		
		private void loadData()
		{
			// The arrows and move buttons are enabled only where a neighbour exists. For example,
			// num 0 of 3 disables both left buttons, enables both right ones and shows "1 / 3".
			buttonLeft.setEnabled(num > 0);
			buttonMoveLeft.setEnabled(num > 0);
			buttonRight.setEnabled(num < langs.size()-1);
			buttonMoveRight.setEnabled(num < langs.size()-1);
			textName.setText(langs.get(num).name);
			textShort.setText(langs.get(num).abb);
			textLTF.setText(langs.get(num).pathToLTF);
			counter.setText((num+1) + " / " + langs.size());
		}
		
		@Override
		public void actionPerformed(ActionEvent e) 
		{
			Object 
			source = e.getSource();
			
			//Update the Language info
			data.setLanguage(num, textName.getText(), textShort.getText(), textLTF.getText());
			
			if(source == buttonSave)
			{
				// Update only needs the write above, and the dialog stays open.
				return;	
			}
			else if(source == buttonLeft)
			{
				if(num > 0)
				{
					num--;
					loadData();
				}
			}
			else if(source == buttonRight)
			{
				if(num < langs.size()-1)
				{
					num++;
					loadData();
				}
			}
			else if(source == buttonMoveLeft)
			{
				if(num > 0)
				{
					// num follows the moved language, so loadData shows it at its new place.
					data.swapLangs(num, num-1);
					num--;
					loadData();
				}
			}
			else if(source == buttonMoveRight)
			{
				if(num < langs.size()-1)
				{
					data.swapLangs(num, num+1);
					num++;
					loadData();
				}
			}
		}
	}
}

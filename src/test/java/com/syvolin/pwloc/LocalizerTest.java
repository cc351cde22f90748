/*
 * Drives the running program through its Swing window. start calls Localizer.main once, finds the
 * visible JFrame that contains a JTable, and keeps its Data model, which all tests share.
 * newProject resets that shared state with New before each test. Clicks and Ctrl shortcuts go
 * through later, so a modal dialog they open can't block the test thread. dialog then polls for
 * the dialog by title, and all finds components by type in layout order. The assertions check the
 * model, the column names, the dialog texts, and the files written to a temporary folder.
 */
package com.syvolin.pwloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the started program through its menus, shortcuts and dialogs.
 */
public class LocalizerTest
{
	private static JFrame window;
	private static JTable table;
	private static Data data;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception
	{
		// The window may appear after main returns, so the loop polls 200 times at 50 ms, up to
		// ten seconds. It stops once a table is found.
		Localizer.main(new String[0]);
		// waits until the started window is shown with its table
		for (int i = 0; table == null && i < 200; i++)
		{
			Thread.sleep(50);
			for (Frame f : Frame.getFrames())
				if (f.isVisible() && f instanceof JFrame && !all(f, JTable.class).isEmpty())
				{
					window = (JFrame) f;
					table = all(window, JTable.class).get(0);
				}
		}
		data = (Data) table.getModel();
	}

	@Before
	public void newProject() throws Exception
	{
		// Tests don't depend on each other, because each starts from the empty project that New
		// gives.
		menu("New");
	}

	// ---- helpers

	static void edt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	// runs r on the event thread without waiting for a modal dialog it opens to close
	static void later(Runnable r) throws Exception
	{
		// A modal dialog opened by r keeps dispatching events in its own loop. The empty
		// invokeAndWait therefore still returns once r has run or blocked on its dialog, and the
		// dialog can then be driven from here.
		SwingUtilities.invokeLater(r);
		edt(() -> {});
	}

	static void click(AbstractButton b) throws Exception
	{
		later(b::doClick);
	}

	static void menu(String label) throws Exception
	{
		// Searches the items of every top-level menu and clicks the first whose label matches. A
		// missing label fails the test.
		for (MenuElement m : window.getJMenuBar().getSubElements())
			for (Component c : ((JMenu) m).getMenuComponents())
				if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(label))
				{
					click((JMenuItem) c);
					return;
				}
		throw new AssertionError("no menu item " + label);
	}

	static void ctrl(int key) throws Exception
	{
		// The shortcuts are bound on the table, so a Ctrl key press is sent to it. A press carries
		// no typed char, hence CHAR_UNDEFINED.
		later(() -> table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
				InputEvent.CTRL_DOWN_MASK, key, KeyEvent.CHAR_UNDEFINED)));
	}

	static JDialog dialog(String title) throws Exception
	{
		// Polls for up to ten seconds, because dialogs open asynchronously through later.
		for (int i = 0; i < 200; i++)
		{
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isVisible() && title.equals(((JDialog) w).getTitle()))
					return (JDialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}

	/**
	 * Depth-first search in component order. Tests index into the result, for example
	 * fields.get(2), so reordering a dialog's components breaks them.
	 */
	static <T> List<T> all(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	static AbstractButton button(Container c, String text)
	{
		for (AbstractButton b : all(c, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	static void type(JTextComponent field, String text) throws Exception
	{
		edt(() -> field.setText(text));
	}

	static void choose(String title, File f) throws Exception
	{
		// Setting the file and approving it closes the chooser just as a user's choice would.
		JFileChooser fc = all(dialog(title), JFileChooser.class).get(0);
		edt(() -> {
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
		edt(() -> {}); // the chooser's caller goes on once the chooser has closed
	}

	// reads the message of a Saving/Opening dialog and presses its OK
	static String message(String title) throws Exception
	{
		JDialog d = dialog(title);
		// The message is taken from the dialog's first label.
		String text = all(d, JLabel.class).get(0).getText();
		click(button(d, "OK"));
		return text;
	}

	static void close(JDialog d) throws Exception
	{
		edt(() -> d.setVisible(false));
	}

	static void select(int row, int col) throws Exception
	{
		edt(() -> table.changeSelection(row, col, false, false));
	}

	static List<String> column(int col)
	{
		List<String> values = new ArrayList<String>();
		for (int row = 0; row < data.getRowCount(); row++)
			values.add(data.getValueAt(row, col));
		return values;
	}

	// a project with the codes in order and one language "German (de)" holding the texts
	static void project(String[] codes, String[] texts) throws Exception
	{
		// Called on an empty project, so the codes become the rows in order and German becomes
		// column 4.
		edt(() -> data.insertImported("German", "de", codes, texts));
	}

	static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	// ---- File menu

	@Test
	public void newEmptiesTheProject() throws Exception
	{
		project(new String[] { "a" }, new String[] { "A" });
		menu("New");
		assertEquals(0, table.getRowCount());
		// New leaves 0 rows and only the four columns that come before the languages.
		assertEquals(4, table.getColumnCount());
	}

	@Test
	public void saveAsWritesTheChosenFileAndReportsErrors() throws Exception
	{
		project(new String[] { "a" }, new String[] { "A" });
		File f = new File(tmp.getRoot(), "p.loc");
		menu("Save As...");
		// The chooser opens in save mode. Choosing a folder instead of a file must fail and be
		// reported.
		assertEquals(JFileChooser.SAVE_DIALOG, all(dialog("Save As..."), JFileChooser.class).get(0).getDialogType());
		choose("Save As...", f);
		assertEquals("Success!", message("Saving..."));
		assertEquals(f.getAbsolutePath(), data.getSaveLocation());

		menu("Save As...");
		choose("Save As...", tmp.getRoot());
		assertEquals("File saving error!", message("Saving..."));
	}

	@Test
	public void saveAsksForAFileOnceThenWritesThere() throws Exception
	{
		project(new String[] { "a" }, new String[] { "A" });
		File f = new File(tmp.getRoot(), "p.loc");
		// With no save location yet, Ctrl+S opens Save As. The second Ctrl+S writes to the
		// remembered path without a chooser, which the reload confirms.
		ctrl(KeyEvent.VK_S);
		choose("Save As...", f);
		assertEquals("Success!", message("Saving..."));

		edt(() -> data.setValueAt("changed", 0, 4));
		ctrl(KeyEvent.VK_S);
		assertEquals("Success!", message("Saving..."));
		Data back = new Data();
		back.setTable(new JTable(back));
		assertTrue(back.load(f.getAbsolutePath()));
		assertEquals("changed", back.getValueAt(0, 4));
	}

	@Test
	public void openLoadsAProjectOrReportsAnError() throws Exception
	{
		project(new String[] { "a", "b" }, new String[] { "A", "B" });
		File f = new File(tmp.getRoot(), "p.loc");
		edt(() -> data.save(f.getAbsolutePath()));
		menu("New");

		menu("Open...");
		choose("Open...", f);
		assertEquals("Success!", message("Opening..."));
		assertEquals(Arrays.asList("A", "B"), column(4));
		assertEquals("German (de)", table.getColumnName(4));

		// An empty file is no project, so opening it reports a loading error.
		File bad = tmp.newFile("bad.loc");
		menu("Open...");
		choose("Open...", bad);
		assertEquals("File loading error!", message("Opening..."));
	}

	@Test
	public void importOldLocListsInsertsAndResets() throws Exception
	{
		File f = tmp.newFile("Localization.txt");
		Files.write(f.toPath(), "Loc = {\nhello = 'Hello'\nit = 'It*/s'\n}\n".getBytes("UTF-8"));
		project(new String[] { "it" }, new String[] { "Es" });
		menu("Import OLD Loc");
		JDialog d = dialog("Import");
		List<JTextComponent> fields = all(d, JTextComponent.class);
		click(button(d, "Import file"));
		choose("Select old Localization.txt", f);
		assertEquals("hello -> Hello\nit -> It's\n", fields.get(2).getText());

		type(fields.get(0), "English");
		type(fields.get(1), "en");
		// Insert closes the dialog and adds English as column 5. The text for "it" goes into the
		// existing row, "hello" is appended, and German gets "" for it.
		click(button(d, "Insert"));
		assertFalse(d.isVisible());
		assertEquals("English (en)", table.getColumnName(5));
		assertEquals(Arrays.asList("it", "hello"), column(0));
		assertEquals(Arrays.asList("It's", "Hello"), column(5));
		assertEquals(Arrays.asList("Es", ""), column(4));

		// Reset drops the read file, so Insert does nothing
		menu("Import OLD Loc");
		// Each menu click shows the same dialog object, so d and fields from the first showing
		// still apply.
		click(button(d, "Import file"));
		choose("Select old Localization.txt", f);
		click(button(d, "Reset"));
		// Reset also puts the language name back to "UnknownLanguage".
		assertEquals("UnknownLanguage", fields.get(0).getText());
		click(button(d, "Insert"));
		assertTrue(d.isVisible());
		assertEquals(6, table.getColumnCount());
		close(d);
	}

	@Test
	public void importLocalizedReadsABuiltLTFIntoTheRowsOfItsCodes() throws Exception
	{
		// With both rules off, the LTF keeps the line break and the empty text. Doubled quotes
		// must read back as single ones.
		project(new String[] { "a", "b", "c" }, new String[] { "say \"hi\"", "two\nlines", "" });
		edt(() -> data.setSettings("", "", "p.lmf", false, false));
		edt(() -> data.save(new File(tmp.getRoot(), "p.loc").getAbsolutePath()));
		menu("Build Localizations");
		close(dialog("Building..."));

		menu("New");
		// With no selection, Ctrl+T appends twice. Renaming the two rows gives c and a, so the
		// import must fill rows by code, keep their order, and append b.
		ctrl(KeyEvent.VK_T);
		ctrl(KeyEvent.VK_T);
		edt(() -> {
			data.setValueAt("c", 0, 0);
			data.setValueAt("a", 1, 0);
		});
		menu("Import Localized");
		JDialog d = dialog("Import");
		List<JTextComponent> fields = all(d, JTextComponent.class);
		click(button(d, "Import file"));
		choose("Select localized file (LTF)", new File(tmp.getRoot(), "language0.ltf"));
		assertEquals("a -> say \"hi\"\nb -> two\nlines\nc -> \n", fields.get(2).getText());
		type(fields.get(0), "German");
		type(fields.get(1), "de");
		click(button(d, "Insert"));
		assertEquals("German (de)", table.getColumnName(4));
		assertEquals(Arrays.asList("c", "a", "b"), column(0));
		assertEquals(Arrays.asList("", "say \"hi\"", "two\nlines"), column(4));
	}

	@Test
	public void importLocalizedRejectsAFileThatIsNoLTF() throws Exception
	{
		File f = tmp.newFile("x.ltf");
		// The last text never closes its quote. The preview reports the error, and Insert adds no
		// column and leaves the dialog open.
		Files.write(f.toPath(), "\"Suit Localization File\";\"de UTF8\"\n\"a\";\"open\n".getBytes("UTF-8"));
		menu("Import Localized");
		JDialog d = dialog("Import");
		click(button(d, "Import file"));
		choose("Select localized file (LTF)", f);
		assertEquals("Error while loading", all(d, JTextComponent.class).get(2).getText());
		click(button(d, "Insert"));
		assertTrue(d.isVisible());
		assertEquals(4, table.getColumnCount());
		close(d);
	}

	@Test
	public void closingRemindsToSaveAndExitEndsTheProgram() throws Exception
	{
		// Closing the window asks first. "Go back" hides the dialog and keeps the window.
		later(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
		JDialog d = dialog("Always save!");
		click(button(d, "Go back"));
		assertFalse(d.isVisible());
		assertTrue(window.isVisible());

		menu("Exit");
		int[] status = { -1 };
		// This manager allows every permission except exit. Exit's call is caught, its status
		// recorded, and the JVM keeps running. finally removes the manager so later tests run
		// normally.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission p)
			{
			}

			@Override
			public void checkExit(int code)
			{
				status[0] = code;
				throw new SecurityException("exit stopped by the test");
			}
		});
		try
		{
			// The Exit menu item reopens the same "Always save!" dialog, and its own Exit button
			// must exit with status 0.
			click(button(dialog("Always save!"), "Exit"));
		}
		finally
		{
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
		close(d);
	}

	// ---- Edit and Delete Loc menus

	@Test
	public void newLocShortcutAddsBelowTheSelectionOrAtTheEnd() throws Exception
	{
		project(new String[] { "a", "b" }, new String[] { "A", "B" });
		// With no selection, "_new_loc_0" goes at the end. With row 0 selected, "_new_loc_1" goes
		// below it and becomes selected. The number keeps counting up.
		edt(() -> table.clearSelection());
		ctrl(KeyEvent.VK_T);
		select(0, 0);
		ctrl(KeyEvent.VK_T);
		assertEquals(Arrays.asList("a", "_new_loc_1", "b", "_new_loc_0"), column(0));
		assertEquals(Arrays.asList("A", "", "B", ""), column(4));
		assertEquals(1, table.getSelectedRow());
	}

	@Test
	public void removeLocDropsTheSelectedRows() throws Exception
	{
		project(new String[] { "a", "b", "c" }, new String[] { "A", "B", "C" });
		edt(() -> table.setRowSelectionInterval(0, 1));
		menu("Remove Loc");
		assertEquals(Arrays.asList("c"), column(0));
		assertEquals(Arrays.asList("C"), column(4));
	}

	@Test
	public void newLanguageGoesBeforeTheSelectedLanguageOrAtTheEnd() throws Exception
	{
		project(new String[] { "a" }, new String[] { "A" });
		edt(() -> table.clearSelection());
		// With no selection, the new language is appended. With a German cell selected, it is
		// inserted before German, which moves to column 5. The language created second gets
		// language2.ltf, after German's language0.ltf.
		menu("New Language");
		select(0, 4);
		menu("New Language");
		assertEquals(Arrays.asList("", "A", ""), Arrays.asList(data.getValueAt(0, 4), data.getValueAt(0, 5),
				data.getValueAt(0, 6)));
		assertEquals("language2.ltf", data.getLanguages().get(0).pathToLTF);
		assertEquals("UnknownLanguage (xx)", table.getColumnName(6));
	}

	@Test
	public void editLanguageRenamesStepsAndMoves() throws Exception
	{
		project(new String[] { "a" }, new String[] { "A" });
		// Adds an unknown language after German, so the dialog steps through two languages.
		edt(() -> data.addLang(1));
		menu("Edit Language");
		JDialog d = dialog("Edit Language");
		List<JTextComponent> fields = all(d, JTextComponent.class);
		JLabel counter = all(d, JLabel.class).get(0);
		click(button(d, "<")); // back to the first language, wherever the last showing ended
		assertEquals("1 / 2", counter.getText());
		type(fields.get(0), "Deutsch");
		type(fields.get(1), "dd");
		type(fields.get(2), "deutsch.ltf");
		// Edits take effect on stepping with ">", which renames German's column and its LTF path.
		click(button(d, ">"));
		assertEquals("2 / 2", counter.getText());
		assertEquals("UnknownLanguage", fields.get(0).getText());
		assertEquals("Deutsch (dd)", table.getColumnName(4));
		assertEquals("deutsch.ltf", data.getLanguages().get(0).pathToLTF);

		// Move left moves the language on show, the unknown one, before German. German's texts
		// move with its column, and the counter follows to 1 / 2.
		click(button(d, "Move left"));
		assertEquals("Deutsch (dd)", table.getColumnName(5));
		assertEquals("A", data.getValueAt(0, 5));
		assertEquals("1 / 2", counter.getText());
		assertEquals("UnknownLanguage", fields.get(0).getText());
		close(d);
	}

	@Test
	public void removeLanguageNeedsTheTickFirst() throws Exception
	{
		project(new String[] { "a" }, new String[] { "A" });
		edt(() -> data.addLang(0));
		menu("Remove Language");
		JDialog d = dialog("Remove a language");
		// Language buttons are labelled "index: name (code)". They stay disabled until "Check me!"
		// is ticked, and a second click unticks it.
		AbstractButton german = button(d, "1: German (de)");
		assertFalse(german.isEnabled());
		click(button(d, "Check me!"));
		click(button(d, "Check me!"));
		assertFalse(german.isEnabled());
		click(button(d, "Check me!"));
		click(german);
		assertEquals(5, table.getColumnCount());
		assertEquals("UnknownLanguage (xx)", table.getColumnName(4));
		// After the removal the remaining language is renumbered to 0 and its button is disabled
		// again, so the tick must be set anew.
		assertFalse(button(d, "0: UnknownLanguage (xx)").isEnabled());
		close(d);
	}

	@Test
	public void moveLocShortcutsMoveTheSelectedRowsWithTheirTexts() throws Exception
	{
		project(new String[] { "a", "b", "c" }, new String[] { "A", "B", "C" });
		edt(() -> table.setRowSelectionInterval(1, 2));
		// Ctrl+O moves the selected block up, and the selection follows it to row 0. Ctrl+L moves
		// it back down.
		ctrl(KeyEvent.VK_O);
		assertEquals(Arrays.asList("b", "c", "a"), column(0));
		assertEquals(Arrays.asList("B", "C", "A"), column(4));
		assertEquals(0, table.getSelectedRow());
		ctrl(KeyEvent.VK_L);
		assertEquals(Arrays.asList("a", "b", "c"), column(0));
		assertEquals(Arrays.asList("A", "B", "C"), column(4));
	}

	@Test
	public void editTextShortcutEditsTheSelectedCell() throws Exception
	{
		project(new String[] { "a" }, new String[] { "A" });
		select(0, 4);
		// Ctrl+E opens the selected cell's text. Insert writes the text back, line breaks
		// included, and leaves the dialog open.
		ctrl(KeyEvent.VK_E);
		JDialog d = dialog("Edit Text");
		JTextComponent input = all(d, JTextComponent.class).get(0);
		assertEquals("A", input.getText());
		type(input, "line one\nline two");
		click(button(d, "Insert"));
		assertEquals("line one\nline two", data.getValueAt(0, 4));
		assertTrue(d.isVisible());
		close(d);
	}

	@Test
	public void tableCellsEditAndKeepTheNumberOnBadInput() throws Exception
	{
		project(new String[] { "a" }, new String[] { "A" });
		// Column 2 takes "12". "twelve" is rejected and the cell keeps 12.
		for (String input : new String[] { "12", "twelve" })
		{
			edt(() -> {
				table.editCellAt(0, 2);
				((JTextComponent) table.getEditorComponent()).setText(input);
				table.getCellEditor().stopCellEditing();
			});
		}
		assertEquals("12", data.getValueAt(0, 2));
	}

	@Test
	public void settingsUpdateWritesEveryField() throws Exception
	{
		project(new String[] { "a" }, new String[] { "A" });
		menu("Settings");
		JDialog d = dialog("Settings");
		List<JTextComponent> fields = all(d, JTextComponent.class);
		// A new project's LMF path is "localization.lmf". The button turns the empty-string rule
		// off, while the new-line rule stays on.
		assertEquals("localization.lmf", fields.get(2).getText());
		type(fields.get(0), "de");
		type(fields.get(1), "by us");
		type(fields.get(2), "out.lmf");
		click(button(d, "Empty Text will not get localized"));
		click(button(d, "Update"));
		assertFalse(d.isVisible());
		assertEquals("de", data.getMainLanguageString());
		assertEquals("by us", data.getInfo());
		assertEquals("out.lmf", data.getLMFPath());
		assertFalse(data.getEmptyStringRule());
		assertTrue(data.getNewLineRule());
	}

	// ---- Build menu

	@Test
	public void buildWritesTheLMFAndOneLTFPerLanguageBesideTheProject() throws Exception
	{
		// The report lists absolute paths. With no main language, the LMF texts are "!DUMMY!", and
		// so is German's empty "b" while the empty-string rule is on. Both files start with U+FEFF
		// and double the quotes inside texts.
		project(new String[] { "a", "b" }, new String[] { "say \"hi\"", "" });
		File loc = new File(tmp.getRoot(), "p.loc");
		edt(() -> data.save(loc.getAbsolutePath()));
		menu("Build Localizations");
		JDialog d = dialog("Building...");
		String report = all(d, JTextComponent.class).get(0).getText();
		close(d);
		File lmf = new File(tmp.getRoot(), "localization.lmf");
		File ltf = new File(tmp.getRoot(), "language0.ltf");
		assertTrue(report, report.contains(lmf.getAbsolutePath()) && report.contains(ltf.getAbsolutePath()));
		assertEquals("\ufeff\"Suit Localization Master File\";;;\n\"a\";\"!DUMMY!\";50;\"\"\n\"b\";\"!DUMMY!\";50;\"\"\n",
				read(lmf));
		assertEquals("\ufeff\"Suit Localization File\";\"de UTF8\"\n\"a\";\"say \"\"hi\"\"\"\n\"b\";\"!DUMMY!\"\n",
				read(ltf));
	}
}

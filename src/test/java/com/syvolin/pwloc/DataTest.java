/*
 * Tests the Data table model behind a JTable, wired as setUp does. Each test starts from rows a, b
 * and c, with German in column 4 and English in column 5. Row operations read the table's
 * selection, so setTable and a selection mode come before them. The tests cover saving and loading
 * the project file with its settings, the LMF and LTF texts that build writes under the
 * empty-string and new-line rules, and how the main language follows its code as languages change.
 * They also check that moving, adding, importing and removing rows keeps every language column in
 * line.
 */
package com.syvolin.pwloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syvolin.helpers.ui.GameTextPane;

/**
 * The rules of the table model, with the model behind a JTable as Localizer sets it up.
 */
public class DataTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Data data;
	private JTable table;

	@Before
	public void setUp()
	{
		// The model needs its table link for moveUp, moveDown, addLoc and removeLoc. With
		// SINGLE_INTERVAL_SELECTION they act on one contiguous block of rows.
		data = new Data();
		table = new JTable(data);
		data.setTable(table);
		table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		// rows a, b, c; languages German (de) and English (en)
		data.insertImported("German", "de", new String[] { "a", "b", "c" }, new String[] { "A1", "B1", "C1" });
		data.insertImported("English", "en", new String[] { "a", "b", "c" }, new String[] { "A2", "B2", "C2" });
	}

	private List<String> column(Data d, int col)
	{
		List<String> values = new ArrayList<String>();
		for (int row = 0; row < d.getRowCount(); row++)
			values.add(d.getValueAt(row, col));
		return values;
	}

	private String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), "UTF-8");
	}

	private void build() throws Exception
	{
		// build writes the LMF and one LTF per language beside the saved project file, which is
		// where read looks. Its report goes into the throwaway text pane.
		data.save(new File(tmp.getRoot(), "p.loc").getAbsolutePath());
		data.build(new GameTextPane("", new JPanel()));
	}

	@Test
	public void saveAndLoadKeepEveryFieldAndSetting()
	{
		data.setValueAt("7", 1, 2);
		data.setValueAt("desc", 1, 3);
		data.setSettings("en", "info", "x.lmf", false, true);
		String path = new File(tmp.getRoot(), "p.loc").getAbsolutePath();
		assertTrue(data.save(path));

		Data back = new Data();
		back.setTable(new JTable(back));
		assertTrue(back.load(path));
		// All six columns must match: the codes, the number and description columns, and both
		// languages.
		for (int col = 0; col < 6; col++)
			assertEquals(column(data, col), column(back, col));
		assertEquals("English (en)", back.getColumnName(5));
		assertEquals("en", back.getMainLanguageString());
		assertEquals("info", back.getInfo());
		assertEquals("x.lmf", back.getLMFPath());
		assertFalse(back.getEmptyStringRule());
		assertTrue(back.getNewLineRule());

		// Both rules are flipped and the main language is emptied, so these checks show that load
		// takes every setting from the file rather than keeping the model's own.
		back.setSettings("", "info", "x.lmf", true, false);
		assertTrue(back.save(path));
		assertTrue(data.load(path));
		assertTrue(data.getEmptyStringRule());
		assertFalse(data.getNewLineRule());
		assertEquals("", data.getMainLanguageString());
	}

	@Test
	public void mainLanguageFillsTheLMFAndEmptyTextsWhileTheRuleIsOn() throws Exception
	{
		// German "b" is emptied and English "a" gets quotes. With English as main, the LMF takes
		// English texts with quotes doubled ("say ""x"""). While the empty-string rule is on,
		// German's empty "b" is written as English's "B2".
		data.setValueAt("", 1, 4);
		data.setValueAt("say \"x\"", 0, 5);
		data.setSettings("en", "", "p.lmf", true, true);
		data.setSettings("zz", "", "p.lmf", true, true); // unknown: English stays main
		build();
		assertEquals("\ufeff\"Suit Localization Master File\";;;\n\"a\";\"say \"\"x\"\"\";50;\"\"\n"
				+ "\"b\";\"B2\";50;\"\"\n\"c\";\"C2\";50;\"\"\n", read("p.lmf"));
		assertTrue(read("language0.ltf").endsWith("\"a\";\"A1\"\n\"b\";\"B2\"\n\"c\";\"C1\"\n"));

		// With the empty-string rule off, the empty German text goes out empty.
		data.setSettings("", "", "p.lmf", false, true);
		build();
		assertTrue(read("language0.ltf").endsWith("\"a\";\"A1\"\n\"b\";\"\"\n\"c\";\"C1\"\n"));
	}

	@Test
	public void mainLanguageStaysWithItsLanguageWhenLanguagesChange()
	{
		// Languages go [de, en], then [en, de] after the swap, then [new, en, de], then [en, de]
		// again. English stays main throughout. Removing it as well leaves the main language
		// empty.
		data.setSettings("en", "", "localization.lmf", true, true);
		data.swapLangs(0, 1);
		assertEquals("en", data.getMainLanguageString());
		data.addLang(0);
		assertEquals("en", data.getMainLanguageString());
		data.removeLang(0);
		assertEquals("en", data.getMainLanguageString());
		data.removeLang(0);
		assertEquals("", data.getMainLanguageString());
	}

	@Test
	public void newLineRuleDropsLineBreaksOnlyWhileOn() throws Exception
	{
		// A fresh Data has the new-line rule on, as the first build shows: the CR LF is dropped.
		data.setValueAt("one\r\ntwo", 0, 4);
		build();
		assertTrue(read("language0.ltf").contains("\"a\";\"onetwo\"\n"));
		data.setSettings("", "", "localization.lmf", true, false);
		build();
		assertTrue(read("language0.ltf").contains("\"a\";\"one\r\ntwo\"\n"));
	}

	@Test
	public void rowChangesKeepEveryLanguageInLine()
	{
		// The selected b and c already touch the end, so moveDown leaves them. moveUp then gives
		// b, c, a. Selecting rows 0 to 1 (b, c) and moving them down restores a, b, c, with
		// English following each row.
		table.setRowSelectionInterval(1, 2);
		data.moveDown(); // the block touches the end and stays
		data.moveUp();
		assertEquals(Arrays.asList("b", "c", "a"), column(data, 0));
		data.moveUp(); // the block is at the top and stays
		table.setRowSelectionInterval(0, 1);
		data.moveDown();
		assertEquals(Arrays.asList("a", "b", "c"), column(data, 0));
		assertEquals(Arrays.asList("A2", "B2", "C2"), column(data, 5));

		// addLoc puts "_new_loc_0" below the selected row with empty texts. German already exists,
		// so the import replaces c's German text and appends d, with English left empty.
		table.setRowSelectionInterval(0, 0);
		data.addLoc();
		data.insertImported("German", "de", new String[] { "c", "d" }, new String[] { "new C", "D1" });
		assertEquals(6, data.getColumnCount());
		assertEquals(Arrays.asList("a", "_new_loc_0", "b", "c", "d"), column(data, 0));
		assertEquals(Arrays.asList("A1", "", "B1", "new C", "D1"), column(data, 4));
		assertEquals(Arrays.asList("A2", "", "B2", "C2", ""), column(data, 5));

		// Rows 1 and 2 ("_new_loc_0" and b) are removed in every column at once.
		table.setRowSelectionInterval(1, 2);
		data.removeLoc();
		assertEquals(Arrays.asList("a", "c", "d"), column(data, 0));
		assertEquals(Arrays.asList("A1", "new C", "D1"), column(data, 4));
		assertEquals(Arrays.asList("A2", "C2", ""), column(data, 5));
	}
}

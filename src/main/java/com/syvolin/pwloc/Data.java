/*
 * Swing table model for a localization project: a list of loc entries (code, default value,
 * number, description) and a list of languages, each holding one translation string per entry,
 * shown as four fixed columns plus one column per language. Row edits (add, remove, move, import)
 * change the locs list and then apply the same change to every Language's tls array, so index i of
 * each tls stays aligned with row i of locs. save and load write and read a versioned binary
 * format, and build writes a semicolon-separated UTF-8 master file plus one file per language.
 * Most public mutators first call stopEdit, which needs setTable to have been called, and then
 * fire table events so the view refreshes.
 */
package com.syvolin.pwloc;

import com.syvolin.helpers.Misc;
import com.syvolin.helpers.ui.GameTextPane;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

public class Data extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	/**
	 * Written as the first int of every save; load reads the mainLanguage field only when the
	 * stored version is above 1.
	 */
	private static final int VERSION = 2;

	// Settings:
	private String lmfPath, saveLocation;
	private boolean emptyStringRule, newLineRule;
	/**
	 * Index into languages of the main language, or -1 when there is none.
	 */
	private int mainLanguage;

	private String info;

	/**
	 * Every Language's tls array has exactly locs.size() entries, in the same order as this list.
	 */
	private ArrayList<Loc> locs;
	private ArrayList<Language> languages;

	private JTable table;

	public Data() {
		newinit();
	}

	public String getSaveLocation() {
		return saveLocation;
	}

	/**
	 * load calls this first, so anything a file does not contain keeps these defaults; for
	 * example, a version 1 file leaves mainLanguage at -1.
	 */
	private void newinit() {
		mainLanguage = -1;
		saveLocation = null;
		locs = new ArrayList<Loc>();
		languages = new ArrayList<Language>();
		emptyStringRule = true;
		newLineRule = true;
		info = "Misc info here... Authors etc ^^";
		lmfPath = "localization.lmf";
	}

	public void setTable(JTable table) {
		this.table = table;
	}

	/**
	 * Each entry is formatted as "name (abb)", the same text used for the language column headers.
	 */
	public String[] getLangs() {
		String[] langs = new String[languages.size()];
		for (int i = 0; i < langs.length; i++) {
			langs[i] = languages.get(i).getName();
		}
		return langs;
	}

	public String getMainLanguageString() {
		if (mainLanguage == -1) {
			return "";
		}
		if (mainLanguage >= 0 && mainLanguage < languages.size()) {
			return languages.get(mainLanguage).abb;
		} else {
			return "";
		}
	}

	public ArrayList<Language> getLanguages() {
		return languages;
	}

	private Loc getLoc(String locName) {
		int i = getLocIndex(locName);
		return i == -1 ? null : locs.get(i);
	}

	/**
	 * Linear search that returns the first row whose code matches, or -1; codes can be duplicated
	 * because column 0 accepts any string.
	 */
	private int getLocIndex(String locName) {
		int count = locs.size();
		for (int i = 0; i < count; i++) {
			Loc l = locs.get(i);
			if (l.loc.equals(locName)) {
				return i;
			}
		}
		return -1;
	}

	private boolean isLTFPathUsedAlready(String path) {
		int count = languages.size();
		for (int i = 0; i < count; i++) {
			if (languages.get(i).pathToLTF.equals(path)) {
				return true;
			}
		}
		return false;
	}

	public class Language {
		public String name;
		public String abb;
		public String pathToLTF;
		public String[] tls; // translations

		public Language(String name, String abb, String pathToLTF) {
			// With no path given, tries language0.ltf, language1.ltf and so on until one is
			// unused; if language0.ltf and language1.ltf are taken, the result is language2.ltf.
			if (pathToLTF == null) {
				String prefix = "language";
				int i = 0;
				do {
					pathToLTF = prefix + i + ".ltf";
					i++;
				} while (isLTFPathUsedAlready(pathToLTF));
			}
			this.name = name;
			this.abb = abb;
			this.pathToLTF = pathToLTF;
			// Sized to the current row count and filled with empty strings, so the new language
			// lines up with existing rows.
			tls = new String[locs.size()];
			for (int i = 0; i < tls.length; i++) {
				tls[i] = "";
			}
		}

		/**
		 * The file stores no per-language count; the array is sized from locs, so locs must be
		 * fully read before any language.
		 */
		public Language(DataInputStream in) throws IOException {
			name = in.readUTF();
			abb = in.readUTF();
			pathToLTF = in.readUTF();
			tls = new String[locs.size()];
			for (int i = 0; i < tls.length; i++) {
				tls[i] = in.readUTF();
			}
		}

		/**
		 * Inserts an empty translation at index at and shifts later entries right; for example,
		 * [a,b] with at 1 becomes [a,"",b]. Valid values of at run from 0 to tls.length.
		 */
		public void addLoc(Loc loc, int at) {
			String[] tlsOld = tls;
			tls = new String[tls.length + 1];
			for (int i = 0; i < tls.length; i++) {
				if (i < at) {
					tls[i] = tlsOld[i];
				} else if (i > at) {
					tls[i] = tlsOld[i - 1];
				} else {
					tls[i] = "";
				}
			}
		}

		/**
		 * Drops len entries starting at start; for example, [a,b,c,d] with start 1 and len 2
		 * becomes [a,d].
		 */
		public void removeLoc(int start, int len) {
			String[] tlsOld = tls;
			tls = new String[tls.length - len];
			for (int i = 0; i < tlsOld.length; i++) {
				if (i < start) {
					tls[i] = tlsOld[i];
				} else if (i >= start + len) {
					tls[i - len] = tlsOld[i];
				}
			}
		}

		/**
		 * Shifts the block [start, start+len) one step and moves the displaced neighbour to the
		 * block's other side, matching moveUp and moveDown on locs. Up with start 2 and len 2
		 * turns [a,b,c,d] into [a,c,d,b]; down with start 0 and len 2 turns it into [c,a,b,d]. At
		 * the edges nothing changes.
		 */
		public void move(int start, int len, boolean up) {
			if (up) {
				if (start > 0) {
					String save = tls[start - 1];
					for (int i = 0; i < len; i++) {
						tls[start + i - 1] = tls[start + i];
					}
					tls[start + len - 1] = save;
				}
			} else {
				if (start + len < tls.length) {
					String save = tls[start + len];
					for (int i = 0; i < len; i++) {
						tls[start + len - i] = tls[start + len - 1 - i];
					}
					tls[start] = save;
				}
			}
		}

		public String getName() {
			return name + " (" + abb + ")";
		}

		public void save(DataOutputStream out) throws IOException {
			out.writeUTF(name);
			out.writeUTF(abb);
			out.writeUTF(pathToLTF);
			for (int i = 0; i < tls.length; i++) {
				out.writeUTF(tls[i]);
			}
		}
	}

	private class Loc {
		public String loc;
		public String defval;
		public int number;
		public String desc;

		/**
		 * The number is stored as a short, so readShort yields a value from -32768 to 32767.
		 */
		public Loc(DataInputStream in) throws IOException {
			loc = in.readUTF();
			defval = in.readUTF();
			number = in.readShort();
			desc = in.readUTF();
		}

		/**
		 * With no code given, picks the first unused of _new_loc_0, _new_loc_1, and so on. The
		 * loop below already inserts an empty translation at index at in every language, so the
		 * caller must add this Loc to locs at that same index.
		 */
		public Loc(String loc, String defval, int number, String desc, int at) {
			if (loc == null) {
				String prefix = "_new_loc_";
				int i = 0;
				while (getLoc(prefix + i) != null) {
					i++;
				}
				loc = prefix + i;
			}
			this.loc = loc;
			this.defval = defval;
			this.number = number;
			this.desc = desc;

			for (int i = 0; i < languages.size(); i++) {
				languages.get(i).addLoc(this, at);
			}
		}

		public void save(DataOutputStream out) throws IOException {
			out.writeUTF(loc);
			out.writeUTF(defval);
			// Only the low 16 bits are kept; for example, 70000 is saved and read back as 4464.
			out.writeShort(number);
			out.writeUTF(desc);
		}
	}

	@Override
	public int getColumnCount() {
		// Columns 0 to 3 are code, default, number and description; column 4 + k shows language k.
		return languages.size() + 4;
	}

	@Override
	public int getRowCount() {
		return locs.size();
	}

	@Override
	public String getColumnName(int col) {
		switch (col) {
		case 0:
			return "Loc-Code";
		case 1:
			return "Default";
		case 2:
			return "Number";
		case 3:
			return "Description";
		default:
			return languages.get(col - 4).getName();
		}
	}

	@Override
	public String getValueAt(int row, int col) {
		// Out-of-range cells return null instead of throwing.
		if (row < 0 || row >= locs.size() || col < 0 || col >= 4 + languages.size()) {
			return null;
		}
		Loc l = locs.get(row);
		switch (col) {
		case 0:
			return l.loc;
		case 1:
			return l.defval;
		case 2:
			return l.number + "";
		case 3:
			return l.desc;
		default:
			return languages.get(col - 4).tls[row];
		}
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return true;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		// Values that are not strings are ignored without firing any event.
		if (!(value instanceof String)) {
			return;
		}
		if (row < 0 || row >= locs.size() || col < 0 || col >= 4 + languages.size()) {
			return;
		}
		Loc l = locs.get(row);
		String val = (String) value;
		switch (col) {
		case 0:
			l.loc = val;
			break;
		case 1:
			l.defval = val;
			break;
		case 2:
			l.number = Misc.getAsInt(val, l.number);
			break;
		case 3:
			l.desc = val;
			break;
		default:
			languages.get(col - 4).tls[row] = val;
		}
		fireTableCellUpdated(row, col);
	}

	/**
	 * Commits a cell edit in progress, which writes its value through setValueAt before rows or
	 * columns shift under it.
	 */
	public void stopEdit() {
		TableCellEditor tce = table.getCellEditor();
		if (tce != null) {
			tce.stopCellEditing();
		}
	}

	public void newData() {
		newinit();
		fireTableDataChanged();
		fireTableStructureChanged();
	}

	public void addLoc() {
		stopEdit();
		// Inserts below the selected row; with no selection, getSelectedRow gives -1, so i becomes
		// 0 and the row is appended at the end instead.
		int i = table.getSelectedRow() + 1;
		if (i == 0) {
			i = table.getRowCount();
		}
		// The Loc constructor has already inserted the matching empty translation at i in every
		// language.
		locs.add(i, new Loc(null, "!DUMMY!", 50, "", i));

		fireTableDataChanged();
		table.setRowSelectionInterval(i, i);
	}

	public void removeLoc() {
		stopEdit();

		// The block is taken as start plus the selected count, so the len rows starting at the
		// first selected row are removed.
		int start = table.getSelectedRow();
		int len = table.getSelectedRowCount();

		if (start == -1 || len <= 0) {
			return;
		}
		for (int i = 0; i < len; i++) {
			locs.remove(start);
		}
		for (int i = 0; i < languages.size(); i++) {
			languages.get(i).removeLoc(start, len);
		}

		fireTableDataChanged();
	}

	public void addLang(int at) {
		stopEdit();

		// New languages get a placeholder name and abbreviation and an automatically chosen unused
		// file name.
		languages.add(at, new Language("UnknownLanguage", "xx", null));
		// the main language keeps its language when one is put before it
		if (at <= mainLanguage) {
			mainLanguage++;
		}
		fireTableStructureChanged();
	}

	public void removeLang(int i) {
		stopEdit();

		if (i >= 0 && i < languages.size()) {
			languages.remove(i);
			// the main language keeps its language, or there is none once it is removed
			if (i == mainLanguage) {
				mainLanguage = -1;
			} else if (i < mainLanguage) {
				mainLanguage--;
			}
			fireTableStructureChanged();
		}
	}

	/**
	 * Finds the language by both name and abbreviation, or appends a new one. Each imported code
	 * either matches an existing row or is appended as a new row, and the translation at the same
	 * index in impTls is stored there; a code repeated in the import keeps its last translation.
	 */
	public void insertImported(String name, String abb, String[] impLocs, String[] impTls) {
		stopEdit();
		// Lang or add?
		Language lang = null;
		for (int i = 0; i < languages.size(); i++) {
			Language l = languages.get(i);
			if (l.name.equals(name) && l.abb.equals(abb)) {
				lang = l;
				break;
			}
		}
		if (lang == null) {
			lang = new Language(name, abb, null);
			languages.add(languages.size(), lang);
		}

		for (int i = 0; i < impLocs.length; i++) {
			int j = getLocIndex(impLocs[i]);
			if (j == -1) {
				// new loc
				j = locs.size();
				// Constructing the Loc extends every language's tls, including lang, so
				// lang.tls[j] is in range on the next line.
				Loc loc = new Loc(impLocs[i], "!DUMMY!", 50, "", j);
				locs.add(j, loc);
			}
			lang.tls[j] = impTls[i];
		}

		fireTableDataChanged();
		fireTableStructureChanged();
	}

	public void moveUp() {
		stopEdit();

		int start = table.getSelectedRow();
		int len = table.getSelectedRowCount();

		System.out.println("Moveup: " + start + " - " + len);
		// Needs a row above the block to swap with.
		if (start <= -1 || len <= 0 || start <= 0) {
			return;
		}
		// Moves the row above the block to just after it; with [a,b,c,d], start 2 and len 2,
		// removing index 1 gives [a,c,d], and inserting at 3 gives [a,c,d,b].
		Loc l = locs.remove(start - 1);
		locs.add(start + len - 1, l);
		for (int i = 0; i < languages.size(); i++) {
			languages.get(i).move(start, len, true);
		}

		fireTableDataChanged();
		table.getSelectionModel().setSelectionInterval(start - 1, start + len - 2);
	}

	public void moveDown() {
		stopEdit();

		int start = table.getSelectedRow();
		int len = table.getSelectedRowCount();

		System.out.println("Movedown: " + start + " - " + len);
		// Needs a row below the block to swap with.
		if (start <= -1 || len <= 0 || start + len >= locs.size()) {
			return;
		}
		// Moves the row below the block to its top; with [a,b,c,d], start 0 and len 2, this gives
		// [c,a,b,d].
		Loc l = locs.remove(start + len);
		locs.add(start, l);
		for (int i = 0; i < languages.size(); i++) {
			languages.get(i).move(start, len, false);
		}

		fireTableDataChanged();
		table.getSelectionModel().setSelectionInterval(start + 1, start + len);
	}

	public void swapLangs(int i, int j) {
		stopEdit();

		if (i != j && i >= 0 && i < languages.size() && j >= 0 && j < languages.size()) {
			Collections.swap(languages, i, j);
			// the main language keeps its language
			if (mainLanguage == i) {
				mainLanguage = j;
			} else if (mainLanguage == j) {
				mainLanguage = i;
			}
		}
		// Fires even when the indexes were rejected.
		fireTableStructureChanged();
	}

	public void setSettings(String mainLang, String info, String lmfPath, boolean emptyStringRule, boolean newLineRule) {
		stopEdit();

		// An abbreviation that matches no language leaves mainLanguage unchanged. It stores an
		// index, which addLang, removeLang and swapLangs keep on the same language.
		if (!mainLang.equals("")) {
			for (int i = 0; i < languages.size(); i++) {
				if (mainLang.equals(languages.get(i).abb)) {
					mainLanguage = i;
					break;
				}
			}
		} else {
			mainLanguage = -1;
		}
		this.info = info;
		this.lmfPath = lmfPath;
		this.emptyStringRule = emptyStringRule;
		this.newLineRule = newLineRule;
	}

	public boolean save() {
		return save(saveLocation);
	}

	/**
	 * File layout is: version, info, lmfPath, a flags byte, mainLanguage, the loc count and locs,
	 * then the language count and languages. saveLocation changes only after a complete write; any
	 * exception is printed and false is returned.
	 */
	public boolean save(String file) {
		stopEdit();

		DataOutputStream out = null;
		boolean success = false;

		try {
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			out.writeInt(VERSION);

			out.writeUTF(info);
			out.writeUTF(lmfPath);
			// Packs the two rules in this order; load reads them back as indexes 0 and 1.
			out.writeByte(Misc.buildByte(new boolean[] { emptyStringRule, newLineRule }));

			out.writeInt(mainLanguage);

			int count = locs.size();
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				locs.get(i).save(out);
			}

			count = languages.size();
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				languages.get(i).save(out);
			}

			out.flush();
			success = true;
			saveLocation = file;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				// If opening the file failed, out is still null and the resulting exception is
				// swallowed here.
				out.close();
			} catch (Exception ex1) {
			}
		}
		return success;
	}

	/**
	 * On failure, whatever was read before the error stays in the model and false is returned;
	 * table events fire in both cases.
	 */
	public boolean load(String file) {
		stopEdit();

		newinit();

		DataInputStream in = null;
		boolean success = false;

		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			int version = in.readInt();

			info = in.readUTF();
			lmfPath = in.readUTF();
			boolean[] bools = Misc.readByte(in.readByte());
			emptyStringRule = bools[0];
			newLineRule = bools[1];

			if (version > 1) {
				mainLanguage = in.readInt();
			}

			// Locs must come first because Language(DataInputStream) sizes its tls array from
			// locs.size().
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				locs.add(new Loc(in));
			}

			count = in.readInt();
			for (int i = 0; i < count; i++) {
				languages.add(new Language(in));
			}

			success = true;
			saveLocation = file;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception ex1) {
			}
		}
		fireTableStructureChanged();
		fireTableDataChanged();
		return success;
	}

	public String getInfo() {
		return info;
	}

	public String getLMFPath() {
		return lmfPath;
	}

	public boolean getEmptyStringRule() {
		return emptyStringRule;
	}

	public boolean getNewLineRule() {
		return newLineRule;
	}

	/**
	 * An out-of-range num changes nothing, but the events still fire.
	 */
	public void setLanguage(int num, String name, String abb, String ltf) {
		stopEdit();

		if (num >= 0 && num < languages.size()) {
			Language l = languages.get(num);
			l.name = name;
			l.abb = abb;
			l.pathToLTF = ltf;
		}
		fireTableStructureChanged();
		fireTableDataChanged();
	}

	/**
	 * With newLineRule set, removes every CR and LF; for example, "a\r\nb" becomes "ab".
	 */
	private String checkReplace(String text) {
		return newLineRule ? text.replace("\n", "").replace("\r", "") : text;
	}

	/**
	 * Doubles each quote so the text can sit inside a quoted field; He said "hi" becomes He said
	 * ""hi"".
	 */
	private String replaceQuotes(String text) {
		return text.replace("\"", "\"\"");
	}

	/**
	 * Writes the master file and then one file per language, logging progress and any error to
	 * text; a failure on one file is logged and the remaining files are still attempted. Files go
	 * in the directory of saveLocation, or the working directory if the project was never saved.
	 */
	public void build(GameTextPane text) {
		stopEdit();

		PrintWriter out = null;
		try {
			text.append("Trying to build LMF (" + lmfPath + ")...\n");
			String dir = saveLocation;
			if (dir == null) {
				dir = "";
			} else {
				dir = new File(dir).getParent() + "/";
			}
			File f = new File(dir + lmfPath);
			out = new PrintWriter(f, "UTF-8");
			// A byte order mark is written first.
			out.write('\ufeff');
			out.println("\"Suit Localization Master File\";;;");

			int count = locs.size();
			Language mainLang = null;
			if (mainLanguage >= 0 && mainLanguage < languages.size()) {
				mainLang = languages.get(mainLanguage);
			}
			for (int i = 0; i < count; i++) {
				Loc l = locs.get(i);
				// Each row is the quoted code, the value, the number and the quoted description.
				// The value is the main language's translation when a main language is set,
				// otherwise the default value, which does not pass through checkReplace.
				out.println("\"" + l.loc + "\";\""
						+ (mainLang == null ? replaceQuotes(l.defval) : replaceQuotes(checkReplace(mainLang.tls[i])))
						+ "\";" + l.number + ";\"" + replaceQuotes(l.desc) + "\"");
			}
			out.flush();
			text.append("Done! Saved at:\n");
			text.append(f.getAbsolutePath() + "\n\n");
		} catch (Exception ex) {
			text.append("ERROR: " + ex.toString() + "\n\n");
		} finally {
			try {
				out.close();
			} catch (Exception ex1) {
			}
		}
		int langCount = languages.size();
		for (int j = 0; j < langCount; j++) {
			Language lang = languages.get(j);
			try {
				text.append("Trying to build LTF (" + lang.pathToLTF + ")...\n");
				String dir = saveLocation;
				if (dir == null) {
					dir = "";
				} else {
					dir = new File(dir).getParent() + "/";
				}
				File f = new File(dir + lang.pathToLTF);
				out = new PrintWriter(f, "UTF-8");
				out.write('\ufeff');
				out.println("\"Suit Localization File\";\"" + lang.abb + " UTF8\"");

				int count = locs.size();
				for (int i = 0; i < count; i++) {
					Loc l = locs.get(i);
					// checkReplace runs before the emptiness test, so with newLineRule set, a
					// translation made only of line breaks counts as empty. With emptyStringRule,
					// an empty entry falls back to the main language's text or, if there is none,
					// the default; for example, "" with main "Hallo" is written as "Hallo".
					String temp = replaceQuotes(checkReplace(lang.tls[i]));
					out.println("\"" + l.loc + "\";\"" + (temp.equals("") && emptyStringRule ?
							mainLanguage >= 0 && mainLanguage < languages.size() ?
									replaceQuotes(checkReplace(languages.get(mainLanguage).tls[i])) :
									replaceQuotes(l.defval) :
							temp) + "\"");
				}
				out.flush();
				text.append("Done! Saved at:\n");
				text.append(f.getAbsolutePath() + "\n\n");
			} catch (Exception ex) {
				text.append("ERROR: " + ex.toString() + "\n\n");
			} finally {
				try {
					out.close();
				} catch (Exception ex1) {
				}
			}
		}
	}
}

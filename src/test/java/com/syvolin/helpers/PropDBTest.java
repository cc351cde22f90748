/*
 * Tests PropDB trees in several ways: a text save and load round trip, a packed round trip in
 * memory and through a signed file, loads that must fail, type detection in setValue, and cloning.
 * Most tests build the same tree through tree(). They compare the text that getRoot().save(0)
 * returns before and after each round trip, so any change to that text form breaks several tests
 * at once. Files go below DIR, which is relative to the working folder.
 */
package com.syvolin.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;

import com.syvolin.helpers.PropDB.Node;

public class PropDBTest
{
	// relative to the working folder
	private static final String DIR = "target/propdb-test/";

	/**
	 * Writes the text as ISO-8859-1, one byte per char, so PropDB reads exactly the chosen bytes.
	 * Returns the path for the test to pass on.
	 */
	private String file(String name, String text) throws Exception
	{
		new File(DIR).mkdirs();
		Files.write(new File(DIR + name).toPath(), text.getBytes("ISO-8859-1"));
		return DIR + name;
	}

	// a tree with every value type, a nested block and a node with a value and children
	private PropDB tree()
	{
		// Root children are added in the order zeta to alpha, and a later test expects
		// nodes.get(0) to still be "zeta" after loading. So loading must keep insertion order and
		// not sort by name. The zeta text mixes quotes and backslashes, which the text form must
		// carry through unchanged.
		PropDB db = new PropDB();
		Node root = db.getRoot();
		root.add("zeta", "it's a \\ 'quoted' \\' text");
		root.add("int", 42);
		root.add("long", 1L << 40);
		root.add("float", 1.5f);
		root.add("double", 0.1);
		root.add("bool", true);
		root.add("bin", new byte[] { 1, -2, 3 });
		Node block = root.add("block");
		// add returns the child it creates, so "deeper" hangs below "inner", and "alpha" ends up
		// with both the value "v" and a child.
		block.add("inner", "x").add("deeper", 7);
		block.add("empty");
		root.add("alpha", "v").add("child", "c");
		return db;
	}

	@Test
	public void textRoundTripKeepsTheTree() throws Exception
	{
		PropDB db = tree();
		// The euro sign is above 255, so the text file can't be limited to one byte per char as
		// Misc.stringToBytes is.
		db.getRoot().add("text", "Gr\u00fc\u00dfe \u20ac");
		// On a fresh build folder "sub" does not exist yet, so the assertTrue holds only if save
		// creates missing folders.
		String path = new File(DIR + "sub/tree.txt").getAbsolutePath();
		assertTrue(db.save(path));
		PropDB back = new PropDB(path);
		assertEquals(db.getRoot().save(0), back.getRoot().save(0));
		Node root = back.getRoot();
		assertEquals("Gr\u00fc\u00dfe \u20ac", root.get("text").getAsString());
		assertEquals("it's a \\ 'quoted' \\' text", root.get("zeta").getAsString());
		assertEquals(42, root.get("int").getAsInt());
		assertEquals(1L << 40, root.get("long").getAsLong());
		assertArrayEquals(new byte[] { 1, -2, 3 }, root.get("bin").getAsBin());
		assertEquals("v", root.get("alpha").getAsString());
		assertEquals("c", root.get("alpha").get("child").getAsString());
		assertEquals(7, root.get("block").get("inner").get("deeper").getAsInt());
		// "empty" was added with no value and no children, and it must come back that way.
		assertEquals(0, root.get("block").get("empty").nodes.size());
		assertEquals("zeta", root.nodes.get(0).getName());
	}

	@Test
	public void loadFailsOnAMissingFileOrOneThatIsNoTree() throws Exception
	{
		PropDB db = new PropDB();
		// Four failing inputs: a file that doesn't exist, plain words, a block that is never
		// closed, and a lone closing brace.
		assertFalse(db.load(DIR + "missing"));
		assertFalse(db.load(file("words", "hello world")));
		assertFalse(db.load(file("open", "Root { a = 'x' ")));
		assertFalse(db.load(file("close", "}")));
		// When the loading constructor fails, the root stays null. save() without a path then
		// returns false and leaves the file byte for byte as it was.
		PropDB failed = new PropDB(file("words2", "hello world"));
		assertNull(failed.getRoot());
		assertFalse(failed.save());
		assertEquals("hello world", new String(Files.readAllBytes(new File(DIR + "words2").toPath()), "ISO-8859-1"));
	}

	@Test
	public void onlyTolerantLoadTakesAnotherRootName() throws Exception
	{
		// Plain load rejects a root named "Top". Tolerant load accepts it and keeps "Top" as the
		// root's name.
		String path = file("top", "Top {\n\ta = '1'\n}\n");
		PropDB db = new PropDB();
		assertFalse(db.load(path));
		assertTrue(db.load(path, true));
		assertEquals("Top", db.getRoot().getName());
		assertEquals("1", db.getRoot().get("a").getAsString());
	}

	@Test
	public void packedRoundTripKeepsValuesTypesAndOrder() throws Exception
	{
		PropDB db = tree();
		String text = db.getRoot().save(0);
		PropDB back = new PropDB();
		// pack() with no arguments returns a form that unpack accepts directly.
		assertTrue(back.unpack(db.pack()));
		assertEquals(text, back.getRoot().save(0));
		Node root = back.getRoot();
		// After unpacking, getAsBin gives long, float and double as big endian bytes, the same
		// layout ByteBuffer and Misc's xToBytes writers use.
		assertArrayEquals(ByteBuffer.allocate(8).putLong(1L << 40).array(), root.get("long").getAsBin());
		assertArrayEquals(ByteBuffer.allocate(4).putFloat(1.5f).array(), root.get("float").getAsBin());
		assertArrayEquals(ByteBuffer.allocate(8).putDouble(0.1).array(), root.get("double").getAsBin());
		assertArrayEquals(new byte[] { 1, -2, 3 }, root.get("bin").getAsBin());
		assertTrue(root.get("bool").getAsBoolean());

		String path = new File(DIR + "tree.bin").getAbsolutePath();
		// The file form is tied to its signature. A different signature fails, and so does a two
		// byte file shorter than "PDB1".
		assertTrue(db.pack(path, "PDB1"));
		assertTrue(new File(path).isFile());
		assertTrue(back.unpack(path, "PDB1"));
		assertEquals(text, back.getRoot().save(0));
		assertFalse(back.unpack(path, "XXXX"));
		assertFalse(back.unpack(file("short", "PD"), "PDB1"));
	}

	@Test
	public void setValueDetectsTheTypeAndGettersConvert()
	{
		// With the flag set, the text picks its type. "1" is stored as the single byte 1 and "-42"
		// as a 4 byte int. 3000000000 is above Integer.MAX_VALUE, so it takes 8 bytes. "1.5" fits
		// a float, but 1.0E-50 underflows a float, so it becomes a double. "007" keeps its text
		// bytes, so its leading zeros survive.
		Node n = new Node("n");
		n.setValue("1", true);
		assertArrayEquals(new byte[] { 1 }, n.getAsBin());
		n.setValue("-42", true);
		assertArrayEquals(ByteBuffer.allocate(4).putInt(-42).array(), n.getAsBin());
		n.setValue("3000000000", true);
		assertEquals(3000000000L, n.getAsLong());
		assertEquals(8, n.getAsBin().length);
		n.setValue("1.5", true);
		assertArrayEquals(ByteBuffer.allocate(4).putFloat(1.5f).array(), n.getAsBin());
		n.setValue("1.0E-50", true);
		assertArrayEquals(ByteBuffer.allocate(8).putDouble(1.0E-50).array(), n.getAsBin());
		n.setValue("007", true);
		assertArrayEquals("007".getBytes(), n.getAsBin(false));

		// Without the flag the value stays text and the getters parse it. "twelve" reads as 0, and
		// neither "12" nor int 2 reads as true.
		n.setValue("12");
		assertEquals(12, n.getAsInt());
		assertEquals(12.0, n.getAsDouble(), 0);
		assertFalse(n.getAsBoolean());
		n.setValue("twelve");
		assertEquals(0, n.getAsInt());
		assertEquals(0f, n.getAsFloat(), 0);
		n.setValue(2);
		assertFalse(n.getAsBoolean());
		// Big endian {0,0,1,0} is 1*256 = 256, and as a string it comes back in Base64.
		n.setValue(new byte[] { 0, 0, 1, 0 });
		assertEquals(256, n.getAsInt());
		assertEquals("AAABAA==", n.getAsString());
	}

	@Test
	public void cloneIsIndependentOfItsOriginal()
	{
		// The copy is edited and grown, yet the original's text is unchanged, so the two share no
		// nodes. The copy then keeps 10 root children, which are the nine from tree() plus "new",
		// after the original is cleared.
		PropDB db = tree();
		String text = db.getRoot().save(0);
		PropDB copy = db.clone();
		copy.getRoot().get("block").get("inner").setValue("changed");
		copy.getRoot().add("new", 1);
		assertEquals(text, db.getRoot().save(0));
		assertEquals("changed", copy.getRoot().get("block").get("inner").getAsString());
		db.clear();
		assertEquals(0, db.getRoot().nodes.size());
		assertEquals(10, copy.getRoot().nodes.size());
	}
}

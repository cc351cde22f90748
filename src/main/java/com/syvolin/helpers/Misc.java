package com.syvolin.helpers;

import java.awt.Component;
import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.UIManager;

/**
 * Static helpers for files, streams, bytes, bits, numbers and the UI. Numbers are stored big endian and strings with one byte per char.
 */
public class Misc
{
	private static final Random random = new Random();
	
	//------------------------------------------
	// files and streams
	/**
	 * Opens a file for reading.
	 * @param filename Filename or path. A leading '/' is left out unless the path is absolute as it stands, as PropDB.save does.
	 * @return Returns a buffered stream of the file, or null if it can't be found.
	 */
	public static InputStream getFileAsInputStream(String filename)
	{
		File file = new File(filename);
		if (filename.startsWith("/") && !file.isAbsolute())
		{
			file = new File(filename.substring(1));
		}
		try
		{
			return new BufferedInputStream(new FileInputStream(file));
		}
		catch (IOException e)
		{
			return null;
		}
	}
	
	/**
	 * Creates a folder with all its parents. A null or empty path does nothing.
	 * @param path Folder to create.
	 */
	public static void createDirs(String path)
	{
		if (path != null && !path.equals(""))
		{
			new File(path).mkdirs();
		}
	}
	
	/**
	 * Reads exactly len bytes, one char per byte.
	 * @return Returns the read String.
	 */
	public static String getString(InputStream in, int len) throws IOException
	{
		byte[] data = new byte[len];
		new DataInputStream(in).readFully(data);
		return new String(data, StandardCharsets.ISO_8859_1);
	}
	
	// The stream readers below read the byte order of the xToBytes writers; the end of the stream throws.
	public static int getInt(InputStream in) throws IOException
	{
		return new DataInputStream(in).readInt();
	}
	
	public static long getLong(InputStream in) throws IOException
	{
		return new DataInputStream(in).readLong();
	}
	
	public static float getFloat(InputStream in) throws IOException
	{
		return new DataInputStream(in).readFloat();
	}
	
	public static double getDouble(InputStream in) throws IOException
	{
		return new DataInputStream(in).readDouble();
	}
	
	//------------------------------------------
	// bytes
	public static byte[] intToBytes(int val)
	{
		return ByteBuffer.allocate(4).putInt(val).array();
	}
	
	public static byte[] longToBytes(long val)
	{
		return ByteBuffer.allocate(8).putLong(val).array();
	}
	
	public static byte[] floatToBytes(float val)
	{
		return ByteBuffer.allocate(4).putFloat(val).array();
	}
	
	public static byte[] doubleToBytes(double val)
	{
		return ByteBuffer.allocate(8).putDouble(val).array();
	}
	
	public static int extractInt(byte[] data, int offset)
	{
		return ByteBuffer.wrap(data, offset, 4).getInt();
	}
	
	public static long extractLong(byte[] data, int offset)
	{
		return ByteBuffer.wrap(data, offset, 8).getLong();
	}
	
	public static float extractFloat(byte[] data, int offset)
	{
		return ByteBuffer.wrap(data, offset, 4).getFloat();
	}
	
	public static double extractDouble(byte[] data, int offset)
	{
		return ByteBuffer.wrap(data, offset, 8).getDouble();
	}
	
	/**
	 * Converts a String with one byte per char, so the byte count equals the char count. Chars above 255 become '?'.
	 */
	public static byte[] stringToBytes(String str)
	{
		return str.getBytes(StandardCharsets.ISO_8859_1);
	}
	
	/**
	 * Converts the first len chars of a String, one byte per char.
	 */
	public static byte[] stringToBytes(String str, int len)
	{
		return stringToBytes(str.substring(0, len));
	}
	
	public static byte[] mergeBytes(byte... bytes)
	{
		return bytes;
	}
	
	public static byte intToByte(int val)
	{
		return (byte)val;
	}
	
	/**
	 * @return Returns the byte as an unsigned number (0 to 255).
	 */
	public static int byteToInt(byte val)
	{
		return val & 0xFF;
	}
	
	public static String base64encode(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}
	
	public static byte[] base64decode(String data)
	{
		return Base64.getDecoder().decode(data);
	}
	
	//------------------------------------------
	// bits
	/**
	 * Packs up to 8 flags into a byte: flag i becomes bit i (2^i).
	 */
	public static byte buildByte(boolean... bits)
	{
		int val = 0;
		for (int i = 0; i < bits.length && i < 8; i++)
		{
			if (bits[i]) val |= 1 << i;
		}
		return (byte)val;
	}
	
	/**
	 * Unpacks a byte into 8 flags, the inverse of {@link com.syvolin.helpers.Misc#buildByte buildByte}.
	 */
	public static boolean[] readByte(byte val)
	{
		boolean[] bits = new boolean[8];
		for (int i = 0; i < 8; i++)
		{
			bits[i] = (val & (1 << i)) != 0;
		}
		return bits;
	}
	
	public static boolean[] initBoolArray(int size, boolean value)
	{
		boolean[] bits = new boolean[size];
		for (int i = 0; i < size; i++)
		{
			bits[i] = value;
		}
		return bits;
	}
	
	/**
	 * Writes the lowest len bits of value into bits[start] to bits[start+len-1], the highest of them first.
	 */
	public static void writeBitnumber(int value, boolean[] bits, int start, int len)
	{
		for (int i = 0; i < len; i++)
		{
			bits[start + i] = (value & (1 << (len - 1 - i))) != 0;
		}
	}
	
	/**
	 * Reads back a number written by {@link com.syvolin.helpers.Misc#writeBitnumber writeBitnumber}.
	 */
	public static int getBitnumber(boolean[] bits, int start, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
		{
			value = (value << 1) | (bits[start + i] ? 1 : 0);
		}
		return value;
	}
	
	//------------------------------------------
	// text and numbers
	/**
	 * @return Returns the text as a number, or fallback if it is no such number.
	 */
	public static int getAsInt(String text, int fallback)
	{
		try
		{
			return Integer.parseInt(text);
		}
		catch (Exception e)
		{
			return fallback;
		}
	}
	
	public static int getAsInt(String text)
	{
		return getAsInt(text, 0);
	}
	
	public static long getAsLong(String text, long fallback)
	{
		try
		{
			return Long.parseLong(text);
		}
		catch (Exception e)
		{
			return fallback;
		}
	}
	
	public static long getAsLong(String text)
	{
		return getAsLong(text, 0L);
	}
	
	public static float getAsFloat(String text, float fallback)
	{
		try
		{
			return Float.parseFloat(text);
		}
		catch (Exception e)
		{
			return fallback;
		}
	}
	
	public static float getAsFloat(String text)
	{
		return getAsFloat(text, 0.0F);
	}
	
	public static double getAsDouble(String text, double fallback)
	{
		try
		{
			return Double.parseDouble(text);
		}
		catch (Exception e)
		{
			return fallback;
		}
	}
	
	public static double getAsDouble(String text)
	{
		return getAsDouble(text, 0.0);
	}
	
	public static boolean charIsDigit(char c)
	{
		return c >= '0' && c <= '9';
	}
	
	/**
	 * @return Returns a random number from 0 to max-1.
	 */
	public static int getRandomInt(int max)
	{
		return random.nextInt(max);
	}
	
	//------------------------------------------
	// UI
	/**
	 * Loads an image from the classpath, e.g. "/res/icon.png".
	 * @return Returns the image, or null if it can't be loaded.
	 */
	public static Image loadImage(String path)
	{
		try
		{
			return ImageIO.read(Misc.class.getResource(path));
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Sets the system look and feel. On failure the default stays.
	 */
	public static void setLF()
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Gives a component the font and colours of the dialog it is placed on.
	 */
	public static void doDefaults(Component component, Component parent)
	{
		component.setFont(parent.getFont());
		component.setForeground(parent.getForeground());
		component.setBackground(parent.getBackground());
	}
}

package com.syvolin.helpers;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tree based storage. Each node holds a typed value (String, int, long, float, double, boolean or binary data). Basic storage/load methods are included.
 */
public class PropDB implements Cloneable
{
	//priv
	private Node root;
	private String path;
	private boolean echo = false;
	
	/**
	 * Creates an empty instance. Use {@link com.syvolin.helpers.PropDB#load load(Filename)} to set a file to use.
	 * @see com.syvolin.helpers.PropDB#load(String) Load data
	 */
	public PropDB()
	{
		root = new Node("Root");
		path = "";
	}
	
	/**
	 * Creates a new instance and {@link com.syvolin.helpers.PropDB#load load(filename)} the given file into memory.
	 * @param filename Filename or path to be used. If none can be found, nothing is loaded. Check with {@link com.syvolin.helpers.PropDB#listFromRoot listFromRoot()}.
	 * @see com.syvolin.helpers.PropDB#load(String) Load data
	 */
	public PropDB(String filename)
	{
		// root is not created here, so after a failed load getRoot returns null.
		load(filename);
	}
	
	/**
	 * Echo the load process?
	 * @param newval true=show some info, false(default)=echo nothing
	 */
	public void setEcho(boolean newval)
	{
		echo = newval;
	}
	
	/**
	 * Clones this instance, including the file path it is working with.
	 */
	@Override
	public PropDB clone()
	{
		PropDB clone = new PropDB();
		clone.setEcho(echo);
		// The path is copied, so save() on the clone writes to the same file as the original.
		clone.path = path+"";
		
		if (root == null)
		{
			clone.root = null;
		}
		else
		{
			clone.root = root.clone();
		}
		return clone;
	}
	
	/**
	 * Loads data from 'filename' into PropDB tree data storage.
	 * @param filename Filename or path to be used. If none can be found, nothing is loaded. Check with {@link com.syvolin.helpers.PropDB#listFromRoot listFromRoot()}.
	 * @return returns true if the database was loaded successfully or false if an error occured while loading.
	 */
	public boolean load(String filename)
	{
		return load(filename, false);
	}
	
	/**
	 * Loads data from 'filename' into PropDB tree data storage.
	 * @param filename Filename or path to be used. If none can be found, nothing is loaded. Check with {@link com.syvolin.helpers.PropDB#listFromRoot listFromRoot()}.
	 * @param tolerant Accept the closed top level node as root even if it is not named "Root".
	 * @return returns true if the database was loaded successfully or false if an error occured while loading.
	 */
	public boolean load(String filename, boolean tolerant)
	{
		path = filename;
		InputStream source = Misc.getFileAsInputStream(filename);
		
		// file not found -> cancel
		if (source == null)
		{
			if (echo) System.out.println("PropDB error: '"+filename+"' could not be loaded!");
			return false;
		}
		
		if (echo) System.out.println("PropDB: Parsing file as PropDB '"+filename+"'...");
		// read chars in UTF-8, the encoding save writes
		Reader reader = new InputStreamReader(source, StandardCharsets.UTF_8);
		// Cleared before parsing, so a failed load leaves the instance with no root. listFromRoot
		// then prints nothing, save returns false and clone copies the null root.
		root = null;
		
		// init parsing
		Mode mode = Mode.FIND_NODE_OR_OPEN_OR_CLOSE; // start updating mode
		Node node = null;
		StringBuilder buffer = new StringBuilder();
		
		// create helper variables
		boolean lastWasSlash = false;
		// canOpen is set only after a closing value quote. It means the node that just got its
		// value is still current and may open a block with '{'. Any other follow-up must first
		// step back to its parent.
		boolean canOpen = false;
		
		// loop through parsing modes and parse input file
		try
		{
			// manual looping -> allow reading char per char from stream directly; exceptions are used to exit the loop
			while(true)
			{
				// read one char from source
				int read = reader.read();
				
				// end of stream reached -> exit loop
				if (read == -1)
				{
					// End of input is signalled by throwing. The catch block decides success only
					// from the parser state, not from the exception.
					throw new Exception("source empty");
				}
				
				// convert read value to char
				char c = (char)read;
				
				// inspect char
				switch (mode)
				{
					case FIND_NODE_OR_OPEN_OR_CLOSE: // find node or node options or node closing
					{
						// new node name part found
						if (isValidNameChar(c))
						{
							// traverse way back
							if (canOpen)
							{
								canOpen = false;
								
								// traverse one node back
								node = node.getParentNode();
							}
							
							// append char to node name and proceed
							buffer.append(c);
							mode = Mode.FIND_OPEN_OR_EQUALS_OR_CLOSE;
						}
						
						// open_node found (= ignore)
						else if (c == '{')
						{
							if (canOpen)
							{
								canOpen = false;
								
								// switch to node-name reading mode
								mode = Mode.FIND_NODE_OR_OPEN_OR_CLOSE;
							}
						}
						
						// the current/last node should be closed now
						else if (c == '}')
						{
							// A '}' straight after a value first leaves the valued node, and then
							// closes its parent below.
							if (canOpen)
							{
								canOpen = false;
								
								// traverse one node back
								node = node.getParentNode();
							}
							
							// trying to close the (non-existing) root node
							if (node == null)
							{
								// throws to catch block -> trigger return false
								throw new Exception("closing node although node == null");
							}
							
							// traverse one node further
							Node temp = node;
							node = node.getParentNode();
							
							// switch back to node reading mode
							mode = Mode.FIND_NODE_OR_OPEN_OR_CLOSE;
							
							// the root node has been closed
							if (node == null)
							{
								// tolerant mode -> set received data as root node, though it is not named "Root"
								if (temp.getName().equals("Root") || tolerant)
								{
									root = temp;
								}
								
								// root closed -> the end of the tree has been reached
								throw new Exception("root closed. must be end now >:C");
							}
						}
						
						break;
					}
					
					case FIND_OPEN_OR_EQUALS_OR_CLOSE: // find node name or node name part
					{
						// valid name char found
						if (isValidNameChar(c))
						{
							// traverse down one node
							if (buffer.length() == 0)
							{
								if (echo) System.out.println("Back from "+node.nodeName+"...");
								
								node = node.getParentNode();
							}
							
							// append char to node name and proceed
							buffer.append(c);
						}
						
						// char is no valid name char -> node name complete, now
						else
						{
							// add found node name to node
							if (buffer.length() > 0)
							{
								// The first name in the file becomes the top level node. It has no
								// parent, so closing it ends parsing.
								if (node == null)
								{
                                    if (echo) System.out.println("add2null "+buffer.toString()+"...");
                                    
									node = new Node(buffer.toString());
								}
								else
								{
                                    if (echo) System.out.println("add2"+node.nodeName+" "+buffer.toString()+"...");
                                    
									node = node.add(buffer.toString());
								}
								
								// reset name buffer
								buffer.setLength(0);
							}
							
							// equals sign found
							if (c == '=')
							{
								mode = Mode.FIND_QUOTES_OPEN; // switch mode to value reading
							}
							
							// open_node found
							else if (c == '{')
							{
								mode = Mode.FIND_NODE_OR_OPEN_OR_CLOSE; // switch mode to name reading
							}
							
							// node should be closed now
							else if (c == '}')
							{
								// trying to close the (non-existing) root node
								node = node.getParentNode();
								if (node == null)
								{
									// throws to catch block -> trigger return false
									throw new Exception("closing node although node == null");
								}
								
								// traverse one node further
								Node temp = node;
								node = node.getParentNode();
								
								// switch back to parent node mode
								mode = Mode.FIND_NODE_OR_OPEN_OR_CLOSE;
								
								// the root node has been closed
								if (node == null)
								{
									// tolerant mode -> set received data as root node, though it is not named "Root"
									if (temp.getName().equals("Root") || tolerant)
									{
										root = temp;
									}
									
									// root closed -> the end of the tree has been reached
									throw new Exception("root closed. must be end now >:C");
								}
							}
						}
						break;
					}
					
					case FIND_QUOTES_OPEN: // find opening quotes after node name equal sign
					{
						// open_quote found
						if (c == '\'')
						{
							// switch to value reading mode
							mode = Mode.FIND_QUOTES_CLOSE;
						}
						break;
					}
					
					case FIND_QUOTES_CLOSE: // find closing quotes of node value
					{
						// escape char = backslash found -> depending on previous char decide to escape or unescape
						if (c == '\\')
						{
							// previous char = backslash -> unescape and continue
							if (lastWasSlash)
							{
								lastWasSlash = false;
								buffer.append('\\');
							}

							// previous char != backslash -> do nothing, just memorize
							else lastWasSlash = true;
						}
						
						// closing quote found
						else if (c == '\'')
						{
							// previous char = backslash -> verbatim '
							if (lastWasSlash)
							{
								lastWasSlash = false;
								buffer.append('\'');
							}
							
							// previous char != backslash -> close quotes -> finish node value
							else
							{
								// add node's value to tree
								node.setValue(buffer.toString());
								
								// reset value buffer
								buffer.setLength(0);
								
								// switch back to node name reading
								mode = Mode.FIND_NODE_OR_OPEN_OR_CLOSE;
								
								// allow next char to close mode (check)
								canOpen = true;
							}
						}
						
						// normal char found -> add it to the buffer
						else
						{
							buffer.append(c);
							lastWasSlash = false;
						}
						break;
					}
					
					default:
					{
						break; // basically cannot happen
					}
				}
			}
		}
		
		// catch any parsing errors and the end of parsing
		catch (Exception e)
		{
			if (echo) e.printStackTrace();
			
			// close source stream
			try
			{
				source.close();
			}
			catch (Exception ex){} // ignore closing errors
			
			// whole tree closed and root set -> return success (true)
			if (node == null && root != null)
			{
				return true;
			}
			// otherwise -> return error (false)
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * Removes any data or stored values from the tree memory.
	 */
	public void clear()
	{
		root = new Node("Root");
	}
	
	/**
	 * Lists all entries in the currently loaded tree.
	 */
	public void listFromRoot()
	{
		if (root != null)
		{
			root.listTree("");
		}
		else if (echo) System.out.println("PropDB error: PropDB not loaded! -> No listing available");
	}
	
	/**
	 * Returns the root node for direct integration into projects.
	 * @return Tree root node.
	 */
	public Node getRoot()
	{
		return root;
	}

	/**
	 * Saves the in-memory tree back to '{@link com.syvolin.helpers.PropDB#path PropDB.path}' at 'text' storage option.
	 * @return returns true if the tree was saved or false if there is no tree (failed load) or an error occured while saving.
	 */
	public boolean save()
	{
		return save(path);
	}

	/**
	 * Saves the in-memory tree back to 'path' at 'text' storage option, in UTF-8.
	 * @param path New path
	 * @return returns true if the tree was saved or false if there is no tree (failed load) or an error occured while saving.
	 */
	public boolean save(String path)
	{
		// remove slash at start, unless the path is absolute as it stands (as on Unix)
		if (path.length() > 0 && path.substring(0, 1).equals("/") && !new File(path).isAbsolute())
		{
			path = path.substring(1);
		}
		
		// a failed load leaves no root -> nothing to save, and the file stays as it is
		if (root == null)
		{
			if (echo) System.out.println("PropDB error: PropDB not loaded! -> Can't save '"+path+"'");
			return false;
		}
		
		// save tree
		try
		{
			File file = new File(path);
			Misc.createDirs(file.getParent());
			Writer fw = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
			BufferedWriter bw = new BufferedWriter(fw);
			try
			{
				bw.write(root.save(0));
			}
			finally
			{
				// Closing the BufferedWriter flushes and closes fw as well, also after a failed
				// write. The second close has no further effect.
				bw.close();
				fw.close();
			}
			
			if (echo) System.out.println("PropDB: '"+path+"' saved!");
			return true;
		}
		catch (IOException e)
		{
			if (echo)
			{
				System.out.println("PropDB error: Can't save '"+path+"'");
				e.printStackTrace();
			}
			return false;
		}
	}
	
	/**
	 * @see com.syvolin.helpers.PropDB.Node#pack(OutputStream) Method packs the Instance!
	 * @return Returns the packed bytes.
	 */
	public byte[] pack()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try
		{
			packStream(out);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return out.toByteArray();
	}
	
	/**
	 * @see com.syvolin.helpers.PropDB.Node#pack(OutputStream) Method packs the Instance!
	 * @param out Writes the bytes to an OutputStream.
	 */
	public void packStream(OutputStream out) throws Exception
	{
		if (root != null)
		{
			root.pack(out);
		}
		else
		{
			// An empty tree still packs as a single null-typed "Root" node with 0 children, so
			// unpack always finds a valid tree.
			new Node("Root").pack(out);
		}
	}
	
	/**
	 * @see com.syvolin.helpers.PropDB.Node#pack(OutputStream) Method packs the Instance!
	 * @param path Filename to save to.
	 */
	public boolean pack(String path)
	{
		return pack(path, "");
	}
	
	/**
	 * @see com.syvolin.helpers.PropDB.Node#pack(OutputStream) Method packs the Instance!
	 * @param path Filename to save to.
	 * @param sig Signature (e.g. file extension).
	 */
	public boolean pack(String path, String sig)
	{
		// remove slash at start, unless the path is absolute as it stands (as on Unix)
		if (path.length() > 0 && path.substring(0, 1).equals("/") && !new File(path).isAbsolute())
		{
			path = path.substring(1);
		}
		
		// save stream
		try
		{
			File file = new File(path);
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				// The signature bytes come before the tree. unpack(path, sig) reads sig.length() chars
				// back and compares them.
				out.write(Misc.stringToBytes(sig));
				packStream(out);
			}
			finally
			{
				// closed after a failed write as well
				out.close();
			}
			
			if (echo) System.out.println("PropDB packed: '"+path+"' saved!");
			return true;
		}
		catch (Exception e)
		{
			if (echo) System.out.println("PropDB error: Can't save packed to '"+path+"'");
			return false;
		}
	}
	
	/**
	 * @see com.syvolin.helpers.PropDB.Node#unpack(InputStream) Method unpacks the Instance!
	 * @param data Bytes to load from.
	 */
	public boolean unpack(byte[] data)
	{
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		
		try
		{
			unpackStream(in);
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @see com.syvolin.helpers.PropDB.Node#unpack(InputStream) Method unpacks the Instance!
	 * @param in Loads from an InputStream.
	 */
	public void unpackStream(InputStream in) throws Exception
	{
		if (root == null)
		{
			// The root made here is replaced at once by the unpacked one. If unpack throws, the
			// previous root stays unchanged.
			clear();
		}
		
		root = Node.unpack(in);
	}
	
	/**
	 * @see com.syvolin.helpers.PropDB.Node#unpack(InputStream) Method unpacks the Instance!
	 * @param name Filename to open from.
	 */
	public boolean unpack(String name)
	{
		return unpack(name, "");
	}
	
	/**
	 * @see com.syvolin.helpers.PropDB.Node#unpack(InputStream) Method unpacks the Instance!
	 * @param path Filename to open from.
	 * @param sig Signature (e.g. file extension) to verify.
	 */
	public boolean unpack(String path, String sig)
	{
		// Opened the way load opens a file, so a leading '/' that pack left out is left out here too.
		InputStream in = Misc.getFileAsInputStream(path);
		try
		{
			// An empty sig reads nothing, so files without a signature load as well.
			String read = Misc.getString(in, sig.length());
			if (!read.equals(sig))
			{
				throw new Exception("Wrong sig! Should be: "+sig+" Is: "+read);
			}
			
			unpackStream(in);
			
			in.close();
			
			if (echo) System.out.println("PropDB unpacked: '"+path+"' loaded!");
			return true;
		}
		catch (Exception ex)
		{
			// close source stream (null if the file was not found)
			try
			{
				in.close();
			}
			catch (Exception e){} // ignore closing errors
			
			if (echo) System.out.println("PropDB error: Can't load packed from '"+path+"'");
			return false;
		}
	}
	
	// checks the chars for the node names
	public static boolean isValidNameChar(char c)
	{
		// allowed: upper and lower case letters, digits, '_' and '-'
		if (Character.isUpperCase(c) || Character.isLowerCase(c) || Misc.charIsDigit(c) || c == '_' || c == '-') return true;
		return false;
	}
	
	//------------------------------------------------------------------------------
	// modes for the parser state machine
	private enum Mode
	{
		FIND_NODE_OR_OPEN_OR_CLOSE,
		FIND_OPEN_OR_EQUALS_OR_CLOSE,
		FIND_QUOTES_OPEN,
		FIND_QUOTES_CLOSE
	}
	
	/**
	 * Class used for tree node setup.
	 */
	public static class Node implements Cloneable
	{
		// attributes
		private Type type = Type.T_NULL;
		private Node parent;
		private String nodeName;
		private int valInt;
		private long valLong;
		private float valFloat;
		private double valDouble;
		private String valStr;
		private boolean valBool;
		private byte[] valBin;
		public List<Node> nodes = new ArrayList<Node>();
		
		//------------------------------------------
		// node data types enumeration
		private enum Type
		{
			T_NULL, T_INT, T_LONG, T_FLOAT, T_DOUBLE, T_STR, T_BOOL, T_BIN;
			
			public int intNr()
			{
				switch (this)
				{
					case T_NULL:   return 0;
					case T_INT:    return 1;
					case T_LONG:   return 2;
					case T_FLOAT:  return 3;
					case T_DOUBLE: return 4;
					case T_STR:    return 5;
					case T_BOOL:   return 6;
					case T_BIN:    return 7;
				}
				return 0;
			}
			
			public static Type byIntNr(int nr)
			{
				switch (nr)
				{
					case 0: return T_NULL;
					case 1: return T_INT;
					case 2: return T_LONG;
					case 3: return T_FLOAT;
					case 4: return T_DOUBLE;
					case 5: return T_STR;
					case 6: return T_BOOL;
					case 7: return T_BIN;
				}
				return T_NULL;
			}

		}
		
		//------------------------------------------
		// Creates a new node for the tree structure using the name given.<br>A node may store any std. data type (String, int, long, float, double, boolean and binary data) internally.
		public Node(String name)
		{
			if (name == null || name.equals(""))
			{
				// while generated name is not unique, reroll through random numbers until unique
				do
				{
					// Names with no name are given a random suffix. The uniqueness check uses get
					// on this new node's own child list, which is still empty here, so the loop
					// runs once.
					name = "Unnamed_Node_"+Misc.getRandomInt(Integer.MAX_VALUE);
				}
				while (get(name) != null);
			}
			nodeName = name;
			valBin = new byte[]{};
		}
		
		//------------------------------------------
		@Override
		public Node clone()
		{
			// nodeName+"" turns a null name into "null", but the constructor has already replaced
			// null names, so this is a plain copy of the name.
			Node clone = new Node(nodeName+"");
			clone.type = type;
			clone.valInt = valInt;
			clone.valLong = valLong;
			clone.valFloat = valFloat;
			clone.valDouble = valDouble;
			// For a node whose string was never set, valStr+"" gives the text "null" in the clone.
			clone.valStr = valStr+"";
			clone.valBool = valBool;
			// Needs valBin to be non-null. The constructor sets it to an empty array, but
			// setValue(byte[]) can store null.
			clone.valBin = Arrays.copyOf(valBin, valBin.length);
			
			int count = nodes.size();
			for (int i = 0; i < count; i++)
			{
				// add assigns each cloned child's parent to the clone. The clone itself keeps a
				// null parent.
				clone.add(nodes.get(i).clone());
			}
			
			return clone;
		}
		
		//------------------------------------------
		// convenience wrappers
		/**
		 * @return Returns the node's name.
		 */
		public String getName()
		{
			return nodeName;
		}
		
		/**
		 * @return Returns the node's value as a String.
		 */
		public String getAsString()
		{
			switch (type)
			{
				case T_INT:    return valInt+"";
				case T_LONG:   return valLong+"";
				case T_FLOAT:  return valFloat+"";
				case T_DOUBLE: return valDouble+"";
				case T_STR:    return valStr+"";
				case T_BOOL:   return (valBool)?"1":"0";
				case T_BIN:    return Misc.base64encode(valBin);
				default:
				{
					return "";
				}
			}
		}
		
		/**
		 * @return Returns the node's value as a boolean.
		 */
		public boolean getAsBoolean()
		{
			switch (type)
			{
				// Numeric types count as true only when exactly 1, so 2 or -1 read as false.
				case T_INT:    return (valInt == 1)?true:false;
				case T_LONG:   return (valLong == 1)?true:false;
				case T_FLOAT:  return (valFloat == 1)?true:false;
				case T_DOUBLE: return (valDouble == 1)?true:false;
				case T_STR:    return valStr.equals("1");
				case T_BOOL:   return valBool;
				// Binary data is true when its first byte is non-zero. The rest is ignored.
				case T_BIN:    return (valBin != null && valBin.length > 0 && valBin[0] != 0)?true:false;
				default:
				{
					return false;
				}
			}
		}
		
		/**
		 * @return Returns the node's value as an integer number.
		 */
        public int getAsInt()
        {
        	switch (type)
    	    {
            	case T_INT:    return valInt;
            	case T_LONG:   return (int)valLong;
            	case T_FLOAT:  return (int)valFloat;
            	case T_DOUBLE: return (int)valDouble;
            	case T_STR:    return Misc.getAsInt(valStr, 0);
            	case T_BOOL:   return (valBool)?1:0;
            	case T_BIN:    return Misc.extractInt(valBin, 0);
                default:
                {
                	return 0;
                }
            }
        }
        
		/**
		 * @return Returns the node's value as a long number.
		 */
        public long getAsLong()
        {
        	switch (type)
    	    {
            	case T_INT:    return valInt;
            	case T_LONG:   return valLong;
            	case T_FLOAT:  return (long)valFloat;
            	case T_DOUBLE: return (long)valDouble;
            	case T_STR:    return Misc.getAsLong(valStr, 0L);
            	case T_BOOL:   return (valBool)?1:0;
            	case T_BIN:    return Misc.extractLong(valBin, 0);
                default:
                {
                	return 0;
                }
            }
        }
        
		/**
		 * @return Returns the node's value as a floating point number.
		 */
        public float getAsFloat()
        {
        	switch (type)
    	    {
            	case T_INT:    return valInt;
            	case T_LONG:   return valLong;
            	case T_FLOAT:  return valFloat;
            	case T_DOUBLE: return (float)valDouble;
            	case T_STR:    return Misc.getAsFloat(valStr, 0.0F);
            	case T_BOOL:   return (valBool)?1:0;
            	case T_BIN:    return Misc.extractFloat(valBin, 0);
                default:
                {
                	return 0;
                }
            }
        }
        
		/**
		 * @return Returns the node's value as a double precision number.
		 */
        public double getAsDouble()
        {
        	switch (type)
    	    {
            	case T_INT:    return valInt;
            	case T_LONG:   return valLong;
            	case T_FLOAT:  return valFloat;
            	case T_DOUBLE: return valDouble;
            	case T_STR:    return Misc.getAsDouble(valStr, 0.0);
            	case T_BOOL:   return (valBool)?1:0;
            	case T_BIN:    return Misc.extractDouble(valBin, 0);
                default:
                {
                	return 0;
                }
            }
        }
        
		/**
		 * @return Returns the node's value as a byte array.
		 */
        public byte[] getAsBin()
        {
        	return getAsBin(true);
        }
        
		/**
		 * @param base64 Does the {@link com.syvolin.helpers.PropDB.Node PropDB.Node}S value contain base64 encoded binary data?
		 * @return Returns the node's value as a byte array.
		 */
        public byte[] getAsBin(boolean base64)
        {
        	switch (type)
    	    {
            	case T_INT:    return Misc.intToBytes(valInt);
            	case T_LONG:   return Misc.longToBytes(valLong);
            	case T_FLOAT:  return Misc.floatToBytes(valFloat);
            	case T_DOUBLE: return Misc.doubleToBytes(valDouble);
            	// getAsBin() with no argument treats a string value as base64, which matches
            	// getAsString encoding T_BIN as base64 for text files.
            	case T_STR:    return (base64)?Misc.base64decode(valStr):Misc.stringToBytes(valStr);
            	case T_BOOL:   return Misc.mergeBytes(Misc.buildByte(valBool));
            	case T_BIN:    return valBin;
                default:
                {
                	return new byte[]{};
                }
            }
        }
		
		/**
		 * Recursively lists all nodes and subnodes found in the parent.
		 * @param parent Path of the parent node (will be displayed in front of all subnodes).
		 */
		public void listTree(String parent)
		{
			int count = nodes.size();
			String name = parent + ((parent.equals(""))?"":".") + getName();
			System.out.println(name+" = '"+getAsString()+"'");
			
			for (int i = 0; i < count; i++)
			{
				nodes.get(i).listTree(name);
			}
		}
		
		/**
		 * Returns a child node, identified by it's unique name.
		 * @param nodename Name of the node to be found.
		 * @return Returns node when found or 'null' otherwise.
		 */
		public Node get(String nodename)
		{
			int count = nodes.size();
			for (int i = 0; i < count; i++)
			{
				if (nodes.get(i).getName().equals(nodename))
				{
					return nodes.get(i);
				}
			}
			return null;
		}
		
		/**
		 * Tries to find a child node identified by it's name. If none found, a new node with the given value will be added to this instance.
		 * @param nodename Name of the child node.
		 * @param value Value for a newly created node.
		 * @return Returns a reference to the existing or newly created node.
		 */
		public Node get(String nodename, String value)
		{
			Node node = get(nodename);
			if (node == null)
			{
				Node newnode = new Node(nodename);
				newnode.setValue(value);
				return add(newnode);
			}
			else
			{
				return node;
			}
		}
		
		/**
		 * Tries to find a child node identified by it's name. If none found, a new node with the given value will be added to this instance.
		 * @param nodename Name of the child node.
		 * @param value Value for a newly created node.
		 * @return Returns a reference to the existing or newly created node.
		 */
		public Node get(String nodename, boolean value)
		{
			Node node = get(nodename);
			if (node == null)
			{
				Node newnode = new Node(nodename);
				newnode.setValue(value);
				return add(newnode);
			}
			else
			{
				return node;
			}
		}
		
		/**
		 * Tries to find a child node identified by it's name. If none found, a new node with the given value will be added to this instance.
		 * @param nodename Name of the child node.
		 * @param value Value for a newly created node.
		 * @return Returns a reference to the existing or newly created node.
		 */
		public Node get(String nodename, int value)
		{
			Node node = get(nodename);
			if (node == null)
			{
				Node newnode = new Node(nodename);
				newnode.setValue(value);
				return add(newnode);
			}
			else
			{
				return node;
			}
		}
		
		/**
		 * Tries to find a child node identified by it's name. If none found, a new node with the given value will be added to this instance.
		 * @param nodename Name of the child node.
		 * @param value Value for a newly created node.
		 * @return Returns a reference to the existing or newly created node.
		 */
		public Node get(String nodename, long value)
		{
			Node node = get(nodename);
			if (node == null)
			{
				Node newnode = new Node(nodename);
				newnode.setValue(value);
				return add(newnode);
			}
			else
			{
				return node;
			}
		}
		
		/**
		 * Tries to find a child node identified by it's name. If none found, a new node with the given value will be added to this instance.
		 * @param nodename Name of the child node.
		 * @param value Value for a newly created node.
		 * @return Returns a reference to the existing or newly created node.
		 */
		public Node get(String nodename, float value)
		{
			Node node = get(nodename);
			if (node == null)
			{
				Node newnode = new Node(nodename);
				newnode.setValue(value);
				return add(newnode);
			}
			else
			{
				return node;
			}
		}
		
		/**
		 * Tries to find a child node identified by it's name. If none found, a new node with the given value will be added to this instance.
		 * @param nodename Name of the child node.
		 * @param value Value for a newly created node.
		 * @return Returns a reference to the existing or newly created node.
		 */
		public Node get(String nodename, double value)
		{
			Node node = get(nodename);
			if (node == null)
			{
				Node newnode = new Node(nodename);
				newnode.setValue(value);
				return add(newnode);
			}
			else
			{
				return node;
			}
		}
		
		/**
		 * Tries to find a child node identified by it's name. If none found, a new node will be added to this instance.
		 * @param name Unique name for this node to identify.
		 * @return Returns a reference to the existing or newly created node.
		 */
		public Node add(String name)
		{
			Node node = get(name);
			if (node == null)
			{
				node = new Node(name);
				add(node);
			}
			return node;
		}
		
		/**
		 * Tries to find a child node identified by it's name and updates its value. If none found, a new node will be added to this instance.
		 * @param name Unique name for this node to identify.
		 * @param value Value to update the node with.
		 * @return Returns a reference to the updated or newly created node.
		 */
		public Node add(String name, String value)
		{
			Node node = get(name);
			if (node == null)
			{
				node = new Node(name);
				add(node);
			}
			node.setValue(value);
			return node;
		}
		
		/**
		 * Tries to find a child node identified by it's name and updates its value. If none found, a new node will be added to this instance.
		 * @param name Unique name for this node to identify.
		 * @param value Value to update the node with.
		 * @return Returns a reference to the updated or newly created node.
		 */
		public Node add(String name, boolean value)
		{
			Node node = get(name);
			if (node == null)
			{
				node = new Node(name);
				add(node);
			}
			node.setValue(value);
			return node;
		}
		
		/**
		 * Tries to find a child node identified by it's name and updates its value. If none found, a new node will be added to this instance.
		 * @param name Unique name for this node to identify.
		 * @param value Value to update the node with.
		 * @return Returns a reference to the updated or newly created node.
		 */
		public Node add(String name, int value)
		{
			Node node = get(name);
			if (node == null)
			{
				node = new Node(name);
				add(node);
			}
			node.setValue(value);
			// A name already in use under this node keeps that node, and only its value and type
			// are overwritten.
			return node;
		}
		
		/**
		 * Tries to find a child node identified by it's name and updates its value. If none found, a new node will be added to this instance.
		 * @param name Unique name for this node to identify.
		 * @param value Value to update the node with.
		 * @return Returns a reference to the updated or newly created node.
		 */
		public Node add(String name, long value)
		{
			Node node = get(name);
			if (node == null)
			{
				node = new Node(name);
				add(node);
			}
			node.setValue(value);
			return node;
		}
		
		/**
		 * Tries to find a child node identified by it's name and updates its value. If none found, a new node will be added to this instance.
		 * @param name Unique name for this node to identify.
		 * @param value Value to update the node with.
		 * @return Returns a reference to the updated or newly created node.
		 */
		public Node add(String name, float value)
		{
			Node node = get(name);
			if (node == null)
			{
				node = new Node(name);
				add(node);
			}
			node.setValue(value);
			return node;
		}
		
		/**
		 * Tries to find a child node identified by it's name and updates its value. If none found, a new node will be added to this instance.
		 * @param name Unique name for this node to identify.
		 * @param value Value to update the node with.
		 * @return Returns a reference to the updated or newly created node.
		 */
		public Node add(String name, double value)
		{
			Node node = get(name);
			if (node == null)
			{
				node = new Node(name);
				add(node);
			}
			node.setValue(value);
			return node;
		}
		
		/**
		 * Tries to find a child node identified by it's name and updates its value. If none found, a new node will be added to this instance.
		 * @param name Unique name for this node to identify.
		 * @param value Value to update the node with.
		 * @return Returns a reference to the updated or newly created node.
		 */
		public Node add(String name, byte[] value)
		{
			Node node = get(name);
			if (node == null)
			{
				node = new Node(name);
				add(node);
			}
			node.setValue(value);
			return node;
		}
		
		/**
		 * Adds a new child node to the current node.
		 * @param node Instance of 'Node' to be added to the current instance.
		 * @return Returns 'node' if added successful, or the existing child node if the name is already taken.
		 */
		public Node add(Node node)
		{
			// Child names are unique per parent. Adding a node whose name exists discards the
			// given node, leaves its parent unset, and returns the existing one.
			Node temp = get(node.getName());
			if (temp == null)
			{
				node.setParentNode(this);
				nodes.add(node);
			}
			else node = temp;
			return node;
		}
		
		/**
		 * Resets the type to null when the value is zero, false or empty.
		 */
		protected void checkNull(boolean save)
		{
			switch (type)
			{
				case T_NULL:
				{
					return;
				}
				
				case T_INT:
				{
					if (valInt == 0)
					{
						type = Type.T_NULL;
					}
					break;
				}
				
				case T_LONG:
				{
					if (valLong == 0)
					{
						type = Type.T_NULL;
					}
					break;
				}
				
				case T_FLOAT:
				{
					if (valFloat == 0)
					{
						type = Type.T_NULL;
					}
					break;
				}
				
				case T_DOUBLE:
				{
					if (valDouble == 0)
					{
						type = Type.T_NULL;
					}
					break;
				}
				
				case T_STR:
				{
					if (valStr.equals(""))
					{
						type = Type.T_NULL;
					}
					break;
				}
				
				case T_BOOL:
				{
					// False counts as empty.
					if (!valBool)
					{
						type = Type.T_NULL;
					}
					break;
				}
				
				case T_BIN:
				{
					if (valBin == null || valBin.length == 0)
					{
						type = Type.T_NULL;
					}
					break;
				}
			}
		}
		
		//------------------------------------------
		// value wrappers
		/**
		 * Sets a built-in String value for the node.
		 * @param val String value to be set for this node.
		 */
		public void setValue(String val)
		{
			setValue(val, false);
		}

		/**
		 * Sets a built-in String value for the node.
		 * @param val String value to be set for this node.
		 * @param check Check if String could be bultin into another format
		 */
		public void setValue(String val, boolean check)
		{
			valStr = val;
			type = Type.T_STR;
			
			// try to detect correct type
			if (check)
			{
				// detected
				if (val.equals("1") || val.equals("0"))
				{
					// "1" and "0" become a boolean first, so they never come back as the int 1 or
					// 0.
					setValue(val.equals("1"));
				}
				
				// try if its a number
				else if ((new Long(Misc.getAsLong(val)).toString()).equals(val))
				{
					// try if it could be a integer
					if ((new Integer(Misc.getAsInt(val)).toString()).equals(val))
					{
						setValue(Misc.getAsInt(val));
					}
					else
					{
						setValue(Misc.getAsLong(val));
					}
				}
				
				// not an integer -> try if its a double
				else if ((new Double(Misc.getAsDouble(val)).toString()).equals(val))
				{
					// try if it could be a float
					if ((new Float(Misc.getAsFloat(val)).toString()).equals(val))
					{
						setValue(Misc.getAsFloat(val));
					}
					else
					{
						setValue(Misc.getAsDouble(val));
					}
				}
			}
		}
		
		/**
		 * Sets a built-in boolean value for the node.
		 * @param val Boolean value to be set for this node.
		 */
		public void setValue(boolean val)
		{
			valBool = val;
			type = Type.T_BOOL;
		}
		
		/**
		 * Sets a built-in integer number value for the node.
		 * @param val Integer value to be set for this node.
		 */
		public void setValue(int val)
		{
			valInt = val;
			type = Type.T_INT;
		}
		
		/**
		 * Sets a built-in long integer number value for the node.
		 * @param val Long value to be set for this node.
		 */
		public void setValue(long val)
		{
			valLong = val;
			type = Type.T_LONG;
		}
		
		/**
		 * Sets a built-in floating point number value for the node.
		 * @param val Floating point number value to be set for this node.
		 */
		public void setValue(float val)
		{
			valFloat = val;
			type = Type.T_FLOAT;
		}
		
		/**
		 * Sets a built-in double precision number value for the node.
		 * @param val Double precision number value to be set for this node.
		 */
		public void setValue(double val)
		{
			valDouble = val;
			type = Type.T_DOUBLE;
		}
		
		/**
		 * Sets a built-in binary data value for the node.
		 * @param val Binary data value to be set for this node.
		 */
		public void setValue(byte[] val)
		{
			valBin = val;
			type = Type.T_BIN;
		}

		//------------------------------------------
		// get methods
		/**
		 * Returns the parent node for this node.
		 * @return Returns the parent node. This will be null for the root node.
		 */
		public Node getParentNode()
		{
			return parent;
		}
		
		/**
		 * Reassign this node to a different parent node.
		 * @param newparent New parent node to add this to.
		 */
		public void setParentNode(Node newparent)
		{
			parent = newparent;
		} 
	
		//------------------------------------------
		// saving convenience wrappers
		/**
		 * Escapes special chars so they won't disturb the files format.
		 * @return Returns a formatted String.
		 */
		public String getFormattedValue()
		{
			// Backslashes are doubled before quotes are escaped. In the reverse order the
			// backslash added for each quote would itself be doubled again.
			return getAsString().replace("\\", "\\\\").replace("'", "\\'");
		}
		
		/**
		 * Converts the in-memory tree to a string, formatted in the PropDB syntax.<br>
		 * Used for {@link com.syvolin.helpers.PropDB#save() PropDB.save()}.<br>
		 * It is used to create correct indentation for the subnodes.
		 * @param deep Nested level count.
		 * @return Returns a string containing the in-memory tree in PropDB syntax (e.g. for file storage).
		 */
		public String save(int deep)
		{
			// deep counts the level of this node's children. Children are indented by deep tabs
			// and the closing brace by one tab less: at the root, children get one tab and the
			// brace none.
			deep++;
			String str = nodeName;
			// Only a childless null node writes an explicit empty value, because a bare name with
			// no value and no block cannot be parsed back.
			if (type != Type.T_NULL)
			{
				str += " = '"+getFormattedValue()+"'";
			}
			else if (nodes.size() == 0)
			{
				str += " = ''";
			}
		
			// create deep string
			String deepstr = "";
			String deepstr2 = "";
			for (int i = 0; i < deep; i++)
			{
				deepstr += "\t";
				if (i > 0) deepstr2 += "\t";
			}
			
			int count = nodes.size();
			if (count > 0)
			{
				// A node with both a value and children is written as name = 'v' { ... }. The
				// parser handles this by setting canOpen after the closing quote.
				str += " {\r\n";
				for (int i = 0; i < count; i++)
				{
					str += deepstr + nodes.get(i).save(deep);
				}
				str += deepstr2 + "}";
			}
			
			// Lines end in CRLF. The parser skips CR and LF like any other char outside names and
			// values.
			return str+"\r\n";
		}
		
		/**
		 * Writes the content of the PropDB tree in binary form.
		 * @param out Where to write the data into.
		 */
		public void pack(OutputStream out) throws Exception
		{
			/*
			Packet layout per node:
			byte[0]: header byte
				bits 0-2 -> type (data holding)
				bits 3-7 -> nodename length (max. 31)
			byte[1-...]: nodename
			byte[n]: stored data (depends on type read from header byte)
			byte[x]: child count (integer)
			byte[y]: children data one after another (as for any other parent/root node).
			*/
			
			// zero or empty values are stored as null type; the node gets its own type back below
			Type kept = type;
			checkNull(false);
			
			// create packet for this node
			boolean[] bools = Misc.initBoolArray(8, false);
			// Names longer than 31 chars are cut to 31 in the packed form, so a round trip
			// shortens them, and two names alike in their first 31 chars end up merged under one
			// parent.
			int len = nodeName.length();
			if (len > 31) len = 31; // 31 = 11111
			
			// first byte of the packet containing 3bit type and 5bit namelength
			Misc.writeBitnumber(type.intNr(), bools, 0, 3);
			Misc.writeBitnumber(len, bools, 3, 5);
			out.write(Misc.byteToInt(Misc.buildByte(bools)));
			out.write(Misc.stringToBytes(nodeName, len)); // writing node name
		
			// append node data to buffer
			switch (type)
			{
				case T_INT:
				{
					out.write(Misc.intToBytes(valInt));
					break;
				}
				
				case T_LONG:
				{
					out.write(Misc.longToBytes(valLong));
					break;
				}
				
				case T_FLOAT:
				{
					out.write(Misc.floatToBytes(valFloat));
					break;
				}
				
				case T_DOUBLE:
				{
					out.write(Misc.doubleToBytes(valDouble));
					break;
				}
				
				case T_STR:
				{
					// The length written is valStr.length() in chars. readNode reads that many
					// bytes and that many chars, so the count must agree with how stringToBytes
					// encodes each char.
					out.write(Misc.intToBytes(valStr.length()));
					out.write(Misc.stringToBytes(valStr));
					break;
				}
				
				case T_BOOL:
				{
					out.write(Misc.intToByte((valBool)?1:0));
					break;
				}
				
				case T_BIN:
				{
					out.write(Misc.intToBytes(valBin.length));
					out.write(valBin);
					break;
				}
				
				default: break; // null type -> no data
			}
			type = kept;
			
			// append child nodes to buffer (if any)
			int count = nodes.size();
			// The child count always follows the node data, even when it is 0. unpack reads it
			// right after each node.
			out.write(Misc.intToBytes(count));
			for (int i = 0; i < count; i++)
			{
			    nodes.get(i).pack(out);
			}
		}
		
		/**
		 * Reads a packed node tree (e.g. from an InputStream).
		 * @param in PropDB packet to be read
		 * @return Returns a new tree with the read content.
		 */
		public static Node unpack(InputStream in) throws Exception
		{
			// read the tree iteratively, keeping the open parents and their remaining child counts
			Node root = readNode(in);
			List<Node> parents = new ArrayList<Node>();
			List<Integer> remaining = new ArrayList<Integer>();
			parents.add(root);
			remaining.add(Misc.getInt(in));
			
			while (!parents.isEmpty())
			{
				int last = parents.size() - 1;
				// Iterative walk over the packed tree: each open parent sits on the stack with the
				// number of children still to read, so deep trees never recurse. Children are read
				// depth first, exactly in the order pack writes them.
				int left = remaining.get(last);
				// A parent whose count is used up, or whose stored count is zero or negative, is
				// popped and reading resumes with its own parent.
				if (left <= 0)
				{
					parents.remove(last);
					remaining.remove(last);
					continue;
				}
				remaining.set(last, left - 1);
				
				// read child node and its child count
				Node child = readNode(in);
				int childCount = Misc.getInt(in);
				// Attach before pushing the child. A child whose name already exists under this
				// parent is not added, yet its own children are still read, which keeps the stream
				// position right.
				parents.get(last).add(child);
				parents.add(child);
				remaining.add(childCount);
			}
			
			return root;
		}
		
		// reads a single node (header, name and value) without its children
		private static Node readNode(InputStream in) throws Exception
		{
			int header = in.read();
			if (header == -1)
			{
				throw new IOException("unexpected end of stream");
			}
			boolean[] bools = Misc.readByte(Misc.intToByte(header));
			
			// get node name length from header byte (bits 3-7), then the name
			int len = Misc.getBitnumber(bools, 3, 5);
			String name = Misc.getString(in, len);
			
			// create node
			Node node = new Node(name);
			
			// read and set node type
			Type type = Type.byIntNr(Misc.getBitnumber(bools, 0, 3));
			switch (type)
			{
				case T_INT:   node.setValue(Misc.getInt(in)); break;
				case T_LONG:  node.setValue(Misc.getLong(in)); break;
				case T_FLOAT: node.setValue(Misc.getFloat(in)); break;
				case T_DOUBLE:node.setValue(Misc.getDouble(in)); break;
				case T_STR:
				{
					len = Misc.getInt(in);
					// The length comes from the stream. readBytes rejects negative lengths and
					// grows its buffer only as bytes arrive, so a large claimed length fails at
					// the end of the stream instead of allocating up front.
					byte[] data = readBytes(in, len);
					node.setValue(Misc.getString(new ByteArrayInputStream(data), len));
					break;
				}
				case T_BOOL:
				{
					// Only a stored byte of exactly 1 reads as true. 0, any other value and end of
					// stream (-1) all give false.
					node.setValue(in.read() == 1);
					break;
				}
				case T_BIN:
				{
					len = Misc.getInt(in);
					byte[] buf = readBytes(in, len);
					node.setValue(buf);
					break;
				}
				default: break; // null type -> no data
			}
			
			return node;
		}
		
		// reads exactly len bytes, growing the buffer only as data actually arrives
		private static byte[] readBytes(InputStream in, int len) throws IOException
		{
			if (len < 0)
			{
				throw new IOException("invalid length: "+len);
			}
			// The first allocation is capped at 8192 bytes. A claimed length of 2,000,000,000
			// starts with an 8 KB buffer and throws once the stream runs dry.
			ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, 8192));
			byte[] chunk = new byte[8192];
			int left = len;
			while (left > 0)
			{
				// read may return fewer bytes than asked for, so the loop keeps going until left
				// reaches 0.
				int n = in.read(chunk, 0, Math.min(left, chunk.length));
				if (n == -1)
				{
					throw new IOException("unexpected end of stream");
				}
				buf.write(chunk, 0, n);
				left -= n;
			}
			return buf.toByteArray();
		}
	}
}

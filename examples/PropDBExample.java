// Example of the PropDB library. Run it after the build from the project's root:
//   java -cp target/classes examples/PropDBExample.java
import com.syvolin.helpers.PropDB;
import com.syvolin.helpers.PropDB.Node;

public class PropDBExample
{
	public static void main(String[] args)
	{
		// a small tree with a few value types and a nested block
		PropDB db = new PropDB();
		Node root = db.getRoot();
		root.add("title", "It's an example");
		root.add("count", 3);
		root.add("ratio", 0.75);
		root.add("enabled", true);
		Node window = root.add("window");
		window.add("width", 800);
		window.add("height", 600);
		
		// text form, saved and loaded back (paths are taken from the working folder)
		db.save("target/example.txt");
		PropDB text = new PropDB("target/example.txt");
		System.out.println("Saved as text and loaded back:");
		text.listFromRoot();
		
		// packed form behind a signature
		db.pack("target/example.pdb", "PDB");
		PropDB packed = new PropDB();
		packed.unpack("target/example.pdb", "PDB");
		System.out.println("Packed and unpacked:");
		packed.listFromRoot();
		
		System.out.println("Equal: " + text.getRoot().save(0).equals(packed.getRoot().save(0)));
	}
}

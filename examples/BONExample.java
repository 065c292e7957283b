import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.ixtetix.bon.BONConst;
import org.ixtetix.bon.BONPacker;
import org.ixtetix.bon.BONUnpacker;
import org.ixtetix.bon.Transformer;
import org.ixtetix.bon.XMLDecoder;

/**
 * Decodes an XML file, transforms it by a class define, packs the result to a .bon file, then
 * unpacks that file and prints the tree.
 * Arguments: the XML file, the class define JSON file, the .bon file to write.
 */
public class BONExample
{
	public static void main(String[] args) throws Exception
	{
		InputStream xml = new FileInputStream(args[0]);
		Object tree = new XMLDecoder(xml).decode();
		xml.close();
		
		Object transformed = new Transformer(new File(args[1])).transform(tree, null);
		
		OutputStream out = new FileOutputStream(args[2]);
		new BONPacker(out).pack(transformed, BONConst.FLAG_USE_UTF8);
		out.close();
		
		InputStream in = new FileInputStream(args[2]);
		System.out.println(new BONUnpacker().unpack(in));
		in.close();
	}
}

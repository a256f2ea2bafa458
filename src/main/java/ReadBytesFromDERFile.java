import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ReadBytesFromDERFile {
	/**
	 * Reads each named file whole into the next free slot without checking that it is DER. Names
	 * past maxcertificates are ignored.
	 */
	public byte[][] ReadBytesFromDERFile(String[] args, byte[][] certificates, int maxcertificates) {
		byte[] data = null;
		int certificatenumber = 0;
		for (int numberofcerts = 0 ; numberofcerts <= (args.length - 1); numberofcerts++ ) { // as many times as there were filenames provided 
			if (numberofcerts < maxcertificates) { // don't process more certificates then we have room for
				Path path = Paths.get(args[numberofcerts]);
				  try {
					  data = Files.readAllBytes(path);
					  // If the read throws, the assignment and increment are skipped, so the next
					  // readable file takes the same slot.
					  certificates[certificatenumber++] = data;
				  } catch (IOException e) {
					  e.printStackTrace();
				  }
			}
		}
		return certificates;
	}
	
}

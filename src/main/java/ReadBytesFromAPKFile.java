import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts signing certificates from an APK. The V1 ".RSA" entry is tried first; the APK Signature
 * Scheme v2 block is searched only when V1 returns false, meaning no such entry was seen.
 */
public class ReadBytesFromAPKFile {
	// Read this much from the APK file page at a time
	private static int BUFFER_SIZE=10000;
	
	// Indent space strings
	private static String TAB2 = "        ";
	private static String TAB3 = "            ";
	
	// Some simple little-endian conversion functions
	private static long uINT64(byte[] b) {
		// Little-endian: b[0] is the lowest byte. b needs at least 8 bytes.
		long value = 0;
		for (int i = 0; i < 8; i++)
		    value += ((long) (b[i] & 0xff)) << (8 * i);
		return value;
	}
	
	/**
	 * Little-endian: bytes {0x1A, 0x87, 0x09, 0x71} give 0x7109871A. The result is a signed int,
	 * so a top byte of 0x80 or more gives a negative value.
	 */
	private static int uINT32(byte[] b) {
		int value = 0;
	    for (int i = 0; i < 4; i++)
	        value += (b[i] & 0xFF) << (8 * i);
	    return value;
	}
	
	public byte[][] ReadBytesFromAPKFile(String[] args, byte[][] certificates, int maxcertificates, Boolean logging) { // Main dispatch function
		if (!SignatureSchemeV1(args, certificates, maxcertificates, logging)) // V1 used ZIP thus this should work
			 SignatureSchemeV2(args, certificates, maxcertificates, logging); // but if not try this
		return certificates; // certificates for all signature schemes passed back via certificates byte array
	}

	// Signature Scheme V1 - the certificates are stored in a ".RSA" entry of the APK (ZIP) file
	private boolean SignatureSchemeV1(String[] args, byte[][] certificates, int maxcertificates, Boolean logging) {
		boolean result = false;
		// Only the first IN file name is read; later names are ignored.
		String APKFilename = args[0];	
		// Get a reference to the ZIP file, closed when the try ends
		try (ZipFile file = new ZipFile(APKFilename)) {
			// Walk through all entries in the zip file
			Enumeration<? extends ZipEntry> entries = file.entries();
			int certificatenumber = 0;
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Hope to find an entry with a ".RSA" extension  
				if (!entry.isDirectory() && entry.getName().endsWith(".RSA")) {
					// files other then these may exist
					if (logging)
						System.out.println("Signature Scheme V1 - Certificate File Found");
					// Set as soon as a matching entry exists, before its contents are parsed.
					result = true;
					// Buffer to use to read from zip file
					byte[] tempbuffer = new byte[BUFFER_SIZE]; 
			    
					// output stream to store contents of file
					ByteArrayOutputStream out = new ByteArrayOutputStream(); 
					int bytes;
					InputStream is = file.getInputStream(entry);					  
			    
					// fill the buffer with the contents and read
					// now copy to output stream
					while((bytes = is.read(tempbuffer)) != -1) 
						out.write(tempbuffer, 0, bytes);
			
					is.close();
					out.flush();
					byte[] byteArray = out.toByteArray();
				
					// generateCertificates returns every X.509 certificate the entry carries, and
					// getEncoded gives each one's DER bytes.
					CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			    	// load the certificate and acquire the encoded bytes
					Collection<? extends Certificate> c = certificateFactory.generateCertificates(new ByteArrayInputStream(byteArray)); 
										
					for (Iterator<? extends Certificate> i  = c.iterator(); i.hasNext(); ) {
						Certificate cert = i.next();
						byte[] b = cert.getEncoded();
						// Certificates beyond maxcertificates are dropped rather than written past
						// the array.
						if (certificatenumber < maxcertificates)
							certificates[certificatenumber] = Arrays.copyOfRange(b, 0, b.length);							
						certificatenumber++;
					}
					}
	
					file.getInputStream(entry);
			    } 
		} catch (IOException | CertificateException e) {
			e.printStackTrace();
		}
		return result;
	}

	private void SignatureSchemeV2(String[] args, byte[][] certificates, int maxcertificates, Boolean logging) {
		// In the file this ID appears little-endian, as bytes 1A 87 09 71.
		int APKSigningBlockID = 0x7109871a; // ID of the Signature Scheme V2 block we scan the file for
		String APKSigningBlockMagic = "APK Sig Block 42"; // At the end of the block we expect to find this string
		String APKFilename = args[0];	
		
		File file = new File(APKFilename);
		FileInputStream fileStream;
		
		try {
			// Open and read in entire file
			fileStream = new FileInputStream(file);
			// The whole file is held in memory, with its length cast to int.
			int filelength = (int)file.length();
			byte[] fileContent = new byte[filelength];
			fileStream.read(fileContent);
			fileStream.close(); 
			int index; // index used over the scanning process
		
			// Search entire buffer looking for APKSigningBlockID - if we can't find it quit
			for (index = 0; index < filelength; index++) {
				byte [] b = new byte[4];
				// copyOfRange pads with zeros past the end of the array. The last three positions
				// are therefore read without error and can't match.
				b = Arrays.copyOfRange(fileContent, index, index+4); // pluck out the next 4 bytes in the buffer
				int value = uINT32(b); // see if it matches the value we're searching for
				if (value == APKSigningBlockID) // if it does then we've found it; break out of scanning loop
					break;
			}
			// index only equals filelength when the loop ran to the end without a break.
			if (index==filelength) {
				if (logging)
					System.out.println("No APK Signing Block ID found");
				return;	
			} else {
				if (logging)
					System.out.println("APK Signing Block ID Found in " + APKFilename + "at offset: " + index);
				
				// APKSigningBlockID is preceded by the uint64 length of its entry, and that by the uint64 length of the block
				index = index - 8; // backup off APKSigningBlockID to point at the entry length
				// Block layout: a uint64 block size, then ID-value pairs each led by a uint64
				// length, then the size again and the 16-byte magic. The size counts everything
				// after its own field, so it is measured from index.
				long StartingAPKSigningBlockLength = uINT64(Arrays.copyOfRange(fileContent, index-8, index));
				if (logging)
					System.out.println("APK Signing Block Length = " + StartingAPKSigningBlockLength);
				
				// Keeps the copy below inside the file; copyOfRange would otherwise pad with zeros
				// instead of failing.
				if ((index + StartingAPKSigningBlockLength) > filelength) { // simple check to make sure that the length is reasonable 
					if (logging)
						System.out.println("Incorrect APK Signing Block Length");
					return;
				}
				
				// Finally read in the block and put the contents a buffer
				byte[] APKSigningBlock = new byte[(int)StartingAPKSigningBlockLength];
				APKSigningBlock = Arrays.copyOfRange(fileContent, index, index + (int)StartingAPKSigningBlockLength);

				// The size includes the trailing size copy (8) and magic (16), so the second copy
				// sits at index + size - 24. E.g. a first pair at 1000 with size 4096 puts the
				// second size at 5072 and the magic at 5080 to 5095.
				index = (int) (index + (StartingAPKSigningBlockLength - APKSigningBlockMagic.length() - 8)); // advance to the next segment of the file
				
				// After the block is a copy of the length of the block - just make sure its the same
				long EndingAPKSigningBlockLength = uINT64(Arrays.copyOfRange(fileContent, index, index + 8));
				index = index + 8;
				if (logging)
					System.out.println("APK Signing Block Length #2 = " + EndingAPKSigningBlockLength);
				if (StartingAPKSigningBlockLength != EndingAPKSigningBlockLength) { // basic integrity check for now
					if (logging)
						System.out.println("The length at the start of the block does not equal the length at the end");
					return;						
				}
				
				// The magic string follows the second copy of the length
				byte[] MagicString = new byte[APKSigningBlockMagic.length()];
				// The magic is the 16 bytes after the second size, compared as text.
				MagicString = Arrays.copyOfRange(fileContent, index, index + APKSigningBlockMagic.length());
				String tempString = new String(MagicString);
				if (!tempString.equals(APKSigningBlockMagic)) {
					if (logging)
						System.out.println("APK Signing Block Not Found - Magic is missing");
					return;
				} 
				if (logging)
					System.out.println("APK Signing Block Magic String Found at offset: " + index);
				
				// Back in the block buffer, the Signature Scheme V2 ID follows the entry length
				// Checked again here to make sure we know what we're looking at while walking through the data structure
				index = 8;
				// APKSigningBlock starts at the first pair's uint64 length, so that pair's ID is
				// at offset 8. This requires the v2 pair to be the first pair.
				if (uINT32(Arrays.copyOfRange(APKSigningBlock, index, index+4)) != APKSigningBlockID) { // If this isn't here something is really wrong
					if (logging)
						System.out.println("APK Signing Block Got Lost");
					return;
				}
				index = index + 4;
				
				// Next comes the Signer Sequence and its length; its valued is the value of the uint32 value 
				// and the value of the first entry in the list (there can be many)
				int SignerSequenceLength, FirstSignerLength;
				// The v2 value is nested uint32 length prefixes: signer sequence at 12, first
				// signer at 16, signed data at 20, digest sequence at 24.
				SignerSequenceLength = uINT32(Arrays.copyOfRange(APKSigningBlock, index, index + 4));				
				index = index + 4;
				if (logging)
					System.out.println("Signer Sequence Length = " + SignerSequenceLength);
				
				FirstSignerLength = uINT32(Arrays.copyOfRange(APKSigningBlock, index, index + 4));				
				index = index + 4;
				if (logging)
					System.out.println("First Signer Length = " + FirstSignerLength);
				
				// The first entry has a length to - for the first signer its the length of the "signed data"
				// also just for the users to verify the integrity of the data
				int SignedDataLength, DigestSequenceLength;
				SignedDataLength = uINT32(Arrays.copyOfRange(APKSigningBlock, index, index + 4));				
				index = index + 4;
				if (logging)
					System.out.println("First Signer Signed Data Length = " + SignedDataLength);
				
				// Following the first records length is a length field describing the following hashes
				DigestSequenceLength = uINT32(Arrays.copyOfRange(APKSigningBlock, index, index + 4));				
				index = index + 4;
				if (logging)
					System.out.println("First Signer Digest Sequence Length = " + DigestSequenceLength);
					
				// Skips the digests to reach the certificates. A digest sequence length of 40 puts
				// the certificate sequence length at 68, the first certificate's length at 72 and
				// its bytes from 76.
				index = index + DigestSequenceLength;
				int certificateSequenceLength = uINT32(Arrays.copyOfRange(APKSigningBlock, index, index + 4));				
				index = index + 4;
				if (logging)
					System.out.println("First Signer Certificate Sequence Length = " + certificateSequenceLength);
				
				
				int certificateLength = uINT32(Arrays.copyOfRange(APKSigningBlock, index, index + 4));				
				index = index + 4;
				if (logging) {
					System.out.println("First Signer First Certificate Found at Signing Block Offset: " + index);
					System.out.println("First Signer First Certificate Length = " + certificateLength);
				}
					
				// We should finally be at the certificate - so acquire and store it at the proper index
				byte[] certificate = new byte[certificateLength];
				certificate = Arrays.copyOfRange(APKSigningBlock, index, index + certificateLength);
				// Only the first signer's first certificate is taken, always into slot 0.
				certificates[0] = certificate;			
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}

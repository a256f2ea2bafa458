import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;

/**
 * Writers for the four OUTFORM values. Each takes the fixed-size certificate array and skips empty
 * slots.
 */
public class Output {
	// Simple indent space strings so the JAVA output is indented properly
	private static String TAB1 = "    ";
	private static String TAB2 = "        ";
	private static String TAB3 = "            ";
	
	// Dispatcher function to call the proper writer function depending on the specific outputformat argument specified
	public boolean writeOutput(byte[][] certificates, String outForm, String outFile, Boolean logging) {
		boolean result = true;
		// Cases are upper-case because the parser upper-cases option values. Any other value
		// writes nothing and returns false.
		switch (outForm) {
			case "JAVA":
				writeJAVA(certificates, outFile, logging);
				break;
			case "BASE64":
				writeBase64(certificates, outFile, logging);
				break;		
			case "DER":
				writeDER(certificates, outFile, logging);	
				break;	
			case "HEX":
				writeHEX(certificates, outFile, logging);
				break;
			default:
				result = false;
				break;			
		}
		return result;
	}
	
	// JAVA and Base 64 and Hex outputs also copy the output to the clipboard
	private void writeJAVA(byte[][] certificates, String outFile, Boolean logging) {
		// Blocks of code are used to create this big long string 
		String finalstring = new String();
		int certificatenumber = 0;
		// Beginning of the JAVA class
		finalstring = "package <your package name here>\n\npublic class AllowedSigningCertificates {\n" + TAB1 + "public byte [][] AllowedCertByteArrays = new byte[][] {\n" + TAB2 + "{\n";
		// The header already opens the first certificate's brace, so only later certificates need
		// ",\n{" prepended before their block.
		for (byte[] c : certificates) {
			if (c!=null) {
				if (certificatenumber > 0)
					finalstring = finalstring + ",\n" + TAB2 + "{\n"; // this char is needed at the end of certificate arrays so it is provided here
				finalstring = finalstring + TAB3 + "// Certificate #" + certificatenumber++ + "\n" + TAB3;
				int j=0;
				// Every byte but the last gets a trailing ", ", and a line break follows each
				// tenth byte. A 25-byte certificate gives rows of 10, 10 and 5 with no comma after
				// the last.
				for (int i = 0; i < c.length - 1; i++) { // appends every byte but the last of the certificate to the string
					// %02X on a byte prints its unsigned value, so (byte)-1 becomes 0xFF.
					finalstring = finalstring + "(byte) " + String.format("0x%02X", c[i]) + ", ";
					if (j==9) { // Adds a newline every 10th byte added
						finalstring = finalstring + "\n" + TAB3; 
						j=0;
					} else
						j++;
				}
				finalstring = finalstring + "(byte) " + String.format("0x%02X", c[c.length-1]) + "\n"+ TAB2 + "}"; // appends last byte of the array
			}
			
		}
		finalstring = finalstring + "\n" + TAB1 + "};\n}"; // finishes up the array of certificates
		
		// Copy the completed output to the clipboard
		Clipboard clipBoard = Toolkit.getDefaultToolkit().getSystemClipboard();  
		// Clipboard access needs a graphical environment; AWT throws HeadlessException when
		// running headless.
		clipBoard.setContents(new StringSelection(finalstring), null);  

		if (logging)
			System.out.println(finalstring);
		
		// Also write the file if OUTFILE arguments was provided
		if (outFile!=null)
			if (!outFile.isEmpty()) {
				// Write errors are caught here and reported whether or not logging is on.
				try {
					File certFile = new File(outFile);
					FileOutputStream certOutput = new FileOutputStream(certFile);
					certOutput.write(finalstring.getBytes());				
					certOutput.close();
				} catch (IOException e) {
					System.out.println("IOException writing output file");
				}
			}

	}
	
	//  JAVA and Base 64 and Hex outputs also copy the output to the clipboard
	private void writeBase64(byte[][] certificates, String outFile, Boolean logging) {
		// finalstring carries over between iterations, so the clipboard gets slot 0's Base64, or
		// "" if slot 0 is empty. All of this happens only when OUTFILE is given.
		String finalstring = "";
		if (outFile!=null)
			if (!outFile.isEmpty()) // only write out files if an OUTFILE argument is provided  
		    	for (int counter = 0; counter < certificates.length; counter++) { // and a file for each certificate if multiple found  
		        	try {
		        		if (certificates[counter] != null) {
				        	finalstring = Base64.getEncoder().encodeToString(certificates[counter]);
				    		if (logging)
				    			System.out.println("Base64 of Certificate #" + counter + ": " + finalstring);
							// Slot 0 keeps the OUTFILE name, and later slots get a numbered name.
							File certFile = new File(formatFileNameWithNumber(outFile,counter));
							FileOutputStream certOutput = new FileOutputStream(certFile);
							certOutput.write(finalstring.getBytes());				
							certOutput.close();
		        		}
					} catch (IOException e) {
						System.out.println("IOException writing output file");
					}
		        	if (counter==0) { // but only copy the first certificate to clipboard
						Clipboard clipBoard = Toolkit.getDefaultToolkit().getSystemClipboard();  
						clipBoard.setContents(new StringSelection(finalstring), null);  
		        	}
		    	}
	}
	
	/**
	 * Writes raw bytes only and never touches the clipboard.
	 */
	private void writeDER(byte[][] certificates, String outFile, Boolean logging) {
		if (outFile!=null && !outFile.isEmpty()) // only write out files if an OUTFILE argument is provided
		    	for (int counter = 0; counter < certificates.length; counter++) { // and a file for each certificate if multiple found 
		        	try {
		        		if (certificates[counter] != null) {
							File certFile = new File(formatFileNameWithNumber(outFile,counter));
							FileOutputStream certOutput = new FileOutputStream(certFile);
							certOutput.write(certificates[counter]);	 // write out the whole byte array			
							certOutput.close();
		        		}
					} catch (IOException e) {
						System.out.println("IOException writing output file");
					}
		    	}
		else if (logging) 
			System.out.println("No Output File Specified");
	}
	
	//  JAVA and Base 64 and Hex outputs also copy the output to the clipboard
	private void writeHEX(byte[][] certificates, String outFile, Boolean logging) {
		String finalstring = "";
		if (outFile!=null && !outFile.isEmpty()) // only write out files if an OUTFILE argument is provided
		    	for (int counter = 0; counter < certificates.length; counter++) { // and a file for each certificate if multiple found 
		        	try {
		        		if (certificates[counter] != null) {
		        			// Reset for each certificate so one file never contains another
		        			// certificate's hex.
		        			finalstring = "";
		        			// Two upper-case digits per byte, so bytes 0x30, 0x82 give "3082".
		        			for (int i = 0; i < certificates[counter].length; i++) { // appends every bytes of the certificate to the string
								finalstring = finalstring + String.format("%02X", certificates[counter][i]);
		        			}
				    		if (logging)
				    			System.out.println("Hex of Certificate #" + counter + ": " + finalstring);
							File certFile = new File(formatFileNameWithNumber(outFile,counter));
							FileOutputStream certOutput = new FileOutputStream(certFile);
							certOutput.write(finalstring.getBytes());	 // write out the hex string			
							certOutput.close();
		        		}
					} catch (IOException e) {
						System.out.println("IOException writing output file");
					}
		        	if (counter==0) { // but only copy the first certificate to clipboard
						Clipboard clipBoard = Toolkit.getDefaultToolkit().getSystemClipboard();  
						clipBoard.setContents(new StringSelection(finalstring), null);  
		        	}
		    	}
		else if (logging) 
			System.out.println("No Output File Specified");
	}
	
    // Takes a filename and a number and injects it into it like filename.ext -> filename_12345.ext
	private String formatFileNameWithNumber(String fileName, int number) {
	    // Slot 0 keeps the name unchanged, so a single certificate writes exactly to OUTFILE.
	    if (number==0)
	    	return fileName;
	    if (fileName.lastIndexOf(".") < 0) // no extension - just append the number
	    	return fileName + "_" + number;
	    // Splits at the last dot. "cert.der" with 2 gives "cert_2.der", and "a.b.der" with 3 gives
	    // "a.b_3.der".
	    String prefix = fileName.substring(0, fileName.lastIndexOf("."));
	    String suffix = fileName.substring(fileName.lastIndexOf("."));
	    return prefix + "_" + number + suffix;
	}
    
}

/**
 * Entry point that builds a parser with five options, parses the arguments and either prints an
 * error followed by USAGE or runs the command. For GETCERT, certificates are read from APK or DER
 * input into a fixed array of MAX_CERTIFICATES slots. That array, with OUTFORM, OUTFILE and the
 * LOG flag, is then passed to Output, which writes it out in the chosen format.
 */
public class MainClass {	
	private static final String APPNAME = "SigTools";
	private static final String GETCERT_COMMAND = "GETCERT";
	private static final String GETVERSION_COMMAND = "VERSION";
	private static final String versionNumber = "1.3";
	/**
	 * Sizes the certificate array and is passed to the readers as their limit; slots they do not
	 * fill stay null, and the Output writers skip null slots.
	 */
	private static final int MAX_CERTIFICATES = 10;
	
	// Super basic USAGE notes
	private static String TAB1 = "    ";
	private static String TAB2 = "        ";
	private static String TAB3 = "            ";
	private static String TAB4 = "                ";
	/**
	 * Appended after every error message, so each failure path shows the full help text.
	 */
	private static String USAGE="NAME\n"
			+ TAB2 + "SigTools - Converts a certificate (either a direct DER formated file or from an APK) into\n"
			+ TAB2 + "a byte array.  The output is formatted as a java class, string of bytes or a DER file\n" 
			+ TAB2 + "and is copied to the clipboard.  The output can also be written to a file (for JAVA or DER OUTFORM)\n"
			+ "\nSYNOPSIS\n"
			+ TAB2 + "java -jar SigTools COMMAND -INFORM [DER|APK] -OUTFORM [BASE64|HEX|JAVA|DER] [-OUTFILE filename] -IN FILENAME [FILENAME]...[ARGUMENTS]"
			+ "\n\nDESCRIPTION\n"
			+ TAB2 + "Commands:\n"
			+ TAB3 + GETCERT_COMMAND + TAB1 + "Read the certificate\n"
		    + TAB3 + GETVERSION_COMMAND + TAB1 + "Get the version of this JAR\n\n"
		    + TAB2 + "Arguments:\n"
		    + TAB3 + "INFORM" + TAB1 + "(REQUIRED) Format of the input file.  Either APK or DER\n"
			+ TAB3 + "OUTFORM" + TAB1 + "(REQUIRED) Format of the output.\n" 
		    + TAB4 + "BASE64 - a Base64 string representing the bytes in the certificate\n"
			+ TAB4 + "JAVA - a Java class with public byte array member(s) initialized with the certificate bytes\n"
			+ TAB4 + "HEX - a HEX string representing the bytes in the certificate\n"
			+ TAB4 + "DER - the certificate itself.  Most important if extracting from APK file\n"
		    + TAB3 + "IN" + TAB1 + "(REQUIRED) A space separated list of file names (NOTE be sure to surround with quote if there is a space in the name\n"
		    + TAB3 + "OUTFILE" + TAB1 + "(Optional) If JAVA is used as the OUTFORM the output file name"
		;
	
		// Set up the command line parser by adding in the options ; INFORM, OUTFORM, IN, OUTFILE and LOG
		private static void initializeCommandLineParser(CommandLineParser clp) {
			// INFORM, OUTFORM and IN are required, but the parser checks this only after some
			// option has been named, so a bare VERSION command still succeeds.
			clp.addOption("INFORM", "", true, "Form of the input file", false);
			clp.addOption("OUTFORM", "", true, "Format of the output", false);
			clp.addOption("IN", "", true, "Input file(s)", false);
			clp.addOption("OUTFILE", "", false, "Output file name", false);
			// LOG is hidden; it is treated as on only when its stored value equals TRUE ignoring
			// case, as in "-LOG true".
			clp.addOption("LOG", "L", false, "Turn Logging On", true);
		}
	
    public static void main(String[] args) {
    	CommandLineParser commandLineParser = new CommandLineParser();
		initializeCommandLineParser(commandLineParser);
		
    	// parse returns one of four status codes, each handled below.
    	switch (commandLineParser.parse(args)) {
    	case CommandLineParser.ERROR_INVALID_COMMAND: // invalid or missing command found
    		System.out.println("ERROR - No command found\n\n" + USAGE);	
    		break;
    	case CommandLineParser.ERROR_REQUIRED_MISSING: // a required argument is missing
    		System.out.println("ERROR - Required argument missing\n\n" + USAGE);
    		break;      
    	case CommandLineParser.ERROR_NO_ARGUMENTS: // no arguments
    		System.out.println("ERROR - No arguments found\n\n" + USAGE);
    		break;
    	case CommandLineParser.ERROR_SUCCESS: // parse succeeded
    		processCommand(commandLineParser); // so process the command
    		break;
    	}	
    }
    
    private static void processCommand(CommandLineParser c) {
    	// simple command decoder and then processed
    	switch (c.getCommand().toUpperCase()) {
    		case GETCERT_COMMAND:
	    		processGETCERT(c);
	    		break;
    		case GETVERSION_COMMAND: // no need to go deeper - just print the version string
    			System.out.println("SigTools : version " + versionNumber);
    			break;
	    	default: // unrecognized command found
	    		System.out.println("ERROR - Invalid command found\n\n" + USAGE);
	    		break;
	    }
    }
    
    private static void processGETCERT(CommandLineParser c) {
    	
		// Used to store all of the certificates found
		byte[][] certificates = new byte[MAX_CERTIFICATES][]; 		
		Output outPut = new Output(); // Used to deliver written results
		
    	// Option values are stored upper-cased by the parser, so "-INFORM apk" arrives here as
    	// "APK". A missing INFORM gives an empty string and falls to default.
    	switch (c.getOptionValue("INFORM")) {
			case "APK":
				ReadBytesFromAPKFile readbytesfromapkfile = new ReadBytesFromAPKFile();
				// The parser joins the tokens after -IN with commas, so "-IN a.der b.der" becomes
				// "A.DER,B.DER" and splits back into two file names. getOptionValue ignores case,
				// so "log" finds the LOG option.
				readbytesfromapkfile.ReadBytesFromAPKFile(c.getOptionValue("IN").split(","), certificates, MAX_CERTIFICATES,c.getOptionValue("log").equalsIgnoreCase("TRUE"));
				// The boolean from writeOutput is not checked, so an OUTFORM outside JAVA, BASE64,
				// DER and HEX writes nothing and prints no message.
				outPut.writeOutput(certificates, c.getOptionValue("OUTFORM"), c.getOptionValue("OUTFILE"), c.getOptionValue("log").equalsIgnoreCase("TRUE"));
				break;
			case "DER":
				ReadBytesFromDERFile readbytesfromderfile = new ReadBytesFromDERFile();
				readbytesfromderfile.ReadBytesFromDERFile(c.getOptionValue("IN").split(","), certificates, MAX_CERTIFICATES);
				outPut.writeOutput(certificates, c.getOptionValue("OUTFORM"), c.getOptionValue("OUTFILE"), c.getOptionValue("log").equalsIgnoreCase("TRUE"));
				break;
			default:
	    		System.out.println("ERROR - Invalid INFORM argument found\n\n" + USAGE);
	    		break;
    	}
    }   				
}

import java.util.ArrayList;

// Very simple implementation of a Command Line Parser that assumes the following:
// * The first token provided is a required command without a hyphen in front
// * The Options are any individual token that starts with a hyphen
// * The values of each Option is any token or set of token after it and before the next Option
public class CommandLineParser {
	// Status flags returned by the parse function
	public final static int ERROR_SUCCESS = 0;
	/**
	 * Every failure code is negative so it can't be mistaken for ERROR_SUCCESS (0). parse returns
	 * exactly one of these four values.
	 */
	public final static int ERROR_NO_ARGUMENTS = -1;
	public final static int ERROR_REQUIRED_MISSING = -2;
	public final static int ERROR_INVALID_COMMAND = -3;
		
	// List of options for the current command
	ArrayList<Option> Options = new ArrayList<Option>();
	
	// Command parsed from position 0 in the argument list
	String command;
	
	
	// Add new option to the list of available options provided with each command
	public void addOption(String name, String alternateName, Boolean required, String description, Boolean hidden) {
		Option o = new Option();
		o.name = name;
		o.alternateName = alternateName;
		o.required = required;
		o.description = description;
		o.hidden = hidden;
		Options.add(o);
	}
	
	// This is the main parse routine - pass it the list of arguments starting with the command.
	public int parse(String args[]) {
		int result = ERROR_SUCCESS;
		// o starts as a placeholder Option rather than null. The command token and any tokens
		// before the first recognised option are appended to this discarded value.
		Option o = new Option();
		if (args.length > 0) { // if arguments provided
			if (args[0].startsWith("-")) // make sure the first argument isn't an option
				result = ERROR_INVALID_COMMAND;
			else { // ok the first argument isn't an option 
				command = args[0]; // so set the command
                for (String a : args) { // process the arguments
                	if (a.startsWith("-")) {
                		// Only the leading hyphen is removed. Matching is against name only and
                		// ignores case, so "-in" and "-IN" both select IN.
                		a = a.substring(1,a.length()); // if this token starts with a hyphen then remove it
                		for (Option op : Options){  // and see if a match could be found in our available options
                			if (op.name.equalsIgnoreCase(a))
                				o = op; // if so then make note of it for the next round
                		}
                	} else
           				if (o!=null) { // and if it doesn't match an option then add it to o's value string
           					if (o.value.length()>0) // ok if we have more than one token as this option's value
           						o.value = o.value + ","; // then separate them with a comma
           					// Values are upper-cased, and several tokens are joined with commas.
           					// For example "-IN a.apk b.apk" gives "A.APK,B.APK".
           					o.value = o.value + a.toUpperCase();
           				} 
                }
            }
			// Checked only when an option was given (o is then no longer the unnamed placeholder), so a
			// command such as VERSION that takes no options still parses.
			for (Option op : Options){ // after we've parsed all of the arguments	
				if (o.name.length()>0 && op.required && (op.value.equals(""))) // if this option is required but it doesn't have a value
					result = ERROR_REQUIRED_MISSING; // flag the error
            }
		}
		else // otherwise no arguments provided to the program
			result = ERROR_NO_ARGUMENTS; // so flag the error
			
		return result;
	}
	
	// Simple getters for the command and options
	public String getCommand() {
		return command;
	}
	
	/**
	 * Returns "" for an unknown name, and a known option with no value also yields "". Callers can
	 * therefore call string methods on the result without a null check.
	 */
	public String getOptionValue(String o) {
		for (Option op : Options){ 
			if (op.name.equalsIgnoreCase(o))
				return op.value;
        }
		return "";
	}

}

// Basic class used by the parser to store arguments found for each command
public class Option {
	/**
	 * Every field has a non-null default, so the parser can append to value and test required
	 * without null checks.
	 */
	public String name="";
	public String alternateName="";
	public Boolean required=false;
	public String description="";
	public String value="";
	public Boolean hidden=false;
}

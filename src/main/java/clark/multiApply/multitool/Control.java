package clark.multiApply.multitool;

/**
 * A control operator of a MultiQuery: a jump to the step labelled target, taken if its type's
 * test holds. Types: 1 IF (xpath true), 2 IF NOT, 3 IF CHANGED (last query applied), 4 IF NOT
 * CHANGED, 5 GOTO; type 0 marks an included MultiQuery, which never jumps.
 */
public class Control {

	public short type;
	public String xpath;
	/** Label of the step to jump to, or "&lt;break&gt;" to end the run. */
	public String target;
	/** Name shown for type 0 (the included MultiQuery). */
	private String name;

	public Control(short type, String xpath, String target) {
		this.type = type;
		this.xpath = xpath;
		this.target = target;
	}

	/** The entry of an included MultiQuery named value. */
	public Control(String value) {
		this((short) 0, "", "");
		name = value;
	}

	/** Name shown to the user. */
	public String getDescr() {
		switch (type) {
		case 1:
			return "IF";
		case 2:
			return "IF NOT";
		case 3:
			return "IF CHANGED";
		case 4:
			return "IF NOT CHANGED";
		case 5:
			return "GOTO";
		default:
			return name == null ? "" : name;
		}
	}

	/** Name written to the query, the form decodeType reads. */
	public String getDescrNorm() {
		return getDescr().replace(' ', '_');
	}

	/** Type of a name written by getDescrNorm (case and spaces ignored), or -1. */
	public static short decodeType(String str) {
		str = str.trim().replace(' ', '_');
		if (str.equalsIgnoreCase("IF"))
			return 1;
		if (str.equalsIgnoreCase("IF_NOT"))
			return 2;
		if (str.equalsIgnoreCase("IF_CHANGED"))
			return 3;
		if (str.equalsIgnoreCase("IF_NOT_CHANGED"))
			return 4;
		if (str.equalsIgnoreCase("GOTO"))
			return 5;
		return -1;
	}
}

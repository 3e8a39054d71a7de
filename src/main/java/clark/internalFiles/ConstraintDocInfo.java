package clark.internalFiles;

/**
 * A DocInfo for value constraints that adds the constraint's description and its type code.
 */
public class ConstraintDocInfo extends DocInfo {

	private String description;
	private String type;

	public ConstraintDocInfo(String docName, String docFileName, String dtdName, String time, boolean isValid, String status, String description, String type)
	{
		super(docName, docFileName, dtdName, time, isValid, status);
		this.description = description;
		this.type = type;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
}

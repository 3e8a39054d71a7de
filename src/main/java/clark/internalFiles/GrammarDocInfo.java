/*
 * Extends the DocInfo record of a document with three grammar flags: compiled, editable and left
 * to right. Each flag is set at construction and can be changed through its setter.
 */
package clark.internalFiles;

public class GrammarDocInfo extends DocInfo {

	private boolean isCompiled;
	private boolean isEditable;
	private boolean leftToRight;

	public GrammarDocInfo(String docName, String docFileName, String dtdName, String dtdFileName, boolean p_isHidden, String p_editor, boolean is_Compiled, boolean is_Editable, boolean left_ToRight)
	{
		super(docName, docFileName, dtdName, dtdFileName, p_isHidden, p_editor);
		isCompiled = is_Compiled;
		isEditable = is_Editable;
		leftToRight = left_ToRight;
	}

	/**
	 * Same as the first constructor but without the editor argument, which leaves the editor to
	 * the five-argument DocInfo constructor.
	 */
	public GrammarDocInfo(String docName, String docFileName, String dtdName, String dtdFileName, boolean p_isHidden, boolean is_Compiled, boolean is_Editable, boolean left_ToRight)
	{
		super(docName, docFileName, dtdName, dtdFileName, p_isHidden);
		isCompiled = is_Compiled;
		isEditable = is_Editable;
		leftToRight = left_ToRight;
	}

	public boolean getIsCompiled()
	{
		return isCompiled;
	}

	public boolean getIsEditable()
	{
		return isEditable;
	}

	public boolean getLeftToRight()
	{
		return leftToRight;
	}

	public void setIsCompiled(boolean isCompil)
	{
		isCompiled = isCompil;
	}

	public void setIsEditable(boolean isEdit)
	{
		isEditable = isEdit;
	}

	public void setLeftToRight(boolean leftToRight)
	{
		this.leftToRight = leftToRight;
	}

}

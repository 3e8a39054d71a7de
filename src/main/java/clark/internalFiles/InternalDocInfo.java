/*
 * Adds a string index to the DocInfo record of a document; either constructor sets it and setIndex
 * replaces it, and the shorter constructor omits the editor argument.
 */
package clark.internalFiles;

public class InternalDocInfo extends DocInfo
{
	private String index;

	public InternalDocInfo(String docName, String docFileName, String dtdName, String dtdFileName, boolean p_isHidden, String p_editor, String docIndex) {
		super(docName, docFileName, dtdName, dtdFileName, p_isHidden, p_editor);
		index = docIndex;
	}
	public InternalDocInfo(String docName, String docFileName, String dtdName, String dtdFileName, boolean p_isHidden, String docIndex) {
		super(docName, docFileName, dtdName, dtdFileName, p_isHidden);
		index = docIndex;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String newIndex) {
		index = newIndex;
	}
}

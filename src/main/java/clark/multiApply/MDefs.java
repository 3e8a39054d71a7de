/*
 * Integer constants shared by the multi-apply code: tool and dialog IDs, dialog styles, output
 * layouts and write modes. IDs 1 to 17 are consecutive, and QueryChooser uses them minus one as
 * slots in its per-tool array. IDs 101 to 106 cover the multi-query and manager dialogs.
 */
package clark.multiApply;

public class MDefs
{
	public static final int DIALOG_CONCORDANCE=1;
	public static final int DIALOG_CONSTRAINTS=2;
	public static final int DIALOG_ENTITY_CONVERTER=3;
	public static final int DIALOG_EXTRACT=4;
	public static final int DIALOG_GRAMMAR=5;
	public static final int DIALOG_GRAMMAR_GROUP=6;
	public static final int DIALOG_INSERT_ATTRIBUTE=7;
	public static final int DIALOG_INSERT_CHILD=8;
	public static final int DIALOG_INSERT_PARENT=9;
	public static final int DIALOG_INSERT_SIBLING=10;
	public static final int DIALOG_REMOVE=11;
	public static final int DIALOG_RENAME=12;
	public static final int DIALOG_REPLACE=13;
	public static final int DIALOG_SORT=14;
	public static final int DIALOG_STATISTIC=15;
	public static final int DIALOG_XSLT=16;
	public static final int DIALOG_XPATH_TRANSFORMATION=17;
	/**
	 * 28 lies outside the 1 to 17 range and is not DIALOG_MULTIQUERY, so QueryChooser stores no
	 * last query name for this tool.
	 */
	public static final int DIALOG_NN=28;
	public static final int DIALOG_MULTIQUERY=101;
	public static final int DIALOG_MULTIQUERY_EX=102;
	
	public static final int DIALOG_ADD_MULTIQUERY=103;
	
	public static final int DIALOG_DOCUMENT_MANAGER=104;
	public static final int DIALOG_GRAMMAR_MANAGER=105;
	public static final int DIALOG_VALUE_CONSTRAINTS_MANAGER=106;
	
	public static final int STANDART=1;
	public static final int EXTENDED=2;
    
    public static final int OUTPUT_SEPARATE=1;
    public static final int OUTPUT_UNITED=2;

    public static final int MODE_OVERWRITE=1;
    /**
     * validOutPuttoTree skips its duplicate check when overwrite is set together with this mode.
     */
    public static final int MODE_CREATENEW=2;
}

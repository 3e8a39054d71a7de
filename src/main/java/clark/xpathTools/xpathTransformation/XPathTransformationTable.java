package clark.xpathTools.xpathTransformation;

import clark.common.TableHandler;
import clark.tokenizer.TokeTable;

/**
 *  This class represents the JTable in which the source-destination pairs are
 *  listed.
 *
 */
public class XPathTransformationTable extends TokeTable {

  /**
   *  Constructor for the XPathTransformationTable object.
   *
   *@param  model  The TableHandler backing this table.
   */
  public XPathTransformationTable(TableHandler model) {
    // Rows and columns come entirely from the given model; this class adds nothing to them.
    super(model);
  }

}

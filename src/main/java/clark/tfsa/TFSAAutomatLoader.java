package clark.tfsa;

import clark.editor.ClarkEditor;
import clark.editor.ImportExport.ImportOptionsDialog;
import clark.fa.CharFDA;
import clark.fa.Dictionary;
import clark.fa.builder.Automaton;
import clark.fa.builder.avl.AVLMatrix;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.GrammarDocumentManager;
import clark.loader.DefaultFileFilter;
import clark.loader.XMLReader;
import clark.tfsa.tfsaio.TFSAIOManager;

import java.util.Hashtable;

import javax.swing.JOptionPane;

public class TFSAAutomatLoader {
            
    boolean leftToRight;

    String name;
    String fileString;

    int root1, root2, root3;
    int[][] matrix1, matrix2, matrix3;
    private AVLMatrix returnObject1, returnObject2, returnObject3;
    Hashtable variables = new Hashtable();

    private static final char SEPARATOR = '\u0003';

    Automaton[] autFSA = new Automaton[3];

    public boolean loadFromFile( String fileName, TFSAIOManager fileMan, TFSAEditorDialog frame, String corpus, StringBuffer nameOut, StringBuffer path ) {
	try{
	    int[] pos = {0};

	    fileString = XMLReader.readData( fileName, DefaultFileFilter.UTF_16LE, false);

	    char common = loadCommon( pos, fileString);

	    if ( common == TFSAAutomatPrinter.VERSION_2 )
		loadVERSION_2( pos );
	    else if ( (common == TFSAAutomatPrinter.VERSION_1) || (common == '0') ){ // momentalne je to jedno
		loadVERSION_1( pos );
		convertor();
	    }
	    else
		return false;
	    if(fileMan == null) {
		return true;
	    }
	    String localName = name;
	    ClarkEditor.clarkFrame.clearStatus();
	    //only for interactive version:
	    GrammarDocumentManager GDoc = GrammarDocumentManager.getManager();
	    String goodName = null;
	    if ( GDoc.isAvailable( corpus, localName ) ) {			
		ImportOptionsDialog dialog = new ImportOptionsDialog(frame, true, null, null,null);
		short mode = dialog.getOptionsMode();
		
		if (!dialog.getIsOK()) {
		    return false;
		}
		boolean[] cancel = {false};
		goodName = ImportOptionsDialog.getImportedName(localName, mode, "Grammar", cancel);
		if (cancel[0] || goodName == null) {
		    return false;			
		}
	    }
	    
	    boolean replace = false;
	    String path1;
		    
	    if (goodName != null) {
		if (localName.equals(goodName)) {
		    path1 = GDoc.getDocFileName(corpus, localName);
		    replace = true; 
		} else {
		    localName = goodName;
		    path1 = fileMan.generateOutFileName();
		}
	    } else {
		path1 = fileMan.generateOutFileName();
	    }
	    ClarkEditor.clarkFrame.setStatus("Saving grammar automation to internal format: ");
	    if ( !fileMan.saveTFSAAutomat( DocumentUtils.unifyCorpusAndDoc( corpus, localName ), path1, autFSA)) {
		ClarkEditor.clarkFrame.clearStatus();
		throw new Exception("Problem with saving automation to internal format!");
	    }
	    if ( replace ) {
		frame.updateDocTime( corpus, this.name );
	    }

	    nameOut.append( localName );
	    path.append(path1);

	    return true;
	}
	catch ( Exception ex ) {
	    JOptionPane.showMessageDialog(frame,"Error occurred while loading!\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	    return false;
	}
    }

    private void loadVERSION_1( int[] pos ){ //pre spatnu kompatibilitu VERSION 0
        getVariables( pos );
        getAutomats( pos );
    }
    
    private void getAutomats( int[] pos ){
        root1 = Integer.parseInt( getNext( pos, fileString )); // root1
        String s = getNext( pos, fileString );
        matrix1 = convertStringtoCharFDA( s.substring( 0, s.length()-1 ));
        s = getNext( pos, fileString ); // returnobject1
        returnObject1 = convertStringtoAVL( s.substring( 0, s.length()-1 ));

        root2 = Integer.parseInt( getNext( pos, fileString ));
        s = getNext( pos, fileString );
        matrix2 = convertStringtoCharFDA( s.substring( 0, s.length()-1 ));
        s = getNext( pos, fileString );
        returnObject2 = convertStringtoAVL( s.substring( 0, s.length()-1 ));

        root3 = Integer.parseInt( getNext( pos, fileString ));
        s = getNext( pos, fileString );
        matrix3 = convertStringtoCharFDA( s.substring( 0, s.length()-1 ));
        s = getNext( pos, fileString );
        returnObject3 = convertStringtoAVL( s.substring( 0, s.length()-1 ));
    }

    private AVLMatrix convertStringtoAVL( String toConvert) {
        int begin = 0;
        int end = toConvert.indexOf( SEPARATOR, begin );
        Object someObject = toConvert.substring( begin, end );
        try {
            someObject = Integer.decode( (String)someObject );
        } catch ( Exception e ){}

        begin = end +1;
        int afterBegin = toConvert.indexOf( SEPARATOR, begin );
        if ( afterBegin == -1 ) {
            int returnNumber = Integer.parseInt( toConvert.substring( begin, toConvert.length() ) );
            return new AVLMatrix(returnNumber, 0, someObject);
        }
        int returnNumber = Integer.parseInt( toConvert.substring( begin, afterBegin ) );
        AVLMatrix returnSTOMatrix = new AVLMatrix(returnNumber, 0, someObject);

        begin = afterBegin+1;
        while( true ) {
            end = toConvert.indexOf( SEPARATOR, begin );
            someObject = toConvert.substring( begin, end );
            try {
                someObject = Integer.decode( (String)someObject );
            } catch ( Exception e ){}
            begin = end +1;
            end = toConvert.indexOf( SEPARATOR, begin );
            if ( end == -1 ) {
                AVLMatrix.insert( returnSTOMatrix, Integer.parseInt( toConvert.substring( begin, toConvert.length() )), someObject );
                break;
            } else {
                AVLMatrix.insert( returnSTOMatrix, Integer.parseInt( toConvert.substring( begin, end )), someObject );
            }
            begin = end +1;
        }

        return returnSTOMatrix;
    }

    private void getVariables( int[] pos ){
        int number = Integer.parseInt( getNext( pos, fileString ));
        for ( int i = 0; i < number; i++ ) {
            int begin = 0;
            String temp = getNext( pos, fileString );
            int end = temp.indexOf( SEPARATOR, begin );
            String variable = temp.substring( begin, end );
            begin = end+1;
            end = temp.indexOf( SEPARATOR, begin );
            Boolean hidden = new Boolean( temp.substring( begin, end ));
            begin = end+1;
            int[][] autFSA;
            if ( temp.length() != begin ) {
                autFSA = convertStringtoCharFDA( temp.substring( begin, temp.length()-1 ));
            } else autFSA = null;
            Object something[] = {hidden, autFSA};
            variables.put( variable, something );
        }
    }
        
    private int[][] convertStringtoCharFDA( String s ){
        int index = 0, index2 = 0;
        int end = s.indexOf( SEPARATOR );
        String sToNumber = s.substring( 0, end  );
        String pass = s.substring( end+1, s.length() );
        int[][] return_int = new int[2][Integer.parseInt(sToNumber)];
        while( true ){
            end = pass.indexOf( SEPARATOR, index );
            sToNumber = pass.substring( index, end );
            index = end +1;
            return_int[0][index2] = Integer.parseInt(sToNumber);
            end = pass.indexOf( SEPARATOR, index );
            if ( end == -1 ) {
                sToNumber = pass.substring( index, pass.length() );
                return_int[1][index2] = Integer.parseInt(sToNumber);
                break;
            } else {
                sToNumber = pass.substring( index, end );
            }
            index = end +1;
            return_int[1][index2] = Integer.parseInt(sToNumber);
            index2++;
        }
        return return_int;
    }
    
    private void convertor(){
        ReadMatrixOld reader = new ReadMatrixOld();

        reader.setState(root1);
        reader.setRoot(root1);
        reader.setMatix(matrix1);
        reader.setAVL(returnObject1);
        autFSA[0] = reader.convertToAutomat();

        reader.setState(root2);
        reader.setRoot(root2);
        reader.setMatix(matrix2);
        reader.setAVL(returnObject2);
        autFSA[1] = reader.convertToAutomat();

        reader.setState(root3);
        reader.setRoot(root3);
        reader.setMatix(matrix3);
        reader.setAVL(returnObject3);
        autFSA[2] = reader.convertToAutomat();
    }

    private void loadVERSION_2( int[] pos ) {
        for ( int i = 0; i < 3; i++ ) {
            if ( isDict( pos, fileString )) {
                autFSA[i] = new Dictionary();
                ((Dictionary)autFSA[i]).loadFromFile( pos, fileString );
            } else {
                autFSA[i] = CharFDA.createAutomation();
                ((CharFDA)autFSA[i]).loadFromFile( pos, fileString );
            }
        }
    }

    private boolean isDict( int[] pos, String text ) {
        if ( (getNext( pos, text )).charAt(0) == 'D' )
            return true;
        return false;
    }

    private char loadCommon( int[] pos, String text ){
        String s = getNext( pos, text );
	
        int index = 0;
	//VERSION_1 is for backward compability
        char version  = s.charAt(index);
        if ( version != '0' && version != TFSAAutomatPrinter.VERSION_1 ) {
            index++;
	} else {
	    version = TFSAAutomatPrinter.VERSION_1;
	}
        if ( s.charAt(index) == '1' )
            leftToRight = true;
        else
            leftToRight = false;
        index++;
        name = s.substring( index, s.length() );
        return version;
    }

    public static String getNextSep( int[] pos, String text ) {
        if( pos[0] == text.length() )
            return null;
        int end = text.indexOf('|', pos[0]);
        if( end == -1 ) {
            int start = pos[0];
            pos[0] = text.length();
            return text.substring(start, pos[0]);
        }
        int start = pos[0];
        pos[0] = end + 1;
        return text.substring(start, end);
    }
    public static String getNext( int[] pos, String text ) { 
        int end = text.indexOf("\n", pos[0]);
        if( end != -1 ) {

            int start = pos[0];
            pos[0] = end + 1;
            return text.substring(start, end);
        }
        return text.substring(pos[0], text.length());
    }

    public Automaton[] getAutomations() {
        return autFSA;
    }
}

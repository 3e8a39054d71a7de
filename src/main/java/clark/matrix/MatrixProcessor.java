/*
 * Runs a recurrent network over a window of word feature vectors and ranks candidate words by the
 * network's output. The constructor sizes the layers and loads the weight matrices matrixM and
 * matrixN, first from a serialized cache and otherwise from a bracketed text file that is then
 * cached. It also seeds the context layer randomly. Each processWindow call feeds the input plus
 * the current context through matrixM to the hidden layer, blends the hidden layer into the
 * context, then scores 36 outputs through matrixN and orders the candidate rows of features by
 * those scores. Context state persists across calls and can be saved and restored through the two
 * context accessors.
 */
package clark.matrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class MatrixProcessor {
	/**
	 * Weight of the new hidden layer when it is blended into the context layer; the old context
	 * keeps 1 - BETA = 0.7 of itself on each step.
	 */
	public static final double BETA = 0.3;

	/**
	 * Width of one word's feature vector and of the output layer; the input holds WINDOW_LEN
	 * words, 7 * 36 = 252 values.
	 */
	public static final int WORD_LEN = 36;

	public static final int WINDOW_LEN = 7;

	public static final int TARGET_WORD = 2;

	//--------------------------------------------------------------------------------------
	public double[] input_vector, hidden_vector, context_vector, output_vector, IC_vector;
	/**
	 * All layer arrays are allocated once in initData and reused by every call, so concurrent
	 * calls on one instance would overwrite each other's values.
	 */
	public double[][] matrixM, matrixN;

	//------------------------------------------------------------------------------------------
	public static final String matrixMsrc = "resources/nnet/matrixM.txt";

	public static final String matrixNsrc = "resources/nnet/matrixN.txt";

	/**
	 * Paths are relative to the process working directory; each .bin file is a serialized copy
	 * written after its .txt source has been parsed.
	 */
	public static final String matrixMbin = "resources/nnet/matrixM.bin";

	public static final String matrixNbin = "resources/nnet/matrixN.bin";

	//----------------------------------------------------------------------------------------
	public MatrixProcessor() throws Exception {
		// initData must allocate context_vector before initContextLayer fills it; a text-parse
		// failure propagates out of the constructor.
		initData();
		initContextLayer();
	}

	//----------------------------------------------------
	public int[][] processWindow(double[] input, double[][] features) {
		// input.length is used as the offset, so input must be exactly 252 long for the context to
		// land in the last 126 of matrixM's 378 columns.
		System.arraycopy(input, 0, IC_vector, 0, input.length);
		System.arraycopy(
			context_vector, 
			0, 
			IC_vector, 
			input.length, 
			context_vector.length
			);
		// The hidden layer is computed from the context as it was before this call, and the
		// context is updated only afterwards, so each window sees the previous window's state.
		produceHiddenLayer(IC_vector, matrixM);
		updateContextLayer(hidden_vector);
		return produceResultLayer(features);
	}

	//----------------------------------------------
	private void produceHiddenLayer(
		double[] inputs, 
		double[][] weights
		) {
		double sum;
		// Hidden unit i is the sigmoid of row i of weights dotted with inputs; weights needs at
		// least hidden_vector.length rows, and inputs needs at least weights[0].length values.
		for (int i = 0; i < hidden_vector.length; ++i) {
			sum = 0;
			for (int j = 0; j < weights[0].length; ++j) {
				sum += weights[i][j] * inputs[j];
			}
			hidden_vector[i] = calcSigm(sum);
		}
	}

	//--------------------------------------------------------------------------------------------------------
	private void updateContextLayer(double[] hidden) {
		for (int i = 0; i < context_vector.length; ++i) {
			// Exponential moving average, e.g. context 0.5 and hidden 1.0 give 0.7 * 0.5 + 0.3 *
			// 1.0 = 0.65.
			context_vector[i] =
				(1 - BETA) * context_vector[i] +
				BETA * hidden[i];
		}
	}

	//-------------------------------------------------------------------------------------
	private int[][] produceResultLayer(double[][] features) {
		double sum;		
		// With a single candidate there is nothing to rank: word 0 gets 100 and the output layer
		// is not computed.
		if (features.length == 1) {
			int[][] result = new int[2][1];
			result[0][0] = 0;
			result[1][0] = 100;
			return result;
		} else {
			// Output j is the sigmoid of row j of matrixN dotted with the hidden layer of this
			// window.
			for (int i = 15, j = 0; j < output_vector.length; ++j) {
				sum = 0;
				for (int k = 0; k < matrixN[0].length; ++k) {
					sum += matrixN[j][k] * hidden_vector[k];
				}
				output_vector[j] = calcSigm(sum);
			}
			return beeee(output_vector, features);
		}
	}

	//--------------------------------------------------------------------------------
	public int[][] beeee(double[] scores, double[][] features) {
		// collect POS values
		double[] remaining = new double[scores.length];
		System.arraycopy(scores, 0, remaining, 0, remaining.length);
		int[] positions = new int[scores.length];
		// Selection sort over a copy. Each pass takes the highest remaining score and overwrites
		// it with Double.MIN_VALUE, the smallest positive double, which drops it below positive
		// sigmoid outputs. positions[0..14] lists indices 0..14 best first, then positions[15..35]
		// lists 15..35 best first; ties go to the lower index.
		for (int i = 0; i < 15; ++i) {
			positions[i] = determineBestPOS(remaining, 0, 15);
			remaining[positions[i]] = Double.MIN_VALUE;
		}
		for (int i = 15; i < scores.length; ++i) {
			positions[i] = determineBestPOS(remaining, 15, remaining.length);
			remaining[positions[i]] = Double.MIN_VALUE;
		}
		// find best ranks
		int[] ranks = new int[features.length];
		boolean[] available = new boolean[features.length];
		Arrays.fill(available, true);
		int[] diffHolder = new int[1];
		// Each call removes the current best available word, so ranks becomes a full ordering of
		// the feature rows, best first; diffHolder is only scratch here.
		for (int i = 0; i < ranks.length; ++i) {
			ranks[i] = findBestRang(
				available, 
				diffHolder, 
				positions,
				scores,
				features
				);
		}
		// find important features
		int[] important = findImportantFeats(
			ranks, 
			positions, 
			scores, 
			features
			);
		
		//collect final results
		int[][] result = new int[2][];
		result[0] = ranks;
		result[1] = new int[ranks.length];
		// result[0] holds word indices in rank order and result[1] holds a percentage per rank.
		// Rank 0 gets 100, and rank i gets how far the score of its deciding feature falls below
		// rank 0's, e.g. 0.8 and 0.6 give (0.8 - 0.6) / 0.8 * 100 = 25. A rank with no deciding
		// feature gets -1.
		result[1][0] = 100;
		if (important[0] != -1) {
			for(int i = 1; i < important.length; ++i) {
				if (important[i] != -1)
					result[1][i] = (int)
						((scores[important[0]] - scores[important[i]]) /
						scores[important[0]] * 100);
				else
					result[1][i] = -1;
			}
		} else {
			// When the top word has no deciding feature, the whole row, including the 100 at index
			// 0, becomes -600.
			Arrays.fill(result[1], -600);
		}
		return result;
	}

	//------------------------------------------------------------------------------------------
	public int[] findImportantFeats(
		int[] ranks,
		int[] positions,
		double[] scores,
		double[][] features
		) {
		int i;
		// important[i] starts as the first feature, in positions order, where ranks[i] and ranks[i
		// + 1] differ, or -1 if their rows are identical.
		int[] important = new int[ranks.length];
		int[] diffHolder = new int[1];		
		
		for (i = 0; i < important.length - 1; ++i) {
			isBigger(
				ranks[i],
				ranks[i + 1],
				diffHolder,
				positions,
				scores,
				features
				);
			important[i] = diffHolder[0];
		}
		// The search for the last-ranked word is limited to the first 15 features plus those the
		// mask allows for that word. It needs at least two ranked words, which holds because
		// produceResultLayer handles a single row separately.
		boolean[] mask = findRelatedFeatureMask(features[ranks[ranks.length - 1]]);
		Arrays.fill(mask, 0, 15, true);
		// the last word is compared against the one ranked before it
		important[ranks.length - 1] = -1;
		for (i = 0; i < positions.length; ++i) {
			if (mask[positions[i]] &&
				features[ranks[ranks.length - 1]][positions[i]] == 1 &&
				features[ranks[ranks.length - 2]][positions[i]] == 0) {
				important[ranks.length - 1] = positions[i];
				break;
			}
		}
		
		//look for goodpos
		for (i = 1; i < important.length; ++i) {
			// When a rank's chosen feature scores higher than the previous rank's, the scan
			// restarts at that feature in positions order and takes the first one that ranks[i]
			// has and ranks[i - 1] lacks. If none is found, the entry is kept. A replacement at i
			// is seen by the comparison at i + 1.
			if (important[i] != -1 &&
				important[i - 1] != -1 &&
				scores[important[i]] > scores[important[i - 1]]) {
				int k = 0;
				while (positions[k] != important[i]) {
					++k;
				}
				for (; k < positions.length; ++k) {
					if (features[ranks[i]][positions[k]] == 1 &&
						features[ranks[i - 1]][positions[k]] == 0) {
						important[i] = positions[k];
						break;
					}
				}
			}
		}

	return important;
	}

	//----------------------------------------------------------------------------------------------------------------
	public int findBestRang(
		boolean[] available, 
		int[] diffHolder,
		int[] positions,
		double[] scores,
		double[][] features
		) {
		// Linear scan keeping the current winner; a later word replaces it only when isBigger says
		// it is strictly larger, so among identical rows the lowest index wins. available needs at
		// least one true entry, otherwise best stays -1 and the write below throws.
		int best = -1;
		diffHolder[0] = -1;
		for (int i = 0; i < available.length; ++i) {
			if (available[i]) {
				if (best == -1) {
					best = i;
				} else {
					if (isBigger(
						i,
						best,
						diffHolder,
						positions, 
						scores, 
						features
						)
					) {
						best = i;
					}
				}
			}
		}
		available[best] = false;
		return best;
	}

	//------------------------------------------------------------------------------------------
	private boolean isBigger(
		int wordA,
		int wordB,
		int[] diffHolder,
		int[] positions,
		double[] scores, 
		double[][] features
		) {
		// Lexicographic comparison of two rows, visiting features in positions order, so the 15
		// best-scored of features 0..14 come first. The first difference decides and is stored in
		// diffHolder[0]. E.g. if the top-scored feature is 1 for wordA and 0 for wordB, wordA is
		// bigger whatever follows.
		for (int i = 0; i < 15; ++i) {
			if (features[wordA][positions[i]] != features[wordB][positions[i]]) {
				diffHolder[0] = positions[i];
				return (features[wordA][positions[i]] > features[wordB][positions[i]]) ?
					true : 
					false;
			}
		}
		for (int i = 15; i < positions.length; ++i) {
			if (features[wordA][positions[i]] != features[wordB][positions[i]]) {
				diffHolder[0] = positions[i];
				return (features[wordA][positions[i]] > features[wordB][positions[i]]) ?
					true : 
					false;
			}
		}
		diffHolder[0] = -1;
		return false;
	}

	//--------------------------------------------------------------------------------------------------------------
	private int findFinalChoice(
		double[] scores, 
		boolean[] available, 
		int[] matches, 
		double[][] features
		) {
		// Repeatedly takes the highest-scoring available feature. If any remaining match has it,
		// matches lacking it are set to -1; otherwise none is dropped. The taken score is
		// overwritten in the caller's array, and the loop stops once one match remains or no score
		// exceeds Double.MIN_VALUE.
		while (countActiveMatches(matches) > 1) {
			double best = Double.MIN_VALUE;
			int bestPos = -1;
			for (int i = 0; i < scores.length; ++i) {
				if (available[i] && scores[i] > best) {
					best = scores[i];
					bestPos = i;
				}
			}
			if (bestPos == -1) {
				break;
			} else {
				boolean found = false;
				for (int i = 0; i < matches.length; ++i) {
					if (matches[i] != -1 && features[matches[i]][bestPos] == 1) {
						found = true;
						break;
					}
				}
				if (found) {
					for (int i = 0; i < matches.length; ++i) {
						if (matches[i] != -1 && features[matches[i]][bestPos] == 0)
							matches[i] = -1;
					}
				}
				scores[bestPos] = Double.MIN_VALUE;
			}
		}
		// Returns the first surviving match, or -1 when none is active.
		for (int i = 0; i < matches.length; ++i) {
			if (matches[i] != -1) {
				return matches[i];
			}
		}
		return -1;
	}

	//--------------------------------------------------------------
	private int countActiveMatches(int[] matches) {
		int count = 0;
		for (int i = 0; i < matches.length; ++i) {
			if (matches[i] != -1)
				++count;
		}
		return count;
	}

	//-----------------------------------------------------------
	private boolean[] findRelatedFeatureMask(double[] feature) {
		boolean[] mask = new boolean[feature.length];
		Arrays.fill(mask, false);
		//--find POS--------------------
		int i = -1;
		// Takes the first of features 0..15 equal to 1; if none is, i stays -1.
		for (int j = 0; j < 16; ++j) {
			if (feature[j] == 1) {
				i = j;
				break;
			}
		}
		//--populate mask---------------
		switch (i) {
			case -1: // no POS set
				mask[30] = true;
				mask[31] = true;
				return mask;
			// Case 2 enables only 28 and 29, and cases 5, 9, 10, 13 and 14 return an all-false
			// mask; findImportantFeats turns 0..14 on regardless.
			case 2:
				mask[28] = true;
				mask[29] = true;
				return mask;
			case 5:
				return mask;
			case 9:
				return mask;
			case 10:
				return mask;
			case 13:
				return mask;
			case 14:
				return mask;
		}
		//--rest----------------------
		// feature groups relevant to the detected POS
		mask[15] = i == 0 || i == 6 || i == 7; 
		mask[16] = mask[15]; 
		mask[17] = mask[15];
		mask[18] = i != 2;  
		mask[19] = mask[18];	
		mask[20] = mask[18];
		mask[21] = mask[18];
		mask[22] = mask[18];
		mask[23] = mask[18];
		mask[24] = i == 0 || i == 1;
		mask[25] = mask[24];
		mask[26] = mask[24];
		mask[27] = mask[24];
		mask[28] = i == 0 || i == 2;
		mask[29] = mask[28];
		mask[32] = i != 2 && i != 6 && i != 8; 
		mask[33] = mask[32];
		mask[34] = i == 0;
		mask[35] = i == 3 || i == 4;
		return mask;
	}

	//---------------------------------------------------------------------------
	private int[] getMatchesForPOS(int pos, double[][] features) {
		// Counts first and then fills, so the result is exactly sized; indices ascend, and an
		// empty array means no word has the feature.
		int count = 0;
		for (int i = 0; i < features.length; ++i) {
			if (features[i][pos] == 1)
				++count;
		}
		int[] matches = new int[count];
		int k = 0;
		for (int i = 0; i < features.length; ++i) {
			if (features[i][pos] == 1)
				matches[k++] = i;
		}
		return matches;
	}

	//--------------------------------------------------------------------------------
	private int[] getMatchesForNonPOS(double[][] features, int limit) {
		// Keeps words whose largest value among features 0..limit-1 is 0, which for 0/1 rows means
		// none of those features is set; limit must be at least 1.
		int count = 0;
		for (int i = 0; i < features.length; ++i) {
			if (features[i][determineBestPOS(features[i], 0, limit)] == 0)
				++count;
		}
		int[] matches = new int[count];
		int k = 0;
		for (int i = 0; i < features.length; ++i) {
			if (features[i][determineBestPOS(features[i], 0, limit)] == 0)
				matches[k++] = i;
		}
		return matches;
	}

	//------------------------------------------------------------------------------
	private int determineBestPOS(double[] values, int from, int to) {
		// Argmax over [from, to) using strict >, so ties keep the lowest index; from must be a
		// valid index, and an empty range returns from.
		int best = from;
		double bestValue = values[from];
		for (int i = from; i < to; ++i) {
			if (values[i] > bestValue) {
				best = i;
				bestValue = values[i];
			}
		}
		return best;
	}

	//--------------------------------------------------------------
	private double calcSigm(double x) {
    	// Logistic function, e.g. x = 0 gives 0.5 and large negative x gives values near 0.
    	return 1 / (1 + Math.exp(-x));
    }

	//-------------------------------------------------
    void initContextLayer() {
    	// Seeds each context unit uniformly in [0, 1), so two processors answer the same first
    	// windows differently unless setContextLayerContent sets the state.
    	for (int i = 0; i < context_vector.length; ++i) {
    		context_vector[i] = Math.random();
    	}
    }

    //----------------------------------------
    private void initData() throws Exception {
    	input_vector = new double[WINDOW_LEN * WORD_LEN]; //252;
    	hidden_vector = new double[126];
    	context_vector = new double[hidden_vector.length]; //126;
    	output_vector = new double[WORD_LEN]; // 36
    	// IC_vector holds the input and then the context, 252 + 126 = 378, which is matrixM's
    	// column count; matrixN's 126 columns match the hidden layer it multiplies.
    	IC_vector = new double[input_vector.length + context_vector.length];
    	matrixM = new double[hidden_vector.length][IC_vector.length]; //126 * 378
    	matrixN = new double[output_vector.length][context_vector.length]; //36 * 126
    	// The matrices are allocated before loading because the text loader fills them in place
    	// and checks each row against their shape.
    	loadMatrix(matrixMbin, matrixMsrc, matrixM);   	
    	loadMatrix(matrixNbin, matrixNsrc, matrixN);
    }

    //---------------------------------------------------------------------------
    private void loadMatrix(
    	String binPath,
    	String srcPath,
    	double[][] matrix) 
    throws Exception {
	  File file;
	  FileInputStream stream = null;
	  double[][] loaded;
    	file = new File(binPath);
        boolean success = false;
    	// A readable cache wins, and its rows are copied into matrix by reference. If the cache
    	// has fewer rows than matrix, or holds another type, the exception is caught and the text
    	// source is used.
    	if (file.exists()) {
    		try {
    			stream = new FileInputStream(file);
    			loaded = (double[][]) new ObjectInputStream(stream).readObject();    			
    			if (loaded != null)
    				System.arraycopy(loaded, 0, matrix, 0, matrix.length);    			
    			stream.close();
                success = true;
    		} catch (Exception e) {
    			if (stream != null) {
    				try { stream.close(); } catch (Exception ignored) {}
    			}
    		}
    	}
        // Errors from parsing the text propagate; a failure to rewrite the cache is ignored, so
        // the text is simply parsed again on the next start.
        if (!success) {
            loadMatrixSrc(srcPath, matrix);
            // cache the parsed matrix in binary form
            try {
    	        FileOutputStream out = new FileOutputStream(binPath);
    	        new ObjectOutputStream(out).writeObject(matrix);
    	        out.close();
    	    } catch (Exception e) {}    	
        }
    }

    //------------------------------------------------------------------------------
    private void loadMatrixSrc(String path, double[][] matrix) throws Exception {
    	RandomAccessFile file = new RandomAccessFile(path, "r");
    	try {
    	int row, col, start, comma;
    	row = 0;
    	String line;
    	String trimmed;
    	String body;
    	int skipped;
    	// Reads only until each row of matrix has been filled; lines after that are never read.
    	while (row < matrix.length) {
    		line = file.readLine();
    		if (line == null) {
    			throw new Exception("Unexpected end of file:" + path + row);
    		}
    		trimmed = line.trim();
    		// Only lines shaped like [a, b, ...] or [a, b, ...], count as rows; other lines are
    		// skipped without using up a row.
    		if (!trimmed.startsWith("[") ||
    			!(trimmed.endsWith("]") || trimmed.endsWith("],"))) {
    			continue;
    		}
    		body = trimmed.substring( 
    			trimmed.indexOf("[") + 1,
    			trimmed.lastIndexOf("]")
    			);
    		col = 0;
    		start = 0;
    		skipped = 0;
    		// With 3 columns, "[1, 2, 3]" parses 1 and 2 here and 3 as the tail, giving col = 3.
    		// "[1, 2]" ends at col = 2 and fails as incomplete, and reaching col = 3 while a comma
    		// still follows fails as too long.
    		while (start < body.length()) {
    			comma = body.indexOf(",", start);
    			if (comma == -1) break;
    			matrix[row][col++] = Double.parseDouble(body.substring(start, comma).trim());
    			start = comma + 1;
    			if (col == matrix[row].length) {
    				throw new Exception("Input line too long:" + row);
    			}    			
    		}
    		if (start < body.length()) {
    			matrix[row][col++] = Double.parseDouble(body.substring(start).trim());
    		}
    		if (col < matrix[row].length) {
    			throw new Exception("Incompleted line:" + row);
    		}
    		++row;
    	}
    	if (row < matrix.length) {
    		throw new Exception(
    			"Incompleted matrix. Expected " + 
    			matrix.length + 
    			" lines, found " +
    			row +
    			"!");
    	}
    	} finally {
    		file.close();
    	}
    }

    //---------------------------------------------------
    public void readContextLayerContent(double[] out) {
    	// out must hold at least 126 values; together with setContextLayerContent this saves and
    	// restores the recurrent state between windows.
    	System.arraycopy(context_vector, 0, out, 0, context_vector.length);
    }

    //--------------------------------------------
    public void setContextLayerContent(double[] in) {
    	System.arraycopy(in, 0, context_vector, 0, context_vector.length);
    }

}

/*
 * Finds matches of an automaton in a sequence of words, where each match is a pair of start index
 * and last-word index. move runs the automaton from one start index and returns the longest match.
 * findPositions collects non-overlapping matches from left to right, and findFirstPositions stops
 * at the first one. indexOf, startsWith, endsWith and equals reduce those results to yes/no tests.
 */
package clark.text;

import clark.fa.MatrixEx;
import clark.fa.builder.Automaton;
import clark.fa.execute.AbstractWord;

import java.util.Hashtable;
import java.util.LinkedList;

public class TextMatcher {
	/**
	 * Returns a 2 x n array with starts in row 0 and ends in row 1. After a match the scan resumes
	 * past its end, so matches never overlap. Example: a match over words 1..2 and one over 4..4
	 * give {{1,4},{2,4}}. The first buffer is sized a.length, since there is at most one match per
	 * start, then trimmed to c.
	 */
	public static int[][] findPositions(AbstractWord[] a, Automaton automaton, char mode) {
		int i = 0, c = 0;
		int[][] buff = new int[2][a.length];

		while (i < a.length) {
			int start = move(automaton, i, mode, a);
			if (start < 0)
				i += 1;
			else {
				buff[0][c] = i;
				buff[1][c] = start;
				c += 1;
				i = start + 1;
			}
		}
		int[][] buff2 = new int[2][c];
		for (int j = 0; j < c; j++) {
			buff2[0][j] = buff[0][j];
			buff2[1][j] = buff[1][j];
		}
		return buff2;
	}

	public static int[][] findFirstPositions(AbstractWord[] a, Automaton automaton, char mode) {
		int[][] buff = new int[2][1];

		for (int i = 0; i < a.length; i++) {
			int start = move(automaton, i, mode, a);
			if (start >= 0) {
				buff[0][0] = i;
				buff[1][0] = start;
				return buff;
			}
		}
		return null;
	}

	/**
	 * Returns the index of the last word of the longest match starting at start, or -1. A filtered
	 * word at the start fails at once, while filtered words later on are skipped over. A match is
	 * recorded only after at least one word has been consumed, so empty matches are never
	 * reported. It stops as soon as a word has no transition.
	 */
	private static int move(Automaton automaton, int start, char mode,
			AbstractWord[] a) {
		Hashtable longestTable = new Hashtable();
		LinkedList longestProcessStack = new LinkedList();
		int longestFinal = -1;
		// Scratch state for AbstractWord.move: slot 1 is reset to the current index and slot 3 to
		// -1 before each step.
		int[] buff = new int[5];
		buff[0] = 0;
		buff[1] = start;
		buff[2] = -1;
		buff[3] = -1;

		int action;
		MatrixEx ex = new MatrixEx(automaton);
		int startIndex = start;
		for (int i = startIndex; i < a.length; i++) {
			if (a[i].isFiltered()) {
				if (i == startIndex)
					return -1;
			}
			else {
				buff[1] = i;
				buff[3] = -1;
				action = a[i].move(true, ex, longestTable, buff, longestProcessStack);
				if (action == -1)
					return longestFinal;
				ex.setState(action);
				// Remember the last word ending in a final state (longest match)
				if (ex.isFinal())
					longestFinal = i;
			}
		}
		return longestFinal;
	}

	// * ---------------MATCHING--------------------+
	public static boolean indexOf(AbstractWord[] a, Automaton automaton, char mode) {
		if (findFirstPositions(a, automaton, mode) == null)
			return false;
		return true;
	}
	
	public static boolean startsWith(AbstractWord[] a, Automaton automaton, char mode) {
        int[][] buff = findFirstPositions(a, automaton, mode);
		if (buff == null)
			return false;
		else
			return buff[0][0] == 0;
	}

	/**
	 * Compares the end of the last match with the final index. A trailing filtered word can never
	 * end a match, so it makes this false.
	 */
	public static boolean endsWith(AbstractWord[] a, Automaton automaton, char mode) {
		int[][] buff = findPositions(a, automaton, mode);
		int size = buff[0].length;
		if (size == 0)
			return false;
		else
			return (buff[1][size - 1] == (a.length - 1));
	}

	/**
	 * Uses the first match, which is the longest one from its start, so this is true only when
	 * that match runs from word 0 to the last word.
	 */
	public static boolean equals(AbstractWord[] a, Automaton automaton, char mode) {
        int[][] buff = findFirstPositions(a, automaton, mode);
		if (buff == null)
			return false;
		else
			return (buff[1][buff[0].length - 1] == (a.length - 1)) && (buff[0][0] == 0);
	}

}

package clark.common;

/**
 * A table model whose rows a TokeTable can insert, delete and move.
 */
public interface TableHandler {

    /** Inserts an empty row at the given index. */
    public void insert(int row);

    /** Deletes the row. */
    public void delete(int row);

    /** Moves the row one place up. */
    public void up(int row);

    /** Moves the row one place down. */
    public void down(int row);

    /** Swaps two rows, as a dragged row passes another. */
    public void change(int row1, int row2);

    /** Returns the index of the last row. */
    public int last();
}

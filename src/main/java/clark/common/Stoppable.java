package clark.common;

/**
 * A long task that a ProgressInfo dialog can ask to stop.
 */
public interface Stoppable {

    /**
     * Asks the task to stop at its next check.
     */
    public void raiseStop();
}

// Stand-in for the host server's actions on a thread that has been busy too long (a stuck thread).
package jeus.util.pool;

public enum StuckThreadHandlingActionType {
	/** Only counted as stuck. */
	ACTION_NONE,
	/** The pool's Warning is told. */
	ACTION_WARNING,
	/** The thread is interrupted. */
	ACTION_INTERRUPT,
	/** The thread leaves the pool (it ends after its task) and a new one takes its place. */
	ACTION_IGNORE_AND_REPLACE,
	/** Warning, interrupt, and ignore and replace. */
	ACTION_ALL
}

package app.gesture;

/**
 * A fling scroller: fling starts it, getCurrX and getCurrY read where it is.
 */
public abstract class ScrollerBase {

	/**
	 * Moves the scroll one frame on and returns true while it is still running. Scrollers that
	 * cannot advance it here, such as GingerbreadScroller, report no further movement.
	 */
	public boolean computeScrollOffset() {
		// Reports the scroll as finished at once, so a per-frame loop stops after its first call.
		return false;
	}

	public abstract void fling(int startX, int startY, int velocityX, int velocityY, int minX,
			int maxX, int minY, int maxY, int overX, int overY);

	/**
	 * true stops the scroll where it is.
	 */
	public abstract void forceFinished(boolean finished);

	public abstract int getCurrX();

	public abstract int getCurrY();

	public abstract boolean isFinished();
}

/*
 * Batches Box validation on the stage's thread. validateBox records an invalidated box in a
 * pending set and asks a Scheduler to run the validator. The validator takes the whole set and,
 * for each entry, climbs to its topmost Box ancestor and validates that subtree top-down. Every
 * box it reaches is removed from the set, so each is validated at most once per pass. validateBox
 * must be called on the stage thread; dispose cancels any scheduled run.
 */
package rs.lib.box;

import java.util.HashSet;

import rs.lib.Engine;
import rs.lib.Logger;
import rs.lib.display.DisplayNode;
import rs.lib.display.DisplayObject;
import rs.lib.display.Stage;
import rs.lib.thread.Scheduler;

public class BoxManager {
	private final Stage stage;
	
	private Scheduler scheduler;
	
	public BoxManager(Stage stage) {
		this.stage = stage;
	}
	
	
	public void dispose() {
		if(scheduler != null) {
			scheduler.cancel();
			scheduler = null;
		}
	}

	private Runnable validator = new Runnable()
	{
		public void run() {

			// Validation must run on the stage's own thread and never on the engine's main thread;
			// either mismatch throws.
			if (Thread.currentThread() != stage.getThreadController().getThread()) {
				throw new RuntimeException("Unexpected thread");
			}
	
			if (Thread.currentThread() == Engine.getInstance().mainThread.getThread()) {
				throw new RuntimeException("Main thread");
			}
	
			if (pending == null) {
				return;
			}
	
			// The set is detached before work starts. Boxes invalidated during validation
			// therefore land in a new pending set and a later scheduled run.
			HashSet<Box> set = pending;
			pending = null;
	
			// Caps the loop at 200 iterations. Logger.fail is called once the iteration count
			// exceeds the starting size plus 30; with 5 starting boxes, that is from the 36th
			// iteration on. fail can throw when throwOnAssert is set.
			final int count = 200;
            final int safeCount = 30;
	
			int remaining = count;
			int startCount = set.size();
			while (true) {
				if (set.isEmpty()) {
					break;
				}
	
				Box control = set.iterator().next();
				set.remove(control);
	
				// Validating from the root lets parents validate before their children and covers
				// siblings that share the root in one walk.
				control = findRoot(control);
				validateRecursive(set, control);
	
				remaining--;
	
				if ((count - remaining) > (startCount + safeCount)) {
					Logger.fail("RsBoxManager.validateAllControls(), too many iterations, count=" + (count - remaining) + ", startCount=" + startCount);
				}
	
				if (remaining == 0) {
					Logger.logSevere("RsBoxManager.validateAllBoxes(), infinite loop, after " + count + " attempts, terminated");
					break;
				}
			}
		}
	};

	private HashSet<Box> pending;

	/**
	 * Walks up the parent chain while the parents are Boxes. It stops at the first null or non-Box
	 * parent and returns the highest Box reached, or c itself.
	 */
	private Box findRoot(Box c) {
		Box root = c;

		DisplayObject parent = c;
		while (parent != null) {
			parent = parent.parent;

			if ( !(parent instanceof Box)) {
				break;
			}

			c = (Box)parent;
			root = c;
		}

		return root;
	}

	private void validateRecursive(HashSet<Box> set, Box c) {
		set.remove(c);
		// A disposed or content-hidden box is still removed from the set, but neither it nor its
		// subtree is validated.
		if(c.isDisposed() || !c.myIsContentVisible){
			return;
		}
		
		c.validate();

		// The child count is read once after validate(), so children added by later recursive
		// calls are not visited in this loop.
		int n = c.children.size();
		for (int i = 0; i < n; i++) {
			DisplayNode child = c.getChildAt(i);
			if (child instanceof Box) {
				validateRecursive(set, (Box)child);
			}
		}
	}

	/**
	 *
	 * @param c control that was invalidated
	 */
	public void validateBox(Box c) {
		if(Thread.currentThread() != stage.getThreadController().getThread()) {
			throw new RuntimeException("Unexpected thread, myStage.thread=" + stage.getThreadController().getThread());
		}
		
		// Created lazily; after dispose sets it to null, the next call here builds a new one.
		if(scheduler == null) {
			scheduler = new Scheduler(validator, "RsBoxManager.validateAllBoxes()");
		}
		
		if(pending == null) {
			pending = new HashSet<Box>();
		}

		// HashSet ignores duplicates, so a box invalidated several times before the run is
		// validated once.
		pending.add(c);

		scheduler.schedule();
	}
}

/*
 * Wraps a Runnable so that an Exception it throws is printed and logged under the tag "task"
 * instead of being passed on; Errors are not caught.
 */
package common.utils;

/**
 * Runs a task on a pool thread. An exception thrown by the task is logged and does not end the
 * pool's worker thread.
 */
public class TaskWrapper implements Runnable {

	private final Runnable mTask;

	public TaskWrapper(Runnable task) {
		mTask = task;
	}

	@Override
	public void run() {
		try {
			mTask.run();
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.v("task", "TaskWrapper task failed:" + e.toString());
		}
	}
}

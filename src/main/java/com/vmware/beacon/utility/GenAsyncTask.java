/*
 * Runs background work through a private AsyncTask that forwards doInBackground and its completion
 * callbacks to the owning GenAsyncTask, adding optional group cancellation. A task registers with
 * its Tracker on construction and unregisters when its inner task finishes or is cancelled. The
 * Tracker can cancel all registered tasks or, before a cancelPrevious call starts, every other
 * tracked task of exactly the same class. Each instance owns one AsyncTask, so it can be executed
 * once.
 */
package com.vmware.beacon.utility;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * Wrapper around android.os.AsyncTask that adds:
 * - Optional cancelling of previous tasks of the same class on execute
 * - Centralized cancel through a Tracker
 * 
 * @param <Params>
 * @param <Progress>
 * @param <Result>
 */

public abstract class GenAsyncTask<Params, Progress, Result> {
	private static final Executor SERIAL_EXECUTOR = AsyncTask.SERIAL_EXECUTOR;
	private static final Executor PARALLEL_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

	/**
	 * Volatile because cancel may be called from any thread while onPostExecute reads it on the
	 * main thread; when set, the post-execute path reports onCancelled instead of onSuccess.
	 */
	private volatile boolean mCancelled;
	private final InnerTask<Params, Progress, Result> mInnerTask;
	private final Tracker mTracker;

	public GenAsyncTask(Tracker tracker) {
		mTracker = tracker;
		// Registration happens at construction, so a task the Tracker cancels need not have been
		// executed yet; a null tracker means no tracking.
		if (mTracker != null) {
			mTracker.add(this);
		}
		mInnerTask = new InnerTask<Params, Progress, Result>(this);
	}

	final void unregisterSelf() {
		if (mTracker != null) {
			mTracker.remove(this);
		}
	}

	/**
	 * The AsyncTask-interface aspect of this class.
	 */

	protected void onSuccess(Result result) {

	}

	protected void onCancelled(Result result) {

	}

	protected abstract Result doInBackground(Params... params);

	public final void cancel(boolean mayInterruptIfRunning) {
		mCancelled = true;
		mInnerTask.cancel(mayInterruptIfRunning);
	}

	public final GenAsyncTask<Params, Progress, Result> executeParallel(Params... params) {
		return executeInternal(PARALLEL_EXECUTOR, false, params);
	}

	public final GenAsyncTask<Params, Progress, Result> executeSerial(Params... params) {
		return executeInternal(SERIAL_EXECUTOR, false, params);
	}

	public final GenAsyncTask<Params, Progress, Result> cancelPreviousAndExecuteParallel(Params... params) {
		return executeInternal(PARALLEL_EXECUTOR, true, params);
	}

	public final GenAsyncTask<Params, Progress, Result> cancelPreviousAndExecuteSerial(Params... params) {
		return executeInternal(SERIAL_EXECUTOR, true, params);
	}

	private final GenAsyncTask<Params, Progress, Result> executeInternal(Executor ex, boolean cancelPredecessors, Params... params) {

		if (cancelPredecessors) {
			if (mTracker == null) {
				// Cancelling predecessors needs a Tracker to find them, so asking for it on an
				// untracked task fails before anything runs.
				throw new IllegalStateException();
			}
			mTracker.cancelOthers(this);
		}

		mInnerTask.executeOnExecutor(ex, params);
		return this;
	}

	public static GenAsyncTask<Void, Void, Void> runAsyncParallel(final Runnable r) {
		return runAsyncInternal(PARALLEL_EXECUTOR, r);
	}

	public static GenAsyncTask<Void, Void, Void> runAsyncSerial(final Runnable r) {
		return runAsyncInternal(SERIAL_EXECUTOR, r);
	}

	private static GenAsyncTask<Void, Void, Void> runAsyncInternal(Executor ex, final Runnable r) {
		// The wrapper is built with no tracker, so these one-off runs are never listed in a
		// Tracker and cannot be cancelled through one.
		return ((GenAsyncTask<Void, Void, Void>) new GenAsyncTask<Void, Void, Void>(null) {
			@Override
			protected Void doInBackground(Void... params) {
				r.run();
				return null;
			}
		}).executeInternal(ex, false, (Void[]) null);
	}

	/**
	 * Forwarding methods to internal InnerTask
	 */
	public final Result get() throws InterruptedException, ExecutionException {
		return mInnerTask.get();
	}

	/**
	 * Private methods for AsyncTask to hit
	 */
	private static class InnerTask<Params2, Progress2, Result2> extends AsyncTask<Params2, Progress2, Result2> {

		private final GenAsyncTask<Params2, Progress2, Result2> mOwner;

		public InnerTask(GenAsyncTask<Params2, Progress2, Result2> owner) {
			mOwner = owner;
		}

		@Override
		protected Result2 doInBackground(Params2... params) {
			return mOwner.doInBackground(params);
		}

		@Override
		public void onCancelled(Result2 result) {
			// Both completion paths unregister first, so the owner's callback runs after the task
			// has left its Tracker.
			mOwner.unregisterSelf();
			mOwner.onCancelled(result);
		}

		@Override
		public void onPostExecute(Result2 result) {
			mOwner.unregisterSelf();
			if (mOwner.mCancelled) {
				mOwner.onCancelled(result);
			} else {
				mOwner.onSuccess(result);
			}
		}
	}

	public static class Tracker {
		private final LinkedList<GenAsyncTask<?, ?, ?>> mTasks = new LinkedList<GenAsyncTask<?, ?, ?>>();

		private void add(GenAsyncTask<?, ?, ?> t) {
			synchronized (mTasks) {
				mTasks.add(t);
			}
		}

		private void remove(GenAsyncTask<?, ?, ?> t) {
			synchronized (mTasks) {
				mTasks.remove(t);
			}
		}

		public void cancellAllInterrupt() {
			synchronized (mTasks) {
				for (GenAsyncTask<?, ?, ?> t : mTasks) {
					t.cancel(true);
				}
				// Clearing here means the later unregisterSelf calls from the cancelled tasks find
				// nothing to remove.
				mTasks.clear();
			}
		}

		/**
		 * @param target
		 *            The task which is calling us, and which can't be cancelled.
		 */
		void cancelOthers(GenAsyncTask<?, ?, ?> target) {
			// Matching uses the exact runtime class, so each anonymous subclass forms its own
			// group and instances of a subclass are not cancelled by a task of its parent class.
			Class<?> clazz = target.getClass();
			synchronized (mTasks) {
				ArrayList<GenAsyncTask<?, ?, ?>> killList = new ArrayList<GenAsyncTask<?, ?, ?>>();
				for (GenAsyncTask<?, ?, ?> t : mTasks) {
					if (t != target && t.getClass().equals(clazz)) {
						t.cancel(true);
						killList.add(t);
					}
				}
				// Removal is done in a second pass because removing from mTasks inside the
				// for-each loop would throw ConcurrentModificationException.
				for (GenAsyncTask<?, ?, ?> t : killList) {
					mTasks.remove(t);
				}
			}
		}

		int getTaskCountForTest() {
			return mTasks.size();
		}

		boolean containsTaskForTest(GenAsyncTask<?, ?, ?> task) {
			return mTasks.contains(task);
		}
	}

	/**
	 * Exposed to allow package-protected unit tests to bypass the executors.
	 * 
	 * These methods allow a GenAsyncTask to be tested without using the Android AsyncTask
	 * inheritance operations.
	 */
	final Result callDoInBackgroundForTest(Params... params) {
		// These run the inner callbacks directly on the caller's thread, so tests can check
		// tracker registration and the success or cancel routing without an executor.
		return mInnerTask.doInBackground(params);
	}

	final void callOnCancelledForTest(Result result) {
		mInnerTask.onCancelled(result);
	}

	final void callOnPostExecuteForTest(Result result) {
		mInnerTask.onPostExecute(result);
	}
}

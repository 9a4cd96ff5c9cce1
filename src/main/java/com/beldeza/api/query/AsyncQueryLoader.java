/*
 * Base for background queries: a subclass supplies doInBackground, and startTask runs it on a new
 * AsyncTask each time. doInBackground declares no checked exception, so a subclass reports failure
 * by setting the task's exception field. The listeners then receive both the result and that
 * exception.
 */
package com.beldeza.api.query;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Runs doInBackground on an AsyncTask and hands its result, with the exception the task recorded
 * (or null), to every registered listener on the main thread. isStarted() is true from startTask
 * until the listeners are called.
 */
public abstract class AsyncQueryLoader<P, R> {

	private final Context mContext;
	private final ArrayList<OnLoadCompleted<R>> mListeners = new ArrayList<OnLoadCompleted<R>>();
	/**
	 * volatile, so a read from any thread sees the latest value.
	 */
	private volatile boolean mStarted = false;

	public AsyncQueryLoader(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public void registerListener(OnLoadCompleted<R> listener) {
		mListeners.add(listener);
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void startTask(P... params) {
		// Set before execute, so a check right after this call already sees the task as running. A
		// second call while one is running starts a second task.
		mStarted = true;
		new MyTask().execute(params);
	}

	protected abstract R doInBackground(MyTask task, P... params);

	public class MyTask extends AsyncTask<P, Void, R> {
		public Exception exception;

		@Override
		protected R doInBackground(P... params) {
			return AsyncQueryLoader.this.doInBackground(this, params);
		}

		@Override
		protected void onPostExecute(R result) {
			mStarted = false;
			for (OnLoadCompleted<R> listener : mListeners) {
				listener.onLoad(AsyncQueryLoader.this, result, exception);
			}
		}
	}

	public interface OnLoadCompleted<R> {
		void onLoad(AsyncQueryLoader<?, R> sender, R result, Exception e);
	}
}

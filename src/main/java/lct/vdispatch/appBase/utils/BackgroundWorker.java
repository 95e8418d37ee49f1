/*
 * Wraps an AsyncTask to run doInBackground once, keeping its result or thrown error for later
 * reads and offering pre, progress and post hooks. It can run on AsyncTask's default executor, on
 * a new thread, or on a given executor; any later execute call is ignored. cancel does not stop
 * the task: it only sets a flag and calls onCancelRequested, and doInBackground has to poll
 * isCancelRequested itself. onPostExecute runs both on normal completion and on AsyncTask
 * cancellation, after the state has been marked complete.
 */
package lct.vdispatch.appBase.utils;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

abstract public class BackgroundWorker<Params, Progress, Result> {
  /**
   * Every task gets its own thread, with no shared pool or queue.
   */
  private static final Executor NEW_THREAD_EXECUTOR = new Executor() {
    @Override
    public void execute(@NonNull Runnable command) {
      new Thread(command).start();
    }
  };

  /**
   * Set on execute and cleared on completion; publishProgress reads it to reach the running task.
   */
  private MyAsyncTask mAsyncTask;

  private boolean mIsExecuted;
  private boolean mIsCompleted;
  private volatile Throwable mThrowable;
  private volatile Result mResult;
  private volatile AtomicBoolean mIsCancelRequested = new AtomicBoolean(false);

  public boolean isCancelRequested() {
    return mIsCancelRequested.get();
  }

  @SuppressWarnings("unchecked")
  public final BackgroundWorker<Params, Progress, Result> execute(Params... params) {
    if (mIsExecuted) {
      return this;
      }
    mIsExecuted = true;
    mAsyncTask = new MyAsyncTask();
    mAsyncTask.execute(params);
    return this;
    }

  public final BackgroundWorker<Params, Progress, Result> executeOnNewThread(Params... params) {
    return executeOnExecutor(NEW_THREAD_EXECUTOR, params);
    }

  @SuppressWarnings("unchecked")
  public final BackgroundWorker<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
    if (mIsExecuted) {
      return this;
      }
    mIsExecuted = true;
    mAsyncTask = new MyAsyncTask();
    mAsyncTask.executeOnExecutor(exec, params);
    return this;
    }

  public boolean isExecuted() {
    return mIsExecuted;
    }

  public void cancel() {
    // getAndSet makes onCancelRequested run at most once, even across repeated or concurrent
    // calls.
    if (!mIsCancelRequested.getAndSet(true)) {
      onCancelRequested();
      }
    }

  public boolean isFaulted() {
    // Before completion this is false even if an error has already been recorded.
    if (!mIsCompleted) return false;
    return mThrowable != null;
    }

  public boolean isCompleted() {
    return mIsCompleted;
    }

  public Throwable getThrowable() {
    if (mIsCompleted) {
      return mThrowable;
      }
    return null;
    }

  /**
   * Rethrows the stored error; returns null before completion, which callers cannot tell apart
   * from a null result.
   */
  public Result getResult() throws Throwable {
    if (mIsCompleted) {
      if (mThrowable != null) {
        throw mThrowable;
        }
      return mResult;
      }
    return null;
    }

  protected abstract Result doInBackground(Params... params) throws Throwable;
  protected void onCancelRequested() {

    }

  @SuppressWarnings("unchecked")
  protected final void publishProgress(Progress ... values) {
    // A local copy is used because the field may be cleared on the main thread at the same moment;
    // progress sent before execute or after completion is dropped.
    MyAsyncTask asyncTask = mAsyncTask;
    if (asyncTask == null) {
      return;
      }
    asyncTask.publishProgressFromBackgroundWorker(values);
    }

  protected void onProgressUpdate(Progress... values) {

    }

  protected void onPostExecute() {

    }

  protected void onPreExecute() {

    }

  private class MyAsyncTask extends AsyncTask<Params, Progress, Result> {
    @Override
    protected void onPreExecute() {
      BackgroundWorker.this.onPreExecute();
      }

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
      try {
        // The result and any error go into the outer fields; the AsyncTask's own result stays null
        // and is never used.
        mResult = BackgroundWorker.this.doInBackground(params);
        } catch (Throwable throwable) {
        mThrowable = throwable;
        }
      return null;
      }

    @Override
    protected void onCancelled() {
      mIsCompleted = true;
      // The identity check avoids clearing the field for a different task.
      if (mAsyncTask == this) {
        mAsyncTask = null;
        }
      BackgroundWorker.this.onPostExecute();
      }

    @Override
    protected void onPostExecute(Result result) {
      mIsCompleted = true;
      if (mAsyncTask == this) {
        mAsyncTask = null;
        }
      BackgroundWorker.this.onPostExecute();
      }

    @Override
    protected void onProgressUpdate(Progress... values) {
      super.onProgressUpdate(values);
      BackgroundWorker.this.onProgressUpdate(values);
      }

    @SuppressWarnings("unchecked")
    private void publishProgressFromBackgroundWorker(Progress ... values) {
      publishProgress(values);
      }
    }
  }

/*
 * Shows a progress dialog that cannot be cancelled while a subclass's task runs, then shows a
 * success or failure message and dismisses itself. The fragment is retained, so onResume starts
 * executeAsync only once; later resumes, such as after a configuration change, only check whether
 * the task has ended. The continuation runs on the UI thread and acts only while the fragment is
 * resumed. Otherwise the next onResume picks up the result through checkFinish. mWillDismiss
 * records that the outcome has already been shown, so a later resume dismisses at once instead of
 * reporting again.
 */
package lct.vdispatch.appBase.commonDialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.ThrowUtils;

/**
 * A dialog fragment class to execute asynchronous tasks
 */
public abstract class BaseAsyncDialogFragment extends BaseDialogFragment {

    private boolean mWillDismiss;


    private Task<Boolean> mTask;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Retaining the instance keeps mTask across activity recreation, so the work is not
        // started a second time.
        setRetainInstance(true);
        setCancelable(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    final protected Dialog createDialog(Bundle savedInstanceState) {
        // createDialog is final; subclasses change the dialog through createProgressDialog
        // instead.
        setCancelable(false);
        return createProgressDialog(savedInstanceState);
    }

    protected Dialog createProgressDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.busy_processing));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mTask == null) {
            try {
                mTask = executeAsync();
            } catch (Throwable t) {
                mTask = Task.forError(ThrowUtils.toException(t));
            }
            if (mTask != null) {
                mTask.continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) throws Exception {
                        if (isResumed()) {
                            checkFinish();
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            } else {
                // A null task means there is nothing to run, so the dialog closes without any
                // message.
                dismiss();
            }
        } else {
            checkFinish();
        }
    }

    protected void onExecuteFinished(Task<Boolean> task) {
        // A cancelled task dismisses silently.
        if (task.isCancelled()) {
            dismiss();
            return;
        }
        // A result that is not true by BoolUtils.isTrue counts as failure. The error's localized
        // message is shown when it is non-empty; otherwise the generic failed string is shown.
        if (!BoolUtils.isTrue(task.getResult())) {
            Exception e = task.getError();
            if (e != null && !TextUtils.isEmpty(e.getLocalizedMessage())) {
                String msg = e.getLocalizedMessage();
                setMessageAndDismiss(msg);
            } else {
                setMessageAndDismiss(getString(R.string.failed));
            }
            return;
        }
        setMessageAndDismiss(getString(R.string.success));
    }

    private void checkFinish() {
        if (mWillDismiss) {
            dismiss();
        } else if (mTask != null && (mTask.isCancelled() || mTask.isFaulted() || mTask.isCompleted())) {
            onExecuteFinished(mTask);
        }
    }

    /**
     * The message appears 200 ms after this call, and the dialog closes 500 ms after that, about
     * 0.7 s in all. mWillDismiss is set at once, so a resume during the delay dismisses instead of
     * running onExecuteFinished again.
     */
    public void setMessageAndDismiss(final String message) {
        mWillDismiss = true;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setDialogMessage(message);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWillDismiss = true;
                        // If the fragment is not resumed when the delay ends, dismissal waits for
                        // the next onResume, which sees mWillDismiss.
                        if (isResumed()) {
                            dismiss();
                        }
                    }
                }, 500);
            }
        }, 200);
    }

    public void setDialogTitle(String title) {
        getDialog().setTitle(title);
    }

    /**
     * Dialogs other than ProgressDialog or AlertDialog are left unchanged.
     */
    public void setDialogMessage(String message) {
        Dialog d = getDialog();
        if (d instanceof ProgressDialog) {
            ((ProgressDialog) d).setMessage(message);
        } else if (d instanceof AlertDialog) {
            ((AlertDialog) d).setMessage(message);
        }
    }

    /**
     * Callback to execute async task
     *
     * @return the task whose result decides the success or failure message, or null to dismiss at once
     */
    protected abstract Task<Boolean> executeAsync();

}

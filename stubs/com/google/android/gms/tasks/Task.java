package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' task: it is created finished, successfully or with its
 * failure, so a listener added to it is called at once.
 */
public class Task<TResult>
{
    private final Exception mException;

    public Task(Exception exception)
    {
        mException = exception;
    }

    public boolean isSuccessful()
    {
        return mException == null;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener)
    {
        listener.onComplete(this);
        return this;
    }
}

/*
 * Base for request processors: run() executes the subclass's _run() and then, in a finally block,
 * the post callback if one is set.
 */
package jeus.servlet.engine;

import jeus.servlet.buffer.Renter;

/**
 * Runs {@link #_run()} and then the post callback, if one is set.
 */

public abstract class Processor
        implements GeneralRequestProcessor, Renter
{
    public abstract void _run();

    private PostCallback postCallback;

    @Override
    public final void run()
    {
        try
        {
            _run();
        }
        finally
        {
            // The callback runs even when _run throws, and the exception still propagates
            // afterwards; an exception from the callback itself would replace it.
            if (postCallback != null)
            {
                postCallback.callback();
            }
        }
    }

    /**
     * Replaces any earlier callback; passing null turns the callback off.
     */
    public void setPostCallback(PostCallback callback)
    {
        this.postCallback = callback;
    }

    /**
     * By default the request is reported as read successfully, running and not reconnecting.
     */
    @Override
    public boolean isRequestSuccessfullyRead()
    {
        return true;
    }

    @Override
    public boolean isReconnecting()
    {
        return false;
    }

    @Override
    public boolean isRunning()
    {
        return true;
    }

    @Override
    public void threadExitCallback()
    {
    }

    @Override
    public void terminate()
    {
    }

    @Override
    public String getAddress()
    {
        return null;
    }

    public interface PostCallback
    {
        void callback();
    }
}

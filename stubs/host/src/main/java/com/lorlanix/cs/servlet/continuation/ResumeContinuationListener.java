// Stand-in for the host server's resumable continuation: a request suspended (Jetty's continuation
// over the servlet's async support) until a listener resumes it or its timeout passes, and then
// dispatched again.
package com.lorlanix.cs.servlet.continuation;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationSupport;

public class ResumeContinuationListener {

    private final Continuation continuation;

    private ResumeContinuationListener(Continuation continuation) {
        this.continuation = continuation;
    }

    /** The continuation of the request (the same one on each dispatch of it). */
    public static ResumeContinuationListener getResumableContinuation(HttpServletRequest req) {
        return new ResumeContinuationListener(ContinuationSupport.getContinuation(req));
    }

    public Continuation getContinuation() {
        return continuation;
    }

    /**
     * Suspends the request for at most timeout milliseconds and leaves the servlet by the
     * continuation's throwable, which the container takes as the request being suspended.
     */
    public void suspendAndUndispatch(long timeout) {
        synchronized (continuation) {
            continuation.setTimeout(timeout);
            continuation.suspend();
        }
        continuation.undispatch();
    }

    /** Dispatches a suspended request again now. */
    public void resumeIfSuspended() {
        synchronized (continuation) {
            if (continuation.isSuspended() && !continuation.isResumed()) {
                continuation.resume();
            }
        }
    }
}

// Stand-in for the OpenIO SDS client's request options: the time a request may take.
package io.openio.sds;

public class RequestContext {

    /** The stand-in's objects are local files, which answer at once: there is nothing to time out. */
    public RequestContext withTimeout(int timeout) {
        return this;
    }
}

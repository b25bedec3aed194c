/*
 * Stand-in of the host platform's request context: the one current user of this process.
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private volatile long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** host: the user that signed in. */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}

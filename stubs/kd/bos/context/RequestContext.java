/* Stand-in for the platform's request context: the user and trace of the current thread. */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final long currUserId;
    private final String traceId = UUID.randomUUID().toString();

    public RequestContext(long currUserId) {
        this.currUserId = currUserId;
    }

    /** This thread's context, or null. */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Sets (or with null clears) this thread's context. */
    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public static RequestContext getOrCreate() {
        if (get() == null) {
            set(new RequestContext(0L));
        }
        return get();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getTraceId() {
        return traceId;
    }
}

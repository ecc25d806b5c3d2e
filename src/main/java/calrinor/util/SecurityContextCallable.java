/*
 * Wraps a Callable so it runs under the Spring Security Authentication that was current when the
 * wrapper was built. The constructor captures that Authentication and the creating thread. call
 * installs the Authentication only when it runs on a different thread, and clears that thread's
 * context afterwards.
 */
package calrinor.util;

import java.util.concurrent.Callable;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 *
 * Wrapped callable which keeps track of the security context it was called from, and then runs it inside
 * that security context
 *
 */
public class SecurityContextCallable<T> implements Callable<T>
{
    private Authentication authentication;
    private Callable<T> delegate;
    private Thread creationThread;
    
    public SecurityContextCallable(Callable<T> delegate)
    {
        this.delegate = delegate;
        this.authentication = SecurityContextHolder.getContext().getAuthentication();
        this.creationThread = Thread.currentThread();
    }

    @Override
    public T call() throws Exception
    {
        Thread callingThread = Thread.currentThread();
        // Threads are compared by reference; on the creating thread the context is already in
        // place and is left untouched.
        final boolean shouldMarshallContext = callingThread != creationThread;
        if (shouldMarshallContext) {
            SecurityContextHolder.getContext().setAuthentication(authentication);
        }
        try {
            return delegate.call();
        } finally {
            if (shouldMarshallContext) {
                // Clearing in finally leaves no authentication behind on the other thread, even
                // when the delegate throws.
                SecurityContextHolder.clearContext();
            }
        }
    }

}

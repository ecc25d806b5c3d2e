/*
 * Watches a service's socket streams with two daemon watchdog threads, one timing requests and one
 * timing shutdown. Each thread wakes when its timer is started, then waits out the remaining time.
 * If the timer expires before stopTimer is called, the thread closes the input stream, and the
 * request watchdog also closes the output stream. Both threads start in the constructor and loop
 * while the monitor is running.
 */
package calrinor.service;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.util.Timer;

/**
 *  Largely reproduces the logic of ResponseMonitor except that the explicit disconnect/reconnect logic
 *  is re-purposed to disconnect from the unmanaged application, but not disconnect from the client.
 */
public class UnmanagedServiceMonitor extends ServiceMonitor
{
    private static Logger log = LoggerFactory.getLogger(UnmanagedServiceMonitor.class);

    /**
     * closeOutput true: a request timeout closes both the output and the input stream.
     */
    private ResponseMonitor responseMonitor = new ResponseMonitor(true);

    /**
     * closeOutput false: a shutdown timeout closes only the input stream.
     */
    private ResponseMonitor shutdownMonitor = new ResponseMonitor(false);

    public UnmanagedServiceMonitor()
    {
        // Set before the threads start, because their loops test isRunning and would otherwise
        // exit at once.
        running = true;
        responseMonitor.start();
        shutdownMonitor.start();
    }

    /**
     * Starts shutdown timer.
     *
     * @param shutdownTimeout the shutdown timeout
     */
    @Override
    public void startShutdownTimer(long shutdownTimeout)
    {
        log.debug("Allowing unmanaged service " + shutdownTimeout + "ms to disconnect");
        shutdownMonitor.startTimer(shutdownTimeout);
    }

    /**
     * Stops shutdown timer.
     *
     * @return the long
     */
    @Override
    public long stopShutdownTimer()
    {
        // Returns the elapsed time read before the timer is stopped.
        return shutdownMonitor.stopTimer();
    }

    /**
     * Starts request timer.
     *
     * @param responseTimeout the response timeout
     */
    @Override
    public void startRequestTimer(long responseTimeout)
    {
        responseMonitor.startTimer(responseTimeout);
    }

    /**
     * Stops request timer.
     *
     * @return the long
     */
    @Override
    public long stopRequestTimer()
    {
        return responseMonitor.stopTimer();
    }

    private class ResponseMonitor extends Thread{
        private final Timer timer = new Timer();
        private final boolean closeOutput;

        public ResponseMonitor(boolean closeOutput)
        {
            this.closeOutput = closeOutput;
            this.setDaemon(true);
        }

        /**
         * notify wakes run so it picks up the new deadline without waiting out the one-second
         * poll.
         */
        public synchronized void startTimer(long responseTimeout)
        {
            timer.start(responseTimeout);
            this.notify();
        }

        public synchronized long stopTimer()
        {
            long elapsed = timer.getElapsed();
            timer.stop();
            this.notify();
            return elapsed;
        }

        public void run()
        {
            while (isRunning())
            {
                synchronized (this)
                {
                    try
                    {
                        // Wakes every second, or on notify, to recheck the running flag and the
                        // timer.
                        this.wait(1000);
                    }
                    catch (InterruptedException e)
                    {
                        // do nothing; check the timer and then continue waiting
                    }

                    // While the timer runs, waits for the remaining time. Example: a 5000 ms timer
                    // stopped after 2000 ms is woken by stopTimer's notify, is no longer running,
                    // and leaves the loop with no stream closed.
                    while (timer.isRunning())
                    {
                        if (timer.isExpired())
                        {
                           log.error("Disconnecting from unresponsive unmanaged service after " +
                                   timer.getDelay() + "ms");
                           if(closeOutput)
                           {
                               try { getOutputStream().close(); }
                               catch (IOException e)
                               {
                                   log.debug("Unexpected exception closing output stream", e);
                               }
                           }
                           try { getInputStream().close(); }
                           catch (IOException e)
                           {
                               log.debug("Unexpected exception closing input stream", e);
                           }
                            // Returning ends this watchdog thread after the streams are closed.
                            return;
                        }
                        long time = timer.getRemaining();
                        // A remaining time of zero or less skips the wait, so the loop rechecks
                        // expiry at once.
                        if (time > 0)
                        {
                            try
                            {
                                this.wait(time);
                            }
                            catch (InterruptedException e)
                            {
                                // do nothing; check the timer and then continue waiting
                            }
                        }
                    }
                }
            }
        }
    }
}

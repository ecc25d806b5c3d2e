package calrinor.service;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Service monitor base class.
 */
public abstract class ServiceMonitor
{
    protected InputStream inputStream;
    protected OutputStream outputStream;
    /**
     * Guarded by this object's lock through isRunning and setRunning; other threads should not
     * read the field directly.
     */
    protected boolean running;
    
    /**
     * Set streams for monitoring
     * @param inputStream output from service process
     * @param outputStream output to service process
     */
    public void setIoStreams(InputStream inputStream, OutputStream outputStream)
    {
        this.inputStream=inputStream;
        this.outputStream=outputStream;
    }
    
    /**
     * @return standard input stream
     */
    public InputStream getInputStream()
    {
        return inputStream;
    }

    /**
     * @return standard output stream
     */
    public OutputStream getOutputStream()
    {
        return outputStream;
    }

    /**
     * Queries whether monitor is running
     * @return whether monitor is running
     */
    public synchronized boolean isRunning()
    {
        return this.running;
    }

    /**
     * Set running state 
     * @param running new running state
     */
    protected synchronized void setRunning(boolean running)
    {
        this.running=running;
    }

    /**
     * Start shutdown timer
     * @param timeoutMillis timeout in milliseconds
     */
    public abstract void startShutdownTimer(long timeoutMillis);
    
    /**
     * Stop shutdown timer
     */
    public abstract long stopShutdownTimer();

    /**
     * Start request timer
     * @param timeoutMillis timeout in milliseconds
     */
    public abstract void startRequestTimer(long timeoutMillis);
    
    /**
     * Stop request timer
     */
    public abstract long stopRequestTimer();
}

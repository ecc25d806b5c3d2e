package calrinor.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import calrinor.process.ProcessUtils;
import calrinor.util.Timer;

/**
 * Monitors a managed (ie not perpetual) CalriNor Service process for unresponsiveness and exit.
 */
public class ManagedServiceMonitor extends ServiceMonitor
{
	/**
	 * The logger instance for all log messages.
	 */
	private static Logger log = LoggerFactory.getLogger(ManagedServiceMonitor.class);

	/**
	 * The MDC key under which the service process id is logged.
	 */
	private static final String PID = "PID";
	
	/**
	 * The monitored service process; its exit ends the exit monitor's loop and triggers the stream
	 * cleanup.
	 */
	private Process process;
	private InputStream errorStream;

	/**
	 * Base for the monitor threads: each is a daemon so a stuck monitor never keeps the JVM alive,
	 * and carries the service pid for log context.
	 */
	class MonitorThread extends Thread
	{
		protected String pid;
		
		public MonitorThread(String name)
		{
			super(name);
			setDaemon(true);
		}
		
		public void setPid(String pid)
		{
			this.pid = pid;
		}
	}

	/**
	 * Forwards stdout from the process to the debug log.
	 */
	private class OutputMonitor extends MonitorThread
	{
		private StreamLogger logger; 
		
		private OutputMonitor()
		{
			super("output");
			logger = new StreamLogger("calrinor.Application");
		}
		
		/**
		 * Blocks reading the process stdout until it ends; any failure only logs a warning and
		 * ends this thread.
		 */
		public void run()
		{
			try 
			{
				logger.debug(process.getInputStream());
			} 
			catch (Exception e) 
			{
				log.warn("exception in error monitor: " + e);
				return;
			}
		}

		/**
		 * Passes the pid to the stream logger rather than storing it in the field, so output lines
		 * are tagged with it.
		 */
		@Override
		public void setPid(String pid)
		{
			logger.setPid(pid);
		}
	}
	
	/**
	 * Monitor thread that kills a service process if unresponsive. The timeout represents
	 * the time allowed for a particular service response to execute (<b>not</b> the idle
	 * time between service responses).
	 */
	public class ResponseMonitor extends MonitorThread
	{	
		/**
		 * Guarded by this monitor's lock: startTimer and stopTimer notify, so run re-checks the
		 * timer without waiting out the full second.
		 */
		private Timer timer = new Timer();
		
		public ResponseMonitor(String name)
		{
			super(name);
			setDaemon(true);
		}

		/**
		 * Starts the timer on the given timeout and resets it if re-started
		 * before the monitor timer has been stopped.
		 * 
		 * @param responseTimeout - The duration in milliseconds for which this timer should run.
		 */
		public synchronized void startTimer(long responseTimeout)
		{
			timer.start(responseTimeout);
			this.notify();
		}
		
		/**
		 * Stops the timer either for an entire run or for a reset timer.
		 * 
		 * @return The actual amount of elapsed time in as a long.
		 */
		public synchronized long stopTimer()
		{
			// Elapsed time is read before stopping, since stopping may reset it.
			long elapsed = timer.getElapsed();
			
			timer.stop();
			this.notify();
			
			return elapsed;
		}
		

		/**
		 * Polls once a second while the service monitor runs; once a timer is running, it sleeps
		 * exactly the remaining time, so expiry is noticed promptly. After killing the process
		 * this thread ends for good.
		 */
		public void run()
		{
			while (isRunning())
			{
				synchronized (this)
				{
					try {
						wait(1000);
					} catch (InterruptedException e) {
					}
					
					while (timer.isRunning())
					{
						if (timer.isExpired())
						{
							MDC.put(PID, pid);
							log.error("killing unresponsive process after " + timer.getDelay() + "ms");
							process.destroy();
							// On non-Windows systems destroy may leave the process or its children
							// alive; after a one-second grace period a surviving /proc entry
							// triggers a recursive kill -9 of the whole tree.
							if (!System.getProperty("os.name").startsWith("Windows"))
							{
								// If the process is still there, kill its whole process tree through the shell
								try
								{
									Thread.sleep(1000);
								}
								catch (InterruptedException e)
								{
								}
								
								String pf = "/proc/" + pid + "/cmdline";
								File f = new File(pf);
								if (f.exists())
								{
									// Defines a shell function that recurses into each child pid
									// before killing its argument, so grandchildren are killed as
									// well.
									String cm = "echo 'dokill()\n{\n\tfor cpid in $(ps -o pid= --ppid $1)\n\tdo\n\t\t dokill $cpid\n\tdone\n\tkill -9 $1\n}\ndokill " + pid + "' | sh";
									Process shell = null;
									try
									{
										log.debug("killing unresponsive process failed. Retrying with: " + cm);
										ProcessBuilder pb = new ProcessBuilder("sh", "-c", cm);
										pb.redirectErrorStream(true);
										shell = pb.start();
										InputStream si = shell.getInputStream();
										
										try
										{
											// Waits for the killer before draining its output;
											// interruption skips only the exit code log.
											int ex = shell.waitFor();
											log.debug("killer exit code: " + ex);
										}
										catch (InterruptedException ie)
										{
										}
										int c;
										String msg = "killer output: ";
										// Appends each byte as its integer value, not as a
										// character.
										while ((c= si.read()) != -1)
											msg += c;
										log.debug(msg);
									}
									catch (IOException e)
									{
										// An I/O failure launching the killer ends this thread.
										log.debug(cm + " failed to execute");
										return;
									}
									finally 
									{
										if (shell != null) {
											ProcessUtils.closeQuietly(shell.getInputStream());
											ProcessUtils.closeQuietly(shell.getOutputStream());
											ProcessUtils.closeQuietly(shell.getErrorStream());
										}
									}
								}
							}
							return;
						}
						else
						{
							long time = timer.getRemaining();
							try
							{
								// A zero or negative remaining time skips the wait so the loop
								// immediately re-checks for expiry.
								if (time > 0)
									wait(time);
							}
							catch (InterruptedException e)
							{
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Monitor thread that waits for the service process to exit, then marks the
	 * monitor as stopped, closes the process streams and interrupts the other
	 * monitor threads.
	 */
	private class ExitMonitor extends MonitorThread
	{
		private ExitMonitor()
		{
			super("exit");
		}
		
		/**
		 * Marks the service monitor running, then waits for the process to exit; interruptions
		 * only log and loop back to wait again.
		 */
		public void run()
		{
			setRunning(true);
			
			while (isRunning())
			{
				try
				{
					process.waitFor();
					try {
						// The shutdown timer may not have been started; the IllegalStateException
						// from stopping it is ignored.
						stopShutdownTimer();
					} catch (IllegalStateException e) {
					
					}
					MDC.put(PID, pid);
					// Clearing running ends this loop and the response monitor loops after their
					// current pass.
					setRunning(false);
					int status = process.exitValue();
					log.debug("exit with status " + status);
					try {
						if (outputStream != null)
							outputStream.close();
						if (inputStream != null)
							inputStream.close();
						if (errorStream != null)
							errorStream.close();						
					} catch (IOException e) {
						log.warn("error closing i/o streams", e);
					}
					// Closes again quietly so a failure on one stream above still leaves the rest
					// closed.
					ProcessUtils.closeQuietly(outputStream);
					ProcessUtils.closeQuietly(inputStream);
					ProcessUtils.closeQuietly(process.getOutputStream());
					ProcessUtils.closeQuietly(process.getInputStream());
					ProcessUtils.closeQuietly(process.getErrorStream());
					// Interrupts wake the other threads from their waits so they see the cleared
					// running flag.
					outputMonitor.interrupt();
					responseMonitor.interrupt();
					shutdownMonitor.interrupt();
				}
				catch (InterruptedException e)
				{
					log.debug("check interrupted");
				}
				catch (IllegalStateException e)
				{
					log.warn("still running");
				}
			}
		}
	}

	/**
	 * Package-visible, unlike the other monitors.
	 */
	ResponseMonitor responseMonitor = new ResponseMonitor("response");
	private ResponseMonitor shutdownMonitor = new ResponseMonitor("shutdown");
	private OutputMonitor outputMonitor = new OutputMonitor();
	private ExitMonitor exitMonitor = new ExitMonitor();

	/**
	 * Creates a new monitor for the given process and starts the monitor threads.
	 * 
	 * @param process The service process to monitor.
	 */
	public ManagedServiceMonitor(Process process)
	{
		this.process = process;
		this.errorStream = process.getErrorStream();

		// Set before the threads start, so the response monitor loops do not exit before the exit
		// monitor sets it.
		this.running = true;

		responseMonitor.start();
		shutdownMonitor.start();
		exitMonitor.start();
		outputMonitor.start();		
	}

	/**
	 * The pid is normally known only after the process starts, so it is pushed to the running
	 * threads afterwards.
	 */
	public void setPid(String pid)
	{
		log.debug("set pid on monitor threads " + pid);
		responseMonitor.setPid(pid);
		shutdownMonitor.setPid(pid);
		exitMonitor.setPid(pid);
		outputMonitor.setPid(pid);
	}
	
	@Override
	public void startShutdownTimer(long shutdownTimeout)
	{
		log.debug("Allowing process " + shutdownTimeout + "ms to shut down");
		shutdownMonitor.startTimer(shutdownTimeout);
	}

	@Override
	public long stopShutdownTimer()
	{
		return shutdownMonitor.stopTimer();
	}

	@Override
	public void startRequestTimer(long responseTimeout)
	{
		responseMonitor.startTimer(responseTimeout);
		
	}

	@Override
	public long stopRequestTimer()
	{
		return responseMonitor.stopTimer();
	}

}

package calrinor.service;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.MDC;

import calrinor.process.ProcessFactory;
import calrinor.process.ProcessIO;
import calrinor.process.ProcessStartupException;
import calrinor.process.ProcessUnavailableException;

/**
 * This class describes a specific Service. It would containt state dependent information
 * for a specific service. Can be acquired and released.
 *
 */
public class ManagedService extends ServiceBase {
	
	private Process		process;
	private ProcessIO	processIO;

	// When shutting down the ProcessManager, this thread is created to manage that process.
	// It is stored in a separate thread to support an asynchronous shutdown via acquire.
	private Thread shutdownThread = null;
	

	@Override
	public void startup(String startupUrl) {
		ProcessFactory factory = null;
		try {
			Map<String, String> env = new HashMap<String, String>();
			env.put("DISPLAY", this.getDisplayName());
			// CALRINOR_STARTUP_URL is set only for a non-empty URL, so startup("") launches without
			// it.
			if (!startupUrl.isEmpty())
				env.put("CALRINOR_STARTUP_URL", startupUrl);
			factory = getProcessFactory(getName());
			processIO = factory.start(env);
			process = processIO.getProcess();
		} catch (Throwable e) {
			// Any launch failure becomes ProcessStartupException, which acquire catches to fall
			// back to the default process.
			throw new ProcessStartupException("The application '" + 
					                          getName() + 
					                          "' plugin was found, but there was an error trying to launch the process. Check your plugin.xml and review detailed messages in the calrinor.log\n" + 
					                          e.toString());
		}
		reader = new ResponseReader(processIO.getInputStream());
		writer = new RequestWriter(processIO.getOutputStream());
		monitor = processIO.getProcessMonitor();
		String pid = factory.getPid();
		this.setPid(pid);
		((ManagedServiceMonitor)monitor).setPid(pid);
		log.debug("process startup handshake complete for " + name);
		log.info("READY " + this+" "+this.getCreator());

		if (factory != null) {
			log.debug("Starting full duplex message loop");
			fullDuplexReceiveThread = new Thread(new FullDuplexReceiveLoop());
			fullDuplexReceiveThread.start();
		}
        // Startup handlers run on every startup, but they are cleared after running unless this is
        // the default process.
        if (serviceStartupHandler!=null) {
            serviceStartupHandler.invoke(this, new Service.ServiceStartupEventArgs());
    		//If not using the default process, the following startup handlers have reached their sole purpose in life.
    		if(!this.getName().equals(getDefaultName())) {
    			serviceStartupHandler.removeAll();
    		}
        }
        

	}

	@Override 
	public synchronized void acquire(String name, Client creator) throws ProcessUnavailableException, UnauthorizedOperationException, ApplicationNotFoundException {
		// A service held by one client cannot be acquired by a different client object; this
		// compares by reference, not equals.
		if ((this.creator != null) && (this.creator != creator)) {
			throw new IllegalStateException("owner mismatch " + this);
		}

		if (name == null) {
			throw new ProcessStartupException("unable to start null process");
		}

		super.acquire(name, creator);
		LicenseManager licenseManager;
		try {
			licenseManager = getLicenseManager(name);
			license = licenseManager.acquire(creator); 
		} catch (LicenseException e) {
			log.error(e.getMessage());
			throw new LicenseLimitProcessUnavailableException(e);
		}

		// Waits, up to the shutdown timeout, for any pending shutdown thread, so the new process
		// does not overlap the old one.
		waitUntilReady(this.shutdownTimeout.getMilliseconds());

		this.name = name;
		this.creator = creator;
		this.totalResponseBytes = 0;
		this.releaseTime = 0;
	    this.connectionId = 1;
		this.clientActivityTimer.start();
		log.info("ACQUIRE " + this+" "+creator);

		if (!isRunning()) {
			log.debug("starting requested process " + name);
	
			try {
				startup(creator.getStartupURL());
			} catch (Throwable t) {
				// Releases ownership before falling back. With no default process configured, the
				// failure propagates to the caller.
				release(creator);
				if (getDefaultName() == null) {
					throw new ProcessStartupException(t);
				}
				log.error("Failure launching requested application '" + 
						     getName() + 
						     "'. Attempting to restart default process.");
				try {
					setName(getDefaultName());
					startup("");
				} catch (Throwable t2) {
					throw new ProcessStartupException(t2);
				}
			}
		} else {
			log.debug("using default process " + this);
		}
	}

	public void shutdown(final boolean restartDefaultProcess) {
		// Does nothing when the process is not running or a shutdown is already in progress.
		if (!isRunning() || !isShuttingDownFlag.compareAndSet(false, true)) {
			return;
		}

		log.info("SHUTDOWN " + this+" "+ this.getCreator());

		final String oldPid = getPid();
		final RequestWriter oldWriter = writer;
		final ResponseReader oldReader = reader;
		final ManagedServiceMonitor oldMonitor = (ManagedServiceMonitor) monitor;
		final String defaultProcessName = getDefaultName();
		final Process oldProcess = process;
		final ManagedService self = this;

		// clear up so acquire() succeeds
		writer = null;
		// These fields are cleared at once so acquire can start a fresh process, while the old one
		// is shut down through the captured copies.
		reader = null;
		monitor = null;
		process = null;
		setPid(null);
		MDC.remove("PID");
		
		// Shutdown runs asynchronously. The thread is a daemon, so it does not keep the JVM alive.
		this.shutdownThread = new Thread("shutdown") {
			@Override
			public void run() {
				try {
					MDC.put("PID", oldPid);
					oldWriter.requestShutdown();
					oldMonitor.startShutdownTimer(shutdownTimeout
							.getMilliseconds());
					
					// When the ProcessManager is shutdown nicely, this is here so 
					// it can be restarted right away.
					try {
						oldReader.confirmShutdown();
						if (fullDuplexReceiveThread != null) {
							if (fullDuplexReceiveThread.isAlive()) {
								// Waits for the receive loop to end, for at most the shutdown
								// timeout.
								fullDuplexReceiveThread.join(shutdownTimeout.getMilliseconds());
							}
						}
						fullDuplexReceiveThread = null;
					} catch (Throwable t) {
						// If a failure is detected, kills the process
						throw t;
					}

				} catch (IOException e) {
					log.warn("shutdown failed " + this, e);
					// Any failure in the graceful path kills the old process.
					kill(oldProcess);
				} catch(Throwable t) {
					log.warn("shutdown failed hard " + this, t);
					kill(oldProcess);
				} finally 
				{
					// The flag is cleared before any restart, so a later shutdown call is not
					// ignored.
					isShuttingDownFlag.set(false);
				}
				
				// Restart the default process if requested and one is configured
				boolean shouldRestart = (restartDefaultProcess) && (defaultProcessName != null);
				if (serviceShutdownHandler != null) {
					serviceShutdownHandler.invoke(self, new Service.ServiceShutdownEventArgs());
					// Remove all registered ServiceShutdownHandlers after shutdown,
					// otherwise they accumulate for the life of the service.
					// They are kept when a restart follows, since the restart causes a startup.
					if (!shouldRestart) {
						serviceShutdownHandler.removeAll();
					}
				}

				if (shouldRestart) {
					startup("");
				}
			}
		};
		shutdownThread.setDaemon(true);
		shutdownThread.start();
	}

	/**
	 * Returns true when there is no shutdown thread. The timed join also returns true when the
	 * timeout elapses with the thread still running; only an interrupt yields false.
	 */
	private boolean waitUntilReady(long timeout){
		if (shutdownThread == null) {
			return true;
		}
		
		try {
			this.shutdownThread.join(timeout);
			return true;
		} catch (InterruptedException e) {
			log.warn("ProcessManager did not become ready before timeout: " + timeout);
			return false;
		}

	}
	
	@Override
	public void shutdown() {
		this.shutdown(true);
	}

	@Override
	public void addShutdownHandler(Service.ServiceShutdownHandler serviceShutdownHandler) {
		this.serviceShutdownHandler.add(serviceShutdownHandler);
	}

	@Override
	public void addStartupHandler(Service.ServiceStartupHandler serviceStartupHandler) {
		this.serviceStartupHandler.add(serviceStartupHandler);
	}

	@Override
	public boolean isManaged() {
		return true;
	}
}

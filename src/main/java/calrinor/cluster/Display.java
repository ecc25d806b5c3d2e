package calrinor.cluster;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import calrinor.process.ProcessNotFoundException;
import calrinor.process.ProcessStatus;
import calrinor.process.ProcessUnavailableException;
import calrinor.service.Connection;
import calrinor.service.DisplayLimitProcessUnavailableException;
import calrinor.service.ManagedService;
import calrinor.service.Service;
import calrinor.service.UnmanagedService;
import calrinor.util.Platform;
import calrinor.util.StartupException;

/**
 * A display is an X11 screen and display combination (&lt;host&gt;:&lt;DISPLAY&gt;.&lt;SCREEN&gt;). 
 * On a system without X11 installed, this is still used as a logical unit of a 
 * hostname, GPU, GPU RAM and the maximum number of processes that can run.
 * <p>
 * This class can be seen as a factory for services. Any configuration of services 
 * and their limits must only be done through cluster.properties.
 * 
 * @see Service
 */
public class Display implements ApplicationContextAware {
	private static Logger log = LoggerFactory.getLogger(Display.class);
	
	private String name;
	private String xhost, gpuInfo, gpuRam;
	private int xserver, xscreen;
	private int limit = 0;
	private String defaultProcessName;
	/**
	 * Maps each slot index ("1" up to the limit) to its service. A null value marks a slot with
	 * nothing assigned.
	 */
	private Map<String, Service> services = new ConcurrentHashMap<String, Service>();
	private ApplicationContext app;	
	
	/**
	 * Sets the display name. If using X11, this is of the format &lt;host&gt;:&lt;DISPLAY&gt;.&lt;SCREEN&gt; 
	 * @param name the display name
	 */
	public void setName(String name) {
		// Display names take the form host:DISPLAY.SCREEN, for example "gpu1:0.1", which gives
		// xhost "gpu1", xserver 0 and xscreen 1. A host containing dots splits into more than
		// three parts and is only logged.
		this.name = name;
		if (Platform.isLinux()) {
			String[] split = name.split("[:.]");
			if (split.length == 3) {			
				try {
					xserver = Integer.parseInt(split[1]);
					xscreen = Integer.parseInt(split[2]);
					// xhost is assigned only after both numbers have parsed.
					xhost = split[0];
				} catch (Exception e) {
					log.warn("failed to parse Xorg DISPLAY " + name);
				}					
			} else {
				log.warn("unrecognized display format " + name);
			}
		}
	}
	
	/**
	 * Gets a managed server process on this display.
	 * @param sessionId the request Id which is sent to the browser
	 * @param pid the process handle
	 * @return the connection process with the corresponding request ID
	 * @throws SessionNotFoundException if the request ID is not found
	 * @throws ProcessNotFoundException if the process handle does not match the running process
	 */
	public Service getProcess(String sessionId, String pid) throws SessionNotFoundException, ProcessNotFoundException {
		// A slot that has stopped and a slot now running a different pid both fail the same way.
		Service process = getSession(sessionId);
		if (process.isRunning()) {
			if (process.getPid().equals(pid)) {
				return process;
			} else {
				throw new ProcessNotFoundException(name + "/" + sessionId + "/" + pid);
			}
		} else {
			throw new ProcessNotFoundException(name + "/" + sessionId + "/" + pid);
		}
	}
	
	/**
	 * Gets the server process for the managed process with a corresponding request Id.
	 * @param sessionId the request Id which is sent to the browser
	 * @return the connection process with the corresponding request ID
	 * @throws SessionNotFoundException if the request ID is not found
	 */
	public Service getSession(String sessionId) throws SessionNotFoundException {
		// Scans every slot and skips the empty ones. Returns the first service whose index equals
		// the session id.
		for (Service process : services.values()) {
			if (process != null && process.getIndex().equals(sessionId)) {
				return process;
			}
		}
		throw new SessionNotFoundException(name + "/" + sessionId);		
	}
	
	/**
	 * Gets all the server processes running and not running on the session. 
	 * This list is different from the configured processes through limit and status.
	 * @return all the server processes
	 */
	public List<Service> getProcesses() {
		// This is a snapshot of the occupied slots. It is empty only when every slot is null, and
		// setLimit relies on that.
		List<Service> current = new ArrayList<Service>();
		for (Service s : services.values()) {
			if (s != null) {
				current.add(s);
			}
		}
		return current;
	}
	
	/**
	 * Gets the status of the display. The display may include one or more 
	 * ProcessStatus elements.
	 * @return the status of the session
	 */
	public DisplayStatus getStatus() {
		// Builds one entry per configured slot, in index order. An unoccupied slot gets a
		// placeholder with its index and zero counts. A limit of 0 gives an empty array, which
		// DisplayStatus reports as load 1.
		ProcessStatus[] status = new ProcessStatus[limit];
		for (int i=1; i<=limit; i++) {
			String index = String.valueOf(i);
			if (services.containsKey(index) && services.get(index) != null) {
				status[i-1] = services.get(index).getStatus();
			} else {
				status[i-1] = new ProcessStatus(index, null, null, null, 0, 0, 0, new Connection[0]);
			}
		}
		return new DisplayStatus(name, gpuInfo, gpuRam, status);
	}
	
	/**
	 * Gets the name (DISPLAY) of the display. 
	 * @return the session name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Gets the X11 host. If the operating system is not Linux, this value is undefined.
	 * @return the X11 host
	 */
	public String getXHost() {
		return xhost;
	}
	
	/**
	 * Gets the X11 server. If the operating system is not Linux, this value is undefined.
	 * @return the X11 server
	 */
	public int getXServer() {
		return xserver;
	}
	
	/**
	 * Gets the X11 screen. If the operating system is not Linux, this value is undefined.
	 * @return the X11 screen
	 */
	public int getXScreen() {
		return xscreen;
	}
	
	/**
	 * Gets the GPU information
	 * @return GPU information
	 */
	public String getGpuInfo() {
		return gpuInfo;
	}
	
	/**
	 * sets the gpu info on the display
	 * @param gpuInfo the GPU information
	 */
	public void setGpuInfo(String gpuInfo) {
		this.gpuInfo = gpuInfo;
	}
	
	/**
	 * Gets the GPU RAM information
	 * @return GPU RAM information
	 */
	public String getGpuRam() {
		return gpuRam;
	}
	
	/**
	 * sets the Gpu ram on the display
	 * @param gpuRam the GPU RAM information
	 */
	public void setGpuRam(String gpuRam) {
		this.gpuRam = gpuRam;
	}
	
	/**
	 * Selects a managed process from the display. Used internally as a factory method for processes.
	 * @param application the application process name parameter
	 * @return the service element
	 * @see Service
	 * @throws ProcessUnavailableException if no available processes are available 
	 */
	public Service selectProcess(String application) throws ProcessUnavailableException {
		return selectProcess(application, "");
	}
	
	/**
	 * Selects only an idle default process from the display.
	 * @return an idle default process
	 * @throws DisplayLimitProcessUnavailableException if no available processes are available
	 */
	private Service selectDefaultProcess() throws DisplayLimitProcessUnavailableException {
		// Returns the first running default process with no connection. Nothing here marks it as
		// taken.
		for (Map.Entry<String, Service> pairs : services.entrySet()) {
			if (pairs.getValue() != null) {
				Service s = pairs.getValue();
				if (s.isRunning(defaultProcessName) && !s.isConnected()) {
					assert s.isManaged();
					return s;
				}
			}
		}
		throw new DisplayLimitProcessUnavailableException("no available processes on display " + name);		
	}
	
	/**
	 * Selects a managed process from the display. Used internally as a factory method for processes.
	 * @param application the application process name parameter
	 * @param appId the application id parameter
	 * @return the service element
	 * @see Service
	 * @throws ProcessUnavailableException if no available processes are available
	 */
	public Service selectProcess(String application, String appId) throws ProcessUnavailableException {
		return selectProcess(application, appId, false);
	}
	
	/**
	 * Assigns a new service to the first free slot on the display.
	 * @param application the application process name parameter
	 * @param appId the application id parameter
	 * @param isStartingUp whether the default processes are being started
	 * @return the service element
	 * @throws ProcessUnavailableException if no available processes are available
	 */
	private synchronized Service selectProcess(String application, String appId, boolean isStartingUp) throws ProcessUnavailableException {
		// if this is the default process, then the caller must release
		// control of the process or shut it down
		if (defaultProcessName != null && defaultProcessName.equals(application) && !isStartingUp) {
			return selectDefaultProcess();
		}
		
		// choose the appropriate process type to instantiate
		Service service = null;
		// A null or empty appId gives a managed service, and anything else gives an unmanaged one.
		if (StringUtils.isNullOrEmpty(appId)) {
			service = app.getBean(ManagedService.class);
		} else {
			service = app.getBean(UnmanagedService.class);
		}

		// find the first available process to use
		String index = null;
		// A slot is free if it is null, or if its service has no name and is not shutting down.
		for (Map.Entry<String, Service> pairs : services.entrySet()) {
			if (pairs.getValue() == null || (StringUtils.isNullOrEmpty(pairs.getValue().getName()) && !pairs.getValue().isShuttingDown())) {
				index = pairs.getKey();
				break;
			}
		}
		if (index != null) {
			// The slot is claimed inside this synchronized method, so two callers cannot both take
			// it.
			services.put(index, service);
		} else {
			throw new DisplayLimitProcessUnavailableException("no available processes on display " + name);
		}
		// configure the server process before starting it up
		service.setDisplayName(name);
		service.setIndex(index);
		service.setName(application);
		service.setAppId(appId);		

		// Without a default process, a stopped service gives its slot back. Default processes stay
		// in their slots.
		if (defaultProcessName == null) {
			service.addShutdownHandler(new Service.ServiceShutdownHandler() {
				@Override
				public void invoke(Object source, Service.ServiceShutdownEventArgs args) {
					Service s = (Service)source;
					// frees the slot only while this service still holds it
					synchronized (Display.this) {
						if (services.get(s.getIndex()) == s) {
							services.put(s.getIndex(), null);
						}
					}
				}				
			});
		}
		
		return service;
	}
	
	public String toString() {
		return "'" + name + "'";
	}		
	
	/**
	 * Startup initializes all the managed processes on the session according to the 
	 * display limit property in the cluster.properties file.
	 * @throws StartupException 
	 */
	public void startup(final ClusterUpdater cluster) throws StartupException {
		log.info("startup processes on display " + this);
		// Each pass reads the default name from a fresh ManagedService bean. If the name is null,
		// no process is started. Otherwise one default process is started per slot.
		for (int i=0; i<limit; i++) {
			// determine the default process name
			Service service = app.getBean(ManagedService.class);
			defaultProcessName = service.getDefaultName();			
			if (defaultProcessName != null) {
				// startup the default process
				log.info("starting default process: " + defaultProcessName);
				try {
					// The true flag skips the redirect to selectDefaultProcess. The null appId
					// makes this a managed service.
					Service s = selectProcess(defaultProcessName, null, true);
					// Republishes cluster status whenever this process starts or stops.
					s.addStartupHandler(new Service.ServiceStartupHandler() {
						@Override
						public void invoke(Object source, Service.ServiceStartupEventArgs args) {
							cluster.update();
						}										
					});
					s.addShutdownHandler(new Service.ServiceShutdownHandler() {
						@Override
						public void invoke(Object source, Service.ServiceShutdownEventArgs args) {
							cluster.update();
						}										
					});				
					s.setName(defaultProcessName);
					s.startup("");
				} catch (Exception e) {
					// The first failure ends startup. Processes started before it are left
					// running.
					throw new StartupException(e.getMessage(), e);
				}			
			}					
		}

	}
	
	/**
	 * Shutsdown all the managed processes on the session.
	 */
	public void shutdown() {
		log.info("shutdown processes on display " + this);
		for (Service process : services.values()) {
			if (process != null) {
				// Default managed processes are stopped with shutdown(false), and all others with
				// shutdown().
				if (defaultProcessName != null && defaultProcessName.equals(process.getName()) && process.isManaged()) {
					ManagedService s = (ManagedService)process;
					s.shutdown(false);
				} else {
					process.shutdown();
				}
			}
		}
		// Once this is cleared, selectProcess no longer redirects to idle default processes.
		defaultProcessName = null;
		
	}
        
    /**
     * Slots can only be rebuilt while no slot is occupied. A limit of 3 gives keys "1", "2" and
     * "3", in that order. A limit of zero or less leaves the map empty and keeps the old limit.
     */
    public void setLimit(int limit) throws Exception {
    	if (getProcesses().isEmpty()) {
    		// The insertion order of this map decides which free slot selectProcess finds first.
    		services = new LinkedHashMap<String, Service>();
    		if (limit > 0) {
				this.limit = limit;
				for (int i=1; i<=limit; i++) {
					services.put(String.valueOf(i), null);
				}
        	}
    	} else {
    		throw new Exception("You must configure the Display through the cluster.properties and reload the CalriNor System.");
    	}
    }

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		app = applicationContext;
	}		
	
}

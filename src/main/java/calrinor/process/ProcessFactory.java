/*
 * Configures and launches an external application process and registers itself with an
 * ApplicationRegistry. start calls create and wraps the new Process in a ManagedServiceMonitor and
 * a ProcessIO. create builds the command line in this order: the executable, then the options,
 * then the fixed arguments, then any values taken from the current HTTP request's
 * CALRINOR_ARGUMENTS attribute. It then merges the configured environment with the per-call
 * environment. Bean setters supply the configuration and must run before start. Spring provides
 * the context through setApplicationContext.
 */
package calrinor.process;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import calrinor.service.ApplicationRegistry;
import calrinor.service.LicenseManager;
import calrinor.service.ManagedServiceMonitor;
import calrinor.service.Service;
import calrinor.util.Registerable;

public class ProcessFactory implements Registerable, ApplicationContextAware {
	private static Logger log = LoggerFactory.getLogger(ProcessFactory.class);
	private ApplicationRegistry registry;
	private String application;
	private boolean available = true;
	private boolean defaultProcess;
	/**
	 * Protected so that SocketProcessFactory can read it; the setter accepts true only for that
	 * subclass.
	 */
	protected boolean useFullDuplex = false;
	private String description;
	private File executable;
	private File directory;
	private LicenseManager licenseManager;
	private Service processManager;
	private ApplicationContext context;
	private Map<String,String> environment;
	private Map<String,String> options;
	private List<String> arguments;
	private boolean allowMultipleConnections = false;
	private String pid;

	public void setUseFullDuplex(boolean useFullDuplex) {
		// Any value of false is accepted. True on a plain ProcessFactory throws and leaves the
		// flag unchanged.
		if (useFullDuplex && !(this instanceof SocketProcessFactory)) {
			throw new IllegalStateException("To enable full duplex communication, you must create a SocketProcessFactory.");
		} else {
			this.useFullDuplex = useFullDuplex;
		}
	}
	
	public boolean getUseFullDuplex() {
		return useFullDuplex;
	}
	
	public void setApplicationRegistry(ApplicationRegistry registry) {
		this.registry = registry;
	}
	
	public ApplicationRegistry getApplicationRegistry() {
		return registry;
	}

	public void register() {
		// Factories that are not available are skipped silently. Available ones must have both
		// application and description, or nothing is registered.
		if(available) {
			if(application == null || description == null) {
				throw new IllegalStateException(
						"process factory marked available is missing application or description");					
			}
			registry.register(this);
		}
	}
	
	public void unregister() {
		// Applies the same checks as register, so a factory is unregistered only under the
		// conditions in which it was registered.
		if(available) {
			if(application == null || description == null){
				throw new IllegalStateException(
						"process factory marked available is missing application or description");
			}
			registry.unregister(this);
		}
	}

	public void setApplication(String application) {
		this.application = application;
	}
	
	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public boolean isDefaultProcess() {
		return defaultProcess;
	}

	public void setDefaultProcess(boolean defaultProcess) {
		this.defaultProcess = defaultProcess;
	}

	public Service getManager() {
		return processManager;
	}

	public void setProcessManager(Service processManager) {
		this.processManager = processManager;
	}

	public String getApplication() {
		return application;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setExecutable(File executable) {
		this.executable = executable;
	}

	public void setDirectory(File directory) {
		this.directory = directory;
	}
	
	public LicenseManager getLicenseManager() {
		return licenseManager;
	}

	public void setLicenseManager(LicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}
	
	public void setEnvironment(Map<String, String> environment) {
		this.environment = environment;
	}
	
	public void setOptions(Map<String,String> options) {
		this.options = options;
	}
	
	public void setArguments(List<String> arguments) {
		this.arguments = arguments;
	}

	public ProcessIO start(Map<String, String> env) throws IOException {
		// The monitor receives the process's stdout, which also carries stderr, and its stdin.
		// Callers read and write through ProcessIO, which delegates to this monitor.
		Process process = create(env);
		ManagedServiceMonitor monitor = new ManagedServiceMonitor(process);
		monitor.setIoStreams(process.getInputStream(), process.getOutputStream());
		return new ProcessIO(process, monitor);
	}
	
	protected Process create(Map<String, String> env) throws IOException { 
		List<String> command = new ArrayList<String>();
		// executable must be set before this point, because its path becomes command element 0.
		command.add(executable.getPath());
		
		if (options != null) {
			// Each option adds its key and then its value when the value is not null. For example,
			// "-port"→"80" and "-v"→null add "-port 80 -v". Their order follows the map's
			// iteration order.
			for (String key : options.keySet()) {
				String value = options.get(key);
				command.add(key);
				if(value != null) {
					command.add(value);
				}			
			}
		
		}
		
		if (arguments != null) {
			command.addAll(arguments);
		}

		// The attributes are null when no request is bound to the calling thread, such as a
		// background thread. In that case no request arguments are added.
		ServletRequestAttributes reqAttrs = (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
		if(reqAttrs != null) {
			HttpServletRequest req = reqAttrs.getRequest();

			// The attribute holds XML. The text of each "value" child of the root is appended in
			// document order, so <args><value>a</value><value>b</value></args> adds "a" and then
			// "b".
			String calriNorArgs = (String) req.getAttribute("CALRINOR_ARGUMENTS");
			if (calriNorArgs != null ) {
				log.info("CALRINOR_ARGUMENTS: " + calriNorArgs);
				try{
					SAXBuilder builder = new SAXBuilder();
					// do not resolve external entities or DTDs from the supplied arguments
					builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					Document doc = builder.build(new StringReader(calriNorArgs));
					Element args = doc.getRootElement();
					for (Element arg : (Iterable<Element>)args.getChildren("value") ) {
						command.add(arg.getText());
					}
				}
				catch( JDOMException e) {
					log.error("Unable to parse CALRINOR_ARGUMENTS ", calriNorArgs );
					throw new RuntimeException( e );
				}
			}
		}

		ProcessBuilder builder = new ProcessBuilder(command);
		if (directory != null) {
			builder.directory(directory);
		}
		// stderr is merged into stdout so that start needs to hand only one output stream to the
		// monitor.
		builder.redirectErrorStream(true);
		// The configured environment is applied first and the per-call env second, so entries in
		// env override configured entries with the same key. env itself must not be null.
		if (environment != null) {
			builder.environment().putAll(environment);
		}
		builder.environment().putAll(env);
		if (log.isDebugEnabled()) {
			StringBuilder message = new StringBuilder(256);
			for(String s : builder.command()) {
				message.append(s).append(" ");
			}
			log.debug("start process: " + message);
		}

		return builder.start();
	}
	
	public String toString() {
		return application;
	}
	
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		context = ctx;
	}
	
	public ApplicationContext getContext() { return context; }
	
	public void setAllowMultipleConnections(boolean value) {
		allowMultipleConnections = value;
	}
	
	public boolean getAllowMultipleConnections() {
		return allowMultipleConnections;
	}
	
	/**
	 * Only code in this package or in subclasses can set the pid; this class never sets it itself.
	 */
	protected void setPid(String pid) {
		this.pid = pid;
	}
	
	public String getPid() {
		return pid;
	}
}

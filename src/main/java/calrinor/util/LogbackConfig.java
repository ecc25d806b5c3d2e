/*
 * Inspects and reloads the Logback setup behind SLF4J. The log directory is the parent folder of
 * the file written by the root logger's appender named "calrinor". If that appender is absent or
 * not file-based, the directory is null and isConfigured returns false. reload resets the context
 * and re-reads the default configuration file, then clears the inherited errors list. On failure
 * it falls back to Logback's basic console setup and records the messages of the whole cause
 * chain.
 */
package calrinor.util;

import ch.qos.logback.classic.BasicConfigurator;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.File;
import java.net.URL;

import org.slf4j.LoggerFactory;

public class LogbackConfig extends PluginConfig {
	private static final String CALRINOR_APPENDER_NAME = "calrinor";
	
	public boolean isConfigured() {
		return getCalriNorLogDir() != null;
	}
	
	private Logger getRootLogger() {
		return (Logger)LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);		
	}
	
	public File getCalriNorLogDir() {
		Logger root = getRootLogger();
		Appender appender = root.getAppender(CALRINOR_APPENDER_NAME);
		if(appender instanceof FileAppender<?>) {
			FileAppender<?> fileAppender = (FileAppender<?>)appender;
			File logfile = new File(fileAppender.getFile());
			return logfile.getParentFile();
		} else {
			return null;
		}
	}

	public void reload() {
		// The flag is cleared at the start, so it stays false even when the configuration fails.
		reloadRequired = false;

		Logger root = getRootLogger();
		LoggerContext context = root.getLoggerContext();
		ContextInitializer initializer = new ContextInitializer(context);
		URL url = initializer.findURLOfDefaultConfigurationFile(true);
		// reset removes every appender and level, so a configuration must be applied straight
		// after it or nothing is logged.
		context.reset();
		try {
			JoranConfigurator configurator = new JoranConfigurator();
			configurator.setContext(context);
			configurator.doConfigure(url);
			errors.clear();
		} catch(JoranException e) {
			// in case of error, fall back to the minimal basic configuration:
			BasicConfigurator.configure(context);
			Logger log = getRootLogger();			
			log.error("configuration failed", e);
			// Walks the cause chain. For example, a JoranException caused by an IOException adds
			// two messages, and either of them may be null.
			for(Throwable t=e; t != null; t = t.getCause()) {
				errors.add(t.getMessage());
			}
		}
		root.info("log configuration reloaded");
	}
}

/*
 * Lifecycle contract with a startup and a shutdown step, each reporting failure through its own
 * checked exception.
 */
package calrinor.util;

public interface Executable {
	void startup() throws StartupException;
	void shutdown() throws ShutdownException;
}

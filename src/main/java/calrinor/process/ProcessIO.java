/*
 * Pairs a started Process with its ManagedServiceMonitor. The stream getters return the monitor's
 * streams rather than the process's own.
 */
package calrinor.process;

import java.io.InputStream;
import java.io.OutputStream;

import calrinor.service.ManagedServiceMonitor;

public class ProcessIO {
	private Process process;
	private ManagedServiceMonitor monitor;

	public ProcessIO(Process process, ManagedServiceMonitor monitor) {
		this.process = process;
		this.monitor = monitor;
	}

	public Process getProcess() {
		return process;
	}

	public InputStream getInputStream() {
		return monitor.getInputStream();
	}

	public OutputStream getOutputStream() {
		return monitor.getOutputStream();
	}

	public ManagedServiceMonitor getProcessMonitor() {
		return monitor;
	}
}

package calrinor.cluster;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import calrinor.process.ProcessStatus;

/**
 * A display may include one or more ProcessStatus elements.
 * @see ProcessStatus
 */
@XStreamAlias("Display")
public class DisplayStatus {
	private String name;
	private String gpuInfo;
	private String gpuRam;
	private double load;
	/**
	 * Serialized as the "Processes" element in the status XML.
	 */
	@XStreamAlias("Processes")
	private ProcessStatus[] processes;
	
	public DisplayStatus(String name, String gpuInfo, String gpuRam, ProcessStatus[] processes) {
		this.name = name;
		this.gpuInfo = gpuInfo;
		this.gpuRam = gpuRam;
		this.processes = processes;
		// Load is fixed here and must follow the processes assignment. For example, 1 busy out of
		// 4 gives 0.25. With no processes the load is 1, so Node.selectDisplay never picks this
		// display.
		this.load = getTotalProcessCount() == 0 ? 1 : (double)getBusyProcessCount() / (double)getTotalProcessCount();
	}
	
	/**
	 * Gets the name of the display session. 
	 * If using X11, this is of the format &lt;host&gt;:&lt;DISPLAY&gt;.&lt;SCREEN&gt; 
	 * @return the session name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Gets the GPU information
	 * @return GPU information
	 */
	public String getGpuInfo() {
		return gpuInfo;
	}
	
	/**
	 * Gets the GPU RAM information
	 * @return GPU RAM information
	 */
	public String getGpuRam() {
		return gpuRam;
	}
	
	/**
	 * Gets the processes on the session
	 * @return the processes on the session
	 */
	public ProcessStatus[] getProcesses() {
		return processes;
	}
	
	/**
	 * Gets the total number of processes on the session
	 * @return the total number of processes on the session
	 */
	public int getTotalProcessCount() {
		return processes.length;
	}
	
	/**
	 * Gets the number of idle processes on the session
	 * @return the number of idle processes on the session
	 */
	public int getIdleProcessCount() {
		int idle = 0;
        for (ProcessStatus process : processes) {
            if (process.isIdle()) {
                idle++;
            }
        }		
		
		return idle;
	}
	
	/**
	 * Gets the number of busy processes on the session
	 * @return the number of busy processes on the session
	 */
	public int getBusyProcessCount() {
		int busy = 0;
		for (ProcessStatus process : processes) {
			if (process.isBusy()) {
				busy++;
			}
		}		
		
		return busy;
	}
	
	/**
	 * Gets the display load: the ratio of busy processes to total processes, or 1 (full) when it
	 * has none. This is computed at creation.
	 * @return the display load
	 */
	public double getLoad() {
		return load;
	}	
	
	public String toString() {
		return "display " + name;
	}
	
	/**
	 * Orders by display name only.
	 */
	public int compareTo(DisplayStatus o) {
		return name.compareTo(o.name);
	}

}

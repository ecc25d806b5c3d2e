/*
 * ResourceNotFoundException used when a process cannot be found; it carries a message only.
 */
package calrinor.process;

import calrinor.cluster.ResourceNotFoundException;

public class ProcessNotFoundException extends ResourceNotFoundException
{
	public ProcessNotFoundException(String message) {
		super(message);
	}
}

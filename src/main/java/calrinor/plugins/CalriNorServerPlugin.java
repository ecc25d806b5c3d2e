package calrinor.plugins;

import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import calrinor.service.CalriNorServer;

/**
 * Plugin contract; a fresh bean per lookup, created only when first asked for.
 */
@Service
@Scope("prototype")
@Lazy
public interface CalriNorServerPlugin {
	
	/**
	 * Invoked when the plugin is registered with the CalriNorServer.
	 */
	void register(CalriNorServer server);
	
	/**
	 * Unregisters the plugin from the CalriNorServer; invoked when the
	 * server is shut down.
	 */
	void unregister();
}

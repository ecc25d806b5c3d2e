package calrinor.util;

/** Interface for plugin components which require registration/unregistration */
public interface Registerable
{
	/** Called to register the component */
	public void register();

	/** Called to allow the component to perform any required cleanup */
	public void unregister();
}

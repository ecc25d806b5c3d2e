/*
 * Turns a configured interface name into a NetworkInterface for Spring conversion, and treats null
 * or empty text as no interface.
 */
package calrinor.util;

import java.net.NetworkInterface;
import java.net.SocketException;

import org.springframework.core.convert.converter.Converter;

public class NetworkInterfaceConverter implements Converter<String, NetworkInterface>
{
    @Override
    public NetworkInterface convert(String name) {
      try {
        NetworkInterface iface = null;
        if (name != null && !name.isEmpty()) {
          iface = NetworkInterface.getByName(name);
          // getByName returns null for a name the host does not have, so an unknown name fails
          // here instead of converting to null as an empty name does.
          if (iface == null) {
            throw new IllegalArgumentException("Unknown network interface name " + name);
          }
        }
        return iface;
      } catch (SocketException e) {
        throw new IllegalArgumentException(e);
      }
    }
}

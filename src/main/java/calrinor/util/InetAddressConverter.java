package calrinor.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.core.convert.converter.Converter;

/**
 * Converts a string to an address object. If the string is empty or null, the
 * local address is returned
 */
public class InetAddressConverter implements Converter<String, InetAddress> {
	@Override
	public InetAddress convert(String address) {
		try {
			if (address == null || address.isEmpty()) {
				return InetAddress.getLocalHost();
			} else {
				return InetAddress.getByName(address);
			}
		} catch (UnknownHostException e) {
			// convert cannot throw checked exceptions, so a failed lookup is rethrown unchecked
			// with the cause kept.
			throw new IllegalArgumentException(e);
		}
	}
}

/*
 * Reads numeric limits from an RLM license option string, which is split on "|" into key=value
 * pairs whose keys match without regard to case. Each getter falls back to Integer.MAX_VALUE when
 * its key is absent or its value is not an integer. For example, the options "cps=4|spd=2" give 4
 * connections per session, 2 sessions per display, and MAX_VALUE displays.
 */
package calrinor.util;

import com.reprisesoftware.rlm.RlmLicense;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.servlet.ContextListener;

public class LicenseParser {
	
	/**
	 * Output goes to ContextListener's logger name, not to this class's name.
	 */
	private static Logger log = LoggerFactory.getLogger(ContextListener.class);

	public static String getOptionValue(RlmLicense l, String optionKey) {
		String retVal = null;
		
		String opts = l.getOptions().trim();
		log.info("Parsing options string: " + opts);
		String[] optsArray = opts.split("\\|");
		for (int i = 0; i < optsArray.length; i++) {
			String option = optsArray[i];
			log.info("Parsing option: " + option);
			String[] optionArray = option.split("=");
			// The first matching entry wins, and any later entry with the same key is ignored.
			if (optionArray[0].equalsIgnoreCase(optionKey)) {
				return optionArray[1];
			}
		}
		
		return retVal;
	}
	
	public static int getConnectionsPerSession(RlmLicense l) {
		String val = getOptionValue(l, "cps");
		try {
			// parseInt(null) throws NumberFormatException, so an absent key also ends up in the
			// catch.
			return Integer.parseInt(val);
		} catch (Exception e) {
			return Integer.MAX_VALUE;
		}
	}
	
	public static int getSessionsPerDisplay(RlmLicense l) {
		String val = getOptionValue(l, "spd");
		try {
			return Integer.parseInt(val);
		} catch (Exception e) {
			return Integer.MAX_VALUE;
		}		
	}
	
	public static int getDisplays(RlmLicense l) {
		String val = getOptionValue(l, "d");
		try {
			return Integer.parseInt(val);
		} catch (Exception e) {
			return Integer.MAX_VALUE;
		}		
	}
}

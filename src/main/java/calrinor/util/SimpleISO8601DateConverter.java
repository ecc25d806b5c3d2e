/*
 * XStream converter between Date and text in the yyyy-MM-dd'T'HH:mm:ssZ pattern, normalising the
 * zone suffix before parsing.
 */
package calrinor.util;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Used to marshall & unmarshal ISO8601 date values.
 *
 */
public class SimpleISO8601DateConverter extends AbstractSingleValueConverter
{
	  /**
	   * SimpleDateFormat is not thread-safe, so both methods that use this shared instance are
	   * synchronized.
	   */
	  private DateFormat format =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	
	  	@SuppressWarnings("rawtypes")
		@Override
		public boolean canConvert( Class type )
	  	{
	  		// Matches only Date itself, not its subclasses.
	  		return type.equals( Date.class );
		}
		
		@Override
		public synchronized Object fromString(String s) 
		{
			if ( s == null ) {return null;}
			s = s.replaceAll("^[ \t\r\n]*", "").replaceAll("[ \t\r\n]*$", "");
			// Blank or whitespace-only input converts to null rather than causing a parse error.
			if ( s.length() == 0 ) { return null; }
			// the UTC designator and +hh:mm offsets as the +hhmm form that the pattern reads
			s = s.replaceAll("Z$", "+0000").replaceAll("([+-][0-9]{2}):([0-9]{2})$", "$1$2");
			// A value ending in "+05:30" reaches parse ending in "+0530".
			try {return format.parse(s); }
			catch (ParseException e) { throw new ConversionException(e); }
		}
		
		@Override
		public synchronized String toString(Object o) 
		{
			if ( o == null ) { return null; }
			Date d = (Date) o;
			// Output uses the format's default time zone, so the offset is written as +hhmm, never
			// as Z or with a colon.
			return format.format(d);
		}
}

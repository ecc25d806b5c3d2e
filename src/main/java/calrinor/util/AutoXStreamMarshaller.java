/*
 * Extends Spring's XStream marshaller so that any class asked about through supports first has its
 * XStream annotations registered. It also installs its own stream driver. That driver writes
 * through CustomXStreamWriter using a formatting flag, and reads through XppReader. Byte streams
 * are wrapped in readers and writers that use the platform default charset.
 */
package calrinor.util;

import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.XppReader;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;

import org.springframework.oxm.xstream.XStreamMarshaller;

/**
 * Performs automatic class annotation processing via XStream
 */
public class AutoXStreamMarshaller extends XStreamMarshaller {

	private CustomHierarchicalStreamDriver driver;
	
	public AutoXStreamMarshaller() {
		super();
		driver = new CustomHierarchicalStreamDriver();
		// The driver is kept in a field so that setFormatting can later reach the same instance
		// that XStream uses.
		setStreamDriver(driver);
	}
	
	public void setFormatting(boolean formatting) {
		driver.setFormatting(formatting);
	}

	@Override
	public boolean supports(Class clazz) {
		// Annotations are registered on each call, so a class has its aliases in place before it
		// is marshalled.
		getXStream().processAnnotations(clazz);
		return super.supports(clazz);
	}
	
	public static class CustomHierarchicalStreamDriver implements HierarchicalStreamDriver {

		private boolean formatting = false;
		
		public void setFormatting(boolean formatting) {
			this.formatting = formatting;
		}
		
		@Override
		public HierarchicalStreamWriter createWriter(OutputStream out) {
			return createWriter(new OutputStreamWriter(out));
		}
		
		@Override
		public HierarchicalStreamWriter createWriter(Writer out) {
			CustomXStreamWriter writer = new CustomXStreamWriter(out);
			// The flag is read when a writer is created, so changing it affects only writers
			// created afterwards.
			writer.setFormatting(formatting);
			return writer;
		}
		
		@Override
		public HierarchicalStreamReader createReader(InputStream in) {
			return createReader(new InputStreamReader(in));
		}
		
		@Override
		public HierarchicalStreamReader createReader(Reader in) {
			return new XppReader(in);
		}
		
		@Override
		public HierarchicalStreamReader createReader(URL url) {
			return null;
		}
		
		@Override
		public HierarchicalStreamReader createReader(File file) {
			return null;
		}
	}
}

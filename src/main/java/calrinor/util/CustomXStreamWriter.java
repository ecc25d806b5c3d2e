package calrinor.util;

import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.io.Writer;

/**
 * Writes XML indented line by line when formatting is on, on one line when it is off.
 */
public class CustomXStreamWriter extends PrettyPrintWriter {
	private boolean formatting = true;

	public CustomXStreamWriter(Writer writer) {
		super(writer);
	}

	/**
	 * Applies to lines ended after the call, so set it before writing.
	 */
	public void setFormatting(boolean formatting) {
		this.formatting = formatting;
	}

	/**
	 * With formatting off no line break is written, so the whole document stays on one line.
	 */
	@Override
	protected void endOfLine() {
		if (formatting) {
			super.endOfLine();
		}
	}
}

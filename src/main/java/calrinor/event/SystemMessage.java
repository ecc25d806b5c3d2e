/*
 * Wraps one MIME-style part that holds a system message, together with the destination named by
 * the part's Content-Description header. It is built either from the first part of a
 * ProcessResponse or from a destination and a parameter map. In the second case the map is
 * rendered through JDOM as a "parameters" XML element, encoded as UTF-8 and wrapped with headers.
 * Callers read the part and the destination back through the getters.
 */
package calrinor.event;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.process.ProcessResponse;
import calrinor.service.Message;
import calrinor.service.ResponsePart;
import calrinor.util.ByteArray;
import calrinor.util.MimeHeaders;

public class SystemMessage extends Message {

    private static Logger log = LoggerFactory.getLogger(SystemMessage.class);

    private String destination = null;
    private ResponsePart part = null;

    public SystemMessage(ProcessResponse response) {
        // Only part 0 is used; the destination comes from that part's Content-Description, the
        // same header the other constructor writes.
        part = new ResponsePart(response.getPart(0));
        destination = part.getContentDescription();
    }
    
    /**
     * Element whose text is set at construction.
     */
    private static class TextElement extends Element {
        
        public TextElement(String name, String value) {

            super(name);
            setText(value);
            
        }

    }
    
    /**
     * A "command" element with a __Type child that holds the given type.
     */
    private static class Command extends Element {
        
        public Command(String type) {
        
            super("command");
            addContent(new TextElement("__Type", type));
            
        }
        
    }
    
    /**
     * Builds a "parameters" XML element with one child per map entry, serialised as UTF-8 under
     * text/x-calrinor-system-message-server headers.
     */
    public SystemMessage(String destination, Map<String, Object> parameters)
        throws IllegalArgumentException {
        
        try {
        
            this.destination = destination;
            
            Element command = new Element("parameters");
            
            if (parameters != null) {

                for (Map.Entry<String, Object> param : parameters.entrySet()) {
                    
                    // Keys become element names, so a null or empty key is rejected before JDOM
                    // sees it; for other names that are not valid in XML, JDOM throws
                    // IllegalNameException, which is an IllegalArgumentException.
                    if (param.getKey() == null || param.getKey().length() == 0) {
                        throw new IllegalArgumentException("A parameter key may not be null or empty.");
                    }
    
                    Element child = new Element(param.getKey());
                    // Values are stored through toString; for example, key "mode" with the Integer
                    // 3 yields the child element <mode>3</mode>.
                    child.setText(param.getValue() == null ? null : param.getValue().toString());
                    command.addContent(child);
                    
                }
                
            }
                
            // The XML declaration is omitted so the body is only the element, and null indentation
            // turns off indenting.
            String commandString = format(command, null, true);
    
            ByteArray commandBytes = new ByteArray( commandString.getBytes("UTF-8") );
    
            MimeHeaders headers = new MimeHeaders();
            headers.put("Content-Type", "text/x-calrinor-system-message-server");
            // Content-Length counts encoded bytes, not characters; for example, "é" counts as 2 in
            // UTF-8.
            headers.put("Content-Length", String.valueOf(commandBytes.getCount()));
            headers.put("Content-Description", destination);
            
            part = new ResponsePart(headers, commandBytes);
        
        } catch (UnsupportedEncodingException e) {
            
            // The JVM always supports UTF-8, so this branch is not expected; if it is reached,
            // destination is already set but part stays null.
            log.error("Exception ocurred while creating system message: " + e.toString());            
        }
        
    }
    
    /**
     * Renders an element with JDOM's pretty format, applying the given indent and declaration
     * choice; a new Format is built on each call.
     */
    private static String format(Element element, String indentation, boolean omitDeclaration) {
        
        if (element == null) return "";
        
        Format format = Format.getPrettyFormat();
        
        format.setOmitDeclaration(omitDeclaration);
        format.setIndent(indentation);

        XMLOutputter outputter = new XMLOutputter(format);

        return outputter.outputString(element);
        
    }

    public ResponsePart getResponsePart() {
        return part;
    }

    public String getDestination() {
        return destination;
    }
    
}

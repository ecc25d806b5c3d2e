package calrinor.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class for reading and writing property files (.env, .properties., etc).
 * Unlike the <tt>java.util.Properties</tt> class, this class provides a mechanism to edit
 * existing property files without stripping comments or changing lines that have
 * not been modified.
 * 
 */
public class PropertyFile
{
  private static Logger log = LoggerFactory.getLogger(PropertyFile.class);

  /**
   * Represents a single name=value property.
   */
  public static class Property
  {
    private String name;
    private String value;
    /**
     * Zero-based index into lines; setProperty rewrites the entry at this index.
     */
    private int line; // line number within original file
    
    public Property(String name, String value, int line) {
      this.name = name;
      this.value = value;
      this.line = line;
    }
    
    public String getValue() {
      return value;
    }
    
    @Override
    public String toString() {
      return (value);
    }
  }
  
  /** a list entry for every line in the property file, including comments */
  private List<String> lines = new ArrayList<String>();
  /** maps property name to its associated Property object */
  private Map<String, Property> properties = new HashMap<String, Property>();
  /** matches equal sign in property name value pair */
  private Pattern regex = Pattern.compile("=");

  /**
   * Loads property/value pairs from a file into named Property objects.
   * @param file the .properties
   * @throws IOException reading from the file
   */
  public void load(File file) throws IOException
  {
    log.debug("loading " + file);
    FileReader reader = new FileReader(file);
    LineReader buffer = new LineReader(reader);
    
    for (String line : buffer) {
      // save every line from the file
      lines.add(line);
      // Only the parsed copy is trimmed; lines keeps the text as read.
      line = line.trim();
      // Blank lines and lines starting with # are kept but not parsed. Lines with no "=" are kept
      // the same way.
      if (!line.isEmpty() && !line.startsWith("#")) {
        // Splits at the first "=" only, so "url=a=b" gives name "url" and value "a=b".
        String[] split = regex.split(line, 2);
        if(split.length != 2) {
          continue;
        }
        Property property = new Property(split[0].trim(), split[1].trim(), lines.size()-1);
        // With a duplicate name the last line wins. setProperty never touches the earlier line.
        properties.put(property.name, property);
      }
    }
    buffer.close();
    log.debug("loaded " + file + " " + this);
  }
  
  /**
   * Saves a property list to the file.
   * @param file a .properties
   * @throws IOException writing to the file
   */
  public void save(File file) throws IOException
  {
    log.debug("saving " + file);
    // Overwrites the file and ends each line with the platform line separator.
    PrintWriter writer = new PrintWriter(file);
    for (String line : lines) {
      writer.println(line);
    }
    writer.close();
    log.debug("saved " + file + " " + this);
  }
  
  /**
   * Retrieves the value associated with a particular property.
   * @param name the name of the property
   * @return the corresponding value
   * @throws IllegalArgumentException for an unknown property
   */
  public String getProperty(String name) {
    Property property = properties.get(name);
    if (property == null) {
      throw new IllegalArgumentException("unknown property " + name);
    }
    else {
      return (property.value);
    }
  }

  /**
   * Changes the value associated with a particular property.
   * @param name the name of the property
   * @param value the new value 
   * @throws IllegalArgumentException for an unknown property
   */
  public void setProperty(String name, String value) {
    Property property = properties.get(name);
    if (property == null) {
      throw new IllegalArgumentException("unknown property " + name);
    }
    else {
      // change the name/value pair
      property.value = value;
      // change the line in the list
      lines.set(property.line, property.name + '=' + property.value);
    }
  }

  /**
   * @return properties associated with each name
   */
  public Map<String, Property> getProperties() {
    // The live map; changing a Property here does not update lines.
    return properties;
  }
  
  /**
   * @return the property names
   */
  public Collection<String> getNames() {
    return properties.keySet();
  }
  
  @Override
  public String toString() {
    StringBuilder string = new StringBuilder();
    string.append('{');
    boolean first = true;
    // HashMap order, so the order of entries is not defined.
    for (Property property : properties.values()) {
      if (!first) {
        string.append("; ");
      }
      string.append(property.name);
      string.append('=');
      string.append(property.value);
      first = false;
    }
    string.append('}');
    return (string.toString());
  }
  
}

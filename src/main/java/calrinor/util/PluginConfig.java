/*
 * Holds state shared by plugin form models: a reload flag and an error list that starts empty.
 */
package calrinor.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for form submission model
 */
public class PluginConfig
{
  protected boolean reloadRequired;
  protected List<String> errors;

  public PluginConfig() {
    errors = new ArrayList<String>();
  }

  public boolean isReloadRequired() {
    return reloadRequired;
  }

  public void setReloadRequired(boolean reloadRequired) {
    this.reloadRequired = reloadRequired;
  }

  /**
   * Returns the list itself, so callers add errors to it directly.
   */
  public List<String> getErrors() {
    return errors;
  }

}

package calrinor.util;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Holds lock strings. In XML they appear as repeated Lock elements directly inside LockList; in
 * JSON they sit under a LockList property.
 */
@XStreamAlias("LockList")
public class LockList {
    @XStreamImplicit(itemFieldName = "Lock")
    @JsonProperty("LockList")
    public List<String> locks = new ArrayList<String>();
}

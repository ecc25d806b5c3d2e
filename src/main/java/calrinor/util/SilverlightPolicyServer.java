/*
 * Produces a client access policy XML document that grants TCP socket access to each listed host,
 * and forces the listening port to 943 when Platform.isWindows() is true.
 */
package calrinor.util;

public class SilverlightPolicyServer extends PolicyServer
{

    public static final int WINDOWS_POLICY_PORT = 943;

    @Override
    public void setPort(int port)
    {
        if(Platform.isWindows())
        {
            // The argument is replaced, so on Windows the configured port has no effect.
            port = WINDOWS_POLICY_PORT;
            log.info("using platform specific port " + WINDOWS_POLICY_PORT);
        }
        super.setPort(port);
    }
    
    @Override
    protected String buildPolicy(String hosts) 
    {
        StringBuffer policyBuffer = new StringBuffer();
        policyBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        policyBuffer.append("<access-policy>\n");
        policyBuffer.append("  <cross-domain-access>\n");
        // hosts is a comma-separated list of "host" or "host:ports" entries; "hostA:4502,hostB"
        // grants hostA port 4502 and hostB port "*".
        String[] allowedHosts = hosts.split(",");
        for(int i=0; i<allowedHosts.length; i++)
        {
            // Only the first two colon-separated segments are used; anything after a second colon
            // is dropped.
            String[] hostInfo = allowedHosts[i].split(":");
            String host = hostInfo[0];
            String ports = "*";
            if(hostInfo.length > 1)
            {
                ports = hostInfo[1];
            }
            policyBuffer.append("    <policy>\n");
            policyBuffer.append("      <allow-from>\n");
            policyBuffer.append("        <domain uri=\"" + host +"\" />\n");
            policyBuffer.append("      </allow-from>\n");
            policyBuffer.append("      <grant-to>\n");
            policyBuffer.append("        <socket-resource port=\"" + ports + "\"" + " protocol=\"tcp\" />\n");
            policyBuffer.append("      </grant-to>\n");
            policyBuffer.append("    </policy>\n");
        }
        policyBuffer.append("  </cross-domain-access>\n");
        policyBuffer.append("</access-policy>\n");
        return policyBuffer.toString();
    }

}

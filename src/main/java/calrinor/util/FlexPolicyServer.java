package calrinor.util;

public class FlexPolicyServer extends PolicyServer {

	private Timeout timeout = new Timeout(2000L);

	public void setTimeout(Timeout timeout) {
		this.timeout = timeout;
	}

	public Timeout getTimeout() {
		return timeout;
	}

	@Override
	protected String buildPolicy(String hosts) {
		StringBuffer policyBuffer = new StringBuffer();
		String[] allowedHosts = hosts.split(",");

		policyBuffer
				.append("<?xml version=\"1.0\"?><cross-domain-policy>");
		for (int i = 0; i < allowedHosts.length; i++) {
			String[] hostInfo = allowedHosts[i].split(":");
			String host = hostInfo[0];
			String ports = "*";

			if (hostInfo.length > 1)
				ports = hostInfo[1];

			policyBuffer.append("<allow-access-from domain=\"" + host
					+ "\" to-ports=\"" + ports + "\" />");
		}

		policyBuffer.append("</cross-domain-policy>");

		// null-terminate the policy
		policyBuffer.append("\u0000");

		return policyBuffer.toString();
	}
}

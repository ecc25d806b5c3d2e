package calrinor.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessManagerCompatibilityServlet extends HttpServlet {
	private static Logger log = LoggerFactory.getLogger(ProcessManagerCompatibilityServlet.class);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		redirect(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		redirect(request, response);
	}

	/**
	 * Rewrites legacy request URLs, e.g. "/acquire?app=resmd" becomes
	 * "/calrinor/app?name=imageviewer&client=flex". A request with no query string gets only the
	 * client parameter.
	 */
	private void redirect(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String source = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
		String target = source.replace("app=", "name=").replace("/acquire", "/app").replace("name=clinicalreview", "name=imageviewer").replace("name=resmd", "name=imageviewer");
		// This runs after "/acquire" has been mapped, so both old and current "/app" paths get the
		// "/calrinor" prefix.
		target = target.replace("/app", "/calrinor/app");
		
		if (!target.contains("client=")) target += (target.contains("?") ? "&" : "?") + "client=flex";
		
		log.info("redirecting from " + source);
		log.info("redirecting to   " + target);
		
		response.sendRedirect(target);
	}

}

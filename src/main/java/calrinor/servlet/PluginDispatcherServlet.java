/*
 * Sends each request to the PluginContextLoader bean, first checking a "license" servlet context
 * attribute. initFrameworkServlet must fetch that bean before any request is dispatched.
 */
package calrinor.servlet;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.DispatcherServlet;

public class PluginDispatcherServlet extends DispatcherServlet {
	private PluginContextLoader plugins;

	/**
	 * Spring calls this once the servlet's web application context exists, so the bean lookup can
	 * succeed here.
	 */
	@Override
	public void initFrameworkServlet() {
		// grap the context loader bean from the web application context in
		// which init(config) was invoked
		plugins = getWebApplicationContext().getBean(PluginContextLoader.class);
	}

	@Override
	protected void doDispatch(HttpServletRequest request,
			                  HttpServletResponse response)
		throws ServletException, IOException {
		
		ServletContext context = getServletContext();

		String path = request.getPathInfo();
		// A null path info skips the license check and goes straight to the plugins.
		if(path == null) {
			plugins.dispatch(request, response);
		} else {
			// only allow the license link if no license is found
			boolean allowWithoutLicense = request.getPathInfo() == null;
			allowWithoutLicense |= request.getPathInfo().equals("/server/license");
			allowWithoutLicense |= request.getPathInfo().equals("/server/login.jsp");
			
			// Without a context or a "license" attribute, only the two listed paths pass; e.g.
			// "/server/status" is redirected and "/server/login.jsp" is dispatched.
			if(!allowWithoutLicense &&
			   (context == null || context.getAttribute("license") == null)) {
				
				response.sendRedirect("/calrinor/server/license");

			} else {
				plugins.dispatch(request, response);
			}
		}
	}
}

/*
 * Keeps the ServletContext that Spring passes to ServletContextAware beans so other beans can read
 * it through the getter. It stays null until Spring calls the setter.
 */
package calrinor.servlet;

import javax.servlet.ServletContext;

import org.springframework.web.context.ServletContextAware;

public class ServletContextContainer implements ServletContextAware
{
    private ServletContext context;
    
    public void setServletContext(ServletContext context)
    {
        this.context = context;
    }

    public ServletContext getServletContext()
    {
        return context;
    }
}

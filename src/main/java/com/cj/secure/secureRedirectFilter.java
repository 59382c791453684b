package com.cj.secure;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirects plain http requests to the same location over https.
 */
public class secureRedirectFilter implements Filter
{
    private static final String CPR = "(c) Acme Filters info@acme.example ";
    private static final String VERSION = "ver. 1.4";

    private static final String PORT = "port";
    private String port = null;

    public void setPort(String set)
    {
        port = set;
    }

    public String getPort()
    {
        return port;
    }

    /**
     * FilterConfig reference.
     */
    private FilterConfig config;

    /**
     * True until the filter has been configured, either by the servlet engine
     * or through setFilterConfig.
     */
    private static boolean no_init = true;

    @Override
    public void init(FilterConfig config) throws ServletException
    {
        this.config = config;
        no_init = false;
        System.out.println("Secure redirector " + CPR + VERSION);

    }

    /**
     * Called when the filter is taken out of service. Releases the filter
     * configuration.
     */
    @Override
    public void destroy()
    {
        config = null;
    }

    /**
     * Returns the FilterConfig used by the filter. FilterConfig contains
     * information about filter (such as init params) and application.
     */
    public FilterConfig getFilterConfig()
    {
        return this.config;
    }

    /**
     * Sets the reference of FilterConfig. Useful to set the FilterConfig if
     * your servlet engine is not able to initialize filter automatically. Has
     * no effect once the filter has been configured.
     *
     * @param filterConfig
     */
    public void setFilterConfig(FilterConfig filterConfig)
    {
        // no_init is static, so this applies only while no instance of the filter has been
        // configured yet.
        if (no_init)
        {
            no_init = false;
            this.config = filterConfig;
            System.out.println("Secure redirector " + CPR + VERSION);
        }
    }

    /**
     * Redirects http requests to https, optionally on the configured port.
     * Requests with any other scheme are passed down the chain.
     * 
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException
    {
        // The scheme check ignores case. Any scheme other than http passes through unchanged.
        if (!"http".equalsIgnoreCase(request.getScheme()))
        {
            chain.doFilter(request, response);
            return;
        }
        HttpServletResponse hresponse = (HttpServletResponse) response;
        HttpServletRequest hrequest = (HttpServletRequest) request;
        String target = "https://" + hrequest.getServerName();

        String qs = hrequest.getQueryString();

        // The port is read from the init parameter only while no port is set, so a value from
        // setPort wins, and the first non-null result is kept for later requests.
        if (port == null && config != null)
            port = config.getInitParameter(PORT);
        // With no port the redirect uses the default https port.
        if (port != null)
            target += ":" + port;
        target += hrequest.getRequestURI();
        if (qs != null)
            target += "?" + qs;

        // No chain call follows, so http requests never reach later filters.
        hresponse.sendRedirect(target);
    } // doFilter

} // secureRedirectFilter class

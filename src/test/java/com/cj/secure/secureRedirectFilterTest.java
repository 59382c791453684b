/*
 * Tests a servlet filter that answers plain-HTTP requests with a redirect to the same host, path
 * and query over HTTPS, and passes other schemes down the chain. Each test builds a filter, feeds
 * it a mocked request and checks either the exact redirect URL or the chain call. The expected
 * URLs show a port segment only when a port was supplied.
 */
package com.cj.secure;

import static org.mockito.Mockito.*;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// setFilterConfig depends on the static no_init flag, so its test runs before any init.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class secureRedirectFilterTest
{
    /**
     * JUnit makes a new test instance per method, so these mocks and their recorded calls start
     * fresh in every test.
     */
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final FilterChain chain = mock(FilterChain.class);

    /**
     * Passing null models a filter config with no port parameter.
     */
    private static FilterConfig config(String port)
    {
        FilterConfig config = mock(FilterConfig.class);
        when(config.getInitParameter("port")).thenReturn(port);
        return config;
    }

    private static HttpServletRequest request(String scheme, String query)
    {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getScheme()).thenReturn(scheme);
        // Host and path are fixed so expected URLs differ only in port and query.
        when(request.getServerName()).thenReturn("example.org");
        when(request.getRequestURI()).thenReturn("/a/b.html");
        when(request.getQueryString()).thenReturn(query);
        return request;
    }

    /**
     * Calls init before returning, as a container would before the first request.
     */
    private static secureRedirectFilter started(String port) throws Exception
    {
        secureRedirectFilter filter = new secureRedirectFilter();
        filter.init(config(port));
        return filter;
    }

    @Test
    @Order(1)
    void setFilterConfigConfiguresOnlyTheFirstFilter() throws Exception
    {
        secureRedirectFilter filter = new secureRedirectFilter();
        filter.setFilterConfig(config("8443"));
        secureRedirectFilter late = new secureRedirectFilter();
        late.setFilterConfig(config("9443"));
        // The first filter redirects to port 8443, while the second ignores its 9443 and uses no
        // port.
        filter.doFilter(request("http", null), response, chain);
        late.doFilter(request("http", null), response, chain);
        verify(response).sendRedirect("https://example.org:8443/a/b.html");
        verify(response).sendRedirect("https://example.org/a/b.html");
    }

    @Test
    void httpGoesToHttpsOnTheDefaultPort() throws Exception
    {
        secureRedirectFilter filter = started(null);
        filter.doFilter(request("http", "x=1"), response, chain);
        // The upper-case scheme is still redirected, so the scheme check ignores case.
        filter.doFilter(request("HTTP", null), response, chain);
        verify(response).sendRedirect("https://example.org/a/b.html?x=1");
        verify(response).sendRedirect("https://example.org/a/b.html");
        // Redirected requests must never reach the rest of the chain.
        verifyNoInteractions(chain);
    }

    @Test
    void portInitParameterIsUsed() throws Exception
    {
        started("8443").doFilter(request("http", "x=1"), response, chain);
        verify(response).sendRedirect("https://example.org:8443/a/b.html?x=1");
    }

    @Test
    void setPortWinsOverTheInitParameter() throws Exception
    {
        secureRedirectFilter filter = started("8443");
        // A port set after init replaces the 8443 from the init parameter.
        filter.setPort("9443");
        filter.doFilter(request("http", null), response, chain);
        verify(response).sendRedirect("https://example.org:9443/a/b.html");
    }

    @Test
    void otherSchemesGoDownTheChain() throws Exception
    {
        HttpServletRequest request = request("https", null);
        started("8443").doFilter(request, response, chain);
        verify(chain).doFilter(request, response);
        // An HTTPS request passes through without any redirect or other use of the response.
        verifyNoInteractions(response);
    }

    @Test
    void destroyReleasesTheConfiguration() throws Exception
    {
        secureRedirectFilter filter = started("8443");
        // After destroy the 8443 setting is gone, so the redirect carries no port.
        filter.destroy();
        filter.doFilter(request("http", null), response, chain);
        verify(response).sendRedirect("https://example.org/a/b.html");
    }
}

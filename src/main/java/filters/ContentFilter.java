/*
 * Sets UTF-8 and picks the content type from the Accept header, then runs the chain with a
 * per-thread reusable wrapper that drops later plain "text/html" settings. An async request takes
 * its thread's wrapper out of the pool.
 */
package filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class ContentFilter implements Filter {
    // one reusable response wrapper per thread
    private ThreadLocal<Wrapper> pool = new ThreadLocal<Wrapper>();

    public void init(FilterConfig config) throws ServletException {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        final HttpServletRequest httpRequest = (HttpServletRequest) request;
        final HttpServletResponse httpResponse = (HttpServletResponse) response;
        // Either retargets this thread's existing wrapper at the current response or creates and
        // stores one.
        Wrapper wrapper = pool.get();
        if (wrapper == null) {
            wrapper = new Wrapper(httpResponse);
            pool.set(wrapper);
        } else {
            wrapper.setResponse(httpResponse);
        }
        httpResponse.setCharacterEncoding("UTF-8");
        final String header = httpRequest.getHeader("Accept");
        // This is a substring test, so any Accept value naming application/xhtml+xml selects
        // XHTML, whatever its q value.
        if (header != null && header.indexOf("application/xhtml+xml") >= 0) {
            httpResponse.setContentType("application/xhtml+xml");
        } else {
            httpResponse.setContentType("text/html");
        }
        // Code further down the chain must receive the wrapper, not the raw response, for its
        // setContentType calls to be filtered.
        chain.doFilter(request, wrapper);
        // An async request keeps its wrapper.
        if (request.isAsyncStarted()) {
            // The next request on this thread then builds a new wrapper instead of retargeting one
            // still in async use.
            pool.remove();
        }
    }

    // Ignores later attempts to set plain "text/html", so the type chosen above is kept.
    private static class Wrapper extends HttpServletResponseWrapper {
        public Wrapper(HttpServletResponse response) {
            super(response);
        }

        @Override
        public void setContentType(String contentType) {
            // Only an exact match is dropped; "text/html; charset=UTF-8" still passes through and
            // replaces the type.
            if (contentType.equals("text/html")) {
                return;
            }
            super.setContentType(contentType);
        }
    }
}

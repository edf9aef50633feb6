/*
 * Tests ContentFilter through an embedded Jetty server with an in-memory connector, a servlet that
 * echoes the type and body query parameters, and the filter mapped over all paths. Each check
 * sends a raw HTTP/1.0 request and asserts the returned Content-Type and body. An empty body makes
 * the servlet go async, so a test can hold one request open while another runs.
 */
package filters;

import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.junit.BeforeClass;
import org.junit.Test;

public class ContentFilterTest {
    private static LocalConnector connector;
    /**
     * Set by Page for an empty body; the test finishes that suspended request through it.
     */
    private static AsyncContext async;

    public static class Page extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setContentType(request.getParameter("type"));
            response.getWriter().print(request.getParameter("body"));
            // Starting async keeps the response open after doGet returns, until complete is
            // called.
            if (request.getParameter("body").isEmpty()) {
                async = request.startAsync(request, response);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // One worker thread, reused by each request.
        Server server = new Server(new QueuedThreadPool(2, 2, 60000, 0, null, null));
        connector = new LocalConnector(server);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(server, "/");
        context.addFilter(ContentFilter.class, "/*", null).setAsyncSupported(true);
        context.addServlet(Page.class, "/*").setAsyncSupported(true);
        server.start();
    }

    private static void check(String accept, String type, String answered) throws Exception {
        // accept is empty or a header line ending in CRLF; the added CRLF closes the header block.
        String response = connector.getResponse("GET /?body=x&type=" + type + " HTTP/1.0\r\n" + accept + "\r\n");
        assertTrue(response, response.contains("Content-Type: " + answered + ";charset=utf-8\r\n")
                && response.endsWith("\r\n\r\nx"));
    }

    @Test
    public void xhtmlAcceptKeepsXhtmlOverDownstreamHtml() throws Exception {
        check("Accept: text/html,application/xhtml+xml\r\n", "text/html", "application/xhtml+xml");
        // No Accept header here, so the XHTML choice from the previous request must not carry
        // over.
        check("", "text/plain", "text/plain");
    }

    @Test
    public void noAcceptGetsHtmlOnEachReusedThread() throws Exception {
        // executeRequest does not wait for the answer, so this request stays suspended while the
        // next check runs.
        LocalConnector.LocalEndPoint kept = connector.executeRequest("GET /?body=&type=text/html HTTP/1.0\r\n\r\n");
        check("", "text/html", "text/html");
        async.getResponse().getWriter().print("kept");
        async.complete();
        assertTrue(kept.getResponse().endsWith("kept"));
    }
}

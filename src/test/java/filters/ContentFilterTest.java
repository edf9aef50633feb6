package filters;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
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

    // Downstream page: sets the type named by ?type and writes ?body.
    public static class Page extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setContentType(request.getParameter("type"));
            response.getWriter().print(request.getParameter("body"));
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Three threads, so later requests reuse one.
        Server server = new Server(new QueuedThreadPool(3, 3));
        connector = new LocalConnector(server);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(server, "/");
        context.addFilter(ContentFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(Page.class, "/*");
        server.start();
    }

    private static void check(String accept, String type, String answered, String body) throws Exception {
        String response = connector.getResponse("GET /?type=" + type + "&body=" + body
                + " HTTP/1.0\r\n" + accept + "\r\n");
        assertTrue(response, response.contains("Content-Type: " + answered + ";charset=utf-8\r\n")
                && response.endsWith("\r\n\r\n" + body));
    }

    @Test
    public void xhtmlAcceptKeepsXhtmlOverDownstreamHtml() throws Exception {
        check("Accept: text/html,application/xhtml+xml\r\n", "text/html", "application/xhtml+xml", "x");
    }

    @Test
    public void otherDownstreamTypeReachesResponse() throws Exception {
        check("Accept: application/xhtml+xml\r\n", "text/plain", "text/plain", "x");
    }

    @Test
    public void noAcceptGetsHtmlOnEachReusedThread() throws Exception {
        for (int i = 0; i < 10; i++) {
            check("", "text/html", "text/html", "page" + i);
        }
    }
}

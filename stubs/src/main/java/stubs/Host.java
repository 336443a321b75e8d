package stubs;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.springframework.web.context.ContextLoaderListener;

/**
 * Stand-in for the servlet container that runs this code in production: an embedded Jetty 9.4 on
 * this machine's loopback that loads the Spring root web application context through
 * ContextLoaderListener from classpath:applicationContext.xml, as the application's web.xml does.
 */
public final class Host {

    private static Server server;

    private Host() {
    }

    /** Starts the container once; later calls find it running. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        Server novo = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler contexto = new ServletContextHandler();
        contexto.setContextPath("/");
        contexto.setInitParameter("contextConfigLocation", "classpath:applicationContext.xml");
        contexto.addEventListener(new ContextLoaderListener());
        novo.setHandler(contexto);
        novo.start();
        server = novo;
    }

    /** Stops the container, closing the Spring context. */
    public static synchronized void stop() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}

/*
 * Tests HttpCommunication through a subclass that sets the URL, posting to a BookingServer stub
 * that is started before each test with the token "secret" and stopped after it. The tests cover
 * the echoed body, the timeouts, the results for a wrong token, a wrong path and bad URLs, and
 * which host verifier an https connection gets under each application.
 */
package com.seldalio.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.stubs.BookingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class HttpCommunicationTest {

    /** A caller's task: HttpCommunication is used through a subclass that sets the URL. */
    static class BookingPost extends HttpCommunication {
        BookingPost(String url, boolean longSoTimeout) {
            // The flag picks the read timeout: false gives SHORT_SO_TIMEOUT_MILLISECS and true
            // gives LONG_SO_TIMEOUT_MILLISECS, as the tests below check.
            super(longSoTimeout);
            setUrl(url);
        }
    }

    /** An application built on the module that lets any host name pass. */
    public static class AllowAllApplication extends SeldalioSharedApplication {
        @Override
        public HOST_VERIFIER getSSLHostVerifier() {
            return HOST_VERIFIER.ALLOW_ALL;
        }
    }

    BookingServer server;
    String url;

    @Before
    public void startServer() throws Exception {
        server = new BookingServer("secret");
        // The URL comes from the booking.url system property, not from the server object, so the
        // build must point it at the stub.
        url = System.getProperty("booking.url");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void postsJsonWithTokenAndGivesBody() throws Exception {
        BookingPost post = new BookingPost(url, false);
        // The second execute argument is the token; with the right one the posted JSON comes back
        // unchanged. get() blocks until the task finishes.
        assertEquals("{\"pickup\":\"Main St\"}", post.execute("{\"pickup\":\"Main St\"}", "secret").get());
        assertEquals(HttpCommunication.EXCEPTION_NONE, post.getExceptionId());
        // conn is left set on the task after execute, so its timeouts can be read.
        assertEquals(SeldalioDefs.CONN_TIMEOUT_MILLISECS, post.conn.getConnectTimeout());
        assertEquals(SeldalioDefs.SHORT_SO_TIMEOUT_MILLISECS, post.conn.getReadTimeout());
    }

    @Test
    public void forbiddenGivesErrorCodeAndOtherStatusGivesEmpty() throws Exception {
        BookingPost post = new BookingPost(url, true);
        // A wrong token, or no token at all, comes back as the text {errorCode:403}; any other
        // failing status, such as the /missing path, gives an empty string.
        assertEquals("{errorCode:403}", post.execute("{}", "wrong").get());
        assertEquals(SeldalioDefs.LONG_SO_TIMEOUT_MILLISECS, post.conn.getReadTimeout());
        assertEquals("{errorCode:403}", new BookingPost(url, false).execute("{}").get());
        assertEquals("", new BookingPost(url.replace("/booking", "/missing"), false).execute("{}", "secret").get());
    }

    @Test
    public void badUrlsGiveNullOrEmptyWithExceptionId() throws Exception {
        // An empty URL gives null, while a URL with no scheme such as "booking" gives "" and sets
        // the static exception_id to EXCEPTION_MALFORMED_URL.
        assertNull(new BookingPost("", false).execute("{}").get());
        assertEquals("", new BookingPost("booking", false).execute("{}").get());
        assertEquals(HttpCommunication.EXCEPTION_MALFORMED_URL, HttpCommunication.exception_id);
        server.stop();
        // With the server stopped the connect fails: the result is "" and the id is
        // EXCEPTION_CONNECTION.
        assertEquals("", new BookingPost(url, false).execute("{}").get());
        assertEquals(HttpCommunication.EXCEPTION_CONNECTION, HttpCommunication.exception_id);
    }

    @Test
    @Config(application = AllowAllApplication.class)
    public void allowAllPutsItsVerifierOnHttps() throws Exception {
        BookingPost post = new BookingPost(url.replace("http:", "https:"), false);
        // The result is not checked; only the verifier set on the connection matters here.
        post.execute("{}").get();
        // Under AllowAllApplication, getSSLHostVerifier() returns ALLOW_ALL and the connection
        // carries a verifier whose class is AllHostVerifier.
        assertEquals("AllHostVerifier", ((HttpsURLConnection) post.conn).getHostnameVerifier().getClass().getSimpleName());
    }

    @Test
    public void defaultVerifierStaysOnHttps() throws Exception {
        BookingPost post = new BookingPost(url.replace("http:", "https:"), false);
        post.execute("{}").get();
        // With the default application the connection keeps the platform's default verifier
        // object.
        assertSame(HttpsURLConnection.getDefaultHostnameVerifier(), ((HttpsURLConnection) post.conn).getHostnameVerifier());
    }
}

/*
 * Sends a JSON POST body over HTTP or HTTPS on an AsyncTask background thread and returns the
 * reply as a string. The caller sets the URL through setUrl and then executes the task with the
 * body and an optional bearer token. doInBackground hands these to sendPost, which sets timeouts
 * and headers, writes the body and reads the reply only on status 200. Each failure maps to one of
 * the EXCEPTION_* codes in the static exception_id, which getExceptionId reads after the call.
 */
package com.seldalio.communication;

import android.os.AsyncTask;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.utils.LOG;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

public class HttpCommunication extends AsyncTask<String, Void, String> {

    /**
     * An empty URL makes sendPost return null without opening a connection.
     */
    private String url = "";
    /**
     * Picks the long or the short read timeout in sendPost.
     */
    private boolean longSoTimeout;
    /**
     * Held as a field so the finally block in sendPost can disconnect it on every exit path.
     */
    HttpURLConnection conn;

    public static int EXCEPTION_NONE = 0;
    public static int EXCEPTION_CONNECTION = 1;
    public static int EXCEPTION_PROTOCOL = 2;
    public static int EXCEPTION_SSL_CERT = 3;
    public static int EXCEPTION_MALFORMED_URL = 4;


    /**
     * Static, so every instance reads and writes this one value. sendPost resets it to
     * EXCEPTION_NONE on each call that has a URL.
     */
    public static int exception_id = EXCEPTION_NONE;

    public HttpCommunication(boolean longSoTimeout) {
        this.longSoTimeout = longSoTimeout;
    }

    /**
     * Joins the lines with their separators dropped, so "a\nb" comes back as "ab". Any read error
     * throws away the partial text and yields an empty string.
     */
    private String readStream(InputStream inputStream) {
        BufferedReader reader = null;
        StringBuilder response = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));

            for (String line = reader.readLine(); line != null; line = reader.readLine())
                response.append(line);
        } catch (Exception e) {
            response = new StringBuilder();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignore) {
                }
            }
        }

        return response.toString();
    }

    // Checks host names with the platform's default verifier; used only when the application is configured with ALLOW_ALL
    private class AllHostVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    private String sendPost(String params, String token) {

        LOG.d("BOOKER", "execute Date " + params);

        try {

            // Returns before exception_id is reset, so the code from any earlier call stays in
            // place.
            if (url.length() == 0)  {
                return null;
            }

            exception_id = EXCEPTION_NONE;

            URL urlConn = new URL(url);
            conn = (HttpURLConnection) urlConn.openConnection();
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                if (SeldalioSharedApplication.getInstance().getSSLHostVerifier() == SeldalioSharedApplication.HOST_VERIFIER.ALLOW_ALL) {
                    httpsConn.setHostnameVerifier(new AllHostVerifier());
                }
            }
            conn.setConnectTimeout(SeldalioDefs.CONN_TIMEOUT_MILLISECS);
            conn.setReadTimeout(longSoTimeout?SeldalioDefs.LONG_SO_TIMEOUT_MILLISECS : SeldalioDefs.SHORT_SO_TIMEOUT_MILLISECS);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "Seldalio Android Booking System");
            conn.setRequestProperty("Accept", "text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Connection", "close");
            // The length is counted in bytes with Android's default UTF-8 charset, which matches
            // the writer below. For example, "é" counts as 2.
            conn.setRequestProperty("Content-Length", "" + params.getBytes().length);
            // The header is sent only for a non-null, non-empty token.
            if (token != null && token.isEmpty() == false) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "utf-8");

            wr.write(params);
            wr.flush();

            // The body must be fully written and closed before getResponseCode, which waits for
            // the server's reply.
            wr.close();

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return readStream(conn.getInputStream());
            } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                // A 403 becomes the text {errorCode:403} so the caller can tell it apart from an
                // empty reply. Every other status gives "".
                return String.format("{errorCode:%d}", responseCode);
            }
            return "";
        } catch (MalformedURLException e) {
            LOG.e("Booker", " HttpCommunication Malformed URL: " + e);
            exception_id = EXCEPTION_MALFORMED_URL;
        } catch (SSLHandshakeException e) {
            LOG.e("Booker", "HttpCommunication SSLHandshakeException " + e);
            exception_id = EXCEPTION_SSL_CERT;
        } catch (SSLProtocolException e) {
            LOG.e("Booker", "HttpCommunication SSLProtocolException " + e);
            exception_id = EXCEPTION_PROTOCOL;
        }catch (SSLException e) {
            LOG.e("Booker", "HttpCommunication SSLException " + e);
            exception_id = EXCEPTION_SSL_CERT;
        }catch (ProtocolException e) {
            LOG.e("Booker", "HttpCommunication ClientProtocolException " + e);
            exception_id = EXCEPTION_PROTOCOL;
        }catch (Exception e) {
            LOG.e("Booker", "HttpCommunication Exception: " + e);
            exception_id = EXCEPTION_CONNECTION;
        }finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return "";
    }

    public int getExceptionId() { return exception_id; }

    @Override
    protected String doInBackground(String... params) {
        // params[0] is the JSON body. A token is used only when exactly two arguments are passed;
        // with any other count it is null.
        return sendPost(params[0], params.length == 2 ? params[1] : null);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }

    protected void setUrl(String url) {this.url = url; }
}

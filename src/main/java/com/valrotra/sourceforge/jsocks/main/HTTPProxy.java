/*
 * Rewrites plain HTTP request headers so they can go through an authenticating proxy, and builds
 * CONNECT requests for tunnels. The constructor Base64-encodes the credentials once.
 * prepareRequest then turns the request-line path into an absolute URL taken from the Host header
 * and inserts a Proxy-Authorization line, leaving the result in preparedHeader.
 */
package com.valrotra.sourceforge.jsocks.main;

import android.util.Base64;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTTPProxy {
    /**
     * Holds the Base64 form of the credential string's bytes, in the platform default charset;
     * both header builders reuse it.
     */
    private char[] authCred = null;
    public String preparedHeader;

    public HTTPProxy(String cred) {
        // NO_WRAP keeps the encoded text on one line, so every header built from authCred ends
        // with its own CRLF only.
        this.authCred = Base64.encodeToString(cred.getBytes(), Base64.NO_WRAP).toCharArray();
    }

    private String absolutizeURI(String header) {
        // Get Host
        Matcher m = Pattern.compile("\r\nhost: (.+)", Pattern.CASE_INSENSITIVE).matcher(header);
        String res = null;
        if (m.find()) {
            String host = m.group(1);
            res = header.replaceFirst("((?:GET|HEAD|PUT|POST|DELETE|TRACE|PATCH)) /",
                    "$1 http://" + host + "/");
        }
        return res;
    }

    private String addProxyAuth(String header) {
        String res = null;
        // MULTILINE lets ^ match at any line start, and find takes the first match, so the
        // credentials go right after the request line.
        Matcher m = Pattern.compile("^(GET|HEAD|PUT|POST|DELETE|TRACE|PATCH) .*\r\n", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE).matcher(header);
        if (m.find()) {
            res = header.substring(0, m.end()) + "Proxy-Authorization: Basic " + new String(this.authCred) + "\r\n" + header.substring(m.end());
        }
        return res;
    }

    public static void main() {
        HTTPProxy p = new HTTPProxy("user:password");
        String header = "POST /index.php HTTP/1.1\r\n" +
                "User-Agent: ExampleClient Android/4.0\r\n" +
                "Content-Type: application/x-www-form-urlencoded\r\n" +
                "Host: 203.0.113.21\r\n" +
                "Connection: Keep-Alive\r\n" +
                "Accept-Encoding: gzip\r\n";
        p.prepareRequest(header);
        System.out.print(p.preparedHeader);
    }

    /**
     * Returns true when either step yields non-null. Absolutizing runs first, and the rewritten
     * request line still starts with the method, so the auth insert can still find it.
     */
    public boolean prepareRequest(String header) {
        boolean done = false;
        this.preparedHeader = header;
        String abs = absolutizeURI(this.preparedHeader);
        if (abs != null) {
            done = true;
            this.preparedHeader = abs;
        }
        String auth = addProxyAuth(this.preparedHeader);
        if (auth != null) {
            done = true;
            this.preparedHeader = auth;
        }
        return done;
    }

    /**
     * For ("example.org", 443) this gives "CONNECT example.org:443 HTTP/1.0", the auth line and a
     * blank line that ends the headers.
     */
    public String requestForConnect(String hostname, int port) {
        return String.format(Locale.ENGLISH, "CONNECT %s:%d HTTP/1.0", hostname, port) + "\r\nProxy-Authorization: Basic " + new String(this.authCred) + "\r\n\r\n";
    }
}

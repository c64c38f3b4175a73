package com.vellatia.wifipoint.safe;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET requests to the router's web admin: auth is the Authorization header's value, referer
 * the page the router expects the request to come from.
 */
public class HttpUtils {

    private static HttpURLConnection open(String url, String auth, String referer) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        if (auth != null) {
            connection.setRequestProperty("Authorization", auth);
        }
        if (referer != null) {
            connection.setRequestProperty("Referer", referer);
        }
        return connection;
    }

    /** The page's text, or null when it cannot be had (an error status included). */
    public static StringBuilder getContent(String url, String auth, String referer) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, auth, referer);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "GBK"))) {
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line).append('\n');
                }
            }
            return sb;
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The response's status, or -1 when no answer came. */
    public static int getResponseCode(String url, String auth, String referer) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, auth, referer);
            return connection.getResponseCode();
        } catch (Exception e) {
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The WWW-Authenticate header the page answers with, or null. */
    public static String getAuthHeader(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, null, null);
            connection.getResponseCode();
            return connection.getHeaderField("WWW-Authenticate");
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

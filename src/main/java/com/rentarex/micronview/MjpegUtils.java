/*
 * Opens input streams for MJPEG data, either from a local file or from an HTTP URL protected by
 * basic authentication. Both methods log the failure and return null instead of throwing. The HTTP
 * path installs a process-wide default Authenticator built from the static user and password
 * fields, so those must be set first.
 */
package com.rentarex.micronview;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

public class MjpegUtils {

    /** The stream's HTTP basic account; MainActivity sets it from its settings. */
    static String user, password;

    /**
     * Returns null when the file cannot be opened.
     */
    public static InputStream getFileInputStream(String filename){
        File file = new File(filename);
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * Returns the response body only on status 200. Any other status disconnects and returns null.
     */
    public static InputStream getHTTPInputStream(String serverURL) {
        InputStream inputStream = null;
        try {
            URL url = new URL(serverURL);
            // Replaces the JVM-wide default authenticator on every call. The credentials are read
            // only when the server challenges, so field values at that moment apply.
            Authenticator.setDefault(new Authenticator() { // http basic authentication
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, password.toCharArray());
                }
            });
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
            } else {
                urlConnection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

}

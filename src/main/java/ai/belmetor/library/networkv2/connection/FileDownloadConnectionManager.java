/*
 * Downloads an HTTP response body straight into a file supplied by the request, instead of holding
 * it in memory. handleResponse records the status code and headers and streams the body to the
 * target file through copyStream. It then stores the File itself as the response body. Last, it
 * disconnects unless TCP connection reuse is turned on in ConnectionSettings.
 */
package ai.belmetor.library.networkv2.connection;

import ai.belmetor.library.networkv2.RequestResponse;
import ai.belmetor.library.networkv2.request.Request;
import ai.belmetor.library.util.BelmetorSDKLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class FileDownloadConnectionManager extends NormalConnectionManager {

    /**
     * Copies one byte per read until end of stream and replaces whatever the file held before. A
     * failure while opening or reading propagates once the finally block has run. Flush and close
     * failures are only logged, so the other stream still gets closed.
     */
    private void copyStream(HttpURLConnection urlConnection, File file) throws IOException {
        OutputStream output = null;
        InputStream input = null;
        try {
            input = urlConnection.getInputStream();

            output = new FileOutputStream(file);

            int read;

            while ((read = input.read()) != -1) {
                output.write(read);
            }
        } finally {
            if (output != null) {
                try {
                    output.flush();
                } catch (IOException e) {
                    BelmetorSDKLogger.e("BELMETOR-Core", "Error while flushing output stream", e);
                }
                try {
                    output.close();
                } catch (IOException e) {
                    BelmetorSDKLogger.e("BELMETOR-Core", "Error while closing output stream", e);
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    BelmetorSDKLogger.e("BELMETOR-Core", "Error while closing input stream", e);
                }
            }
        }
    }

    @Override
    public RequestResponse handleResponse(HttpURLConnection connection, Request request) throws IOException {
        RequestResponse requestResponse = new RequestResponse();
        requestResponse.setResponseCode(connection.getResponseCode());
        requestResponse.setHeaders(getHeaderFields(connection));

        File downloadedFile = request.getDownloadedFile();
        if (downloadedFile != null) {
            copyStream(connection, downloadedFile);
        } else {
            requestResponse.setResponseBody(null);
        }

        // With no target file the body ends up null and the connection's input stream is never
        // read; otherwise callers read the downloaded content from disk through the returned File.
        requestResponse.setResponseBody(downloadedFile);

        if (!ConnectionSettings.isTcpConnectionReuseEnabled()) {
            connection.disconnect();
        }

        return requestResponse;
    }
}

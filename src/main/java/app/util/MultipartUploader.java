/*
 * Writes a multipart body part by part, straight onto the connection's output stream. Calls must
 * therefore go in order: the constructor, then any addFormField and addFilePart calls, then finish
 * exactly once. Text goes through writer and file bytes go straight to outputStream; both share
 * one stream, so each side is flushed before the other writes. Each part opens with the boundary
 * line, and finish closes the body with the boundary followed by two dashes.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data POST: form fields and files are written as they are added, finish()
 * sends the request and returns the response's lines. The request carries the Basic
 * authorization and, while a user is logged in, the app's login headers.
 */
public class MultipartUploader {

    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    public MultipartUploader(String requestUrl, String charset, String authorization, String appToken, String usersId) throws IOException {
        this.charset = charset;
        // The boundary is four dashes followed by the current time in milliseconds, and it must
        // not occur inside the content of any part.
        this.boundary = "----" + System.currentTimeMillis();
        connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("Authorization", authorization);
        // The two login headers are sent only when both the token and the user id are non-empty.
        if (appToken != null && !appToken.isEmpty() && usersId != null && !usersId.isEmpty()) {
            connection.setRequestProperty("x-omise-app-users-id", usersId);
            connection.setRequestProperty("x-omise-app-access-token", appToken);
        }
        // Getting the output stream connects, so every request property must be set above this
        // line.
        outputStream = connection.getOutputStream();
        // Autoflush acts only on println, which is why each method flushes by hand.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        // A null value is sent as an empty field.
        writer.append(value == null ? "" : value).append(LINE_FEED);
        writer.flush();
    }

    // The content of uri as a file part named after the Uri's last path segment.
    public void addFilePart(String fieldName, Context context, Uri uri) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        // The type comes from the content resolver, then from the Uri's file extension, and
        // otherwise falls back to application/octet-stream.
        String type = resolver.getType(uri);
        if (type == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            type = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (type == null) {
            type = "application/octet-stream";
        }
        String fileName = uri.getLastPathSegment() == null ? "file" : uri.getLastPathSegment();
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        writer.append("Content-Type: ").append(type).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // Flushed so that the part headers reach the stream before the raw file bytes written
        // below.
        writer.flush();
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, n);
            }
        }
        // Flushed before the writer appends the closing line break, which keeps that break after
        // the file bytes.
        outputStream.flush();
        writer.append(LINE_FEED);
        writer.flush();
    }

    // Ends the body, sends the request and returns the response lines; an error status throws.
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<>();
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        // Closing the writer also closes the output stream, which ends the body; getResponseCode
        // then waits for the answer.
        writer.close();
        int status = connection.getResponseCode();
        // Any status other than 200, even another 2xx status, throws after disconnecting.
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Server returned status " + status);
        }
        // The response is decoded with the same charset as the request, and the lines it returns
        // keep no line endings.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
        }
        connection.disconnect();
        return response;
    }
}

/*
 * Builds a multipart/form-data POST body in memory and turns the reply into a JSONObject for the
 * listener. Callers add string parts with addPart, at most one file with setFile, and optional
 * headers and priority before the request goes out, since getBody reads these fields only when it
 * is called. getBody writes every string part in insertion order, then the file part if one is
 * set, then the closing delimiter, all as UTF-8. parseNetworkResponse decodes the reply with the
 * response's charset, and any failure there becomes a ParseError.
 */
package com.android.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Multipart POST of one file part plus string parts, answered with a JSON object; the app's own
 * addition to Volley.
 */
public class JsonMultipartRequest extends Request<JSONObject> {
    /**
     * The same value heads every part and appears in the Content-Type from getBodyContentType, so
     * the server can split the body; the two uses must stay identical.
     */
    private static final String BOUNDARY = "----VolleyMultipartBoundary7d4a6d158c9";

    private final Response.Listener<JSONObject> listener;
    /**
     * Insertion order is the order the parts are written; putting a key twice keeps its first
     * position but the newer value.
     */
    private final Map<String, String> parts = new LinkedHashMap<String, String>();
    private Map<String, String> headers;
    private String fileField;
    private File file;
    private String fileType;
    private Priority priority = Priority.NORMAL;

    public JsonMultipartRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
    }

    /** Headers sent instead of the defaults; null or empty keeps the defaults. */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /** The one file part. */
    public void setFile(String fieldName, File file, String mimeType) {
        this.fileField = fieldName;
        this.file = file;
        this.fileType = mimeType;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    /** One string part. */
    public void addPart(String key, String value) {
        parts.put(key, value);
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null && !headers.isEmpty() ? headers : super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // The whole body, file bytes included, is collected in one array, so memory use grows with
        // the file size.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> part : parts.entrySet()) {
                write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + part.getKey()
                        + "\"\r\n\r\n" + part.getValue() + "\r\n");
            }
            // Without a file the body holds only the string parts and the end delimiter; with
            // neither, it is just the end line.
            if (file != null) {
                write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField
                        + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: "
                        + (fileType == null ? "application/octet-stream" : fileType) + "\r\n\r\n");
                InputStream in = new FileInputStream(file);
                try {
                    in.transferTo(out);
                } finally {
                    in.close();
                }
                // The CRLF ends the file data so the next delimiter starts on its own line.
                write(out, "\r\n");
            }
            write(out, "--" + BOUNDARY + "--\r\n");
        } catch (IOException e) {
            // A failure to read the file leaves through the one checked exception getBody may
            // throw.
            throw new AuthFailureError("Can't read the multipart body: " + e.getMessage());
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // UTF-8 is used when the headers name no charset.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}

/*
 * Sends GET, POST and PUT requests through HttpURLConnection and returns each reply as a
 * ServerResponse wrapped in a ServerResponseDecoderWrapper. The three perform methods differ only
 * in method, body and destination file, and all pass through performRequestBase.
 * performRequestBase sets headers, user agent and timeouts, writes any body, then reads the status
 * and headers. A reply whose status is not in the accepted list gets no body; otherwise JSON text
 * becomes the response body and zip or image content is streamed to a file. Logging helpers clip
 * long bodies and sensitive header values.
 */
package com.galrivia.emojidom.utils.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.AppInfo;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public class HttpHelperBase {
    private static final Logger sLogger = LogUtils.getLogger(HttpHelperBase.class.getSimpleName());
    public static final String TAG = HttpHelperBase.class.getSimpleName();
    /**
     * User agent trail for startup API calls
     */
    public static final String USER_AGENT_TRAIL_STARTUP = " startup";
    public static final String USER_AGENT_TRAIL_2G = " 2GC";
    /**
     * Both timeouts are applied to every request in performRequestBase: 3 seconds to connect and 5
     * seconds to wait for data.
     */
    public static final int CONNECT_TIMEOUT_MILLIS = 3000;
    public static final int READ_TIMEOUT_MILLIS = 5000;

    /**
     * logJson cuts any body longer than this many characters to this length plus "..." before
     * logging it.
     */
    public static final int JSON_TO_LOG_MAX_LENGTH = 3000;
    
    /**
     * Each constant's name() is passed straight to setRequestMethod, so it must spell a valid HTTP
     * method.
     */
    public enum RequestMethod {
        GET,
        POST,
        PUT
    }

    /**
     * A GET sends no body; the destination file is used only when the reply is zip or image
     * content or when zip was asked for in the Accept header.
     */
    protected static ServerResponseDecoderWrapper performGetRequest(String url, HttpHelper.RequestProperties properties,
                                                                    List<Integer> acceptedStatusCodes,
                                                                    @Nullable File destinationFile)
            throws FileHelper.NoFreeInternalMemoryException {
        ServerResponse response = performRequestBase(url, properties.getProperties(),
                acceptedStatusCodes, RequestMethod.GET, null, destinationFile);
        return new ServerResponseDecoderWrapper(response);
    }

    /**
     * The data is sent as the body, and no destination file is passed, so a zip or image reply is
     * handed to FileHelper.storeToFile with null.
     */
    protected static ServerResponseDecoderWrapper performPostRequest(String url, HttpHelper.RequestProperties properties,
                                                                     List<Integer> acceptedStatusCodes,
                                                                     String data)
            throws FileHelper.NoFreeInternalMemoryException {
        ServerResponse response = performRequestBase(url, properties.getProperties(),
                acceptedStatusCodes, RequestMethod.POST, data, null);
        return new ServerResponseDecoderWrapper(response);
    }

    protected static ServerResponseDecoderWrapper performPutRequest(String url, HttpHelper.RequestProperties properties,
                                                                    List<Integer> acceptedStatusCodes,
                                                                    String data)
            throws FileHelper.NoFreeInternalMemoryException {
        ServerResponse response = performRequestBase(url, properties.getProperties(),
                acceptedStatusCodes, RequestMethod.PUT, data, null);
        return new ServerResponseDecoderWrapper(response);
    }

    /**
     * Never returns null. A malformed URL, or any IOException other than
     * NoFreeInternalMemoryException, is logged and the ServerResponse built so far is returned. If
     * the failure came before the status was read, that is the default one.
     * NoFreeInternalMemoryException is rethrown to the caller.
     */
    @NonNull
    private static ServerResponse performRequestBase(String url, Map<String, String> headers,
                                                     List<Integer> acceptedStatusCodes,
                                                     RequestMethod method, String data,
                                                     @Nullable File destinationFile)
            throws FileHelper.NoFreeInternalMemoryException {
        sLogger.debug("url: {}", url);
        ServerResponse serverResponse = new ServerResponse();
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            // Method, headers, user agent and timeouts are all set before writeData or
            // getResponseCode opens the connection, because request properties cannot be changed
            // once it is connected.
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod(method.name());
            setRequestProperties(urlConnection, headers);
            // The user agent is added after the caller's headers with addRequestProperty, so a
            // User-Agent among those headers is kept and this value is added alongside it.
            addUserAgent(urlConnection);
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            urlConnection.setReadTimeout(READ_TIMEOUT_MILLIS);
            logRequestProperties(urlConnection);
            if (RequestMethod.POST == method || RequestMethod.PUT == method) {
                writeData(urlConnection, data);
            }
            // getResponseCode sends the request and blocks until the status line arrives or the
            // read timeout expires.
            int statusCode = urlConnection.getResponseCode();
            sLogger.debug("Status code : {}", statusCode);
            logResponseHeaders(urlConnection);
            final Map<String, List<String>> responseHeaders = urlConnection.getHeaderFields();
            // This replaces the default response, so every later return carries the status and
            // headers.
            serverResponse = new ServerResponse(responseHeaders, statusCode);

            // A status not in the list returns with no body, even a 2xx. For 400 and above, the
            // error stream is read only to log it, and any failure there is swallowed so the
            // status still reaches the caller.
            if (!acceptedStatusCodes.contains(statusCode)) {
                // Log the error message for error status codes
                if (statusCode >= 400) {
                    try {
                        inputStream = urlConnection.getErrorStream();
                        logJson(readString(inputStream));
                    } catch (Exception e) {
                        sLogger.warn("Failed to read error message");
                    }
                }
                return serverResponse;
            }
            // If an accepted status is 400 or above, getInputStream throws an IOException, which
            // is logged, and the response keeps its status and headers but no body.
            inputStream = urlConnection.getInputStream();
            // The JSON check comes first, so a JSON reply is kept as text even when Accept asked
            // for zip. Other replies are stored to the file only when they are zip or image
            // content or zip was requested; anything else is not read further.
            if (serverResponse.isJsonTypeResponse()) {
                // Decompress GZIP-ed JSON if a zipped response was requested
                String responseBody;
                // Whether to gunzip depends on what the request's Accept header asked for, not on
                // the reply's own headers.
                if (HttpHelper.CustomContentType.APPLICATION_ZIP.type.equals(headers.get("Accept"))) {
                    responseBody = readZippedString(inputStream);
                } else {
                    responseBody = readString(inputStream);
                }
                logJson(responseBody);
                serverResponse.setResponseBody(responseBody);
            } else if (serverResponse.isZipTypeResponse() || serverResponse.isImageTypeResponse() ||
                    HttpHelper.CustomContentType.APPLICATION_ZIP.type.equals(headers.get("Accept"))) {
                // Try to store downloaded content into a file
                boolean streamStored = FileHelper.storeToFile(inputStream, destinationFile);
                sLogger.debug("Input stream {} stored to file {}",
                        streamStored ? "was successfully" : "was not",
                        destinationFile != null ? destinationFile.getAbsolutePath() : "null");
            }
        } catch (MalformedURLException e) {
            sLogger.error("", e);
        } catch (IOException e) {
            sLogger.error("", e);
            // Only this subtype of IOException escapes; all others end in the normal return below.
            if (e instanceof FileHelper.NoFreeInternalMemoryException) {
                throw (FileHelper.NoFreeInternalMemoryException) e;
            }
        } finally {
            // Necessary to release connection
            IOUtils.closeQuietly(inputStream);
            // The finally block runs on every path, including the early return and the rethrow;
            // the stream is closed before the connection is disconnected.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return serverResponse;
    }

    private static void logJson(String json) {
        // For example, a 5000-character body is logged as its first 3000 characters followed by
        // "...", and a null body is logged as null.
        if (json != null && json.length() > JSON_TO_LOG_MAX_LENGTH) {
            StringBuilder sb = new StringBuilder();
            sLogger.debug("Response body : {}", sb.append(json.substring(0, JSON_TO_LOG_MAX_LENGTH)).append("...").toString());
        } else {
            sLogger.debug("Response body : {}", json);
        }
    }

    /**
     * This runs after getResponseCode, so the headers logged are those of the reply.
     */
    private static void logResponseHeaders(HttpURLConnection connection) {
        if (connection == null) {
            sLogger.error("HttpURLConnection is NULL");
        } else {
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            if (headerFields != null) {
                sLogger.debug("Response headers : {}", fieldsToString(headerFields));
            } else {
                sLogger.error("There are no headers");
            }
        }
    }

    /**
     * This runs before writeData, because getRequestProperties cannot be called once the
     * connection is open.
     */
    private static void logRequestProperties(HttpURLConnection connection) {
        if (connection == null) {
            sLogger.error("HttpURLConnection is NULL");
        } else {
            Map<String, List<String>> requestProperties = connection.getRequestProperties();
            if (requestProperties != null) {
                sLogger.debug("Request properties : {}", fieldsToString(requestProperties));
            } else {
                sLogger.error("There are no request properties");
            }
        }
    }

    /**
     * Authorization and GCM-Registration keys, matched case-insensitively, show only the first 20
     * characters of their first value followed by "..."; a 40-character token therefore shows 20
     * characters. Other keys print their whole value list, including the null key, which holds the
     * status line in response headers.
     */
    private static String fieldsToString(Map<String, List<String>> map) {
        StringBuilder sb = new StringBuilder();
        for (String key : map.keySet()) {
            // Clip the values of sensitive headers
            if (key != null && (key.equalsIgnoreCase("Authorization") || key.equalsIgnoreCase("GCM-Registration"))) {
                String value = map.get(key).get(0);
                sb.append(key).append(": ")
                        .append(value.substring(0, value.length() > 20 ? 20 : value.length()))
                        .append("...;  ");
            } else {
                sb.append(key).append(": ")
                        .append(map.get(key)).append(";  ");
            }
        }
        return sb.toString();
    }

    /**
     * @return the first line of the stream
     */
    private static String readString(InputStream inputStream) throws IOException {
        // Returns only the text up to the first line break, or null if the stream is empty,
        // decoded with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        return reader.readLine();
    }

    /**
     * Any IOException while unzipping, such as data that is not gzip, is logged and yields the
     * empty string instead of being thrown.
     */
    private static String readZippedString(InputStream inputStream) {
        String resultString = "";
        try {
            resultString = Utils.inputStreamToString(new GZIPInputStream(inputStream));
        } catch (IOException e) {
            sLogger.warn("Failed to read and unzip response");
        }
        return resultString;
    }

    private static void writeData(HttpURLConnection connection, String data) throws IOException {
        // setDoOutput(true) must be set before getOutputStream, and writeData runs before
        // getResponseCode so the body goes out with the request.
        connection.setDoOutput(true);

        if (!AppInfo.hasHoneycomb()) {
            // Set the length header explicitly before Honeycomb
            connection.setRequestProperty("Content-Length", data == null ?
                    "0" : String.valueOf(data.getBytes("UTF8").length));
        }
        // A null body writes nothing, though before Honeycomb the length header is still set to 0.
        if (data != null) {
            OutputStream stream = connection.getOutputStream();
            stream.write(data.getBytes());
            IOUtils.closeQuietly(stream);
            // Bodies containing purchaseToken are still sent but are kept out of the log.
            if (!data.contains("purchaseToken")) {
                sLogger.debug("JSON to post : {}", data);
            }
        }
    }

    /**
     * Each header is set with setRequestProperty, so an existing value for the same key is
     * replaced; headers must not be null.
     */
    private static void setRequestProperties(HttpURLConnection urlConnection, Map<String, String> headers) {
        for (String key : headers.keySet()) {
            urlConnection.setRequestProperty(key, headers.get(key));
        }
    }

    /**
     * Public so other connections can carry the same user agent, without a trail.
     */
    public static void addUserAgent(URLConnection connection) {
        addUserAgent(connection, null);
    }

    /**
     * The value is a fixed app prefix, then Preference.getClientSpecificString(), then the trail
     * if one is given. For example, USER_AGENT_TRAIL_STARTUP adds " startup" at the end. A null
     * connection is ignored.
     */
    public static void addUserAgent(URLConnection connection, String trail) {
        if (connection != null) {
            String userAgent = "emojidom" +
                    " v6.3 " + Preference.getClientSpecificString();
            if (trail != null) {
                userAgent += trail;
            }
            sLogger.debug("addUserAgent: " + userAgent);
            connection.addRequestProperty("User-Agent", userAgent);
        }
    }
}

/*
 * Reads a ServerResponse and turns selected headers into usable values. ETag and Retry-After yield
 * their first non-null value, Price-Update yields Base64-decoded text, and Expires yields a
 * millisecond timestamp. User info comes first from LZMA-compressed, Base64-encoded Set-Cookie
 * values, and otherwise from a Base64 User-Info header. Status, body and content-type checks pass
 * straight through to the wrapped response. Decoding failures are logged, not thrown, and show up
 * as null, empty or zero results.
 */
package com.galrivia.emojidom.utils.network;

import android.support.annotation.Nullable;
import android.util.Base64;

import com.galrivia.emojidom.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import lzma.sdk.lzma.Decoder;
import lzma.streams.LzmaInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * A wrapper class around {@link ServerResponse}.
 * Its purpose is to add decoding functionality to {@link ServerResponse}
 */
class ServerResponseDecoderWrapper {
    private final Logger mLogger = LogUtils.getLogger(ServerResponseDecoderWrapper.class.getSimpleName());
    /**
     * Must be non-null: every method dereferences it without a check.
     */
    private ServerResponse mResponse;

    ServerResponseDecoderWrapper(ServerResponse response) {
        mResponse = response;
    }

    int getStatusCode() {
        return mResponse.getStatusCode();
    }
    
    String getResponseBodyString() {
        return mResponse.getResponseBodyString();
    }

    boolean isImageTypeResponse() {
        return mResponse.isImageTypeResponse();
    }

    boolean isZipTypeResponse() {
        return mResponse.isZipTypeResponse();
    }

    boolean isJsonTypeResponse() {
        return mResponse.isJsonTypeResponse();
    }

    @Nullable
    String getEntityTag() {
        List<String> headerValueList =  mResponse.getEntityTagHeaderValues();
        // A null or empty list returns null; otherwise the first non-null value is returned as is,
        // without validation.
        if (headerValueList == null || headerValueList.isEmpty()) {
            return null;
        }
        for (String headerValue : headerValueList) {
            if (headerValue != null) {
                return headerValue;
            }
        }
        return null;
    }

    String getUserInfoHeader() {
        return decodeUserInfo();
    }

    String getRetryAfterHeader() {
        List<String> headerValueList =  mResponse.getRetryAfterHeaderValues();
        if (headerValueList == null || headerValueList.isEmpty()) {
            return null;
        }
        for (String headerValue : headerValueList) {
            if (headerValue != null) {
                return headerValue;
            }
        }
        return null;
    }

    boolean retryAfterHeaderExists() {
        // isNotEmpty treats both null and "" as absent.
        return StringUtils.isNotEmpty(getRetryAfterHeader());
    }

    boolean priceUpdateHeaderExists() {
        // Goes through the decoding getter, so a value that is not valid Base64 decodes to "" and
        // counts as absent.
        return StringUtils.isNotEmpty(getPriceUpdateHeader());
    }

    String getPriceUpdateHeader() {
        List<String> headerValueList =  mResponse.getPriceUpdateHeaderValues();
        if (headerValueList == null || headerValueList.isEmpty()) {
            return null;
        }
        for (String headerValue : headerValueList) {
            // decode returns null only for a null value, so the first non-null value is returned
            // decoded, even when it decodes to ""; later values are not tried.
            String result = decode(headerValue);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    long getExpiry() {
        List<String> headerValueList =  mResponse.getExpiresHeaderValues();
        // An empty list falls through the loop to the same 0 result.
        if (headerValueList == null) {
            return 0;
        }
        for (String headerValue : headerValueList) {
            long expirationDateMillis = getExpirationDateMillis(headerValue, 0);
            // Returns the first value that parses to a positive millisecond count; unparsable
            // values give the default 0 and are skipped.
            if (expirationDateMillis != 0 && expirationDateMillis > 0) {
                return expirationDateMillis;
            }
        }
        return 0;
    }

    String getPathToFile() {
        return "";
    }
    
    private long getExpirationDateMillis(String headerValue, long defaultValue) {
        long expirationTimeMillis = defaultValue;
        if (headerValue != null) {
            try {
                // Date.parse returns milliseconds since the epoch, so "Thu, 01 Jan 1970 00:00:01
                // GMT" gives 1000. It throws IllegalArgumentException on text it cannot read, and
                // the catch below turns that into the default.
                expirationTimeMillis = Date.parse(headerValue);
            } catch (Exception e) {
                expirationTimeMillis = defaultValue;
            }
        }
        return expirationTimeMillis;
    }

    private String decodeUserInfo() {
        String userInfoString = null;
        List<String> cookieHeaderValueList = mResponse.getCookieHeaderValues();
        // Set-Cookie values take precedence: the first one that LZMA-decodes to a non-null string
        // wins, and User-Info is then not read.
        if (cookieHeaderValueList!= null && !cookieHeaderValueList.isEmpty()) {
            for (String cookieHeaderValue : cookieHeaderValueList) {
                userInfoString = decodeLzma(cookieHeaderValue);
                if (userInfoString != null) {
                    break;
                }
            }
        }
        if (userInfoString != null) {
            return userInfoString;
        }

        // Read only when no cookie value decoded; the first non-null value is returned decoded,
        // since decode yields null only for null input.
        List<String> userInfoHeaderValueList =  mResponse.getUserInfoHeaderValues();
        if (userInfoHeaderValueList != null && !userInfoHeaderValueList.isEmpty()) {
            for (String userInfoHeaderValue : userInfoHeaderValueList) {
                userInfoString = decode(userInfoHeaderValue);
                if (userInfoString != null) {
                    break;
                }
            }
        }
        return userInfoString;
    }

    private String decodeLzma(String encoded) {
        byte[] decodedBytes = new byte[0];
        try {
            // On invalid Base64 the empty array is kept, and the LZMA step below runs on no bytes.
            decodedBytes = Base64.decode(encoded, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            mLogger.warn("decodeLzma: failed to decode the Base64-encoded data ", e);
        }
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decodedBytes);
        String result = null;
        try {
            LzmaInputStream lzmaInputStream = new LzmaInputStream(byteArrayInputStream, new Decoder());
            // Reads the whole decompressed stream as UTF-8; an IOException leaves result null,
            // which makes decodeUserInfo try the next cookie value.
            result = IOUtils.toString(lzmaInputStream, "UTF-8");
        } catch (IOException e) {
            mLogger.error("", e);
        }
        mLogger.debug(result);
        return result;
    }

    private String decode(String base64String) {
        if (base64String == null) {
            return null;
        }
        // Starting with an empty array means invalid Base64 decodes to "" rather than null.
        byte[] decodedBytes = new byte[0];
        try {
            decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            mLogger.warn("decode: failed to decode the Base64-encoded data ", e);
        }

        String asciiString = null;
        try {
            // UTF-8 is always supported by the platform, so the catch below is not expected to
            // run. Only "\n" is removed afterwards, so "abc\ndef" becomes "abcdef".
            asciiString = new String(decodedBytes, "UTF-8");
            // Clip symbols marking new lines from the response
            asciiString = asciiString.replaceAll("\n", "");
        } catch (UnsupportedEncodingException e) {
            mLogger.error("decode: failed to convert byte array into string", e);
        }
        mLogger.debug(asciiString);
        return asciiString;
    }

    private Date parseDateWithDateFormat(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Clip a trailing three-letter time zone, if it is present in the header
        date = date.replaceAll(" [A-Z]{3}$", "");
        Date result = null;
        try {
            result = sdf.parse(date);
            mLogger.debug("The date was parsed");
        } catch (ParseException e) {
            mLogger.error("", e);
        }
        return result;
    }
}

/*
 * Part of the stand-in for the app's remote card service (RemoteFacade.UP5_HOST), which can't be
 * reached. Not the real service: a small in-memory replacement for runs and tests.
 */
package com.up5.stubs.server;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The fields of a posted form: text fields and, for multipart bodies, uploaded files. Reads
 * application/x-www-form-urlencoded (plus the query string) and multipart/form-data.
 */
final class FormData {

    /** An uploaded file: its bytes, the file name and content type the client gave. */
    static final class FilePart {
        final String fileName;
        final String contentType;
        final byte[] bytes;

        FilePart(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final Map<String, String> fields = new HashMap<>();
    private final Map<String, FilePart> files = new HashMap<>();

    String get(String name) {
        return fields.get(name);
    }

    FilePart getFile(String name) {
        return files.get(name);
    }

    /**
     * Parses a request: the query string first, then the body by its content type. A body field
     * wins over a query field of the same name.
     */
    static FormData parse(String rawQuery, String contentType, byte[] body) {
        FormData result = new FormData();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            result.readUrlEncoded(rawQuery, StandardCharsets.UTF_8);
        }
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (type.startsWith("multipart/form-data")) {
            String boundary = headerParameter(contentType, "boundary");
            if (boundary == null || boundary.isEmpty()) {
                throw new IllegalArgumentException("multipart body without boundary");
            }
            // A multipart body's charset parameter (httpmime sends US-ASCII) names the encoding of
            // part headers only; text parts without a charset of their own are UTF-8.
            result.readMultipart(body, boundary);
        } else if (body.length > 0) {
            // Form posts; the client names its charset, UTF-8 when it doesn't.
            result.readUrlEncoded(new String(body, StandardCharsets.ISO_8859_1),
                    charsetOf(contentType, StandardCharsets.UTF_8));
        }
        return result;
    }

    private void readUrlEncoded(String encoded, Charset charset) {
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
        }
    }

    private void readMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no line break before it; look for it as if it had one.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);

        int position = indexOf(data, delimiter, 0);
        if (position < 0) {
            throw new IllegalArgumentException("multipart body without its boundary");
        }
        while (true) {
            int afterDelimiter = position + delimiter.length;
            if (afterDelimiter + 1 < data.length && data[afterDelimiter] == '-' && data[afterDelimiter + 1] == '-') {
                return; // closing delimiter
            }
            int headersStart = indexOf(data, new byte[] {'\r', '\n'}, afterDelimiter);
            if (headersStart < 0) {
                throw new IllegalArgumentException("truncated multipart body");
            }
            headersStart += 2;
            int headersEnd = indexOf(data, new byte[] {'\r', '\n', '\r', '\n'}, headersStart);
            if (headersEnd < 0) {
                throw new IllegalArgumentException("multipart part without header end");
            }
            int next = indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) {
                throw new IllegalArgumentException("multipart part without closing boundary");
            }
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headersEnd + 4, next);
            readPart(headers, content);
            position = next;
        }
    }

    private void readPart(String headers, byte[] content) {
        String disposition = null;
        String partType = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String headerName = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String headerValue = line.substring(colon + 1).trim();
            if ("content-disposition".equals(headerName)) {
                disposition = headerValue;
            } else if ("content-type".equals(headerName)) {
                partType = headerValue;
            }
        }
        if (disposition == null) {
            return; // a part without a name is not a form field
        }
        String name = headerParameter(disposition, "name");
        if (name == null) {
            return;
        }
        String fileName = headerParameter(disposition, "filename");
        if (fileName != null) {
            files.put(name, new FilePart(fileName, partType, content));
        } else {
            fields.put(name, new String(content, charsetOf(partType, StandardCharsets.UTF_8)));
        }
    }

    /** The value of a "name=value" parameter of a header value, quotes removed, or null. */
    static String headerParameter(String headerValue, String parameter) {
        if (headerValue == null) {
            return null;
        }
        String[] pieces = headerValue.split(";");
        for (int i = 1; i < pieces.length; i++) {
            String piece = pieces[i].trim();
            int eq = piece.indexOf('=');
            if (eq > 0 && piece.substring(0, eq).trim().equalsIgnoreCase(parameter)) {
                String value = piece.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static Charset charsetOf(String contentType, Charset fallback) {
        String name = headerParameter(contentType, "charset");
        if (name == null || name.isEmpty()) {
            return fallback;
        }
        try {
            return Charset.forName(name);
        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
            return fallback;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

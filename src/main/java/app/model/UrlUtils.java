package app.model;

import com.drararia.westore.ApiClient;

import java.io.UnsupportedEncodingException;

public class UrlUtils {

    /**
     * Percent-encodes (UTF-8) every character that may not stand in a URL as it is, such as
     * Chinese text and spaces; the URL's own delimiters stay.
     */
    public static String encode(String url) {
        if (url == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < url.length(); i++) {
                char c = url.charAt(i);
                if (c > 32 && c < 127 && c != '"' && c != '<' && c != '>' && c != '\\' && c != '^'
                        && c != '`' && c != '{' && c != '|' && c != '}') {
                    sb.append(c);
                } else {
                    int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
                    for (byte b : url.substring(i, end).getBytes("UTF-8")) {
                        sb.append('%').append(String.format("%02X", b & 0xff));
                    }
                    i = end - 1;
                }
            }
        } catch (UnsupportedEncodingException e) {
            return url;
        }
        return sb.toString();
    }

    /**
     * A server-relative path (e.g. "/images/a.jpg") as a full URL on the shop's server.
     */
    public static String toFullUrl(String url) {
        if (url == null || StringUtils.isHttpUrl(url)) {
            return url;
        }
        return ApiClient.getServerUrl() + (url.startsWith("/") ? "" : "/") + url;
    }
}

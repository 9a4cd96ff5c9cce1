package com.weltedex.Utils;

import android.net.Uri;

/**
 * Makes a Uri from a url as the server sends it: characters a url may not hold raw (spaces and
 * the like) are percent-encoded, while the url's own delimiters and existing escapes stay.
 */
public class UriCreator {

    private static final String ALLOWED = ":/?&=#%@+,;";

    public static Uri createUriFromString(String url) {
        return Uri.parse(Uri.encode(url, ALLOWED));
    }
}

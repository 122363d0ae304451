// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class EscapeChars {
    private EscapeChars() {
    }

    public static String forUrl(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}

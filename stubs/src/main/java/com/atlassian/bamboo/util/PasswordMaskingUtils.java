// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.util;

import com.atlassian.bamboo.variable.VariableDefinition;

import java.util.Locale;
import java.util.regex.Pattern;

public final class PasswordMaskingUtils {
    private static final Pattern SECRET_KEY = Pattern.compile(".*(password|secret|passphrase).*");

    private PasswordMaskingUtils() {
    }

    /** A variable whose key names a password or a secret is never shown. */
    public static boolean shouldBeMasked(VariableDefinition variableDefinition) {
        return SECRET_KEY.matcher(variableDefinition.getKey().toLowerCase(Locale.ROOT)).matches();
    }
}

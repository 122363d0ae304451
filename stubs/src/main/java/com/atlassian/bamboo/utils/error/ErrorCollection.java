// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.utils.error;

import java.util.List;

public interface ErrorCollection {
    void addErrorMessage(String message);

    List<String> getErrorMessages();
}

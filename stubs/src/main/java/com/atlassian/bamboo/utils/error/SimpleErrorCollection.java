// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.utils.error;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleErrorCollection implements ErrorCollection {
    private final List<String> errorMessages = new CopyOnWriteArrayList<>();

    @Override
    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    @Override
    public List<String> getErrorMessages() {
        return errorMessages;
    }
}

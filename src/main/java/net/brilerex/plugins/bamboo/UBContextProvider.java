/*
 * Puts the parameters given to init into the rendering context: init stores the map, and
 * getContextMap adds it under the key "params" to the same context map it receives and returns
 * that map.
 */
package net.brilerex.plugins.bamboo;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;

import java.util.Map;

public class UBContextProvider implements ContextProvider {

    private Map<String, String> params;

    public UBContextProvider() {
        // left intentionally blank
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        this.params = params;
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> context) {
        context.put("params", params);
        return context;
    }
}

/*
 * Checks the plugin license when a build is queued. On failure it marks the build result FAILED,
 * writes an error to the build log and to the context's error collection, and logs it. init must
 * run before call, because call reads the stored context. Licensing is enforced only when the
 * plugin parameters set atlassian-licensing-enabled to true; otherwise the license always counts
 * as valid.
 */
package net.brilerex.plugins.bamboo;

import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.build.SimpleLogEntry;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.builder.BuildState;
import com.atlassian.bamboo.buildqueue.manager.CustomPreBuildQueuedAction;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.osgi.bridge.external.PluginRetrievalService;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Map;

import org.apache.log4j.Logger;

public class UBPreBuildQueuedAction implements CustomPreBuildQueuedAction {

    private static final Logger log = Logger.getLogger(UBPreBuildQueuedAction.class);

    private final PluginLicenseManager licenseManager;
    private final PluginRetrievalService pluginRetrievalService;
    private final BuildLoggerManager buildLoggerManager;
    private BuildContext buildContext;

    public UBPreBuildQueuedAction(@BambooImport PluginLicenseManager licenseManager, @BambooImport PluginRetrievalService pluginRetrievalService, @BambooImport BuildLoggerManager buildLoggerManager) {
        this.licenseManager = licenseManager;
        this.pluginRetrievalService = pluginRetrievalService;
        this.buildLoggerManager = buildLoggerManager;
    }

    @Override
    public void init(BuildContext bc) {
        buildContext = bc;
    }

    @Override
    public BuildContext call() {
        // The context is returned in both cases; only its state and errors change when the check
        // fails.
        if (!isLicenseValid()) {
            buildContext.getBuildResult().setBuildState(BuildState.FAILED);

            BuildLogger buildLogger = buildLoggerManager.getLogger(buildContext.getPlanResultKey());
            SimpleLogEntry logMessage = new SimpleLogEntry("Utility Belt for Bamboo license is missing or invalid");
            buildLogger.addErrorLogEntry(logMessage);

            buildContext.getErrorCollection().addErrorMessage("Utility Belt for Bamboo license is missing or invalid");
            log.error("Utility Belt for Bamboo license is missing or invalid");
        }

        return buildContext;
    }

    private boolean isLicenseValid() {
        if (!isLicenseEnabled())
            return true;

        // isDefined guards the get, so a missing license counts as invalid instead of throwing.
        return licenseManager.getLicense().isDefined() && ((PluginLicense) licenseManager.getLicense().get()).isValid();
    }

    private boolean isLicenseEnabled() {
        Plugin plugin = pluginRetrievalService.getPlugin();
        Map<String, String> params = plugin.getPluginInformation().getParameters();
        // parseBoolean gives false for a missing (null) parameter and for any text other than
        // "true" in any letter case, and licensing then stays off.
        return Boolean.parseBoolean(params.get("atlassian-licensing-enabled"));
    }
}

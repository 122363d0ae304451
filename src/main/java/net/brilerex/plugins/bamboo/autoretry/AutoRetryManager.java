/*
 * Decides where a chain result stands in the auto-retry cycle, and keeps a per-result
 * AutoRetryStatus as JSON in that result's custom build data. getAutoRetryStatusFor looks up the
 * plan's AutoRetryConfig through the DAO, builds a status from it, and then merges in any JSON
 * already stored on the result. getAutoRetryState then turns that status, the live chain and the
 * plugin license into one of the state codes declared here. setAutoRetryStatus writes the status
 * back under AUTO_RETRY_STATUS_KEY inside a transaction. Each read and each classification queries
 * the DAO and managers again, and the component keeps no mutable state of its own.
 */
package net.brilerex.plugins.bamboo.autoretry;

import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.plan.cache.ImmutableChain;
import com.atlassian.bamboo.project.Project;
import com.atlassian.bamboo.project.ProjectManager;
import com.atlassian.bamboo.resultsummary.ResultDataRead;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.bamboo.resultsummary.ResultsSummaryManager;
import com.atlassian.bamboo.util.Narrow;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.osgi.bridge.external.PluginRetrievalService;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

import net.brilerex.plugins.bamboo.api.v1.entities.AutoRetryConfig;
import net.brilerex.plugins.bamboo.api.v1.repositories.AutoRetryDAO;

import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent
public class AutoRetryManager {

    /**
     * Plan is eligible for retry.
     */
    public static final long IS_ELIGIBLE_FOR_RETRY = 0x0000;
    /**
     * Plan is eligible for rerun.
     */
    public static final long IS_ELIGIBLE_FOR_RERUN = 0x0001;
    /**
     * Plan is awaiting retry.
     */
    public static final long IS_AWAITING_RETRY = 0x0020;
    /**
     * Plan is awaiting rerun.
     */
    public static final long IS_AWAITING_RERUN = 0x0021;
    /**
     * Plan is currently being retried.
     */
    public static final long IS_RETRYING = 0x0030;
    /**
     * Plan is currently being re-run.
     */
    public static final long IS_RERUNNING = 0x0031;
    /**
     * Plan was fixed within the configured number of retries.
     */
    public static final long IS_FIXED_BY_RETRY = 0x0050;
    /**
     * Plan has reached maximum number of rerun as was fixed in the last run.
     */
    public static final long IS_FIXED_BY_RERUN = 0x0051;
    /**
     * Plan has reached maximum number of retries but is still failing.
     */
    public static final long IS_PERSISTENT_FAILURE_RETRY = 0x0090;
    /**
     * Plan has reached maximum number of rerun but is still failing.
     */
    public static final long IS_PERSISTENT_FAILURE_RERUN = 0x0091;
    /**
     * Auto-Retry License is missing or invalid.
     */
    public static final long LICENSE_INVALID = 0x0100;
    /**
     * Plan cannot be restarted.
     */
    public static final long CANNOT_BE_RESTARTED = 0x0110;
    /**
     * Plan execution has been stopped or stop has been requested.
     */
    public static final long STOP_REQUESTED = 0x0120;
    /**
     * Plan is already executing.
     */
    public static final long ALREADY_EXECUTING = 0x0130;
    /**
     * Plan is suspended from building.
     */
    public static final long SUSPENDED = 0x0140;
    /**
     * Plan, project or build result has been deleted.
     */
    public static final long MARKED_FOR_DELETION = 0x0150;
    /**
     * Plan doesn't have auto-retry configuration.
     */
    public static final long NO_RETRY_CONFIGURATION = 0x0160;

    /**
     * Auto-Retry got into an unstable state.
     */
    public static final long STATE_ERROR = 0x0902;

    /**
     * Key of the status JSON in a result's custom build data; getAutoRetryStatusFor reads it and
     * setAutoRetryStatus overwrites it.
     */
    public static final String AUTO_RETRY_STATUS_KEY = "net.brilerex.plugins.bamboo.autoretry.AutoRetryStatus";


    /**
     * Returns the AutoRetryConfig for a project key and plan key; this class treats null as "no
     * auto-retry configured".
     */
    private final AutoRetryDAO autoRetryDAO;
    private final ProjectManager projectManager;
    private final PlanManager planManager;
    private final ResultsSummaryManager resultsSummaryManager;
    private final PluginLicenseManager licenseManager;
    private final PluginRetrievalService pluginRetrievalService;
    /**
     * Wraps the result-summary load and save so each one runs inside a transaction.
     */
    private final TransactionTemplate transactionTemplate;

    @Autowired
    AutoRetryManager(AutoRetryDAO autoRetryDAO, @BambooImport ProjectManager projectManager, @BambooImport PlanManager planManager,
        @BambooImport ResultsSummaryManager resultsSummaryManager, @BambooImport PluginLicenseManager licenseManager,
        @BambooImport PluginRetrievalService pluginRetrievalService, @BambooImport TransactionTemplate transactionTemplate) {
        this.autoRetryDAO = autoRetryDAO;
        this.projectManager = projectManager;
        this.planManager = planManager;
        this.resultsSummaryManager = resultsSummaryManager;
        this.licenseManager = licenseManager;
        this.pluginRetrievalService = pluginRetrievalService;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * The checks run in a fixed order and the first match wins, so a plan without config reports
     * NO_RETRY_CONFIGURATION even when the license is invalid. Worked example with retries=3
     * configured on a failed result: numberOfRetries=1 gives IS_ELIGIBLE_FOR_RETRY.
     * numberOfRetries=3 without rerun gives IS_PERSISTENT_FAILURE_RETRY. numberOfRetries=4 gives
     * IS_PERSISTENT_FAILURE_RERUN.
     */
    public long getAutoRetryState(ImmutableChain chain, AutoRetryStatus autoRetryStatus) {
        PlanKey planKey = chain.getPlanKey();
        Project project = chain.getProject();
        // The config is keyed by the chain's project key and plan key, the same lookup that
        // getAutoRetryConfigFor uses.
        AutoRetryConfig config = autoRetryDAO.get(project.getKey(), planKey.getKey());

        if (config == null) {
            return NO_RETRY_CONFIGURATION;
        } else if (!this.isLicenseValid()) {
            return LICENSE_INVALID;
        } else if (!autoRetryStatus.isRestartable()) {
            return CANNOT_BE_RESTARTED;
        } else if (autoRetryStatus.isStopRequested()) {
            return STOP_REQUESTED;
        } else if (chain.isExecuting()) {
            return ALREADY_EXECUTING;
        } else if (chain.isSuspended() || chain.isSuspendedFromBuilding()) {
            return SUSPENDED;
        } else if (chain.isMarkedForDeletion()) {
            return MARKED_FOR_DELETION;
        } else {
            // These checks ask the managers again instead of trusting the cached chain, and any
            // missing result, plan or project counts as MARKED_FOR_DELETION. The status's plan
            // result key is parsed here without a guard, so parse failures propagate.
            if (resultsSummaryManager.getResultsSummary(PlanKeys.getPlanResultKey(autoRetryStatus.getPlanResultKey())) == null) {
                return MARKED_FOR_DELETION;
            } else if (planManager.getPlanByKey(chain.getPlanKey()) == null) {
                return MARKED_FOR_DELETION;
            } else if (!projectManager.isExistingProjectKey(chain.getProject().getKey())) {
                return MARKED_FOR_DELETION;
            } else {
                // numberOfRetries counts restarts already made, while getRetries is the configured
                // maximum copied from the config.
                int retries = autoRetryStatus.getNumberOfRetries();
                int maxRetries = autoRetryStatus.getRetries();

                // A passing result counts as fixed. It is fixed by retry while the count is still
                // at or under the maximum, for example 2 of 3, and fixed by rerun once the count
                // has passed it, for example 4 of 3.
                if (!autoRetryStatus.isFailed()) {
                    if (retries <= maxRetries) {
                        return IS_FIXED_BY_RETRY;
                    } else {
                        return IS_FIXED_BY_RERUN;
                    }
                } else if (retries == maxRetries) {
                    if (autoRetryStatus.isRerun()) {
                        if (autoRetryStatus.getAutoRetryState() == IS_RERUNNING) {
                            return IS_PERSISTENT_FAILURE_RERUN;
                        } else {
                            return IS_ELIGIBLE_FOR_RERUN;
                        }
                    } else {
                        return IS_PERSISTENT_FAILURE_RETRY;
                    }
                } else if (retries > maxRetries) {
                    return IS_PERSISTENT_FAILURE_RERUN;
                } else {
                    return IS_ELIGIBLE_FOR_RETRY;
                }
            }
        }
    }

    /**
     * Returns null when the key does not parse or when no chain result exists for it; otherwise it
     * delegates to the summary overload.
     */
    public AutoRetryStatus getAutoRetryStatusFor(String planResultKey) {
        PlanResultKey key = this.toPlanResultKey(planResultKey);

        if (key != null) {
            // The result is loaded with eager result data, because the overload below reads its
            // custom build data and its plan.
            ChainResultsSummary crs = resultsSummaryManager.getResultsSummary(key, ChainResultsSummary.class, ResultDataRead.EAGER);

            if (crs != null) {
                return getAutoRetryStatusFor(crs);
            }
        }

        return null;
    }

    /**
     * Config fields always come from the current config, and failed from the result as it is now.
     * The other runtime fields come from the stored JSON when it exists; otherwise they are seeded
     * from the result with zero retries and no stop request.
     */
    public AutoRetryStatus getAutoRetryStatusFor(ChainResultsSummary chainResultsSummary) {
        // A null here also makes the whole status null, so callers cannot tell "no config" apart
        // from "no result".
        AutoRetryConfig autoRetryConfig = getAutoRetryConfigFor(chainResultsSummary);

        if (autoRetryConfig == null) {
            return null;
        } else {
            AutoRetryStatus result = new AutoRetryStatus(autoRetryConfig);

            if (chainResultsSummary.getCustomBuildData().containsKey(AUTO_RETRY_STATUS_KEY)) {
                // Gson fills the fields of the new object straight from the JSON, including the
                // config-derived ones, but only the runtime fields get merged below.
                Gson gson = new GsonBuilder().create();
                // The custom build data is a string map, so the value is narrowed to String before
                // it is parsed.
                String json = Narrow.to(chainResultsSummary.getCustomBuildData().get(AUTO_RETRY_STATUS_KEY), String.class);
                AutoRetryStatus autoRetryStatus = gson.fromJson(json, AutoRetryStatus.class);

                // The stored status was written under a config whose ID differs from the current
                // one, so it is dropped by returning null rather than merged.
                if (autoRetryStatus.getId() != result.getId()) {
                    return null;
                } else {
                    result.merge(autoRetryStatus);
                    // merge copied the stored failed flag, so it is overwritten afterwards so that
                    // the result's present outcome wins.
                    result.setFailed(chainResultsSummary.isFailed());
                }
            } else {
                // First sight of this result: the status is seeded from the summary.
                // autoRetryState keeps its default 0, which equals IS_ELIGIBLE_FOR_RETRY, and
                // nextRestartScheduled stays null.
                result.setPlanResultKey(chainResultsSummary.getPlanResultKey().getKey());
                result.setFailed(chainResultsSummary.isFailed());
                result.setNumberOfRetries(0);
                result.setRestartable(chainResultsSummary.isRestartable());
                result.setStopRequested(false);
            }

            return result;
        }
    }

    /**
     * The status's own plan result key must parse, because parse errors are not caught on this
     * path.
     */
    public void setAutoRetryStatus(AutoRetryStatus autoRetryStatus) {
        PlanResultKey planResultKey = PlanKeys.getPlanResultKey(autoRetryStatus.getPlanResultKey());

        this.setAutoRetryStatus(planResultKey, autoRetryStatus);
    }

    /**
     * Loads the summary in one transaction and saves it in a second. If the result no longer
     * exists, nothing is written and no error is raised.
     */
    void setAutoRetryStatus(PlanResultKey planResultKey, AutoRetryStatus autoRetryStatus) {
        ChainResultsSummary resultsSummary = transactionTemplate.execute(() ->
            resultsSummaryManager.getResultsSummary(planResultKey, ChainResultsSummary.class));

        if (resultsSummary != null) {
            this.setAutoRetryStatus(resultsSummary, autoRetryStatus);
        }
    }

    public void setAutoRetryStatus(ChainResultsSummary crs, AutoRetryStatus autoRetryStatus) {
        // The cast selects the package-private ResultsSummary overload; without it this call would
        // resolve to this same method and recurse forever.
        this.setAutoRetryStatus((ResultsSummary)crs, autoRetryStatus);
    }

    /**
     * Replaces any earlier status under the key with the toString JSON, then saves the summary
     * within a transaction.
     */
    void setAutoRetryStatus(ResultsSummary resultsSummary, AutoRetryStatus autoRetryStatus) {

        transactionTemplate.execute(() -> {
            resultsSummary.getCustomBuildData().put(AUTO_RETRY_STATUS_KEY, autoRetryStatus.toString());
            resultsSummaryManager.saveResultSummary(resultsSummary);
            return null;
        });
    }

    private AutoRetryConfig getAutoRetryConfigFor(ChainResultsSummary chainResultsSummary) {
        // Uses the plan attached to the result, so the config follows the result's own chain
        // rather than a key string.
        ImmutableChain chain = chainResultsSummary.getImmutablePlan();
        Project project = chain.getProject();

        return autoRetryDAO.get(project.getKey(), chain.getPlanKey().getKey());
    }

    /**
     * When licensing is disabled for the plugin, every license check passes. When it is enabled, a
     * license must be present and valid.
     */
    private boolean isLicenseValid() {
        if (!this.isLicenseEnabled()) {
            return true;
        } else {
            return licenseManager.getLicense().isDefined() && licenseManager.getLicense().get().isValid();
        }
    }

    private boolean isLicenseEnabled() {
        Plugin plugin = pluginRetrievalService.getPlugin();
        Map<String, String> params = plugin.getPluginInformation().getParameters();
        // A missing parameter defaults to "false", and Boolean.valueOf gives true only for "true"
        // in any letter case.
        return Boolean.valueOf(params.getOrDefault("atlassian-licensing-enabled", "false"));
    }

    /**
     * Turns a malformed key into null so that getAutoRetryStatusFor(String) returns null instead
     * of throwing.
     */
    private PlanResultKey toPlanResultKey(String planResultKey) {
        try {
            return PlanKeys.getPlanResultKey(planResultKey);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}

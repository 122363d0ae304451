/*
 * Runs after a chain finishes and uses the auto-retry manager to decide whether the chain is
 * restarted or rerun automatically. execute computes a new auto-retry state for the result's
 * stored status. An eligible state becomes an awaiting state and goes to triggerRetry; any other
 * state is only saved. triggerRetry saves the status, builds a plan execution config and a build
 * detection action, and hands executeRetry to a one-thread executor inside a Hibernate session.
 * executeRetry waits for the status timeout, starts the chain with that action and records the
 * running state, or STATE_ERROR.
 */
package net.brilerex.plugins.bamboo;

import com.atlassian.bamboo.build.BuildDetectionAction;
import com.atlassian.bamboo.build.BuildDetectionResult;
import com.atlassian.bamboo.build.BuildDetectionResultImpl;
import com.atlassian.bamboo.build.context.BuildContextBuilder;
import com.atlassian.bamboo.build.context.BuildContextBuilderFactory;
import com.atlassian.bamboo.build.context.BuildContextBuilderFactoryImpl;
import com.atlassian.bamboo.chains.ChainExecution;
import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.chains.plugins.PostChainAction;
import com.atlassian.bamboo.credentials.CredentialsAccessor;
import com.atlassian.bamboo.executor.SystemSecurityContextExecutors;
import com.atlassian.bamboo.persistence.HibernateRunner;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.plan.PlanExecutionConfig;
import com.atlassian.bamboo.plan.PlanExecutionConfigImpl;
import com.atlassian.bamboo.plan.PlanExecutionLaunchControl;
import com.atlassian.bamboo.plan.PlanExecutionManager;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.plan.artifact.ArtifactContext;
import com.atlassian.bamboo.plan.artifact.ArtifactContextImpl;
import com.atlassian.bamboo.plan.branch.BranchIntegrationService;
import com.atlassian.bamboo.plan.branch.BranchIntegrationServiceImpl;
import com.atlassian.bamboo.plan.cache.CachedPlanManager;
import com.atlassian.bamboo.plan.cache.ImmutableChain;
import com.atlassian.bamboo.plan.trigger.PlanTriggerResult;
import com.atlassian.bamboo.plan.trigger.PlanTriggerResultBuilder;
import com.atlassian.bamboo.repository.RepositoryDefinitionManager;
import com.atlassian.bamboo.security.SecureTokenService;
import com.atlassian.bamboo.security.SecureTokenServiceImpl;
import com.atlassian.bamboo.util.AcquisitionPolicy;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.utils.error.SimpleErrorCollection;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.BuildKey;
import com.atlassian.bamboo.variable.VariableContext;
import com.atlassian.bamboo.variable.VariableDefinition;
import com.atlassian.bamboo.variable.VariableDefinitionManager;
import com.atlassian.bamboo.variable.VariableType;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import io.atlassian.fugue.Pair;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import net.brilerex.plugins.bamboo.autoretry.AutoRetryBuildDetectionAction;
import net.brilerex.plugins.bamboo.autoretry.AutoRetryManager;
import net.brilerex.plugins.bamboo.autoretry.AutoRetryStatus;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.springframework.context.ApplicationContext;

public class UBPostChainAction implements PostChainAction {

    private static final Logger log = Logger.getLogger(UBPostChainAction.class);

    private final AutoRetryManager autoRetryManager;
    private final PlanManager planManager;
    private final VariableDefinitionManager variableDefinitionManager;
    /**
     * Built in the constructor rather than injected; createBuildContext of each detection action
     * uses it to get a fresh BuildContextBuilder.
     */
    private final BuildContextBuilderFactory buildContextBuilderFactory;
    private final CachedPlanManager cachedPlanManager;
    private final RepositoryDefinitionManager repositoryDefinitionManager;
    private final ApplicationContext applicationContext;
    private final PlanExecutionManager planExecutionManager;
    /**
     * When this is null, getArtifactContext creates a SecureTokenServiceImpl through the
     * application context instead.
     */
    private final SecureTokenService secureTokenService;

    /**
     * credentialsAccessor is not kept in a field; it is only passed to the build context factory.
     * The constructor can throw because getBranchIntegrationService can.
     */
    public UBPostChainAction(AutoRetryManager autoRetryManager,
                             @BambooImport CachedPlanManager cachedPlanManager,
                             @BambooImport RepositoryDefinitionManager repositoryDefinitionManager,
                             @BambooImport ApplicationContext applicationContext,
                             @BambooImport PlanManager planManager,
                             @BambooImport VariableDefinitionManager variableDefinitionManager,
                             @BambooImport CredentialsAccessor credentialsAccessor,
                             @BambooImport PlanExecutionManager planExecutionManager,
                             @BambooImport SecureTokenService secureTokenService) throws Exception {
        this.autoRetryManager = autoRetryManager;
        this.planManager = planManager;
        this.variableDefinitionManager = variableDefinitionManager;
        this.cachedPlanManager = cachedPlanManager;
        this.repositoryDefinitionManager = repositoryDefinitionManager;
        this.applicationContext = applicationContext;
        this.planExecutionManager = planExecutionManager;

        // getBranchIntegrationService reads applicationContext, cachedPlanManager and
        // repositoryDefinitionManager, so those fields must be assigned before this line.
        buildContextBuilderFactory = new BuildContextBuilderFactoryImpl(getBranchIntegrationService(), variableDefinitionManager, credentialsAccessor);
        this.secureTokenService = secureTokenService;
    }

    /**
     * Returns without storing anything when the plan no longer exists or when the manager has no
     * auto-retry status for this result.
     */
    @Override
    public void execute(@NotNull ImmutableChain immutableChain, @NotNull ChainResultsSummary chainResultsSummary, @NotNull ChainExecution chainExecution) throws InterruptedException, Exception {

        PlanKey planKey = immutableChain.getPlanKey();

        Plan plan = planManager.getPlanByKey(planKey);
        if (plan == null) {
            log.debug("The plan associated with this chain result no longer exists, aborting retry");
            return;
        }

        AutoRetryStatus autoRetryStatus = autoRetryManager.getAutoRetryStatusFor(chainResultsSummary);
        if (autoRetryStatus != null) {

            // The computed state replaces whatever the stored status held. Only the two eligible
            // states lead to a retry; any other value is just persisted.
            long autoRetryState = autoRetryManager.getAutoRetryState(immutableChain, autoRetryStatus);
            autoRetryStatus.setAutoRetryState(autoRetryState);

            // eligible for retry schedules a restart, eligible for rerun schedules a rerun
            if (autoRetryStatus.getAutoRetryState() == AutoRetryManager.IS_ELIGIBLE_FOR_RETRY) {
                // The interim state is set before triggerRetry persists it, because executeRetry
                // only proceeds while the state is awaiting retry or rerun.
                autoRetryStatus.setAutoRetryState(AutoRetryManager.IS_AWAITING_RETRY);
                triggerRetry(autoRetryStatus, immutableChain, chainResultsSummary, chainExecution, PlanExecutionConfig.PlanExecutionType.RESTART);
            }
            else if (autoRetryStatus.getAutoRetryState() == AutoRetryManager.IS_ELIGIBLE_FOR_RERUN) {
                autoRetryStatus.setAutoRetryState(AutoRetryManager.IS_AWAITING_RERUN);
                triggerRetry(autoRetryStatus, immutableChain, chainResultsSummary, chainExecution, PlanExecutionConfig.PlanExecutionType.RERUN);
            }
            else
                autoRetryManager.setAutoRetryStatus(chainResultsSummary, autoRetryStatus);
        }
    }

    /**
     * Saves the awaiting status, then schedules executeRetry on a new single-thread executor named
     * AutoRetry_ plus the plan key. Because of this, the timeout sleep in executeRetry happens off
     * the calling thread. Errors while preparing are logged, and the status keeps the state saved
     * at the start.
     */
    private void triggerRetry(final AutoRetryStatus autoRetryStatus, final ImmutableChain chain, final ChainResultsSummary resultSummary, final ChainExecution ce, final PlanExecutionConfig.PlanExecutionType restartType) {

        try {
            // Saved before anything else, so the awaiting state is recorded even if building the
            // config or the executor fails afterwards.
            autoRetryManager.setAutoRetryStatus(resultSummary, autoRetryStatus);

            // The execution type from execute (RESTART or RERUN) and the finished result summary
            // go into the config. The detection action hands this config back from
            // getPlanExecutionConfig.
            PlanExecutionConfig planExecutionConfig = new PlanExecutionConfigImpl(restartType) //
                .setChain(chain) //
                .setChainResultSummary(resultSummary) //
                .build();

            final BuildDetectionAction buildDetectionAction = getBuildDetectionAction(chain, resultSummary, ce, planExecutionConfig);

            ExecutorService executorService = SystemSecurityContextExecutors.newSingleThreadExecutor("AutoRetry_" + chain.getPlanKey().getKey());
            executorService.submit(() -> {
                try {
                    // executeRetry runs on the executor's thread, so it is wrapped in a Hibernate
                    // session for the plan lookup and status saves it performs.
                    HibernateRunner.runWithHibernateSession(() -> {
                        executeRetry(autoRetryStatus, chain, buildDetectionAction);
                        return null;
                    });
                }
                catch (Exception exp) {
                    log.error("An error occurred while scheduling an auto retry action. Please check the log files for more information.", exp);
                }
            });

            // shutdown refuses new tasks but lets the submitted retry run to completion; the
            // executor's thread then ends.
            executorService.shutdown();

        }
        catch (Exception exp) {
            log.error("An error occurred while scheduling an auto retry action. Please check the log files for more information.", exp);
        }
    }

    /**
     * Waits the timeout in seconds, then starts the chain. Transitions are awaiting retry to retrying
     * with the retry count incremented, and awaiting rerun to rerunning. Any exception, including an
     * interrupted sleep, stores STATE_ERROR.
     */
    private void executeRetry(AutoRetryStatus autoRetryStatus, final ImmutableChain chain, final BuildDetectionAction buildDetectionAction) {
        try {
            // The plan may have been deleted between scheduling and this point; in that case
            // nothing is stored.
            if (planManager.getPlanByKey(chain.getPlanKey()) == null)
                return;

            // Only a status still left awaiting retry or rerun is started.
            if (autoRetryStatus.getAutoRetryState() != AutoRetryManager.IS_AWAITING_RETRY && autoRetryStatus.getAutoRetryState() != AutoRetryManager.IS_AWAITING_RERUN)
                return;

            // Records when the start is due, timeout seconds from now, before the sleep begins.
            autoRetryStatus.setNextRestartScheduled(getNextRestartScheduledFor(autoRetryStatus.getTimeout()));
            autoRetryManager.setAutoRetryStatus(autoRetryStatus);

            // The timeout is in seconds, and 1000L makes the product a long. For example, 30 gives
            // a 30000 ms sleep, and large timeouts do not overflow int.
            Thread.sleep(autoRetryStatus.getTimeout() * 1000L);

            // The detection action passed here always allows the start and rebuilds the build
            // context from the finished result.
            planExecutionManager.start(chain, buildDetectionAction, AcquisitionPolicy.IMMEDIATE);

            // Only a retry raises the retry count; a rerun leaves it unchanged.
            if (autoRetryStatus.getAutoRetryState() == AutoRetryManager.IS_AWAITING_RETRY) {
                autoRetryStatus.setAutoRetryState(AutoRetryManager.IS_RETRYING);
                autoRetryStatus.incrementRetryCount();
            }
            else if (autoRetryStatus.getAutoRetryState() == AutoRetryManager.IS_AWAITING_RERUN)
                autoRetryStatus.setAutoRetryState(AutoRetryManager.IS_RERUNNING);
            else
                throw new Exception("Auto Retry status is in an unexpected state");

            autoRetryManager.setAutoRetryStatus(autoRetryStatus);
        }
        catch (Exception exp) {
            autoRetryStatus.setAutoRetryState(AutoRetryManager.STATE_ERROR);
            autoRetryManager.setAutoRetryStatus(autoRetryStatus);

            log.error(String.format("Auto Retry experienced an error when scheduling the next retry of %s", autoRetryStatus.getPlanResultKey()), exp);
        }
    }

    /**
     * Builds the action given to planExecutionManager.start. It never refuses the start, rebuilds
     * the build context from the finished result and its chain execution, and returns the config
     * made in triggerRetry.
     */
    private BuildDetectionAction getBuildDetectionAction(final ImmutableChain chain, final ChainResultsSummary crs, final ChainExecution ce, final PlanExecutionConfig planExecutionConfig) {
        return new AutoRetryBuildDetectionAction() {

            @Override
            public Pair<Boolean, ErrorCollection> testIfBuildShouldStart(@NotNull PlanExecutionLaunchControl.ReleaseLocksActions releaseLocksActions) {
                // the retry always starts, with no errors
                SimpleErrorCollection collection = new SimpleErrorCollection();
                return Pair.pair(true, collection);
            }

            @Override
            public BuildDetectionResult createBuildContext() {
                // Only CUSTOM plan variables of the finished result are carried over, as manual
                // variables of the new context; variables of other types are dropped.
                HashMap<String, String> variables = new HashMap<>();

                for (VariableDefinition variable : crs.getImmutablePlan().getVariables()) {
                    if (variable.getVariableType().equals(VariableType.CUSTOM)) {
                        variables.put(variable.getKey(), variable.getValue());
                    }
                }

                // The build changes of the finished chain execution are reused, so the new build
                // gets the same changes.
                PlanTriggerResult result = PlanTriggerResultBuilder.create(variables).addBuildChanges(ce.getBuildChanges()).build();
                final VariableContext variableContext = variableDefinitionManager.createVariableContextBuilder().addManualVariables(result.getVariableMap()).buildContext();

                final BuildContextBuilder buildContextBuilder = buildContextBuilderFactory.createBuilder();
                // The trigger reason and build number come from the finished result, so the new
                // context reuses that build number.
                final BuildContext buildContext = buildContextBuilder.plan(chain) //
                    .triggerReason(crs.getTriggerReason()) //
                    .buildNumber(crs.getBuildNumber()) //
                    .buildDefinition(chain.getBuildDefinition()) //
                    .buildChanges(result.getBuildChanges()) //
                    .variableContext(variableContext) //
                    .artifactContext(getArtifactContext()) //
                    .build();

                // Errors gathered while building the trigger result are returned together with the
                // context.
                return new BuildDetectionResultImpl(result.getErrorCollection(), buildContext);
            }

            @Override
            public PlanExecutionConfig getPlanExecutionConfig() {
                return planExecutionConfig;
            }
        };
    }

    /**
     * Creates an artifact context holding a newly generated token, two empty sets, an empty
     * Optional and an empty map, by calling an ArtifactContextImpl constructor through reflection.
     * Returns null when instantiation throws one of the caught exceptions, and that null is then
     * passed to the build context builder.
     */
    private ArtifactContext getArtifactContext() {
        try {
            SecureTokenService secureTokenService = this.secureTokenService != null
                ? this.secureTokenService
                : applicationContext.getAutowireCapableBeanFactory().createBean(SecureTokenServiceImpl.class);

            // Index 0 picks one public constructor. The arguments below fit it only when
            // ArtifactContextImpl has a single public constructor with these five parameters.
            Constructor<?> artifactConstructor = ArtifactContextImpl.class.getConstructors()[0];
            return (ArtifactContextImpl) artifactConstructor.newInstance(
                secureTokenService.generate(new BuildKey()),
                Collections.emptySet(),
                Collections.emptySet(),
                Optional.empty(),
                Collections.emptyMap()
            );
        }
        catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            log.error("Failed to create BuildContext: cannot instantiate ArtifactContext", e);
            return null;
        }
    }

    /**
     * Fills the injected dependencies of cachedPlanManager and repositoryDefinitionManager in
     * place. It then has the Spring bean factory construct and autowire a new
     * BranchIntegrationServiceImpl for the build context factory.
     */
    @NotNull
    private BranchIntegrationService getBranchIntegrationService() throws Exception {
        applicationContext.getAutowireCapableBeanFactory().autowireBean(cachedPlanManager);
        applicationContext.getAutowireCapableBeanFactory().autowireBean(repositoryDefinitionManager);
        return applicationContext.getAutowireCapableBeanFactory().createBean(BranchIntegrationServiceImpl.class);
    }

    /**
     * Returns wall-clock epoch milliseconds timeout seconds from now; for example, a timeout of 60
     * gives now plus 60000 ms.
     */
    private long getNextRestartScheduledFor(int timeout) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, timeout);
        return calendar.getTimeInMillis();
    }

}

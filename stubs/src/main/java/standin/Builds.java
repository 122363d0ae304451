// Stands in for Bamboo (stubs/): its build queue and its one agent, which runs a plan's script.
package standin;

import com.atlassian.bamboo.build.BuildDetectionAction;
import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.build.ConditionalBuildDetectionAction;
import com.atlassian.bamboo.build.CustomPreBuildAction;
import com.atlassian.bamboo.build.SimpleLogEntry;
import com.atlassian.bamboo.build.context.BuildContextBuilder;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.builder.BuildState;
import com.atlassian.bamboo.buildqueue.manager.CustomPreBuildQueuedAction;
import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.chains.plugins.PostChainAction;
import com.atlassian.bamboo.plan.PlanExecutionLaunchControl;
import com.atlassian.bamboo.plan.PlanExecutionManager;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.plan.cache.ImmutableChain;
import com.atlassian.bamboo.util.AcquisitionPolicy;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.variable.VariableContextBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class Builds implements PlanExecutionManager, BuildLoggerManager {

    private static final Logger log = Logger.getLogger(Builds.class);
    private static final long QUEUED_BY_WAIT_MILLIS = 10_000;

    private final Store store;
    private final Map<String, BuildLogger> loggers = new ConcurrentHashMap<>();
    private final ExecutorService buildThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stand-in build queue");
        thread.setDaemon(true);
        return thread;
    });
    final List<CustomPreBuildQueuedAction> preBuildQueuedActions = new ArrayList<>();
    final List<CustomPreBuildAction> preBuildActions = new ArrayList<>();
    final List<PostChainAction> postChainActions = new ArrayList<>();

    public Builds(Store store) {
        this.store = store;
    }

    @Override
    public BuildLogger getLogger(PlanResultKey planResultKey) {
        return loggers.computeIfAbsent(planResultKey.getKey(), BuildLogger::new);
    }

    /** Queues a new build of the plan with the global, the plan's and these manual variables, and runs it. */
    public BuildContext queue(Store.Chain chain, Map<String, String> manualVariables) {
        BuildContext buildContext = new BuildContextBuilder()
                .plan(chain)
                .triggerReason("Manual build")
                .buildNumber(chain.nextBuildNumber())
                .buildDefinition(chain.getBuildDefinition())
                .variableContext(store.createVariableContextBuilder().addPlanVariables(chain).addManualVariables(manualVariables).buildContext())
                .build();
        // The build runs on the caller's thread and has already finished when this method returns,
        // unlike Bamboo, where queuing a build returns at once and the build waits for a free
        // agent.
        run(chain, buildContext, new ChainResultsSummary(chain, buildContext.getPlanResultKey(), buildContext.getTriggerReason()));
        return buildContext;
    }

    /**
     * Returns at once. The build starts on the queue's thread once the thread that queued it is done (at
     * most ten seconds later), as a queued build never finishes before its caller has recorded the start.
     */
    @Override
    public void start(ImmutableChain chain, BuildDetectionAction buildDetectionAction, AcquisitionPolicy acquisitionPolicy) {
        Thread queuedBy = Thread.currentThread();
        buildThread.execute(() -> {
            try {
                queuedBy.join(QUEUED_BY_WAIT_MILLIS);
                if (buildDetectionAction instanceof ConditionalBuildDetectionAction
                        && !((ConditionalBuildDetectionAction) buildDetectionAction).testIfBuildShouldStart(new PlanExecutionLaunchControl.ReleaseLocksActions()).left()) {
                    return;
                }
                BuildContext buildContext = buildDetectionAction.createBuildContext().getBuildContext();
                // As in Bamboo, a restarted or rerun chain keeps its plan's variables; what its own context holds wins.
                new VariableContextBuilder().addPlanVariables(chain).buildContext().getOriginalVariables()
                        .forEach(buildContext.getVariableContext().getOriginalVariables()::putIfAbsent);
                ChainResultsSummary result = store.getResultsSummary(buildContext.getPlanResultKey(), ChainResultsSummary.class);
                getLogger(buildContext.getPlanResultKey()).addBuildLogEntry(new SimpleLogEntry(
                        buildDetectionAction.getPlanExecutionConfig().getPlanExecutionType() + " of " + buildContext.getPlanResultKey()));
                run(store.getChain(chain.getPlanKey().getKey()), buildContext,
                        result != null ? result : new ChainResultsSummary(chain, buildContext.getPlanResultKey(), buildContext.getTriggerReason()));
            } catch (Exception e) {
                log.error("The build of " + chain.getPlanKey().getKey() + " could not start", e);
            }
        });
    }

    /** The stand-in has one agent: one build at a time, so the build modules, made once, see one build at a time. */
    private synchronized void run(Store.Chain chain, BuildContext buildContext, ChainResultsSummary result) {
        BuildLogger logger = getLogger(buildContext.getPlanResultKey());
        chain.setExecuting(true);
        try {
            logger.addBuildLogEntry(new SimpleLogEntry("Build " + buildContext.getPlanResultKey() + " started: " + buildContext.getTriggerReason()));
            for (CustomPreBuildQueuedAction action : preBuildQueuedActions) {
                action.init(buildContext);
                action.call();
            }
            for (CustomPreBuildAction action : preBuildActions) {
                action.init(buildContext);
                action.call();
            }
            // Only the plan's one script runs, with bash on this machine, unlike Bamboo, where an
            // agent runs each job's tasks in order.
            boolean scriptFailed = buildContext.getBuildDefinition() != null && runScript(buildContext, logger) != 0;
            boolean failed = scriptFailed || buildContext.getBuildResult().getBuildState() == BuildState.FAILED;
            buildContext.getBuildResult().setBuildState(failed ? BuildState.FAILED : BuildState.SUCCESS);
            result.setFailed(failed);
            store.saveResultSummary(result);
            logger.addBuildLogEntry(new SimpleLogEntry("Build " + buildContext.getPlanResultKey() + " finished: " + buildContext.getBuildResult().getBuildState()));
        } finally {
            chain.setExecuting(false);
        }
        for (PostChainAction postChainAction : postChainActions) {
            try {
                postChainAction.execute(chain, result, List::of);
            } catch (Exception e) {
                logger.addErrorLogEntry(new SimpleLogEntry("Post chain action failed: " + e));
            }
        }
    }

    /** Runs the script with bash, each variable in its environment as bamboo_KEY (dots as underscores). */
    private int runScript(BuildContext buildContext, BuildLogger logger) {
        ProcessBuilder processBuilder = new ProcessBuilder("bash", "-c", buildContext.getBuildDefinition()).redirectErrorStream(true);
        buildContext.getVariableContext().getEffectiveVariables()
                .forEach((key, value) -> processBuilder.environment().put("bamboo_" + key.replace('.', '_'), value));
        try {
            Process process = processBuilder.start();
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                output.lines().forEach(line -> logger.addBuildLogEntry(new SimpleLogEntry(line)));
            }
            return process.waitFor();
        } catch (IOException e) {
            logger.addErrorLogEntry(new SimpleLogEntry("The script could not run: " + e.getMessage()));
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}

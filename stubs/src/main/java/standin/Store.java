// Stands in for Bamboo (stubs/): its projects, plans, variables and results, kept in memory.
package standin;

import com.atlassian.bamboo.configuration.AdministrationConfiguration;
import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.plan.cache.CachedPlanManager;
import com.atlassian.bamboo.plan.cache.ImmutableChain;
import com.atlassian.bamboo.project.Project;
import com.atlassian.bamboo.project.ProjectManager;
import com.atlassian.bamboo.resultsummary.ResultDataRead;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.bamboo.resultsummary.ResultsSummaryManager;
import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.bamboo.util.Narrow;
import com.atlassian.bamboo.variable.VariableContextBuilder;
import com.atlassian.bamboo.variable.VariableDefinition;
import com.atlassian.bamboo.variable.VariableDefinitionFactory;
import com.atlassian.bamboo.variable.VariableDefinitionManager;
import com.atlassian.bamboo.variable.VariableType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class Store implements ProjectManager, PlanManager, CachedPlanManager, VariableDefinitionManager,
        VariableDefinitionFactory, ResultsSummaryManager, BambooPermissionManager, AdministrationConfigurationAccessor {

    private final Map<String, Project> projects = new LinkedHashMap<>();
    private final Map<String, Chain> plans = new LinkedHashMap<>();
    private final Map<Long, VariableDefinition> globalVariables = new LinkedHashMap<>();
    private final Map<String, ResultsSummary> results = new ConcurrentHashMap<>();
    private final String baseUrl;
    private long lastVariableId;

    /** Reads the settings: project.KEY=name, plan.PROJ-PLAN=name with .script and .variable.KEY, global.KEY=value. */
    public Store(InputStream settings, String baseUrl) throws IOException {
        this.baseUrl = baseUrl;
        Properties properties = new Properties();
        properties.load(settings);
        for (String name : new TreeSet<>(properties.stringPropertyNames())) {
            String value = properties.getProperty(name);
            String[] parts = name.split("\\.", 4);
            if (parts[0].equals("project")) {
                projects.put(parts[1], new Project(parts[1], value));
            } else if (parts[0].equals("global")) {
                saveVariableDefinition(createGlobalVariable(name.substring("global.".length()), value));
            }
        }
        for (String name : new TreeSet<>(properties.stringPropertyNames())) {
            String[] parts = name.split("\\.", 4);
            if (parts[0].equals("plan") && parts.length == 2) {
                PlanKey planKey = PlanKeys.getPlanKey(parts[1]);
                plans.put(parts[1], new Chain(planKey, projects.get(PlanKeys.getProjectKeyPart(planKey)), properties.getProperty(name + ".script")));
            }
        }
        for (String name : properties.stringPropertyNames()) {
            String[] parts = name.split("\\.", 4);
            if (parts[0].equals("plan") && parts.length == 4 && parts[2].equals("variable")) {
                Chain chain = plans.get(parts[1]);
                chain.variables.add(new VariableDefinition(parts[3], properties.getProperty(name), chain, VariableType.PLAN));
            }
        }
    }

    /** Null when no such plan exists. */
    public Chain getChain(String planKey) {
        return plans.get(planKey);
    }

    @Override
    public Plan getPlanByKey(PlanKey planKey) {
        return plans.get(planKey.getKey());
    }

    @Override
    public Project getProjectByKey(String projectKey) {
        return projects.get(projectKey);
    }

    @Override
    public boolean isExistingProjectKey(String projectKey) {
        return projects.containsKey(projectKey);
    }

    /** The projects that have no plan. */
    public List<Project> getEmptyProjects() {
        return projects.values().stream()
                .filter(project -> plans.values().stream().noneMatch(plan -> plan.getProject() == project))
                .collect(Collectors.toList());
    }

    /** The signed-in user may edit every project that exists. */
    @Override
    public boolean hasProjectEditPermission(Project project) {
        return project != null && projects.containsKey(project.getKey());
    }

    @Override
    public AdministrationConfiguration getAdministrationConfiguration() {
        return new AdministrationConfiguration(baseUrl);
    }

    @Override
    public VariableDefinition createGlobalVariable(String key, String value) {
        return new VariableDefinition(key, value, null, VariableType.GLOBAL);
    }

    @Override
    public synchronized List<VariableDefinition> getGlobalVariables() {
        return globalVariables.values().stream().map(Store::copy).collect(Collectors.toList());
    }

    @Override
    public synchronized VariableDefinition findVariableDefinition(long id) {
        VariableDefinition variable = globalVariables.get(id);
        return variable == null ? null : copy(variable);
    }

    @Override
    public synchronized void saveVariableDefinition(VariableDefinition variableDefinition) {
        if (variableDefinition.getId() == 0) {
            variableDefinition.setId(++lastVariableId);
        }
        globalVariables.put(variableDefinition.getId(), copy(variableDefinition));
    }

    @Override
    public synchronized void deleteVariableDefinition(VariableDefinition variableDefinition) {
        globalVariables.remove(variableDefinition.getId());
    }

    @Override
    public VariableContextBuilder createVariableContextBuilder() {
        return new VariableContextBuilder().addVariables(getGlobalVariables());
    }

    @Override
    public ResultsSummary getResultsSummary(PlanResultKey planResultKey) {
        return results.get(planResultKey.getKey());
    }

    @Override
    public <T extends ResultsSummary> T getResultsSummary(PlanResultKey planResultKey, Class<T> type) {
        return Narrow.to(getResultsSummary(planResultKey), type);
    }

    @Override
    public <T extends ResultsSummary> T getResultsSummary(PlanResultKey planResultKey, Class<T> type, ResultDataRead dataRead) {
        return getResultsSummary(planResultKey, type);
    }

    @Override
    public void saveResultSummary(ResultsSummary resultsSummary) {
        results.put(resultsSummary.getPlanResultKey().getKey(), resultsSummary);
    }

    private static VariableDefinition copy(VariableDefinition variable) {
        VariableDefinition copy = new VariableDefinition(variable.getKey(), variable.getValue(), variable.getPlan(), variable.getVariableType());
        copy.setId(variable.getId());
        return copy;
    }

    /** A plan: its one optional script is its only task. */
    public static class Chain implements Plan, ImmutableChain {
        private final PlanKey planKey;
        private final Project project;
        private final String script;
        private final List<VariableDefinition> variables = new ArrayList<>();
        private final AtomicInteger lastBuildNumber = new AtomicInteger();
        private volatile boolean executing;

        Chain(PlanKey planKey, Project project, String script) {
            this.planKey = planKey;
            this.project = project;
            this.script = script;
        }

        int nextBuildNumber() {
            return lastBuildNumber.incrementAndGet();
        }

        void setExecuting(boolean executing) {
            this.executing = executing;
        }

        @Override
        public PlanKey getPlanKey() {
            return planKey;
        }

        @Override
        public Project getProject() {
            return project;
        }

        @Override
        public List<VariableDefinition> getVariables() {
            return variables;
        }

        @Override
        public boolean isExecuting() {
            return executing;
        }

        @Override
        public boolean isSuspended() {
            // A plan is never suspended here, unlike Bamboo, where a plan can be disabled and its
            // builds stop.
            return false;
        }

        @Override
        public boolean isSuspendedFromBuilding() {
            return false;
        }

        @Override
        public boolean isMarkedForDeletion() {
            // A plan is never marked for deletion here, unlike Bamboo, where a plan being deleted
            // is marked until its removal ends.
            return false;
        }

        @Override
        public String getBuildDefinition() {
            return script;
        }
    }
}

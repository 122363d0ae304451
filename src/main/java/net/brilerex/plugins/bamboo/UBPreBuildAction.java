/*
 * Before a build runs, expands ${bamboo.name} references inside variable values and adds
 * project-prefixed variables under short names, writing the results into the build's variable
 * context as local variables. call expands every original variable through
 * findAndReplaceNestedVariables and doReplace. It then strips the projectKey prefix and dot from
 * matching keys, unless an original variable already uses the short key. Finally it adds each
 * non-null value as a local variable. doReplace looks names up with getValueForKey against the
 * original, unexpanded variables and reports each substitution to the build log. Any exception in
 * call is logged, and the context is still returned.
 */
package net.brilerex.plugins.bamboo;

import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.build.CustomPreBuildAction;
import com.atlassian.bamboo.build.SimpleLogEntry;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.task.AbstractBuildTask;
import com.atlassian.bamboo.variable.VariableDefinitionContext;
import com.atlassian.bamboo.variable.VariableDefinitionContextImpl;
import com.atlassian.bamboo.ww2.actions.build.admin.create.BuildConfiguration;
import com.atlassian.spring.container.ContainerManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class UBPreBuildAction extends AbstractBuildTask implements CustomPreBuildAction {

    private static final Logger log = Logger.getLogger(UBPreBuildAction.class);

    /**
     * Stores the context in the field inherited from AbstractBuildTask, which every other method
     * here reads.
     */
    @Override
    public void init(@NotNull BuildContext buildContext) {
        this.buildContext = buildContext;
    }

    /**
     * No validation is done; null is returned for any configuration.
     */
    @Override
    public ErrorCollection validate(BuildConfiguration config) {
        return null;
    }

    @Override
    public @NotNull BuildContext call() {
        try {

            Map<String, VariableDefinitionContext> globalVariables = findAndReplaceNestedVariables(buildContext.getVariableContext().getOriginalVariables());
            // A copy, so short-key entries added in the loop below do not change the map being
            // iterated.
            Map<String, VariableDefinitionContext> localVariables = new HashMap<>(globalVariables);

            String projectKey = getProjectKey();
            globalVariables.forEach((key, variableDefinitionContext) -> {
                // Only keys of the form <projectKey>.<key> are project variables; the +1 drops the
                // dot. For example, with project key PROJ, PROJ.version is added as version.
                if (key.startsWith(projectKey + ".")) {
                    key = key.substring(projectKey.length() + 1);

                    if (buildContext.getVariableContext().getOriginalVariables().containsKey(key)) {
                        WriteLogEntry("Project variable with key '" + key + "' cannot be substituted. A Global Variable with the same key already exists.");
                        return;
                    }

                    WriteLogEntry("Adding Project Variable '${bamboo." + key + "}' to the substitution list");
                    // The already expanded value of the prefixed variable is kept under the short
                    // key.
                    VariableDefinitionContextImpl substitution = new VariableDefinitionContextImpl(key, variableDefinitionContext.getValue(), variableDefinitionContext.getVariableType());
                    localVariables.put(key, substitution);
                }
            });

            // Every entry, expanded originals and short-key copies alike, becomes a local
            // variable; entries with a null value are skipped.
            localVariables.forEach((key, variableDefinitionContext) -> {
                if (variableDefinitionContext.getValue() != null)
                    buildContext.getVariableContext().addLocalVariable(variableDefinitionContext.getKey(), variableDefinitionContext.getValue());
            });

        }
        catch (Exception exp) {
            WriteLogEntry("Utility Belt: an unexpected exception occurred. Please refer to the log files for more information.");
            log.error("Utility Belt: an unexpected exception occurred.", exp);
        }

        return buildContext;
    }

    private String getProjectKey() {
        return PlanKeys.getProjectKeyPart(buildContext.getPlanResultKey());
    }

    /**
     * Returns a new map keyed by each variable's own key, with expanded values. On any exception
     * it logs and returns the input map itself, so call still has variables to work with.
     */
    private Map<String, VariableDefinitionContext> findAndReplaceNestedVariables(Map<String, VariableDefinitionContext> variables) {
        try {
            Map<String, VariableDefinitionContext> result = new HashMap<>();
            variables.forEach((entryKey, variableDefinitionContext) -> {
                String key = variableDefinitionContext.getKey();
                String value = variableDefinitionContext.getValue();
                // A null value has nothing to expand. A reference to the variable itself stays as written.
                String expanded = value == null ? null : doReplace(key, value, new HashSet<>(Set.of(key)));
                result.put(key, new VariableDefinitionContextImpl(key, expanded, variableDefinitionContext.getVariableType()));
            });

            return result;
        }
        catch (Exception e) {
            log.error("Nested Variables for Bamboo: an unexpected exception occurred." + e.getMessage());
            return variables;
        }
    }

    /**
     * Replaces ${bamboo.name} with that variable's original value, whose own references are expanded
     * first by recursion. Unknown names, and names already being expanded (a variable that refers to
     * itself, directly or through others), stay as written and are logged.
     */
    private String doReplace(String key, String value, Set<String> expanding) {

        // Non-greedy, so '${bamboo.a}-${bamboo.b}' yields the two names a and b instead of one
        // name spanning both references.
        Pattern regex = Pattern.compile("\\$\\{bamboo\\.(.*?)}");
        Matcher regexMatcher = regex.matcher(value);
        while (regexMatcher.find()) {
            String matchedKey = regexMatcher.group(1);
            String matchedValue = getValueForKey(matchedKey);

            // The matcher still scans the old string and may find a reference that an earlier
            // replacement already replaced; such references are skipped.
            if (!value.contains("${bamboo." + matchedKey + "}"))
                continue;

            // add returns false for a name already on the current expansion path, so a cycle such
            // as a to b to a stops there. Removing the name afterwards lets a later, separate
            // reference to the same variable expand. For example, with a='${bamboo.b}' and b='x',
            // a becomes 'x'.
            if (matchedValue != null && expanding.add(matchedKey)) {
                BuildLogger buildLogger = getBuildLoggerManager().getLogger(buildContext.getPlanResultKey());
                SimpleLogEntry logEntry = new SimpleLogEntry("Nested Variable found in ${bamboo." + key + "}, replacing '${bamboo." + matchedKey + "}' with '" + matchedValue + "'");
                log.warn(buildLogger.addBuildLogEntry(logEntry));

                // replace swaps every occurrence at once. With x='1' and value
                // '${bamboo.x}/${bamboo.x}', both become '1' here, and the second match is then
                // skipped by the check above.
                value = value.replace("${bamboo." + matchedKey + "}", doReplace(key, matchedValue, expanding));
                expanding.remove(matchedKey);
            }
            else {
                BuildLogger buildLogger = getBuildLoggerManager().getLogger(buildContext.getPlanResultKey());
                SimpleLogEntry logEntry = new SimpleLogEntry("Nested Variable found in ${bamboo." + key + "}, however no replacement value found for nested variable '${bamboo." + matchedKey + "}'");
                log.warn(buildLogger.addBuildLogEntry(logEntry));
            }
        }

        return value;
    }

    /**
     * Compares each entry's own key, not the map key, and returns the first match's unexpanded
     * value. Returns null when no variable has that key, which looks the same as a variable whose
     * value is null.
     */
    private String getValueForKey(String key) {
        for (Map.Entry<String, VariableDefinitionContext> item : buildContext.getVariableContext().getOriginalVariables().entrySet()) {
            String variableKey = item.getValue().getKey();
            if (variableKey.equals(key))
                return item.getValue().getValue();
        }

        return null;
    }

    private void WriteLogEntry(String message) {
        BuildLogger buildLogger = getBuildLoggerManager().getLogger(buildContext.getPlanResultKey());
        SimpleLogEntry logEntry = new SimpleLogEntry(message);
        buildLogger.addBuildLogEntry(logEntry);
    }

    /**
     * Fetched from the container on each call rather than injected.
     */
    private BuildLoggerManager getBuildLoggerManager() {
        return (BuildLoggerManager) ContainerManager.getComponent("buildLoggerManager");
    }
}

/*
 * Serves dashboard items for a project and can expand ${bamboo.key} placeholders in each item's
 * name and value. Items come from EnrichedDashboardDAO. Substitution draws on Bamboo's global
 * variables and on the project's variables, which ProjectVariablesService picks out of the globals
 * by their project-key prefix. Project variables are matched by their short key and global ones by
 * their full key, and masked variables insert asterisks.
 */
package net.brilerex.plugins.bamboo.api.v1.services;

import com.atlassian.bamboo.util.PasswordMaskingUtils;
import com.atlassian.bamboo.variable.VariableDefinition;
import com.atlassian.bamboo.variable.VariableDefinitionManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.brilerex.plugins.bamboo.api.v1.entities.EnrichedDashboardItem;
import net.brilerex.plugins.bamboo.api.v1.repositories.EnrichedDashboardDAO;

import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent
public class EnrichedDashboardService implements Service<EnrichedDashboardItem> {
    private final EnrichedDashboardDAO repository;
    private final ProjectVariablesService projectVariablesService;
    private final VariableDefinitionManager variableDefinitionManager;

    @Autowired
    EnrichedDashboardService(EnrichedDashboardDAO dao,
                             ProjectVariablesService projectVariablesService,
                             @BambooImport VariableDefinitionManager variableDefinitionManager) {
        this.repository = dao;
        this.projectVariablesService = projectVariablesService;
        this.variableDefinitionManager = variableDefinitionManager;
    }

    @Override
    public EnrichedDashboardItem getOrCreate(int id) {
        return repository.getOrCreate(id);
    }

    @Override
    public EnrichedDashboardItem findById(int id) {
        return repository.get(id);
    }

    @Override
    public List<EnrichedDashboardItem> findAllByProjectKey(String projectKey) {
        // The interface form always substitutes variables. Callers that want the raw stored text
        // use the two-argument overload with false.
        return findAllByProjectKey(projectKey, true);
    }

    public List<EnrichedDashboardItem> findAllByProjectKey(String projectKey, boolean replaceVariables) {
        // Both variable lists are read once per call, before the items, and are shared by every
        // item.
        List<VariableDefinition> globalVariables = variableDefinitionManager.getGlobalVariables();
        List<VariableDefinition> projectVariables = projectVariablesService.findAllByProjectKey(projectKey);

        EnrichedDashboardItem[] items = repository.get(projectKey);

        Stream<EnrichedDashboardItem> result = Arrays.stream(items);
        if (replaceVariables) {
            // The substitution runs lazily inside peek, so it happens only when collect runs
            // below. Each item's name and value are rewritten through its setters, and no save is
            // called here.
            result = result.peek(item -> {
                globalVariables.forEach(globalVariable -> {
                    item.setName(doReplace(item.getName(), globalVariable.getKey(), globalVariable));
                    item.setValue(doReplace(item.getValue(), globalVariable.getKey(), globalVariable));
                });

                // Running global, then project, then global again resolves one level of nesting.
                // For example, value ${bamboo.url}/x, with project variable ABC.url set to
                // ${bamboo.host} and global host set to h, becomes ${bamboo.host}/x after the
                // project pass and h/x after the second global pass.
                projectVariables
                        .forEach(projectVariable -> {
                            // The short key is matched; the definition object keeps its full key.
                            String key = projectVariable.getKey().substring(projectKey.length() + 1);
                            item.setName(doReplace(item.getName(), key, projectVariable));
                            item.setValue(doReplace(item.getValue(), key, projectVariable));
                        });

                globalVariables.forEach(globalVariable -> {
                    item.setName(doReplace(item.getName(), globalVariable.getKey(), globalVariable));
                    item.setValue(doReplace(item.getValue(), globalVariable.getKey(), globalVariable));
                });
            });
        }

        return result.collect(Collectors.toList());
    }

    @Override
    public void deleteById(int id) {
        repository.delete(id);
    }

    /**
     * Replaces ${bamboo.key}. Variables with a null value, or whose value holds that same placeholder,
     * leave the text unchanged; variables Bamboo marks for masking put the DTO's mask, never their
     * value. The text must not be null, or contains throws NullPointerException.
     */
    private String doReplace(String value, String key, VariableDefinition variable) {
        String replacement = variable.getValue();
        if (replacement != null && value.contains("${bamboo." + key + "}") && !replacement.contains("${bamboo." + key + "}")) {
            value = value.replace("${bamboo." + key + "}", PasswordMaskingUtils.shouldBeMasked(variable) ? "********" : replacement);
            // The method recurses until the placeholder no longer appears. The earlier check that
            // the replacement lacks the placeholder keeps this from looping forever.
            return doReplace(value, key, variable);
        }
        return value;
    }
}

package net.brilerex.plugins.bamboo.api.v1.services;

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
        return findAllByProjectKey(projectKey, true);
    }

    /**
     * Replaces ${bamboo.KEY} placeholders in each item's name and value. Globals go first, then
     * project variables with "<projectKey>." cut off, then globals again. Example: value
     * "${bamboo.url}", project variable "PRJ.url" = "${bamboo.host}/x", global host = "h" gives
     * "h/x".
     */
    public List<EnrichedDashboardItem> findAllByProjectKey(String projectKey, boolean replaceVariables) {
        List<VariableDefinition> globalVariables = variableDefinitionManager.getGlobalVariables();
        List<VariableDefinition> projectVariables = projectVariablesService.findAllByProjectKey(projectKey);

        EnrichedDashboardItem[] items = repository.get(projectKey);

        // The stream is lazy. The peek bodies run only when collect is called below.
        Stream<EnrichedDashboardItem> result = Arrays.stream(items);
        if (replaceVariables) {
            // The substituted text is set on the entity objects themselves. Nothing here calls
            // save, so stored rows keep their placeholders unless a caller saves these objects.
            result = result.peek(item -> {
                globalVariables.forEach(globalVariable -> {
                    item.setName(doReplace(item.getName(), globalVariable));
                    item.setValue(doReplace(item.getValue(), globalVariable));
                });

                projectVariables
                        .stream()
                        .peek(projectVariable -> {
                            // The key is shortened on the definition object itself, so the next
                            // item sees the key already shortened.
                            if (projectVariable.getKey().startsWith(projectKey + ".")) {
                                projectVariable.setKey(projectVariable.getKey().substring(projectKey.length() + 1));
                            }
                        })
                        .forEach(projectVariable -> {
                            item.setName(doReplace(item.getName(), projectVariable));
                            item.setValue(doReplace(item.getValue(), projectVariable));
                        });

                // Second global pass resolves placeholders brought in by project variable values.
                globalVariables.forEach(globalVariable -> {
                    item.setName(doReplace(item.getName(), globalVariable));
                    item.setValue(doReplace(item.getValue(), globalVariable));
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
     * Variables with a null value leave the text unchanged. The text must not be null, or contains
     * throws NullPointerException.
     */
    private String doReplace(String value, VariableDefinition projectVariable) {
        String replacement = projectVariable.getValue();
        if (replacement != null && value.contains("${bamboo." + projectVariable.getKey() + "}")) {
            value = value.replace("${bamboo." + projectVariable.getKey() + "}", replacement);
            return doReplace(value, projectVariable);
        }
        return value;
    }
}

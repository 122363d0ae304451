/*
 * Stores project variables as Bamboo global variables whose key is the project key, a dot and the
 * short key. Create and update build that full key from a ProjectVariableDTO and save it through
 * VariableDefinitionManager. Lookup by project filters all globals by that prefix, while find and
 * delete work by the global variable's ID.
 */
package net.brilerex.plugins.bamboo.api.v1.services;

import com.atlassian.bamboo.variable.VariableDefinition;
import com.atlassian.bamboo.variable.VariableDefinitionFactory;
import com.atlassian.bamboo.variable.VariableDefinitionManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import java.util.List;
import java.util.stream.Collectors;

import net.brilerex.plugins.bamboo.api.v1.dto.ProjectVariableDTO;

import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent
public class ProjectVariablesService {
    private final VariableDefinitionManager variableDefinitionManager;
    private final VariableDefinitionFactory variableDefinitionFactory;

    @Autowired
    ProjectVariablesService(@BambooImport VariableDefinitionManager variableDefinitionManager, @BambooImport VariableDefinitionFactory variableDefinitionFactory) {
        this.variableDefinitionManager = variableDefinitionManager;
        this.variableDefinitionFactory = variableDefinitionFactory;
    }

    public VariableDefinition createVariableDefinition(ProjectVariableDTO projectVariable) {
        // For example, project ABC and key token give the global key ABC.token.
        String variableKey = projectVariable.getProjectKey() + "." + projectVariable.getKey();
        VariableDefinition globalVariable = variableDefinitionFactory.createGlobalVariable(variableKey, projectVariable.getValue());
        variableDefinitionManager.saveVariableDefinition(globalVariable);
        return globalVariable;
    }

    public VariableDefinition updateVariable(ProjectVariableDTO projectVariable) {
        // getId returns a Long that is unboxed here, so a DTO without an ID throws
        // NullPointerException. An unknown ID gives null, and nothing is saved.
        VariableDefinition globalVariable = findById(projectVariable.getId());
        if (globalVariable != null) {
            globalVariable.setKey(projectVariable.getProjectKey() + "." + projectVariable.getKey());
            globalVariable.setValue(projectVariable.getValue());
            variableDefinitionManager.saveVariableDefinition(globalVariable);
            return globalVariable;
        }
        return null;
    }

    public VariableDefinition findById(long id) {
        return variableDefinitionManager.findVariableDefinition(id);
    }

    public List<VariableDefinition> findAllByProjectKey(String projectKey) {
        // The trailing dot keeps project ABC from matching ABCD.x. Every call scans all global
        // variables.
        return variableDefinitionManager
                .getGlobalVariables()
                .stream()
                .filter(variable -> variable.getKey().startsWith(projectKey + "."))
                .collect(Collectors.toList());
    }

    /**
     * An unknown ID returns false instead of throwing, so callers can report a missing variable.
     */
    public boolean deleteById(long id) {
        VariableDefinition globalVariable = findById(id);
        if (globalVariable != null) {
            variableDefinitionManager.deleteVariableDefinition(globalVariable);
            return true;
        }
        return false;
    }
}

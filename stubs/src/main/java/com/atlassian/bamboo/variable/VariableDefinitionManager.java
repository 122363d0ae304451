// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.variable;

import java.util.List;

/** Stored variables, kept as a database keeps them: what it hands out are copies. */
public interface VariableDefinitionManager {
    List<VariableDefinition> getGlobalVariables();

    /** Null when no variable has this id. */
    VariableDefinition findVariableDefinition(long id);

    /** Stores the variable; a new one gets its id. */
    void saveVariableDefinition(VariableDefinition variableDefinition);

    void deleteVariableDefinition(VariableDefinition variableDefinition);

    /** A builder that starts with the global variables. */
    VariableContextBuilder createVariableContextBuilder();
}

/*
 * ActiveObjects base for these entities: an integer ID, a project key and a name.
 */
package net.brilerex.plugins.bamboo.api.v1.entities;

import net.java.ao.Entity;

public interface AbstractEntity extends Entity {
    public String getProjectKey();

    public void setProjectKey(String projectKey);

    public String getName();

    public void setName(String name);
}

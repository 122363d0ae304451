/*
 * Reads and writes auto-retry config rows through ActiveObjects by project, by project and plan,
 * or by ID. Lookups return null when nothing matches. getOrCreate builds on get(int), so an ID
 * that finds no row yields a freshly created row.
 */
package net.brilerex.plugins.bamboo.api.v1.repositories;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import java.util.Arrays;

import net.brilerex.plugins.bamboo.api.v1.entities.AutoRetryConfig;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent
public class AutoRetryDAO {

    private final ActiveObjects activeObjects;

    @Autowired
    AutoRetryDAO(@BambooImport final ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    public AutoRetryConfig[] get() {
        return activeObjects.find(AutoRetryConfig.class);
    }

    public AutoRetryConfig[] get(String projectKey) {
        return activeObjects.find(AutoRetryConfig.class, Query.select().where("PROJECT_KEY = ?", projectKey));
    }

    public AutoRetryConfig get(String projectKey, String planKey) {
        // If a project and plan have more than one row, only the first match is returned. An empty
        // result gives null.
        AutoRetryConfig[] items = activeObjects.find(AutoRetryConfig.class, Query.select().where("PROJECT_KEY = ? AND PLAN_KEY = ?", projectKey, planKey));
        return (items.length > 0) ? items[0] : null;
    }

    public AutoRetryConfig get(int id) {
        // IDs of zero or below skip the database and give null, so getOrCreate(0), as for a new
        // DTO's default id, creates a row.
        return (id > 0) ? activeObjects.get(AutoRetryConfig.class, id) : null;
    }

    public AutoRetryConfig getOrCreate(int id) {
        AutoRetryConfig item = this.get(id);
        return (item != null) ? item : activeObjects.create(AutoRetryConfig.class);
    }

    public void reset() {
        AutoRetryConfig[] items = activeObjects.find(AutoRetryConfig.class);
        // Rows are deleted one at a time, with one delete call per row.
        Arrays.stream(items).forEach(activeObjects::delete);
    }

    public void delete(int id) {
        AutoRetryConfig item = this.get(id);
        if (item != null) {
            this.delete(item);
        }
    }

    public void delete(AutoRetryConfig item) {
        activeObjects.delete(item);
    }

}

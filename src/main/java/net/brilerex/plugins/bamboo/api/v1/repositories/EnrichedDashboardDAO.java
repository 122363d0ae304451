/*
 * Reads and writes dashboard item rows through ActiveObjects by project, by project and name, or
 * by ID. Single lookups give null when nothing matches. getOrCreate falls back to creating a row,
 * and reset removes every row of the table.
 */
package net.brilerex.plugins.bamboo.api.v1.repositories;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import java.util.Arrays;

import net.brilerex.plugins.bamboo.api.v1.entities.EnrichedDashboardItem;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent
public class EnrichedDashboardDAO {

    private final ActiveObjects activeObjects;

    @Autowired
    EnrichedDashboardDAO(@BambooImport final ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    public EnrichedDashboardItem[] get() {
        return activeObjects.find(EnrichedDashboardItem.class);
    }

    public EnrichedDashboardItem[] get(String projectKey) {
        return activeObjects.find(EnrichedDashboardItem.class, Query.select().where("PROJECT_KEY = ?", projectKey));
    }

    public EnrichedDashboardItem get(String projectKey, String name) {
        // A project and a name pick one item. With duplicates, only the first returned row is
        // used, and no match gives null.
        EnrichedDashboardItem[] items = activeObjects.find(EnrichedDashboardItem.class, Query.select().where("PROJECT_KEY = ? AND NAME = ?", projectKey, name));
        return (items.length > 0) ? items[0] : null;
    }

    public EnrichedDashboardItem get(int id) {
        // The ID is passed straight to ActiveObjects. getOrCreate and delete treat a null result
        // from this lookup as no row.
        return activeObjects.get(EnrichedDashboardItem.class, id);
    }

    public EnrichedDashboardItem getOrCreate(int id) {
        EnrichedDashboardItem item = this.get(id);
        return (item != null) ? item : activeObjects.create(EnrichedDashboardItem.class);
    }

    public void reset() {
        EnrichedDashboardItem[] items = activeObjects.find(EnrichedDashboardItem.class);
        Arrays.stream(items).forEach(activeObjects::delete);
    }

    /**
     * A null lookup makes this call do nothing instead of issuing a delete.
     */
    public void delete(int id) {
        EnrichedDashboardItem item = this.get(id);
        if (item != null) {
            this.delete(item);
        }
    }

    public void delete(EnrichedDashboardItem item) {
        activeObjects.delete(item);
    }

}

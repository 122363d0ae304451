/*
 * Exposes auto-retry configs through the generic Service contract, delegating storage to
 * AutoRetryDAO and runtime status to AutoRetryManager. It keeps no state beyond those two
 * collaborators, so each call reads the current rows.
 */
package net.brilerex.plugins.bamboo.api.v1.services;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.brilerex.plugins.bamboo.api.v1.entities.AutoRetryConfig;
import net.brilerex.plugins.bamboo.api.v1.repositories.AutoRetryDAO;
import net.brilerex.plugins.bamboo.autoretry.AutoRetryManager;
import net.brilerex.plugins.bamboo.autoretry.AutoRetryStatus;

import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent
public class AutoRetryService implements Service<AutoRetryConfig> {
    private final AutoRetryDAO repository;
    private final AutoRetryManager autoRetryManager;

    @Autowired
    AutoRetryService(AutoRetryDAO dao, AutoRetryManager autoRetryManager) {
        this.repository = dao;
        this.autoRetryManager = autoRetryManager;
    }

    @Override
    public AutoRetryConfig getOrCreate(int id) {
        return repository.getOrCreate(id);
    }

    @Override
    public AutoRetryConfig findById(int id) {
        return repository.get(id);
    }

    @Override
    public List<AutoRetryConfig> findAllByProjectKey(String projectKey) {
        // Turns the DAO's array into a List. A project with no rows gives an empty list, not null.
        return Arrays.stream(repository.get(projectKey)).collect(Collectors.toList());
    }

    public AutoRetryConfig findByProjectAndPlanKey(String projectKey, String planKey) {
        return repository.get(projectKey, planKey);
    }

    @Override
    public void deleteById(int id) {
        repository.delete(id);
    }

    /**
     * Status is keyed by plan result key, not by config ID, and the manager decides what is
     * returned.
     */
    public AutoRetryStatus getAutoRetryStatusFor(String planResultKey) {
        return autoRetryManager.getAutoRetryStatusFor(planResultKey);
    }
}

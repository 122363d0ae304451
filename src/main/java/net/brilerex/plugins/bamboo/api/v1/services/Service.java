/*
 * Common contract for services over project-scoped entities, each created, found or deleted by
 * integer ID.
 */
package net.brilerex.plugins.bamboo.api.v1.services;

import java.util.List;

import net.brilerex.plugins.bamboo.api.v1.entities.AbstractEntity;

public interface Service<T extends AbstractEntity> {

    public T getOrCreate(int id);

    public T findById(int id);

    public List<T> findAllByProjectKey(String projectKey);

    public void deleteById(int id);

}

// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.activeobjects.external;

import java.sql.SQLException;

import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/** Hands each call on to an ActiveObjects EntityManager. */
public class ActiveObjects {
    private final EntityManager entityManager;

    public ActiveObjects(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return call(() -> entityManager.find(type));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return call(() -> entityManager.find(type, query));
    }

    /** Null when no row has this key. */
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        return call(() -> entityManager.get(type, key));
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type) {
        return call(() -> entityManager.create(type));
    }

    public void delete(RawEntity<?> entity) {
        call(() -> {
            entityManager.delete(entity);
            return null;
        });
    }

    private interface SqlCall<T> {
        T run() throws SQLException;
    }

    private static <T> T call(SqlCall<T> sqlCall) {
        try {
            return sqlCall.run();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}

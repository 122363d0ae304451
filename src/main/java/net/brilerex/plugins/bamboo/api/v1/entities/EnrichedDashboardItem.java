/*
 * ActiveObjects entity in table EDItem that adds a text value.
 */
package net.brilerex.plugins.bamboo.api.v1.entities;

import net.java.ao.schema.Table;

@Table("EDItem")
public interface EnrichedDashboardItem extends AbstractEntity {

    public String getValue();

    public void setValue(String value);

}

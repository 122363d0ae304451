/*
 * ActiveObjects entity stored in table ARConfig, holding a plan key, a retry count, a timeout and
 * a rerun flag next to the inherited project key and name.
 */
package net.brilerex.plugins.bamboo.api.v1.entities;

import net.java.ao.schema.Table;

@Table("ARConfig")
public interface AutoRetryConfig extends AbstractEntity {

    public String getPlanKey();

    public void setPlanKey(String plan);

    public int getRetries();

    public void setRetries(int retries);

    public int getTimeout();

    public void setTimeout(int timeout);

    public boolean isRerun();

    public void setRerun(boolean rerun);

}

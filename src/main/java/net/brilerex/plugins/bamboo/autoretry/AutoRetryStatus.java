/*
 * Holds the auto-retry state of one chain result. The fields fall into two groups: those copied
 * from an AutoRetryConfig at construction (id, project and plan keys, retries, timeout, rerun) and
 * runtime fields that describe progress on the result. toString serializes every field to JSON
 * with Gson, and the manager stores that string in the result's build data. merge copies only the
 * runtime group from a status parsed back from that JSON, so the config-derived values always come
 * from the config used to construct this object.
 */
package net.brilerex.plugins.bamboo.autoretry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.brilerex.plugins.bamboo.api.v1.entities.AutoRetryConfig;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Field visibility ANY lets Jackson read and write the private fields without accessors. The
 * stored JSON itself is produced by Gson, which works on fields regardless of this annotation.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class AutoRetryStatus {

    /**
     * The config's ID; the manager discards a stored status whose ID differs from the current
     * config's.
     */
    private int id;
    private String projectKey;
    private String planKey;
    private String planResultKey;
    /**
     * The configured maximum number of retries, compared against numberOfRetries when the state is
     * classified.
     */
    private int retries;
    private int timeout;
    private boolean rerun;
    /**
     * The last state code set by a caller. Its default of 0 equals IS_ELIGIBLE_FOR_RETRY, and
     * getAutoRetryState reads it only to spot IS_RERUNNING.
     */
    private long autoRetryState;
    private int numberOfRetries;
    /**
     * A boxed Long, so it can be null; Gson's default settings leave null fields out of the JSON.
     */
    private Long nextRestartScheduled;
    private boolean failed;
    private boolean restartable;
    private boolean stopRequested;

    /**
     * Only the config fields are set here. planResultKey stays null and the counters and flags
     * keep their defaults until merge or the setters fill them.
     */
    public AutoRetryStatus(AutoRetryConfig autoRetryConfig) {
        this.id = autoRetryConfig.getID();
        this.projectKey = autoRetryConfig.getProjectKey();
        this.planKey = autoRetryConfig.getPlanKey();
        this.timeout = autoRetryConfig.getTimeout();
        this.retries = autoRetryConfig.getRetries();
        this.rerun = autoRetryConfig.isRerun();
    }

    /**
     * Copies every runtime field, including failed, and leaves id, the keys, retries, timeout and
     * rerun untouched.
     */
    public void merge(AutoRetryStatus autoRetryStatus) {
        this.planResultKey = autoRetryStatus.getPlanResultKey();
        this.autoRetryState = autoRetryStatus.getAutoRetryState();
        this.numberOfRetries = autoRetryStatus.getNumberOfRetries();
        this.nextRestartScheduled = autoRetryStatus.getNextRestartScheduled();
        this.failed = autoRetryStatus.isFailed();
        this.restartable = autoRetryStatus.isRestartable();
        this.stopRequested = autoRetryStatus.isStopRequested();
    }

    @Override
    public String toString() {
        // This JSON is the persisted form read back by the manager, so any change to it changes
        // what older stored results parse into.
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }

    public void incrementRetryCount() {
        // There is no upper bound; a count above retries is what makes the manager report the
        // rerun states.
        this.numberOfRetries++;
    }

    public int getId() {
        return id;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public String getPlanKey() {
        return planKey;
    }

    public String getPlanResultKey() {
        return planResultKey;
    }

    public int getRetries() {
        return retries;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isRerun() {
        return rerun;
    }

    public long getAutoRetryState() {
        return autoRetryState;
    }

    public int getNumberOfRetries() {
        return numberOfRetries;
    }

    public Long getNextRestartScheduled() {
        return nextRestartScheduled;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isRestartable() {
        return restartable;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public void setPlanKey(String planKey) {
        this.planKey = planKey;
    }

    public void setPlanResultKey(String planResultKey) {
        this.planResultKey = planResultKey;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setRerun(boolean rerun) {
        this.rerun = rerun;
    }

    public void setAutoRetryState(long autoRetryState) {
        this.autoRetryState = autoRetryState;
    }

    public void setNumberOfRetries(int numberOfRetries) {
        this.numberOfRetries = numberOfRetries;
    }

    public void setNextRestartScheduled(Long nextRestartScheduled) {
        this.nextRestartScheduled = nextRestartScheduled;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public void setRestartable(boolean restartable) {
        this.restartable = restartable;
    }

    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }
}

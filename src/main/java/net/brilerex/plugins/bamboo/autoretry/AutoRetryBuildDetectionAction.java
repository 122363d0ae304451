/*
 * Declares a marker interface that joins Bamboo's user-initiated and conditional build detection
 * action contracts without adding members.
 */
package net.brilerex.plugins.bamboo.autoretry;

import com.atlassian.bamboo.build.ConditionalBuildDetectionAction;
import com.atlassian.bamboo.build.UserInitiatedBuildDetectionAction;

public interface AutoRetryBuildDetectionAction extends UserInitiatedBuildDetectionAction, ConditionalBuildDetectionAction {

}

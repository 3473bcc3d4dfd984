package com.velronia.xeams.plugin;

/**
 * <p>Title: SMProfile</p>
 *
 * <p>Description: Profile settings used while processing a message</p>
 */
public interface SMProfile {
  /**
   * @return int The deletion threshold
   */
  int getDeletionThreshold();

  /** Getter for profileId.
   * @return int
   */
  int getProfileId();

  /**
   * @return int The score threshold
   */
  int getScoreThreshold();

  /**
   * @return int The grey area threshold
   */
  int getGreyAreaThreshold();
}

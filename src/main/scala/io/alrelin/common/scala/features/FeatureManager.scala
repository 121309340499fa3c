package io.alrelin.common.scala.features

/**
 * Which features are enabled, as the Java side queries it.
 */
trait FeatureManager {
  def isEnabled(feature: String): Boolean
}

package ee.alnera.composeai.plugin

import kotlinx.serialization.Serializable

/**
 * Shape that adaptive launcher icons (`<adaptive-icon>`) get masked to.
 */
@Serializable
public enum class AdaptiveShape {
  /**
   * Serialized by constant name, so renaming an entry changes the serialized form.
   */
  CIRCLE,
  ROUNDED_SQUARE,
  SQUARE,
  LEGACY,
}

package ee.alnera.composeai.plugin

import kotlinx.serialization.Serializable

/**
 * One resource variant. `qualifiers` is an Android resource-qualifier
 * string (e.g. `"night"`, `"land"`); `shape` is an optional adaptive shape.
 * Both default to null.
 */
@Serializable
internal data class ResourceVariant(
    val qualifiers: String? = null,
    val shape: AdaptiveShape? = null,
)

/*
 * Build-script settings for composePreview: the variant to render, whether dependencies are
 * managed, and nested resource settings. The conventions are debug, true, xhdpi and every
 * AdaptiveShape entry.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Nested

abstract class PreviewExtension {
    abstract val variant: Property<String>
    abstract val manageDependencies: Property<Boolean>
    @get:Nested abstract val resourcePreviews: ResourcePreviews

    init {
        variant.convention("debug")
        manageDependencies.convention(true)
    }
}

abstract class ResourcePreviews {
    abstract val densities: ListProperty<String>
    abstract val shapes: ListProperty<AdaptiveShape>

    init {
        densities.convention(listOf("xhdpi"))
        shapes.convention(AdaptiveShape.entries)
    }
}

package ee.alnera.composeai.plugin

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Nested

/** The `composePreview { }` block. */
public abstract class PreviewExtension {
    public abstract val variant: Property<String>
    public abstract val manageDependencies: Property<Boolean>

    @get:Nested
    public abstract val resourcePreviews: ResourcePreviewsExtension

    init {
        variant.convention("debug")
        manageDependencies.convention(true)
    }
}

public abstract class ResourcePreviewsExtension {
    public abstract val densities: ListProperty<String>
    public abstract val shapes: ListProperty<AdaptiveShape>

    init {
        densities.convention(listOf("xhdpi"))
        shapes.convention(AdaptiveShape.entries)
    }
}

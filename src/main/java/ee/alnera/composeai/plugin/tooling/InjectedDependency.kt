package ee.alnera.composeai.plugin.tooling

/** One decision about a dependency the plugin adds for its renderers; logged as one line. */
public data class InjectedDependency(
    val coordinate: String,
    val configuration: String,
    val status: String,
    val reason: String,
)

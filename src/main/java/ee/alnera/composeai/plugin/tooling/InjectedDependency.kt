/*
 * One dependency the plugin added or checked, with its outcome and reason.
 */
package ee.alnera.composeai.plugin.tooling

data class InjectedDependency(val coordinate: String, val configuration: String, val status: String, val reason: String)

/*
 * Builds the sample module's resources with aapt, then points the renderer at the sample manifest
 * and a fresh output directory through system properties. It runs ResourcePreviewRenderTest
 * in-process with JUnitCore and checks three things: that only drawable/broken failed, that
 * exactly the expected PNGs exist with density-scaled widths, and one pixel of each.
 */
package ee.alnera.composeai.renderer

import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.JUnitCore

/** The render job as the render task runs it, with Debian's aapt in AGP's place. */
class RenderJobTest {
    @Test
    fun rendersEachVariantAndDensityAndNamesWhatIsMissing() {
        val aapt = "aapt package -f -M src/test/resources/AndroidManifest.xml -S ../sample/src/main/res -I /usr/share/android-framework-res/framework-res.apk -F target/res.ap_"
        // aapt must exit with 0 before rendering; inheritIO sends its output to the test log.
        assertEquals(0, ProcessBuilder(aapt.split(" ")).inheritIO().start().waitFor())
        // Cleared first so files from an earlier run cannot satisfy the checks.
        val out = File("target/renders").apply { deleteRecursively() }
        System.setProperty("composeai.resources.manifest", "../sample/resources.json")
        System.setProperty("composeai.resources.outputDir", "$out")

        val failure = JUnitCore.runClasses(ResourcePreviewRenderTest::class.java).failures.single()

        assertEquals("could not render: [drawable/broken]", failure.message)
        val png = out.walk().filter { it.isFile }.associate { it.relativeTo(out).path to ImageIO.read(it) }
        val launcher = "mipmap/ic_launcher_anydpi-v26"
        val sizes = listOf("drawable/ic_star" to 24, "drawable/ic_star_night" to 48, "${launcher}_CIRCLE" to 108, "${launcher}_SQUARE" to 108)
        // Each name is expected at mdpi with its dp width and at xhdpi with twice that, e.g. a
        // 108dp icon is 216 pixels wide. The map must match the written files exactly.
        assertEquals(sizes.flatMap { (n, dp) -> listOf("${n}_mdpi.png" to dp, "${n}_xhdpi.png" to 2 * dp) }.toMap(), png.mapValues { it.value.width })
        fun pixel(name: String, xy: Int) = png.getValue("$name.png").getRGB(xy, xy).toUInt().toString(16)
        val drawn = listOf(pixel("drawable/ic_star_xhdpi", 24), pixel("drawable/ic_star_night_xhdpi", 24), pixel("${launcher}_CIRCLE_xhdpi", 0), pixel("${launcher}_SQUARE_xhdpi", 0))
        // The circle's corner pixel reads zero, outside the clip, while the unclipped square's
        // corner is painted.
        assertEquals(listOf("ffffc107", "ff3f51b5", "0", "ff000000"), drawn)
    }
}

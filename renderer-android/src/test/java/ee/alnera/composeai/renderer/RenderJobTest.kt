package ee.alnera.composeai.renderer

import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.JUnitCore

/** The render job as the plugin's render task runs it; Debian's aapt stands in for AGP's resource compile. */
class RenderJobTest {
    @Test
    fun rendersEveryVariantAndDensityAndNamesWhatIsMissing() {
        val target = File("target").absoluteFile
        val manifest = File(target, "AndroidManifest.xml")
        manifest.writeText("""<manifest package="ee.alnera.composeai.sample"/>""")
        val apk = File(target, "resources.ap_")
        val framework = "/usr/share/android-framework-res/framework-res.apk"
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", "$manifest", "-S", "../sample/src/main/res", "-I", framework, "-F", "$apk")
        assertEquals(0, aapt.inheritIO().start().waitFor())
        File(target, "test-classes/com/android/tools/test_config.properties").apply { parentFile.mkdirs() }
            .writeText("android_resource_apk=$apk\nandroid_custom_package=ee.alnera.composeai.sample\nandroid_merged_manifest=$manifest\n")
        File(target, "test-classes/robolectric.properties").writeText("sdk=35\napplication=android.app.Application\n")
        val json = File(target, "resources.json")
        json.writeText(
            """{"densities": ["mdpi", "xhdpi"], "resources": [
            {"type": "drawable", "name": "bg", "variants": [{}]},
            {"type": "drawable", "name": "gone", "variants": [{}]},
            {"type": "drawable", "name": "ic_star", "variants": [{}, {"qualifiers": "night"}]},
            {"type": "mipmap", "name": "ic_launcher", "variants": [{"qualifiers": "anydpi-v26", "shape": "CIRCLE"}, {"qualifiers": "anydpi-v26", "shape": "SQUARE"}]}]}""",
        )
        val out = File(target, "renders").apply { deleteRecursively() }
        System.setProperty("composeai.resources.manifest", "$json")
        System.setProperty("composeai.resources.outputDir", "$out")
        System.setProperty("robolectric.graphicsMode", "NATIVE")

        val result = JUnitCore.runClasses(ResourcePreviewRenderTest::class.java)

        assertEquals("could not render: [drawable/gone]", result.failures.single().message)
        val png = out.walk().filter { it.isFile }.associate { it.relativeTo(out).path to ImageIO.read(it) }
        val launcher = "mipmap/ic_launcher_anydpi-v26"
        assertEquals(
            mapOf(
                "drawable/bg_mdpi.png" to 48, "drawable/bg_xhdpi.png" to 96,
                "drawable/ic_star_mdpi.png" to 24, "drawable/ic_star_xhdpi.png" to 48,
                "drawable/ic_star_night_mdpi.png" to 24, "drawable/ic_star_night_xhdpi.png" to 48,
                "${launcher}_CIRCLE_mdpi.png" to 108, "${launcher}_SQUARE_mdpi.png" to 108,
                "${launcher}_CIRCLE_xhdpi.png" to 216, "${launcher}_SQUARE_xhdpi.png" to 216,
            ),
            png.mapValues { it.value.width },
        )
        assertEquals(0xFF4CAF50.toInt(), png.getValue("drawable/bg_mdpi.png").getRGB(24, 24))
        assertEquals(0xFFFFC107.toInt(), png.getValue("drawable/ic_star_xhdpi.png").getRGB(24, 24))
        assertEquals(0xFF3F51B5.toInt(), png.getValue("drawable/ic_star_night_xhdpi.png").getRGB(24, 24))
        assertEquals(0, png.getValue("${launcher}_CIRCLE_xhdpi.png").getRGB(0, 0))
        assertEquals(0xFF4CAF50.toInt(), png.getValue("${launcher}_SQUARE_xhdpi.png").getRGB(0, 0))
    }
}

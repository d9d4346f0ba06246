/*
 * Renders every resource listed in a JSON manifest to PNG files under Robolectric, once per
 * variant and per density. The manifest path and the output directory come from the system
 * properties composeai.resources.manifest and composeai.resources.outputDir, so both must be set
 * before the test runs. For each combination, render switches the Robolectric qualifiers, loads
 * the drawable by type and name, and hands it to draw. Draw sizes a bitmap and paints the
 * drawable, clipping adaptive icons to the variant's shape. Failures are collected by type/name
 * instead of stopping the loop, and the one assertion at the end lists them.
 */
package ee.alnera.composeai.renderer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcePreviewRenderTest {
    @Test
    fun render() {
        val json = JSONObject(File(System.getProperty("composeai.resources.manifest")).readText())
        // Density strings such as mdpi or xhdpi, each used in turn as the density qualifier.
        val densities = json.getJSONArray("densities").let { a -> List(a.length()) { a.getString(it) } }
        val failed = mutableSetOf<String>()
        // Three nested loops, so a resource with two variants and two densities is rendered four
        // times.
        for (resource in objects(json.getJSONArray("resources"))) for (variant in objects(resource.getJSONArray("variants"))) for (density in densities) {
            val type = resource.getString("type")
            val name = resource.getString("name")
            // optString gives an empty string when the variant has no qualifiers or no shape, and
            // empty parts are dropped from the file name below.
            val qualifiers = variant.optString("qualifiers")
            val shape = variant.optString("shape")
            try {
                // Drops empty parts, API levels like v26 and any density qualifier, so only device
                // qualifiers remain and the density under test is appended. For example,
                // anydpi-v26 leaves nothing, giving just xhdpi, while night becomes night-xhdpi.
                val device = qualifiers.split('-').filter { it != "" && !it.matches(Regex("v\\d+|(l|m|tv|h|x{1,3}h|any|no)dpi")) }
                RuntimeEnvironment.setQualifiers((device + density).joinToString("-"))
                val app = RuntimeEnvironment.getApplication()
                // A missing or unloadable resource ends in an exception here and is recorded as
                // failed.
                val drawable = app.getDrawable(app.resources.getIdentifier(name, type, app.packageName))!!
                // Joins the non-empty parts with underscores, e.g.
                // mipmap/ic_launcher_anydpi-v26_CIRCLE_xhdpi.png.
                val file = File(System.getProperty("composeai.resources.outputDir"), "$type/" + listOf(name, qualifiers, shape, density).filter { it != "" }.joinToString("_") + ".png")
                file.parentFile.mkdirs()
                file.outputStream().use { draw(drawable, shape, app.resources.displayMetrics.density).compress(Bitmap.CompressFormat.PNG, 100, it) }
            } catch (e: Exception) {
                // A set keeps one entry even when several variants or densities of the same
                // resource fail.
                failed += "$type/$name"
            }
        }
        assertTrue("could not render: $failed", failed.isEmpty())
    }

    private fun objects(array: JSONArray) = List(array.length()) { array.getJSONObject(it) }

    private fun draw(drawable: Drawable, shape: String, density: Float): Bitmap {
        val icon = drawable as? AdaptiveIconDrawable
        // Adaptive icons get a 108dp canvas and other drawables fall back to 48dp; at density 2.0
        // that is 216 or 96 pixels.
        val size = ((if (icon == null) 48 else 108) * density).toInt()
        // Plain drawables keep their intrinsic size when it is positive, while adaptive icons
        // always use size.
        val width = drawable.intrinsicWidth.takeIf { icon == null && it > 0 } ?: size
        val height = drawable.intrinsicHeight.takeIf { icon == null && it > 0 } ?: size
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        // Non-adaptive drawables and the LEGACY shape are drawn whole through the drawable's own
        // draw.
        if (icon == null || shape == "LEGACY") return bitmap.also { drawable.draw(canvas) }
        val s = size.toFloat()
        // SQUARE, or any other name, leaves the canvas unclipped; a rounded square's corner radius
        // is a quarter of the side.
        when (shape) {
            "CIRCLE" -> canvas.clipPath(Path().apply { addCircle(s / 2, s / 2, s / 2, Path.Direction.CW) })
            "ROUNDED_SQUARE" -> canvas.clipPath(Path().apply { addRoundRect(0f, 0f, s, s, s / 4, s / 4, Path.Direction.CW) })
        }
        // The background is painted first so the foreground lands on top; either layer may be
        // null.
        icon.background?.draw(canvas)
        icon.foreground?.draw(canvas)
        return bitmap
    }
}

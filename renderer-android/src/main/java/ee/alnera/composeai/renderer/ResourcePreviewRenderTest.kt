package ee.alnera.composeai.renderer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

private val DENSITIES = setOf("ldpi", "mdpi", "tvdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi", "anydpi", "nodpi")

/**
 * Draws each resource of `composeai.resources.manifest` (resources.json), per variant and density,
 * to `<composeai.resources.outputDir>/<type>/<name>[_<qualifiers>][_<SHAPE>]_<density>.png`.
 */
@RunWith(RobolectricTestRunner::class)
class ResourcePreviewRenderTest {
    @Test
    fun renderResources() {
        val json = JSONObject(File(System.getProperty("composeai.resources.manifest")).readText())
        val outputDir = File(System.getProperty("composeai.resources.outputDir"))
        val densities = json.getJSONArray("densities")
        val resources = json.getJSONArray("resources")
        val app = RuntimeEnvironment.getApplication()
        val failed = mutableListOf<String>()
        for (r in 0 until resources.length()) {
            val resource = resources.getJSONObject(r)
            val type = resource.getString("type")
            val name = resource.getString("name")
            val variants = resource.getJSONArray("variants")
            for (v in 0 until variants.length()) for (d in 0 until densities.length()) {
                val qualifiers = variants.getJSONObject(v).optString("qualifiers")
                val shape = variants.getJSONObject(v).optString("shape")
                val density = densities.getString(d)
                try {
                    val device = qualifiers.split('-').filter { it.isNotEmpty() && it !in DENSITIES && !it.matches(Regex("v\\d+")) }
                    RuntimeEnvironment.setQualifiers((device + density).joinToString("-"))
                    val res = app.resources
                    val bitmap = draw(res.getDrawable(res.getIdentifier(name, type, app.packageName), null), shape, res.displayMetrics.density)
                    val file = File(outputDir, "$type/" + listOf(name, qualifiers, shape, density).filter { it.isNotEmpty() }.joinToString("_") + ".png")
                    file.parentFile.mkdirs()
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                } catch (e: Exception) {
                    failed += "$type/$name"
                }
            }
        }
        assertTrue("could not render: ${failed.distinct()}", failed.isEmpty())
    }

    /** Intrinsic size (48dp where there is none); an adaptive icon at 108dp, clipped to its shape. */
    private fun draw(drawable: Drawable, shape: String, density: Float): Bitmap {
        val icon = drawable as? AdaptiveIconDrawable
        val size = ((if (icon != null) 108 else 48) * density).toInt()
        val width = if (icon == null && drawable.intrinsicWidth > 0) drawable.intrinsicWidth else size
        val height = if (icon == null && drawable.intrinsicHeight > 0) drawable.intrinsicHeight else size
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        if (icon == null || shape == "LEGACY") {
            drawable.draw(canvas)
        } else {
            val s = size.toFloat()
            val path = Path()
            when (shape) {
                "CIRCLE" -> path.addCircle(s / 2, s / 2, s / 2, Path.Direction.CW)
                "ROUNDED_SQUARE" -> path.addRoundRect(0f, 0f, s, s, s / 4, s / 4, Path.Direction.CW)
                else -> path.addRect(0f, 0f, s, s, Path.Direction.CW)
            }
            canvas.clipPath(path)
            icon.background?.draw(canvas)
            icon.foreground?.draw(canvas)
        }
        return bitmap
    }
}

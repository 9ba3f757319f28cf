/*
 * Gives tests a local HTTP source of real PNG bytes, plus helpers that wait for Glide to show a
 * picture and report the URL Glide requested. The server start and the proxy settings happen once,
 * when the object is first used.
 */
package im.arena.basiccard

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Serves one small PNG for any path on 127.0.0.1, so that images really load in the tests. Other
 * https hosts the card names go through a proxy on a closed local port: no test leaves the machine.
 */
object ImageServer {
    private val png = ByteArrayOutputStream().also {
        // A 4 by 3 all-black image, just enough to decode into a bitmap.
        ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()
    /**
     * Port 0 lets the system choose a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        // These properties affect only https connections; the server's plain http URLs stay
        // direct.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "9")
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, png.size.toLong())
            // use closes the response body, which ends the exchange.
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
    }

    fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name"

    /** Waits until the view shows a picture that was downloaded. */
    fun awaitPicture(view: ImageView) {
        // Up to 250 rounds of 20 ms, about five seconds, before failing.
        repeat(250) {
            // Idling the main looper runs the callbacks Glide posts to set the drawable.
            shadowOf(Looper.getMainLooper()).idle()
            // A BitmapDrawable means a downloaded image has been decoded.
            if (view.drawable is BitmapDrawable) return
            Thread.sleep(20)
        }
        fail("no picture loaded")
    }

    /** The URL of the image that the view asked for last. */
    fun requestedUrl(view: View): String? = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
        ?.toString()?.substringAfter("[model=")?.substringBefore(", transcodeClass")
}

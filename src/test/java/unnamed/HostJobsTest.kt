/*
 * Runs under Robolectric to test the collector's host-side jobs against shadowed Android classes.
 * These are the host version check, config lookup, read-only file descriptors, media sources over
 * an asset slice, copying an animated image's bytes, the fetcher that turns paths into Uris, and
 * the messaging calls, which fail. Each test builds what it needs; only the version test sets
 * HostRuntime.hostContext.
 */
package unnamed

import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.content.res.AssetFileDescriptor
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class HostJobsTest {
    private val collector = PetClosenessCollector()

    /**
     * A temp file holding the given bytes, deleted when the JVM exits.
     */
    private fun tempFile(bytes: ByteArray) = File.createTempFile("pet", ".bin").apply { writeBytes(bytes); deleteOnExit() }

    @Test
    fun versionCheckReadsTheHostVersion() {
        val app = RuntimeEnvironment.getApplication()
        // Installs the app's own package at versionCode 40 in the shadow package manager, so the
        // check compares against 40.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = app.packageName; versionCode = 40 })
        HostRuntime.hostContext = app
        // Supported when the host version is at least the minimum: 40 passes, 41 fails.
        assertTrue(PetClosenessCollector.isVersionSupported(VersionRequirement(40)))
        assertFalse(PetClosenessCollector.isVersionSupported(VersionRequirement(41)))
        // A context naming a package that isn't installed makes the lookup fail.
        HostRuntime.hostContext = object : ContextWrapper(app) {
            override fun getPackageName() = "missing.host"
        }
        // The check answers false and logs a warning instead of throwing.
        assertFalse(PetClosenessCollector.isVersionSupported(VersionRequirement(1)))
        assertEquals(listOf("Can not get PackageInfo!"), ShadowLog.getLogsForTag("PetClosenessCollector").map { it.msg })
    }

    @Test
    fun configTypeMatchesTheExactKey() {
        assertEquals(ConfigType.HOST, PetClosenessCollector.findConfigType("host"))
        // Lookup needs the exact key, so "Host" is not found and throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { PetClosenessCollector.findConfigType("Host") }
    }

    @Test
    fun opensAReadOnlyDescriptorAndClosesIt() {
        val descriptor = collector.openFileDescriptor(tempFile("closeness".toByteArray())) as ParcelFileDescriptor
        val input = FileInputStream(descriptor.fileDescriptor)
        assertEquals("closeness", String(input.readBytes()))
        // Writing fails, so the descriptor was opened read-only.
        assertThrows(IOException::class.java) { FileOutputStream(descriptor.fileDescriptor).write(1) }
        collector.closeDescriptor(descriptor)
        // Once closeDescriptor has run, reading through the earlier stream fails, so the
        // descriptor itself was closed.
        assertThrows(IOException::class.java) { input.read() }
    }

    @Test
    fun mediaSourcesReadTheAssetSlice() {
        val file = tempFile(ByteArray(100))
        // Offset 10 and length 50 within a 100-byte file.
        val asset = AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 10, 50)
        // The shadows key their fake metadata and tracks by data source. Registering them under
        // this descriptor, 10 and 50 means they answer only if the collector passes the asset's
        // descriptor with its start offset and length.
        val slice = DataSource.toDataSource(asset.fileDescriptor, 10, 50)
        ShadowMediaMetadataRetriever.addMetadata(slice, MediaMetadataRetriever.METADATA_KEY_TITLE, "pet")
        ShadowMediaExtractor.addTrack(slice, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), ByteArray(4))
        val retriever = MediaMetadataRetriever()
        collector.setRetrieverSource(retriever, asset)
        assertEquals("pet", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
        val extractor = MediaExtractor()
        collector.setExtractorSource(extractor, asset)
        assertEquals(1, extractor.trackCount)
    }

    @Test
    fun transformBufferCopiesTheImageBytes() {
        // Position 3 of 4: the copy must still hold all four bytes and leave the position at 3.
        val data = ByteBuffer.wrap(byteArrayOf(1, 2, 3, 4)).position(3) as ByteBuffer
        val image = AnimatedImage(AnimatedImage.State(AnimatedImage.Loader(AnimatedImage.Decoder(data))))
        val result = collector.transformBuffer(object : DataResource {
            override fun get() = image
        }, DecodeOptions())
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), result.get() as ByteArray)
        assertEquals(3, data.position())
    }

    @Test
    fun fetcherLoadsPathsAndUrisThroughTheUriLoader() {
        val loaded = ArrayList<Any>()
        val factory = object : MultiLoaderFactory {
            override fun build(modelClass: Class<*>, dataClass: Class<*>): DataLoader {
                // The fetcher must ask the factory for a loader from Uri to InputStream.
                assertEquals(listOf(Uri::class.java, InputStream::class.java), listOf(modelClass, dataClass))
                return object : DataLoader {
                    override fun load(model: Any) = loaded.add(model)
                }
            }
        }
        val fetcher = collector.createFetcher(factory)
        fetcher.load("/sdcard/pet.gif")
        fetcher.load("content://media/7")
        // A path gains the file scheme; a content Uri passes unchanged.
        assertEquals(listOf(Uri.parse("file:///sdcard/pet.gif"), Uri.parse("content://media/7")), loaded)
    }

    @Test
    fun messagingIsUnavailable() {
        val calls = listOf({ collector.getMessagingClient() }, { collector.sendMessage(HostMessageRequest(), HostMessageOptions()) })
        for (call in calls) {
            // Both messaging calls throw HostMessagingException with code MESSAGING_UNAVAILABLE.
            assertEquals("MESSAGING_UNAVAILABLE", assertThrows(HostMessagingException::class.java) { call() }.code)
        }
    }
}

/*
 * Declares the interfaces for the host-side jobs (opening and closing file descriptors,
 * transforming an image resource, updating a digest, setting media sources, creating state,
 * messaging and building a fetcher) with the plain types they pass. HostRuntime carries the host
 * Context, which must be assigned before anything reads it. AnimatedImage gives the nested path to
 * an image's byte buffer, BufferBytes copies that buffer whole, and DelegatingLoader turns a
 * String model into a Uri before handing it to a Uri loader.
 */
package unnamed

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest

interface DescriptorOpener {
    fun getParcelClass(): Class<*>
    fun openFileDescriptor(file: File): Any
    fun closeDescriptor(handle: Any)
}

interface BufferTranscoder {
    fun transformBuffer(tt: DataResource, ov: DecodeOptions): DataResource
}

interface DigestKeyUpdater {
    fun updateDigest(keyBytes: ByteArray, value: Any, digest: MessageDigest)
}

interface MediaSourceInitializer {
    fun setExtractorSource(extractor: MediaExtractor, o: Any?)
    fun setRetrieverSource(retriever: MediaMetadataRetriever, o: Any?)
}

interface StateFactory {
    fun createEmptyState(): Any
}

interface HostMessagingChannel {
    fun getMessagingClient(): Any
}

interface LoaderFactory {
    fun createFetcher(rn1: MultiLoaderFactory): DataLoader
}

interface HostMessageSender {
    fun sendMessage(request: HostMessageRequest, options: HostMessageOptions): Any
}

class HostConfig {
    companion object {
        const val label = "host"
    }
}

/** What the host app hands in. */
object HostRuntime {
    /**
     * lateinit: a read before the host assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var hostContext: Context
}

object Diagnostics {
    fun report(message: String) {
        // Warning level under the tag PetClosenessCollector, which HostJobsTest reads back through
        // ShadowLog.
        Log.w("PetClosenessCollector", message)
    }
}

class VersionRequirement(val minVersionCode: Int)

enum class ConfigType(val key: String) {
    /**
     * The key is HostConfig.label, "host"; HostJobsTest shows lookup by key is case-sensitive.
     */
    HOST(HostConfig.label)
}

class HostMessagingException(val code: String, message: String, val status: Int, val permanent: Boolean) :
    RuntimeException(message)

class HostMessageRequest

class HostMessageOptions

interface DataResource {
    fun get(): Any
}

class ByteArrayResource(private val bytes: ByteArray) : DataResource {
    override fun get(): Any = bytes
}

class DecodeOptions

/** An animated image as the image loader decodes it: [state].loader.decoder.data holds its bytes. */
class AnimatedImage(val state: State) {
    class State(val loader: Loader)
    class Loader(val decoder: Decoder)
    class Decoder(val data: ByteBuffer)
}

object BufferBytes {
    /** The bytes from 0 to the limit; the given buffer's position stays. */
    fun toBytes(buffer: ByteBuffer): ByteArray {
        // duplicate shares the content but has its own position and limit, so moving the copy
        // leaves the caller's buffer where it was.
        val copy = buffer.duplicate()
        copy.position(0)
        // Reads limit bytes from index 0, whatever the current position: a 4-byte buffer at
        // position 3 still yields all 4 bytes.
        return ByteArray(copy.limit()).also { copy.get(it) }
    }
}

/** Handed in by the image loader. */
interface MultiLoaderFactory {
    fun build(modelClass: Class<*>, dataClass: Class<*>): DataLoader
}

interface DataLoader {
    fun load(model: Any): Any?
}

/** Loads a String model, a path or a Uri, through a Uri loader. */
class DelegatingLoader(private val uriLoader: DataLoader, kind: Int) : DataLoader {
    override fun load(model: Any): Any? {
        // A model that is not a String throws ClassCastException.
        val text = model as String
        val parsed = Uri.parse(text)
        return uriLoader.load(if (text.startsWith("/") || parsed.scheme == null) Uri.fromFile(File(text)) else parsed)
    }
}

class StateHolder

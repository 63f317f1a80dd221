/*
 * Reports transfer progress for Retrofit calls that take a ProgressListener. While Retrofit builds
 * the request, the converter stores the listener in a shared map under a fresh numeric key and
 * sends the key as the header value. When OkHttp runs the request, the interceptor takes the
 * listener back out by that key and wraps a body. The same instance has to be both the converter
 * factory and the interceptor, since the map is per instance.
 */
package com.jalnevik.coincola.model.network.retrofit.progress

import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.ForwardingSink
import okio.ForwardingSource
import okio.buffer
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Honours the client-meta header X-DProgress. As Retrofit's string converter it puts a key for a
 * ProgressListener argument into the header; as an interceptor it removes the header and reports
 * to that listener the request body as it is written (uploads) or, when there is none, the
 * response body as it is read (downloads).
 */
class ProgressInterceptor : Converter.Factory(), Interceptor {

    /**
     * Holds listeners waiting for their request, by key. Each is removed when intercepted, so a
     * key serves once. The map is concurrent because conversion and interception can run on
     * different threads.
     */
    private val listeners = ConcurrentHashMap<String, ProgressListener>()
    /**
     * Yields keys 1, 2, 3 and onward for successive listeners.
     */
    private val keys = AtomicLong()

    /**
     * Returning null for other types leaves them to Retrofit's other converters.
     */
    override fun stringConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<*, String>? =
        if (type == ProgressListener::class.java) {
            Converter<ProgressListener, String> { listener ->
                keys.incrementAndGet().toString().also { listeners[it] = listener }
            }
        } else null

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A request without the header, or whose key has no listener, passes through unchanged.
        val listener = request.header(HEADER)?.let { listeners.remove(it) } ?: return chain.proceed(request)
        val builder = request.newBuilder().removeHeader(HEADER)
        val body = request.body
        if (body != null) {
            // For uploads, the body is swapped for a counting wrapper under the same method, and
            // the response is left unwrapped.
            return chain.proceed(builder.method(request.method, ProgressRequestBody(body, listener)).build())
        }
        val response = chain.proceed(builder.build())
        // Only bodiless requests, such as a GET, get here. Their response body is wrapped so the
        // caller's reads are counted.
        return response.newBuilder().body(ProgressResponseBody(response.body!!, listener)).build()
    }

    private class ProgressRequestBody(
        private val delegate: RequestBody,
        private val listener: ProgressListener
    ) : RequestBody() {
        override fun contentType(): MediaType? = delegate.contentType()

        override fun contentLength(): Long = delegate.contentLength()

        /**
         * The delegate writes into a buffer over the counting sink, so progress arrives per
         * flushed chunk rather than per delegate write.
         */
        override fun writeTo(sink: BufferedSink) {
            val counting = object : ForwardingSink(sink) {
                var written = 0L

                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    written += byteCount
                    // For example, a 10000-byte body passing as chunks of 8192 and 1808 bytes
                    // reports (8192, 10000) and then (10000, 10000).
                    listener.onProgress(written, contentLength())
                }
            }.buffer()
            delegate.writeTo(counting)
            // Pushes the last partial chunk through the counting sink; otherwise the final bytes
            // and the final report stay buffered.
            counting.flush()
        }
    }

    private class ProgressResponseBody(
        private val delegate: ResponseBody,
        private val listener: ProgressListener
    ) : ResponseBody() {
        /**
         * Built once per body, so every read through source() adds to one running count.
         */
        private val source = object : ForwardingSource(delegate.source()) {
            var read = 0L

            override fun read(sink: Buffer, byteCount: Long): Long = super.read(sink, byteCount).also {
                // A read of -1 marks the end of the stream and is not counted.
                if (it != -1L) {
                    read += it
                    listener.onProgress(read, contentLength())
                }
            }
        }.buffer()

        override fun contentType(): MediaType? = delegate.contentType()

        override fun contentLength(): Long = delegate.contentLength()

        override fun source(): BufferedSource = source
    }

    private companion object {
        const val HEADER = "X-DProgress"
    }
}

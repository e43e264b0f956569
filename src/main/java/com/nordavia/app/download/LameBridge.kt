package com.nordavia.app.download

/**
 * JNI surface for the bundled LAME encoder in the native library "vpmp3".
 * A handle is an opaque `long` owned by the native side; call [close] to release it.
 */
object LameBridge {
    /**
     * Loads on first use of any member; a missing library makes that first call throw.
     */
    init { System.loadLibrary("vpmp3") }

    /** @return opaque encoder handle. */
    @JvmStatic external fun open(sampleRate: Int, channels: Int, kbps: Int): Long

    /** Encodes [frames] frames of [pcm] into [out]. */
    @JvmStatic external fun encode(handle: Long, pcm: ShortArray, frames: Int, out: ByteArray): Int

    /** Writes the encoder's remaining output into [out]. */
    @JvmStatic external fun flush(handle: Long, out: ByteArray): Int

    /**
     * The handle is released here and must not be passed again.
     */
    @JvmStatic external fun close(handle: Long)
}

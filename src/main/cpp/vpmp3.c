/*
 * vpmp3: the JNI side of com.nordavia.app.download.LameBridge, over the LAME encoder
 * (libmp3lame). A handle is the lame_global_flags pointer; 0 means the encoder could not start.
 */
#include <jni.h>
#include <stdint.h>
#include <lame/lame.h>

JNIEXPORT jlong JNICALL
Java_com_nordavia_app_download_LameBridge_open(JNIEnv *env, jclass cls, jint rate, jint channels, jint kbps) {
    lame_global_flags *gf = lame_init();
    if (!gf) return 0;
    lame_set_in_samplerate(gf, rate);
    lame_set_out_samplerate(gf, rate);
    lame_set_num_channels(gf, channels);
    lame_set_mode(gf, channels == 1 ? MONO : JOINT_STEREO);
    lame_set_brate(gf, kbps);
    if (lame_init_params(gf) < 0) {
        lame_close(gf);
        return 0;
    }
    return (jlong) (intptr_t) gf;
}

/* frames is per channel; pcm holds them interleaved. Returns the MP3 bytes written, or < 0. */
JNIEXPORT jint JNICALL
Java_com_nordavia_app_download_LameBridge_encode(JNIEnv *env, jclass cls, jlong handle, jshortArray pcm,
                                                 jint frames, jbyteArray out) {
    lame_global_flags *gf = (lame_global_flags *) (intptr_t) handle;
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *mp3 = (*env)->GetByteArrayElements(env, out, NULL);
    jsize room = (*env)->GetArrayLength(env, out);
    int n = lame_get_num_channels(gf) == 1
        ? lame_encode_buffer(gf, in, in, frames, (unsigned char *) mp3, room)
        : lame_encode_buffer_interleaved(gf, in, frames, (unsigned char *) mp3, room);
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, mp3, 0);
    return n;
}

JNIEXPORT jint JNICALL
Java_com_nordavia_app_download_LameBridge_flush(JNIEnv *env, jclass cls, jlong handle, jbyteArray out) {
    lame_global_flags *gf = (lame_global_flags *) (intptr_t) handle;
    jbyte *mp3 = (*env)->GetByteArrayElements(env, out, NULL);
    int n = lame_encode_flush(gf, (unsigned char *) mp3, (*env)->GetArrayLength(env, out));
    (*env)->ReleaseByteArrayElements(env, out, mp3, 0);
    return n;
}

JNIEXPORT void JNICALL
Java_com_nordavia_app_download_LameBridge_close(JNIEnv *env, jclass cls, jlong handle) {
    lame_close((lame_global_flags *) (intptr_t) handle);
}

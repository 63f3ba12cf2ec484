/*
 * Stand-in for the native library xm_codec of com.jalvivia.codec.XmCodec (FFmpeg inside):
 * decodes H.264/H.265 with the system's libavcodec and returns each picture as I420.
 * Drawing on the Surface is a renderer's work and is not done; only the methods that the
 * app calls are here.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>

typedef struct {
    AVCodecContext *ctx;
    AVPacket *packet;
    AVFrame *frame;
    int width, height, info_changed;
} Decoder;

/* The app decodes on its own threads and may release a decoder while a pass is running, or call
 * it once more after the release: every call runs under one lock, on a decoder still alive. */
#define MAX_DECODERS 64
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Decoder *live[MAX_DECODERS];

static Decoder *acquire(jlong id) {
    Decoder *d = (Decoder *) (intptr_t) id;
    pthread_mutex_lock(&lock);
    for (int i = 0; d && i < MAX_DECODERS; i++) {
        if (live[i] == d) return d;
    }
    pthread_mutex_unlock(&lock);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_jalvivia_codec_XmCodec_initDecode(JNIEnv *env, jobject self, jboolean hevc,
        jobject yuv_callback, jobject surface, jboolean no_vsync) {
    const AVCodec *codec = avcodec_find_decoder(hevc ? AV_CODEC_ID_HEVC : AV_CODEC_ID_H264);
    if (!codec) return 0;
    Decoder *d = calloc(1, sizeof(Decoder));
    d->ctx = avcodec_alloc_context3(codec);
    d->ctx->thread_count = 1;
    d->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
    if (avcodec_open2(d->ctx, codec, NULL) < 0) {
        avcodec_free_context(&d->ctx);
        free(d);
        return 0;
    }
    d->packet = av_packet_alloc();
    d->frame = av_frame_alloc();
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_DECODERS; i++) {
        if (!live[i]) {
            live[i] = d;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return (jlong) (intptr_t) d;
}

JNIEXPORT jbyteArray JNICALL Java_com_jalvivia_codec_XmCodec_decodeH26x(JNIEnv *env, jobject self, jlong id,
        jbyteArray data, jint length) {
    if (!data) return NULL;
    Decoder *d = acquire(id);
    if (!d) return NULL;
    jbyteArray out = NULL;
    uint8_t *buffer = av_malloc(length + AV_INPUT_BUFFER_PADDING_SIZE);
    memset(buffer + length, 0, AV_INPUT_BUFFER_PADDING_SIZE);
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) buffer);
    av_packet_from_data(d->packet, buffer, length);
    int sent = avcodec_send_packet(d->ctx, d->packet);
    av_packet_unref(d->packet);
    if (sent < 0 || avcodec_receive_frame(d->ctx, d->frame) < 0) goto done;
    AVFrame *f = d->frame;
    if (f->width != d->width || f->height != d->height) {
        d->width = f->width;
        d->height = f->height;
        d->info_changed = 1;
    }
    int cw = f->width / 2, ch = f->height / 2;
    out = (*env)->NewByteArray(env, f->width * f->height + 2 * cw * ch);
    jsize pos = 0;
    for (int plane = 0; plane < 3; plane++) {
        int w = plane ? cw : f->width, h = plane ? ch : f->height;
        for (int y = 0; y < h; y++, pos += w) {
            (*env)->SetByteArrayRegion(env, out, pos, w, (jbyte *) (f->data[plane] + y * f->linesize[plane]));
        }
    }
    av_frame_unref(f);
done:
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT jint JNICALL Java_com_jalvivia_codec_XmCodec_getVideoInfo(JNIEnv *env, jobject self, jlong id, jobject info) {
    Decoder *d = acquire(id);
    if (!d) return 0;
    if (!info || !d->info_changed) {
        pthread_mutex_unlock(&lock);
        return 0;
    }
    jclass cls = (*env)->GetObjectClass(env, info);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "width", "I"), d->width);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "height", "I"), d->height);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "ret", "I"), 1);
    d->info_changed = 0;
    pthread_mutex_unlock(&lock);
    return 1;
}

JNIEXPORT void JNICALL Java_com_jalvivia_codec_XmCodec_release(JNIEnv *env, jobject self, jlong id) {
    Decoder *d = acquire(id);
    if (!d) return;
    for (int i = 0; i < MAX_DECODERS; i++) {
        if (live[i] == d) live[i] = NULL;
    }
    avcodec_free_context(&d->ctx);
    av_packet_free(&d->packet);
    av_frame_free(&d->frame);
    free(d);
    pthread_mutex_unlock(&lock);
}

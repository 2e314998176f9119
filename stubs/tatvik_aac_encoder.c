/*
 * Stand-in for the native Tatvik AAC encoder library (libTatvikAACEncoder), which can't be had
 * here. It implements the JNI natives of TatvikAACEncoder and hands the encoding to the VisualOn
 * AAC encoder, Debian's libvo-aacenc. VisualOn writes raw AAC or ADTS frames, not ADIF, from
 * 16-bit PCM.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <vo-aacenc/voAAC.h>
#include <vo-aacenc/cmnMemory.h>

#define FN(name) Java_com_obmevan_media_encoding_third_1party_tatvik_tatvik_aac_encoder_TatvikAACEncoder_##name

/* TatvikAACEncoder.FORMAT_RAW, FORMAT_ADTS and Endianness.BIG.ordinal(). */
#define FORMAT_RAW 0
#define FORMAT_ADTS 2
#define ENDIANNESS_BIG 1
#define SAMPLES_PER_FRAME 1024
/* The largest AAC frame VisualOn writes, 6144 bits a channel for up to 2 channels, and its ADTS header. */
#define MAX_FRAME_BYTES (6144 / 8 * 2 + 7)

/* VisualOn's Init wants a memory operator; libvo-aacenc exports the plain one. */
static VO_MEM_OPERATOR memOperator = { cmnMemAlloc, cmnMemFree, cmnMemSet, cmnMemCopy, cmnMemCheck };
static VO_CODEC_INIT_USERDATA userData = { VO_IMF_USERMEMOPERATOR, &memOperator };

typedef struct {
    VO_AUDIO_CODECAPI api;
    VO_HANDLE codec;
} Encoder;

static jint getInt(JNIEnv *env, jobject self, const char *name) {
    return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "I"));
}

static jfieldID handleField(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "_mHandle", "J");
}

static Encoder *getEncoder(JNIEnv *env, jobject self) {
    return (Encoder *) (intptr_t) (*env)->GetLongField(env, self, handleField(env, self));
}

JNIEXPORT jint JNICALL FN(getBufferSize)(JNIEnv *env, jobject self) {
    return SAMPLES_PER_FRAME * getInt(env, self, "_mNumChannel") * getInt(env, self, "_mBytesPerSample")
            * getInt(env, self, "_mMultipleOfFrames");
}

JNIEXPORT jint JNICALL FN(TatvikAACEncoderClose)(JNIEnv *env, jobject self) {
    Encoder *enc = getEncoder(env, self);
    if (enc == NULL) {
        return -1;
    }
    enc->api.Uninit(enc->codec);
    free(enc);
    (*env)->SetLongField(env, self, handleField(env, self), 0);
    return 0;
}

JNIEXPORT jint JNICALL FN(TatvikAACEncoderInit)(JNIEnv *env, jobject self) {
    FN(TatvikAACEncoderClose)(env, self);
    int format = getInt(env, self, "_mOutputFormat");
    if (getInt(env, self, "_mBytesPerSample") != 2 || (format != FORMAT_RAW && format != FORMAT_ADTS)) {
        return -1;
    }

    AACENC_PARAM param;
    param.sampleRate = getInt(env, self, "_mSampleFreq");
    param.bitRate = getInt(env, self, "_mBitrate");
    param.nChannels = (short) getInt(env, self, "_mNumChannel");
    param.adtsUsed = format == FORMAT_ADTS;

    Encoder *enc = calloc(1, sizeof(Encoder));
    voGetAACEncAPI(&enc->api);
    if (enc->api.Init(&enc->codec, VO_AUDIO_CodingAAC, &userData) != VO_ERR_NONE) {
        free(enc);
        return -1;
    }
    if (enc->api.SetParam(enc->codec, VO_PID_AAC_ENCPARAM, &param) != VO_ERR_NONE) {
        enc->api.Uninit(enc->codec);
        free(enc);
        return -1;
    }
    (*env)->SetLongField(env, self, handleField(env, self), (jlong) (intptr_t) enc);
    return 0;
}

/* Encodes the PCM in, writing each frame it completes to out; returns the bytes written or -1. */
JNIEXPORT jint JNICALL FN(TativkAACEncoderEncode)(JNIEnv *env, jobject self, jbyteArray in, jint inSize,
        jbyteArray out, jint outSize) {
    Encoder *enc = getEncoder(env, self);
    if (enc == NULL) {
        return -1;
    }

    unsigned char *pcm = malloc(inSize);
    (*env)->GetByteArrayRegion(env, in, 0, inSize, (jbyte *) pcm);
    /* VisualOn reads the samples in the machine's order, which is little-endian here. */
    if (getInt(env, self, "_mEndianness") == ENDIANNESS_BIG) {
        for (int i = 0; i + 1 < inSize; i += 2) {
            unsigned char tmp = pcm[i];
            pcm[i] = pcm[i + 1];
            pcm[i + 1] = tmp;
        }
    }

    VO_CODECBUFFER input = { pcm, (VO_U32) inSize, 0 };
    enc->api.SetInputData(enc->codec, &input);

    unsigned char frame[MAX_FRAME_BYTES];
    jint written = 0;
    for (;;) {
        VO_CODECBUFFER output = { frame, sizeof(frame), 0 };
        VO_AUDIO_OUTPUTINFO info;
        VO_U32 rc = enc->api.GetOutputData(enc->codec, &output, &info);
        if (rc == VO_ERR_INPUT_BUFFER_SMALL) {
            break;
        }
        if (rc != VO_ERR_NONE || written + (jint) output.Length > outSize) {
            written = -1;
            break;
        }
        (*env)->SetByteArrayRegion(env, out, written, (jsize) output.Length, (jbyte *) frame);
        written += (jint) output.Length;
    }
    free(pcm);
    return written;
}

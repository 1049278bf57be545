/*
 * Stand-in for the transcoder's native codec library (TranscoderSessionNative), which is not to be had.
 * It decodes and encodes nothing: an instance can be made and freed, its licence challenge is answered
 * with a refusal every time, and every codec call is refused. The video decoder reports that it needs
 * more input, so the decoding loop of TranscoderWorkerVideoDecoder ends.
 * Built by the README's build with the machine's gcc into target/native/.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define REFUSED ((jlong)-1)
#define DECODERESULT_FRAMEDONE ((jlong)1)

static void setLongRef(JNIEnv *env, jobject ref, jlong value)
{
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, ref), "value", "J");
	(*env)->SetLongField(env, ref, field, value);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_nativeInitialize(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_createInstance(JNIEnv *env, jobject self)
{
	return (jlong)(intptr_t)calloc(1, sizeof(jlong));
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_destroyInstance(JNIEnv *env, jobject self, jlong instanceId)
{
	free((void *)(intptr_t)instanceId);
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_getLicenseChallenge(JNIEnv *env, jobject self, jlong instanceId, jobject eLicenseType)
{
	setLongRef(env, eLicenseType, ((jlong)rand() << 32) | rand());
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_setLicenseResponse(JNIEnv *env, jobject self, jlong instanceId, jlong length)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderCreate__JJJJ(JNIEnv *env, jobject self, jlong instanceId, jlong width, jlong height, jlong gpuDeviceId)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderCreate__JJJ(JNIEnv *env, jobject self, jlong instanceId, jlong defaultVideoDecoderType, jlong frameBufferCount)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderBuffersCreate(JNIEnv *env, jobject self, jlong instanceId, jlong videoDecoderId)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderSetGPUID(JNIEnv *env, jobject self, jlong instanceId, jlong gpuDeviceId)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderSetParameterValues(JNIEnv *env, jobject self, jlong instanceId, jobjectArray parameters)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderGetParameterValues(JNIEnv *env, jobject self, jlong instanceId, jobjectArray parameters)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderInitialize(JNIEnv *env, jobject self, jlong instanceId)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderDecodeCodecConfig(JNIEnv *env, jobject self, jlong instanceId, jbyteArray codecConfig, jlong index, jlong size)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderAddFrame(JNIEnv *env, jobject self, jlong instanceId, jbyteArray frameData, jlong index, jlong size, jlong timecode, jlong frameType)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderDecode(JNIEnv *env, jobject self, jlong instanceId, jlong videoDecoderId, jobject decodeResult)
{
	setLongRef(env, decodeResult, DECODERESULT_FRAMEDONE);
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderTransferFrame(JNIEnv *env, jobject self, jlong instanceId, jlong videoDecoderId, jlong frameBufferId)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetsCreate(JNIEnv *env, jobject self, jlong instanceId, jlong videoEncoderId)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferAdd__JJJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2(JNIEnv *env, jobject self, jlong instanceId, jlong videoEncoderId, jlong width, jlong height, jlong inputColorBitsPerPixel, jobject frameBufferSizeRef)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferAdd__JJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2(JNIEnv *env, jobject self, jlong instanceId, jlong videoEncoderId, jlong inputColorFormat, jlong inputColorBitsPerPixel, jobject frameBufferSizeRef)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferGetVideoFrame(JNIEnv *env, jobject self, jlong instanceId, jlong videoEncoderId, jlong frameBufferId, jobject videoFrame)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetOverlayVideoFrame(JNIEnv *env, jobject self, jlong instanceId, jlong videoEncoderId, jlong kbSetID, jobject overlayVideoOut)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetCrop(JNIEnv *env, jobject self, jlong instanceId, jlong videoEncoderId, jlongArray cropArray)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetSourceRect(JNIEnv *env, jobject self, jlong instanceId, jlong videoEncoderId, jlongArray sourceRectArray)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderAdd(JNIEnv *env, jobject self, jlong instanceId, jlong videoEncoderId, jlong codecId, jobject frameSize)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetDefaults(JNIEnv *env, jobject self, jlong instanceId, jlong videoEncoderId, jlong width, jlong height)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetBitrate(JNIEnv *env, jobject self, jlong instanceId, jlong locallId, jlong bitrateKbps)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetFrameSize(JNIEnv *env, jobject self, jlong instanceId, jlong videoEncoderLocalId, jlong width, jlong height)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetKeyFrameFollow(JNIEnv *env, jobject self, jlong instanceId, jlong videoEncoderLocalId, jlong keyFrameMs)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetFrameRate(JNIEnv *env, jobject self, jlong instanceId, jlong videoEncoderLocalId, jdouble frameRate)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetGPUID(JNIEnv *env, jobject self, jlong instanceId, jlong videoEncoderLocalId, jlong gpuDeviceId)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderGetParameterValues(JNIEnv *env, jobject self, jlong instanceId, jlong videoEncoderLocalId, jobjectArray parameters)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetParameterValues(JNIEnv *env, jobject self, jlong instanceId, jlong videoEncoderLocalId, jobjectArray parameters)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderInitialize(JNIEnv *env, jobject self, jlong instanceId, jlong videoEncoderId)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderAddFrame(JNIEnv *env, jobject self, jlong instanceId, jlong videoEncoderId, jlong frameBufferId, jlong timeCode, jlong forceKeyFrame)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderGetEncodedFrames(JNIEnv *env, jobject self, jlong instanceId, jlong videoEncoderId, jobject packetList)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderCreate__JJJJ(JNIEnv *env, jobject self, jlong instanceId, jlong defaultAudioDecoderType, jlong decoderChannels, jlong decoderSampleRate)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderCreate__JJJ(JNIEnv *env, jobject self, jlong instanceId, jlong numChannels, jlong sampleRate)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderInitialize(JNIEnv *env, jobject self, jlong instanceId)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderDecodeCodecConfig(JNIEnv *env, jobject self, jlong instanceId, jbyteArray codecConfig, jlong index, jlong size)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderIsFirstFrameDecoded(JNIEnv *env, jobject self, jlong instanceId)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderDecodeFirstFrame(JNIEnv *env, jobject self, jlong instanceId, jbyteArray frameData, jlong index, jlong size)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderDecodeFrame(JNIEnv *env, jobject self, jlong instanceId, jbyteArray frameData, jlong index, jlong size, jlong timecode, jlong forceDecode)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderGetSampleRate(JNIEnv *env, jobject self, jlong instanceId, jobject sampleRate)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderGetChannels(JNIEnv *env, jobject self, jlong instanceId, jobject channels)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderBuffersCreate(JNIEnv *env, jobject self, jlong instanceId, jlong frameBuffersId)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderBuffersAllocate(JNIEnv *env, jobject self, jlong instanceId, jlong frameBuffersId, jlong outputIndex, jlong size)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderAdd(JNIEnv *env, jobject self, jlong instanceId, jlong outputAudioCodecId, jlong decoderLayer, jobject frameSize)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetSampleRate(JNIEnv *env, jobject self, jlong instanceId, jlong outputAudioCodecId, jlong sampleRate)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetChannels(JNIEnv *env, jobject self, jlong instanceId, jlong outputAudioCodecId, jlong decoderChannels)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetQuality(JNIEnv *env, jobject self, jlong instanceId, jlong outputAudioCodecId, jdouble quality)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetBitrate(JNIEnv *env, jobject self, jlong instanceId, jlong outputAudioCodecId, jlong bitrate)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderInitialize(JNIEnv *env, jobject self, jlong instanceId, jlong outputAudioCodecId)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderGetHeaders(JNIEnv *env, jobject self, jlong instanceId, jlong outputAudioCodecId, jobject packetList)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderAddSampleBuffer(JNIEnv *env, jobject self, jlong instanceId, jlong outputAudioCodecId, jlong sampleIndex, jobject packetList)
{
	return REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_getLogStatements(JNIEnv *env, jobject self, jlong instanceId, jobject logStatementList)
{
	return 0;
}

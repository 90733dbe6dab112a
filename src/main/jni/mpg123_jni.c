/*
 * JNI glue for com.melrerio.reader.mpg123.MPG123Decoder over the system libmpg123.
 *
 * One feed-mode handle per process, output forced to signed 16-bit mono/stereo.
 * decode() returns the number of PCM bytes written (0 = more input needed),
 * MPG123_NEW_FORMAT (-11) when the output format changes, or a negative error.
 * A call without input only decodes what the handle holds: the caller makes it
 * both while the file is still downloading and to drain the end of a stream.
 * A new handle is opened for input that begins a file (an ID3v2 tag or a
 * Xing/Info frame) and after an error, so the next stream starts clean.
 */
#include <jni.h>
#include <stddef.h>
#include <string.h>
#include <mpg123.h>

#define DEFAULT_RATE 44100L
#define DEFAULT_CHANNELS 2
#define DEFAULT_ENCODING MPG123_ENC_SIGNED_16

static mpg123_handle *mh;
/* Last format reported with MPG123_NEW_FORMAT; read by the getters so they never
 * touch the handle (which may be decoding on another thread). */
static volatile long cur_rate = DEFAULT_RATE;
static volatile int cur_channels = DEFAULT_CHANNELS;
static volatile int cur_encoding = DEFAULT_ENCODING;
/* A format change arrived together with PCM of the old format: report it next call. */
static int pending_new_format;

/* (Re)create the handle for a new stream. A fresh handle (rather than only
 * mpg123_open_feed again) makes every stream start with MPG123_NEW_FORMAT, even
 * when its format equals the previous one. */
static int open_stream(void)
{
	const long *rates;
	size_t nrates, i;
	int err = MPG123_OK;

	if (mh != NULL)
		mpg123_delete(mh);
	pending_new_format = 0;
	cur_rate = DEFAULT_RATE;
	cur_channels = DEFAULT_CHANNELS;
	cur_encoding = DEFAULT_ENCODING;
	if ((mh = mpg123_new(NULL, &err)) == NULL)
		return MPG123_ERR;
	mpg123_param(mh, MPG123_ADD_FLAGS, MPG123_QUIET, 0);
	err = mpg123_format_none(mh);
	mpg123_rates(&rates, &nrates);
	for (i = 0; err == MPG123_OK && i < nrates; i++)
		err = mpg123_format(mh, rates[i], MPG123_MONO | MPG123_STEREO,
				MPG123_ENC_SIGNED_16);
	if (err == MPG123_OK)
		err = mpg123_open_feed(mh);
	if (err != MPG123_OK) {
		mpg123_delete(mh);
		mh = NULL;
		return MPG123_ERR;
	}
	return MPG123_OK;
}

/* Whether data begins an MP3 file: an ID3v2 tag, or a first frame holding a
 * Xing/Info tag after its side information. */
static int begins_file(const unsigned char *data, jint size)
{
	int mpeg1, mono, at;

	if (size >= 3 && memcmp(data, "ID3", 3) == 0)
		return 1;
	if (size < 4 || data[0] != 0xff || (data[1] & 0xe0) != 0xe0)
		return 0;
	mpeg1 = (data[1] & 0x18) == 0x18;
	mono = (data[3] & 0xc0) == 0xc0;
	at = 4 + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17)) + ((data[1] & 1) ? 0 : 2);
	return size >= at + 4 && (memcmp(data + at, "Xing", 4) == 0
			|| memcmp(data + at, "Info", 4) == 0);
}

static void remember_format(void)
{
	long rate;
	int channels, encoding;
	if (mpg123_getformat(mh, &rate, &channels, &encoding) == MPG123_OK) {
		cur_rate = rate;
		cur_channels = channels;
		cur_encoding = encoding;
	}
}

JNIEXPORT jint JNICALL
Java_com_melrerio_reader_mpg123_MPG123Decoder_init(JNIEnv *env, jobject thiz)
{
	if (mpg123_init() != MPG123_OK)
		return MPG123_ERR;
	return open_stream();
}

JNIEXPORT jint JNICALL
Java_com_melrerio_reader_mpg123_MPG123Decoder_decode(JNIEnv *env, jobject thiz,
		jbyteArray encodedData, jint size, jobject outBuffer)
{
	unsigned char *out;
	jlong cap;
	size_t done = 0;
	int ret;

	if (outBuffer == NULL || (mh == NULL && open_stream() != MPG123_OK))
		return MPG123_ERR;
	out = (*env)->GetDirectBufferAddress(env, outBuffer);
	cap = (*env)->GetDirectBufferCapacity(env, outBuffer);
	if (out == NULL || cap <= 0)
		return MPG123_ERR;
	if (cap > 0x7fffffff)
		cap = 0x7fffffff;

	if (encodedData == NULL || size < 0)
		size = 0;
	if (size > 0) {
		jsize len = (*env)->GetArrayLength(env, encodedData);
		jbyte *in;
		if (size > len)
			size = len;
		in = (*env)->GetByteArrayElements(env, encodedData, NULL);
		if (in == NULL)
			return MPG123_ERR; /* OutOfMemoryError pending */
		if (begins_file((const unsigned char *)in, size) && open_stream() != MPG123_OK) {
			(*env)->ReleaseByteArrayElements(env, encodedData, in, JNI_ABORT);
			return MPG123_ERR;
		}
		ret = mpg123_feed(mh, (const unsigned char *)in, (size_t)size);
		(*env)->ReleaseByteArrayElements(env, encodedData, in, JNI_ABORT);
		if (ret != MPG123_OK) {
			open_stream();
			return MPG123_ERR;
		}
	}
	if (pending_new_format) {
		pending_new_format = 0;
		return MPG123_NEW_FORMAT;
	}

	ret = mpg123_decode(mh, NULL, 0, out, (size_t)cap, &done);
	if (ret == MPG123_NEW_FORMAT) {
		remember_format();
		if (done == 0)
			return MPG123_NEW_FORMAT;
		pending_new_format = 1; /* hand out the old-format PCM first */
	} else if (ret != MPG123_OK && ret != MPG123_NEED_MORE && ret != MPG123_DONE) {
		open_stream();
		return ret < 0 ? ret : MPG123_ERR;
	}
	return (jint)done;
}

JNIEXPORT jlong JNICALL
Java_com_melrerio_reader_mpg123_MPG123Decoder_getRate(JNIEnv *env, jobject thiz)
{
	return cur_rate;
}

JNIEXPORT jint JNICALL
Java_com_melrerio_reader_mpg123_MPG123Decoder_getEncoding(JNIEnv *env, jobject thiz)
{
	return cur_encoding;
}

JNIEXPORT jint JNICALL
Java_com_melrerio_reader_mpg123_MPG123Decoder_getChannels(JNIEnv *env, jobject thiz)
{
	return cur_channels;
}

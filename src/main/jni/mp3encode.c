/* JNIMp3Encode.compressToMp3(wav, mp3): encodes a 16-bit PCM WAV file to MP3 with LAME,
 * at the sample rate and channel count that the WAV's 44-byte header gives. */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <lame/lame.h>

#define FRAMES 4096

static void encode(const char *wavPath, const char *mp3Path) {
	FILE *wav = fopen(wavPath, "rb");
	if (wav == NULL) return;
	unsigned char header[44];
	if (fread(header, 1, 44, wav) != 44 || memcmp(header, "RIFF", 4) != 0
			|| memcmp(header + 8, "WAVE", 4) != 0) {
		fclose(wav);
		return;
	}
	int channels = header[22] | header[23] << 8;
	int rate = header[24] | header[25] << 8 | header[26] << 16 | header[27] << 24;
	if (channels < 1 || channels > 2) {
		fclose(wav);
		return;
	}
	FILE *mp3 = fopen(mp3Path, "wb");
	if (mp3 == NULL) {
		fclose(wav);
		return;
	}
	lame_t lame = lame_init();
	lame_set_num_channels(lame, channels);
	lame_set_in_samplerate(lame, rate);
	lame_set_out_samplerate(lame, rate);
	if (channels == 1) lame_set_mode(lame, MONO);
	lame_init_params(lame);

	short pcm[FRAMES * 2];
	unsigned char out[FRAMES * 5 / 4 + 7200];
	size_t frames;
	while ((frames = fread(pcm, 2 * channels, FRAMES, wav)) > 0) {
		int n = channels == 1
				? lame_encode_buffer(lame, pcm, NULL, frames, out, sizeof out)
				: lame_encode_buffer_interleaved(lame, pcm, frames, out, sizeof out);
		if (n > 0) fwrite(out, 1, n, mp3);
	}
	int n = lame_encode_flush(lame, out, sizeof out);
	if (n > 0) fwrite(out, 1, n, mp3);
	lame_close(lame);
	fclose(mp3);
	fclose(wav);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_javascript_JNIMp3Encode_compressToMp3(
		JNIEnv *env, jobject thiz, jstring wav, jstring mp3) {
	const char *wavPath = (*env)->GetStringUTFChars(env, wav, NULL);
	const char *mp3Path = (*env)->GetStringUTFChars(env, mp3, NULL);
	encode(wavPath, mp3Path);
	(*env)->ReleaseStringUTFChars(env, wav, wavPath);
	(*env)->ReleaseStringUTFChars(env, mp3, mp3Path);
}

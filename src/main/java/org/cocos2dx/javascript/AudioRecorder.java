/*
 * Records 16-bit stereo PCM at 8000 Hz from the microphone and turns it into three files named
 * from one base path: raw samples, a WAV copy with a 44-byte header, and an MP3 from the native
 * encoder. setmPath must be called before start. start checks the storage and the folder, then a
 * worker thread writes raw data until stop clears the flag, and after that converts raw to WAV and
 * WAV to MP3. stop releases the AudioRecord and sets it to null, so each instance records only
 * once.
 */
package org.cocos2dx.javascript;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder {
	/**
	 * These static settings must match the hard-coded header values in copyWaveFile and
	 * WriteWaveFileHeader, which are 2 channels and 16 bits.
	 */
	private static int sampleRateInHz = 8000;
	private static int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	
	private AudioRecord record;
	private int audioSource = MediaRecorder.AudioSource.MIC;
	
	private int bufferSizeInBytes = 0;
	/**
	 * volatile so that the worker loop sees stop() clearing it from another thread.
	 */
	private volatile boolean isRecord = false;

	protected String mPath;
	protected String rPath;
	protected String cPath;
	

	public String getcPath() {
		return cPath;
	}
	public String getmPath() {
		return mPath;
	}
	public String getrPath() {
		return rPath;
	}
	/**
	 * Takes the base path without an extension; e.g. base "rec" gives rec.raw, rec.wav and rec.mp3
	 * in the same folder.
	 */
	public void setmPath(String path) {
		this.rPath = path+".raw";
		this.mPath = path+".wav";
		this.cPath = path+".mp3";
	}
	
	public AudioRecorder () {
		if (record == null) {
			// The buffer size is the platform minimum for these settings, and the same size is
			// used for every read and every copy chunk.
			bufferSizeInBytes = AudioRecord.getMinBufferSize(
					sampleRateInHz, channelConfig,
					audioFormat);
			record = new AudioRecord(audioSource, sampleRateInHz, channelConfig,
					audioFormat, bufferSizeInBytes);
		}
	}
	
	public void start() throws IOException {
		// 检查SD卡是否挂载
		String state = android.os.Environment.getExternalStorageState();
		if (!state.equals(android.os.Environment.MEDIA_MOUNTED)) {
			Log.e("MediaRecorder", "SD Card is not mounted,It is");
			throw new IOException("SD Card is not mounted,It is  " + state + ".");
		}

		// 检查文件目录是否存在
		File directory = new File(mPath).getParentFile();
		if (!directory.exists() && !directory.mkdirs()) {
			Log.e("MediaRecorder", "Path to file could not be created");
			throw new IOException("Path to file could not be created");
		}
		
		// Recording starts before the flag is set and the thread launched. After stop() the record
		// field is null, so a second start fails here.
		record.startRecording(); // 启动录音
		
		isRecord = true; // 设是录音标识为 "真"
		new Thread(new AudioRecordThread()).start(); // 启动一个写数据线程
	}
	
	class AudioRecordThread implements Runnable {
		@Override
		public void run() {
			writeData(); // 写入数据到文件
			// These run only after writeData returns, that is after stop(), so the WAV and MP3
			// files appear on this thread some time after stop has returned.
			copyWaveFile(rPath, mPath);
			new JNIMp3Encode().compressToMp3(mPath, cPath);
		}
	}
	private void writeData() {
		AudioRecord record = this.record; // stop() 会把字段置空，线程用自己的引用
		byte[] audiodata = new byte[bufferSizeInBytes]; // 创建byte数组存储读取到的录音数据
		FileOutputStream fos = null; // 创建文件输出流

		// 打开文件输出流
		try {
			File file = new File(rPath);
			// An earlier raw file is replaced rather than appended to.
			if (file.exists()) { // 判断文件是否存在，如果存在，删除文件
				file.delete();
			}
			fos = new FileOutputStream(file); // 在文件中创建文件并为其写入数据
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		while (isRecord == true) {
			int readsize = record.read(audiodata, 0, bufferSizeInBytes); // 获取缓冲区中接下的数据
			// Reads of zero or below write nothing, and the loop keeps polling until the flag is
			// cleared.
			if (readsize > 0) { // 判断录音动作是否有效
				try {
					fos.write(audiodata, 0, readsize); // 向文件中写入读到的数据
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		try {
			fos.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	private void copyWaveFile(String inFilename, String outFilename) {
		FileInputStream in = null; // 创建文件输入流
		FileOutputStream out = null; // 创建文件输出流
		long totalAudioLen = 0; // 音频总长度
		long totalDataLen = totalAudioLen + 36;
		long longSampleRate = sampleRateInHz;
		int channels = 2; // 声道
		// Bytes per second are bits × rate × channels / 8: 16 × 8000 × 2 / 8 = 32000.
		long byteRate = 16 * sampleRateInHz * channels / 8; // 数据速率

		byte[] data = new byte[bufferSizeInBytes]; // 定义一个数组接收缓冲区数据

		try {
			in = new FileInputStream(inFilename); // 以录音文件创建文件输入流
			out = new FileOutputStream(outFilename); // 创建输出文件
			// The header sizes come from the raw file length before the copy; e.g. one second of
			// 32000 bytes gives a data size of 32000 and a RIFF size of 32036, which is the data
			// plus the 36 header bytes after the RIFF size field.
			totalAudioLen = in.getChannel().size(); // 获取总共音频
			totalDataLen = totalAudioLen + 36;
			WriteWaveFileHeader(out, totalAudioLen, totalDataLen,
					longSampleRate, channels, byteRate);
			int size;
			while ((size = in.read(data)) != -1) { // 读到输入流末尾为止
				out.write(data, 0, size);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * 写入44字节的wav头信息。插入这些信息就可以得到可以播放的文件。
	 */
	private void WriteWaveFileHeader(FileOutputStream out, long totalAudioLen,
			long totalDataLen, long longSampleRate, int channels, long byteRate)
			throws IOException {
		byte[] header = new byte[44];
		
		header[0] = 'R'; // RIFF
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		// Multi-byte fields are little-endian, lowest byte first, each byte shifted down 8 more
		// bits; e.g. 32036 (0x7D24) is written as 0x24, 0x7D, 0, 0.
		header[4] = (byte) (totalDataLen & 0xff); // 数据大小
		header[5] = (byte) ((totalDataLen >> 8) & 0xff);
		header[6] = (byte) ((totalDataLen >> 16) & 0xff);
		header[7] = (byte) ((totalDataLen >> 24) & 0xff);
		
		header[8] = 'W'; // WAVE
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		
		header[12] = 'f'; // 'fmt ' 格式化标识
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		
		header[16] = 16; // 4 bytes:size of 'fmt ' chunk
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		
		header[20] = 1; // 格式类型 （1 = pcm）
		header[21] = 0;
		
		header[22] = (byte) channels; // 通道数
		header[23] = 0;
		
		header[24] = (byte) (longSampleRate & 0xff); // 采样率 (每秒的采样数)
		header[25] = (byte) ((longSampleRate >> 8) & 0xff);
		header[26] = (byte) ((longSampleRate >> 16) & 0xff);
		header[27] = (byte) ((longSampleRate >> 24) & 0xff);
		
		header[28] = (byte) (byteRate & 0xff); // 数据速率
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);
		
		// Block align is the number of bytes per frame, 2 channels × 16 bits / 8 = 4, which this
		// expression also gives.
		header[32] = (byte) (8 * 4 / 8); // 帧块对齐
		header[33] = 0;
		
		header[34] = 16; // 每个采样点的位数
		header[35] = 0;
		
		header[36] = 'd'; // "data" 标识符
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte) (totalAudioLen & 0xff); // 音频数据大小
		header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
		
		out.write(header, 0, 44);
	}
	
	public void stop () {
		if (record != null) {
			// Clearing the flag ends the worker loop, which then closes the raw file and runs both
			// conversions; a second stop does nothing because record is null.
			isRecord = false; // 停止文件写入
			record.stop();
			record.release(); // 释放资源
			record = null;
		}
	}
}

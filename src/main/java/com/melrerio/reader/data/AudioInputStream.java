/*
 * Provides an InputStream over an audio file that a background thread downloads into a local file
 * through HTTP range requests while playback reads it. A DownloadIndex records which byte ranges
 * are on disk and is saved beside the audio as a ".idx" file. read hands out only bytes the index
 * already contains; otherwise it sleeps for a second and returns 0. feed pulls a chunk through
 * read and decodes it with MPG123Decoder. When the decoder reports a new format, feed creates or
 * replaces the AudioTrack kept by the AudioHolder, and it writes decoded PCM to that track.
 * playbackOffset is shared by both sides: the download thread fetches the gap after it first, and
 * seekTo raises a flag that makes the thread drop its current request and pick a new range.
 */
package com.melrerio.reader.data;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.widget.Toast;

import com.melrerio.reader.App;
import com.melrerio.reader.manager.FS;
import com.melrerio.reader.mpg123.MPG123Decoder;
import com.melrerio.reader.util.Zlog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

public class AudioInputStream extends InputStream {

    /**
     * Set by stopDownload; getPausedState reports it only while no download runs.
     */
    public enum PAUSED_STATE {
        PAUED, WAITING
    }

    /**
     * Byte position of the next read, kept between 0 and meta.size by read, skip and seekTo; the
     * download thread also reads it to choose where to fetch.
     */
    private int playbackOffset = 0;
    /**
     * Each network read copies at most 2048 bytes through this buffer before it is written to the
     * file.
     */
    private byte[] downloadBuffer = new byte[2048];
    private File file;
    /**
     * Written on the caller's thread by startDownload and stopDownload, and polled by both loops
     * of the download thread.
     */
    private volatile boolean downloading = false;
    /**
     * Raised by seekTo and cleared at the start of each outer download pass, so the inner loop
     * stops and the next range starts at the new position.
     */
    private boolean notification = false;
    private PAUSED_STATE pauseState = PAUSED_STATE.PAUED;
    /**
     * Two handles on the same file, one written by the download thread and one read for playback,
     * so each keeps its own file pointer.
     */
    private RandomAccessFile downloadAccess;
    private RandomAccessFile readAccess;
    private Thread thread;
    /**
     * Stays null when the constructor fails; methods that check it treat the stream as unavailable
     * or ended.
     */
    private DownloadIndex index;
    private static final String INDEX_FILE_SUFFIX = ".idx";
    private AudioMeta meta;
    private static final int DECODE_OUT_BUFFER_LEN = 32768;
    /**
     * These buffers are static, so every instance uses the same ones; each input chunk is 1024 * 7
     * / 8 = 896 bytes.
     */
    private static byte[] decodeBufIn = new byte[1024 * 7 / 8];
    /**
     * The decoder writes PCM into this direct buffer, and feed copies it into audioBuf for
     * AudioTrack.write.
     */
    private static ByteBuffer decodeBufOut = ByteBuffer.allocateDirect(DECODE_OUT_BUFFER_LEN);
    private static byte[] audioBuf = new byte[DECODE_OUT_BUFFER_LEN];

    /**
     * Creates the module directory if needed, then opens both handles and the index sized by
     * meta.size; any exception is only logged, leaving the later fields null.
     */
    public AudioInputStream(AudioMeta audioMeta) {
        FS fs = FS.getInstance();
        this.meta = audioMeta;
        if (!fs.existAudioModule(audioMeta.module)) {
            fs.makeAudioDir(audioMeta.module);
        }
        try {
            file = fs.getAudioFile(audioMeta.module, audioMeta.name);
            downloadAccess = new RandomAccessFile(file, "rw");
            readAccess = new RandomAccessFile(file, "r");
            index = new DownloadIndex(fs.getAudioFile(audioMeta.module, audioMeta.name + INDEX_FILE_SUFFIX), audioMeta.size);
        } catch (Exception e) {
            Zlog.e(e);
        }
    }

    public AudioMeta getMeta() {
        return meta;
    }

    public synchronized boolean deleteFile() {
        // Stop first so the download thread does not write into a file being deleted. The thread
        // may still be ending: it saves the index under this lock, and only while the file is kept.
        stopDownload(PAUSED_STATE.PAUED);
        close();
        boolean deleted = true;
        // With a null index the result is false and the index file is left alone, but the audio
        // file is still deleted.
        deleted &= index != null && index.deleteFile();
        deleted &= file.delete();
        return deleted;
    }

    public float getApproxPlaybackProgress() {
        // Multiplying by 1.0 avoids integer division, so 250000 bytes read of 1000000 gives 0.25
        // instead of 0.
        return (float) (playbackOffset * 1.0 / meta.size);
    }

    public File getFile() {
        return file;
    }

    /**
     * Decodes the next chunk and writes it to the audio track.
     * Returns 1 at the end of the stream, 0 to continue, -1 on error.
     */
    public int feed(AudioHolder audioHolder) {
        MPG123Decoder mpg123 = MPG123Decoder.getInstance();
        AudioTrack audio = audioHolder.getAudio();
        int decoded = 0;
        int stop = 0;
        try {
            // A return of 0 means the data is not downloaded yet, and the decoder then gets 0 new
            // bytes; at end of input it is also called with length 0 and feed reports 1.
            int in = read(decodeBufIn, 0, decodeBufIn.length);
            if (in == -1) {
                stop = 1;
                decoded = mpg123.decode(decodeBufIn, 0, decodeBufOut);
            } else {
                decoded = mpg123.decode(decodeBufIn, in, decodeBufOut);
            }
            // The decoder reports a new output format
            if (decoded == MPG123Decoder.MPG123_NEW_FORMAT) {
                long rate = mpg123.getRate();
                int channels = mpg123.getChannels();
                // A new track is built only when the rate or channel count differs from the
                // current one, or when there is none.
                if (audio == null || audio.getSampleRate() != rate || audio.getChannelCount() != channels) {

                    int sampleRate = (int) rate;
                    int channelConfig = channels == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
                    // The minimum buffer for this format is also handed to the AudioHolder
                    // together with the new track.
                    int bufsize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
                    if (audio != null) {
                        audio.flush();
                        audio.release();
                    }
                    Zlog.i("new audio track: sampleRate = " + sampleRate, "channelCount = " + channels, "PCM 16 bit, bufsize = " + bufsize);
                    audio = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufsize, AudioTrack.MODE_STREAM);
                    audioHolder.setAudio(audio, bufsize);
                    audio.play();
                }
                // After a format change the caller is told to continue, even if input had ended.
                stop = 0;
            }
            // Any negative decoder code keeps the caller going instead of reporting the end.
            if (decoded < 0) {
                stop = 0;
            }
            // decoded is the count of PCM bytes in decodeBufOut; they are copied from position 0
            // so earlier reads do not shift the data.
            if (decoded > 0) {
                decodeBufOut.position(0);
                decodeBufOut.get(audioBuf, 0, decoded);
                audio.write(audioBuf, 0, decoded);
            }
        } catch (Exception e) {
            Zlog.e(e);
            // Any exception from reading, decoding or the track makes feed return -1.
            return -1;
        }
        return stop;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public boolean isDownloaded() {
        if (index == null) {
            Zlog.e("AudioInputStream not available for " + meta.name);
            return false;
        }
        // Complete once the index counts at least meta.size bytes.
        return (index.downloaded() >= meta.size);
    }

    public PAUSED_STATE getPausedState() {
        if (downloading) {
            Zlog.e("Try to get pause state when downloading " + meta.name);
            return null;
        }
        return pauseState;
    }

    public float getDownloadedPercent() {
        if (index == null) {
            Zlog.e("AudioInputStream not available " + meta.name);
            return 0;
        }
        // Same ratio as playback progress: 512000 bytes of 1024000 gives 0.5.
        return (float) (index.downloaded() * 1.0 / meta.size);
    }

    public void startDownload(final DownloadUpdater updater) {
        // onFinish is also called when a download is only in progress, not complete, or when the
        // stream's files could not be opened.
        if (downloading || index == null || isDownloaded()) {
            Zlog.i("already downloading or downloaded " + meta.name);
            updater.onFinish();
            return;
        }
        Zlog.i("start download " + meta.name);
        // Set before the thread starts, so a second start or a stop right after this one sees it.
        downloading = true;
        thread = new Thread() {
            @Override
            public void run() {
                updater.onUpdate();
                HttpURLConnection conn = null;
                // stopDownload interrupts this thread: it ends even when a new download has
                // started meanwhile.
                while (downloading && !isInterrupted()) {
                    notification = false;
                    // The gap at or after the playback position comes first, so the data about to
                    // be played arrives soonest; if none remains, the first gap anywhere is taken,
                    // and none at all ends the loop.
                    Range range = index.getGapSince(playbackOffset);
                    if (range.range() <= 0) {
                        range = index.getFirstGap();
                        if (range.range() <= 0) {
                            break;
                        }
                    }
                    try {
                        URL url = new URL(meta.getUrl());
                        conn = (HttpURLConnection) url.openConnection();
                        // HTTP byte ranges include both ends.
                        conn.addRequestProperty("Range", String.format("bytes=%d-%d", range.left(), range.right()));
                        Zlog.i("downloading " + meta.getUrl(), "range :" + range.left(), range.right());
                        InputStream is = conn.getInputStream();
                        long offset = range.left();
                        int c = 0;
                        while (downloading && !isInterrupted()) {
                            int m = is.read(downloadBuffer);
                            // The loop ends when the response is exhausted or seekTo has moved
                            // playback, so the outer loop picks a gap at the new position.
                            if (m <= 0 || notification) {
                                break;
                            }
                            downloadAccess.seek(offset);
                            downloadAccess.write(downloadBuffer, 0, m);
                            // Each written chunk is removed from the working range and added to
                            // the index before offset advances by m.
                            range.minus(offset, offset + m);
                            index.add(offset, offset + m);
                            offset += m;
                            // Post-increment means onUpdate runs on every 302nd chunk, at most 302
                            // * 2048 = 618496 bytes apart.
                            if (c++ > 300) {
                                updater.onUpdate();
                                c = 0;
                            }
                        }
                        conn.disconnect();
                    } catch (Exception e) {
                        // Any failure ends the whole download without retry; the index is still
                        // saved below.
                        if (conn != null) {
                            conn.disconnect();
                        }
                        Zlog.e("download " + meta.name + " failed, here is the log:");
                        Zlog.e(e);
                        break;
                    }
                }
                // Holding the stream lock, which deleteFile also holds, means the index is written
                // only while the audio file still exists.
                synchronized (AudioInputStream.this) {
                    if (file.exists()) {
                        saveIndex();
                    }
                }
                // A stopped thread leaves the flag to a download started since.
                if (!isInterrupted()) {
                    downloading = false;
                }
                // The final onUpdate always runs; onFinish runs only when every byte has arrived.
                notification = false;
                updater.onUpdate();
                if (isDownloaded()) {
                    updater.onFinish();
                }
            }
        };
        thread.start();
    }

    public void stopDownload(PAUSED_STATE pausedState) {
        // The paused state is recorded even when no download is running.
        pauseState = pausedState;
        if (!downloading) {
            Zlog.i("download already stopped for " + meta.name);
            return;
        }

        Zlog.i("stopping download " + meta.name);
        // Clearing the flag and interrupting stops both loops; the index is saved here as well as
        // when the thread exits.
        downloading = false;
        if (thread != null) {
            thread.interrupt();
        }
        thread = null;
        saveIndex();
    }

    /**
     * On failure this only logs and shows a long toast; nothing is retried.
     */
    public void saveIndex() {
        Zlog.d("saving mp3 index file for " + meta.name);
        try {
            index.writeToFile();
        } catch (Exception e) {
            Zlog.e(e);
            Toast.makeText(App.appInstance(), "存储卡不可用，读写文件失败", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int read() throws IOException {
        if (index == null) {
            return -1;
        }
        readAccess.seek(playbackOffset);
        int ret = readAccess.read();
        if (ret > -1) {
            playbackOffset++;
        }
        return ret;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {

        // A stream whose files could not be opened reads as ended.
        if (index == null || playbackOffset >= meta.size) {
            return -1;
        }

        // Clamps the request to the end of the file: with size 1000 and offset 900, a count of 896
        // becomes 100.
        if (playbackOffset + byteCount > meta.size) {
            byteCount = meta.size - playbackOffset;
        }
        // The whole inclusive span from playbackOffset to playbackOffset + byteCount - 1 must be
        // downloaded; otherwise the calling thread sleeps and 0 is returned, which feed passes on
        // as no input.
        if (!index.contains(playbackOffset, playbackOffset + byteCount - 1)) {
            Zlog.i("request data not ready, waiting for 1 second: [" + playbackOffset, (playbackOffset + byteCount - 1) + "], url = " + meta.getUrl(), index.toString());
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                Zlog.e(e);
            }
            return 0;
        }
        readAccess.seek(playbackOffset);
        int m = readAccess.read(buffer, byteOffset, byteCount);
        if (m > -1) {
            playbackOffset += m;
        }
        return m;
    }

    @Override
    public int available() {
        // Counts bytes left before the end of the file, whether downloaded or not.
        return meta.size - playbackOffset;
    }

    @Override
    public long skip(long byteCount) {
        long ret;
        // A negative count moves backward and stops at 0: from offset 100, skipping -300 gives
        // offset 0 and returns -100. A count at or past the end moves to meta.size and returns
        // what was left.
        if (byteCount < available()) {
            if (playbackOffset + byteCount > 0) {
                playbackOffset += byteCount;
                ret = byteCount;
            } else {
                ret = -playbackOffset;
                playbackOffset = 0;
            }
        } else {
            ret = available();
            playbackOffset = meta.size;
        }
        Zlog.i("skipped " + ret + " bytes for " + meta.name);
        return ret;
    }

    public void seekTo(int percent) {
        // Turns a percent into a byte offset: with size 1000000, 30 gives 300000.
        playbackOffset = (int) (meta.size / 100.0 * percent);
        notification = true;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void reset() {
        Zlog.w("reset not implemented");
    }

    public void resetIfOver() {
        // Rewinds to the start only once playback has reached the end.
        if (playbackOffset >= meta.size) {
            playbackOffset = 0;
        }
    }

    @Override
    public void mark(int readlimit) {
        Zlog.w("mark not implemented");
    }

    /**
     * Closes the file handles. Called only when the stream is done with: deleted, or its screen
     * destroyed.
     */
    @Override
    public void close() {
        // Only the two file handles are closed; the index is not saved here.
        try {
            if (downloadAccess != null) {
                downloadAccess.close();
            }
            if (readAccess != null) {
                readAccess.close();
            }
        } catch (IOException e) {
            Zlog.e(e);
        }
    }

}

package shu.gear.camera;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import lib.gear.common.Logger;

/**
 * Records the phone's microphone on its own thread from construction until stop, and hands each
 * chunk of PCM (8 kHz, mono, 16 bit little-endian) to the listener on that thread.
 */
public class AudioStreamer {

    private static final int SAMPLE_RATE = 8000;

    /** Receives one chunk of recorded bytes. */
    public interface Listener {
        void onAudio(byte[] data);
    }

    private final Listener listener;
    private volatile boolean running = true;

    public AudioStreamer(Listener listener) {
        this.listener = listener;
        new Thread(this::record, "AudioStreamer").start();
    }

    /** Ends the recording; the thread stops after its current chunk. */
    public void stop() {
        running = false;
    }

    private void record() {
        int chunkSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = null;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, chunkSize * 2);
            audioRecord.startRecording();
            byte[] buffer = new byte[chunkSize];
            while (running) {
                int count = audioRecord.read(buffer, 0, chunkSize);
                if (count > 0 && running) {
                    byte[] chunk = new byte[count];
                    System.arraycopy(buffer, 0, chunk, 0, count);
                    listener.onAudio(chunk);
                } else if (count < 0) {
                    Logger.error("AudioStreamer.read: " + count);
                    break;
                }
            }
            audioRecord.stop();
        } catch (RuntimeException e) {
            Logger.report("AudioStreamer failed", e);
        } finally {
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
    }
}

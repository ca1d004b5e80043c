/*
 * Confirms that a recorded file is a readable AAC clip and returns its duration in milliseconds.
 * The file size is checked first. MediaExtractor then opens the file and selects the first track
 * that is AAC, carries duration, sample rate and channel count, has 8000 to 48000 Hz and one or
 * two channels, and passes AudioClipPolicy.valid. At least one sample must be readable from that
 * track. Failures surface as an IOException with a short code, and the extractor is released in
 * every case.
 */
package dz.ahtravel.rafiq;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Rejects invalid or unreadable recorded AAC clips. */
final class AudioClipInspector {
    private AudioClipInspector() {}

    /** @return measured duration in milliseconds */
    static long durationMs(File file, boolean voiceNote) throws IOException {
        long maxBytes = voiceNote ? AudioClipPolicy.NOTE_MAX_BYTES
            : AudioClipPolicy.SPEECH_MAX_BYTES;
        if (file == null || !file.isFile() || file.length() < 200 || file.length() > maxBytes) {
            throw new IOException("INVALID_AUDIO_SIZE");
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getAbsolutePath());
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (!MediaFormat.MIMETYPE_AUDIO_AAC.equals(format.getString(MediaFormat.KEY_MIME))
                        || !format.containsKey(MediaFormat.KEY_DURATION)
                        || !format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                        || !format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) continue;
                // KEY_DURATION is in microseconds, so dividing by 1000 gives milliseconds.
                long duration = format.getLong(MediaFormat.KEY_DURATION) / 1000L;
                int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                if (sampleRate < 8000 || sampleRate > 48000 || channels < 1 || channels > 2
                        || !AudioClipPolicy.valid(file.length(), duration, voiceNote)) continue;
                extractor.selectTrack(i);
                // readSampleData returns a negative value when no sample is available, which
                // rejects a track that has metadata but no audio data.
                if (extractor.readSampleData(ByteBuffer.allocate(64 * 1024), 0) <= 0)
                    throw new IOException("EMPTY_AUDIO_TRACK");
                return duration;
            }
            throw new IOException("NO_VALID_AAC_TRACK");
        } catch (RuntimeException e) {
            throw new IOException("INVALID_AUDIO_CONTAINER", e);
        } finally {
            extractor.release();
        }
    }
}

/*
 * Stand-in for the outside video compressor (SiliCompressor, served by no registry; no MediaCodec
 * here). It does not re-encode: compressVideo writes into the given folder a copy of the input cut
 * to the share of the requested bitrate in the source's bitrate (read with
 * MediaMetadataRetriever, else from size and duration; a whole copy when neither is known or the
 * request is not lower), so the output size follows the tier asked for. It reports progress to the
 * listener set with c(e) and stops when a() is called. with(context) gives the one instance, so a()
 * reaches the running compression.
 */
package com.iceteck.silicompressorr;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.iceteck.silicompressorr.videocompression.e;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SiliCompressor {

    private static SiliCompressor instance;

    private volatile e listener;
    private volatile boolean cancelled;

    private SiliCompressor() {
    }

    public static synchronized SiliCompressor with(Context context) {
        if (instance == null) {
            instance = new SiliCompressor();
        }
        return instance;
    }

    /**
     * Sets the listener of the next compressVideo.
     */
    public SiliCompressor c(e listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Cancels the running compression: it stops writing and returns.
     */
    public void a() {
        cancelled = true;
    }

    /**
     * Writes the "compressed" video into destinationDir (outWidth and outHeight are taken as given;
     * only the bitrate sets the size).
     *
     * @return the output file's path (a cancelled run leaves it cut short)
     */
    public String compressVideo(String videoPath, String destinationDir, int outWidth, int outHeight,
                                int bitrate) throws IOException {
        cancelled = false;
        File source = new File(videoPath);
        if (!source.isFile()) {
            throw new IOException("no such video: " + videoPath);
        }
        long sourceBitrate = readBitrate(source);
        long length = source.length();
        if (sourceBitrate > 0 && bitrate < sourceBitrate) {
            // Where SiliCompressor re-encodes the whole video at the requested bitrate, this stub
            // keeps only the leading bytes of the source, in the ratio of the two bitrates. For
            // example, a 10,000,000-byte source at 4,000,000 b/s, asked for 1,000,000 b/s, gives
            // 10,000,000 × 1,000,000 / 4,000,000 = 2,500,000 bytes, copied from the start of the
            // file.
            length = length * bitrate / sourceBitrate;
        }
        File out = new File(destinationDir, "VIDEO_" + System.currentTimeMillis() + ".mp4");
        e progressListener = listener;
        InputStream in = new FileInputStream(source);
        OutputStream os = new FileOutputStream(out);
        try {
            byte[] buffer = new byte[8192];
            long written = 0;
            int lastPercent = -1;
            while (!cancelled && written < length) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, length - written));
                if (n == -1) {
                    break;
                }
                os.write(buffer, 0, n);
                written += n;
                int percent = (int) (written * 100 / length);
                if (percent != lastPercent && progressListener != null) {
                    lastPercent = percent;
                    progressListener.onProgress(percent);
                }
            }
        } finally {
            os.close();
            in.close();
        }
        if (progressListener != null) {
            progressListener.a();
        }
        return out.getAbsolutePath();
    }

    /**
     * Bits per second of the source: its metadata bitrate, else size * 8 over its duration, else 0.
     */
    private long readBitrate(File source) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(source.getAbsolutePath());
            String rate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (rate != null) {
                return Long.parseLong(rate);
            }
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null && Long.parseLong(duration) > 0) {
                return source.length() * 8 * 1000 / Long.parseLong(duration);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                mmr.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return 0;
    }
}

/*
 * Stand-in for the outside video compressor's progress listener (served by no registry; the
 * first commit names it com.iceteck.silicompressorr.videocompression.e). Members as
 * VideoCompressor calls them; SiliCompressor calls them on its compressing thread.
 */
package com.iceteck.silicompressorr.videocompression;

public interface e {

    /**
     * Percent (0-100) of the output written so far.
     */
    void onProgress(int progress);

    /**
     * The compression has ended (finished or cancelled).
     */
    void a();
}

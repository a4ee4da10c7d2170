package com.seltetec.vlc;

import com.seltetec.srv.dlna.MimeType;
import com.seltetec.srv.file.CodecID;
import com.seltetec.srv.file.Res;
import com.seltetec.util.Platform;

/**
 * VLC wrapper that builds the command line options for transcoding a media file.
 */
final class VlcWrapper extends VlcProc {

    /**
     * The canvas.
     */
    private VlcCanvas canvas;

    /**
     * Instantiates a new VLC wrapper.
     */
    VlcWrapper() {
        // specialization
        add("--intf", "dummy").
                add("--ignore-config").
                add("--no-stats").
                add("--no-media-library");
        // Every option here begins with "--", so all of them land among the global options before
        // the media.
        add("--ipv4").add("--quiet-synchro").add("--no-sub-autodetect-file").
                add("--no-keyboard-events").add("--no-mouse-events");
        // The int overload yields the single argument "--album-art=0".
        add("--album-art", 0);
        // generic
        add("--avi-index", 2);
        // --dummy-quiet is only added on Windows; other platforms get just --quiet.
        if (Platform.isWin()) {
            add("--dummy-quiet");
        }
        add("--quiet");

        // transcode
        std.setAccess("file");
        // With access "file" and destination "-", the muxed output goes to the child's standard
        // output, which callers read through getInputStream.
        std.setDst("-");
    }

    // ******** Start duration, cut stream settings **********/

    /**
     * Sets the start time.
     *
     * @param seconds
     *            the start position in seconds
     */
    public void setStartTime(long seconds) {
        // The leading ':' makes this a local option placed after the media, for example
        // ":start-time=90" for 90 seconds.
        add(":start-time", seconds);
    }

    /**
     * Sets the output mux from the MIME type.
     *
     * @param mimeType the MIME type.
     */
    public void setFormat(MimeType mimeType) {
        std.setMux(mux(mimeType));
    }

    /**
     * The mux of a MIME type; VlcNative's options take it from here too.
     */
    static String mux(MimeType mimeType) {
        String mux;
        // Only the six listed MIME types map to a mux. Any other value throws before std is
        // touched, and a null value throws NullPointerException.
        switch (mimeType) {
            case VIDEO_MPEG_TTS:
                mux = "ts";
                break;
            case VIDEO_MPEG:
                mux = "ps";
                break;
            case VIDEO_WMV:
                mux = "asf";
                break;
            case VIDEO_AVI:
                mux = "avi";
                break;
            case VIDEO_MP4:
                mux = "mp4";
                break;
            case AUDIO_L16:
                mux = "raw";
                break;
            default:
                throw new IllegalArgumentException("Invalid mux format: " + mimeType);
        }
        return mux;
    }

    // ******** Video settings **********

    /**
     * Sets the video codec.
     *
     * @see CodecID
     * @param codec the codec ID.
     */
    public void setVideoCodec(CodecID codec) {
        tcd.setVcodec(videoCodec(codec));
    }

    /**
     * VLC's name of a video codec.
     */
    static String videoCodec(CodecID codec) {
        String name;
        // Only MPEG-2, WMV2 and MJPEG are accepted. Other codecs throw, leaving the previous
        // vcodec unchanged.
        switch (codec) {
            case CODEC_ID_MPEG2VIDEO:
                name = "mp2v";
                break;
            case CODEC_ID_WMV2:
                name = "wmv2";
                break;
            case CODEC_ID_MJPEG:
                name = "mjpg";
                break;
            default:
                throw new IllegalArgumentException("Unrecognized video codec: " + codec);
        }
        return name;
    }

    /**
     * Sets the video bitrate.
     *
     * @param bitrateKbit the numeric bit rate should express kilobits (1000 bits) per second.
     */
    public void setVideoBitrate(int bitrateKbit) {
        tcd.setVb(bitrateKbit);
    }

    /**
     * Sets the video frame rate.
     *
     * @param frameRate
     *            the output frame rate
     */
    public void setVideoFrameRate(int frameRate) {
        // The frame rate is passed to the transcode settings as a string.
        tcd.setFps(Integer.toString(frameRate));
    }

    /**
     * Sets the output video size.
     *
     * @param res the out video resolution or NULL to keep input size.
     */
    public void setVideoSize(Res res) {
        // A null res keeps the source dimensions. Width and height are always set together.
        if (res != null) {
            tcd.setWidth(res.width);
            tcd.setHeight(res.height);
        }
    }

    /**
     * Sets the video program.
     *
     * @param program the out program ID.
     */
    public void setVideoProgram(int program) {
        add(":program", program);
    }

    // ******** Audio settings **********.

    /**
     * Sets the audio track.
     *
     * @param trackIndexWithinAudioTracks
     *            the audio track
     */
    public void setAudioTrack(int trackIndexWithinAudioTracks) {
        add(":no-sout-all");
        add(":audio-track", trackIndexWithinAudioTracks);
    }

    /**
     * Sets the audio channels.
     *
     * @param channels
     *            the new audio channels
     */
    public void setAudioChannels(int channels) {
        tcd.setChannels(channels);
    }

    /**
     * Sets the audio bitrate.
     *
     * @param bitrateKbit
     *            the bitrate in kilobits per second
     */
    public void setAudioBitrate(int bitrateKbit) {
        tcd.setAb(bitrateKbit);
    }

    /**
     * Sets the audio codec.
     *
     * @see CodecID
     * @param codec the codec ID.
     */
    public void setAudioCodec(CodecID codec) {
        tcd.setAcodec(audioCodec(codec));
    }

    /**
     * VLC's name of an audio codec.
     */
    static String audioCodec(CodecID codec) {
        String name;
        // Only the five listed audio codecs map to a name. Anything else throws and leaves the
        // acodec setting as it was.
        switch (codec) {
            case CODEC_ID_MP2:
                name = "mp2a";
                break;
            case CODEC_ID_AC3:
                name = "a52";
                break;
            case CODEC_ID_MP3:
                name = "mp3";
                break;
            case CODEC_ID_WMAV2:
                name = "wma";
                break;
            case CODEC_ID_PCM_S16BE:
                name = "s16b";
                break;
            default:
                throw new IllegalArgumentException("Unrecognized audio codec: " + codec);
        }
        return name;
    }

    // ******** Audio/ Video settings **********.

    /**
     * Sets the sample rate.
     *
     * @param sampleRate the output sample rate
     */
    public void setSampleRate(int sampleRate) {
        tcd.setSampleRate(sampleRate);
    }

    // ******** Video / Subtitle settings **********

    /**
     * Sets the sub fps.
     *
     * @param subFrameRate specifies number of frames per second while read subtitle file
     * */
    public void setSubFPS(int subFrameRate) {
        add(":sub-fps", subFrameRate);
    }

    /**
     * Sets the sub track.
     *
     * @param trackIndexWithinSubTracks
     *            the index among the subtitle tracks
     */
    public void setSubTrack(int trackIndexWithinSubTracks) {
        add(":sub-track", trackIndexWithinSubTracks);
    }

    /**
     * Sets the sub file.
     *
     * @param filePath
     *            the filePath to subtitle file (.srt, .ssa)
     */
    public void setSubFile(String filePath) {
        add(":sub-file", filePath);
    }

    /**
     * Sets the sub file encoding.
     *
     * @param enc
     *            the encoding of sub file (utf-8 or etc.)
     */
    public void setSubEncoding(String enc) {
        add(":subsdec-encoding", enc);
    }

    /**
     * Sets the sub overlay.
     */
    public void setSubOverlay() {
        tcd.setSoverlay(true);
    }

    /**
     * Sets the sub margin.
     *
     * @param margin
     *            the value in pixels of empty top margin for subtitles
     */
    public void setSubMargin(int margin) {
        add(":sub-margin", margin);
    }

    // ************** Performance. Caching setting's *****************/

    /**
     * Sets the client caching. Caching value for local files, in milliseconds.
     *
     * @param millis
     *            the millis
     */
    public void setFileCaching(int millis) {
        add(":file-caching", millis);
    }

    /**
     * Sets mux time caching, in milliseconds.
     *
     * @param millis
     *            the cache time value
     */
    public void setMuxCaching(int millis) {
        add(":sout-mux-caching", millis);
    }

    /**
     * Sets the delay of subtitle displaying
     *
     * @param delayTenthOfSecond
     *            the delay, in tenth of a second (0.1s)
     */
    public void setSubDelay(int delayTenthOfSecond) {
        add(":sub-delay", delayTenthOfSecond);
    }

    /**
     * The canvas is created and registered as the video filter at most once. All later canvas
     * setters change that same instance, and no filter is added unless a canvas method is called.
     */
    private void initCanvas() {
        if (canvas == null) {
            canvas = new VlcCanvas();
            tcd.setVideoFilter(canvas);
        }
    }
    /**
     * Sets the video scale.
     *
     * @param scaleFloat the scale of original resolution. "1" means "no scale"
     */
    public void setVideoScale(String scaleFloat) {
        tcd.setScale(scaleFloat);
    }

    /**
     * Sets the canvas size.
     *
     * @param res the new canvas size
     */
    public void setCanvasSize(Res res) {
        // Unlike setVideoSize, res must not be null here.
        setCanvasSize(res.width, res.height);
    }

    /**
     * Sets the canvas size.
     *
     * @param width  the width
     * @param height the height
     */
    public void setCanvasSize(int width, int height) {
        initCanvas();
        canvas.setWidth(width);
        canvas.setHeight(height);
    }

    /**
     * Gets the canvas.
     *
     * @return the canvas
     */
    public VlcCanvas getCanvas() {
        // Calling this getter also creates and registers the canvas filter if it does not exist
        // yet.
        initCanvas();
        return canvas;
    }

    /**
     * The left/right aspect ratio of the display. For example. 4:3, 16:9, 16:10
     *
     * @param aspectRatio the new canvas aspect ratio
     */
    public void setCanvasAspectRatio(String aspectRatio) {
        initCanvas();
        canvas.setAspect(aspectRatio);
    }

}

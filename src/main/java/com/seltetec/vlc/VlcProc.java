package com.seltetec.vlc;

import com.seltetec.srv.Cfg;
import com.seltetec.util.Platform;
import com.seltetec.util.Streams;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specialization VLC media processor.
 */
class VlcProc {

    /**
     * Slf4j Logger
     */
    private static final Logger log = LoggerFactory.getLogger(VlcProc.class);

    /**
     * The Constant VERSION.
     */
    public static final String VERSION = "1.1.5";

    /**
     * The Constant VLC_QUIT.
     */
    private static final String VLC_QUIT = "vlc://quit";

    /**
     * The Constant DYLD_LIBRARY_PATH.
     */
    private static final String DYLD_LIBRARY_PATH = "DYLD_LIBRARY_PATH";

    /**
     * The Constant DYLD_FRAMEWORK_PATH.
     */
    private static final String DYLD_FRAMEWORK_PATH = "DYLD_FRAMEWORK_PATH";

    /**
     * The vlc path.
     */
    private static String VLC_PATH;

    /**
     * The VLC process.
     */
    private Process proc;

    /**
     * The error stream.
     */
    private InputStream errorStream;

    /**
     * The input stream.
     */
    private InputStream inputStream;

    /**
     * The media.
     */
    private String media;

    /**
     * The global options.
     */
    private final List<String> gopts = new ArrayList<String>();

    /**
     * The local options.
     */
    private final List<String> lopts = new ArrayList<String>();

    /**
     * The transcode.
     */
    public final VlcTranscode tcd = new VlcTranscode();

    /**
     * The standard.
     */
    public final VlcStandard std = new VlcStandard();

    static {
        // VLC_PATH is fixed once at class load. Every platform other than Windows gets the macOS
        // application-bundle path.
        switch (Platform.get()) {
            case WIN:
                VLC_PATH = Cfg.APP_DIR + "\\vlc\\vlc.exe";
                break;
            default:
                VLC_PATH = Cfg.APP_DIR + "/VLC.app/Contents/MacOS/VLC";
                break;
        }
    }

    /**
     * A leading '-' marks a global option, which goes before the media. Anything else, such as
     * ":start-time", is a per-media option placed after it. An empty string throws
     * StringIndexOutOfBoundsException.
     */
    private static boolean isGlobal(String option) {
        return option.charAt(0) == '-';
    }


    /**
     * Adds an option.
     *
     * @param option the option
     * @return this instance
     */
    public VlcProc add(String option) {
        if (isGlobal(option))
            gopts.add(option);
        else
            lopts.add(option);
        return this;
    }

    /**
     * Adds an option with a value.
     *
     * @param option the option
     * @param value  the value
     * @return this instance
     */
    public VlcProc add(String option, String value) {
        if (isGlobal(option))
            gopts.add(option + "=" + value);
        else
            lopts.add(option + "=" + value);
        return this;
    }

    /**
     * Adds an option with a value.
     *
     * @param option the option
     * @param value  the value
     * @return this instance
     */
    public VlcProc add(String option, int value) {
        return add(option, Integer.toString(value));
    }

    /**
     * Adds an option with a value.
     *
     * @param option the option
     * @param value  the value
     * @return this instance
     */
    public VlcProc add(String option, long value) {
        return add(option, Long.toString(value));
    }

    /**
     * Start.
     *
     * @throws Exception the exception
     */
    public void start() throws Exception {
        // Argument order is executable, global options, media, sout chain, local options, quit
        // item. The extra 4 slots cover the path, media, sout and quit entries.
        final List<String> opts = new ArrayList<String>(gopts.size() + lopts.size() + 4);
        opts.add(VLC_PATH);
        opts.addAll(gopts);

        // setMedia must have been called first, because ProcessBuilder.start throws
        // NullPointerException if any command element is null.
        opts.add(media);

        // The sout chain is emitted only when both the transcode and standard parts have entries.
        if (tcd.size() > 0 && std.size() > 0) {
            opts.add(":sout=#" + tcd + ":" + std);
        }
        opts.addAll(lopts);
        opts.add(VLC_QUIT);

        final ProcessBuilder pb = new ProcessBuilder(opts);
        // On macOS the child must not inherit the parent's dynamic library search paths, or it
        // could load the wrong libraries.
        if (Platform.isMac()) {
            pb.environment().remove(DYLD_LIBRARY_PATH);
            pb.environment().remove(DYLD_FRAMEWORK_PATH);
        }
        proc = pb.start();
        errorStream = proc.getErrorStream();
        inputStream = proc.getInputStream();

        // Nothing is ever written to the child, so its stdin is closed right away.
        Streams.close(proc.getOutputStream());
    }

    /**
     * Gets the media.
     *
     * @return Returns the media.
     */
    public String getMedia() {
        return media;
    }

    /**
     * Sets the media.
     *
     * @param media The media to set.
     */
    public void setMedia(String media) {
        this.media = media;
    }

    public InputStream getErrorStream() {
        return errorStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Can be called repeatedly. The process reference is cleared after the first call, and an
     * interrupt during waitFor ends the wait early and is kept.
     */
    public void dispose() {
        if (proc != null) {
            proc.destroy();
            try {
                proc.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            proc = null;
        }
        Streams.close(errorStream);
        Streams.close(inputStream);
    }

}

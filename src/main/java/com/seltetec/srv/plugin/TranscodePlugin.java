/*
 * Declares a media plugin that reports the formats it handles, writes transcoded output for a file
 * to a stream and has a priority for choosing between plugins.
 */
package com.seltetec.srv.plugin;

import com.seltetec.srv.dlna.DlnaProfile;
import com.seltetec.srv.file.FileData;

import java.io.OutputStream;
import java.util.Collection;

public interface TranscodePlugin extends MediaPlugin {

   Collection<FormatInfo> getFormatInfo();

   boolean transcode(FileData fd, DlnaProfile profile, TranscodeParams params, OutputStream os) throws Exception;

   PluginPriority getTranscodePriority();
}

/*
 * Serves media files and thumbnails to DLNA renderers over HTTP GET and HEAD. The first path
 * segment names an Oid resolved through BrowserPlugins; a path ending in "/t" sends the stored
 * thumbnail, otherwise DlnaResolver decides for the calling renderer whether the file goes out
 * directly or through the transcoder. Byte Range and TimeSeekRange.dlna.org headers are parsed
 * into TranscodeParams and converted between bytes and time in proportion to file size and
 * duration, as the chosen path requires. Headers are collected in HttpHeaders and applied before
 * any body is written, and HEAD stops right there.
 */
package com.seltetec.srv.service;

import com.seltetec.srv.Cfg;
import com.seltetec.srv.browse.BrowserPlugins;
import com.seltetec.srv.dlna.DlnaResolver;
import com.seltetec.srv.dlna.DlnaResult;
import com.seltetec.srv.dlna.DlnaTransferMode;
import com.seltetec.srv.event.EventType;
import com.seltetec.srv.event.ServerEvent;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.file.Oid;
import com.seltetec.srv.plugin.TranscodeParams;
import com.seltetec.srv.renderer.Renderer;
import com.seltetec.srv.util.Debug;
import com.seltetec.srv.util.Time;
import com.seltetec.util.Lang;
import com.seltetec.util.Streams;
import com.seltetec.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.EofException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to provide file to renderer.
 */
public class FileServlet extends BaseServlet {

	private static final long serialVersionUID = 4694502932604907927L;
	private static final String GET_CONTENT_FEATURES_DLNA_ORG = "getcontentFeatures.dlna.org";
	private static final String CONTENT_FEATURES_DLNA_ORG = "contentFeatures.dlna.org";
	private static final String RANGE_HEADER = "Range";
	private static final String TIME_SEEK_RANGE = "TimeSeekRange.dlna.org";
	private static final String CONTENT_LENGTH = "Content-Length";
	private static final String CONTENT_RANGE = "Content-Range";
	private static final String LAST_MODIFIED = "Last-Modified";
	private static final String ACCEPT_RANGES = "Accept-Ranges";
	private static final String BYTES = "bytes";
	private static final double SECONDS = 1000.0;

	private final Logger log = LoggerFactory.getLogger(FileServlet.class);
	private final BrowserPlugins plugins;
	/**
	 * Number of non-HEAD transfers in progress per remote address; every access synchronizes on
	 * the map because one servlet instance serves concurrent requests, and an address is present
	 * only while its count is above zero.
	 */
	private final Map<String, Integer> ipmap = new HashMap<String, Integer>();
	
	/**
	 * Constructor.
	 */
	public FileServlet() {
		this.plugins = BrowserPlugins.get();
	}
	
	/**
	 * Head.
	 */
	@Override
	protected void doHead(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
		// ServletException and IOException pass through unchanged; any other exception is logged
		// at debug level and answered with 500.
		try {
			serveData(req, res, true);
		} catch (ServletException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			log.debug(e.toString());
			error(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * POST is refused with 405 after its headers are logged.
	 */
	protected void doPost(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
		log.warn("!!!! POST NOT ALLOWED !!!!");
		Debug.debugHeaders(log, req);
		error(res, HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/**
	 * Get.
	 */
	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
		try {
			serveData(req, res, false);
		} catch (ServletException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			log.debug(e.toString());
			error(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * GetFileData from request.
	 */
	private FileData getFileData(final HttpServletRequest req, final HttpServletResponse res) throws Exception {
		// The path has the form "/<oid>" optionally followed by more segments, so "/abc/t" yields
		// the oid "abc". The error response is already written whenever this returns null, so
		// callers only need to return.
		String pathInfo = req.getPathInfo();
		if (Strings.empty(pathInfo)) {
			error(res, HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}
		if (pathInfo.startsWith("/")) {
			pathInfo = pathInfo.substring(1);
		}
		final String oid = Strings.fastCharSingleSplit(pathInfo, '/')[0];
		if (Strings.empty(oid)) {
			error(res, HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}
		final FileData fd = plugins.getFileData(new Oid(oid));
		if (fd == null) {
			error(res, HttpServletResponse.SC_NOT_FOUND);
			return null;
		}
		return fd;
	}
	
	/**
	 * Thumbnail requests are recognized only by the "/t" suffix on the path.
	 */
	private boolean isThumb(final HttpServletRequest req) {
		return req.getPathInfo() != null && req.getPathInfo().endsWith("/t");
	}
	
	/**
	 * Serve file/thumb.
	 */
	private void serveData(final HttpServletRequest req, final HttpServletResponse res, final boolean head) throws Exception {
		setVersion(res);
		if (isDebugHeaders()) {
			Debug.debugHeaders(log, req);
		}
		final FileData fd = getFileData(req, res);
		if (fd == null) {
			return;
		}
		final boolean isthumb = isThumb(req);
		final String method = req.getMethod();
		if (log.isDebugEnabled()) {
			log.debug("{} request: {}, thumb={}, from: {}", Strings.toArray(method, fd.getPath(), isthumb, req.getRemoteAddr()));
		}
		// Thumbnails skip the renderer lookup and DLNA matching below.
		if (isthumb) {
			serveThumb(fd, req, res, head);
			return;
		}
		//real file
		if (fd.isDirectory()) {
			error(res, HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// Only addresses the server knows as renderers receive file data; unknown callers and
		// files with no DLNA match get 403.
		final Renderer rdr = srv().getRenderer(req.getRemoteAddr());
		if (rdr == null) {
			error(res, HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		final DlnaResult result = DlnaResolver.match(fd, rdr);
		if (result == null) {
			error(res, HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		// set headers
		final Long size = result.transcode ? null : fd.getSize();
		final HttpHeaders hdr = makeHeaders(req, fd, result, size);
		//serve file
		InputStream is = null;
		try {
			if (!head) {
				// The count is raised before the license check, and the finally block lowers it
				// for every non-HEAD request, including one rejected here, so counts stay
				// balanced.
				countRequest(req.getRemoteAddr(), 1);
				// Unless multiroom is enabled, a transfer is refused with 403 while any other
				// address has one running; transfers from the same address are not counted against
				// it.
				if (!Cfg.DATA.isMultiroom() && getRequestCount(req.getRemoteAddr()) > 0) {
					log.error("License violation. Current clients: {}", ipmap);
					error(res, 403);
					return;
				}
				srv().postEvent(new ServerEvent(EventType.SERVE_START, rdr, fd));
			}
			// init ranges
			final TranscodeParams params = getRangeParams(fd, req);
			if (result.transcode) {
				if (params.time) {
					initTimeRange(fd, hdr, params);
				} else {
					//we have bytes in request, convert them to time
					initBytesRange(hdr, fd, params);
					//bytes to time
					params.time = true;
					// Bytes are mapped to time by proportion: start byte 500000 of a 1000000-byte
					// file whose duration divided by 1000 is 60000 gives a start of 30000, the
					// millisecond unit the NPT parsers produce.
					final double totalMillis = fd.getDuration() / 1000;
					final double totalSize = fd.getSize();
					final double rangeStart = params.start;
					params.start = (long)((rangeStart / totalSize) * totalMillis);
				}
				if (isDebugHeaders()) {
					log.debug("{} response TRANSCODE:\n{}", method, hdr);
				}
				// Headers must be applied before the output stream is obtained; for HEAD nothing
				// more is sent.
				hdr.apply(res);
				if (head) {
					return;
				}
				//transcode and serve
				params.renderer = rdr;
				params.res = result.res;
				params.videoTrack = fd.getCustomVideoTrack();
				params.audioTrack = fd.getCustomAudioTrack();
				params.subTrack = fd.getCustomSubTrack();
				srv().getPlugins().transcode(fd, result.profile, params, res.getOutputStream());
			} else {
				//file from file
				if (params.time) {
					initTimeRange(fd, hdr, params);
					// The reverse mapping: a start of 30000 ms in a 60000 ms, 1000000-byte file
					// gives byte 500000, and the finish is pinned to the last byte.
					final double totalMillis = fd.getDuration() / 1000;
					final double totalSize = fd.getSize();
					final double curMillis = params.start;
					params.start = (long)((curMillis / totalMillis) * totalSize);
					params.finish = fd.getSize() - 1;
				}
				// maxLength is -1 when no range was set, and it is passed to Streams.copy as the
				// byte limit.
				long maxLength = initBytesRange(hdr, fd, params);
				if (isDebugHeaders()) {
					log.debug("{} response DIRECT:\n{}", method, hdr);
				}
				hdr.apply(res);
				if (head) {
					return;
				}
				is = new FileInputStream(fd.getFile());
				if (params.start > 0) {
					is.skip(params.start);
				}
				Streams.copy(is, res.getOutputStream(), 8192, maxLength);
			}
		} catch (EofException e) {
			log.debug("EofException");
		} catch (Throwable e) {
			log.debug("File serve error: {}", e.toString());
			error(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// Runs on every exit, including the early license return, so the stream is closed and
			// each non-HEAD request posts SERVE_FINISH and lowers its count.
			Streams.close(is);
			if (!head) {
				srv().postEvent(new ServerEvent(EventType.SERVE_FINISH, rdr, fd));
				countRequest(req.getRemoteAddr(), -1);
			}
		}
	}
	
	/**
	 * InitExtendedRanges.
	 */
	private void initTimeRange(final FileData fd, final HttpHeaders hdr, final TranscodeParams params) {
		// Only a parsed time seek produces status 206 and a TimeSeekRange.dlna.org header; start
		// 10500, finish 20000 and a total of 60000 in decimal form give
		// "npt=10.500-20.000/60.000", and a finish of 0 or less leaves the end blank.
		if (params == null || !params.time || params.start == -1) {
			return;
		}
		hdr.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
		final StringBuffer sb = new StringBuffer();
		sb.append("npt=").append(timeToString(params, params.start));
		sb.append('-');
		if (params.finish > 0) {
			sb.append(timeToString(params, params.finish));
		}
		sb.append('/');
		sb.append(timeToString(params, fd.getDuration() / 1000));
		hdr.setHeader(TIME_SEEK_RANGE, sb.toString());
	}
	private static String timeToString(final TranscodeParams params, final long time) {
		// Answers use the notation of the request: seconds with three decimals and English symbols
		// so the separator is '.', or the form from Time.getDuration when the request used colons.
		if (!params.hourFormat) {
			return DECIMAL_FORMAT.get().format(time / SECONDS);
		} else {
			return Time.getDuration(time, true, true);
		}
	}
	
	/**
	 * Parse range request headers.
	 */
	private TranscodeParams getRangeParams(final FileData fd, final HttpServletRequest req) {
		final TranscodeParams params = new TranscodeParams();
		// substring(6) drops a six-character prefix such as "bytes=" unread; "bytes=100-199" gives
		// start 100 and finish 199, while "bytes=500-" takes the file's last byte as finish.
		String rangeHeader = req.getHeader(RANGE_HEADER);
		if (rangeHeader == null) {
			checkTimeRange(fd, req, params);
			return params;
		} 
		rangeHeader = rangeHeader.trim();
		final String[] ary = Strings.fastCharSingleSplit(rangeHeader.substring(6), '-');
		final long start = Long.parseLong(ary[0]);
		final long finish = ary[1] != null && ary[1].length() > 0 ? Long.parseLong(ary[1]) : fd.getSize() - 1;
		params.start = start;
		params.finish = finish;
		params.range = true;
		// A TimeSeekRange header, when present, overwrites start and finish with times, while
		// range stays true.
		checkTimeRange(fd, req, params);
		return params;
	}
	
	/**
	 * Check for extended ranges.
	 */
	private void checkTimeRange(final FileData fd, final HttpServletRequest req, final TranscodeParams params) {
		// Example: "npt=10.5-20" splits at '=' and then '-' into "10.5" and "20", which
		// parseDoubleTime turns into 10500 and 20000 ms; a colon in the start selects
		// parseHourTime and the hour output format.
		String rangeHeader = req.getHeader(TIME_SEEK_RANGE);
		if (rangeHeader == null) {
			return;
		}
		rangeHeader = rangeHeader.trim();
		if (rangeHeader.length() == 0) {
			return;
		}
		final String[] npt = Strings.fastCharSingleSplit(rangeHeader, '=');
		if (npt[1] == null) {
			return;
		}
		//NPT
		final String[] ts = Strings.fastCharSingleSplit(npt[1], '-');
		final String tstart = ts[0];
		final String tfinish = ts[1];
		if (tstart.indexOf(':') > -1) {
			params.start = parseHourTime(tstart);
			params.finish = parseHourTime(tfinish);
			params.hourFormat = true;
		} else {
			params.start = parseDoubleTime(tstart);
			params.finish = parseDoubleTime(tfinish);
			params.hourFormat = false;
		}
		// A finish of zero or less, as from an open end like "npt=10-", means the end of the media
		// when the duration is known.
		if (params.finish <= 0 && fd.getDuration() > 0) {
			params.finish = fd.getDuration() / 1000;
		}
		params.time = true;
	}

	/**
	 * Convert string to millis.
	 */
	private static long parseDoubleTime(String timeString) {
		// Turns seconds as decimal text into millis; null, blank or unparseable input gives 0, so
		// a bad value acts like the start.
		if (timeString == null) {
			return 0;
		}
		timeString = timeString.trim();
		if (timeString.length() == 0) {
			return 0;
		}
		try {
			return (long)(Double.parseDouble(timeString)*SECONDS);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * Example: "01:02:03.5" gives 500 from the fraction plus 3 s, 2 min and 1 h, 3723500 in all.
	 * Fields are read from hours down, so "01:02" means 1 h 2 min; fields past the third are
	 * ignored, and any parse failure yields 0.
	 */
	private static long parseHourTime(String timeString) {
		if (timeString == null) {
			return 0;
		}
		timeString = timeString.trim();
		if (timeString.length() == 0) {
			return 0;
		}
		final long[] parts = new long[3];
		long millis;
		try {
			final String[] ary = Strings.fastCharSingleSplit(timeString, '.');
			// The fraction is of a second: ".5" gives 500.
			millis = ary[1] == null ? 0 : (long)(Double.parseDouble("0." + ary[1])*SECONDS);
			final List<String> sparts = Strings.fastSplit(ary[0], ':');
			for (int i=0; i<parts.length && i<sparts.size(); i++) {
				parts[i] = parseLong(sparts.get(i));
			}
		} catch (Exception e) {
			return 0;
		}
		return millis + parts[2] * 1000  + parts[1] * 60 * 1000 + parts[0] * 60 * 60 * 1000;
	}
	
	/**
	 * An empty field counts as 0, so "01::30" has zero minutes.
	 */
	private static long parseLong(final String time) {
		return null==time || time.length() == 0 ? 0 : Long.parseLong(time);
	}

	/**
	 * Init bytes response headers.
	 */
	private long initBytesRange(final HttpHeaders hdr, final FileData fd,
			final TranscodeParams params) throws IOException {
		// A range exists when either start or finish differs from -1, which holds for byte ranges
		// and for time seeks mapped to bytes.
		if (params != null && (params.start != -1 || params.finish != -1)) {
			final long length = params.length() + 1;
			final long size = fd.getSize();
			hdr.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
			// Content-Range is set only for a byte Range request. A time seek mapped to bytes gets
			// status 206 and the Content-Length of the part it sends.
			hdr.setHeader(CONTENT_LENGTH, Long.toString(length));
			if (params.range) {
				hdr.setHeader(CONTENT_RANGE, BYTES + " " + params.start + "-" + params.finish + "/" + size);
			}
			return length;
		} else {
			return -1;
		}
	}

	/**
	 * Prepare HttpHeaders.
	 */
	private HttpHeaders makeHeaders(final HttpServletRequest req, final FileData fd, final DlnaResult dr,
			final Long size) {
		final HttpHeaders hdr = new HttpHeaders();
		hdr.setContentType(dr.getMimeString());
		if (size != null) {
			hdr.setHeader(CONTENT_LENGTH, size.toString());
			hdr.setHeader(ACCEPT_RANGES, BYTES);
		}
		// A TransferMode.DLNA.ORG value not found in DlnaTransferMode.MAP is treated like a
		// missing header, so photos default to Interactive and everything else to Streaming.
		DlnaTransferMode dtm = getDlnaTransferMode(req);
		if (dtm == null) {
			switch (fd.getMediaClass()) {
			case PHOTO:
				dtm = DlnaTransferMode.Interactive;
				break;
			default:
				dtm = DlnaTransferMode.Streaming;
				break;
			}
		}
		if (dtm != null) {
			hdr.setHeader("TransferMode.DLNA.ORG", dtm.name());
		}
		// contentFeatures.dlna.org is returned only when the client asked for it with
		// getcontentFeatures.dlna.org.
		if (req.getHeader(GET_CONTENT_FEATURES_DLNA_ORG) != null) {
			hdr.setHeader(CONTENT_FEATURES_DLNA_ORG, dr.record.toString(false));
		}
		return hdr;
	}
	
	/**
	 * Send thumb image.
	 */
	private void serveThumb(final FileData fd, final HttpServletRequest req,
			final HttpServletResponse res, final boolean head) throws Exception {
		// Files not marked for thumbnails get 404 without any attempt to generate one.
		if (!fd.isMakeThumb()) {
			error(res, HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		if (!fd.isThumbCreated()) {
			// The FileData is saved after either outcome of makeThumb, so the result of the
			// attempt is stored; a failed attempt answers 404.
			if (!srv().getPlugins().makeThumb(fd)) {
				plugins.saveFileData(fd);
				error(res, HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			plugins.saveFileData(fd);
		}
		// Passing the thumbnail size as the size makes makeHeaders send it as Content-Length.
		final HttpHeaders hdr = makeHeaders(req, fd, DlnaResult.THUMB_RESULT, fd.getThumbSize());
		if (isDebugHeaders()) {
			log.debug("Thumb RESPONSE:\n{}", hdr);
		}
		hdr.apply(res);
		if (head) {
			return;
		}
		try {
			// Write errors here are only logged; no error status follows.
			Streams.copy(new ByteArrayInputStream(fd.getThumbData()), res.getOutputStream(), false);
		} catch (Exception e) {
			log.debug("Thumb serve error: {}", e.toString());
		}
	}
	
	/**
	 * IsDebugHeaders.
	 */
	private static boolean isDebugHeaders() {
		return Cfg.DEBUG_HTTP.get();
	}
	
	/**
	 * Get DLNA TransferMode.
	 */
	private DlnaTransferMode getDlnaTransferMode(final HttpServletRequest req) {
		final String hdr = req.getHeader("TransferMode.DLNA.ORG");
		return hdr != null ? DlnaTransferMode.MAP.get(hdr) : null;
	}
	
	/**
	 * Log number of connections per IP address, enforce licensing.
	 */
	private void countRequest(final String remoteAddress, final int value) {
		// Removing and then re-adding keeps zero counts out of the map: a decrement for an address
		// with no entry is ignored, and a count that drops to zero removes the entry.
		synchronized (ipmap) {
			Integer count = ipmap.remove(remoteAddress);
			if (count == null) {
				if (value < 0) {
					return;
				} else {
					count = Integer.valueOf(0);
				}
			}
			count = count + value;
			if (count > 0) {
				ipmap.put(remoteAddress, count);
			}
		}
	}
	/**
	 * Sums the counts of every address except the given one.
	 */
	private int getRequestCount(final String skipAdress) {
		int rv = 0;
		synchronized (ipmap) {
			for (final String ip : ipmap.keySet()) {
				if (!ip.equals(skipAdress)) {
					rv += Lang.nvl(ipmap.get(ip), 0);
				}
			}
		}
		return rv;
	}
		
	@Override
	protected Logger getLog() {
		return log;
	}
	
	private static final DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.ENGLISH);
	/**
	 * DecimalFormat is not thread-safe, so each thread gets its own "0.000" formatter; 10500 ms
	 * divided by 1000 formats as "10.500".
	 */
	private static final ThreadLocal<DecimalFormat> DECIMAL_FORMAT = new ThreadLocal<DecimalFormat>() {
		protected DecimalFormat initialValue() {
			return new DecimalFormat("0.000", dfs);
		}
	};
	
	/**
	 * Prints parseHourTime("01:0:0.000"), which is one hour, 3600000.
	 */
	public static void main(final String[] args) {
		System.out.println(parseHourTime("01:0:0.000"));
	}
	
}

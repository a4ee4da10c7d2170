/*
 * Drives one libVLC playback through the shared VlcFactory: start builds a media from the input
 * path, attaches the sout chain and extra options, creates a player, wires any registered event
 * callbacks and plays, then polls until the media reports PLAYING. The transcode and destination
 * settings (tcd, std) and the option list (cmd) are filled in before start. After start, an
 * optional position can be applied, and dispose releases the media and player. Callbacks must be
 * registered before start to be attached.
 */
package com.seltetec.vlc;

import com.seltetec.util.Threads;
import com.seltetec.vlc.facade.VlcException;
import com.seltetec.vlc.facade.VlcFactory;
import com.seltetec.vlc.facade.VlcMediaState;
import com.seltetec.vlc.internal.LibVlcCallback;
import com.seltetec.vlc.internal.LibVlcEventType;
import com.seltetec.vlc.internal.LibVlcMedia;
import com.seltetec.vlc.internal.LibVlcPlayer;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class VlcNative extends Vlc {
	/**
	 * Passed to the base class, which appears to use it as the prefix for options held in cmd.
	 */
	private static final String CMD_PREFIX = ":";
	
	private final VlcFactory factory;
	private LibVlcMedia media;
	private LibVlcPlayer player;
	private Integer videoTrack;
	private Float position;
	
	/**
	 * Event callbacks keyed by event type, so each type keeps only the last callback added; the
	 * same map drives both attaching and detaching.
	 */
	private final Map<LibVlcEventType, LibVlcCallback> pevents = new EnumMap<LibVlcEventType, LibVlcCallback>(LibVlcEventType.class);
	
	public VlcNative(VlcFactory factory) {
		super(CMD_PREFIX);
		this.factory = factory;
		// The destination part of the sout chain writes to a file-style target; VlcPlugin.stream
		// later sets that target to the pipe path.
		std.setAccess("file");
	}
	
	public void addPlayerCallback(LibVlcEventType eventType, LibVlcCallback callback) {
		pevents.put(eventType, callback);
	}
	
	public Integer getVideoTrack() {
		return videoTrack;
	}

	public void setVideoTrack(Integer videoTrack) {
		this.videoTrack = videoTrack;
	}

	public void start() throws Exception {
		// Options are added to the media before the player is created from it, so the sout string
		// and cmd entries must be in place first.
		media = factory.newMediaFromPath(input);
		if(media==null) {
			throw new VlcException(getErr("Error creating new media"));
		}
		
		// The sout chain is added only when both the transcode and destination parts hold
		// settings.
		if(tcd.size()>0 && std.size()>0) {
			factory.addMediaOption(media, ":sout=#" + tcd + ":" + std);
		}

		addOptions(cmd);
		
		player = factory.newPlayer(media);
		if(player==null) {
			throw new VlcException(getErr("Error creating media player"));
		}
		
		// Callbacks are attached before play so that no early events are missed.
		for(LibVlcEventType et : pevents.keySet())
			factory.attachPlayerCallback(player, et, pevents.get(et));
		
		if(factory.play(player)!=0) {
			throw new VlcException(getErr("Error start playing"));
		}
		
		// wait up to 10 x 50 ms for the media to reach the playing state
		boolean playing = false;
		int count = 0;
		// count++<10 allows at most ten polls; a PLAYING state sets playing and continue re-tests
		// the loop condition, which then exits.
		while(!playing && count++<10) {
			// If the sleep reports false, start returns quietly without setting the video track or
			// logging.
			if(!Threads.sleep(50))
				return;

			VlcMediaState state = factory.getMediaState(media);
			switch(state) {
			case PLAYING :
				playing = true;
				continue;
			case ERROR :
			case STOPPED :
			case ENDED :
			// Any of these states means playback has failed or halted before it began, so start
			// aborts with the libVLC error text appended.
			case PAUSED : {
				throw new VlcException(getErr("Error media state: " + state));
			}
			default :
				// keep waiting
			}
		}

		// A failure to select the track is only logged; the stream still proceeds on the default
		// track.
		if(videoTrack!=null && factory.setVideoTrack(player, videoTrack)!=0) {
			log.debug(getErr("Error setting video track: " + videoTrack));
		}
		
		log.debug("Playing: {} on {}", input, std.get("dst"));
	}
	
	private void addOptions(List<String> list) throws VlcException {
		for(String op : list)
			factory.addMediaOption(media, op);
	}
	
	public void setPosition(Float position) {
		this.position = position;
	}
	
	public boolean hasPosition() {
		return position!=null;
	}
	
	public void pause() {
		factory.pause(player);
	}
	
	public void pause(boolean force) {
		factory.pause(player, force);
	}
	
	public void adjustPosition() {
		// Applies only when a position was set, so callers may invoke it unconditionally.
		if(hasPosition())
			factory.setPosition(player, position);
	}
	
	public void dispose() {
		// The media is released first; the player is then stopped and its callbacks detached
		// before it too is disposed.
		media = factory.dispose(media);
		if(player!=null) {
			factory.stop(player);
			for(LibVlcEventType et : pevents.keySet())
				factory.detachPlayerCallback(player, et, pevents.get(et));
		}
		player = factory.dispose(player);
	}
	
	private String getErr(String msg) {
		// The last libVLC error is appended only when it is non-null and non-empty, e.g. "Error
		// start playing: <libvlc text>"; otherwise the bare message is returned.
		String err = factory.getLastError(true);
		return err!=null && err.length() > 0 ? msg + ": " + err : msg;
	}
	
}

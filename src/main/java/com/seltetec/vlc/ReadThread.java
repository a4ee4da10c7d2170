/*
 * A producer thread between an input stream and one consumer: the consumer takes from queue and
 * returns buffers to free, while other threads may set skip or call drain at any time.
 */
package com.seltetec.vlc;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads VLC's output in chunks into buffers taken from free and hands them on through queue; the
 * consumer gives each buffer back to free once written. The fixed number of buffers holds the
 * reader back when the consumer is slower. At the end of the input a buffer with len -1 is
 * queued.
 */
class ReadThread extends Thread {
	private static final Logger log = LoggerFactory.getLogger(ReadThread.class);
	private static final int BUFFERS = 256;
	
	public final BlockingQueue<Buf> queue = new LinkedBlockingQueue<Buf>();
	public final BlockingQueue<Buf> free = new LinkedBlockingQueue<Buf>();
	
	private final InputStream is;
	private final int chunkSize;
	private volatile boolean skip;
	private volatile boolean drain;
	
	ReadThread(InputStream is, int chunkSize) {
		super("VLC read");
		// A daemon, so a blocked read never keeps the JVM alive.
		setDaemon(true);
		this.is = is;
		this.chunkSize = chunkSize;
		for(int i=0; i<BUFFERS; i++)
			free.add(new Buf(chunkSize));
	}
	
	/**
	 * While on, what is read is dropped.
	 */
	public void setSkip(boolean skip) {
		this.skip = skip;
	}
	
	/**
	 * The consumer is done: from now on everything is read and dropped, so the writer never
	 * blocks, until the input ends. Buffers still queued go back to free.
	 */
	public void drain() {
		drain = true;
		queue.drainTo(free);
	}
	
	@Override
	public void run() {
		// waste is used once draining starts, so no pooled buffer is taken even if free is empty.
		final Buf waste = new Buf(chunkSize);
		try {
			for(;;) {
				// free.take blocks while all 256 buffers are queued or being written, which stalls
				// the reader.
				Buf buf = drain ? waste : free.take();
				int len = is.read(buf.data, 0, buf.data.length);
				if(len==-1)
					break;
				
				if(drain || skip) {
					// Skipped chunks go straight back to the pool, so skipping never empties free.
					if(buf!=waste)
						free.offer(buf);
					continue;
				}
				
				buf.len = len;
				queue.offer(buf);
			}
		} catch(InterruptedException e) {
			// An interrupt ends the thread without queuing the end marker.
			return;
		} catch(IOException e) {
			// A read error ends the stream like the end of input, so the consumer still gets the
			// marker.
			log.debug("VLC read: {}", e.toString());
		}
		
		Buf end = new Buf(0);
		end.len = -1;
		queue.offer(end);
	}
}

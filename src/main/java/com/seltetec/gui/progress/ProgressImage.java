/*
 * Animates a throbber in a CLabel by having run reschedule itself with Display.timerExec after
 * each frame. setActive(true) saves the label's image and text, shows the wait message and draws
 * the first frame at once; setActive(false) cancels the pending timer and puts the saved image
 * back. active is the flag run checks to stop, and every call must come from the display thread,
 * since each one touches the label.
 */
package com.seltetec.gui.progress;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;

/**
 * While active, a CLabel shows the throbber and the wait message instead of its own image and
 * text, which come back when it stops.
 */
public final class ProgressImage implements Runnable {

    private final CLabel label;
    private final Throbber16 throbber;
    /**
     * Read when activation starts; changing it mid-animation does not change the text shown.
     */
    private String waitMsg;
    private boolean active;
    private int frame;
    private Image savedImage;
    private String savedText;

    public ProgressImage(CLabel label, Throbber16 throbber) {
        this.label = label;
        this.throbber = throbber;
    }

    public void setWaitMsg(String waitMsg) {
        this.waitMsg = waitMsg;
    }

    public void setActive(boolean active) {
        // Repeated calls with the same state do nothing, so the saved image and text are taken
        // only once per activation.
        if (this.active == active || label.isDisposed()) {
            return;
        }
        this.active = active;
        if (active) {
            savedImage = label.getImage();
            savedText = label.getText();
            if (waitMsg != null) {
                label.setText(waitMsg);
            }
            // Each activation starts at the first frame, and run shows it at once without waiting
            // a delay.
            frame = 0;
            run();
        } else {
            // A time of -1 cancels the queued run, so no frame is painted after the image is
            // restored.
            label.getDisplay().timerExec(-1, this);
            label.setImage(savedImage);
            // The owner may have changed the text meanwhile; only the wait message is undone.
            if (waitMsg != null && waitMsg.equals(label.getText())) {
                label.setText(savedText);
            }
        }
    }

    @Override
    public void run() {
        if (!active || label.isDisposed()) {
            return;
        }
        Image[] frames = throbber.getFrames();
        label.setImage(frames[frame]);
        // Wraps around: with 8 frames the order is 0 to 7, then 0 again.
        frame = (frame + 1) % frames.length;
        label.getDisplay().timerExec(throbber.getDelay(), this);
    }
}

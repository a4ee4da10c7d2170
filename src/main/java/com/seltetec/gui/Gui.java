/*
 * Static helpers shared by the dialogs and panels: the logger, the localized messages, the
 * application icons, cached images and fonts, and check boxes and spinners bound to config values.
 * Images and fonts come from the JFace registries, keyed by resource path or font description.
 * Repeated calls therefore return one shared object, and callers must not dispose it. The config
 * controls take their first state from the config when they are built and store the user's changes
 * through its set method.
 */
package com.seltetec.gui;

import com.seltetec.srv.Cfg;
import com.seltetec.srv.config.BoolConfig;
import com.seltetec.srv.config.IntConfig;
import com.seltetec.util.Platform;
import com.seltetec.util.i18n.Lc;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared GUI resources and helpers: messages, log, images and fonts kept in the JFace
 * registries (disposed with the display), and controls bound to config values.
 */
public final class Gui {

  public static final Logger log = LoggerFactory.getLogger("com.seltetec.gui");
  /**
   * Built once, when the class loads, for the locale Cfg.LOCALE returns at that moment.
   */
  public static final GuiMsg msg = Lc.create(GuiMsg.class, Cfg.LOCALE.get());

  /** The sizes the application icon ships in. */
  private static final int[] ICON_SIZES = {16, 32, 48, 128};

  /** Opens the link's target (the href of a Link) with the system's program. */
  public static final Listener EXTERNAL_URL = new Listener() {
    public void handleEvent(Event event) {
      // A null href is ignored, and a launch that returns false (no program for the target) is
      // only logged.
      if (event.text != null && !Program.launch(event.text)) {
        log.error("Cannot open " + event.text);
      }
    }
  };

  private Gui() {}

  /** On Mac the Dock shows the bundle's icon, so the shells carry none. */
  public static boolean useAppIcon() {
    return !Platform.isMac();
  }

  public static Image[] getAppIcons() {
    // One image per entry of ICON_SIZES, in that order: 16, 32, 48, then 128. setImages therefore
    // receives every size and the platform picks the closest one.
    Image[] images = new Image[ICON_SIZES.length];
    for (int i = 0; i < ICON_SIZES.length; i++) {
      images[i] = getAppIcon(ICON_SIZES[i]);
    }
    return images;
  }

  public static Image getAppIcon(int size) {
    // A size of 32, for example, maps to /com/seltetec/gui/rc/app32.png.
    return regImage("/com/seltetec/gui/rc/app" + size + ".png");
  }

  /** Loads a class path image once; later calls return the same image. */
  public static Image regImage(String path) {
    // The registry owns the image and disposes it together with the display, so callers share it
    // and must not dispose it themselves.
    ImageRegistry reg = JFaceResources.getImageRegistry();
    Image image = reg.get(path);
    if (image == null) {
      // put stores only a descriptor, and the second get creates the image. The registry, not this
      // method, holds the result.
      reg.put(path, ImageDescriptor.createFromURL(Gui.class.getResource(path)));
      image = reg.get(path);
    }
    return image;
  }

  public static Font regFont(FontData[] fdata) {
    // The key joins each FontData's toString with ';'. Two arrays that describe the same fonts in
    // the same order therefore map to one registered Font.
    StringBuilder key = new StringBuilder();
    for (FontData fd : fdata) {
      key.append(fd.toString()).append(';');
    }
    String skey = key.toString();
    // Only the first call with a given key registers the font. Later calls reuse the existing
    // entry, which stays owned by the registry.
    if (!JFaceResources.getFontRegistry().hasValueFor(skey)) {
      JFaceResources.getFontRegistry().put(skey, fdata);
    }
    return JFaceResources.getFontRegistry().get(skey);
  }

  /** Copies of fdata with the height changed by delta points. */
  public static FontData[] resizeFont(FontData[] fdata, int delta) {
    FontData[] resized = new FontData[fdata.length];
    for (int i = 0; i < fdata.length; i++) {
      // Name and style are kept and only the height moves. For example, height 9 with delta 2
      // gives 11, and delta -1 gives 8.
      resized[i] = new FontData(fdata[i].getName(), fdata[i].getHeight() + delta, fdata[i].getStyle());
    }
    return resized;
  }

  public static GridData gdFillHorizontal() {
    return new GridData(GridData.FILL_HORIZONTAL);
  }

  public static Button configCheckBox(Composite parent, BoolConfig cfg, String text) {
    return configCheckBox(parent, cfg, text, null, false);
  }

  /**
   * separate puts the check box apart from the controls above it.
   */
  public static Button configCheckBox(Composite parent, BoolConfig cfg, String text, boolean separate) {
    return configCheckBox(parent, cfg, text, null, separate);
  }

  /**
   * Switching the check box on first shows warn and asks to go on; a refusal leaves it off.
   */
  public static Button configCheckBox(Composite parent, BoolConfig cfg, String text, String warn) {
    return configCheckBox(parent, cfg, text, warn, false);
  }

  private static Button configCheckBox(Composite parent, final BoolConfig cfg, String text,
      final String warn, boolean separate) {
    final Button button = new Button(parent, SWT.CHECK);
    button.setText(text);
    // The box starts from the stored value. Only the listener below writes the config.
    button.setSelection(cfg.get().booleanValue());
    if (separate) {
      GridData gd = new GridData();
      // Ten pixels of vertical indent set the box apart. This GridData replaces any layout data,
      // so the parent must use a GridLayout.
      gd.verticalIndent = 10;
      button.setLayoutData(gd);
    }
    button.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event event) {
        boolean on = button.getSelection();
        // Only switching on asks for confirmation, and only when warn is given. Switching off is
        // stored at once.
        if (on && warn != null && !MessageDialogEx.openConfirm(button.getShell(), msg.shortName(), warn)) {
          // On refusal the box is reset, and the return skips cfg.set, so the config stays
          // untouched.
          button.setSelection(false);
          return;
        }
        cfg.set(on);
      }
    });
    return button;
  }

  /**
   * A spinner showing cfg. With immediate, every change is stored at once (before the caller's
   * own selection listeners run); otherwise it is stored when the spinner loses the focus.
   */
  public static Spinner configSpinner(Composite parent, int style, final IntConfig cfg, int min,
      int max, int increment, int pageIncrement, boolean immediate) {
    final Spinner spinner = new Spinner(parent, style);
    // setValues applies the selection, min, max, zero decimal digits and both increments in one
    // call.
    spinner.setValues(cfg.get().intValue(), min, max, 0, increment, pageIncrement);
    // This listener is added first, so with immediate it runs before any Selection listener the
    // caller adds later. Without immediate, typed or stepped values reach cfg only on FocusOut.
    spinner.addListener(immediate ? SWT.Selection : SWT.FocusOut, new Listener() {
      public void handleEvent(Event event) {
        // Only a changed value is stored, so a focus loss with nothing changed makes no set call.
        if (spinner.getSelection() != cfg.get().intValue()) cfg.set(spinner.getSelection());
      }
    });
    return spinner;
  }
}

/*
 * A JFace window with one read-only text area that shows log output as it happens. createContents
 * builds the text and creates an Appender, which registers itself on logback's root logger. The
 * appender formats each event with PATTERN on whatever thread logs, then queues the line to the
 * SWT display thread with asyncExec, where the private append writes it into the text. close
 * detaches and stops the appender before the shell goes away, and a line already queued by then is
 * dropped by the isDisposed check.
 */
package com.seltetec.gui.log;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.seltetec.gui.Gui;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.LoggerFactory;

/**
 * Shows the log lines that come while it is open: an appender on the root logger, added on open
 * and removed when the window closes, hands each line to the display thread.
 */
public class LogWindow extends Window implements ILogWindow {

    /**
     * Time to the millisecond, level padded to five characters, logger name shortened to about 20
     * characters, message, line break, then any stack trace.
     */
    private static final String PATTERN = "%d{HH:mm:ss.SSS} %-5level %logger{20} - %msg%n%ex";

    private Text text;
    /**
     * Set in createContents and cleared in close; null means no appender is attached, so a second
     * close leaves it alone.
     */
    private Appender appender;

    public LogWindow(Shell parent) {
        super(parent);
        // SHELL_TRIM gives a resizable window with title bar, minimize, maximize and close.
        setShellStyle(SWT.SHELL_TRIM);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Gui.msg.logTitle());
        if (Gui.useAppIcon()) shell.setImages(Gui.getAppIcons());
        shell.setLayout(new FillLayout());
    }

    @Override
    protected Control createContents(Composite parent) {
        text = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
        // The appender attaches itself in its constructor, so lines reach the window from the
        // moment the contents exist; lines logged earlier are not shown.
        appender = new Appender(parent.getDisplay());
        return text;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(700, 400);
    }

    @Override
    public boolean close() {
        // Detach before super.close disposes the shell, so the root logger stops handing events to
        // this window.
        if (appender != null) {
            appender.detach();
            appender = null;
        }
        return super.close();
    }

    @Override
    public boolean isClosed() {
        // The shell is null before open creates it and disposed after close; either counts as
        // closed.
        return getShell() == null || getShell().isDisposed();
    }

    @Override
    public void activate() {
        Shell shell = getShell();
        if (shell.getMinimized()) {
            shell.setMinimized(false);
        }
        shell.forceActive();
    }

    private void append(String line) {
        // Runs on the display thread through asyncExec; a line queued just before close can arrive
        // after the text is disposed, so it is dropped here.
        if (!text.isDisposed()) {
            text.append(line);
        }
    }

    /**
     * Appender that formats on the logging thread and hands the finished string to SWT;
     * AppenderBase passes events to append only while the appender is started.
     */
    private final class Appender extends AppenderBase<ILoggingEvent> {

        private final Display display;
        private final PatternLayout layout = new PatternLayout();
        private final Logger root;

        Appender(Display display) {
            this.display = display;
            // The cast holds only when logback is the slf4j binding in use.
            LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
            setContext(ctx);
            setName("LogWindow");
            layout.setContext(ctx);
            layout.setPattern(PATTERN);
            // The layout and the appender are both started before the appender is added to the
            // root logger, since logback ignores events for an appender that is not started.
            layout.start();
            start();
            root = ctx.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
            root.addAppender(this);
        }

        void detach() {
            root.detachAppender(this);
            stop();
        }

        @Override
        protected void append(ILoggingEvent event) {
            // Formatted here, on the logging thread, so only the string crosses to the display
            // thread.
            final String line = layout.doLayout(event);
            // Once the display is disposed lines are dropped, since asyncExec on a disposed
            // display throws.
            if (!display.isDisposed()) {
                display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        LogWindow.this.append(line);
                    }
                });
            }
        }
    }
}

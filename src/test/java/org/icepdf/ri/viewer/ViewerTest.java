package org.icepdf.ri.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.views.DocumentViewController;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the jobs of the guide viewer through its public calls; runs under a display (Xvfb).
 */
public class ViewerTest {

	private static File s_home;
	/**
	 * JUnit builds a new instance per test, so each test gets its own owner frame, and tearDown
	 * disposes it.
	 */
	private JFrame m_frame = new JFrame();

	/**
	 * Points ICEpdf at an existing settings folder so it asks no modal question.
	 */
	@BeforeClass
	public static void setUpHome() throws Exception {
		s_home = Files.createTempDirectory("swingri").toFile(); //$NON-NLS-1$
		// This is set before any Viewer exists, so every test reads the same settings folder.
		System.setProperty("swingri.home", s_home.getPath()); //$NON-NLS-1$
	}

	/**
	 * Disposes every window a test left open.
	 */
	@After
	public void tearDown() throws Exception {
		// Disposing on the event thread keeps Swing state single-threaded, and no window carries
		// over into the next test.
		SwingUtilities.invokeAndWait(() -> {
			for (Window lWindow : Window.getWindows())
				lWindow.dispose();
		});
	}

	/**
	 * Opens the guide in a dialog owned by a frame, then by a dialog.
	 */
	@Test
	public void opensGuideInDialogOwnedByFrameOrDialog() throws Exception {
		Viewer lViewer = Viewer.getInstance(m_frame, "Wegleitung", "Hilfe", null, true); //$NON-NLS-1$ //$NON-NLS-2$
		JDialog lDialog = field(lViewer, "m_dialog"); //$NON-NLS-1$
		assertTrue(lDialog.isVisible());
		assertSame(m_frame, lDialog.getOwner());
		assertEquals("Hilfe", lDialog.getTitle()); //$NON-NLS-1$
		assertEquals(new Dimension(750, 550), lDialog.getSize());
		assertEquals(3, this.<SwingController> field(lViewer, "m_swingController").getDocument().getNumberOfPages()); //$NON-NLS-1$
		Hashtable<String, ?> lDestinations = field(lViewer, "m_destinations"); //$NON-NLS-1$
		assertEquals(3, lDestinations.size());
		assertTrue(lDestinations.keySet().containsAll(Arrays.asList("_Einleitung", "Bedienung", "Suchen"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		JDialog lOwner = new JDialog(m_frame);
		lViewer = Viewer.getInstance(lOwner, null, null, true);
		assertSame(lOwner, this.<JDialog> field(lViewer, "m_dialog").getOwner()); //$NON-NLS-1$
	}

	/**
	 * Jumps to bookmarks by name, by the first-character fallback, to the first page, also without a dialog.
	 */
	@Test
	public void jumpsToBookmarksByName() throws Exception {
		Viewer lViewer = Viewer.getInstance(m_frame, null, null, null, true);
		assertEquals(1, pageAfterJump(lViewer, "Bedienung")); //$NON-NLS-1$
		assertEquals(2, pageAfterJump(lViewer, "Suchen")); //$NON-NLS-1$
		// Only "_Einleitung" is a key, so page 0 here comes from the first-character fallback, not
		// an exact match.
		assertEquals(0, pageAfterJump(lViewer, "Einleitung")); //$NON-NLS-1$
		// Moving to page 2 first makes the next result of 0 prove a real jump rather than an
		// unchanged page.
		pageAfterJump(lViewer, "Suchen"); //$NON-NLS-1$
		assertEquals(0, pageAfterJump(lViewer, null));
		pageAfterJump(lViewer, "Suchen"); //$NON-NLS-1$
		// An unknown name still lands on page 0, and the message is the only sign of the miss.
		String lOut = captureOut(() -> assertEquals(0, pageAfterJump(lViewer, "Anhang"))); //$NON-NLS-1$
		assertTrue(lOut, lOut.contains("Destination: Anhang not found!")); //$NON-NLS-1$

		// A JWindow owner yields a viewer without a dialog, and jumps must still work.
		Viewer lWithoutDialog = Viewer.getInstance(new JWindow(m_frame), null, null, null, true);
		assertEquals(1, pageAfterJump(lWithoutDialog, "Bedienung")); //$NON-NLS-1$
	}

	/**
	 * A properties file maximizes the dialog; an empty path is taken as none.
	 */
	@Test
	public void settingsMaximizeDialogAndEmptyPathMeansNone() throws Exception {
		File lProperties = new File(s_home, "maximized.properties"); //$NON-NLS-1$
		try (FileWriter lWriter = new FileWriter(lProperties)) {
			lWriter.write("application.startmaximized=true\n"); //$NON-NLS-1$
		}
		Viewer lViewer = Viewer.getInstance(m_frame, null, null, lProperties.getPath(), true);
		Dimension lMax = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getSize();
		assertEquals(lMax, this.<JDialog> field(lViewer, "m_dialog").getSize()); //$NON-NLS-1$

		// An empty path must give the default 750 x 550 size, the same as passing null.
		lViewer = Viewer.getInstance(m_frame, null, null, "", true); //$NON-NLS-1$
		assertEquals(new Dimension(750, 550), this.<JDialog> field(lViewer, "m_dialog").getSize()); //$NON-NLS-1$
	}

	/**
	 * A second getInstance disposes the former dialog, closes its document and shows the guide anew.
	 */
	@Test
	public void reopenDisposesFormerDialog() throws Exception {
		Viewer lViewer = Viewer.getInstance(m_frame, null, null, null, true);
		JDialog lFirst = field(lViewer, "m_dialog"); //$NON-NLS-1$
		SwingController lFirstController = field(lViewer, "m_swingController"); //$NON-NLS-1$
		lViewer = Viewer.getInstance(m_frame, null, null, null, true);
		JDialog lSecond = field(lViewer, "m_dialog"); //$NON-NLS-1$
		assertFalse(lFirst.isDisplayable());
		assertNull(lFirstController.getDocument());
		assertTrue(lSecond.isVisible());
		assertEquals(3, this.<SwingController> field(lViewer, "m_swingController").getDocument().getNumberOfPages()); //$NON-NLS-1$
	}

	/**
	 * Closing the dialog frees the document; a later jump is refused.
	 */
	@Test
	public void closingDialogFreesDocument() throws Exception {
		Viewer lViewer = Viewer.getInstance(m_frame, null, null, null, true);
		JDialog lDialog = field(lViewer, "m_dialog"); //$NON-NLS-1$
		// This is the event the close button sends, so the dialog's close handling runs as it
		// would for a user.
		SwingUtilities.invokeAndWait(() -> lDialog.dispatchEvent(new WindowEvent(lDialog, WindowEvent.WINDOW_CLOSING)));
		assertFalse(lDialog.isDisplayable());
		String lOut = captureOut(() -> lViewer.showDestination("Bedienung")); //$NON-NLS-1$
		assertTrue(lOut, lOut.contains("DocumentViewController is null!")); //$NON-NLS-1$
	}

	/**
	 * The development start prints the bookmark keys.
	 */
	@Test
	public void mainPrintsBookmarkKeys() throws Exception {
		String lOut = captureOut(() -> Viewer.main(new String[0]));
		// The line separator makes each key match only as the end of a printed line.
		for (String lKey : new String[] { "_Einleitung", "Bedienung", "Suchen" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertTrue(lOut, lOut.contains(lKey + System.lineSeparator()));
	}

	/**
	 * Window mode opens ICEpdf's viewer frame and returns the viewer; called on the event thread, as a Swing host does,
	 * since ICEpdf builds the frame's views while it opens the document.
	 */
	@Test
	public void windowModeOpensViewerFrame() throws Exception {
		File lProperties = new File(s_home, "window.properties"); //$NON-NLS-1$
		// An empty file is enough; if the file already exists, createNewFile returns false and the
		// file is used as it is.
		lProperties.createNewFile();
		// The array lets the lambda hand its result back, since locals it captures must be
		// effectively final.
		Viewer[] lViewer = new Viewer[1];
		SwingUtilities.invokeAndWait(() -> lViewer[0] = Viewer.getInstance(null, "Wegleitung", "Hilfe", lProperties.getPath(), false)); //$NON-NLS-1$ //$NON-NLS-2$
		assertNotNull(lViewer[0]);
		boolean lShown = false;
		for (Frame lFrame : Frame.getFrames())
			lShown |= lFrame.isVisible() && lFrame.getTitle().contains("Wegleitung.pdf"); //$NON-NLS-1$
		assertTrue(lShown);
	}

	/**
	 * Jumps to the destination and returns the page index the viewer then shows.
	 */
	private int pageAfterJump(Viewer viewer, String destination) throws Exception {
		viewer.showDestination(destination);
		// The empty task returns only after events queued before it have run, so any view update
		// the jump left on the event thread is done before the page index is read.
		SwingUtilities.invokeAndWait(() -> {
		});
		return this.<DocumentViewController> field(viewer, "m_documentViewController").getCurrentPageIndex(); //$NON-NLS-1$
	}

	/**
	 * Returns what the job prints on System.out.
	 */
	private static String captureOut(Job job) throws Exception {
		PrintStream lOut = System.out;
		ByteArrayOutputStream lBuffer = new ByteArrayOutputStream();
		// Autoflush makes println output reach the buffer before it is read.
		System.setOut(new PrintStream(lBuffer, true));
		try {
			job.run();
		} finally {
			// Restoring in finally keeps a failing job from leaving System.out redirected for
			// later tests.
			System.setOut(lOut);
		}
		return lBuffer.toString();
	}

	/**
	 * Reads a private field of the viewer.
	 */
	@SuppressWarnings("unchecked")
	private <T> T field(Viewer viewer, String name) throws Exception {
		Field lField = Viewer.class.getDeclaredField(name);
		lField.setAccessible(true);
		return (T) lField.get(viewer);
	}

	private interface Job {
		void run() throws Exception;
	}
}

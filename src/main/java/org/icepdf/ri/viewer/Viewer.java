package org.icepdf.ri.viewer;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

import org.icepdf.core.pobjects.Catalog;
import org.icepdf.core.pobjects.Destination;
import org.icepdf.core.pobjects.Document;
import org.icepdf.core.pobjects.OutlineItem;
import org.icepdf.core.pobjects.Outlines;
import org.icepdf.core.pobjects.actions.Action;
import org.icepdf.core.pobjects.actions.GoToAction;
import org.icepdf.core.util.Library;
import org.icepdf.ri.common.MyAnnotationCallback;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.icepdf.ri.common.ViewModel;
import org.icepdf.ri.common.views.DocumentViewController;
import org.icepdf.ri.common.views.DocumentViewControllerImpl;
import org.icepdf.ri.util.FontPropertiesManager;
import org.icepdf.ri.util.PropertiesManager;

public class Viewer {

	private static Viewer s_viewer = null;
	private static String s_defaultFileName = "Wegleitung"; //$NON-NLS-1$
	private WindowManager m_windowManager;

	private PropertiesManager m_propertiesManager;
	private String m_fileName = null;
	private JDialog m_dialog = null;
	private SwingViewBuilder m_factory;
	private Window m_owner;
	private Dimension m_dimension = new Dimension(750, 550);
	private SwingController m_swingController = null;
	private DocumentViewController m_documentViewController = null;
	private Hashtable<String, Destination> m_destinations = null;

	/**
	 * Singleton pattern
	 * @param owner
	 * @param fileName
	 * @param propertiesFilePath
	 * @param useDialog
	 * @return Instance of the Viewer 
	 */
	public static Viewer getInstance(Window owner, String fileName, String propertiesFilePath, boolean useDialog) {
		return getInstance(owner, fileName, null, propertiesFilePath, useDialog);
	}

	/**
	 * Sets the title of the dialog, if opened
	 * @param owner
	 * @param fileName
	 * @param title
	 * @param propertiesFilePath
	 * @param useDialog
	 * @return Instance of the Viewer 
	 */
	public static Viewer getInstance(Window owner, String fileName, String title, String propertiesFilePath, boolean useDialog) {
		if (fileName == null)
			fileName = s_defaultFileName;
		// The caller passes a base name; ".pdf" is always appended, so "Wegleitung" becomes
		// "Wegleitung.pdf".
		String lFilePath = fileName + ".pdf"; //$NON-NLS-1$
		// Any previous instance is discarded and rebuilt on every call, so its dialog is disposed
		// and its document closed first to avoid leaving an orphaned window or document behind.
		if (s_viewer != null && s_viewer.m_dialog != null) {
			s_viewer.m_dialog.dispose();
			s_viewer.m_dialog = null;
		}
		// A dialog-mode viewer keeps its view controller until the dialog is closed, even when its
		// owner allowed no dialog.
		if (s_viewer != null && s_viewer.m_documentViewController != null) {
			s_viewer.m_documentViewController.closeDocument();
			s_viewer.m_documentViewController.dispose();
			s_viewer.m_swingController.closeDocument();
			s_viewer.m_swingController.dispose();
		}
		if (s_viewer != null)
			s_viewer = null;

		if (s_viewer == null) {
			// An empty properties path is normalised to null before it reaches the
			// PropertiesManager.
			s_viewer = new Viewer(owner, lFilePath, "".equals(propertiesFilePath) ? null : propertiesFilePath, useDialog);
			s_viewer.updateDestinations();
			s_viewer.m_fileName = fileName;
		}
		// Always false after a fresh construction, because the block above stores fileName; this
		// reload only runs if the instance was kept alive instead of being rebuilt.
		if (s_viewer.m_fileName == null || !s_viewer.m_fileName.equals(fileName)) {
			s_viewer.m_swingController.openDocument(lFilePath);
			s_viewer.updateDestinations();
			s_viewer.m_fileName = fileName;
		}

		// m_dialog is only created when useDialog is true and the owner is null, a Dialog or a
		// Frame; otherwise there is no dialog to show.
		if (s_viewer.m_dialog != null) {
			s_viewer.m_dialog.setTitle(title);
			s_viewer.correctSize();
			s_viewer.m_dialog.setVisible(true);
		}

		return s_viewer;
	}

	/**
	 * Singleton pattern, private constructor
	 * @param owner
	 * @param filePath
	 * @param propertiesFilePath
	 */
	private Viewer(Window owner, String filePath, String propertiesFilePath, boolean useDialog) {
		// create/check for a property manager for easier retrieval of key/value
		// pairs throughout the application.
		ResourceBundle messageBundle = ResourceBundle.getBundle("org.icepdf.ri.resources.MessageBundle"); //$NON-NLS-1$
		// The same Properties object is handed to both managers so their additions land in one
		// set, which is then written back as the system properties.
		Properties sysProps = System.getProperties();

		m_propertiesManager = new PropertiesManager(sysProps, propertiesFilePath, messageBundle);
		new FontPropertiesManager(m_propertiesManager, sysProps, messageBundle);

		System.setProperties(sysProps);

		if (useDialog) {
			// build a controller
			m_swingController = new SwingController();

			// Build a SwingViewFactory configured with the controller
			m_factory = new SwingViewBuilder(m_swingController, m_propertiesManager);
			m_documentViewController = m_swingController.getDocumentViewController();
			// The document view type must be set before the panel is built in openGUI so the
			// dialog opens with that layout.
			m_documentViewController.setDocumentViewType(DocumentViewControllerImpl.ONE_COLUMN_VIEW, DocumentViewController.PAGE_FIT_WINDOW_HEIGHT);
			m_swingController.getDocumentViewController().setAnnotationCallback(new MyAnnotationCallback(m_swingController.getDocumentViewController()));

			m_owner = owner;

			// The GUI is opened before the document is loaded; the dialog is already visible when
			// openDocument runs.
			openGUI();

			if (filePath != null) {
				//Open a file for this viewerFrame
				m_swingController.openDocument(filePath);
			}
		} else {
			// create the window manager and build the application gui.
			m_windowManager = WindowManager.createInstance(m_propertiesManager, messageBundle);

			// Open the given file
			if (null != filePath && filePath.length() > 0) {
				m_windowManager.newWindow(filePath);
				ViewModel.setDefaultFilePath(filePath);
			}

			// If no gui was created by loading a file, make an empty window.
			if (null == filePath || filePath.length() == 0 || m_windowManager.getNumberOfWindows() == 0) {
				m_windowManager.newWindow(""); //$NON-NLS-1$
			}
		}

	}

	private void openGUI() {

		if (m_dialog != null) {
			m_dialog.dispose();
			m_dialog = null;
		}
		// An owner that is neither a Dialog nor a Frame leaves m_dialog null, and nothing is
		// shown.
		if (m_owner == null) {
			m_dialog = new JDialog();
		} else if (m_owner instanceof Dialog) {
			m_dialog = new JDialog((Dialog) m_owner);
		} else if (m_owner instanceof Frame) {
			m_dialog = new JDialog((Frame) m_owner);
		}

		if (m_dialog != null) {
			m_dialog.add(m_factory.buildViewerPanel());
			m_dialog.addWindowListener(new WindowListener() {

				@Override
				public void windowOpened(WindowEvent e) {
				}

				@Override
				public void windowIconified(WindowEvent e) {
				}

				@Override
				public void windowDeiconified(WindowEvent e) {
				}

				@Override
				public void windowDeactivated(WindowEvent e) {
				}

				@Override
				public void windowClosing(WindowEvent e) {
					// m_windowManager is only set in the non-dialog branch of the constructor, so
					// in dialog mode this is skipped.
					if (m_windowManager != null) {
						m_windowManager.disposeWindow(m_swingController, m_swingController.getViewerFrame(), null);
					}
					// The listener removes itself and clears all references so the closed dialog
					// and controllers can be collected; the instance cannot show documents again
					// afterwards.
					m_dialog.removeWindowListener(this);
					m_dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
					m_dialog.dispose();
					m_dialog = null;
					m_owner = null;
					if (m_documentViewController != null) {
						m_documentViewController.closeDocument();
						m_documentViewController.dispose();
						m_documentViewController = null;
					}
					if (m_swingController != null) {
						m_swingController.closeDocument();
						m_swingController.dispose();
					}
					// m_destinations is null here if the dialog is closed twice;
					// updateDestinations recreates it on the next load.
					m_destinations.clear();
					m_destinations = null;
				}

				@Override
				public void windowClosed(WindowEvent e) {
				}

				@Override
				public void windowActivated(WindowEvent e) {
				}
			});
			// A copy is passed so later size changes on the dialog cannot alter the stored default
			// of 750 by 550.
			m_dialog.setPreferredSize(new Dimension(m_dimension.width, m_dimension.height));
			m_dialog.pack();
			m_dialog.pack();
			correctSize();
			m_dialog.setVisible(true);
		}

	}

	/**
	 * Displays the section/destination in the PDF document
	 * @param destination
	 */
	public void showDestination(String destination) {
		if (m_documentViewController == null) {
			System.out.println("DocumentViewController is null!"); //$NON-NLS-1$
			return;
		}

		if (destination == null) {
			// A null destination means the first page, index 0.
			m_documentViewController.setCurrentPageIndex(0);
		} else {
			Destination lDest = m_destinations.get(destination);
			if (lDest == null) {
				// fall back to matching the key without its first character
				Iterator<Map.Entry<String, Destination>> iterator = m_destinations.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Destination> lEntry = iterator.next();
					String lKey = lEntry.getKey();
					if (lKey.length() > 1)
						lKey = lKey.substring(1);
					if (destination.equals(lKey)) {
						lDest = lEntry.getValue();
						break;
					}
				}
			}
			if (lDest != null)
				m_documentViewController.setDestinationTarget(lDest);
			else {
				System.out.println("Destination: " + destination + " not found!"); //$NON-NLS-1$ //$NON-NLS-2$
				m_documentViewController.setCurrentPageIndex(0);
			}
		}
		correctSize();
		// Uses the singleton's dialog, not this instance's, and only if there is one.
		if (s_viewer.m_dialog != null)
			s_viewer.m_dialog.setVisible(true);

	}

	/**
	 * Collects the destinations that are saved in the Outline of the
	 * current PDF document.
	 */
	public void updateDestinations() { 
		// The table is reused and cleared so a newly loaded document never keeps destinations from
		// the previous one.
		if (m_destinations == null)
			m_destinations = new Hashtable<String, Destination>();
		else
			m_destinations.clear();

		if (m_swingController == null)
			return;

		// Re-fetched because the controller's view controller is the one bound to the currently
		// opened document.
		m_documentViewController = m_swingController.getDocumentViewController();
		Document lDocument = m_swingController.getDocument();
		if (lDocument != null) {
			Catalog lCatalog = lDocument.getCatalog();
			if (lCatalog != null) {
				Outlines lOutlines = lCatalog.getOutlines();
				if (lOutlines != null)
					collectDestinations(lOutlines.getRootOutlineItem());
			}
		}
	}

	/**
	 * Assignes all outline items 
	 * @param item
	 */
	private void collectDestinations(OutlineItem item) {
		for (int i = 0; i < item.getSubItemCount(); i++) {
			OutlineItem lItem = item.getSubItem(i);
			String lTitel = lItem.getTitle();
			Action lAction = lItem.getAction();
			Destination lDest = lItem.getDest();
			// A named destination's name takes priority as the key; the title is used only when
			// that name is null.
			if (lDest != null && lTitel != null && lDest.getNamedDestination() != null) {
				String lDestName = lDest.getNamedDestination().getName();
				// Duplicate keys overwrite, so the last outline item with a given name or title
				// wins.
				m_destinations.put(lDestName != null ? lDestName : lTitel, lDest);
			} else {
				if (lAction instanceof GoToAction) {
					lDest = ((GoToAction) lAction).getDestination();
				} else if (lAction != null) {
					Library library = lAction.getLibrary();
					// For any other action type the destination is read from the action's "D"
					// entry.
					lDest = new Destination(library, library.getObject(lAction.getEntries(), Destination.D_KEY));
				}
				if (lTitel != null && lDest != null) {
					m_destinations.put(lTitel, lDest);
				}
			}
			if (lItem.getSubItemCount() > 0) { //If the outline item has a sub menu, try again on that level
				// Recurses depth-first so nested outline entries are included as well.
				collectDestinations(lItem);
			}
		}

	}

	protected void correctSize() {
		if (m_propertiesManager != null && m_propertiesManager.getBoolean("application.startmaximized", false)) { //$NON-NLS-1$
			maximize();
		}

	}

	/**
	 * Maximizes the size of the window so no empty space is visible
	 */
	protected void maximize() {
		if (m_dialog != null) {
			Dimension lMaxSize = getMaximizedSize();
			if (lMaxSize != null)
				m_dialog.setSize(lMaxSize);
		}
	}

	/**
	 * Retrieves the maximum size that can be used
	 * taking into account the dock size and taskbar.
	 */
	protected static Dimension getMaximizedSize() {
		try{
			// The maximum window bounds exclude taskbars and docks; on failure null is returned
			// and the caller keeps the current size.
			return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getSize();
		} catch (Exception e) {
			System.err.println(Viewer.class.getName() + ".getMaximizedSize"); //$NON-NLS-1$
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The main function is only used for testing / development.
	 * @param args
	 */
	public static void main(String[] args) {
		// Each getInstance call rebuilds the viewer, so the second call below opens a fresh dialog
		// and document.
		Enumeration e = Viewer.getInstance(null, null, null, null, true).m_destinations.keys();
		while (e.hasMoreElements()) {
			System.out.println(e.nextElement());
		}
		Viewer.getInstance(null, null, null, null, true).showDestination(null);
	}

}

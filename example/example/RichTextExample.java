package example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Does the host's part: starts the OSGi platform, opens a Shell with one editor and every palette
 * tool, loads the given HTML file and runs the event loop until the Shell closes.
 * Arguments: ie|edge [--swtex] [file.html]. With --swtex a manifest-only com.ibm.rcp.swtex
 * bundle is installed, so the editor uses the extended tool palette.
 */
public class RichTextExample {

	/**
	 * Set once by the first startPlatform call and shared by every later call in the JVM.
	 */
	private static Framework framework;

	public static void main(String[] args) throws Exception {
		// Only an exact "edge" as first argument picks EdgeRichTextEditor; any other first
		// argument, or none, gives the other editor.
		boolean edge = args.length > 0 && args[0].equals("edge");
		boolean swtex = false;
		String file = null;
		// Every argument after the first that is not --swtex is taken as the file, so the last
		// such one wins.
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("--swtex"))
				swtex = true;
			else
				file = args[i];
		}
		// Must run before the editor is made, since the platform is what tells whether the swtex
		// bundle is there.
		startPlatform(swtex);
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Rich text editor example");
		shell.setLayout(new FillLayout());
		// 0x1fff is every ToolPalette bit, 0x1 through 0x1000 ORed together, so all tool groups
		// are shown.
		com.ibm.rcp.rte.RichTextEditor editor = edge
				? new com.ibm.rcp.rte.internal.EdgeRichTextEditor(shell, 0, 0x1fff, 0)
				: new com.ibm.rcp.rte.internal.RichTextEditor(shell, 0, 0x1fff, 0);
		shell.setSize(900, 700);
		shell.open();
		if (file != null)
			editor.setUrl(new File(file).getAbsolutePath());
		else
			editor.setSourceContent("");
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
		// Stops the framework; its storage folder is removed later by the shutdown hook.
		framework.stop();
	}

	/**
	 * Starts an Equinox framework (locale en_US, storage in a temporary folder deleted at exit)
	 * and the runtime on it, once per JVM, so that Platform.getNL() and Platform.getBundle(...)
	 * answer. With swtex, also installs and starts the manifest-only bundle com.ibm.rcp.swtex
	 * unless it is there already.
	 */
	public static synchronized BundleContext startPlatform(boolean swtex) throws Exception {
		// Only the first call starts the framework; synchronized keeps two threads from starting
		// two.
		if (framework == null) {
			Path storage = Files.createTempDirectory("rte-osgi");
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try (Stream<Path> paths = Files.walk(storage)) {
					// Reverse order visits children before their folder, so each folder is empty
					// when deleted; failures are ignored.
					paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				} catch (Exception e) {
				}
			}));
			Map<String, String> props = new HashMap<String, String>();
			props.put("osgi.nl", "en_US");
			props.put("org.osgi.framework.storage", storage.toString());
			framework = new EquinoxFactory().newFramework(props);
			framework.init();
			framework.start();
			// Without this, Platform.getNL() and Platform.getBundle(...) give no answer.
			InternalPlatform.getDefault().start(framework.getBundleContext());
		}
		BundleContext context = framework.getBundleContext();
		// Checked on every call, so a second startPlatform(true) does not install the bundle
		// twice, and a call after an uninstall puts it back.
		if (swtex && Platform.getBundle("com.ibm.rcp.swtex") == null) {
			Manifest manifest = new Manifest();
			Attributes main = manifest.getMainAttributes();
			main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
			main.putValue("Bundle-ManifestVersion", "2");
			main.putValue("Bundle-SymbolicName", "com.ibm.rcp.swtex");
			main.putValue("Bundle-Version", "1.0.0");
			ByteArrayOutputStream jar = new ByteArrayOutputStream();
			// A jar holding only the manifest: the bundle has no classes, since only its presence
			// matters.
			new JarOutputStream(jar, manifest).close();
			context.installBundle("com.ibm.rcp.swtex",
					new ByteArrayInputStream(jar.toByteArray())).start();
		}
		return context;
	}
}

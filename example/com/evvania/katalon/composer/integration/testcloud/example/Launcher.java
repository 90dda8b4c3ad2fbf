/*
 * Boots an OSGi framework found through ServiceLoader, installs every classpath entry that carries
 * a Bundle-SymbolicName as a bundle referenced in place, resolves them and starts them, then calls
 * TestCloudHost.run by reflection through the project's bundle. start prepares the framework, and
 * projectBundle finds the bundle by its symbolic name. classpath and symbolicName supply start
 * with the entries to install. main owns the framework: it stops it in a finally block whatever
 * run does, waits for the stop, and only then exits the JVM.
 */
package com.evvania.katalon.composer.integration.testcloud.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Starts Equinox with every bundle of the runtime classpath, this project's among them, and runs the
 * host's part, TestCloudHost, inside the project's bundle on this thread.
 */
public class Launcher {

    /**
     * Must equal the Bundle-SymbolicName in the project's manifest, because projectBundle compares
     * it exactly and without directives.
     */
    public static final String PROJECT_BUNDLE = "com.evvania.katalon.composer.integration.testcloud";

    public static void main(String[] args) throws Exception {
        Framework framework = start(new HashMap<>());
        try {
            // Loading the class through the bundle, rather than through Launcher's own loader,
            // gives the bundle's copy, so FrameworkUtil.getBundle inside TestCloudHost finds a
            // bundle and its BundleContext; run is static, hence the null target.
            projectBundle(framework).loadClass(TestCloudHost.class.getName()).getMethod("run").invoke(null);
        } finally {
            framework.stop();
            // Waits up to 10 seconds for the bundles to stop; the result is not checked, so a slow
            // stop still reaches System.exit.
            framework.waitForStop(10_000);
        }
        // Ends the JVM as the host studio does.
        System.exit(0);
    }

    /**
     * The given map is changed, since the storage settings are put into it before it reaches the
     * factory. The method returns an active framework whose non-fragment bundles have been
     * started.
     */
    public static Framework start(Map<String, String> properties) throws Exception {
        // Read before init(): Equinox swaps the thread's context class loader.
        List<URL> classpath = classpath();
        // The bundle cache lives under target/osgi of the working directory and is cleaned on the
        // first init of each launch, so no bundle state from an earlier run is reused.
        properties.put(Constants.FRAMEWORK_STORAGE, Path.of("target", "osgi").toAbsolutePath().toString());
        properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Takes the first FrameworkFactory the service loader finds; with none on the classpath,
        // next() throws NoSuchElementException.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
        // init() gives a BundleContext for installing bundles while none has been started yet.
        framework.init();
        BundleContext context = framework.getBundleContext();
        List<Bundle> bundles = new ArrayList<>();
        for (URL url : classpath) {
            String name = symbolicName(new File(url.toURI()));
            // The header may carry directives such as ;singleton:=true, so only the part before
            // the first semicolon is compared. The framework's own jar is skipped because it
            // already runs as the system bundle. Entries with no manifest or no symbolic name are
            // left out.
            if (name != null && !name.split(";")[0].trim().equals("org.eclipse.osgi")) {
                // The reference: scheme makes Equinox use the jar or folder where it lies instead
                // of copying it into storage, so a classes folder is read with its current
                // contents.
                bundles.add(context.installBundle("reference:" + url));
            }
        }
        framework.start();
        // Resolving the whole set together lets their imports wire to one another before any
        // bundle starts; the boolean result is not checked, and an unresolved bundle fails on its
        // own start below.
        framework.adapt(FrameworkWiring.class).resolveBundles(bundles);
        for (Bundle bundle : bundles) {
            // Fragments cannot be started in OSGi; they attach to their host when it resolves.
            if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                bundle.start();
            }
        }
        return framework;
    }

    /**
     * Searches all installed bundles, the system bundle included, for PROJECT_BUNDLE. It throws
     * when start did not install it, because its entry was not on the classpath or carried another
     * name.
     */
    public static Bundle projectBundle(Framework framework) {
        for (Bundle bundle : framework.getBundleContext().getBundles()) {
            if (PROJECT_BUNDLE.equals(bundle.getSymbolicName())) {
                return bundle;
            }
        }
        throw new IllegalStateException(PROJECT_BUNDLE + " is not on the classpath");
    }

    /**
     * Under mvn exec:java the classpath is the context class loader's; elsewhere java.class.path.
     */
    private static List<URL> classpath() throws Exception {
        List<URL> urls = new ArrayList<>();
        // Takes the loader's URLs directly, which keeps the entries that exec:java supplies
        // through this loader.
        if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader loader) {
            urls.addAll(List.of(loader.getURLs()));
        } else {
            // Each path is split on the platform separator, ':' or ';', and turned into a file
            // URL; toURI adds a trailing slash to a path that is an existing folder.
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                urls.add(new File(entry).toURI().toURL());
            }
        }
        return urls;
    }

    /**
     * The Bundle-SymbolicName of a jar or a classes folder, or null when it is no bundle.
     */
    private static String symbolicName(File file) throws Exception {
        // A folder is read from its own META-INF/MANIFEST.MF and a jar through JarFile. Any other
        // path, such as a missing entry, leaves manifest null.
        Manifest manifest = null;
        if (file.isDirectory()) {
            File manifestFile = new File(file, "META-INF/MANIFEST.MF");
            if (manifestFile.exists()) {
                try (InputStream in = new FileInputStream(manifestFile)) {
                    manifest = new Manifest(in);
                }
            }
        } else if (file.isFile()) {
            // try-with-resources closes the jar at once, so no file handle stays open for the
            // install that follows.
            try (JarFile jar = new JarFile(file)) {
                manifest = jar.getManifest();
            }
        }
        // The raw header value is returned with its directives; start strips them.
        return manifest == null ? null : manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
    }
}

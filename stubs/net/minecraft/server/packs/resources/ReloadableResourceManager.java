// Stand-in for Minecraft's ReloadableResourceManager: the client's resources, read from the classpath
// (every directory and jar a class loader sees), and the listeners run on each reload.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * Serves client resources from the assets folders on the class path, not from resource packs as
 * the game does. What it finds depends on which directories and jars the class loader and
 * java.class.path show, and where two roots hold the same location, the first root listed wins.
 */
public class ReloadableResourceManager implements ResourceManager {
    private final ClassLoader loader;
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public ReloadableResourceManager(ClassLoader loader) {
        this.loader = loader;
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** Runs every listener in registration order and waits for them all. */
    public CompletableFuture<Void> reload(Executor background, Executor game) {
        // In the game, listeners reload through one shared barrier, so every listener's
        // preparation ends before any applies. Here each listener is handed only this manager and
        // the two executors, with no barrier and no profilers.
        CompletableFuture<?>[] all = listeners.stream().map(l -> l.reload(this, background, game)).toArray(CompletableFuture[]::new);
        return CompletableFuture.allOf(all);
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        URL url = loader.getResource(path);
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (Path root : roots()) {
            if (Files.isDirectory(root)) walkDirectory(root, folder, filter, out);
            else if (Files.isRegularFile(root)) walkJar(root, folder, filter, out);
        }
        return out;
    }

    /** The classpath entries holding assets: those with an assets folder, and the java.class.path ones. */
    private Set<Path> roots() {
        Set<Path> roots = new LinkedHashSet<>();
        try {
            Enumeration<URL> urls = loader.getResources("assets");
            while (urls.hasMoreElements()) {
                URL u = urls.nextElement();
                if (u.getProtocol().equals("file")) roots.add(Path.of(u.toURI()).getParent());
                else if (u.getProtocol().equals("jar")) {
                    String file = u.getPath().substring(0, u.getPath().indexOf("!/"));
                    roots.add(Path.of(URI.create(file)));
                }
            }
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            // Fall back to the class path alone.
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator))
            if (!entry.isEmpty()) roots.add(Path.of(entry).toAbsolutePath());
        return roots;
    }

    private void walkDirectory(Path root, String folder, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> out) {
        Path assets = root.resolve("assets");
        if (!Files.isDirectory(assets)) return;
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path ns : namespaces.filter(Files::isDirectory).toList()) {
                Path dir = ns.resolve(folder);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path f : files.filter(Files::isRegularFile).toList()) {
                        String path = ns.relativize(f).toString().replace(File.separatorChar, '/');
                        add(ns.getFileName().toString(), path, () -> Files.newInputStream(f), filter, out);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void walkJar(Path jar, String folder, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> out) {
        try (JarFile file = new JarFile(jar.toFile())) {
            for (JarEntry e : file.stream().filter(e -> !e.isDirectory() && e.getName().startsWith("assets/")).toList()) {
                String[] parts = e.getName().split("/", 3);
                if (parts.length < 3 || !parts[2].startsWith(folder + "/")) continue;
                String name = e.getName();
                add(parts[1], parts[2], () -> {
                    JarFile again = new JarFile(jar.toFile());
                    return new java.io.FilterInputStream(again.getInputStream(again.getJarEntry(name))) {
                        @Override public void close() throws IOException {
                            super.close();
                            again.close();
                        }
                    };
                }, filter, out);
            }
        } catch (IOException e) {
            // Not a jar: nothing to list from it.
        }
    }

    private static void add(String namespace, String path, Resource.Opener opener,
                            Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> out) {
        ResourceLocation loc;
        try {
            loc = ResourceLocation.fromNamespaceAndPath(namespace, path);
        } catch (RuntimeException notALocation) {
            return;
        }
        if (filter.test(loc)) out.putIfAbsent(loc, new Resource(opener));
    }
}

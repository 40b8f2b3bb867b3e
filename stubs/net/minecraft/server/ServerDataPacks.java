// Stand-in helper, not a Minecraft class: the data packs a server reads at start (every classpath entry's data/
// folder, as mod jars serve theirs), here their recipes, each decoded by the serializer its "type" names.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import com.mojang.serialization.DataResult;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.PlainJson;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Blocks;

final class ServerDataPacks {
    private ServerDataPacks() {}

    /** Every data/<ns>/recipe/<path>.json the loader sees, as holders named ns:path; bad ones are logged and left out. */
    static List<RecipeHolder<?>> recipes(ClassLoader loader) {
        // The game's own items and blocks are registered before any pack is read (Minecraft's bootstrap).
        Objects.requireNonNull(Blocks.AIR);
        Objects.requireNonNull(Items.AIR);
        Map<ResourceLocation, String> files = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (Path root : roots(loader)) {
            try {
                if (Files.isDirectory(root)) read(root, files);
                else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                    try (FileSystem jar = FileSystems.newFileSystem(root)) { read(jar.getPath("/"), files); }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Registry<RecipeSerializer<?>> serializers = BuiltInRegistries.registry(Registries.RECIPE_SERIALIZER);
        List<RecipeHolder<?>> out = new ArrayList<>();
        for (Map.Entry<ResourceLocation, String> f : files.entrySet()) {
            DataResult<? extends Recipe<?>> r = decode(serializers, PlainJson.parse(f.getValue()));
            if (r.isError()) System.err.println("Couldn't load recipe " + f.getKey() + ": " + r.message().orElse("?"));
            else out.add(new RecipeHolder<>(f.getKey(), r.getOrThrow()));
        }
        return out;
    }

    private static DataResult<? extends Recipe<?>> decode(Registry<RecipeSerializer<?>> serializers, Object json) {
        if (!(json instanceof Map<?, ?> m) || !(m.get("type") instanceof String type))
            return DataResult.error(() -> "A recipe is an object with a type");
        RecipeSerializer<?> s = serializers.get(ResourceLocation.parse(type));
        if (s == null) return DataResult.error(() -> "Unknown recipe type " + type);
        Map<String, Object> map = new LinkedHashMap<>();
        m.forEach((k, v) -> map.put(String.valueOf(k), v));
        return s.codec().decode(map);
    }

    private static void read(Path root, Map<ResourceLocation, String> files) throws IOException {
        Path data = root.resolve("data");
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : namespaces.filter(Files::isDirectory).toList()) {
                Path dir = ns.resolve("recipe");
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> walk = Files.walk(dir)) {
                    for (Path p : walk.filter(p -> p.toString().endsWith(".json")).toList()) {
                        String path = dir.relativize(p).toString().replace('\\', '/').replaceAll("\\.json$", "");
                        String ns0 = ns.getFileName().toString().replace("/", "");
                        files.putIfAbsent(ResourceLocation.fromNamespaceAndPath(ns0, path),
                                Files.readString(p, StandardCharsets.UTF_8));
                    }
                }
            }
        }
    }

    /** The classpath entries: those holding a data folder, and the java.class.path ones. */
    private static Set<Path> roots(ClassLoader loader) {
        Set<Path> roots = new LinkedHashSet<>();
        try {
            Enumeration<URL> urls = loader.getResources("data");
            while (urls.hasMoreElements()) {
                URL u = urls.nextElement();
                if (u.getProtocol().equals("file")) roots.add(Path.of(u.toURI()).getParent());
                else if (u.getProtocol().equals("jar"))
                    roots.add(Path.of(URI.create(u.getPath().substring(0, u.getPath().indexOf("!/")))));
            }
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            // Fall back to the class path alone.
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator))
            if (!entry.isEmpty()) roots.add(Path.of(entry).toAbsolutePath());
        return roots;
    }
}

// Stand-in helper, not a Minecraft class: the data packs a server reads at start (every classpath entry's data/
// folder, as mod jars serve theirs), here their recipes, each decoded by the serializer its "type" names, their
// advancements, each criterion decoded by the codec of the trigger it names, their tags of a registry, and the
// features their biome modifiers add to biomes.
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
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.mojang.serialization.DataResult;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.PlainJson;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

final class ServerDataPacks {
    private ServerDataPacks() {}

    /** Every data/<ns>/recipe/<path>.json the loader sees, as holders named ns:path; bad ones are logged and left out. */
    static List<RecipeHolder<?>> recipes(ClassLoader loader) {
        bootstrap();
        Map<ResourceLocation, String> files = files(loader, "recipe");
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

    /**
     * Every data/<ns>/advancement/<path>.json, as holders named ns:path. The display is the client's and is not read
     * here; each criterion's conditions are decoded by the codec of the trigger type it names. A bad one, or one whose
     * parent is not loaded, is logged and left out.
     */
    static List<AdvancementHolder> advancements(ClassLoader loader) {
        bootstrap();
        Registry<CriterionTrigger<?>> triggers = BuiltInRegistries.registry(Registries.TRIGGER_TYPE);
        Map<ResourceLocation, Advancement> loaded = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, String> f : files(loader, "advancement").entrySet()) {
            DataResult<Advancement> r = advancement(triggers, PlainJson.parse(f.getValue()));
            if (r.isError()) System.err.println("Couldn't load advancement " + f.getKey() + ": " + r.message().orElse("?"));
            else loaded.put(f.getKey(), r.getOrThrow());
        }
        boolean orphans = true;
        while (orphans) {
            orphans = loaded.entrySet().removeIf(e -> {
                Optional<ResourceLocation> parent = e.getValue().parent();
                if (parent.isEmpty() || loaded.containsKey(parent.get())) return false;
                System.err.println("Couldn't load advancement " + e.getKey() + ": its parent " + parent.get() + " is not loaded");
                return true;
            });
        }
        List<AdvancementHolder> out = new ArrayList<>();
        loaded.forEach((id, a) -> out.add(new AdvancementHolder(id, a)));
        return out;
    }

    private static DataResult<Advancement> advancement(Registry<CriterionTrigger<?>> triggers, Object json) {
        if (!(json instanceof Map<?, ?> m) || !(m.get("criteria") instanceof Map<?, ?> criteria) || criteria.isEmpty())
            return DataResult.error(() -> "An advancement is an object with criteria");
        Optional<ResourceLocation> parent = Optional.empty();
        if (m.get("parent") instanceof String p) parent = Optional.of(ResourceLocation.parse(p));
        Map<String, Criterion<?>> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> c : criteria.entrySet()) {
            String name = String.valueOf(c.getKey());
            if (!(c.getValue() instanceof Map<?, ?> cm) || !(cm.get("trigger") instanceof String type))
                return DataResult.error(() -> "Criterion " + name + " names no trigger");
            CriterionTrigger<?> trigger = triggers.get(ResourceLocation.parse(type));
            if (trigger == null) return DataResult.error(() -> "Unknown trigger " + type);
            DataResult<? extends Criterion<?>> r = criterion(trigger, cm.containsKey("conditions") ? cm.get("conditions") : Map.of());
            if (r.isError()) return DataResult.error(() -> "Criterion " + name + ": " + r.message().orElse("?"));
            out.put(name, r.getOrThrow());
        }
        return DataResult.success(new Advancement(parent, out));
    }

    private static <T extends CriterionTriggerInstance> DataResult<Criterion<T>> criterion(CriterionTrigger<T> trigger,
                                                                                         Object conditions) {
        return trigger.codec().parse(conditions).map(instance -> new Criterion<>(trigger, instance));
    }

    /**
     * Binds every holder of the registry to the tags that name it: data/<ns>/tags/<registry path>/<path>.json is the
     * tag ns:path, its "values" ids of the registry or "#ns:path" for another tag's members. Ids the registry does not
     * hold are left out of the tag.
     */
    static <T> void bindTags(ClassLoader loader, Registry<T> registry) {
        bootstrap();
        Map<ResourceLocation, List<String>> values = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, String> f : files(loader, "tags/" + registry.key().location().getPath()).entrySet()) {
            List<String> entries = new ArrayList<>();
            if (PlainJson.parse(f.getValue()) instanceof Map<?, ?> m && m.get("values") instanceof List<?> list) {
                for (Object v : list) {
                    if (v instanceof String s) entries.add(s);
                    else if (v instanceof Map<?, ?> o && o.get("id") instanceof String s) entries.add(s);
                }
                values.put(f.getKey(), entries);
            } else {
                System.err.println("Couldn't load tag " + f.getKey() + ": a tag is an object with values");
            }
        }
        // The game's own pack: every biome of the game here is an overworld one.
        if (registry.key().equals(Registries.BIOME)) values.putIfAbsent(ResourceLocation.withDefaultNamespace("is_overworld"),
                registry.keySet().stream().filter(id -> id.getNamespace().equals("minecraft")).map(String::valueOf).toList());
        Map<ResourceLocation, Set<TagKey<T>>> tagsOf = new LinkedHashMap<>();
        for (ResourceLocation tag : values.keySet()) {
            for (ResourceLocation id : members(tag, values, new LinkedHashSet<>()))
                tagsOf.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(TagKey.create(registry.key(), tag));
        }
        for (ResourceLocation id : registry.keySet()) {
            Optional<Holder.Reference<T>> holder = registry.getHolder(ResourceKey.create(registry.key(), id));
            holder.ifPresent(h -> h.bindTags(tagsOf.getOrDefault(id, Set.of())));
        }
    }

    private static Set<ResourceLocation> members(ResourceLocation tag, Map<ResourceLocation, List<String>> values,
                                                 Set<ResourceLocation> seen) {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        if (!seen.add(tag)) return out;
        for (String v : values.getOrDefault(tag, List.of())) {
            if (v.startsWith("#")) out.addAll(members(ResourceLocation.parse(v.substring(1)), values, seen));
            else out.add(ResourceLocation.parse(v));
        }
        return out;
    }

    /** The game's generation steps, in the order a chunk places its features. */
    private static final List<String> STEPS = List.of("raw_generation", "lakes", "local_modifications",
            "underground_structures", "surface_structures", "strongholds", "underground_ores", "underground_decoration",
            "fluid_springs", "vegetal_decoration", "top_layer_modification");

    /** A configured feature that a biome modifier adds to the biomes it names, at its generation step. */
    record BiomeFeature(int step, Predicate<Holder<Biome>> biomes, ConfiguredFeature<?, ?> feature) {}

    /**
     * NeoForge's add_features biome modifiers, data/<ns>/neoforge/biome_modifier/<path>.json, in step order: each placed
     * feature they add (worldgen/placed_feature, with no placement modifiers read here) as its configured feature
     * (worldgen/configured_feature, its config decoded by the codec of the feature its type names). Biomes are a tag
     * ("#ns:path"), an id or a list of ids. A bad one is logged and left out.
     */
    static List<BiomeFeature> biomeFeatures(ClassLoader loader) {
        bootstrap();
        Map<ResourceLocation, String> placed = files(loader, "worldgen/placed_feature");
        Map<ResourceLocation, String> configured = files(loader, "worldgen/configured_feature");
        List<BiomeFeature> out = new ArrayList<>();
        for (Map.Entry<ResourceLocation, String> f : files(loader, "neoforge/biome_modifier").entrySet()) {
            if (!(PlainJson.parse(f.getValue()) instanceof Map<?, ?> m) || !"neoforge:add_features".equals(m.get("type"))
                    || m.get("biomes") == null || !STEPS.contains(m.get("step"))) {
                System.err.println("Couldn't load biome modifier " + f.getKey() + ": an add_features one with biomes and a step is read");
                continue;
            }
            Predicate<Holder<Biome>> biomes = biomes(m.get("biomes"));
            for (Object id : m.get("features") instanceof List<?> l ? l : List.of(String.valueOf(m.get("features")))) {
                DataResult<ConfiguredFeature<?, ?>> r = placed(String.valueOf(id), placed, configured);
                if (r.isError()) System.err.println("Couldn't load biome modifier " + f.getKey() + ": " + r.message().orElse("?"));
                else out.add(new BiomeFeature(STEPS.indexOf(m.get("step")), biomes, r.getOrThrow()));
            }
        }
        out.sort(Comparator.comparingInt(BiomeFeature::step));
        return out;
    }

    private static DataResult<ConfiguredFeature<?, ?>> placed(String id, Map<ResourceLocation, String> placed,
                                                            Map<ResourceLocation, String> configured) {
        String p = placed.get(ResourceLocation.parse(id));
        if (p == null || !(PlainJson.parse(p) instanceof Map<?, ?> m) || !(m.get("feature") instanceof String feature)
                || m.get("placement") instanceof List<?> l && !l.isEmpty())
            return DataResult.error(() -> "No placed feature " + id + " with a feature and no placement modifiers");
        String c = configured.get(ResourceLocation.parse(feature));
        if (c == null || !(PlainJson.parse(c) instanceof Map<?, ?> cm) || !(cm.get("type") instanceof String type))
            return DataResult.error(() -> "No configured feature " + feature);
        Feature<?> f = BuiltInRegistries.<Feature<?>>registry(Registries.FEATURE).get(ResourceLocation.parse(type));
        if (f == null) return DataResult.error(() -> "Unknown feature " + type);
        return configure(f, cm.containsKey("config") ? cm.get("config") : Map.of());
    }

    private static <FC extends FeatureConfiguration> DataResult<ConfiguredFeature<?, ?>> configure(Feature<FC> f, Object config) {
        return f.configurationCodec().parse(config).map(c -> new ConfiguredFeature<>(f, c));
    }

    private static Predicate<Holder<Biome>> biomes(Object json) {
        if (json instanceof String s && s.startsWith("#")) {
            TagKey<Biome> tag = TagKey.create(Registries.BIOME, ResourceLocation.parse(s.substring(1)));
            return h -> h.is(tag);
        }
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        for (Object id : json instanceof List<?> l ? l : List.of(json)) ids.add(ResourceLocation.parse(String.valueOf(id)));
        return h -> h.unwrapKey().filter(k -> ids.contains(k.location())).isPresent();
    }

    /** The game's own blocks, items, biomes and criterion triggers are registered before any pack is read. */
    private static void bootstrap() {
        Objects.requireNonNull(Blocks.AIR);
        Objects.requireNonNull(Items.AIR);
        Objects.requireNonNull(Biomes.PLAINS);
        Objects.requireNonNull(CriteriaTriggers.TICK);
    }

    /** The text of every data/<ns>/<folder>/<path>.json the loader sees, by ns:path; the first entry's file wins. */
    private static Map<ResourceLocation, String> files(ClassLoader loader, String folder) {
        Map<ResourceLocation, String> files = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (Path root : roots(loader)) {
            try {
                if (Files.isDirectory(root)) read(root, folder, files);
                else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                    try (FileSystem jar = FileSystems.newFileSystem(root)) { read(jar.getPath("/"), folder, files); }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return files;
    }

    private static void read(Path root, String folder, Map<ResourceLocation, String> files) throws IOException {
        Path data = root.resolve("data");
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : namespaces.filter(Files::isDirectory).toList()) {
                Path dir = ns.resolve(folder);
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

// Stand-in for Minecraft's ParticleEngine: providers by particle type, the live particles and their ticking.
// Sprite sets read their frame names from assets/<ns>/particles/<type>.json; the images are not loaded.
package net.minecraft.client.particle;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    /** Builds a provider once the type's sprite set exists. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final Map<ParticleType<?>, Frames> spriteSets = new HashMap<>();
    private final List<Particle> live = new ArrayList<>();

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        Frames frames = new Frames();
        spriteSets.put(type, frames);
        providers.put(type, registration.create(frames));
    }

    /** Makes and keeps a particle for the options, or returns null when no provider is registered. */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, ClientLevel level, double x, double y, double z,
                                                               double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        if (provider == null) return null;
        Particle p = provider.createParticle(options, level, x, y, z, xd, yd, zd);
        if (p != null) live.add(p);
        return p;
    }

    /** Ticks the particles; those of a level the client has left go with it. */
    public void tick() {
        live.removeIf(p -> p.level != Minecraft.getInstance().level);
        // There is no cap on live particles here, where Minecraft keeps at most 16384 per render
        // type.
        for (Particle p : List.copyOf(live)) p.tick();
        live.removeIf(p -> !p.isAlive());
    }

    public List<Particle> particles() { return List.copyOf(live); }

    private static final Pattern NAME = Pattern.compile("\"([a-z0-9_.\\-]+(?::[a-z0-9_./\\-]+)?)\"");

    /** Reads each registered type's frame list from its particle definition; a sprite set without one fails. */
    public void reload(ResourceManager resources) {
        for (Map.Entry<ParticleType<?>, Frames> e : spriteSets.entrySet()) {
            ResourceLocation key = BuiltInRegistries.PARTICLE_TYPE.getKey(e.getKey());
            List<TextureAtlasSprite> frames = new ArrayList<>();
            if (key != null) {
                ResourceLocation file = ResourceLocation.fromNamespaceAndPath(key.getNamespace(), "particles/" + key.getPath() + ".json");
                if (resources.getResource(file).isEmpty()) throw new IllegalStateException("Missing texture list for particle " + key);
                for (Resource r : resources.getResource(file).stream().toList()) {
                    try (BufferedReader in = r.openAsReader()) {
                        String json = in.lines().collect(Collectors.joining("\n"));
                        int list = json.indexOf('[', Math.max(0, json.indexOf("\"textures\"")));
                        Matcher m = NAME.matcher(json.substring(list + 1, json.indexOf(']', list)));
                        while (m.find()) {
                            String n = m.group(1);
                            frames.add(new TextureAtlasSprite(n.contains(":") ? ResourceLocation.parse(n)
                                    : ResourceLocation.fromNamespaceAndPath("minecraft", n)));
                        }
                    } catch (IOException | RuntimeException ignored) {
                        // An unreadable definition leaves the type without frames.
                    }
                }
            }
            e.getValue().frames = List.copyOf(frames);
        }
    }

    private static final class Frames implements SpriteSet {
        List<TextureAtlasSprite> frames = List.of();

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            // Gives null with no frames, where Minecraft's sprite set fails on its empty list;
            // this stub also clamps the index and keeps the lifetime at least one.
            if (frames.isEmpty()) return null;
            return frames.get(Math.min(frames.size() - 1, age * (frames.size() - 1) / Math.max(1, lifetime)));
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            // Gives null when empty, where Minecraft's call throws because it picks from zero
            // sprites.
            return frames.isEmpty() ? null : frames.get(random.nextInt(frames.size()));
        }
    }
}

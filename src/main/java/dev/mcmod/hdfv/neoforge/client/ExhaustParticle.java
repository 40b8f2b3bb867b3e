package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.hdfv.neoforge.HdfvParticles;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * One particle of exhaust, tyre or road effect, driven by its options.
 * Each kind has its own gravity, friction, growth and fade: SMOKE rises,
 * expanding and fading; SOOT rises more slowly; SPARK is a bright particle
 * that falls and shrinks; the others cover tyre smoke, dust, mud, snow and spray.
 */
@EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class ExhaustParticle extends TextureSheetParticle {

    /** The particle's behaviour. */
    enum Kind { SMOKE, SOOT, SPARK, TYRE_SMOKE, DUST, MUD, SNOW, SPRAY }

    private final SpriteSet sprites;
    private final Kind kind;
    private final float startSize;
    private final float startAlpha;

    /** Count of live particles of this class. */
    static final AtomicInteger LIVE = new AtomicInteger();
    /**
     * Maximum number of live particles. LIVE is counted against it.
     */
    static final int BUDGET = 1500;

    ExhaustParticle(ClientLevel level, double x, double y, double z,
                    double xd, double yd, double zd, HdfvParticles.Options o,
                    SpriteSet sprites, Kind kind) {
        super(level, x, y, z);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.sprites = sprites;
        this.kind = kind;
        // Lifetime is in ticks: lifeS × 20 × a random factor of 0.8–1.2, with a floor of 3. For
        // example, 1.5 s gives 24–36 ticks.
        this.lifetime = Math.max(3,
                Math.round(o.lifeS() * 20f * (0.8f + 0.4f * random.nextFloat())));
        // The floor keeps a zero or negative size visible. quadSize holds half the full size.
        this.startSize = Math.max(0.01f, o.size());
        this.quadSize = startSize / 2f;
        // The colour is packed as ARGB. A top byte of 0 makes the particle start fully
        // transparent.
        int c = o.colour();
        this.rCol = ((c >> 16) & 0xFF) / 255f;
        this.gCol = ((c >> 8) & 0xFF) / 255f;
        this.bCol = (c & 0xFF) / 255f;
        this.startAlpha = ((c >>> 24) & 0xFF) / 255f;
        this.alpha = startAlpha;
        // Negative gravity makes the particle rise and positive makes it fall. The switch covers
        // every kind, so adding a kind without a case here will not compile.
        this.gravity = switch (kind) {
            case SMOKE -> -0.03f;     // hot air convects up
            case SOOT -> -0.01f;      // soot rises more slowly
            case SPARK -> 0.6f;       // glowing sparks fall
            case TYRE_SMOKE -> -0.008f; // rubber smoke hangs
            case DUST -> 0.004f;        // dust settles
            case MUD -> 1.0f;           // mud falls like a thrown clod
            case SNOW -> 0.06f;         // light, drifting down
            case SPRAY -> 0.02f;        // fine water sinks slowly
        };
        this.friction = switch (kind) {
            case SPARK, MUD -> 0.97f;      // sparks and clods keep their momentum
            case SNOW -> 0.88f;
            case SPRAY -> 0.85f;
            default -> 0.9f;
        };
        // Only sparks and mud collide with blocks. Smoke-like kinds pass through.
        this.hasPhysics = kind == Kind.SPARK || kind == Kind.MUD;
        this.roll = this.oRoll = random.nextFloat() * (float) (Math.PI * 2);
        // mud keeps a random frame; everything else follows its age.
        if (kind == Kind.MUD) pickSprite(sprites); else setSpriteFromAge(sprites);
        // This count is paired with the single decrement in remove().
        LIVE.incrementAndGet();
    }

    @Override
    public void tick() {
        // The superclass tick ages the particle and removes it once its lifetime runs out.
        super.tick();
        // nothing more to update once the particle has expired
        if (this.removed) return;
        // mud keeps its random frame; the others animate with age
        if (kind != Kind.MUD) setSpriteFromAge(sprites);
        // t is the fraction of life used, clamped to 1 so the fade formulas never go negative.
        float t = Math.min(1.0f, age / (float) lifetime);
        switch (kind) {
            case SMOKE -> {
                // Growth follows √t, so it is fast early and slow late. At t = 0.25 the size is 1
                // + 3.5 × 0.5 = 2.75 times the start.
                quadSize = (startSize / 2f) * (1f + 3.5f * (float) Math.sqrt(t));
                alpha = startAlpha * (float) Math.pow(1f - t, 1.4);
            }
            case SOOT -> {
                quadSize = (startSize / 2f) * (1f + 2.0f * (float) Math.sqrt(t));
                alpha = startAlpha * (1f - t * t);
            }
            case SPARK -> {
                quadSize = (startSize / 2f) * (1f - 0.7f * t);
                alpha = startAlpha;
            }
            case TYRE_SMOKE -> {
                // wide, thin, lingering
                quadSize = (startSize / 2f) * (1f + 4.5f * (float) Math.sqrt(t));
                alpha = startAlpha * (float) Math.pow(1f - t, 1.2);
            }
            case DUST -> {
                quadSize = (startSize / 2f) * (1f + 2.5f * (float) Math.sqrt(t));
                alpha = startAlpha * (1f - t);
            }
            case MUD -> {
                // a lump doesn't grow; it stays opaque and fades out in its last fifth
                quadSize = startSize / 2f;
                // For example, at t = 0.9 alpha is half of the start, and at t = 1 it reaches 0.
                alpha = startAlpha * (t < 0.8f ? 1f : (1f - t) * 5f);
            }
            case SNOW -> {
                // a puff that spreads and fades
                quadSize = (startSize / 2f) * (1f + 2.0f * (float) Math.sqrt(t));
                alpha = startAlpha * (1f - t);
            }
            case SPRAY -> {
                // fine mist: spreads quickly and fades fast
                quadSize = (startSize / 2f) * (1f + 3.0f * t);
                alpha = startAlpha * (1f - t) * (1f - t);
            }
        }
        // The previous roll is stored before it changes so the frame can interpolate between the
        // two.
        oRoll = roll;
        if (kind != Kind.SPARK && kind != Kind.MUD) roll += 0.02f; // lazy swirl
    }

    @Override
    public void remove() {
        // count down only once, so a particle removed twice can't drive the count negative
        if (!removed) LIVE.decrementAndGet();
        super.remove();
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // sparks carry their own glow; everything else takes the light it is in
        return kind == Kind.SPARK ? 0xF000F0 : super.getLightColor(partialTick);
    }

    @SubscribeEvent
    public static void providers(RegisterParticleProvidersEvent event) {
        // Each registered particle type maps to exactly one Kind. A type left out here has no
        // provider.
        event.registerSpriteSet(HdfvParticles.SMOKE.get(),
                sprites -> (o, level, x, y, z, xd, yd, zd) ->
                        new ExhaustParticle(level, x, y, z, xd, yd, zd, o, sprites, Kind.SMOKE));
        event.registerSpriteSet(HdfvParticles.SOOT.get(),
                sprites -> (o, level, x, y, z, xd, yd, zd) ->
                        new ExhaustParticle(level, x, y, z, xd, yd, zd, o, sprites, Kind.SOOT));
        event.registerSpriteSet(HdfvParticles.SPARK.get(),
                sprites -> (o, level, x, y, z, xd, yd, zd) ->
                        new ExhaustParticle(level, x, y, z, xd, yd, zd, o, sprites, Kind.SPARK));
        event.registerSpriteSet(HdfvParticles.TYRE_SMOKE.get(),
                sprites -> (o, level, x, y, z, xd, yd, zd) ->
                        new ExhaustParticle(level, x, y, z, xd, yd, zd, o, sprites, Kind.TYRE_SMOKE));
        event.registerSpriteSet(HdfvParticles.DUST.get(),
                sprites -> (o, level, x, y, z, xd, yd, zd) ->
                        new ExhaustParticle(level, x, y, z, xd, yd, zd, o, sprites, Kind.DUST));
        event.registerSpriteSet(HdfvParticles.MUD.get(),
                sprites -> (o, level, x, y, z, xd, yd, zd) ->
                        new ExhaustParticle(level, x, y, z, xd, yd, zd, o, sprites, Kind.MUD));
        event.registerSpriteSet(HdfvParticles.SNOW_PUFF.get(),
                sprites -> (o, level, x, y, z, xd, yd, zd) ->
                        new ExhaustParticle(level, x, y, z, xd, yd, zd, o, sprites, Kind.SNOW));
        event.registerSpriteSet(HdfvParticles.ROAD_SPRAY.get(),
                sprites -> (o, level, x, y, z, xd, yd, zd) ->
                        new ExhaustParticle(level, x, y, z, xd, yd, zd, o, sprites, Kind.SPRAY));
    }
}

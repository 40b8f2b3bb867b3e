// Stand-in for aerocore's WorldAir: the air a level gives at a point -- the standard atmosphere by height above
// sea level, a day's temperature swing, a prevailing wind that the weather strengthens, gusts and visibility.
package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.Atmosphere;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.Vec3d;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class WorldAir {
    /** Roughness length of open country, m, for the wind's log profile; the 10 m wind is the reference. */
    private static final double Z0 = 0.03, REFERENCE_M = 10;

    private WorldAir() {}

    /** The air at a point: wind toward which it blows (m/s, world), its gust now, and visibility. */
    public record Air(double altitudeM, double temperatureK, double pressurePa, Vec3d meanWind, Vec3d gust,
            double visibilityM) {
        /** The air as a fluid moving with the mean wind and gust. */
        public FluidState fluid() { return Atmosphere.air(temperatureK, pressurePa, meanWind.add(gust)); }
    }

    public static Air at(Level level, double x, double y, double z) {
        return at(level, x, y, z, level.getGameTime());
    }

    private static Air at(Level level, double x, double y, double z, long tick) {
        double altitude = y - level.getSeaLevel();
        Atmosphere.Sample s = Atmosphere.atAltitude(altitude, Vec3d.ZERO);
        // Warmest in the afternoon (day time 8000), coolest before dawn; 4 K either way.
        double day = (level.getDayTime() % 24000) / 24000.0;
        double t = s.temperatureKelvin() + 4 * Math.cos(2 * Math.PI * (day - 8000 / 24000.0));
        Vec3d mean = meanWind(level, x, y, z, tick);
        return new Air(altitude, t, s.pressurePa(), mean, gust(mean, x, z, tick), visibilityM(level));
    }

    /** The prevailing wind's heading (radians, the way it blows toward, atan2(z, x)) for a world and dimension. */
    public static double prevailingTowardRad(long seed, ResourceKey<Level> dimension) {
        long h = seed * 0x9E3779B97F4A7C15L ^ dimension.location().toString().hashCode() * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        return (h >>> 11) * 0x1.0p-53 * 2 * Math.PI;
    }

    /** Metres one sees: clear air, rain, or a thunderstorm. */
    public static double visibilityM(Level level) {
        if (level.isThundering()) return 1_500;
        if (level.isRaining()) return 5_000;
        return 20_000;
    }

    /** The strongest horizontal wind (mean plus gust) over the last {@code windowTicks}, sampled every {@code everyTicks}. */
    public static double peakGustMps(ServerLevel level, double x, double y, double z, int windowTicks, int everyTicks) {
        long now = level.getGameTime();
        double peak = 0;
        for (long t = now - windowTicks; t <= now; t += Math.max(1, everyTicks)) {
            Vec3d mean = meanWind(level, x, y, z, t);
            Vec3d w = mean.add(gust(mean, x, z, t));
            peak = Math.max(peak, Math.hypot(w.x(), w.z()));
        }
        return peak;
    }

    /** The mean wind: the 10 m speed by the weather, veering slowly about the prevailing way, on a log profile. */
    private static Vec3d meanWind(Level level, double x, double y, double z, long tick) {
        double ten = level.isThundering() ? 14 : level.isRaining() ? 8 : 4;
        double seed = level instanceof ServerLevel s ? s.getSeed() : 0;
        double heading = prevailingTowardRad((long) seed, level.dimension()) + 0.35 * Math.sin(tick / 24_000.0 * 2 * Math.PI);
        double ground = BodyWorld.groundBelow(level, x, y, z);
        double h = Math.max(1, Double.isNaN(ground) ? y - level.getSeaLevel() : y - ground);
        double speed = ten * Math.log(h / Z0) / Math.log(REFERENCE_M / Z0);
        return new Vec3d(speed * Math.cos(heading), 0, speed * Math.sin(heading));
    }

    /** Turbulence: a sum of incommensurate waves, intensity 20 % of the mean, decorrelating over tens of metres. */
    private static Vec3d gust(Vec3d mean, double x, double z, long tick) {
        double s = mean.length(), t = tick / 20.0;
        double along = Math.sin(0.71 * t + 0.05 * x) + 0.6 * Math.sin(1.93 * t + 0.04 * z + 1.3) + 0.3 * Math.sin(4.1 * t + 2.2);
        double across = Math.sin(0.53 * t + 0.05 * z + 0.7) + 0.5 * Math.sin(2.37 * t + 0.03 * x);
        double up = 0.4 * Math.sin(1.1 * t + 0.06 * (x + z));
        double k = 0.2 * s / 1.6;
        Vec3d dir = s > 1e-9 ? mean.scale(1 / s) : Vec3d.X;
        Vec3d side = new Vec3d(-dir.z(), 0, dir.x());
        return dir.scale(k * along).add(side.scale(k * across)).add(new Vec3d(0, k * up, 0));
    }
}

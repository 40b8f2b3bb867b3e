/*
 * Persists per level, for a server level, the cubic metres produced from each oil field and any
 * fields forced with explicit stats. of(level) fetches or creates the single instance from the
 * level's data storage under NAME. field(...) prefers a forced field in the position's region over
 * the seed-based natural one. Every mutator calls setDirty so that save writes the "Produced" and
 * "Forced" NBT lists, which load reads back.
 */
package dev.mcmod.hdfv.neoforge.petroleum;

import dev.mcmod.hdfv.petroleum.OilFields;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-level persistent record of produced volumes per field, and of fields
 * forced with explicit stats.
 */
public final class OilFieldData extends SavedData {
    /** A field with explicit stats that overrides natural generation, keyed by
     * the same region key as the natural field. */
    public record Forced(int cx, int cz, double radiusM, double depthM, double payM,
                  double porosity, double saturation, double permeabilityMd,
                  boolean light, double pressurePa, double rockStrengthPa) {
        /**
         * Builds the field with the region key of its own centre, which is the same key under
         * which force() and load store it.
         */
        OilFields.Field field() {
            return OilFields.of(OilFields.regionKey(cx, cz), cx, cz,
                    radiusM, depthM, payM, porosity, saturation, permeabilityMd,
                    light, pressurePa, rockStrengthPa);
        }
    }

    public static final String NAME = "hdfv_oil_fields";
    /**
     * Keyed by field id; the values are cubic metres. A missing key counts as zero.
     */
    private final Map<Long, Double> produced = new HashMap<>();
    /** Forced fields: {@link #field} returns these instead of natural
     * generation within their region. */
    private final Map<Long, Forced> forced = new HashMap<>();

    /**
     * Loads the stored data if it exists, otherwise constructs an empty instance. The null
     * argument gives it no data-fixer type.
     */
    public static OilFieldData of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(OilFieldData::new, OilFieldData::load, null), NAME);
    }

    /** The field covering a position - forced wins over natural - or null. */
    public OilFields.Field field(net.minecraft.server.level.ServerLevel level,
                          net.minecraft.core.BlockPos pos) {
        // Only a forced field in the queried position's own region is consulted.
        Forced f = forced.get(OilFields.regionKey(pos.getX(), pos.getZ()));
        if (f != null) {
            OilFields.Field field = f.field();
            // When the forced field does not contain the position, this returns null rather than
            // falling back to natural generation.
            return field.contains(pos.getX(), pos.getZ()) ? field : null;
        }
        return OilFields.at(level.getSeed(), pos.getX(), pos.getZ());
    }

    public double produced(long field) {
        return produced.getOrDefault(field, 0.0);
    }

    public void add(long field, double m3) {
        // Zero, negative and NaN volumes are ignored, since !(NaN > 0) is true. For example,
        // adding 5 twice gives 10.
        if (!(m3 > 0.0)) return;
        produced.merge(field, m3, Double::sum);
        setDirty();
    }

    /** Overwrites the produced volume, clamped at zero. */
    public void setProduced(long field, double m3) {
        // For example, -3 is stored as 0.
        produced.put(field, Math.max(m3, 0.0));
        setDirty();
    }

    /** Forces a field with explicit stats, replacing any natural field in its
     * region and zeroing its production. */
    public void force(Forced f) {
        // The key comes from the forced centre, so a later force in the same region replaces the
        // earlier one.
        long id = OilFields.regionKey(f.cx(), f.cz());
        forced.put(id, f);
        // Clears the region's produced volume so the forced field starts untapped.
        produced.remove(id);
        setDirty();
    }

    /**
     * Each produced entry becomes a compound of Id and M3. Forced entries store every stat but not
     * their key, which load recomputes.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        produced.forEach((id, m3) -> {
            CompoundTag t = new CompoundTag();
            t.putLong("Id", id);
            t.putDouble("M3", m3);
            list.add(t);
        });
        tag.put("Produced", list);
        ListTag fs = new ListTag();
        for (Forced f : forced.values()) {
            CompoundTag t = new CompoundTag();
            t.putInt("X", f.cx());
            t.putInt("Z", f.cz());
            t.putDouble("Radius", f.radiusM());
            t.putDouble("Depth", f.depthM());
            t.putDouble("Pay", f.payM());
            t.putDouble("Porosity", f.porosity());
            t.putDouble("Saturation", f.saturation());
            t.putDouble("Permeability", f.permeabilityMd());
            t.putBoolean("Light", f.light());
            t.putDouble("Pressure", f.pressurePa());
            t.putDouble("Rock", f.rockStrengthPa());
            fs.add(t);
        }
        tag.put("Forced", fs);
        return tag;
    }

    static OilFieldData load(CompoundTag tag, HolderLookup.Provider registries) {
        OilFieldData d = new OilFieldData();
        // getList returns an empty list when the key is absent, so data saved without one of the
        // lists still loads.
        for (Tag t : tag.getList("Produced", ListTag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            d.produced.put(c.getLong("Id"), c.getDouble("M3"));
        }
        for (Tag t : tag.getList("Forced", ListTag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            Forced f = new Forced(c.getInt("X"), c.getInt("Z"), c.getDouble("Radius"),
                    c.getDouble("Depth"), c.getDouble("Pay"), c.getDouble("Porosity"),
                    c.getDouble("Saturation"), c.getDouble("Permeability"),
                    c.getBoolean("Light"), c.getDouble("Pressure"), c.getDouble("Rock"));
            // Recomputed from the centre exactly as force() does, so lookups match after a reload.
            d.forced.put(OilFields.regionKey(f.cx(), f.cz()), f);
        }
        return d;
    }
}

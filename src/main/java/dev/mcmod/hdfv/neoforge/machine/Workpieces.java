package dev.mcmod.hdfv.neoforge.machine;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.hdfv.design.Designs;
import dev.mcmod.hdfv.manufacture.Operation;
import dev.mcmod.hdfv.manufacture.PartPlan;
import dev.mcmod.hdfv.manufacture.Plans;
import dev.mcmod.hdfv.manufacture.Routes;
import dev.mcmod.hdfv.manufacture.Workpiece;
import dev.mcmod.hdfv.neoforge.HdfvRegistry;
import dev.mcmod.hdfv.neoforge.design.Blueprints;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Workpiece bookkeeping — the design embed, the deterministic part hash, the part plan, and
 *  the {@link Data} carried on the workpiece item. */
public final class Workpieces {
    /**
     * Static helpers only; never instantiated.
     */
    private Workpieces() {}

    /** What a workpiece item carries: the part's hash, name and type, the workpiece key, its
     *  progress through the route, and the route scheme it was saved under. */
    public record Data(String hash, String design, String type, String key, int step, int steps, int route) {
        public static final Codec<Data> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("hash").forGetter(Data::hash),
            Codec.STRING.fieldOf("design").forGetter(Data::design),
            Codec.STRING.fieldOf("type").forGetter(Data::type),
            Codec.STRING.fieldOf("key").forGetter(Data::key),
            Codec.INT.fieldOf("step").forGetter(Data::step),
            Codec.INT.fieldOf("steps").forGetter(Data::steps),
            // Optional at the codec level — a route-less record decodes with route 0, so
            // machining data saved before alternative routes can be migrated.
            Codec.INT.optionalFieldOf("route", 0).forGetter(Data::route))
            .apply(instance, Data::new));

        public static final StreamCodec<ByteBuf, Data> STREAM_CODEC = StreamCodec.of(
            (buf, data) -> {
                // Write order must match the read order below, field for field. Unlike the NBT
                // codec, route is always sent.
                ByteBufCodecs.STRING_UTF8.encode(buf, data.hash);
                ByteBufCodecs.STRING_UTF8.encode(buf, data.design);
                ByteBufCodecs.STRING_UTF8.encode(buf, data.type);
                ByteBufCodecs.STRING_UTF8.encode(buf, data.key);
                ByteBufCodecs.VAR_INT.encode(buf, data.step);
                ByteBufCodecs.VAR_INT.encode(buf, data.steps);
                ByteBufCodecs.VAR_INT.encode(buf, data.route);
            },
            buf -> new Data(
                ByteBufCodecs.STRING_UTF8.decode(buf),
                ByteBufCodecs.STRING_UTF8.decode(buf),
                ByteBufCodecs.STRING_UTF8.decode(buf),
                ByteBufCodecs.STRING_UTF8.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf)));

        /** A record on the current route scheme — {@code route} 1. */
        public Data(String hash, String design, String type, String key, int step, int steps) {
            // New records are on route scheme 1, so older() is false for them.
            this(hash, design, type, key, step, steps, 1);
        }

        public boolean finished() {
            // Uses >= so a record with steps 0 counts as finished from the start, and one advanced
            // past steps still reads as finished.
            return this.step >= this.steps;
        }

        /** An unfinished workpiece advanced one operation. */
        public Data next() {
            // The step is not clamped here, so callers check finished() first.
            return new Data(this.hash, this.design, this.type, this.key, this.step + 1, this.steps, this.route);
        }

        /** Saved before alternative routes existed ({@code route < 1}; the NBT codec defaults a
         *  missing {@code route} to 0). */
        public boolean older() {
            return this.route < 1;
        }

        /** This record expressed in the route a plan actually runs — migrated when needed,
         *  unchanged otherwise. */
        public Data current(Workpiece workpiece) {
            // Only route-less records migrate. Without a workpiece to map against, the record is
            // returned as is. The result has route 1, so it never migrates twice.
            if (!this.older() || workpiece == null) return this;
            return new Data(this.hash, this.design, this.type, this.key,
                Routes.migrate(workpiece, this.step, this.steps), workpiece.route().size(), 1);
        }
    }

    /** Short deterministic fingerprint of a part's canonical embed JSON. */
    public static String hash(String json) {
        try {
            // SHA-1 is a required algorithm on every Java platform, so the catch below is not
            // expected to run.
            byte[] digest = MessageDigest.getInstance("SHA-1")
                .digest(json.getBytes(StandardCharsets.UTF_8));
            // Keeps the first 8 of the 20 digest bytes, giving a 16-character hex string.
            return HexFormat.of().formatHex(digest, 0, 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One valid blueprint: the resolved design, its canonical fingerprint, and its plan,
     *  memoized on the book's own raw JSON. */
    public record Drawing(PartDesign design, String hash, PartPlan plan) {}

    /** Last results, least-recently-used evicted past 32 entries. */
    private static final Map<String, Drawing> DRAWINGS =
        new LinkedHashMap<>(16, 0.75F, true) {
            // The true passed above puts the map in access order, so get moves an entry to the
            // end. The eldest is then the least recently used, and dropping it once size passes 32
            // caps the memo at 32 books.
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Drawing> e) {
                return size() > 32;
            }
        };

    /** The part's drawing, or null for non-blueprints, unreadable books and invalid designs.
     *  Memoized on the book's raw JSON, invalid results included. */
    public static synchronized Drawing drawingOf(ItemStack stack) {
        if (!stack.is(HdfvRegistry.BLUEPRINT.get())) return null;
        String raw = Blueprints.json(stack);
        if (raw == null) return null;
        // containsKey rather than a null check on get: invalid books are cached as null, and a
        // null from get alone would send them back through parsing every time.
        if (DRAWINGS.containsKey(raw)) return DRAWINGS.get(raw);
        Blueprints.Info info = Blueprints.info(raw);
        Drawing drawing = null;
        // Any invalid count above zero, or no design at all, caches null for this raw JSON.
        if (info.design() != null && info.invalid() <= 0) {
            // The hash is taken over Designs.write of the design, the same input start() hashes,
            // so a workpiece's hash matches its blueprint's drawing.
            drawing = new Drawing(info.design(),
                Workpieces.hash(Designs.write(info.design())), Plans.of(info.design()));
        }
        DRAWINGS.put(raw, drawing);
        return drawing;
    }

    /** The part's drawing, or null for non-blueprints and unusable books. */
    public static PartDesign drawing(ItemStack stack) {
        Drawing drawing = drawingOf(stack);
        return drawing == null ? null : drawing.design();
    }

    /** The workpiece data on a stack, or null for anything that isn't a workpiece. */
    public static Data data(ItemStack stack) {
        return stack.is(HdfvMachines.WORKPIECE.get())
            ? stack.get(HdfvMachines.WORKPIECE_DATA.get()) : null;
    }

    /** The workpiece a data record names, from the design's plan. */
    public static Workpiece piece(PartPlan plan, String key) {
        // The first workpiece with a matching key wins. An unknown key gives null.
        for (Workpiece workpiece : plan.workpieces())
            if (workpiece.key().equals(key)) return workpiece;
        return null;
    }

    /** The workpiece item for a fresh copy of this part. */
    public static ItemStack start(PartDesign design, Workpiece workpiece, int done) {
        ItemStack stack = new ItemStack(HdfvMachines.WORKPIECE.get());
        // done becomes the starting step and steps the route length. The six-argument constructor
        // stamps route 1.
        stack.set(HdfvMachines.WORKPIECE_DATA.get(), new Data(
            Workpieces.hash(Designs.write(design)), design.name(), design.type(),
            workpiece.key(), done, workpiece.route().size()));
        return stack;
    }

    /** The next operation a workpiece runs — null once finished or foreign to this plan. */
    public static Operation next(PartPlan plan, Data data) {
        Workpiece workpiece = Workpieces.piece(plan, data.key());
        // Bounded by the plan's route size rather than data.steps, so a stored step at or past the
        // route's end gives null instead of an index error.
        return workpiece == null || data.step() >= workpiece.route().size() ? null
            : workpiece.route().get(data.step());
    }

    /** A finished part as an item, with the design embedded. */
    public static ItemStack part(PartDesign design) {
        ItemStack stack = new ItemStack(HdfvMachines.PART.get());
        stack.set(HdfvRegistry.DESIGN.get(), Designs.write(design));
        return stack;
    }

    /** The design a finished part item carries, or null when it carries none. */
    public static PartDesign partDesign(ItemStack stack) {
        if (!stack.is(HdfvMachines.PART.get())) return null;
        String json = stack.get(HdfvRegistry.DESIGN.get());
        if (json == null) return null;
        // Any runtime failure while reading the embedded JSON is reported as null rather than
        // thrown.
        try { return Designs.read(json); }
        catch (RuntimeException e) { return null; }
    }

    /** The plan of operations for this part. */
    public static PartPlan plan(PartDesign design) {
        return Plans.of(design);
    }

    public static List<Workpiece> needs(PartPlan plan) {
        return plan.workpieces();
    }
}

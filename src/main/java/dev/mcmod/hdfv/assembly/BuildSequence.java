package dev.mcmod.hdfv.assembly;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.manufacture.Plans;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The order a vehicle is put together in: every room-built part's skeleton, then every skin, then
 *  the bolt-in parts heaviest first, each hoisted and then fitted, and finally the cure if any.
 *  Steps are laid out on a 0..1 scale of the whole build. A part counts as placed once its fit or
 *  skeleton step has started ({@link #placed}). */
public record BuildSequence(List<Step> steps, double laborS, double cureS) {

    public enum Kind {
        /** The skeleton of a room-built part. */
        SKELETON,
        /** The skin of a room-built part, fitted over its skeleton. */
        SKIN,
        /** A bolt-in part being lifted into place, by crane if heavy. */
        HOIST,
        /** A bolt-in part being fitted at its mount point. */
        FIT,
        /** Waiting out the longest cure once all the work is done. */
        CURE
    }

    /** One piece of work, spanning [start, end] of the whole build on a 0..1 scale. */
    public record Step(Kind kind, String part, double start, double end, double massKg, boolean crane) {
        /** Progress through this step at build fraction [t], 0..1. */
        public double within(double t) {
            // A zero-length step (end equal to start) reports as finished rather than dividing by
            // zero. This happens to every step when the total build time is 0.
            return end > start ? Math.clamp((t - start) / (end - start), 0d, 1d) : 1d;
        }
    }

    /** Share of a room-built part's labour spent on its skeleton; the rest is skin. */
    public static final double SKELETON_SHARE = 0.4;
    /** Share of a bolt-in's fit time spent hoisting it, by crane or by hand. */
    public static final double CRANE_HOIST_SHARE = 0.25;
    public static final double HAND_HOIST_SHARE = 0.10;

    /** Plan a vehicle's whole build. */
    public static BuildSequence of(VehicleBlueprint b) {
        var v = b.compile();

        record Work(Kind kind, String part, double seconds, double massKg, boolean crane) {}

        var structure = new ArrayList<Work>(); // skeletons and skins of room-built parts
        var parts = new ArrayList<Work>();     // hoists and fits of bolt-in parts
        double cure = 0;
        for (var p : v.installed()) {
            var pl = Plans.of(p.part().design());
            double kg = p.part().mass().massKg();
            if (pl.roomBuilt()) {
                // Assembly plus all structure labour, split between skeleton and skin; the longest
                // cure of any structure is waited out at the end.
                double labour = pl.assembleS();
                for (var s : pl.structure()) {
                    labour += s.laborS();
                    cure = Math.max(cure, s.cureS());
                }
                structure.add(new Work(Kind.SKELETON, p.id(), labour * SKELETON_SHARE, kg, false));
                structure.add(new Work(Kind.SKIN, p.id(), labour * (1 - SKELETON_SHARE), kg, false));
            } else {
                // Bolt-ins take a weight-driven fit time, part of it spent hoisting; over 50 kg
                // needs the crane.
                boolean crane = kg > 50;
                // Fit time grows with weight. For example, a 100 kg part takes 900 + 200 = 1100 s;
                // being over 50 kg it uses the crane, so the hoist is 275 s and the fit 825 s.
                double fit = 900 + 2 * kg;
                double hoist = fit * (crane ? CRANE_HOIST_SHARE : HAND_HOIST_SHARE);
                parts.add(new Work(Kind.HOIST, p.id(), hoist, kg, crane));
                parts.add(new Work(Kind.FIT, p.id(), fit - hoist, kg, crane));
            }
        }

        var order = new ArrayList<Work>();
        structure.stream().filter(w -> w.kind() == Kind.SKELETON).forEach(order::add);
        structure.stream().filter(w -> w.kind() == Kind.SKIN).forEach(order::add);
        // Bolt-ins heaviest first, each hoist followed by its fit.
        var hoists = new ArrayList<>(parts.stream().filter(w -> w.kind() == Kind.HOIST).toList());
        // The sort is stable, so bolt-ins of equal mass keep their installed order.
        hoists.sort(Comparator.comparingDouble(Work::massKg).reversed());
        for (var h : hoists) {
            order.add(h);
            // Each hoist is paired with the first fit carrying the same part id. If no fit
            // matches, the hoist stands alone.
            parts.stream().filter(w -> w.kind() == Kind.FIT && w.part().equals(h.part()))
                    .findFirst().ifPresent(order::add);
        }

        double labour = 0;
        for (var w : order) labour += w.seconds();
        double total = labour + cure;
        // Each step gets its share of the total time; the cure, if any, runs to the end, otherwise
        // the last step is stretched to 1.
        var steps = new ArrayList<Step>();
        double t = 0;
        for (var w : order) {
            // With no work and no cure the total is 0, so every step collapses to zero length at
            // 0.
            double span = total > 0 ? w.seconds() / total : 0;
            steps.add(new Step(w.kind(), w.part(), t, t + span, w.massKg(), w.crane()));
            t += span;
        }
        // The cure step has no part, so part lookups never match it. It always ends exactly at 1.
        if (cure > 0) steps.add(new Step(Kind.CURE, null, t, 1, 0, false));
        else if (!steps.isEmpty()) {
            // Stretching the last step lets float drift in the summed spans still finish at
            // exactly 1.
            var last = steps.removeLast();
            steps.add(new Step(last.kind(), last.part(), last.start(), 1, last.massKg(), last.crane()));
        }
        return new BuildSequence(List.copyOf(steps), labour, cure);
    }

    /** The step building at [t], 0..1 through the whole build. */
    public Step at(double t) {
        // Returns the first step not yet ended at t. For t at or past 1 it returns the last step,
        // and for an empty build it returns null.
        for (var s : steps) if (t < s.end()) return s;
        return steps.isEmpty() ? null : steps.getLast();
    }

    /**
     * Progress through a part's step of the given kind at build fraction t, 0..1. The part must
     * not be null.
     */
    public double progress(String part, Kind kind, double t) {
        for (var s : steps) if (s.kind() == kind && part.equals(s.part())) return s.within(t);
        // No such step: structure counts as done, other work as not started.
        return kind == Kind.SKELETON || kind == Kind.SKIN ? 1 : 0;
    }

    /** Is the part at its mount point yet: once its fit or its skeleton has started. */
    public boolean placed(String part, double t) {
        for (var s : steps) {
            // A part with a skeleton step is placed from the skeleton's start. A bolt-in is not
            // placed until its fit starts, so it is not placed while still hoisting.
            if (part.equals(s.part()) && (s.kind() == Kind.FIT || s.kind() == Kind.SKELETON) && t >= s.start()) return true;
        }
        return false;
    }

    /** Where the hook hangs at [t] of the way through a step: up, across, down. */
    public static Vec3d hook(Vec3d pick, Vec3d drop, double headroomM, double t) {
        return CraneRunway.hook(pick, drop, headroomM, t);
    }
}

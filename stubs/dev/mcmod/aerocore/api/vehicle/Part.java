// Stand-in for aerocore's Part: a compiled part as the vehicle dynamics steps it.
package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.List;
import java.util.Map;

/**
 * A part owns rotors (spinning shafts, numbered from 0 within the part), internal states (numbers the part keeps
 * between steps), shown values (numbers for gauges), tanks, and the inputs it reads. Each step the dynamics call
 * {@link #loads} with a {@link PartStep}; after the step {@link #after}.
 */
public interface Part {
    /** A shaft along a body-frame axis; gyroscopic rotors add their momentum to the body's. */
    record Rotor(Vec3d axis, double inertiaKgM2, boolean gyroscopic, double momentumKgM2) {
        public Rotor(Vec3d axis, double inertiaKgM2, boolean gyroscopic) {
            this(axis, inertiaKgM2, gyroscopic, inertiaKgM2);
        }
    }

    /** A fixed gearing inside the part: rotor {@code to} turns at rotor {@code from}'s speed / ratio. */
    record Link(int from, int to, double ratio, double efficiency) {}

    /** A tank at a body-frame point; an own tank takes only what its part was built with. */
    record Tank(String id, double capacityM3, Vec3d position, String fluid, double initialKg, boolean own) {
        public Tank(String id, double capacityM3, Vec3d position, String fluid, double initialKg) {
            this(id, capacityM3, position, fluid, initialKg, false);
        }
    }

    PartDesign design();

    MassProperties mass();

    List<CollisionSphere> collision();

    List<DesignIssue> issues();

    void loads(PartStep step);

    default List<Rotor> rotors() { return List.of(); }

    default List<Link> links() { return List.of(); }

    default List<Tank> tanks() { return List.of(); }

    default List<String> inputs() { return List.of(); }

    default int internalStates() { return 0; }

    default double[] initialInternals() { return new double[internalStates()]; }

    default int shownValues() { return 0; }

    /** Named points other parts can be mounted on, in this part's frame. */
    default Map<String, Mount> mountPoints() { return Map.of(); }

    /** The rotor index of a named shaft port, or -1. */
    default int port(String name) { return -1; }

    /** Whether the part wants a {@link #probe} before the step's loads. */
    default boolean probes() { return false; }

    default void probe(PartStep step) {}

    default void after(PartAfter step) {}

    /** Brings the part's caches to their working state before the first step. */
    default void warmUp() {}
}

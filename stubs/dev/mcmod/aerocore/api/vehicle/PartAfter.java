// Stand-in for aerocore's PartAfter: one part's view once a step is integrated -- the new rotor speeds and
// body state, and its internal states to update.
package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.RigidBodyState;

public final class PartAfter {
    private final Vehicle.Installed part;
    private final VehicleState state;
    private final double dt;

    PartAfter(Vehicle.Installed part, VehicleState state, double dt) {
        this.part = part;
        this.state = state;
        this.dt = dt;
    }

    public double dt() { return dt; }

    public RigidBodyState state() { return state.body(); }

    public double rotorSpeed(int k) { return state.rotorSpeed(part.firstRotor() + k); }

    public void setRotorSpeed(int k, double radPerS) { state.setRotorSpeed(part.firstRotor() + k, radPerS); }

    public double internal(int k) { return state.internals()[part.firstInternal() + k]; }

    public void setInternal(int k, double value) { state.internals()[part.firstInternal() + k] = value; }
}

// Stand-in for aerocore's VehicleState: the changing state of one vehicle -- its rigid body, rotor speeds,
// the parts' internal states and shown values, the tanks' contents and jettisoned parts.
package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.Map;

public final class VehicleState {
    private final Vehicle vehicle;
    private RigidBodyState body;
    private final double[] rotorSpeeds, internals, shown, tankKg;
    private final boolean[] jettisoned;
    private final double[] supply;

    VehicleState(Vehicle vehicle) {
        this.vehicle = vehicle;
        this.rotorSpeeds = new double[vehicle.rotors().size()];
        this.internals = new double[vehicle.internalStates()];
        this.shown = new double[vehicle.shownValues()];
        this.tankKg = new double[vehicle.tanks().size()];
        this.jettisoned = new boolean[vehicle.installed().size()];
        this.supply = new double[vehicle.installed().size()];
        java.util.Arrays.fill(supply, 1.0);
        for (Vehicle.Installed i : vehicle.installed()) {
            double[] init = i.part().initialInternals();
            System.arraycopy(init, 0, internals, i.firstInternal(), Math.min(init.length, i.part().internalStates()));
        }
        for (int k = 0; k < tankKg.length; k++) tankKg[k] = vehicle.tanks().get(k).tank().initialKg();
    }

    private Map<String, Map<String, Double>> diagnostics = Map.of();
    private final Map<Long, Double> rowTorques = new java.util.HashMap<>();

    /** The torque a part's constraint carried in the last step. */
    double rowTorque(long key) { return rowTorques.getOrDefault(key, 0.0); }

    void setRowTorque(long key, double torqueNm) { rowTorques.put(key, torqueNm); }

    /** Each part's diagnostics from the last step, by part id. */
    public Map<String, Map<String, Double>> diagnostics() { return diagnostics; }

    void setDiagnostics(Map<String, Map<String, Double>> d) { diagnostics = d; }

    public RigidBodyState body() { return body; }

    public void setBody(RigidBodyState body) { this.body = body; }

    /** Where the vehicle frame's origin is in the world: the body position less the rotated centre of mass. */
    public Vec3d origin() {
        return body.position().subtract(body.orientation().rotate(vehicle.properties(tankKg).centre()));
    }

    public double rotorSpeed(int rotor) { return rotorSpeeds[rotor]; }

    public void setRotorSpeed(int rotor, double radPerS) { rotorSpeeds[rotor] = radPerS; }

    private Vehicle.Installed part(String id) {
        Vehicle.Installed i = vehicle.installed(id);
        if (i == null) throw new IllegalArgumentException("No part " + id);
        return i;
    }

    public double internal(String id, int k) { return internals[part(id).firstInternal() + k]; }

    public void setInternal(String id, int k, double value) { internals[part(id).firstInternal() + k] = value; }

    public double shown(String id, int k) { return shown[part(id).firstShown() + k]; }

    double[] internals() { return internals; }

    double[] shownValues() { return shown; }

    public double tankKg(int tank) { return tankKg[tank]; }

    public void setTankKg(int tank, double kg) { tankKg[tank] = Math.clamp(kg, 0, Double.MAX_VALUE); }

    double[] tanks() { return tankKg; }

    public boolean jettisoned(int part) { return jettisoned[part]; }

    void jettison(int part) { jettisoned[part] = true; }

    double supply(int part) { return supply[part]; }

    void setSupply(int part, double share) { supply[part] = share; }
}

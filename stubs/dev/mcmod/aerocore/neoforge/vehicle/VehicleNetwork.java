// Stand-in for aerocore's VehicleNetwork: a driver's control positions sent to the vehicle. Server and client run
// side by side here, so the message is delivered straight to the vehicle it names.
package dev.mcmod.aerocore.neoforge.vehicle;

import java.util.Map;

public final class VehicleNetwork {
    private VehicleNetwork() {}

    public static void send(PartVehicle vehicle, Map<String, Double> controls) {
        if (vehicle == null || vehicle.isRemoved()) return;
        controls.forEach(vehicle::setControl);
    }
}

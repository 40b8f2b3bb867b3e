// Stand-in for aerocore's VehicleContacts: the impacts and scrapes of vehicles against the world, for listeners
// such as sound, and the contact materials named in them.
package dev.mcmod.aerocore.neoforge.vehicle;

import dev.mcmod.aerocore.api.ContactMaterial;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public final class VehicleContacts {
    private static final List<BiConsumer<PartVehicle, Impact>> LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<ContactMaterial> KNOWN = List.of(ContactMaterial.STEEL, ContactMaterial.ROCK,
            ContactMaterial.WOOD, ContactMaterial.SOIL, ContactMaterial.SAND, ContactMaterial.GLASS, ContactMaterial.WATER);

    private VehicleContacts() {}

    /** A blow: impulse (N s) at the approach speed, on a world material or (body) another vehicle. */
    public record Impact(String material, double impulseNs, double approachMps, boolean body) {}

    /** A sliding contact: the power friction turns into heat and noise, at the sliding speed. */
    public record Scrape(String material, double powerW, double slideMps) {}

    public static void listen(BiConsumer<PartVehicle, Impact> listener) {
        LISTENERS.add(listener);
    }

    static void impact(PartVehicle vehicle, Impact impact) {
        for (BiConsumer<PartVehicle, Impact> l : LISTENERS) l.accept(vehicle, impact);
    }

    /** The material with the name, or null. */
    public static ContactMaterial material(String name) {
        for (ContactMaterial m : KNOWN) if (m.name().equals(name)) return m;
        return null;
    }
}

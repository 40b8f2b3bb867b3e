// Stand-in for aerocore's VehicleBlueprint: the parts of a vehicle with their mounts and control bindings,
// and the connections between them; compiles into a Vehicle and reads and writes its JSON text.
package dev.mcmod.aerocore.api.vehicle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public record VehicleBlueprint(String name, List<Entry> parts, List<Connection> connections) {
    public VehicleBlueprint {
        parts = List.copyOf(parts);
        connections = List.copyOf(connections);
    }

    public record Entry(String id, PartDesign design, Mount mount, List<Binding> bindings) {
        public Entry {
            bindings = List.copyOf(bindings);
        }

        public Entry(String id, PartDesign design, Mount mount) {
            this(id, design, mount, List.of());
        }
    }

    /** The entry with the id, or null. */
    public Entry part(String id) {
        for (Entry e : parts) if (e.id().equals(id)) return e;
        return null;
    }

    public Vehicle compile() {
        return Vehicle.of(this);
    }

    public String toJsonText() {
        List<Object> ps = new ArrayList<>();
        for (Entry e : parts) {
            List<Object> bs = new ArrayList<>();
            for (Binding b : e.bindings()) {
                bs.add(Fields.object("input", b.input(), "control", b.channel(), "gain", b.gain(), "offset", b.offset()));
            }
            Mount m = e.mount();
            Map<String, Object> mount = Fields.object("position", Fields.vector(m.position()), "yawDeg", m.yawDeg(),
                    "pitchDeg", m.pitchDeg(), "rollDeg", m.rollDeg());
            if (m.attached()) {
                mount.put("attachPart", m.attachPart());
                mount.put("attachPoint", m.attachPoint());
            }
            ps.add(Fields.object("id", e.id(), "design", e.design().toJson(), "mount", mount, "bindings", bs));
        }
        List<Object> cs = new ArrayList<>();
        for (Connection c : connections) {
            cs.add(switch (c) {
                case Connection.Shaft s -> {
                    Map<String, Object> o = Fields.object("kind", "shaft", "from", s.from(), "to", s.to(),
                            "ratio", s.ratio(), "efficiency", s.efficiency(), "freewheel", s.freewheel());
                    if (s.fromPort() != null) o.put("fromPort", s.fromPort());
                    if (s.toPort() != null) o.put("toPort", s.toPort());
                    yield o;
                }
                case Connection.Slipstream s -> Fields.object("kind", "slipstream", "source", s.source(),
                        "surface", s.surface());
            });
        }
        return Json.write(Fields.object("name", name, "parts", ps, "connections", cs));
    }

    public static VehicleBlueprint fromJsonText(String text) {
        Fields f = Fields.of(Json.parse(text), "blueprint");
        List<Entry> parts = new ArrayList<>();
        for (Fields p : f.objects("parts")) {
            Fields m = p.child("mount");
            Mount mount = new Mount(m.vec("position"), m.number("yawDeg", 0), m.number("pitchDeg", 0),
                    m.number("rollDeg", 0), m.has("attachPart") ? m.string("attachPart") : null,
                    m.has("attachPoint") ? m.string("attachPoint") : null);
            List<Binding> bindings = new ArrayList<>();
            for (Fields b : p.objects("bindings")) {
                bindings.add(new Binding(b.string("input"), b.string("control"), b.number("gain", 1),
                        b.number("offset", 0)));
            }
            parts.add(new Entry(p.string("id"), PartTypes.read(p.raw("design"), p.path() + ".design"), mount, bindings));
        }
        List<Connection> connections = new ArrayList<>();
        for (Fields c : f.objects("connections")) {
            connections.add(switch (c.string("kind")) {
                case "shaft" -> new Connection.Shaft(c.string("from"), c.string("to"), c.number("ratio", 1),
                        c.number("efficiency", 1), c.bool("freewheel", false), c.string("fromPort", null),
                        c.string("toPort", null));
                case "slipstream" -> new Connection.Slipstream(c.string("source"), c.string("surface"));
                default -> throw new DesignException(List.of(DesignIssue.invalid(c.path() + ".kind",
                        "Unknown connection " + c.string("kind"))));
            });
        }
        return new VehicleBlueprint(f.string("name", ""), parts, connections);
    }
}

// Stand-in for aerocore's Frame: nodes joined by prismatic beam members, the model a chassis is analysed as.
package dev.mcmod.aerocore.api.frame;

import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Frame {
    /**
     * A beam from node a to node b; {@code up} orients its section (the section's height lies along it);
     * {@code joint} (0..1) is how rigidly its ends are joined, scaling its bending and torsion stiffness.
     */
    public record Member(int a, int b, Section section, FrameMaterial material, Vec3d up, double joint) {}

    private final List<Vec3d> nodes = new ArrayList<>();
    private final List<Member> members = new ArrayList<>();

    public int node(Vec3d position) {
        nodes.add(position);
        return nodes.size() - 1;
    }

    public int member(int a, int b, Section section, FrameMaterial material, Vec3d up, double joint) {
        if (a < 0 || b < 0 || a >= nodes.size() || b >= nodes.size() || a == b)
            throw new IllegalArgumentException("a member joins two different existing nodes");
        members.add(new Member(a, b, section, material, up, joint));
        return members.size() - 1;
    }

    public List<Vec3d> nodes() {
        return Collections.unmodifiableList(nodes);
    }

    public Vec3d position(int node) {
        return nodes.get(node);
    }

    public int memberCount() {
        return members.size();
    }

    public Member member(int i) {
        return members.get(i);
    }

    public double lengthM(int member) {
        Member m = members.get(member);
        return nodes.get(m.b()).subtract(nodes.get(m.a())).length();
    }
}

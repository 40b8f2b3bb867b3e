package dev.mcmod.hdfv.manufacture;

import java.util.List;

public record PartPlan(String type, List<Workpiece> workpieces, Station assembly,
                       double assembleS, List<StructureWork> structure) {
    public PartPlan {
        // List.copyOf gives unmodifiable copies and throws on a null list or null element.
        workpieces = List.copyOf(workpieces);
        structure = List.copyOf(structure);
    }

    /** The part's finished mass: all workpieces and structure work. */
    public double finishedKg() {
        double kg = 0;
        // Workpieces are weighted by their count; each structure work counts once.
        for (Workpiece w : workpieces) kg += w.count() * w.finishedKg();
        for (StructureWork s : structure) kg += s.finishedKg();
        return kg;
    }

    /** True if every workpiece is made by hand. */
    public boolean manual() {
        // allMatch is true on an empty list, so a plan with no workpieces counts as manual.
        return workpieces.stream().allMatch(Workpiece::manual);
    }

    /** True if the part is assembled in the assembly room. */
    public boolean roomBuilt() {
        return assembly == Station.ASSEMBLY_ROOM;
    }
}

// Stand-in for aerocore's BodyModule: one length of a body, blending from the section ahead into its own rear section.
package dev.mcmod.aerocore.api.body;

/**
 * {@code fullness} shapes the blend (1 linear, above 1 reaching the rear section sooner); {@code stepM} raises the
 * floor at its front; {@code sillM} the height of an open module's sill (infinite when closed).
 */
public record BodyModule(String name, double lengthM, SectionShape rear, double fullness, double stepM, double sillM) {
    public BodyModule {
        if (!(lengthM > 0)) throw new IllegalArgumentException("Module " + name + " needs a length");
    }
}

// Stand-in for aerocore's Mesh: the plain, concrete mesh builder.
package dev.mcmod.aerocore.api.mesh;

public class Mesh extends MeshBuilder<Mesh> {
}

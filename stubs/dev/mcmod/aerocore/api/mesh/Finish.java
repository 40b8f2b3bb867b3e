// Stand-in for aerocore's Finish: a named surface finish (how a quad's material looks), compared by identity.
package dev.mcmod.aerocore.api.mesh;

public record Finish(String id, double metallic, double roughness) {
}

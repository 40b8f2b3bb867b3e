package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.neoforge.client.MeshBakery;
import dev.mcmod.aerocore.neoforge.client.PartLayers;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.neoforge.client.model.EngineModel;
import dev.mcmod.hdfv.neoforge.client.model.Looks;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;

import org.joml.Quaternionf;

/**
 * The turning pieces of the engine models, each drawn as its own mesh and placed by the angle of the rotor
 * it belongs to.
 *
 * <p>The turning pieces are not part of the part mesh, because the angle that turns them lives on the
 * entity.
 */
final class EnginePieces {
  private EnginePieces() {}

  static final MeshBakery.Spec PIECES = new MeshBakery.Spec(null, false, 0, true);

  /** One model per part, built once and shared by those that render it. */
  private static final Map<Part, EngineModel> MODELS = Collections.synchronizedMap(new WeakHashMap<>());

  /** The part's engine model, built once and then held. */
  static EngineModel model(Part part, Function<Part, EngineModel> build) {
    return MODELS.computeIfAbsent(part, build);
  }

  /** The model's fixed mesh. */
  static PartMesh fixed(Part part, Function<Part, EngineModel> build) {
    return model(part, build).fixed;
  }

  /** Draws the part's turning pieces, turned by the entity's rotor angles. */
  static void draw(
      Part part,
      Function<Part, EngineModel> build,
      PartVehicle entity,
      int firstRotor,
      float partialTick,
      PoseStack stack,
      PartLayers layers,
      int light) {
    draw(
        model(part, build),
        part.rotors().size(),
        r -> entity.rotorAngle(firstRotor + r, partialTick),
        stack,
        layers,
        light);
  }

  /** Draws the model's pieces, given how many of its rotors exist and each rotor's angle. */
  static void draw(
      EngineModel model, int rotors, IntToDoubleFunction rotorAngle, PoseStack stack, PartLayers layers, int light) {
    for (EngineModel.Piece piece : model.pieces) {
      // Pieces tied to a rotor the part does not have are skipped.
      if (piece.rotor() >= rotors) {
        continue;
      }
      // Each piece's mesh is baked once and kept by the bakery.
      MeshBakery.Baked baked = MeshBakery.get(
          piece, () -> Looks.finish(new PartMesh().add(piece.mesh(), Orientation.IDENTITY, Vec3d.ZERO)), PIECES);
      // An empty bake has nothing to draw.
      if (baked == null || baked.level(0).isEmpty()) {
        continue;
      }
      // The rotor's angle, geared by the piece's rate.
      double angle = rotorAngle.applyAsDouble(piece.rotor()) / piece.rate();
      EngineModel.Placement place = piece.at().apply(angle);
      // Push and pop keep each piece's offset, turn and stretch from carrying over to the next
      // piece.
      stack.pushPose();
      stack.translate(place.offset().x(), place.offset().y(), place.offset().z());
      Orientation r = place.rotation();
      stack.mulPose(new Quaternionf((float) r.x(), (float) r.y(), (float) r.z(), (float) r.w()));
      // The stretch is along the local y axis only, after the turn, and is skipped at exactly 1.0.
      if (place.stretch() != 1.0) {
        stack.scale(1.0f, (float) place.stretch(), 1.0f);
      }
      layers.draw(baked.level(0), stack, light);
      stack.popPose();
    }
  }
}

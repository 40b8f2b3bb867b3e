package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.neoforge.client.PartLayers;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.aerocore.neoforge.client.PartRenderer;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.neoforge.client.model.EngineModel;
import dev.mcmod.hdfv.neoforge.client.model.GasTurbineModel;
import dev.mcmod.hdfv.neoforge.client.model.JetEngineModel;
import dev.mcmod.hdfv.neoforge.client.model.Looks;
import dev.mcmod.hdfv.neoforge.client.model.PistonEngineModel;
import dev.mcmod.hdfv.neoforge.client.model.StandIn;
import dev.mcmod.hdfv.part.engine.JetEngineDesign;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.part.engine.ShaftTurbineDesign;
import dev.mcmod.hdfv.part.engine.TurbofanDesign;

import java.util.function.Function;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The engine renderers: the fixed block and its stand-in, the turning pieces drawn on it, and for jets and
 * turbofans the exhaust plume.
 */
@EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class EngineRenderers {
  private EngineRenderers() {}

  /** {@code plume} draws an exhaust plume; {@code round} gives the stand-in a round shape. */
  private static PartRenderer engine(Function<Part, EngineModel> build, boolean plume, boolean round) {
    // The renderer keeps build, plume and round; mesh gives the still geometry, while animate and
    // glow run per frame with the entity.
    return new PartRenderer() {
      @Override
      public void mesh(Part part, PartMesh out) {
        // Both fixed and model read EnginePieces' per-part cache, so the model is built on the
        // first of these calls and reused after.
        out.add(EnginePieces.fixed(part, build), Orientation.IDENTITY, Vec3d.ZERO);
        // The stand-in is shaped from the model's pieces at rest.
        out.add(StandIn.of(EnginePieces.model(part, build).at(0.0), round), Orientation.IDENTITY, Vec3d.ZERO);
      }

      @Override
      public void animate(
          Part part,
          PartVehicle entity,
          String id,
          int rotor,
          float pt,
          PoseStack stack,
          PartLayers layers,
          int light) {
        // rotor is the index of this part's first rotor on the entity; pieces whose rotor index is
        // not below the part's rotor count are skipped.
        EnginePieces.draw(part, build, entity, rotor, pt, stack, layers, light);
        if (plume) {
          Exhausts.plume(part, entity, id, pt, stack, layers);
        }
      }

      @Override
      public int glow(Part part, PartVehicle entity, String id, float pt) {
        // Glow is asked of Exhausts for every engine kind, including those drawn without a plume.
        return Exhausts.glow(part, entity, id, pt);
      }
    };
  }

  @SubscribeEvent
  public static void setup(FMLClientSetupEvent event) {
    Looks.register(
        PistonEngineDesign.class,
        engine(p -> PistonEngineModel.build((PistonEngineDesign) p.design(), null, false), false, false));
    Looks.register(
        JetEngineDesign.class,
        engine(p -> JetEngineModel.build((JetEngineDesign) p.design(), null, false), true, true));
    Looks.register(
        TurbofanDesign.class,
        engine(p -> GasTurbineModel.build((TurbofanDesign) p.design(), null, false), true, true));
    // Shaft turbines use the same gas turbine model as turbofans but draw no plume.
    Looks.register(
        ShaftTurbineDesign.class,
        engine(p -> GasTurbineModel.build((ShaftTurbineDesign) p.design(), null, false), false, true));
  }
}

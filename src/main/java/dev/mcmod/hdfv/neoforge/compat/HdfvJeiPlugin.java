/*
 * Connects the mod's items, recipes and machines to JEI, which calls each overridden hook during
 * its own setup. The runtime JEI hands over is stored in JeiLink's volatile field and cleared
 * again when JEI stops, so JeiLink.showRecipes can open the recipe view only while JEI runs.
 * Subtype interpreters let single items that carry data show as separate JEI entries. Categories,
 * catalysts, recipes and info pages are registered next, and the static INFO table is filled at
 * class load, before registerRecipes reads it.
 */
package dev.mcmod.hdfv.neoforge.compat;

import dev.mcmod.hdfv.design.Designs;
import dev.mcmod.hdfv.fluid.HydrogenStorage;
import dev.mcmod.hdfv.manufacture.Head;
import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.manufacture.ToolConfig;
import dev.mcmod.hdfv.neoforge.HdfvRegistry;
import dev.mcmod.hdfv.neoforge.airport.HdfvAirports;
import dev.mcmod.hdfv.neoforge.assembly.HdfvAssembly;
import dev.mcmod.hdfv.neoforge.design.Blueprints;
import dev.mcmod.hdfv.neoforge.fluid.HdfvFluidRegistry;
import dev.mcmod.hdfv.neoforge.fuel.HdfvFuel;
import dev.mcmod.hdfv.neoforge.machine.HdfvMachines;
import dev.mcmod.hdfv.neoforge.machining.HdfvMachining;
import dev.mcmod.hdfv.neoforge.material.HdfvComponents;
import dev.mcmod.hdfv.neoforge.material.HdfvMaterials;
import dev.mcmod.hdfv.neoforge.material.Stock;
import dev.mcmod.hdfv.neoforge.paint.HdfvPaint;
import dev.mcmod.hdfv.neoforge.petroleum.HdfvPetroleum;
import dev.mcmod.hdfv.neoforge.petroleum.HdfvRefinery;
import dev.mcmod.hdfv.neoforge.power.HdfvPower;
import dev.mcmod.hdfv.neoforge.refit.HdfvRefit;
import dev.mcmod.hdfv.neoforge.smelting.HdfvSmelting;
import dev.mcmod.hdfv.neoforge.tutorial.HdfvTutorial;
import dev.mcmod.hdfv.petroleum.Refining;
import dev.mcmod.hdfv.structure.Structures;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * JEI integration for HDFV.
 */
@JeiPlugin
public final class HdfvJeiPlugin implements IModPlugin {

    @Override
    public ResourceLocation getPluginUid() {
        // JEI uses this id, hdfv:jei, to identify the plugin, so it should stay the same between
        // runs.
        return ResourceLocation.fromNamespaceAndPath("hdfv", "jei");
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        // Publishing the runtime lets JeiLink.showRecipes reach JEI's recipe GUI; until this runs,
        // showRecipes returns false.
        JeiLink.runtime = runtime;
    }

    @Override
    public void onRuntimeUnavailable() {
        // Clearing the field makes JeiLink.showRecipes return false again instead of using a
        // runtime JEI has discarded.
        JeiLink.runtime = null;
    }

    /** Subtype one item by a key read off its stack (null for "no subtype"). */
    private static void subtype(
            ISubtypeRegistration r, net.minecraft.world.item.Item item, Function<ItemStack, String> key) {
        // JEI asks the interpreter for every stack of the given item, and stacks whose keys are
        // equal collapse into one JEI entry.
        r.registerSubtypeInterpreter(
                item,
                new mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter<ItemStack>() {
                    @Override
                    public Object getSubtypeData(ItemStack stack, mezz.jei.api.ingredients.subtypes.UidContext context) {
                        // The key object itself is the subtype data, so equality of the returned
                        // strings decides which stacks are the same entry.
                        return key.apply(stack);
                    }

                    @Override
                    public String getLegacyStringSubtypeInfo(
                            ItemStack stack, mezz.jei.api.ingredients.subtypes.UidContext context) {
                        String k = key.apply(stack);
                        // The legacy form hashes the key to hex; for example key "abc" has
                        // hashCode 96354, giving "17862", and a null key gives the empty string.
                        return k == null ? "" : Integer.toHexString(k.hashCode());
                    }
                });
    }

    /**
     * Each of these items is one registered item whose stacks differ only by stored data, so
     * without an interpreter JEI would show one entry for all of them.
     */
    @Override
    public void registerItemSubtypes(ISubtypeRegistration registration) {
        // Blueprints are all one item and differ only in their stored JSON.
        subtype(registration, HdfvRegistry.BLUEPRINT.get(), Blueprints::json);
        // Vehicle blueprints are all one item; the stored layout tells them apart.
        subtype(
                registration,
                HdfvAssembly.VEHICLE_BLUEPRINT.get(),
                s -> s.get(HdfvAssembly.VEHICLE_LAYOUT.get()));
        // One item type carries every designed part; the design id tells them apart.
        subtype(registration, HdfvMachines.PART.get(), s -> s.get(HdfvRegistry.DESIGN.get()));
        // Stock and stock bits are told apart by their alloy.
        subtype(registration, HdfvMaterials.STOCK.get(), s -> {
            // A stack with no alloy yields a null key and is not split out; otherwise the alloy's
            // id is the key.
            var a = Stock.alloy(s);
            return a == null ? null : a.id();
        });
        subtype(registration, HdfvMaterials.STOCK_BIT.get(), s -> {
            // Same key rule as plain stock, so a stock bit and a stock piece of one alloy get the
            // same key string but stay separate entries because they are different items.
            var a = Stock.alloy(s);
            return a == null ? null : a.id();
        });
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // Every category gets JEI's GUI helper for drawing its backgrounds and widgets.
        registration.addRecipeCategories(new AlloyingCategory(registration.getJeiHelpers().getGuiHelper()));
        registration.addRecipeCategories(new RefiningCategory(registration.getJeiHelpers().getGuiHelper()));
        registration.addRecipeCategories(new MachiningCategory(registration.getJeiHelpers().getGuiHelper()));
        registration.addRecipeCategories(new AssemblingCategory(registration.getJeiHelpers().getGuiHelper()));
        // SmeltingCategory is built twice, once with true and once with false, giving two separate
        // categories from one class.
        registration.addRecipeCategories(
                new SmeltingCategory(registration.getJeiHelpers().getGuiHelper(), true));
        registration.addRecipeCategories(
                new SmeltingCategory(registration.getJeiHelpers().getGuiHelper(), false));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // A catalyst is the item JEI lists as where a category's recipes are made.
        registration.addRecipeCatalysts(AlloyingCategory.TYPE, HdfvMaterials.ALLOY_FURNACE_ITEM.get());
        registration.addRecipeCatalysts(AssemblingCategory.TYPE, HdfvMachines.MACHINES.get(Station.ASSEMBLY_BENCH).get());
        registration.addRecipeCatalysts(SmeltingCategory.ARC, HdfvSmelting.ARC_FURNACE_ITEM.get());
        registration.addRecipeCatalysts(SmeltingCategory.CELL, HdfvSmelting.ELECTROLYSIS_CELL_ITEM.get());
        // Refining catalysts: column, unit, liquefier and each reactor member.
        registration.addRecipeCatalysts(RefiningCategory.TYPE, HdfvRefinery.COLUMN.get(), HdfvRefinery.UNIT.get());
        registration.addRecipeCatalysts(RefiningCategory.TYPE, HdfvFluidRegistry.LIQUEFIER.get());
        // Each name in Structures.REACTORS must have an entry in HdfvRefinery.MEMBERS, because
        // get(r).get() is called on the lookup result directly.
        for (String r : Structures.REACTORS)
            registration.addRecipeCatalysts(RefiningCategory.TYPE, HdfvRefinery.MEMBERS.get(r).get());
        // Only stations whose family flag is set become machining catalysts; the other stations
        // still get info pages below.
        for (Station s : ToolConfig.STATIONS)
            if (s.family) registration.addRecipeCatalysts(MachiningCategory.TYPE, HdfvMachines.MACHINES.get(s).get());
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Recipes from the recipe manager need a loaded client level, so the four manager-based
        // categories get recipes only when one exists.
        var level = net.minecraft.client.Minecraft.getInstance().level;
        if (level != null) {
            // Alloying recipes keep the order the recipe manager returns.
            registration.addRecipes(
                    AlloyingCategory.TYPE,
                    level.getRecipeManager().getAllRecipesFor(HdfvMaterials.ALLOYING.get()).stream()
                            .map(RecipeHolder::value)
                            .toList());
            // Sorted by recipe id.
            registration.addRecipes(
                    AssemblingCategory.TYPE,
                    level.getRecipeManager().getAllRecipesFor(HdfvMaterials.ASSEMBLING.get()).stream()
                            .sorted(Comparator.comparing(r -> r.id().toString()))
                            .map(RecipeHolder::value)
                            .toList());
            // Arc furnace recipes go to the ARC category, matching the arc furnace catalyst
            // registered above.
            registration.addRecipes(
                    SmeltingCategory.ARC,
                    level.getRecipeManager().getAllRecipesFor(HdfvMaterials.ARC_FURNACE.get()).stream()
                            .map(RecipeHolder::value)
                            .toList());
            // Electrolysis recipes go to the CELL category, matching the electrolysis cell
            // catalyst.
            registration.addRecipes(
                    SmeltingCategory.CELL,
                    level.getRecipeManager().getAllRecipesFor(HdfvMaterials.ELECTROLYSIS.get()).stream()
                            .map(RecipeHolder::value)
                            .toList());
        }
        // Item descriptions.
        registration.addIngredientInfo(
                HdfvRegistry.DESIGN_TABLE_ITEM.get(), Component.translatable("hdfv.jei.design_table"));
        // Each component gets a general page and a grade page keyed by its lowercased grade
        // letter; for example grade 'B' gives hdfv.jei.component.b.
        for (var e : HdfvComponents.COMPONENTS.entrySet())
            registration.addIngredientInfo(
                    e.getValue().get(),
                    Component.translatable("hdfv.jei.component"),
                    Component.translatable("hdfv.jei.component." + Character.toLowerCase(e.getKey().grade)));
        // Plain items get one page each, keyed by a fixed translation key.
        registration.addIngredientInfo(HdfvRegistry.DESIGN_TABLET.get(), Component.translatable("hdfv.jei.design_tablet"));
        registration.addIngredientInfo(HdfvRegistry.BLANK_BLUEPRINT.get(), Component.translatable("hdfv.jei.blank_blueprint"));
        // One info entry covering a blueprint of every sample design.
        registration.addItemStackInfo(
                Designs.SAMPLES.stream().map(s -> Blueprints.of(s.design().get())).toList(),
                Component.translatable("hdfv.jei.blueprint"));
        // Every machine gets at least one page, keyed by its station kind.
        for (var e : HdfvMachines.MACHINES.entrySet()) {
            var k = e.getKey();
            // CNC, assembly bench and welding station have their own keys; any other station is
            // "manual" when its manual flag is set and "forming" otherwise.
            String kind = k == Station.CNC ? "cnc"
                    : k == Station.ASSEMBLY_BENCH ? "assembly_bench"
                    : k == Station.WELDING_STATION ? "welding_station"
                    : k.manual ? "manual" : "forming";
            // Stations listed in ToolConfig.STATIONS get three pages: the kind page, a tool page
            // named by the lowercased enum name (for example CNC gives hdfv.jei.tool.cnc), and the
            // shared power page.
            if (ToolConfig.STATIONS.contains(k))
                registration.addIngredientInfo(
                        e.getValue().get(),
                        Component.translatable("hdfv.jei.machine." + kind),
                        Component.translatable("hdfv.jei.tool." + k.name().toLowerCase(java.util.Locale.ROOT)),
                        Component.translatable("hdfv.jei.tool.power"));
            else
                registration.addIngredientInfo(e.getValue().get(), Component.translatable("hdfv.jei.machine." + kind));
        }
        // Multiblock members: accessories get their own entry; heads, machine-tool members
        // and CNC modules are grouped.
        var members = dev.mcmod.hdfv.neoforge.multiblock.HdfvMultiblocks.MEMBERS;
        // These three lists collect members that share one grouped page each instead of one page
        // per item.
        java.util.List<ItemStack> cnc = new java.util.ArrayList<>(), tool = new java.util.ArrayList<>(),
                heads = new java.util.ArrayList<>();
        // Each member's kind is tested first as an accessory, then as a head, then against
        // TOOL_MEMBERS, and anything left counts as a CNC module.
        for (var m : members.entrySet()) {
            // An accessory gets its own page keyed by the member kind, and continue stops it from
            // also landing in a group.
            var accessory = ToolConfig.Accessory.ofKind(m.getKey());
            if (accessory != null) {
                registration.addIngredientInfo(
                        m.getValue().get(), Component.translatable("hdfv.jei.accessory." + m.getKey()));
                continue;
            }
            // A head member goes into the heads group even if its name is also in TOOL_MEMBERS,
            // because the head test comes first.
            if (Head.ofKind(m.getKey()) != null)
                heads.add(new ItemStack(m.getValue().get()));
            else if (TOOL_MEMBERS.contains(m.getKey()))
                tool.add(new ItemStack(m.getValue().get()));
            else cnc.add(new ItemStack(m.getValue().get()));
        }
        // Each group becomes one info entry over all its stacks.
        registration.addItemStackInfo(cnc, Component.translatable("hdfv.jei.cnc_modules"));
        registration.addItemStackInfo(tool, Component.translatable("hdfv.jei.tool_members"));
        registration.addItemStackInfo(heads, Component.translatable("hdfv.jei.heads"));
        // The NC drive has a separate page, keyed under the same drive prefix as the drives below.
        registration.addIngredientInfo(
                HdfvMachines.NC_DRIVE.get(),
                Component.translatable("hdfv.jei.drive.nc_drive"));
        // All machining supplies share one page.
        registration.addItemStackInfo(
                HdfvMachining.SUPPLIES.values().stream()
                        .map(i -> new ItemStack(i.get()))
                        .toList(),
                Component.translatable("hdfv.jei.supplies"));
        registration.addIngredientInfo(
                HdfvMachining.AIR_SEPARATOR.get(), Component.translatable("hdfv.jei.air_separation_unit"));
        // Every Head enum value is passed in as a machining recipe, so the machining category
        // draws heads directly.
        registration.addRecipes(MachiningCategory.TYPE, java.util.List.of(Head.values()));
        // Keyed by whether the drive is motorized.
        for (var d : HdfvMachines.DRIVES.entrySet()) {
            // DRIVES is keyed by a boolean: true gives hdfv.jei.drive.motor_drive, false gives
            // hdfv.jei.drive.pulley_drive.
            registration.addIngredientInfo(
                    d.getValue().get(),
                    Component.translatable("hdfv.jei.drive." + (d.getKey() ? "motor_drive" : "pulley_drive")));
        }
        // The workpiece, part and vehicle blueprint items each get one info page.
        registration.addIngredientInfo(HdfvMachines.WORKPIECE.get(), Component.translatable("hdfv.jei.workpiece"));
        registration.addIngredientInfo(HdfvMachines.PART.get(), Component.translatable("hdfv.jei.part"));
        registration.addIngredientInfo(
                HdfvAssembly.VEHICLE_BLUEPRINT.get(), Component.translatable("hdfv.jei.vehicle_blueprint"));
        // One controller per room.
        for (var c : HdfvAssembly.CONTROLLERS.entrySet())
            registration.addIngredientInfo(
                    c.getValue().get(),
                    Component.translatable("hdfv.jei.controller." + c.getKey().name().toLowerCase(java.util.Locale.ROOT)));
        // The floor, crane rail, slipway and every door below share the single room_blocks
        // description.
        registration.addIngredientInfo(HdfvAssembly.ASSEMBLY_FLOOR.get(), Component.translatable("hdfv.jei.room_blocks"));
        registration.addIngredientInfo(HdfvAssembly.CRANE_RAIL.get(), Component.translatable("hdfv.jei.room_blocks"));
        registration.addIngredientInfo(HdfvAssembly.SLIPWAY.get(), Component.translatable("hdfv.jei.room_blocks"));
        for (var d : HdfvAssembly.DOORS.values())
            registration.addIngredientInfo(d.get(), Component.translatable("hdfv.jei.room_blocks"));
        // Refining recipes come from Refining.all(), not from the recipe manager, so they are
        // registered even without a level.
        registration.addRecipes(RefiningCategory.TYPE, Refining.all());
        // A liquefier entry is added as a refining yield turning hydrogen into liquid hydrogen at
        // a 1 to 1 ratio, with HydrogenStorage's liquefaction energy per kilogram.
        registration.addRecipes(
                RefiningCategory.TYPE,
                java.util.List.of(new Refining.Yield(
                        "liquefier",
                        Map.of("hydrogen", 1d),
                        Map.of("liquid_hydrogen", 1d),
                        0d,
                        HydrogenStorage.LIQUEFACTION_J_PER_KG)));
        // Descriptions from the INFO table.
        for (var e : INFO.entrySet())
            registration.addIngredientInfo(e.getKey().get(), Component.translatable("hdfv.jei." + e.getValue()));
        // This shared component is added as a second page on the entries below.
        var more = Component.translatable("hdfv.jei.more_in_handbook");
        // The handbook's own page has no pointer to itself.
        registration.addIngredientInfo(HdfvTutorial.HANDBOOK.get(), Component.translatable("hdfv.jei.handbook"));
        // These descriptions point to the handbook for more.
        registration.addIngredientInfo(
                HdfvMaterials.ALLOY_FURNACE.get(),
                Component.translatable("hdfv.jei.alloy_furnace"), more);
        // The arc furnace and the electrolysis cell share the smelter description.
        registration.addIngredientInfo(
                HdfvSmelting.ARC_FURNACE.get(), Component.translatable("hdfv.jei.smelter"), more);
        registration.addIngredientInfo(
                HdfvSmelting.ELECTROLYSIS_CELL.get(), Component.translatable("hdfv.jei.smelter"), more);
        registration.addIngredientInfo(HdfvPaint.CONTROLLER.get(), Component.translatable("hdfv.jei.paint_booth"), more);
        registration.addIngredientInfo(HdfvRefit.CONTROLLER.get(), Component.translatable("hdfv.jei.refit_shop"), more);
        registration.addIngredientInfo(HdfvAirports.TOWER.get(), Component.translatable("hdfv.jei.control_tower"), more);
    }

    /** Members of the machine-tool kits — kept apart from the CNC modules in JEI. */
    private static final Set<String> TOOL_MEMBERS = Set.of(
            "lathe_bed", "mill_table", "mill_head", "planer_bed", "planer_upright", "cross_rail",
            "boring_table", "boring_column", "boring_head", "drill_table", "drill_column",
            "drill_head", "drill_spindle", "grinder_bed", "finisher_table", "finisher_column",
            "finisher_top", "gear_table", "gear_column", "gear_top", "ram_bed", "saw_bed",
            "edm_tank", "cutting_slats", "threader_base", "riveter_frame");

    /** Item descriptions, mapped to their translation key suffix. */
    private static final java.util.Map<java.util.function.Supplier<? extends net.minecraft.world.level.ItemLike>, String> INFO =
            new java.util.LinkedHashMap<>();
    static {
        // Each power entry's key is its lowercased enum name under "power.", so a constant SOLAR
        // would give hdfv.jei.power.solar.
        for (var e : HdfvPower.POWER.entrySet()) INFO.put(e.getValue(), "power." + e.getKey().name().toLowerCase(java.util.Locale.ROOT));
        // Both cable sizes map to one description; the map is keyed by supplier, so they stay
        // separate entries.
        INFO.put(HdfvPower.CABLE, "cable");
        INFO.put(HdfvPower.HEAVY_CABLE, "cable");
        INFO.put(HdfvPower.LINE_SHAFT, "line_shaft");
        // INFO is a LinkedHashMap, so registerRecipes adds these pages in the order they are put
        // here, and putting the same supplier twice keeps only the later suffix.
        INFO.put(HdfvFluidRegistry.PIPE, "fluid_pipe");
        INFO.put(HdfvFluidRegistry.TANK, "fluid_tank");
        INFO.put(HdfvFluidRegistry.PUMP, "pump");
        // The storage tank's blocks share one description.
        INFO.put(HdfvFluidRegistry.TANK_VALVE, "storage_tank");
        INFO.put(HdfvFluidRegistry.TANK_WALL, "storage_tank");
        INFO.put(HdfvFluidRegistry.TANK_ROOF, "storage_tank");
        INFO.put(HdfvFluidRegistry.JERRY_CAN, "jerry_can");
        // The oil seep through the pump jack are the petroleum extraction blocks, each with its
        // own suffix.
        INFO.put(HdfvPetroleum.OIL_SEEP, "oil_seep");
        INFO.put(HdfvPetroleum.GEOPHONE, "geophone");
        INFO.put(HdfvPetroleum.RIG, "drilling_rig");
        INFO.put(HdfvPetroleum.WELLHEAD, "wellhead");
        INFO.put(HdfvPetroleum.JACK, "pump_jack");
        // These refinery blocks get descriptions here; the column and unit were also registered as
        // refining catalysts.
        INFO.put(HdfvRefinery.COLUMN, "distillation_column");
        INFO.put(HdfvRefinery.UNIT, "process_unit");
        INFO.put(HdfvRefinery.OUTLET, "unit_outlet");
        INFO.put(HdfvFuel.DISPENSER, "fuel_dispenser");
        // The liquefier's page comes from this table, while its catalyst role was registered
        // separately.
        INFO.put(HdfvFluidRegistry.CRYOGENIC_TANK, "cryogenic_tank");
        INFO.put(HdfvFluidRegistry.HYDROGEN_CYLINDERS, "hydrogen_cylinders");
        INFO.put(HdfvFluidRegistry.LIQUEFIER, "hydrogen_liquefier");
        // Both grain items share the "grain" suffix, so they show the same description.
        INFO.put(HdfvFuel.KNSB_GRAIN, "grain");
        INFO.put(HdfvFuel.APCP_GRAIN, "grain");
        INFO.put(HdfvFuel.REED_SET, "reed_set");
    }
}

/*
 * Reads and writes the alloy carried by stock and bit stacks, weighs them from the configured
 * kilograms per ingot, and gives each alloy a tint. of and bits stamp the alloy id as a component.
 * alloy reads it back and yields null for a missing or unrecognised id, and StockItem's name and
 * tooltip both handle that null.
 */
package dev.mcmod.hdfv.neoforge.material;

import dev.mcmod.hdfv.manufacture.Alloy;
import dev.mcmod.hdfv.neoforge.HdfvConfig;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Stock and stock bits: one item each for every alloy, the alloy carried as a data
 * component, weighed by the configured kilograms per item.
 */
public final class Stock {

    private Stock() {
    }

    /** Kilograms of alloy in a stack of stock or bits; zero for anything else. */
    public static double kg(ItemStack stack) {
        if (stack.is(HdfvMaterials.STOCK.get())) {
            // For example, with 5 kg per ingot a stack of 3 stock weighs 15 kg.
            return HdfvConfig.kgPerIngot() * stack.getCount();
        }
        if (stack.is(HdfvMaterials.STOCK_BIT.get())) {
            // A bit is a tenth of a stock: with 5 kg per ingot, 4 bits weigh 0.5 × 4 = 2 kg.
            return HdfvConfig.kgPerIngot() / 10.0 * stack.getCount();
        }
        return 0;
    }

    /**
     * Returns null when the component is absent, or when Alloy.byId throws
     * IllegalArgumentException for an id it does not recognise, so callers never see that
     * exception.
     */
    public static Alloy alloy(ItemStack stack) {
        String id = stack.get(HdfvMaterials.ALLOY.get());
        if (id == null) {
            return null;
        }
        try {
            return Alloy.byId(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * alloy must be non-null because alloy.id() is read; count is passed through unchecked.
     */
    public static ItemStack of(Alloy alloy, int count) {
        ItemStack stack = new ItemStack(HdfvMaterials.STOCK.get(), count);
        stack.set(HdfvMaterials.ALLOY.get(), alloy.id());
        return stack;
    }

    /** Stock bits of the given alloy; ten make one stock. */
    public static ItemStack bits(Alloy alloy, int count) {
        ItemStack stack = new ItemStack(HdfvMaterials.STOCK_BIT.get(), count);
        stack.set(HdfvMaterials.ALLOY.get(), alloy.id());
        return stack;
    }

    /**
     * The tint of an alloy's stock.
     */
    public static int color(Alloy alloy) {
        // The switch expression must cover every Alloy constant, so adding an alloy without a tint
        // here fails to compile.
        return switch (alloy) {
            case GREY_IRON -> 0x5F6266;
            case DUCTILE_IRON -> 0x6D7176;
            case STEEL -> 0x9AA2AB;
            case ALLOY_STEEL -> 0x7F8A96;
            case VALVE_STEEL -> 0x8C8578;
            case STAINLESS_STEEL -> 0xC9D0D6;
            case ALUMINIUM_CAST -> 0xC2C7CC;
            case ALUMINIUM_PISTON -> 0xB8BFC6;
            case ALUMINIUM_2618 -> 0xB0B8C0;
            case ALUMINIUM_7075 -> 0xD6DBE0;
            case ALUMINIUM_2024 -> 0xE1E5E8;
            case MAGNESIUM -> 0xA9B3A4;
            case TITANIUM -> 0x8F8A99;
            case INCONEL_718 -> 0x857B6C;
            case INCONEL_713C -> 0x7A705F;
            case CMSX_4 -> 0x6F6676;
            case BRONZE -> 0xB07A3C;
            case COPPER -> 0xC96F43;
            case CFRP -> 0x2B2D31;
            case GFRP -> 0xD8D4C4;
            case SPRUCE -> 0xC29A62;
            case OAK -> 0xA57D47;
            case PLYWOOD -> 0xC9A873;
            case RUBBER -> 0x232425;
        };
    }

    /**
     * The stock item. The name is the alloy's, resolved by translation key so it reads
     * right in any language.
     */
    public static final class StockItem extends Item {

        /**
         * Selects the bit translation key and divides the displayed weight by ten.
         */
        private final boolean bit;

        public StockItem(Properties properties, boolean bit) {
            super(properties);
            this.bit = bit;
        }

        @Override
        public Component getName(ItemStack stack) {
            Alloy alloy = alloy(stack);
            Component named = Component.translatable(
                    alloy == null ? "hdfv.alloy.unknown" : "hdfv.alloy." + alloy.id());
            // With 10 kg per ingot, stock shows "10" and a bit shows "1"; whole values print
            // through a long cast so they have no ".0", while a fraction such as 2.5 prints as it
            // is.
            double kg = HdfvConfig.kgPerIngot() / (bit ? 10 : 1);
            return Component.translatable(bit ? "item.hdfv.stock_bit.named" : "item.hdfv.stock.named", named,
                    kg == Math.rint(kg) ? String.valueOf((long) kg) : String.valueOf(kg));
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                    TooltipFlag flag) {
            Alloy alloy = alloy(stack);
            // Unknown or missing alloys get no family line; the key uses the family's enum name
            // lower-cased with Locale.ROOT, so the key does not change with the default locale.
            if (alloy != null) {
                tooltip.add(Component.translatable("hdfv.stock.family." + alloy.family.name().toLowerCase(Locale.ROOT))
                        .withStyle(ChatFormatting.GRAY));
            }
        }
    }
}

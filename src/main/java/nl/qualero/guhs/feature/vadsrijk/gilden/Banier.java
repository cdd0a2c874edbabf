package nl.qualero.guhs.feature.vadsrijk.gilden;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Het wapen vertaald naar een echte Minecraft-banier: een basisblok in die kleur,
 * met lagen die vanilla-patronen gebruiken (border, flower, gradient, ...).
 */
public final class Banier {
    private Banier() {}

    public static final int MAX_LAGEN = 3;

    /**
     * Kiesbare patronen met een Nederlandse naam. De tweede waarde is het
     * vanilla-id dat er echt op geschilderd wordt.
     */
    public static final List<String[]> PATRONEN = List.of(
            new String[] {"rand", "border"},
            new String[] {"kruis", "straight_cross"},
            new String[] {"schuinkruis", "cross"},
            new String[] {"bloem", "flower"},
            new String[] {"cirkel", "circle"},
            new String[] {"ruit", "rhombus"},
            new String[] {"paal", "stripe_center"},
            new String[] {"balk", "stripe_middle"},
            new String[] {"bovenhelft", "half_horizontal"},
            new String[] {"verloop", "gradient"},
            new String[] {"schuin", "diagonal_left"},
            new String[] {"punt", "triangle_top"},
            new String[] {"tanden", "triangles_bottom"},
            new String[] {"wereldbol", "globe"}
    );

    /** Vanilla-patroon-id voor een NL-naam, of null als die niet bestaat. */
    @Nullable
    public static String vanilla(String naam) {
        for (String[] p : PATRONEN) {
            if (p[0].equals(naam)) return p[1];
        }
        return null;
    }

    /** Plaats in [PATRONEN] voor een NL-naam (0 als onbekend). */
    public static int index(String naam) {
        // Unknown names return 0, the same as "rand", so callers cannot tell an unknown name from
        // the first pattern.
        for (int i = 0; i < PATRONEN.size(); i++) {
            if (PATRONEN.get(i)[0].equals(naam)) return i;
        }
        return 0;
    }

    /** RGB voor een kleur, met eigen waarden voor enkele kleuren. */
    public static int rgb(DyeColor c) {
        // Six colours get their own RGB value; every other colour uses the dye's own text colour.
        return switch (c) {
            case BLACK -> 0x6A6A7A;
            case GRAY -> 0xA0A0A8;
            case BROWN -> 0xC8905A;
            case PURPLE -> 0xC07AF0;
            case GREEN -> 0x7AC85A;
            case BLUE -> 0x6A8AFF;
            default -> c.getTextColor();
        };
    }

    /** Kleurnaam naar een [DyeColor], of roze als onbekend. */
    public static DyeColor kleur(String naam) {
        // Lowercased with Locale.ROOT so "Blue" and "BLUE" both match regardless of the server
        // locale. Any name that is not a dye gives pink.
        DyeColor c = DyeColor.byName(naam.toLowerCase(Locale.ROOT), null);
        return c == null ? DyeColor.PINK : c;
    }

    /** De vanilla patronen die voor een bond gelden (onbekende ids vallen weg). */
    public static BannerPatternLayers lagen(HolderLookup.Provider reg, Bond b) {
        HolderLookup.RegistryLookup<BannerPattern> lk = reg.lookupOrThrow(Registries.BANNER_PATTERN);
        BannerPatternLayers.Builder bl = new BannerPatternLayers.Builder();
        // Layers keep their order in the bond. A name that is not in PATRONEN, or an id missing
        // from the pattern registry, is skipped silently rather than failing.
        for (Bond.Laag l : b.lagen) {
            String v = vanilla(l.patroon());
            if (v == null) continue;
            Optional<Holder.Reference<BannerPattern>> h =
                    lk.get(ResourceKey.create(Registries.BANNER_PATTERN, Identifier.withDefaultNamespace(v)));
            h.ifPresent(x -> bl.add(x, l.kleur()));
        }
        return bl.build();
    }

    /** Het banier-item met het wapen van de bond. */
    public static ItemStack item(HolderLookup.Provider reg, Bond b) {
        // The item id comes from the dye name, for example RED gives "red_banner".
        Item it = BuiltInRegistries.ITEM.getValue(
                Identifier.withDefaultNamespace(b.basis.getName() + "_banner"));
        ItemStack s = new ItemStack(it);
        s.set(DataComponents.BANNER_PATTERNS, lagen(reg, b));
        return s;
    }

    /**
     * Zet het wapen op een banier-blok in de wereld: juiste kleur-blok, met dezelfde
     * richting als voorheen. Geeft waar als er een banier zat (staand of aan een muur).
     */
    public static boolean zet(ServerLevel sl, BlockPos pos, Bond b) {
        BlockState st = sl.getBlockState(pos);
        BlockState ns;
        // Wall banners keep their FACING and standing banners keep their ROTATION, so only the
        // colour block changes.
        if (st.getBlock() instanceof WallBannerBlock) {
            Block nieuw = BuiltInRegistries.BLOCK.getValue(
                    Identifier.withDefaultNamespace(b.basis.getName() + "_wall_banner"));
            ns = nieuw.defaultBlockState().setValue(WallBannerBlock.FACING,
                    st.getValue(WallBannerBlock.FACING));
        } else if (st.getBlock() instanceof BannerBlock) {
            Block nieuw = BuiltInRegistries.BLOCK.getValue(
                    Identifier.withDefaultNamespace(b.basis.getName() + "_banner"));
            ns = nieuw.defaultBlockState().setValue(BannerBlock.ROTATION,
                    st.getValue(BannerBlock.ROTATION));
        } else {
            return false;
        }
        // The same colour and direction yield the identical state, so the block is only replaced
        // when needed. Flag 2 sends the change to clients without neighbour updates.
        if (ns != st) sl.setBlock(pos, ns, 2);
        // The block entity is fetched after setBlock because replacing the block can give it a new
        // one.
        if (sl.getBlockEntity(pos) instanceof BannerBlockEntity be) {
            be.applyComponentsFromItemStack(item(sl.registryAccess(), b));
            be.setChanged();
            // Without this update clients keep drawing the old patterns.
            sl.sendBlockUpdated(pos, ns, ns, 3);
        }
        // True whenever a banner was there, even if no banner block entity was found.
        return true;
    }
}

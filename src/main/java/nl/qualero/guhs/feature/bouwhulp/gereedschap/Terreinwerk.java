/*
 * One item class serves three tools, chosen by soort. A sneak-click either copies the clicked
 * block into the tunnel bore's lining or opens the settings screen. A normal click reads the
 * player's stored options, builds a change map through Terrein or Kwasten, and passes it to
 * Plaatsen.opWereld, labelled with the tool's translated name.
 */
package nl.qualero.guhs.feature.bouwhulp.gereedschap;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau;
import nl.qualero.guhs.feature.bouwhulp.vormen.Mix;

/**
 * Egaliseerder, verfmachine en tunnelboor. Met <strong>sluip</strong> neemt de tunnelboor de
 * bekleding over; de andere openen hun instellingen.
 */
public class Terreinwerk extends GereedschapItem {

    public Terreinwerk(Item.Properties properties, Gereedschap soort) {
        super(properties, soort);
    }

    @Override
    protected void opBlok(ServerPlayer p, ItemStack stack, BouwNiveau n, BlockPos pos, Direction kant,
                          boolean sluip) {
        // The early return means a sneak-click never builds anything.
        if (sluip) {
            if (soort == Gereedschap.TUNNELBOOR) pipet(p, "bekleding", pos);
            else GereedschapPayloads.openInstellingen(p, soort, n);
            return;
        }

        CompoundTag t = Opties.van(p, soort);
        Map<BlockPos, BlockState> uit = switch (soort) {
            // The stand index is clamped to 3, the last of the four Stand values. The radius is
            // capped at max(2, maxVorm / 2), so maxVorm 9 allows 4 and maxVorm 3 allows 2.
            case EGALISEERDER -> Terrein.egaliseer(p.level(), pos,
                    Terrein.Stand.values()[Math.min(3, Opties.waarde(soort, t, "stand"))],
                    Math.min(Math.max(2, n.maxVorm / 2), Opties.waarde(soort, t, "straal")),
                    Opties.waarde(soort, t, "hoogte"),
                    Opties.waarde(soort, t, "omlaag") != 0, Opties.waarde(soort, t, "water") != 0,
                    Opties.waarde(soort, t, "ruwheid"), p.getDirection());
            case VERFMACHINE -> verf(p, pos, t);
            // Every soort other than the two above reaches this branch.
            default -> {
                // The opposite of the clicked face points into the block, so the tunnel runs away
                // from the player into the wall.
                Direction richting = kant.getOpposite();
                // Kijk je steil omlaag of omhoog, dan boort hij verticaal; een geklikte boven- of
                // onderkant geeft anders de kijkrichting.
                if (p.getXRot() > 60.0F) richting = Direction.DOWN;
                else if (p.getXRot() < -60.0F) richting = Direction.UP;
                else if (richting.getAxis().isVertical()) richting = p.getDirection();
                yield Terrein.tunnel(p.level(), pos, richting,
                        Terrein.Doorsnede.values()[Math.min(2, Opties.waarde(soort, t, "vorm"))],
                        Opties.waarde(soort, t, "breedte"), Opties.waarde(soort, t, "hoogte"),
                        Opties.waarde(soort, t, "lengte"),
                        Mix.laad(t.getListOrEmpty("bekleding")).eerste(Blocks.STONE_BRICKS),
                        Opties.waarde(soort, t, "lampjes") != 0);
            }
        };
        Plaatsen.opWereld(p, uit, Component.translatable("item.guhs." + soort.id()).getString());
    }

    /** Verft rond de geklikte plek in één kleur, of met een verloop naar een tweede kleur. */
    static Map<BlockPos, BlockState> verf(ServerPlayer p, BlockPos pos, CompoundTag t) {
        Gereedschap g = Gereedschap.VERFMACHINE;
        DyeColor a = DyeColor.byId(Opties.waarde(g, t, "kleur"));
        // A null second colour means single-colour painting; kleur2 is read only when verloop is
        // on.
        DyeColor b = Opties.waarde(g, t, "verloop") != 0 ? DyeColor.byId(Opties.waarde(g, t, "kleur2")) : null;
        // The as option is passed as a boolean that is true only when it is 0.
        return Kwasten.verf(p.level(), pos, Opties.waarde(g, t, "straal"), a, b,
                Opties.waarde(g, t, "as") == 0, p.getDirection());
    }
}

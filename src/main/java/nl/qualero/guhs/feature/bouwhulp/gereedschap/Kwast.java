/*
 * Handles a brush click on a block on the server. While sneaking, the pipetting brushes take a
 * block into their options and the other brushes open their settings window. Otherwise the click
 * collects the area with Kwasten.gebied and turns it into a plan of new states for this brush
 * kind. That plan then goes to Plaatsen.meteen. All settings come from the player's stored options
 * for this brush kind, read once per click.
 */
package nl.qualero.guhs.feature.bouwhulp.gereedschap;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau;
import nl.qualero.guhs.feature.bouwhulp.vormen.Mix;

/**
 * Een kwast: bij sluipen een blok pipetten (of het venster openen), anders
 * het gebied rond het aangeraakte blok bewerken.
 */
public class Kwast extends GereedschapItem {

    public Kwast(Item.Properties properties, Gereedschap soort) {
        super(properties, soort);
    }

    @Override
    protected void opBlok(ServerPlayer p, ItemStack stack, BouwNiveau n,
                          BlockPos pos, Direction kant, boolean sluip) {
        // VERVANGKWAST pipettes into the "blok" list, and the mixing and pattern brushes into
        // "mix"; these are the lists their normal branches read back.
        if (sluip) {
            switch (soort) {
                case VERVANGKWAST -> pipet(p, "blok", pos);
                case MENGKWAST, PATROONKWAST -> pipet(p, "mix", pos);
                default -> GereedschapPayloads.openInstellingen(p, soort, n);
            }
            return;
        }
        CompoundTag t = Opties.van(p, soort);
        // straal, zelfde and buitenkant apply to every kind, so the area is built once, before the
        // switch.
        List<BlockPos> gebied = Kwasten.gebied(p.level(), pos,
                Opties.waarde(soort, t, "straal"),
                Opties.waarde(soort, t, "zelfde") != 0,
                Opties.waarde(soort, t, "buitenkant") != 0);
        Map<BlockPos, BlockState> uit;
        switch (soort) {
            case VERVANGKWAST -> {
                // The replace brush keeps its single block as a Mix list and uses its first entry.
                // An empty list stops the click with a hint instead of producing an empty plan.
                Mix m = Mix.laad(t.getListOrEmpty("blok"));
                if (m.isLeeg()) {
                    p.sendOverlayMessage(Component.translatable("gui.guhs.bouwhulp.kwast.kies_blok"));
                    return;
                }
                uit = Kwasten.vervang(p.level(), gebied, m.eerste(null));
            }
            case MENGKWAST -> {
                Mix m = Mix.laad(t.getListOrEmpty("mix"));
                if (m.isLeeg()) {
                    p.sendOverlayMessage(Component.translatable("gui.guhs.bouwhulp.kwast.kies_mix"));
                    return;
                }
                uit = Kwasten.meng(p.level(), gebied, m);
            }
            case PATROONKWAST -> {
                Patronen.Patroon pat = Patronen.Patroon.van(t.getIntOr("patroon", 0));
                // A pattern that is not open for the player is refused first. After that, colour
                // patterns (dier) need no mix, while block patterns need at least two blocks.
                if (!pat.open(p)) {
                    p.sendOverlayMessage(Component.translatable("gui.guhs.bouwhulp.dicht.dex"));
                    return;
                }
                Mix m = Mix.laad(t.getListOrEmpty("mix"));
                if (!pat.dier() && m.aantal() < 2) {
                    p.sendOverlayMessage(Component.translatable("gui.guhs.bouwhulp.kwast.kies_twee"));
                    return;
                }
                uit = Kwasten.patroon(p.level(), gebied, pat, m);
            }
            // Every other kind weathers. The three switches are options stored as zero or
            // non-zero, and sterkte is passed unclamped, because Kwasten.verweer limits it to
            // 1..10.
            default -> uit = Kwasten.verweer(p.level(), gebied,
                    Opties.waarde(soort, t, "mos") != 0,
                    Opties.waarde(soort, t, "barsten") != 0,
                    Opties.waarde(soort, t, "klimop") != 0,
                    Opties.waarde(soort, t, "sterkte"));
        }
        // The plan goes to Plaatsen.meteen together with the item's translated name.
        Plaatsen.meteen(p, uit, Component.translatable("item.guhs." + soort.id()).getString());
    }
}

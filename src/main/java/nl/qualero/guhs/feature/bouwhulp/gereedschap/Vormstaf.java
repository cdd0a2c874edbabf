/*
 * A shape wand whose behaviour depends on the stored modus. Modus 2 hands clicks to VastlegDienst
 * for capturing. Otherwise a sneak-click copies the clicked block as the wall block, and a normal
 * click builds a design, a roof in modus 1 and a shape otherwise, and shows it as a preview
 * through Plaatsen.spook.
 */
package nl.qualero.guhs.feature.bouwhulp.gereedschap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau;
import nl.qualero.guhs.feature.bouwhulp.kern.Ontwerp;
import nl.qualero.guhs.feature.bouwhulp.vormen.Daken;
import nl.qualero.guhs.feature.bouwhulp.vormen.VormInstelling;
import nl.qualero.guhs.feature.bouwhulp.vormen.Vormen;

/** Vormstaf zet een vorm of dak als voorvertoning neer, of legt in stand 2 een stuk wereld vast. */
public class Vormstaf extends GereedschapItem {

    public Vormstaf(Item.Properties properties) {
        super(properties, Gereedschap.VORMSTAF);
    }

    @Override
    protected void opBlok(ServerPlayer p, ItemStack stack, BouwNiveau n, BlockPos pos, Direction kant, boolean sluip) {
        CompoundTag t = Opties.van(p, soort);
        int modus = Gereedschap.modus(t);
        // Capture is checked before sneaking, so in modus 2 a sneak-click captures an automatic
        // box instead of copying a block.
        if (modus == 2) { // vastleggen
            VastlegDienst.klik(p, n, pos, sluip);
            return;
        }
        if (sluip) { // wandblok overnemen
            pipet(p, "wand", pos);
            return;
        }
        VormInstelling v = VormInstelling.van(t);
        Ontwerp o = ontwerp(v, n, modus);
        // An empty design gets a message that differs for text shapes and for all other shapes.
        if (o.isLeeg()) {
            p.sendOverlayMessage(Component.translatable(v.vorm() == Vormen.Vorm.TEKST
                    ? "gui.guhs.bouwhulp.dicht.bloktekst"
                    : "gui.guhs.bouwhulp.dicht.natuur"));
            return;
        }
        String naam = Component.translatable(modus == 1
                ? "gui.guhs.bouwhulp.keuze.dak." + v.dak().id()
                : "gui.guhs.bouwhulp.keuze.vorm." + v.vorm().id()).getString();
        // The origin comes from the clicked position and face, and the preview is turned toward
        // the player.
        Plaatsen.spook(p, o, Plaatsen.oorsprong(o, pos, kant), Plaatsen.naarSpeler(p), naam);
    }

    /** Maakt het ontwerp voor de instelling: een dak in stand 1, anders een vorm. */
    public static Ontwerp ontwerp(VormInstelling v, BouwNiveau n, int modus) {
        // Every modus other than 1 yields a shape, including 2 if a caller passes it.
        return modus == 1 ? Daken.maak(v, n) : Vormen.maak(v, n);
    }
}

package nl.qualero.guhs.feature.guhwinter.lootjes;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;

import nl.qualero.guhs.feature.guhwinter.plein.GuhwinterAnkers;
import nl.qualero.guhs.feature.guhwinter.plein.GuhwinterPleinData;

/**
 * Zet het Grote Boek op zijn anker en een bouwbordje bij elk bouwveld, en schrijft op elk
 * bordje het veldnummer en wie er gebouwd heeft. De tekst wordt gewaxt, zodat niemand hem
 * kan bewerken.
 */
public final class LootjesPlaatsing {

    /**
     * Prefix for the translation keys of the sign texts.
     */
    private static final String T = "guhwinter.lootjes.";

    private LootjesPlaatsing() {
    }

    /**
     * Returns a summary. The book counts 0 or 1, and every plot with a sign position is counted,
     * even when its sign was already there.
     */
    static String plaats(ServerLevel level) {
        int boek = 0;
        int borden = 0;

        GuhwinterAnkers.Anker anker = GuhwinterAnkers.zoek("grote_boek");
        if (anker != null) {
            BlockPos p = anker.pos();
            BlockState boekStaat = LootjesFeature.GROTE_BOEK.get()
                    .defaultBlockState()
                    .setValue(HorizontalDirectionalBlock.FACING,
                            Direction.fromYRot(anker.yaw()));
            // An existing book is left as it is, so placing twice changes nothing.
            if (!level.getBlockState(p).is(LootjesFeature.GROTE_BOEK.get())) {
                // Flag 3 updates the neighbours and sends the change to clients.
                level.setBlock(p, boekStaat, 3);
            }
            boek = 1;
        }

        for (Bouwvelden.Veld v : Bouwvelden.alle()) {
            BlockPos p = v.bord();
            if (p == null) {
                continue;
            }
            var oud = level.getBlockState(p);
            if (!oud.is(LootjesFeature.BOUWBORD.get())) {
                // Neem de draaiing van het oude bord over; heeft dat er geen, dan die van het anker.
                GuhwinterAnkers.Anker bordAnker = GuhwinterAnkers.zoek("bouwveld_bord_" + v.i());
                // A standing sign keeps its own segment (0 to 15). Otherwise the anchor yaw is
                // converted to a segment, with yaw 0 when there is no anchor.
                int rot = oud.hasProperty(StandingSignBlock.ROTATION)
                        ? oud.getValue(StandingSignBlock.ROTATION)
                        : RotationSegment.convertToSegment(
                                bordAnker == null ? 0.0F : bordAnker.yaw());
                level.setBlock(p, LootjesFeature.BOUWBORD.get().defaultBlockState()
                        .setValue(StandingSignBlock.ROTATION, rot), 3);
            }
            borden++;
        }

        // Texts are rewritten on every call, also on signs that were already in place, so owners
        // stay up to date.
        schrijfBorden(level);
        return "lootjes: Grote Boek " + boek + ", bordjes " + borden;
    }

    /**
     * Schrijft op elk bordje het veldnummer en, als het veld een eigenaar heeft, diens naam;
     * anders dat het veld vrij is.
     */
    static void schrijfBorden(ServerLevel level) {
        LootjesData data = LootjesData.get(level.getServer());
        for (Bouwvelden.Veld v : Bouwvelden.alle()) {
            BlockPos p = v.bord();
            if (p == null || !(level.getBlockEntity(p) instanceof SignBlockEntity bord)) {
                continue;
            }
            UUID eigenaar = data.eigenaarVanVeld(v.i());
            SignText tekst = new SignText()
                    .setColor(DyeColor.BROWN)
                    .setMessage(0, Component.translatable(T + "bord.nummer", v.i() + 1))
                    .setMessage(1, eigenaar == null ? Component.empty() : Component.translatable(T + "bord.gemaakt"))
                    .setMessage(2, eigenaar == null ? Component.translatable(T + "bord.vrij")
                            : Component.literal(data.naam(eigenaar)))
                    .setMessage(3, Component.empty());
            // Front and back get the same text, and the wax stops players from editing either
            // side.
            bord.setText(tekst, true);
            bord.setText(tekst, false);
            bord.setWaxed(true);
            bord.setChanged();
            // Without this update, clients would keep showing the old text.
            level.sendBlockUpdated(p, bord.getBlockState(), bord.getBlockState(), 3);
        }
    }

    /**
     * Alleen op het winterplein toetst dit of het Grote Boek en de bordjes er nog zijn, en alleen
     * als er iemand dichtbij is. Staat er nog een lessenaar of een gewoon bord, dan wordt alles
     * opnieuw geplaatst.
     */
    static void controleer(ServerLevel level) {
        // Nothing is checked unless the anchor exists and the current plaza is "winter".
        GuhwinterAnkers.Anker anker = GuhwinterAnkers.zoek("grote_boek");
        if (anker == null || !"winter".equals(
                GuhwinterPleinData.van(level).plein())) {
            return;
        }
        BlockPos p = anker.pos();
        // Unloaded positions are skipped, so the check never loads a chunk.
        if (!level.isLoaded(p)) {
            return;
        }
        boolean dichtbij = false;
        for (ServerPlayer sp : level.players()) {
            // A player counts as near within 64 blocks of the book.
            dichtbij |= sp.blockPosition().closerThan(p, 64.0);
        }
        if (!dichtbij) {
            return;
        }
        // Only a lectern on the book spot, or a standing sign that is not a BOUWBORD, triggers a
        // rebuild. Air or any other block does not.
        boolean nodig = level.getBlockState(p).is(Blocks.LECTERN);
        for (Bouwvelden.Veld v : Bouwvelden.alle()) {
            nodig |= v.bord() != null && level.isLoaded(v.bord())
                    && !level.getBlockState(v.bord()).is(LootjesFeature.BOUWBORD.get())
                    && level.getBlockState(v.bord()).getBlock() instanceof StandingSignBlock;
        }
        if (nodig) {
            // plaats redoes the book and every sign, not only the one that was off.
            plaats(level);
        }
    }
}

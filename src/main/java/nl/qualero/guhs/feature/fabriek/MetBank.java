package nl.qualero.guhs.feature.fabriek;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.block.entity.BankGuhBlockEntity;
import nl.qualero.guhs.feature.bank.BankAdressen;
import nl.qualero.guhs.feature.bank.BankSleutelItem;
import nl.qualero.guhs.storage.BankStorage;

/**
 * Een fabriek-machine die (optioneel) aan een bank hangt: koppelen met een sleutel en toegang
 * tot de maag van die bank.
 */
public interface MetBank {
    @Nullable
    UUID bank();

    void koppelBank(@Nullable UUID id);

    /** Sleutel erop: deze machine voortaan aan die bank; een lege sleutel geeft alleen een melding. */
    default void sleutel(ServerPlayer speler, ItemStack sleutel, Level level, BlockPos pos) {
        // A key without a bank leaves any existing link untouched.
        UUID id = BankSleutelItem.bank(sleutel);
        if (id == null) {
            speler.sendOverlayMessage(Component.translatable("gui.guhs.fabriek.koppel.lege_sleutel"));
            return;
        }
        // Replaces any earlier link without further checks.
        koppelBank(id);
        speler.sendOverlayMessage(Component.translatable("gui.guhs.fabriek.koppel.bank"));
        level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.6F, 1.6F);
    }

    /** De maag van deze bank; null zonder bank, buiten de server of als de bank niet gevonden wordt. */
    @Nullable
    static BankStorage maag(@Nullable Level level, @Nullable UUID bank) {
        // Always null on a client, so fabrieken fall back to their own slots there.
        if (bank == null || !(level instanceof ServerLevel server)) return null;
        BankGuhBlockEntity b = BankAdressen.zoek(server.getServer(), bank, true);
        return b == null ? null : b.getStorage();
    }

    /** Houdt de bank wakker nadat er iets in gestort is. */
    static void wakker(@Nullable Level level, @Nullable UUID bank) {
        if (bank == null || !(level instanceof ServerLevel server)) return;
        BankGuhBlockEntity b = BankAdressen.zoek(server.getServer(), bank, false);
        // A bank that cannot be found is skipped without notice.
        if (b != null) BankAdressen.houdWakker(b);
    }
}

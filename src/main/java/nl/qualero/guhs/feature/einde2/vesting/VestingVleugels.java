package nl.qualero.guhs.feature.einde2.vesting;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * De <i>guhvleugels</i> in de lijsten van de vesting: klik of sla erop en ze
 * zijn van jou.
 *
 * <p>Welke lijsten een speler al leeghaalde staat op de speler, zodat elke
 * speler uit elke lijst één keer vleugels krijgt en de lijst zelf blijft
 * hangen.</p>
 */
public final class VestingVleugels {

    /** Entity-tag van de lijsten met vleugels. */
    public static final String TAG = "guhs_einde2_vesting_vleugels";

    /** Waar de speler bewaart welke vleugels al van hem zijn. */
    public static final String GEPAKT = "guhs_einde2_vesting_vleugels";

    /**
     * Cancelling with SUCCESS keeps the frame from rotating or taking the held item.
     */
    static void onInteract(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!(event.getTarget() instanceof ItemFrame lijst)) return;
        if (!lijst.entityTags().contains(TAG)) return;

        // De lijst zelf reageert niet; de klik geeft de vleugels.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        klik(event, lijst);
    }

    static void onInteractGewoon(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof ItemFrame lijst)) return;
        if (!lijst.entityTags().contains(TAG)) return;

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        klik(event, lijst);
    }

    private static void klik(PlayerInteractEvent event, ItemFrame lijst) {
        // Het event komt voor beide handen; alleen de hoofdhand telt.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer speler)) return;
        pak(speler, lijst);
    }

    /**
     * Cancelling keeps the frame and its item in place. This happens before the spectator check,
     * so spectators cannot break it either.
     */
    static void onAttack(AttackEntityEvent event) {
        if (!(event.getTarget() instanceof ItemFrame lijst)) return;
        if (!lijst.entityTags().contains(TAG)) return;

        // Slaan breekt de lijst niet, maar geeft wel de vleugels.
        event.setCanceled(true);
        if (!(event.getEntity() instanceof ServerPlayer speler)) return;
        if (speler.isSpectator()) return;
        pak(speler, lijst);
    }

    /** Of de speler de vleugels uit deze lijst al heeft gekregen. */
    public static boolean heeft(ServerPlayer speler, ItemFrame lijst) {
        // The key is the frame's UUID, so each frame counts once per player. Without GEPAKT the
        // answer is false.
        return GuhQuests.saved(speler).getCompoundOrEmpty(GEPAKT)
                .contains(lijst.getUUID().toString());
    }

    /** Geeft de speler de vleugels uit deze lijst; {@code false} als hij ze al had. */
    public static boolean pak(ServerPlayer speler, ItemFrame lijst) {
        if (heeft(speler, lijst)) {
            speler.sendOverlayMessage(Component.translatable(
                    "gui.guhs.einde2_vesting.vleugels.al")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return false;
        }

        CompoundTag data = GuhQuests.saved(speler);
        // Put back under GEPAKT so the entry is stored, also when no compound existed yet.
        CompoundTag gepakt = data.getCompoundOrEmpty(GEPAKT);
        gepakt.putBoolean(lijst.getUUID().toString(), true);
        data.put(GEPAKT, gepakt);

        // Een kopie van de vleugels in de lijst, anders nieuwe vleugels.
        ItemStack vleugels = lijst.getItem().is(GuheindeFeature.GUHVLEUGELS.get())
                ? lijst.getItem().copyWithCount(1)
                : new ItemStack(GuheindeFeature.GUHVLEUGELS.get());
        Minigames.give(speler, vleugels);

        ServerLevel level = speler.level();
        level.playSound(null, lijst.blockPosition(), SoundEvents.ITEM_FRAME_REMOVE_ITEM,
                SoundSource.PLAYERS, 1.0F, 1.2F);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                lijst.getX(), lijst.getY(), lijst.getZ(), 8, 0.3, 0.3, 0.3, 0.0);
        speler.sendSystemMessage(Component.translatable(
                "gui.guhs.einde2_vesting.vleugels.gepakt")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    private VestingVleugels() {}
}

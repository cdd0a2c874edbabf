package nl.qualero.guhs.feature.guhvillagers;

import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.registry.ModDataComponents;
import nl.qualero.guhs.storage.Nbt;
import nl.qualero.guhs.taal.Tekst;

/**
 * Shift-rechtsklik met lege hand op een villager: hij gaat als item in je inventaris.
 * Beroep, niveau en ruilen blijven allemaal in het item zitten.
 *
 * {@link #oppakken} en {@link #magNiet} zijn publiek, zodat ook andere code ze kan gebruiken.
 */
public final class VillagerOppakken {

    /**
     * The four position memories through which a villager holds a home, workplace or meeting
     * place.
     */
    private static final MemoryModuleType<GlobalPos>[] PLEKKEN = new MemoryModuleType[] {
            MemoryModuleType.HOME, MemoryModuleType.JOB_SITE,
            MemoryModuleType.POTENTIAL_JOB_SITE, MemoryModuleType.MEETING_POINT
    };

    static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof Villager villager)) return;
        // Only the main hand counts, so one click handles the villager once and not once per hand.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        Player player = event.getEntity();
        // Needs sneaking with an empty main hand and a non-spectator player.
        if (!player.isSecondaryUseActive() || !player.getMainHandItem().isEmpty() || player.isSpectator()) return;

        // De gewone interactie overnemen: de villager wordt opgepakt.
        event.setCanceled(true);
        // Cancel on both sides so the normal trade screen never opens; the client stops right
        // after.
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (player.level().isClientSide()) return;

        // Null means allowed; anything else is a translation key for the overlay message.
        String nee = magNiet(villager, player);
        if (nee != null) {
            player.sendOverlayMessage(Component.translatable(nee));
            return;
        }

        player.getInventory().placeItemBackInInventory(oppakken(villager));
        // Hoger geluid bij een kind.
        player.level().playSound(null, villager.getX(), villager.getY(), villager.getZ(),
                SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 1.0F, villager.isBaby() ? 1.5F : 1.0F);
    }

    /** Waarom je deze villager nu niet kan oppakken (dood, onkwetsbaar of aan het handelen), of null als het kan. */
    public static String magNiet(Villager villager, Player player) {
        if (!villager.isAlive() || villager.isInvulnerable()) return "gui.guhs.villager_oppakken.kan_niet";
        if (villager.isTrading()) return "gui.guhs.villager_oppakken.handelt";
        return null;
    }

    /**
     * Opruimen, in een item stoppen en de villager uit de wereld halen.
     */
    public static ItemStack oppakken(Villager villager) {
        // Voordat we hem opslaan: alles netjes opruimen.
        if (villager.isSleeping()) villager.stopSleeping();
        // Break links to other entities before saving, so none of them end up in the stored tag.
        villager.stopRiding();
        villager.ejectPassengers();
        if (villager.isLeashed()) villager.dropLeash();
        // Huis, werkplek en ontmoetingsplek vrijgeven en vergeten.
        for (MemoryModuleType<GlobalPos> plek : PLEKKEN) {
            // Release the spots so other villagers can claim them, and erase the memories so the
            // placed villager does not head back to them.
            villager.releasePoi(plek);
            villager.getBrain().eraseMemory(plek);
        }

        CompoundTag tag = Nbt.saveWithoutId(villager);
        // saveWithoutId leaves out the type, so it is added here for the villager to be recreated
        // as the right entity.
        tag.putString("id", EntityType.getKey(villager.getType()).toString());
        tag.remove("UUID"); // nieuw item, nieuwe identiteit
        // Stored under NAAM so the item title can show the villager's own name.
        if (villager.hasCustomName()) Tekst.put(tag, OpgepakteVillagerItem.NAAM, villager.getCustomName());

        villager.discard(); // eerst weg uit de wereld, dan pas het item

        ItemStack item = new ItemStack(GuhVillagersFeature.OPGEPAKTE_VILLAGER.get());
        item.set(ModDataComponents.GUH_DATA.get(), CustomData.of(tag));
        return item;
    }

    private VillagerOppakken() {}
}

package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;

/**
 * Een item dat een speler alleen heeft zolang hij aan een van de toegestane spellen meedoet.
 *
 * <p>Buiten die spellen verdwijnt het uit de inventaris, het kan niet gedropt worden en
 * na afloop wordt het weggehaald en wat ervoor moest wijken teruggezet.
 */
public class LeenItem extends Item {

    /** De spellen waarin dit item gehouden mag worden. */
    public final Set<String> spelen;

    /** Of het item ingehouden wordt en bij loslaten werkt, in plaats van direct bij gebruik. */
    public final boolean houden;

    private final ItemUseAnimation houding;

    /**
     * Restore record for one loan, where -1 means unset. slot holds the item, vorigSlot was
     * selected before, and verhuisd took the displaced item or stays -1.
     */
    static final class Uitgeleend {
        int slot = -1;
        int vorigSlot = -1;
        int verhuisd = -1;
    }

    /**
     * Set.of throws on duplicate or null game names.
     */
    public LeenItem(Properties properties, boolean houden, ItemUseAnimation houding, String... spelen) {
        super(properties);
        this.houden = houden;
        this.houding = houding;
        this.spelen = java.util.Set.of(spelen);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (houden) {
            // This only starts holding; the effect comes in releaseUsing.
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        // Zonder inhouden werkt het item direct bij gebruik.
        if (player instanceof ServerPlayer shooter) {
            Potje w = Z8SpelKern.potje(shooter);
            var schutter = w == null ? null : w.deelnemer(shooter);
            // Input counts only while the game is running and the participant is not done.
            if (schutter != null && w.fase() == Potje.Fase.BEZIG && !schutter.klaar) {
                schutter.invoer = true;
                w.gebruik(schutter, shooter, this);
            }
        }
        return InteractionResult.CONSUME;
    }

    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (houden && entity instanceof ServerPlayer shooter) {
            Potje w = Z8SpelKern.potje(shooter);
            var schutter = w == null ? null : w.deelnemer(shooter);
            if (schutter != null && w.fase() == Potje.Fase.BEZIG && !schutter.klaar) {
                schutter.invoer = true;
                // Hoe lang het item ingehouden is.
                int geladen = getUseDuration(stack, entity) - timeLeft;
                w.losgelaten(schutter, shooter, this, geladen);
            }
        }
        return false;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 72000 ticks, so holding never runs out on its own; direct-use items get 0.
        return houden ? 72000 : 0;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return houding;
    }

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        if (entity instanceof ServerPlayer p && !magHebben(p)) {
            // Buiten een toegestaan spel verdwijnt het item.
            stack.setCount(0);
        }
    }

    boolean magHebben(ServerPlayer p) {
        String spel = Z8SpelKern.spel(p);
        return spel != null && spelen.contains(spel);
    }

    @Override
    public boolean onDroppedByPlayer(ItemStack item, Player player) {
        return false; // kan niet gedropt worden
    }

    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        entity.discard(); // op de grond beland: meteen weg
        return true;
    }

    /** Hoeveel van de 36 inventarisplaatsen nog leeg zijn. */
    public static int vrij(ServerPlayer p) {
        int n = 0;
        // Only the 36 main slots are counted; armor and offhand are not.
        for (int i = 0; i < 36; i++) {
            if (p.getInventory().getItem(i).isEmpty()) n++;
        }
        return n;
    }

    /**
     * Geeft de speler het item in een lege plek van de snelbalk en selecteert die. Is de snelbalk vol,
     * dan verhuist het geselecteerde item naar een lege plek in de rest van de inventaris.
     * Geeft false als er nergens plaats is.
     */
    static boolean geef(ServerPlayer p, Deelnemer d, ItemStack stack) {
        Inventory inv = p.getInventory();
        int nu = inv.getSelectedSlot();
        // The selected slot is used first if it is empty.
        int slot = inv.getItem(nu).isEmpty() ? nu : -1;
        for (int i = 0; i < 9 && slot < 0; i++) { // eerste lege plek in de snelbalk
            if (inv.getItem(i).isEmpty()) slot = i;
        }
        int verhuisd = -1;
        if (slot < 0) {
            // Snelbalk vol: het geselecteerde item gaat naar een lege plek buiten de snelbalk.
            for (int i = 9; i < 36 && verhuisd < 0; i++) {
                if (inv.getItem(i).isEmpty()) verhuisd = i;
            }
            if (verhuisd < 0) return false; // inventaris helemaal vol
            // The selected item is moved out before its slot is overwritten, or it would be lost.
            inv.setItem(verhuisd, inv.getItem(nu));
            slot = nu;
        }
        inv.setItem(slot, stack);
        // Only the first loan is recorded, so repeated gifts keep the state to restore to.
        if (d.leen.slot < 0) {
            d.leen.slot = slot;
            d.leen.vorigSlot = nu;
            d.leen.verhuisd = verhuisd;
        }
        kies(p, slot);
        return true;
    }

    private static void kies(ServerPlayer p, int slot) {
        p.getInventory().setSelectedSlot(slot);
        // The packet keeps the client in step. A failed send is ignored and the server-side
        // selection stands.
        if (p.connection != null) {
            try {
                p.connection.send(new ClientboundSetHeldSlotPacket(slot));
            } catch (RuntimeException ignored) {}
        }
    }

    /** Of de speler het item ergens in zijn inventaris of aan de muis heeft. */
    public static boolean heeft(ServerPlayer p, Item item) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(item)) return true;
        }
        return p.containerMenu.getCarried().is(item);
    }

    /** Haalt alle geleende items weg en zet terug wat ervoor verhuisd is, inclusief de geselecteerde plek. */
    static void terug(ServerPlayer p, @Nullable Deelnemer d) {
        Inventory inv = p.getInventory();
        // This removes every LeenItem of any kind, even when there is no participant record.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).getItem() instanceof LeenItem) {
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
        // Ook een geleend item dat aan de muis hangt.
        if (p.containerMenu.getCarried().getItem() instanceof LeenItem) {
            p.containerMenu.setCarried(ItemStack.EMPTY);
        }
        if (d == null || d.leen.slot < 0) return;
        var u = d.leen;
        // The record is reset before restoring, so a second call only clears items.
        d.leen = new Uitgeleend();

        // Het verhuisde item terug naar zijn oude plek, als die nog leeg is.
        if (u.verhuisd >= 0 && inv.getItem(u.slot).isEmpty() && !inv.getItem(u.verhuisd).isEmpty()) {
            inv.setItem(u.slot, inv.getItem(u.verhuisd));
            inv.setItem(u.verhuisd, ItemStack.EMPTY);
        }
        // The earlier selection is restored even when nothing was moved.
        kies(p, u.vorigSlot);
    }
}

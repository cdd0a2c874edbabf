/*
 * Counts how many wolkwacht pieces a living entity wears and turns that count into a set bonus,
 * and also gates a per-player action behind a cooldown. stukken checks the four armour slots and,
 * for server players only, the handschoenen and cape jewellery slots. stats builds its bonus from
 * that count. kussen keeps each player's last successful game time in a concurrent map keyed by
 * UUID.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wezens.loot;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Sieraden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;

/** De wolkwacht-set:
 *  - harnas en de sieraden handschoenen en cape tellen als stukken
 *  - set-bonus bij 2 stukken
 *  - kussen: cooldown per speler
 */
public final class Z5Sets {

    /**
     * The armour slots that are checked. A piece counts only if its base type's slot maps back to
     * the same vanilla slot it sits in.
     */
    private static final EquipmentSlot[] HARNAS =
            {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private Z5Sets() {}

    /** Telt mee: niet verpluisd en van het wolkwacht-type. */
    private static boolean telt(Uitrusting u, LivingEntity e) {
        // The null check lets items that Rollen.van cannot read simply not count.
        return u != null && !u.verpluisd() && Z5Loot.WOLKWACHT.contains(u.type());
    }

    public static int stukken(LivingEntity e) {
        // Non-players always score 0.
        if (!(e instanceof Player p)) return 0;
        int n = 0;
        for (EquipmentSlot slot : HARNAS) {
            ItemStack stack = p.getItemBySlot(slot);
            Uitrusting u = Rollen.van(stack);
            // basisType is null-checked before slot() is read. An armour piece found outside its
            // own slot is not counted.
            if (telt(u, e) && u.basisType() != null && u.basisType().slot().vanilla == slot) n++;
        }
        // Jewellery is read only for ServerPlayer, so a client-side Player gets its armour count
        // only.
        if (p instanceof ServerPlayer sp) {
            for (Slot s : new Slot[]{Z5Loot.HANDSCHOENEN, Z5Loot.CAPE}) {
                if (s == null) continue;
                Uitrusting u = Rollen.van(Sieraden.get(sp, s));
                // A jewel counts only when its level is at most the player's level. For example, a
                // level 30 cape on a level 25 player adds nothing.
                if (telt(u, e) && u.level() <= Spelers.level(sp)) n++;
            }
        }
        return n;
    }

    /** Set-bonus bij 2 stukken: +10 verdediging, +60 VADS. */
    public static Stats stats(Player p) {
        Stats s = new Stats();
        if (stukken(p) >= 2) {
            // 0.10 * 100 adds 10 to VERDEDIGING.
            s.plus(Stat.VERDEDIGING, 0.10 * 100);
            s.plus(Stat.VADS, 60);
        }
        return s;
    }

    /** Cooldown van 900 ticks (45s) per speler. */
    public static boolean kussen(ServerPlayer p) {
        long nu = p.level().getGameTime();
        Long vorige = KUSSEN.get(p.getUUID());
        // A call is refused while fewer than 900 ticks have passed. With a stored time of 1000, a
        // call at 1500 is refused and 1900 succeeds and stores 1900. A refused call keeps the old
        // time. If the current time is below the stored one, the cooldown is skipped.
        if (vorige != null && nu - vorige < 900 && nu >= vorige) return false;
        KUSSEN.put(p.getUUID(), nu);
        return true;
    }

    private static final Map<UUID, Long> KUSSEN =
            new ConcurrentHashMap<>();

    public static final double BAZEN_BONUS = 0.08;
}

/*
 * Counts how many pieces of a zone-4 set a player wears and turns those counts into set stats.
 * stukken() checks the four armour slots and, for server players only, the extra slots of the
 * set-bound pieces from Z4Loot.NIEUW. stats() calls it for each set and applies the 2- and 4-piece
 * thresholds. Which pieces belong to a set comes from the lists in Z4Loot.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.wezens.loot;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Sieraden;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;

/**
 * Zone-4-sets — Schelpen en Lampion. Telt de gedragen set-stukken en levert de
 * set-stats.
 */
public final class Z4Sets {

    public static final String SCHELPEN = "schelpen";   // kust
    public static final String LAMPION = "lampion";     // flikkert

    public static final List<String> SETS = List.of(SCHELPEN, LAMPION);

    public static final double BAAS_FACTOR = 1.08;

    public static List<String> stukkenVan(String set) {
        // Any name other than "schelpen", including null or an unknown set, yields the lampion
        // list.
        return SCHELPEN.equals(set) ? Z4Loot.SCHELPEN : Z4Loot.LAMPION;
    }

    public static @Nullable String setVan(String basisType) {
        // Returns null for any type outside the two armour lists, such as weapons, jewellery or
        // the NIEUW pieces.
        for (String s : SETS) if (stukkenVan(s).contains(basisType)) return s;
        return null;
    }

    /** Aantal eigen set-stukken (max 4), geteld over 4 harnas-sloten + de sieraad-slots. */
    public static int stukken(LivingEntity e, String set) {
        if (e instanceof Player p) {
            List<String> stukken = stukkenVan(set);
            int n = 0;
            // A worn piece counts only if it is not verpluisd, its type is in the set list, and
            // its base type's vanilla slot matches the slot it sits in.
            for (EquipmentSlot es : HARNAS) {
                ItemStack s = p.getItemBySlot(es);
                Uitrusting u = Rollen.van(s);
                // Verpluisde stukken tellen niet mee voor de set.
                if (u != null && !u.verpluisd() && stukken.contains(u.type())
                        && u.basisType() != null && u.basisType().slot().vanilla == es) n++;
            }
            // On a non-server player only armour is counted, so the set-bound gloves and cape add
            // nothing there.
            if (p instanceof ServerPlayer sp) {
            for (Z4Loot.Nieuw x : Z4Loot.nieuweStukken()) {
                if (!set.equals(x.set())) continue;
                Uitrusting u = Rollen.van(Sieraden.get(sp, Z4Loot.slot(x.slot())));
                if (u != null && !u.verpluisd() && x.id().equals(u.type())) n++;
            }
            }
            // The count is capped at 4, so four armour pieces plus schelpenwanten give 4, not 5.
            return Math.min(4, n);
        }
        return 0;
    }

    private static final EquipmentSlot[] HARNAS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** Set-stats door drempels (2/4). */
    public static Stats stats(Player p) {
        Stats s = new Stats();
        // The thresholds are independent per set. Two shells and two lampion pieces give both
        // bonuses.
        if (stukken(p, SCHELPEN) >= 2) s.plus(Stat.VERDEDIGING, 12);
        if (stukken(p, LAMPION) >= 2) s.plus(Stat.WIJSHEID, 8);
        // 4/4: lampion-bonus.
        if (stukken(p, LAMPION) >= 4) s.plus(Stat.HEALKRACHT, 10);
        return s;
    }

    private Z4Sets() {}
}

/*
 * Counts how many pieces of a Zone 3 armour set a player wears and turns those counts into bonus
 * stats. Set names map to the piece lists in Z3Loot. stukken checks each armour slot and adds
 * extra pieces from Sets. It also keeps a per-player cooldown for the harsschild.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wezens.loot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.items.Sets;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;

/**
 * De 4-sets van Zone 3 — bloesem (kritiek), schors (verdediging), wortel (weerstand).
 */
public final class Z3Sets {
    private Z3Sets() {}

    public static final String BLOESEM = "bloesem";
    public static final String SCHORS = "schors";
    public static final String WORTEL = "wortel";
    public static final List<String> SETS = List.of(BLOESEM, SCHORS, WORTEL);

    public static List<String> stukkenVan(String set) {
        // Any name other than bloesem or schors falls through to the wortel pieces.
        return switch (set) {
            case BLOESEM -> Z3Loot.BLOESEM;
            case SCHORS -> Z3Loot.SCHORS;
            default -> Z3Loot.WORTEL;
        };
    }

    @Nullable
    public static String setVan(String basisType) {
        // Returns the first set whose pieces contain the id, e.g. "schorshelm" gives "schors".
        // Jewellery such as "honingring" gives null.
        for (String s : SETS) if (stukkenVan(s).contains(basisType)) return s;
        return null;
    }

    public static int stukken(LivingEntity e, String set) {
        // Non-players count 0 and never reach Sets.extraStukken.
        if (!(e instanceof Player p)) return 0;
        List<String> stukken = stukkenVan(set);
        int n = 0;
        for (EquipmentSlot es : HARNAS) {
            ItemStack s = p.getItemBySlot(es);
            Uitrusting u = Rollen.van(s);
            // A piece counts only if it reads as Uitrusting and is not verpluisd, and its type is
            // in the set. Its base type's vanilla slot must also match the slot it is worn in.
            if (u != null && !u.verpluisd() && stukken.contains(u.type())
                    && u.basisType() != null && u.basisType().slot().vanilla == es) n++;
        }
        // The count is capped at 4, so 3 worn pieces plus 2 extra gives 4.
        return Math.min(4, n + Sets.extraStukken(e, set));
    }

    private static final EquipmentSlot[] HARNAS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    public static Stats stats(Player p) {
        Stats s = new Stats();
        // Every set gives its bonus from 2 pieces, and bonuses of different sets add up. Two
        // bloesem and two schors pieces give both KRITIEK 6 and VERDEDIGING 12.
        if (stukken(p, BLOESEM) >= 2) s.plus(Stat.KRITIEK, 6);
        if (stukken(p, SCHORS) >= 2) s.plus(Stat.VERDEDIGING, 12);
        if (stukken(p, WORTEL) >= 2) s.plus(Stat.ELEMENTWEERSTAND, 8);
        return s;
    }

    /**
     * Geeft true als het harsschild weer klaar is (hoogstens eens per 600 ticks) en start dan
     * de wachttijd opnieuw.
     */
    private static final Map<UUID, Long> HARSSCHILD = new HashMap<>();

    public static boolean harsschild(ServerPlayer p) {
        // Uses the world's game time. If the last use was at 1000, a call at 1500 returns false
        // and keeps 1000. A call at 1600 returns true and stores 1600.
        long nu = p.level().getGameTime();
        Long vorige = HARSSCHILD.get(p.getUUID());
        if (vorige != null && nu - vorige < 600) return false;
        HARSSCHILD.put(p.getUUID(), nu);
        return true;
    }
}

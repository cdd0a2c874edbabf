/*
 * Counts how many crystal or mika set pieces a player wears and turns that count into set bonus
 * stats. setVan maps a base type id to its set name, and stukken scans the four armour slots, adds
 * Sets.extraStukken and caps the total at 4. stats calls stukken once per set and grants each
 * bonus from two pieces up, so both bonuses can apply at once.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.wezens.loot;

import java.util.List;

import javax.annotation.Nullable;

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
 * De zone-2-stellen: kristal (elementweerstand) en mika (kritiek). De bonus geldt pas bij
 * twee stukken; alleen spelers dragen stukken.
 */
public final class Z2Sets {

    public static final String KRISTAL = "kristal";
    public static final String MIKA = "mika";
    /** Wat een stuk in dit stel is. */
    public static final List<String> KRISTALSET = List.of(
            "kristalkroon", "kristalborstplaat", "kristalbeenstukken", "kristalschoentjes");
    public static final List<String> MIKASET = List.of(
            "mijnhelm", "buitvest", "boorbroek", "kaaslaarzen");

    /**
     * Only these four slots are scanned, so jewel slots never count toward a set.
     */
    private static final EquipmentSlot[] HARNAS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private Z2Sets() {
    }

    @Nullable
    public static String setVan(String basisType) {
        // Crystal is checked first; an id in neither list gives null.
        return KRISTALSET.contains(basisType) ? KRISTAL : MIKASET.contains(basisType) ? MIKA : null;
    }

    public static int stukken(LivingEntity e, String set) {
        if (!(e instanceof Player p)) return 0;
        // Any set name other than KRISTAL counts against the mika list.
        List<String> stukken = KRISTAL.equals(set) ? KRISTALSET : MIKASET;
        int n = 0;
        for (EquipmentSlot es : HARNAS) {
            ItemStack s = p.getItemBySlot(es);
            Uitrusting u = Rollen.van(s);
            // A stack counts only if it has an Uitrusting that is not verpluisd, its type is in
            // the set, and its base type's vanilla slot matches the slot it sits in.
            if (u == null || u.verpluisd() || !stukken.contains(u.type())) continue;
            if (u.basisType() == null || u.basisType().slot().vanilla != es) continue;
            n++;
        }
        // Example: three worn plus two extra gives 4, not 5.
        return Math.min(4, n + Sets.extraStukken(e, set));
    }

    public static Stats stats(Player p) {
        Stats s = new Stats();
        // Two or more crystal pieces add 8 ELEMENTWEERSTAND; two or more mika pieces add 5
        // KRITIEK.
        if (stukken(p, KRISTAL) >= 2) s.plus(Stat.ELEMENTWEERSTAND, 8);
        if (stukken(p, MIKA) >= 2) s.plus(Stat.KRITIEK, 5);
        return s;
    }
}

package nl.qualero.guhs.feature.vadsrijk.wezens.loot;

import java.util.List;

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
 * De klodder- en de zwamset, elk vier stukken. Wie twee stukken van een set draagt, krijgt de
 * setbonus.
 */
public final class SetBonussen {

    public static final String KLODDER = "klodder";
    public static final String ZWAM = "zwam";

    public static final List<String> KLODDERSET = List.of(
            "klodderkapje", "klodderhesje", "klodderbroek", "klodderstuiters");
    public static final List<String> ZWAMSET = List.of(
            "zwamhoed", "sporenmantel", "zwambroek", "mossloffen");

    private static final EquipmentSlot[] HARNAS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private SetBonussen() {
    }

    /** De set waar dit stuk bij hoort, of null. */
    public static String setVan(String basisType) {
        // Returns null for pieces that belong to neither set.
        return KLODDERSET.contains(basisType) ? KLODDER
                : ZWAMSET.contains(basisType) ? ZWAM : null;
    }

    /** Hoeveel stukken van de set een speler draagt; verpluisde stukken tellen niet. */
    public static int stukken(LivingEntity e, String set) {
        // Non-players never count any pieces.
        if (!(e instanceof Player p)) {
            return 0;
        }
        // Any set name other than KLODDER counts the zwam set.
        List<String> stukken = KLODDER.equals(set) ? KLODDERSET : ZWAMSET;
        int n = 0;
        for (EquipmentSlot es : HARNAS) {
            ItemStack s = p.getItemBySlot(es);
            Uitrusting u = Rollen.van(s);
            // A piece counts only if it isn't verpluisd, belongs to the set and has a base slot
            // matching the slot it is worn in, so at most one piece counts per slot.
            if (u != null && !u.verpluisd()
                    && stukken.contains(u.type()) && u.basisType() != null
                    && u.basisType().slot().vanilla == es) {
                n++;
            }
        }
        // extra stukken uit Sets tellen mee, tot hoogstens vier
        return Math.min(4, n + Sets.extraStukken(e, set));
    }

    /** De setbonussen van deze speler. */
    public static Stats stats(Player p) {
        Stats s = new Stats();
        // Two pieces are enough and more add nothing. Both bonuses can apply at once.
        if (stukken(p, KLODDER) >= 2) {
            s.plus(Stat.BEHENDIGHEID, 4.0);
        }
        if (stukken(p, ZWAM) >= 2) {
            s.plus(Stat.WIJSHEID, 4.0);
        }
        return s;
    }
}

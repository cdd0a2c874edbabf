package nl.qualero.guhs.feature.vadsrijk.zone7.wezens.loot;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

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

/**
 * Zone VII — de stukken-sets.
 * <p>De vier sets van VII: de monteurs, de uitvinders, de raderwacht en de
 * centralewacht. Vaste statbonussen komen uit {@link #stats}, vermenigvuldigers uit
 * {@link #bazenFactor}. Centralewacht 6 stukken geeft de stoomdruk: hoogstens eens per
 * {@link #STOOMDRUK_TICKS} ticks per speler.
 */
public final class Z7Sets {
    private Z7Sets() {}

    public static final String MONTEUR = "monteur";
    public static final String UITVINDER = "uitvinder";
    public static final String RADERWACHT = "raderwacht";
    public static final String CENTRALEWACHT = "centralewacht";

    public static final List<String> SETS = List.of(MONTEUR, UITVINDER, RADERWACHT, CENTRALEWACHT);

    /** Monteurs 4 stukken: factor 1,08. */
    public static final double BAZEN_4 = 1.08;
    /** Raderwacht 4 stukken: factor 1,10. */
    public static final double RADER_BAZEN_4 = 1.10;
    /** Centralewacht 6: de stoomdruk. */
    public static final double STOOMDRUK = 1.4;
    /**
     * At 20 ticks per second this is 20 seconds.
     */
    public static final int STOOMDRUK_TICKS = 400;

    private static final EquipmentSlot[] HARNAS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };
    private static final Slot[] VIRTUEEL = {Slot.HANDSCHOENEN, Slot.CAPE, Slot.ARMBAND};

    /** Gametime van de laatste stoomdruk per speler. */
    private static final Map<UUID, Long> DRUK = new ConcurrentHashMap<>();

    /** De stuk-lijst die bij een set hoort. */
    public static List<String> stukkenVan(String set) {
        return switch (set) {
            case MONTEUR -> Z7Loot.MONTEUR;
            case UITVINDER -> Z7Loot.UITVINDER;
            case RADERWACHT -> Z7Loot.RADERWACHT;
            // Any unknown name falls back to centralewacht, so callers must pass one of SETS.
            default -> Z7Loot.CENTRALEWACHT;
        };
    }

    /** De set van een basistype, of null als het bij geen set van Zone VII hoort. */
    @Nullable
    public static String setVan(String basisType) {
        for (String s : SETS) {
            if (stukkenVan(s).contains(basisType)) return s;
        }
        return null;
    }

    /** Het aantal gedragen, niet-verpluisde stukken van deze set op het juiste slot. */
    public static int stukken(LivingEntity e, String set) {
        // Non-players always count 0.
        if (!(e instanceof Player p)) return 0;
        List<String> stukken = stukkenVan(set);
        int n = 0;
        for (EquipmentSlot es : HARNAS) {
            ItemStack s = p.getItemBySlot(es);
            Uitrusting u = Rollen.van(s);
            // A harness piece counts only on the vanilla slot of its own basistype, so a piece in
            // another armour slot is skipped.
            if (u != null && !u.verpluisd() && stukken.contains(u.type())
                    && u.basisType() != null && u.basisType().slot().vanilla == es) n++;
        }
        // Gloves, cape and armband are counted only on the server side, and only when their level
        // does not exceed the player's. Ring, necklace and earring are never counted, so
        // raderwacht can reach at most 4 pieces and the other sets 6.
        if (p instanceof ServerPlayer sp) {
            for (Slot s : VIRTUEEL) {
                Uitrusting u = Rollen.van(Sieraden.get(sp, s));
                if (u != null && !u.verpluisd() && stukken.contains(u.type())
                        && u.level() <= Spelers.level(sp)) n++;
            }
        }
        return n;
    }

    /** De vaste statbonussen van de gedragen sets. */
    public static Stats stats(Player p) {
        Stats s = new Stats();
        int mo = stukken(p, MONTEUR), ui = stukken(p, UITVINDER);
        int ra = stukken(p, RADERWACHT), ce = stukken(p, CENTRALEWACHT);
        // The thresholds stack, so six monteur pieces receive both the 2-piece and the 6-piece
        // bonus.
        if (mo >= 2) { s.plus(Stat.VERDEDIGING, 15); s.plus(Stat.VADS, 86); }
        if (mo >= 6) s.plus(Stat.AANVALSSNELHEID, 6);
        if (ui >= 2) s.plus(Stat.WIJSHEID, 11);
        if (ui >= 4) s.plus(Stat.HEALKRACHT, 13);
        if (ui >= 6) s.plus(Stat.ELEMENTSCHADE, 7);
        if (ra >= 2) s.plus(Stat.VADS, 130);
        if (ce >= 2) s.plus(Stat.KRITIEK, 4);
        if (ce >= 4) s.plus(Stat.COOLDOWNREDUCTIE, 6);
        return s;
    }

    /** De vermenigvuldigers: monteur ×1,08 · raderwacht ×1,10. */
    public static double bazenFactor(Player p) {
        double f = 1.0;
        // Both factors multiply: 1.08 × 1.10 = 1.188.
        if (stukken(p, MONTEUR) >= 4) f *= BAZEN_4;
        if (stukken(p, RADERWACHT) >= 4) f *= RADER_BAZEN_4;
        return f;
    }

    /** De stoomdruk: true als de speler zes centralewachtstukken draagt en de vorige
     * stoomdruk minstens {@link #STOOMDRUK_TICKS} ticks geleden was; start dan de wachttijd. */
    public static boolean stoomdruk(ServerPlayer p) {
        // This is checked before the map is touched, so no cooldown starts without six pieces.
        if (stukken(p, CENTRALEWACHT) < 6) return false;
        long nu = p.level().getGameTime();
        Long vorig = DRUK.get(p.getUUID());
        // With a stored value of 1000, a time of 1300 is refused, while 1400 fires and stores
        // 1400. If the game time is earlier than the stored value, the wait is skipped.
        if (vorig != null && nu - vorig < STOOMDRUK_TICKS && nu >= vorig) return false;
        DRUK.put(p.getUUID(), nu);
        return true;
    }

}

package nl.qualero.guhs.feature.vadsrijk.huisdieren;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.ritme.Rooster;

/** De altijd-bonus: het actieve huisdier geeft zijn baasje binnen het Vadsrijk een vaste bonus.
 *
 *  STAT — een constante toeslag op een stat.
 *  VAL  — minder valschade.
 *  ZWEM — sneller bewegen in water.
 *  NACHT— nachtzicht in grotten (en voor het glimfeetje ook buiten 's nachts).
 *  DROP — per helper een kleine kans op een extra rol op de loottabel van de verslagen mob. */
public final class AltijdBonus {

    public enum Soort { STAT, VAL, ZWEM, NACHT, DROP }

    /**
     * stat is set only for STAT. waarde is the stat amount, the fraction of fall damage removed
     * (VAL), the added water efficiency (ZWEM) or the chance per kill (DROP).
     */
    public record Bonus(Soort soort, double waarde, @Nullable Stat stat) {}

    /** De bonus per huisdier-id. */
    public static final Map<String, Bonus> TABEL = new LinkedHashMap<>();

    /**
     * put replaces any earlier entry, so for a duplicate id only the last line counts.
     */
    private static void stat(String pet, Stat s, double v) { TABEL.put(pet, new Bonus(Soort.STAT, v, s)); }
    private static void zet(String pet, Soort s, double v) { TABEL.put(pet, new Bonus(s, v, null)); }

    static {
        stat("klodderreus",      Stat.VADS, 40);
        stat("koning_klodder",   Stat.HEALKRACHT, 2.0);
        stat("galmwolf",         Stat.KRITIEK, 1.5);
        stat("zoempje",          Stat.AANVALSSNELHEID, 2.0);
        zet("glimhoedje",        Soort.NACHT, 1.0);
        stat("tinkeltje",        Stat.KRITIEKSCHADE, 4.0);
        stat("knoestje",         Stat.VERDEDIGING, 5.0);
        stat("zeurtje",          Stat.ELEMENTWEERSTAND, 2.0);
        zet("pluisje",           Soort.VAL, 0.20);
        stat("galmpje",          Stat.COOLDOWNREDUCTIE, 1.5);
        zet("kruinroofvogel",    Soort.VAL, 0.25);
        zet("piepje",            Soort.DROP, 0.02);
        stat("vahoegje",         Stat.ELEMENTSCHADE, 2.0);
        zet("zeeslurfje",        Soort.ZWEM, 0.08);
        stat("vliegertje",       Stat.LOOPSNELHEID, 2.0);
        stat("droomwalvisje",    Stat.WIJSHEID, 4.0);
        stat("donderbuikje",     Stat.VERDEDIGING, 6.0);
        stat("warmpje",          Stat.HEALKRACHT, 3.0);
        stat("lokpopje",         Stat.KRITIEKSCHADE, 5.0);
        stat("fennekje",         Stat.BEHENDIGHEID, 4.0);
        zet("springpiepje",      Soort.VAL, 0.20);
        zet("sterretje",         Soort.NACHT, 1.0);
        zet("dadelaapje",        Soort.DROP, 0.03);
        stat("bobbeltje",        Stat.VADS, 50);
        stat("wormelientje",     Stat.VERDEDIGING, 5.0);
        stat("zoutklontje",      Stat.ELEMENTWEERSTAND, 2.0);
        stat("sterrenguhtje",    Stat.WIJSHEID, 4.0);
        stat("sterrenpluisje",   Stat.ELEMENTSCHADE, 2.0);
        stat("tandwielslakje",   Stat.VERDEDIGING, 5.0);
        zet("koperen_uiltje",    Soort.NACHT, 1.0);
        stat("opwindmuisje",     Stat.LOOPSNELHEID, 3.0);
        stat("stoomkikker",      Stat.KRACHT, 4.0);
        zet("dakduif",           Soort.VAL, 0.25);
        zet("roetkatje",         Soort.DROP, 0.03);
        zet("kanaaleend",        Soort.ZWEM, 0.08);
        stat("schoorsteenrat",   Stat.KRITIEK, 1.5);
        stat("schildknaapje",    Stat.VERDEDIGING, 6.0);
        zet("zwaankuiken",       Soort.ZWEM, 0.08);
        stat("berenwelpje",      Stat.VADS, 50);
        zet("hertenkalfje",      Soort.NACHT, 1.0);
        zet("dassenjong",        Soort.DROP, 0.03);
        stat("pp_eenhoorntje",   Stat.HEALKRACHT, 2.0);
        stat("pp_draakje",       Stat.ELEMENTWEERSTAND, 3.0);
        zet("pp_glimfeetje",     Soort.NACHT, 1.0);
        zet("pp_plonsje",        Soort.ZWEM, 0.08);
    }

    private AltijdBonus() {}

    /** De bonus van een gegeven huisdier-id. */
    public static @Nullable Bonus van(@Nullable String pet) {
        // A null id gives no bonus without a map lookup.
        return pet == null ? null : TABEL.get(pet);
    }

    public static String tekstKey(String pet) {
        return "vadsrijk.huisdier." + pet + ".altijd";
    }

    /** De bonus van het actieve huisdier van deze speler, alleen binnen het Vadsrijk. */
    public static @Nullable Bonus actief(ServerPlayer p) {
        // Outside the Vadsrijk every kind of bonus is off, including swimming, breath and night
        // vision on the next per-second check.
        if (!Vadsrijk.in(p)) return null;
        Huisdier h = Huisdieren.actief(p);
        return h == null ? null : TABEL.get(h.id());
    }

    /** De constante toeslag van een STAT-bonus, anders lege stats. */
    public static Stats stats(@Nullable Bonus b) {
        return (b == null || b.soort() != Soort.STAT || b.stat() == null)
                ? new Stats()
                : Stats.van(b.stat(), b.waarde());
    }

    /** De restschade na de VAL-bonus (1.0 = geen). */
    public static double valFactor(@Nullable Bonus b) {
        // For example, pluisje with 0.20 leaves a factor of 0.8 of the fall damage.
        return (b != null && b.soort() == Soort.VAL) ? (1.0 - b.waarde()) : 1.0;
    }

    private static final Identifier ADEM_ID = Guhs.id("huisdier_altijd_adem");
    private static final Identifier ZWEM_ID = Guhs.id("huisdier_altijd_zwem");

    /** Het glimfeetje geeft zijn nachtzicht ook buiten, zolang het nacht is. */
    public static final String FEETJE = "pp_glimfeetje";
    /** Het plonsje geeft extra adem onder water. */
    public static final String PLONSJE = "pp_plonsje";
    private static boolean geregistreerd;

    /** Registreert eenmalig de stat-bron, de listeners en de verslagen-haak. */
    public static void register() {
        // Guards against registering the stat source and listeners twice when called again.
        if (geregistreerd) return;
        geregistreerd = true;

        Spelers.EXTRA_STATS.add(p -> stats(actief(p)));

        NeoForge.EVENT_BUS.addListener((LivingFallEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                double f = valFactor(actief(p));
                // Multiplies the existing multiplier so other reductions stack: 0.5 × 0.75 gives
                // 0.375.
                if (f < 1.0) {
                    e.setDamageMultiplier((float) (e.getDamageMultiplier() * f));
                }
            }
        });

        // Eens per seconde de zwem-, adem- en nachtbonus bijwerken.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            // Runs on ticks 3, 23, 43 and so on, once per 20 ticks, which is one second.
            if (e.getEntity() instanceof ServerPlayer p && p.tickCount % 20 == 3) {
                elkeSeconde(p);
            }
        });

        // DROP: per helper een kans op een extra rol op de loottabel van de verslagen mob.
        Haken.VERSLAGEN.add(v -> {
            VadsrijkMob m = v.mob();
            String tabel = m.lootTabel();
            // Without a known loot table no helper gets an extra roll.
            if (tabel == null || LootTabellen.van(tabel) == null) return;
            for (ServerPlayer p : v.helpers()) {
                Bonus b = actief(p);
                if (b == null || b.soort() != Soort.DROP) continue;
                // Each helper rolls on their own: two helpers with 0.03 each can both get an extra
                // drop from one kill.
                if (p.getRandom().nextDouble() < b.waarde()) {
                    LootTabel.Resultaat r = LootTabellen.van(tabel).rol(m.mobLevel(), p.getRandom());
                    if (!r.items().isEmpty()) {
                        // Dropped half a block above the mob, as a new result with the same items
                        // and 0L.
                        LootBundel.laatVallen(p, m.position().add(0, 0.5, 0),
                                new LootTabel.Resultaat(List.copyOf(r.items()), 0L), 0);
                    }
                }
            }
        });
    }

    static void elkeSeconde(ServerPlayer p) {
        Bonus b = actief(p);

        // ZWEM: tijdelijke modifier op de waterbeweging zolang de speler in water is.
        AttributeInstance a = p.getAttribute(Attributes.WATER_MOVEMENT_EFFICIENCY);
        boolean zwem = b != null && b.soort() == Soort.ZWEM && p.isInWater();
        if (a != null) {
            // The presence check keeps the modifier from being added twice; vanilla rejects a
            // second modifier with the same id.
            boolean heeft = a.getModifier(ZWEM_ID) != null;
            if (zwem && !heeft) {
                a.addTransientModifier(new AttributeModifier(ZWEM_ID, b.waarde(), AttributeModifier.Operation.ADD_VALUE));
            } else if (!zwem && heeft) {
                a.removeModifier(ZWEM_ID);
            }
        }

        // Het plonsje: extra adem onder water.
        Huisdier h = b == null ? null : Huisdieren.actief(p);
        AttributeInstance adem = p.getAttribute(Attributes.OXYGEN_BONUS);
        boolean langer = h != null && h.id().equals(PLONSJE);
        // Only acts when the wanted state differs from the current one, so nothing changes on most
        // seconds.
        if (adem != null && langer != (adem.getModifier(ADEM_ID) != null)) {
            if (langer) {
                adem.addTransientModifier(new AttributeModifier(ADEM_ID, 1.0, AttributeModifier.Operation.ADD_VALUE));
            } else {
                adem.removeModifier(ADEM_ID);
            }
        }

        // NACHT: nachtzicht in een grot, of voor het glimfeetje ook 's nachts buiten.
        boolean buiten = h != null && h.id().equals(FEETJE)
                && Rooster.nacht(p.level());
        if (b != null && b.soort() == Soort.NACHT && (inGrot(p) || buiten)) {
            // 260 ticks outlasts the one-second refresh and stays above the 200 ticks where night
            // vision starts to flicker. After leaving the cave it runs out within 13 seconds.
            p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, true, false, false));
        }
    }

    /** Staat de speler zonder zicht op de lucht ruim onder de heightmap — een grot dus? */
    static boolean inGrot(ServerPlayer p) {
        BlockPos b = p.blockPosition();
        // The player must be at least 5 blocks below the surface column: with a heightmap of 70, y
        // must be 65 or lower.
        return !p.level().canSeeSky(b)
                && b.getY() < p.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, b.getX(), b.getZ()) - 4;
    }
}

package nl.qualero.guhs.feature.vadsrijk.zone2.systemen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vaardigheden;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.BoomKnoop;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/**
 * De rij-4 en rij-5 knopen van de knuffelridder-, pluisjager- en vadsmagier-boom. Ze worden aan
 * de bestaande bomen toegevoegd zonder de eerdere rijen te wijzigen.
 *
 * <p>Rij-4 knopen vereisen een van de rij-3 knopen en level {@value #RIJ4_LEVEL}; elke rij-5 knoop
 * vereist de rij-4 knoop in dezelfde kolom en level {@value #RIJ5_LEVEL}. Stat-knopen geven een
 * {@link Stats}-bonus; de overige knopen werken via de schade-, status- en verslagen-haken hieronder.
 */
public final class Boomrijen {

    /** Minimaal level voor rij-4 knopen. */
    public static final int RIJ4_LEVEL = 20;
    /** Minimaal level voor rij-5 knopen. */
    public static final int RIJ5_LEVEL = 26;
    /** Per speler het gametick waarop r_ijzeren_knuffel weer kan afgaan. */
    private static final Map<UUID, Long> IJZER = new HashMap<>();

    private Boomrijen() {}

    /* ============================ knuffelridder ============================ */

    public static List<BoomKnoop> ridder() {
        String k = "knuffelridder";
        // The three ids are one list element, so they form a single prerequisite; per the class
        // doc, any one of these row-3 nodes satisfies it.
        String rij3 = "r_reuzenkussen|r_kussenstorm|r_bolwerk"; // een van de rij-3 knopen
        List<BoomKnoop> r = new ArrayList<>();
        // rij 4
        r.add(var(k, "r_ijsklap", 4, 0, List.of(rij3), "minecraft:blue_ice"));
        // A stat node gives only its Stats bonus; no hook below checks its id.
        r.add(stat(k, "r_ijspantser", 4, 1, List.of(rij3),
            Stats.van(Stat.VADS, 250, Stat.VERDEDIGING, 12, Stat.ELEMENTWEERSTAND, 8),
            "minecraft:packed_ice"));
        r.add(var(k, "r_onverzettelijk", 4, 2, List.of(rij3), "minecraft:anvil"));
        // rij 5
        r.add(var(k, "r_galmstoot", 5, 0, List.of("r_ijsklap"), "minecraft:bell"));
        r.add(stat(k, "r_kristalhart", 5, 1, List.of("r_ijspantser"),
            Stats.van(Stat.KRACHT, 10, Stat.KRITIEKSCHADE, 20, Stat.VADS, 150),
            "minecraft:amethyst_cluster"));
        r.add(var(k, "r_ijzeren_knuffel", 5, 2, List.of("r_onverzettelijk"), "minecraft:iron_chestplate"));
        return r;
    }

    /* ============================ pluisjager ============================ */

    public static List<BoomKnoop> jager() {
        String k = "pluisjager";
        String rij3 = "j_vallende_ster|j_pluizenmantel|j_jachtroes";
        List<BoomKnoop> r = new ArrayList<>();
        // rij 4
        r.add(var(k, "j_ijspijl", 4, 0, List.of(rij3), "minecraft:arrow"));
        r.add(stat(k, "j_poolvacht", 4, 1, List.of(rij3),
            Stats.van(Stat.BEHENDIGHEID, 8, Stat.VADS, 150, Stat.LOOPSNELHEID, 5),
            "minecraft:snowball"));
        r.add(var(k, "j_jachtinstinct", 4, 2, List.of(rij3), "minecraft:bone"));
        // rij 5
        r.add(var(k, "j_splinterregen", 5, 0, List.of("j_ijspijl"), "minecraft:pointed_dripstone"));
        r.add(stat(k, "j_sterrenoog", 5, 1, List.of("j_poolvacht"),
            Stats.van(Stat.KRITIEK, 8, Stat.KRITIEKSCHADE, 25),
            "minecraft:glow_berries"));
        r.add(var(k, "j_windloper", 5, 2, List.of("j_jachtinstinct"), "minecraft:breeze_rod"));
        return r;
    }

    /* ============================ vadsmagier ============================ */

    public static List<BoomKnoop> magier() {
        String k = "vadsmagier";
        String rij3 = "m_kettingbolt|m_meteoorregen|m_tijdsprong";
        List<BoomKnoop> r = new ArrayList<>();
        // rij 4
        r.add(var(k, "m_ijsbollen", 4, 0, List.of(rij3), "minecraft:snow_block"));
        r.add(stat(k, "m_kristalgeest", 4, 1, List.of(rij3),
            Stats.van(Stat.WIJSHEID, 8, Stat.VADS, 120, Stat.ELEMENTWEERSTAND, 10),
            "minecraft:echo_shard"));
        r.add(var(k, "m_heldere_bron", 4, 2, List.of(rij3), "minecraft:milk_bucket"));
        // rij 5
        r.add(var(k, "m_ijsnova", 5, 0, List.of("m_ijsbollen"), "minecraft:powder_snow_bucket"));
        r.add(stat(k, "m_sterrenwijsheid", 5, 1, List.of("m_kristalgeest"),
            Stats.van(Stat.ELEMENTSCHADE, 15, Stat.COOLDOWNREDUCTIE, 8),
            "minecraft:enchanted_book"));
        r.add(var(k, "m_manastroom", 5, 2, List.of("m_heldere_bron"), "minecraft:experience_bottle"));
        return r;
    }

    /* ============================ fabrieken ============================ */

    private static BoomKnoop stat(String k, String id, int rij, int kolom, List<String> voorn,
                                  Stats stats, String icoon) {
        // This registers into shared maps as a side effect of building the list, so every call to
        // ridder(), jager() or magier() writes these entries again under the same keys.
        nl.qualero.guhs.feature.vadsrijk.klassen.boom.Bomen.ICOON.put(id, icoon);
        nl.qualero.guhs.feature.vadsrijk.klassen.boom.Boom.MIN_LEVEL.put(id, rij == 4 ? RIJ4_LEVEL : RIJ5_LEVEL);
        // Only rows 4 and 5 are expected; any other row gets the row-5 values and RIJ5_LEVEL.
        return new BoomKnoop(id, k, rij == 4 ? 2 : 3, voorn, rij, kolom, stats, null);
    }

    private static BoomKnoop var(String k, String id, int rij, int kolom, List<String> voorn,
                                 String icoon) {
        nl.qualero.guhs.feature.vadsrijk.klassen.boom.Bomen.ICOON.put(id, icoon);
        nl.qualero.guhs.feature.vadsrijk.klassen.boom.Boom.MIN_LEVEL.put(id, rij == 4 ? RIJ4_LEVEL : RIJ5_LEVEL);
        // A var node has no stats and passes its own id as the last argument; its effect comes
        // only from the hooks in init that test that id.
        return new BoomKnoop(id, k, rij == 4 ? 2 : 3, voorn, rij, kolom, null, id);
    }

    /* ============================ samenstellen ============================ */

    /** Voegt de rij-4 + rij-5 knopen van een klasse aan de bestaande boom toe (id-uniek). */
    static void voegToe(String klasseId, List<BoomKnoop> toeTeVoegen) {
        nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse k =
            nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen.van(klasseId);
        // An unknown class id is skipped silently, so its nodes are never added.
        if (k == null) {
            return;
        }
        List<BoomKnoop> boom = k.boom();
        for (BoomKnoop b : toeTeVoegen) {
            // Nodes whose id is already in the tree are skipped, so repeated calls never add
            // duplicates. New nodes are appended to the list returned by boom().
            if (nl.qualero.guhs.feature.vadsrijk.klassen.boom.Boom.knoop(k, b.id()) == null) {
                boom.add(b);
            }
        }
    }

    /* ============================ init ============================ */

    static void init() {
        voegToe("knuffelridder", ridder());
        voegToe("pluisjager", jager());
        voegToe("vadsmagier", magier());

        // Schade-haken: bevroren-procs en schade-versterkers
        Schade.VOOR_KLAP.add(Boomrijen::voorKlap);
        Schade.NA_KLAP.add(Boomrijen::naKlap);
        Schade.NA_HEAL.add(Boomrijen::naHeal);

        // r_onverzettelijk: negatieve statussen verkorten
        Haken.STATUS.add(Boomrijen::status);

        // j_windloper: rolsalto-cooldown resetten; m_manastroom: +8 energie per verslagen vijand
        Haken.VERSLAGEN.add(Boomrijen::verslagen);

        // r_galmstoot: stormsprong-cooldown -40 ticks; j_splinterregen: pluizenregen-cooldown -30 ticks.
        // Alleen vaardigheden met een echte cooldown krijgen een factor.
        Vaardigheden.COOLDOWN_MOD.add((p, v) -> {
            // This is the number of ticks subtracted from the cooldown, not a floor.
            int minimum = switch (v.id()) {
                case "stormsprong" -> Spelers.heeftKnoop(p, "r_galmstoot") ? 40 : 0;
                case "pluizenregen" -> Spelers.heeftKnoop(p, "j_splinterregen") ? 30 : 0;
                default -> 0;
            };
            // The result is a factor on the cooldown. For example, stormsprong at 100 ticks with
            // r_galmstoot gives (100 - 40) / 100 = 0.6, and a cooldown of 30 gives 0. A zero
            // cooldown returns null, which avoids dividing by zero.
            return minimum > 0 && v.cooldownTicks() > 0
                ? (float) Math.max(0, v.cooldownTicks() - minimum) / v.cooldownTicks() : null;
        });
    }

    static boolean heeft(LivingEntity e, String knoop) {
        // Non-players are always false, so mobs never get node effects.
        return e instanceof ServerPlayer p && Spelers.heeftKnoop(p, knoop);
    }

    /* ---------- schade-haken ---------- */

    static double voorKlap(Schade.Klap klap, double n) {
        // A null skill id becomes "" so the equals checks below cannot throw.
        String id = klap.skillId() == null ? "" : klap.skillId();
        LivingEntity bron = klap.bron();
        LivingEntity doel = klap.doel();
        // Only player sources are changed, and WAAR damage never is.
        if (!(bron instanceof ServerPlayer p) || klap.soort() == Schade.Soort.WAAR) {
            return n;
        }
        // r_galmstoot: stormsprong op een bevroren doel doet 2x schade
        if (id.equals("stormsprong") && Bevroren.heeft(doel) && heeft(p, "r_galmstoot")) {
            n *= 2.0;
        }
        // j_splinterregen: pluizenregen op een bevroren doel +60% schade
        if (id.equals("pluizenregen") && Bevroren.heeft(doel) && heeft(p, "j_splinterregen")) {
            n *= 1.6;
        }
        // j_jachtinstinct: "+20% schade op vijanden onder 35% HP"
        if (doel instanceof VadsrijkMob m && m.maxVads() > 0
            && m.vads() / m.maxVads() < 0.35 && heeft(p, "j_jachtinstinct")) {
            n *= 1.2;
        }
        return n;
    }

    static void naKlap(Schade.Uitkomst u) {
        Schade.Klap klap = u.klap();
        String id = klap.skillId() == null ? "" : klap.skillId();
        // bevroren-procs van spelers op vadsrijk-mobs
        if (u.schade() > 0 && klap.bron() instanceof ServerPlayer p
            && klap.doel() instanceof VadsrijkMob m) {
            // r_ijsklap: kussenklap bevriest het doel
            if (id.equals("kussenklap") && heeft(p, "r_ijsklap")) {
                Bevroren.geef(m, 50, p);
            }
            // The proc rolls once per basis hit of the matching damage type, so each ranged or
            // magic hit has its own chance.
            if (id.equals("basis") && klap.soort() == Schade.Soort.AFSTAND
                && heeft(p, "j_ijspijl") && p.getRandom().nextDouble() < 0.15) {
                Bevroren.geef(m, 40, p); // j_ijspijl: 15% bevries-proc per schot
            }
            if (id.equals("basis") && klap.soort() == Schade.Soort.MAGIE && heeft(p, "m_ijsbollen")
                && p.getRandom().nextDouble() < 0.20) {
                Bevroren.geef(m, 40, p); // m_ijsbollen: 20% bevries-proc
            }
            if (id.equals("meteoorguh") && heeft(p, "m_ijsnova")) {
                Bevroren.geef(m, 80, p); // m_ijsnova: bevries-burst
                // +30 energie, hoogstens eenmaal per tick (ook als de meteoor meerdere doelen raakt)
                long nu = p.level().getGameTime();
                // The first grant finds no entry, because equals on null is false. After that,
                // every extra target the meteor hits in the same game tick is skipped.
                if (!Long.valueOf(nu).equals(NOVA.get(p.getUUID()))) {
                    NOVA.put(p.getUUID(), nu);
                    var d = Spelers.data(p);
                    // Energy is capped at the player's maximum.
                    d.energie = Math.min(Spelers.maxEnergie(p), Spelers.energie(p) + 30);
                    Spelers.sync(p);
                }
            }
        }
        // r_ijzeren_knuffel: eens per 60 s bij <30% vads - 5 s knuffelschild van 30% max-vads
        if (u.schade() > 0 && klap.doel() instanceof ServerPlayer p
            && heeft(p, "r_ijzeren_knuffel")
            && Spelers.vads(p) < Spelers.maxVads(p) * 0.3 && Spelers.vads(p) > 0) {
            long nu = p.level().getGameTime();
            Long klaar = IJZER.get(p.getUUID());
            if (klaar == null || klaar <= nu) {
                // 1200 ticks is 60 s at 20 ticks per second. The ready time is set before the
                // shield is given.
                IJZER.put(p.getUUID(), nu + 1200);
                // The shield lasts 100 ticks (5 s) and holds 30% of max vads; for example, a max
                // of 1000 gives 300.
                Statussen.geef(p, Status.KNUFFELSCHILD, 100, Spelers.maxVads(p) * 0.3, p);
                if (p.level() instanceof ServerLevel sl) {
                    sl.playSound(null, p.blockPosition(), SoundEvents.ANVIL_LAND,
                        SoundSource.PLAYERS, 0.6F, 1.6F);
                    sl.sendParticles(ParticleTypes.WAX_ON, p.getX(), p.getY() + 1, p.getZ(),
                        20, 0.5, 0.7, 0.5, 0.05);
                }
            }
        }
    }

    /**
     * This stores, per player, the game tick of the last m_ijsnova energy grant.
     */
    private static final Map<UUID, Long> NOVA = new HashMap<>();

    /** m_heldere_bron: heals op spelers wissen brandend, gesporen, plakkerig en bevroren. */
    static void naHeal(LivingEntity bron, LivingEntity doel, double n) {
        // The effect fires only for heals from a player with the node onto a player.
        if (bron == null || !heeft(bron, "m_heldere_bron") || !(doel instanceof ServerPlayer)) {
            return;
        }
        for (Status s : new Status[]{Status.BRANDEND, Status.GESPOREN, Status.PLAKKERIG,
            Status.BEVROREN}) {
            Statussen.wis(doel, s);
        }
    }

    /** r_onverzettelijk: negatieve statussen (behalve duizelig) duren half zo lang. */
    static void status(LivingEntity e, Status s) {
        if (s.buff || s == Status.DUIZELIG || !heeft(e, "r_onverzettelijk")) {
            return;
        }
        Statussen.Actief a = Statussen.actief(e, s);
        if (a != null) {
            // The remaining ticks are halved with a floor of 1, so the halving never ends a status
            // on its own; 9 ticks become 4, and 1 stays 1.
            a.ticks = Math.max(1, a.ticks / 2);
        }
    }

    /** j_windloper: een verslagen vijand reset de rolsalto-cooldown; m_manastroom: +8 energie
     *  per verslagen vijand voor elke helper. */
    static void verslagen(Haken.Verslagen v) {
        for (ServerPlayer p : v.helpers()) {
            boolean sync = false;
            // remove returns non-null only if a rolsalto cooldown entry existed, so a sync is sent
            // only when something changed.
            if (heeft(p, "j_windloper") && Spelers.data(p).klaarOp.remove("rolsalto") != null) {
                sync = true;
            }
            if (heeft(p, "m_manastroom")) {
                var d = Spelers.data(p);
                d.energie = Math.min(Spelers.maxEnergie(p), Spelers.energie(p) + 8);
                sync = true;
            }
            // At most one sync goes out per helper, even when both nodes apply.
            if (sync) {
                Spelers.sync(p);
            }
        }
    }
}

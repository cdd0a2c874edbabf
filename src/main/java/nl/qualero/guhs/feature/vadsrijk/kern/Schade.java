package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.vadsrijk.items.NieuweStats;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;

/**
 * De enige doorgeef voor alle schade. Elke schadebron – melee, pijl, skill, DoT, reflectie – komt als
 * [Klap] binnen en loopt één berekening: aanvalstat-bonus → kritiek → elementmatrix → verdediging.
 */
public final class Schade {

    private Schade() {
    }

    /**
     * WAAR skips stats, criticals, element, vahoeg and defence. It still gets the level gap,
     * adjusters, mob and boss scales and shields.
     */
    public enum Soort {MELEE, AFSTAND, MAGIE, WAAR}

    /**
     * Een schadeklap op weg. [skillId] benoemt de bron van de klap; [zekerKritiek] maakt de klap
     * altijd kritiek, los van de roll.
     */
    public record Klap(@Nullable LivingEntity bron, LivingEntity doel, double basis, Element element,
                       Soort soort, boolean kanKritiek, String skillId, boolean zekerKritiek) {
        /** Basisklap zonder harde kritiek (alle normale aanvallen en skills). */
        public Klap(@Nullable LivingEntity bron, LivingEntity doel, double basis, Element element,
                    Soort soort, boolean kanKritiek, String skillId) {
            // Normal hits never force a critical.
            this(bron, doel, basis, element, soort, kanKritiek, skillId, false);
        }
    }

    /** Laatste inkomende klap per speler. */
    public record LaatsteKlap(String bron, String skill, double schade, double vadsVoor, long tik) {
    }

    /**
     * Overwritten on every hit that reaches a player; entries are not removed here.
     */
    public static final Map<UUID, LaatsteKlap> LAATSTE = new ConcurrentHashMap<>();

    /** Markering van reflectieklappen: die slaan de mob- en bazenschaalfactor over. */
    public static final String WEERKAATST = "weerkaatst";

    /** Uitkomst van een klap. [schade] is de eindschade na alle stappen. */
    public record Uitkomst(Klap klap, double schade, boolean kritiek, double elementFactor) {
    }

    /**
     * Aanpasser op de schade na de aanvalstat-stap en de levelkloof, vóór de verdediging.
     */
    @FunctionalInterface
    public interface Aanpasser {
        /**
         * Returns the new damage. Adjusters run in list order, each on the previous result.
         */
        double pas(Klap klap, double schade);
    }

    @FunctionalInterface
    public interface HealLuisteraar {
        void heal(@Nullable LivingEntity bron, LivingEntity doel, double bedrag);
    }

    /**
     * Copy-on-write: a hit iterates a snapshot, so an adjuster registered during a hit only
     * affects later hits.
     */
    public static final List<Aanpasser> VOOR_KLAP = new CopyOnWriteArrayList<>();
    /** Luisteraars na elke klap. */
    public static final List<Consumer<Uitkomst>> NA_KLAP =
            new CopyOnWriteArrayList<>();
    /** Luisteraars na elke heal via [heal]. */
    public static final List<HealLuisteraar> NA_HEAL =
            new CopyOnWriteArrayList<>();

    /** Extra schade per punt aanvalstat. */
    public static final double HOOFD_PER_PUNT = 0.01;

    /** Basisvermenigvuldiger voor spelerschade. */
    public static final double HOOFD_BASIS = 1.7;

    /** Oude waarde per punt aanvalstat. */
    public static final double HOOFD_PER_PUNT_OUD = 0.02;

    public static double hoofdFactor(double hoofd) {
        // Example: 50 points gives 1.7 × 1.5 = 2.55.
        return HOOFD_BASIS * (1 + HOOFD_PER_PUNT * hoofd);
    }

    /** Aanvalstat van een modelspeler op dit level. */
    public static double modelHoofd(int level) {
        // Levels below 1 count as 1. Level 10 gives 46.
        return 14 + 3.2 * Math.max(1, level);
    }

    /**
     * Verhouding tussen de huidige en de oude schadeformule voor een modelspeler op dit level.
     */
    public static double damageVerandering(int level) {
        double k = modelHoofd(level);
        // Level 10: k = 46, so 2.482 / 1.92 ≈ 1.29.
        return hoofdFactor(k) / (1 + 0.02 * k);
    }

    /**
     * Stap 1+2: aanvalstat-schaling (stat volgt de soort) + kritiek + element.
     */
    public static double aanval(double basis, Stats s, Soort soort, boolean kritiek, Element element,
                                @Nullable Element doelElement, boolean ontvadst) {
        // WAAR uses no stat, so its base is not raised.
        double hoofd = switch (soort) {
            case MELEE -> s.get(Stat.KRACHT);
            case AFSTAND -> s.get(Stat.BEHENDIGHEID);
            case MAGIE -> s.get(Stat.WIJSHEID);
            case WAAR -> 0;
        };
        // HOOFD_BASIS is not applied here; doe adds it for player sources only.
        double sch = basis * (1 + HOOFD_PER_PUNT * hoofd);
        if (kritiek) {
            sch *= kritiekFactor(s);
        }
        double ef = Element.factor(element, doelElement, ontvadst);
        sch *= ef;
        if (element != Element.GEEN) {
            // The element damage bonus only applies to hits that carry an element.
            sch *= 1 + s.get(Stat.ELEMENTSCHADE) / 100.0;
        }
        return sch;
    }

    /** Basis ×1,5 plus Kritiekschade in procenten. */
    public static double kritiekFactor(Stats s) {
        // KRITIEKSCHADE 50 gives ×2.0.
        return 1.5 + s.get(Stat.KRITIEKSCHADE) / 100.0;
    }

    /** Plafond op de reductie door verdediging. */
    public static final double MAX_VERDEDIGING = 0.60;

    /**
     * Reductie door verdediging; schaalt met het level van de aanvaller, maximaal [MAX_VERDEDIGING].
     */
    public static double verdedigingFactor(double def, int aanvallerLevel) {
        def = Math.max(0, def);
        // Example: def 100 against level 10 gives 100 / 275 ≈ 0.36. At that level the 60% cap is
        // reached from def 262.5. Negative def counts as 0.
        return Math.min(MAX_VERDEDIGING, def / (def + 25 + 15 * Math.max(1, aanvallerLevel)));
    }

    /** Stap 3: verdediging + elementweerstand (75%-plafond). */
    public static double verdediging(double schade, Stats s, Element element) {
        // Uses attacker level 1, so the denominator is def + 40.
        return verdediging(schade, s, element, 1);
    }

    public static double verdediging(double schade, Stats s, Element element, int aanvallerLevel) {
        schade *= 1 - verdedigingFactor(s.get(Stat.VERDEDIGING), aanvallerLevel);
        if (element != Element.GEEN) {
            // Resistance counts up to 75, so at least a quarter of element damage passes.
            schade *= 1 - Math.min(75, s.get(Stat.ELEMENTWEERSTAND)) / 100.0;
        }
        return schade;
    }

    /**
     * Level van een mob-aanvaller; anders het level van het doel zelf.
     */
    public static int aanvallerLevel(@Nullable LivingEntity bron, ServerPlayer doel) {
        // Players, other entities and a null source fall back to the target's own level.
        return bron instanceof VadsrijkMob vm ? vm.mobLevel() : Spelers.level(doel);
    }

    /** De enige plek die schade toepast. Geeft de eindschade + afgeleide info terug voor melding/getal. */
    public static Uitkomst doe(Klap klap) {
        LivingEntity doel = klap.doel();
        LivingEntity bron = klap.bron();
        // These early exits skip NA_KLAP, so listeners only see hits that pass the checks.
        if (doel == null || doel.isRemoved() || !(doel.level() instanceof ServerLevel wereld)) {
            return new Uitkomst(klap, 0, false, 1.0);
        }
        // geen schade op Guh, tussen spelers, tussen mobs of op een geplofte mob
        if (doel instanceof GuhEntity
                || (bron instanceof ServerPlayer && doel instanceof ServerPlayer)
                || (bron instanceof VadsrijkMob && doel instanceof VadsrijkMob)
                || (doel instanceof VadsrijkMob vmDood && vmDood.geplofd())) {
            return new Uitkomst(klap, 0, false, 1.0);
        }
        // creative / spectator / flauw / scène = onkwetsbaar
        if (doel instanceof ServerPlayer sp
                && (sp.isCreative() || sp.isSpectator() || Flauwvallen.beschermd(sp)
                || RijkScenes.bezig(sp))) {
            return new Uitkomst(klap, 0, false, 1.0);
        }

        // doel-element en ontvadst-status
        Element doelEl = doel instanceof VadsrijkMob dm ? dm.element() : Element.GEEN;
        boolean ontvadst = doel instanceof VadsrijkMob dm && dm.ontvadst();
        double sch = klap.basis();
        boolean kritiek = false;
        // Kept for the outcome and the number even on WAAR hits, where it is not applied to the
        // damage.
        double ef = Element.factor(klap.element(), doelEl, ontvadst);
        // Stays 0 unless a player hits a mob.
        double negeren = 0;
        if (klap.soort() != Soort.WAAR) {
            // Non-player sources roll and scale with a fresh Stats, not their own.
            Stats bs = bron instanceof ServerPlayer bp ? Spelers.stats(bp) : new Stats();
            // zeker kritiek, anders de kritiek-roll
            kritiek = klap.zekerKritiek() || (klap.kanKritiek() && bron != null
                    && bron.getRandom().nextDouble() * 100 < bs.get(Stat.KRITIEK));
            sch = aanval(sch, bs, klap.soort(), kritiek, klap.element(), doelEl, ontvadst);
            // spelers krijgen de basisvermenigvuldiger
            if (bron instanceof ServerPlayer) {
                // Applied after aanval, so it also multiplies the critical and element factors.
                sch *= HOOFD_BASIS;
            }
            // vahoeg verhoogt de schade met zijn sterkte, minstens 10%
            if (bron != null && Statussen.heeft(bron, Status.VAHOEG)) {
                sch *= 1 + Math.max(0.1, Statussen.sterkte(bron, Status.VAHOEG));
            }
            // nieuwe stats van de speler tegen mobs: negeren en extra schade
            if (bron instanceof ServerPlayer && doel instanceof VadsrijkMob) {
                negeren = NieuweStats.negeren(bs);
                sch = NieuweStats.naAanval(sch, bs, doel, ef, negeren);
            }
        }

        // level-kloof: minder schade op een te hoge mob
        if (bron instanceof ServerPlayer bp && doel instanceof VadsrijkMob dm && sch > 0 && LevelKloof.geldt(dm)) {
            // Only ever reduces damage; the tip shows only when damage actually drops.
            double gap = LevelKloof.factor(Spelers.level(bp), dm.mobLevel());
            if (gap < 1) {
                sch *= gap;
                Tips.toon(bp, "vadsrijk.kern.tip.levelkloof");
            }
        }

        // Snapshot taken before the adjusters, used by negeren below.
        double voorAanpassers = sch;
        for (Aanpasser a : VOOR_KLAP) {
            sch = a.pas(klap, sch);
        }
        // negeren geeft een deel van wat de aanpassers weghaalden terug
        if (negeren > 0 && sch > 0 && sch < voorAanpassers) {
            // Only reductions are partly undone. 100 cut to 60 with negeren 0.5 becomes 80;
            // increases stay.
            sch += (voorAanpassers - sch) * negeren;
        }

        // mob-basisschade ×Balans.mobSchade – reflectieklappen overgeslagen
        boolean weerkaatst = WEERKAATST.equals(klap.skillId());
        // The mob scale applies before defence and the boss scale after it. Bosses never take the
        // mob scale.
        if (!weerkaatst && doel instanceof ServerPlayer && bron instanceof VadsrijkMob
                && !(bron instanceof VadsrijkBaas)) {
            sch *= Balans.mobSchade();
        }

        // verdediging na de aanpassers
        if (doel instanceof ServerPlayer sp && klap.soort() != Soort.WAAR) {
            // WAAR hits skip defence.
            sch = verdediging(sch, Spelers.stats(sp), klap.element(), aanvallerLevel(bron, sp));
        }

        // boss-basisschade ×Balans.bazenSchade – reflectieklappen overgeslagen
        if (!weerkaatst && doel instanceof ServerPlayer && bron instanceof VadsrijkBaas) {
            sch *= Balans.bazenSchade();
        }

        // actieve knuffelschild-status absorbeert inkomende schade
        Statussen.Actief schild = Statussen.actief(doel, Status.KNUFFELSCHILD);
        // Example: 100 damage, negeren 0.2, shield 50 absorbs 50 and leaves 50. A shield of 200
        // absorbs 80 and leaves 20. The shield's strength is lowered in place.
        if (schild != null && sch > 0) {
            double wegKrops = Math.min(sch * (1 - negeren), schild.sterkte);   // negeren gaat door het schild
            schild.sterkte -= wegKrops;
            sch -= wegKrops;
        }

        // Adjusters may push damage below zero; nothing negative is applied or reported.
        sch = Math.max(0, sch);
        // elke speler↔mob-klap telt als gevecht
        if (doel instanceof ServerPlayer spGev && bron instanceof VadsrijkMob) {
            // Counts even when all damage was absorbed.
            Gevecht.gevochten(spGev);
        } else if (bron instanceof ServerPlayer spBron && doel instanceof VadsrijkMob) {
            Gevecht.gevochten(spBron);
        }
        // schade toepassen + hit-feedback
        if (doel instanceof ServerPlayer sp) {
            SpelerData d = Spelers.data(sp);
            // Recorded before vads is lowered, so vadsVoor is the value before this hit.
            LAATSTE.put(sp.getUUID(), new LaatsteKlap(
                    bron == null ? "-" : bron.getType().toShortString()
                            + (bron instanceof ServerPlayer bp ? "(" + bp.getGameProfile().name() + ")" : ""),
                    klap.skillId(), sch, Spelers.vads(sp), wereld.getGameTime()));
            d.vads = Math.max(0, Spelers.vads(sp) - sch);
            if (sch > 0) {
                sp.connection.send(new ClientboundHurtAnimationPacket(sp));
                wereld.playSound(null, sp.blockPosition(), SoundEvents.PLAYER_HURT,
                        SoundSource.PLAYERS, 0.7f, 1.1f);
            }
            // The client is synced before fainting is handled.
            Spelers.sync(sp);
            if (d.vads <= 0) {
                Flauwvallen.flauw(sp);
            }
        } else if (doel instanceof VadsrijkMob vmDoel) {
            vmDoel.krijgSchade(sch, bron);
        } else if (sch > 0) {
            // Other entities take vanilla generic damage, and only when it is above zero.
            doel.hurtServer(wereld, wereld.damageSources().generic(), (float) sch);
        }

        // levensroof heelt de aanvaller voor een deel van de schade
        if (bron instanceof ServerPlayer sp && sch > 0) {
            double hr = Spelers.stats(sp).get(Stat.LEVENSROOF);
            if (hr > 0) {
                // A percent of dealt damage: 10 heals 10%. Healing oneself skips HEALKRACHT, but
                // Gespoord still halves it.
                heal(sp, sp, sch * hr / 100.0);
            }
            // Getal boven het doel
            Getallen.toon(wereld, doel, sch, kritiek, klap.element(), ef);

            // element-tip bij elementschade of een doel met element
            if (doelEl != Element.GEEN || klap.element() != Element.GEEN) {
                Tips.toon(sp, "vadsrijk.kern.tip.elementen");
            }
        } else if (doel instanceof ServerPlayer && sch > 0) {
            // inkomende schade: Getal op de speler zelf
            Getallen.toon(wereld, doel, sch, false, Element.GEEN, 1.0);
        }

        Uitkomst uit = new Uitkomst(klap, sch, kritiek, ef);
        // Listeners run last, after all state changes, including for zero-damage outcomes.
        NA_KLAP.forEach(c -> c.accept(uit));
        return uit;
    }

    /** Centrale heal: healkracht-amplificatie + Gespoord (×0.5) + vadsmax-cap. */
    public static double heal(@Nullable LivingEntity bron, LivingEntity doel, double bedrag) {
        // Healing power only boosts heals on someone else.
        if (bron instanceof ServerPlayer sp && bron != doel) {
            bedrag *= 1 + Spelers.stats(sp).get(Stat.HEALKRACHT) / 100.0;
        }
        if (Statussen.heeft(doel, Status.GESPOREN)) {
            bedrag *= 0.5;
        }
        if (doel instanceof ServerPlayer sp) {
            double max = Spelers.maxVads(sp);
            double was = Spelers.vads(sp);
            Spelers.data(sp).vads = Math.min(max, was + bedrag);
            // Returns the actual gain after the vadsmax cap. For mobs the full amount is returned.
            bedrag = Spelers.data(sp).vads - was;
            Spelers.sync(sp);
        } else if (doel instanceof VadsrijkMob vm) {
            vm.heal(bedrag);
        }
        double b = bedrag;
        // Listeners get the amount even when the target is neither player nor mob and nothing was
        // healed.
        NA_HEAL.forEach(l -> l.heal(bron, doel, b));
        return bedrag;
    }

    // === Basisaanval ===
    public static final Map<UUID, Long> VOLGENDE_KLAP = new ConcurrentHashMap<>();

    /**
     * Klappen die hoogstens dit aantal ticks te vroeg komen, worden gebufferd en landen zodra ze klaar zijn.
     */
    public static final int BUFFER = 6;
    /** Ticks speling voor netwerklatentie. */
    public static final int SPELING = 1;

    /** Gebufferde klap: doel-id en de tick waarop hij mag landen. */
    public record Wachtend(int doelId, long op) {
    }

    /**
     * At most one buffered hit per player; a newer early hit replaces it.
     */
    public static final Map<UUID, Wachtend> WACHTEND = new ConcurrentHashMap<>();

    /** Tempo-gedreven basisaanval: vóór rijptijd is het geen klap (behalve in de buffer). */
    public static boolean basisaanval(ServerPlayer sp, LivingEntity doel) {
        // verdoofd: geen klap, geen buffer
        if (Statussen.heeft(sp, Status.VERDOOFD)) {
            return false;
        }
        long nu = sp.level().getGameTime();
        long klaar = VOLGENDE_KLAP.getOrDefault(sp.getUUID(), 0L);
        // Example: ready at tick 100. Tick 99 hits now, tick 95 is buffered (5 ≤ BUFFER), tick 90
        // is dropped.
        if (nu + SPELING < klaar) {                       // op-tijd mag (latentie-speling), te vroeg niet
            if (klaar - nu <= BUFFER) {
                WACHTEND.put(sp.getUUID(), new Wachtend(doel.getId(), klaar));
                return false;
            }
            return false;
        }
        WACHTEND.remove(sp.getUUID());          // op tijd: wachtende klap vervalt
        return klap(sp, doel, nu);
    }

    private static boolean klap(ServerPlayer sp, LivingEntity doel, long nu) {
        // The next ready tick is set before damage is dealt, so a hit doing no damage still uses
        // up the interval.
        VOLGENDE_KLAP.put(sp.getUUID(), nu + intervalTicks(sp));
        double basis = Spelers.klapSchade(sp);
        Uitkomst uit = doe(new Klap(sp, doel, basis, Spelers.wapenElement(sp), Schade.Soort.MELEE, true, "basis"));
        // ult laadt op de uitgedeelde schade
        Spelers.laadUlt(sp, uit.schade());
        // True only when damage landed; wachtendeKlap plays the strong-hit sound on it.
        return uit.schade() > 0;
    }

    /** Klapinterval in ticks uit de aanvalssnelheid. */
    public static int intervalTicks(ServerPlayer sp) {
        return Aanvalstempo.ticks(Aanvalstempo.seconden(sp, Spelers.stats(sp).get(Stat.AANVALSSNELHEID)));
    }

    /** Voert een gebufferde klap uit zodra hij klaar is en het doel nog geldig is — anders vervalt hij. */
    public static void wachtendeKlap(ServerPlayer sp) {
        Wachtend w = WACHTEND.get(sp.getUUID());
        if (w == null) {
            return;
        }
        long nu = sp.level().getGameTime();
        if (nu + SPELING < w.op()) {                     // nog te vroeg
            return;
        }
        // Removed before the checks, so a failed check drops the hit rather than retrying it.
        WACHTEND.remove(sp.getUUID());
        if (!(sp.level() instanceof ServerLevel wereld) || !sp.isAlive() || sp.isSpectator()
                || Statussen.heeft(sp, Status.VERDOOFD)) {
            return;
        }
        // The range check allows 1 extra block.
        if (!(wereld.getEntity(w.doelId()) instanceof LivingEntity doel) || doel.isRemoved() || !doel.isAlive()
                || doel instanceof VadsrijkMob vm && vm.geplofd()
                || !sp.isWithinEntityInteractionRange(doel, 1.0) || !Spelers.voorAanval(sp)) {
            return;                                      // doel/afstand weg: klap gaat verloren
        }
        sp.swing(InteractionHand.MAIN_HAND, true);
        if (klap(sp, doel, nu)) {
            wereld.playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                    SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 1f, 1f);
        }
    }

    // === Getal ===
    /** Schadegetal: wit, goud bij kritiek. */
    static Component getal(double schade, boolean kritiek) {
        // Rounded up, so 0.2 shows as 1.
        String tekst = (kritiek ? "✨" : "") + (int) Math.ceil(schade);
        ChatFormatting kleur = kritiek ? ChatFormatting.GOLD : ChatFormatting.WHITE;
        return Component.literal(tekst).withStyle(kleur);
    }

    /** Zelfde speler of partijgenoten. */
    static boolean zelfdeKant(LivingEntity a, LivingEntity b) {
        // Only players count; the same non-player entity is not on the same side.
        return a instanceof ServerPlayer pa && b instanceof ServerPlayer pb
                && (pa == pb || Partijen.zelfdeParty(pa, pb));
    }
}

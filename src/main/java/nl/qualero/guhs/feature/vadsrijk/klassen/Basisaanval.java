package nl.qualero.guhs.feature.vadsrijk.klassen;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Aanvalstempo;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Boom;
import nl.qualero.guhs.feature.vadsrijk.klassen.schot.Schoten;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Spec;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Specs;

/**
 * De basisaanval met schoten. Hoe hij werkt hangt af van de soort van het gedragen wapen
 * (boog, kruisboog, katapult, toverstok, staf, boek); elke soort heeft eigen snelheid, zwaartekracht,
 * sturing, spat en doorboring en loopt over de schot-engine ({@link Schoten}). Het interval tussen
 * twee aanvallen volgt uit de aanvalssnelheid, omgerekend naar ticks.
 */
public final class Basisaanval {
    /** Eigenschappen per wapen-soort. */
    public record Soort(double snelheid, double zwaarte, double sturen, double spat, int doorboren,
                        @Nullable String item, boolean schuin, float schaal, Schade.Soort schade) {
    }

    /** Schot-eigenschappen per wapen-soort. */
    public static final Map<String, Soort> SOORTEN = Map.of(
        "boog", new Soort(2.6, 0.012, 0.0, 0.0, 0, "minecraft:arrow", true, 0.85f, Schade.Soort.AFSTAND),
        "kruisboog", new Soort(3.6, 0.006, 0.0, 0.0, 1, "minecraft:spectral_arrow",
            true, 1.0f, Schade.Soort.AFSTAND),
        "katapult", new Soort(1.9, 0.045, 0.0, 1.6, 0, "minecraft:cocoa_beans",
            false, 0.55f, Schade.Soort.AFSTAND),
        "toverstok", new Soort(2.0, 0.0, 0.12, 0.0, 0, null, false, 0.0f, Schade.Soort.MAGIE),
        "staf", new Soort(1.5, 0.0, 0.05, 1.5, 0, null, false, 0.0f, Schade.Soort.MAGIE),
        "boek", new Soort(1.3, 0.0, 0.35, 0.0, 0, "minecraft:paper", false, 0.45f, Schade.Soort.MAGIE));

    /**
     * Per speler: vanaf welke game-tick de volgende klap mag, en een uitgesteld verzoek dat afgaat
     * zodra die tick bereikt is.
     */
    private static final Map<UUID, Long> KLAAR = new HashMap<>();
    private static final Map<UUID, Long> WACHT = new HashMap<>();

    private static final Map<UUID, Long> MELDING = new HashMap<>();

    /** Loopt per speler mee voor de jachtroes (elke 4e klap krijgt zijschoten). */
    private static final Map<UUID, Integer> TELLER = new HashMap<>();

    /** Per speler: tot welke game-tick de volgende klap een saltokrit is. */
    static final Map<UUID, Long> KRIT_TOT = new HashMap<>();

    /** Belooft een saltokrit tot game-tick {@code tot}. */
    public static void geefSaltoKrit(ServerPlayer p, long tot) {
        KRIT_TOT.put(p.getUUID(), tot);
    }

    /** Neemt een beloofde saltokrit weg; true als die nog niet verlopen was. */
    public static boolean neemSaltoKrit(ServerPlayer p) {
        // The promise is removed even if it has expired, so it can be used only once.
        Long t = KRIT_TOT.remove(p.getUUID());
        return t != null && p.level().getGameTime() <= t;
    }

    private Basisaanval() {}

    /** Of het item een wapen is met een basisaanval uit {@link #SOORTEN}. */
    public static boolean isAfstandswapen(ItemStack s) {
        Uitrusting u = Rollen.van(s);
        BasisType t = u == null ? null : u.basisType();
        return t != null && SOORTEN.containsKey(t.soort());
    }

    /** Ticks tussen twee basisaanvallen, uit de aanvalssnelheid van de speler. */
    public static int interval(ServerPlayer p) {
        // Attack speed becomes seconds per attack and then a tick count.
        return Aanvalstempo.ticks(Aanvalstempo.seconden(p, Spelers.stats(p).get(Stat.AANVALSSNELHEID)));
    }

    /** Verzoek van de speler om een basisaanval; schiet meteen of onthoudt het kort. */
    public static void verzoek(ServerPlayer p) {
        if (!Vadsrijk.in(p) || p.isSpectator() || RijkScenes.bezig(p)
            || Statussen.heeft(p, Status.VERDOOFD)) {
            return;
        }
        if (!Spelers.voorAanval(p)) {
            return;
        }
        long nu = p.level().getGameTime();
        long klaar = KLAAR.getOrDefault(p.getUUID(), 0L);
        // Requests that arrive within 4 ticks of the ready tick are kept and fired later; requests
        // that arrive earlier are dropped. Each player keeps at most one pending request, and a
        // repeat only writes the same ready tick again.
        if (nu >= klaar) {
            WACHT.remove(p.getUUID());
            schiet(p);
        } else if (klaar - nu <= 4) {
            // Bijna klaar: onthoud het verzoek en schiet zodra het mag.
            WACHT.put(p.getUUID(), klaar);
        }
    }

    /** Schiet uitgestelde verzoeken af zodra hun tick bereikt is. */
    static void tick(MinecraftServer server) {
        if (WACHT.isEmpty()) {
            return;
        }
        // Entries for players who are no longer online are dropped. Other entries stay until their
        // tick is reached. schiet itself checks the weapon and voorAanval again.
        WACHT.entrySet().removeIf(e -> {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p == null) {
                return true;
            }
            if (p.level().getGameTime() >= e.getValue()) {
                schiet(p);
                return true;
            }
            return false;
        });
    }

    /** Ruimt de staat van een speler op. */
    static void vergeet(UUID id) {
        KLAAR.remove(id);
        WACHT.remove(id);
        TELLER.remove(id);
        KRIT_TOT.remove(id);
    }

    /** Vuurt de basisaanval van het gedragen wapen af, met geluid en handdeeltjes. */
    private static void schiet(ServerPlayer p) {
        Uitrusting u = Spelers.wapen(p);
        BasisType t = u == null ? null : u.basisType();
        Soort s = t == null ? null : SOORTEN.get(t.soort());
        if (s == null || !Spelers.voorAanval(p)) {
            return;
        }
        long nu = p.level().getGameTime();
        // The next ready tick is set before the shot is fired, using the attack speed at this
        // moment.
        KLAAR.put(p.getUUID(), nu + interval(p));
        // The counter grows on every shot, with or without jachtroes, so every fourth shot overall
        // is the one that counts.
        int n = TELLER.merge(p.getUUID(), 1, Integer::sum);

        // Jachtroes: elke 4e klap is krit en krijgt twee zijschoten.
        boolean jachtroes = Boom.heeft(p, "j_jachtroes") && n % 4 == 0;
        // Een lopende saltokrit-belofte maakt deze klap krit.
        Long krit = KRIT_TOT.get(p.getUUID());
        // An expired promise is not removed here. It stops counting once nu is past its tick and
        // is cleared by neemSaltoKrit or vergeet.
        boolean salto = krit != null && nu <= krit;
        if (salto) {
            KRIT_TOT.remove(p.getUUID());
        }

        Element el = Spelers.wapenElement(p);
        double basis = Spelers.klapSchade(p);
        Vec3 kijk = p.getLookAngle();
        // Only the main shot can be a crit and can start a chain bolt.
        vuur(p, t.soort(), s, kijk, basis, el, jachtroes || salto, true);
        if (jachtroes) {
            for (int z : new int[]{-1, 1}) {
                // Zijschot onder 10 graden met 60% schade.
                vuur(p, t.soort(), s, kijk.yRot((float) Math.toRadians(10 * z)), basis * 0.6, el, false, false);
            }
        }

        ServerLevel sl = p.level();
        Vec3 hand = p.getEyePosition().add(kijk.scale(0.6)).add(0, -0.15, 0);
        switch (t.soort()) {
            case "boog" -> Fx.geluid(sl, hand, SoundEvents.ARROW_SHOOT, 0.7f, 1.2f + p.getRandom().nextFloat() * 0.2f);
            case "kruisboog" -> Fx.geluid(sl, hand, SoundEvents.CROSSBOW_SHOOT, 0.8f, 1.1f);
            case "katapult" -> Fx.geluid(sl, hand, SoundEvents.SNOWBALL_THROW, 0.8f, 0.7f);
            case "boek" -> Fx.geluid(sl, hand, SoundEvents.BOOK_PAGE_TURN, 1.0f, 1.3f);
            default -> Fx.geluid(sl, hand, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 1.6f + p.getRandom().nextFloat() * 0.3f);
        }
        if (s.schade() == Schade.Soort.MAGIE) {
            // Korte deeltjes in de element-kleur bij de hand.
            sl.sendParticles(Fx.stof(Fx.kleur(el), 1.2f), hand.x, hand.y, hand.z, 6, 0.1, 0.1, 0.1, 0.01);
        }
        p.swing(InteractionHand.MAIN_HAND, true);
    }

    /** Vuurt één schot af. {@code ketting} staat kettingbolt toe; zijschoten krijgen false. */
    public static void vuur(ServerPlayer p, String soortId, Soort s, Vec3 richting, double basis,
                            Element el, boolean krit, boolean ketting) {
        Vec3 van = p.getEyePosition().add(richting.scale(0.5)).add(0, -0.12, 0);
        Schoten.Schot sc = Schoten.vuur(p, van, richting.normalize().scale(s.snelheid()));
        sc.zwaartekracht = s.zwaarte();
        // Scherpschutter: afstandsschoten sturen extra bij.
        sc.sturen = s.sturen()
            + (Specs.heeft(p, Spec.SCHERPSCHUTTER, 1) && s.schade() == Schade.Soort.AFSTAND ? 0.08 : 0.0);
        // The doorboor talent adds one extra pierce on top of the weapon's own value.
        sc.doorboren = s.doorboren() + (Boom.heeft(p, "j_doorboor") ? 1 : 0);
        // Magic shots use a wider hit radius than ranged shots.
        sc.straal = s.schade() == Schade.Soort.MAGIE ? 0.45 : 0.3;
        // Levensduur zo dat het schot ongeveer 40 blokken ver komt.
        sc.maxLeeftijd = (int) Math.ceil(40 / s.snelheid());
        // Het teken draagt de kritieke slag mee: negatief betekent krit.
        sc.waarde = krit ? -1.0 : 1.0;
        if (s.item() != null) {
            Schoten.metBeeld(sc, s.item(), s.schaal(), s.schuin());
        }
        int kleur = Fx.kleur(el);
        // Valkenoog measures distance from where the player stood when firing, not from where the
        // player stands at impact.
        Vec3 start = p.position();
        sc.spoor = (sl, begin, eind, tik) -> {
            if (s.schade() == Schade.Soort.MAGIE) {
                Fx.lijn(sl, Fx.stof(kleur, 1.4f), begin, eind, 0.35);
                if (tik % 2 == 0) {
                    sl.sendParticles(ParticleTypes.END_ROD, eind.x, eind.y, eind.z, 1, 0.05, 0.05, 0.05, 0.005);
                }
            } else {
                Fx.lijn(sl, Fx.stof(krit ? 0xFFD24A : kleur, 0.7f), begin, eind, 0.6);
                if (krit) {
                    sl.sendParticles(ParticleTypes.CRIT, eind.x, eind.y, eind.z, 2, 0.05, 0.05, 0.05, 0.05);
                }
            }
        };
        sc.opRaak = (schot, doel) -> {
            double mult = 1.0;
            // Valkenoog: 25% meer schade op doelen verder dan 12 blokken, niet samen met scherpschutter.
            if (Boom.heeft(p, "j_valkenoog") && doel.position().distanceTo(start) > 12
                && !Specs.heeft(p, Spec.SCHERPSCHUTTER, 1)) {
                mult *= 1.25;
            }
            treffer(p, doel, basis * mult, el, s.schade(), schot.waarde < 0, "basis");
            if (s.schade() == Schade.Soort.MAGIE) {
                // Energievonk: elke treffer geeft wat energie terug.
                if (Boom.heeft(p, "m_energievonk")) {
                    SpelerData d = Spelers.data(p);
                    // Each hit adds 3 energy, capped at the player's maximum. Splash and chain
                    // hits skip this path and give no energy.
                    d.energie = Math.min(Spelers.maxEnergie(p), Spelers.energie(p) + 3.0);
                }
                // Kettingbolt: springt over naar een mob in de buurt.
                if (ketting && Boom.heeft(p, "m_kettingbolt")) {
                    // The chain hit uses 60% of the base damage without the valkenoog bonus. It
                    // calls treffer directly, so it never chains again.
                    ketting(p, s, doel, basis * 0.6, el);
                }
            }
            return true;
        };
        sc.opEinde = (schot, waar, blok) -> {
            ServerLevel sl = schot.level;
            // Spat: halve schade aan mobs rond de inslag die het schot nog niet raakte.
            if (s.spat() > 0) {
                for (LivingEntity e : Fx.mobsBij(sl, waar, s.spat())) {
                    // Mobs this shot already hit take no splash. For the katapult, spat 1.6 deals
                    // half the base damage and makes a plof of radius 0.96.
                    if (!schot.geraakt.contains(e.getUUID())) {
                        treffer(p, e, basis * 0.5, el, s.schade(), false, "basis_spat");
                    }
                }
                Fx.plof(sl, waar, s.spat() * 0.6, el);
            }
            if (s.schade() == Schade.Soort.MAGIE) {
                sl.sendParticles(Fx.stof(kleur, 1.8f), waar.x, waar.y, waar.z, 10, 0.25, 0.25, 0.25, 0.02);
                Fx.geluid(sl, waar, SoundEvents.AMETHYST_BLOCK_HIT, 0.8f, 1.4f);
            } else if (blok) {
                Fx.geluid(sl, waar, SoundEvents.ARROW_HIT, 0.5f, 1.2f);
                sl.sendParticles(ParticleTypes.POOF, waar.x, waar.y, waar.z, 2, 0.05, 0.05, 0.05, 0.01);
            }
        };
    }

    /** Kettingbolt: raakt de dichtstbijzijnde andere mob binnen 6 blokken. */
    private static void ketting(ServerPlayer p, Soort s, LivingEntity van, double basis, Element el) {
        ServerLevel sl = p.level();
        LivingEntity beste = null;
        // This is a squared distance, to compare with distanceToSqr. A mob exactly 6 blocks away
        // is not picked.
        double bd = 6 * 6;
        for (LivingEntity e : Fx.mobsBij(sl, van.position(), 6)) {
            double d = e.distanceToSqr(van);
            // The mob that was just struck is excluded, so the chain always moves to another
            // target.
            if (e != van && d < bd) {
                bd = d;
                beste = e;
            }
        }
        if (beste == null) {
            return;
        }
        Vec3 a = van.getBoundingBox().getCenter();
        Vec3 b = beste.getBoundingBox().getCenter();
        Fx.lijn(sl, ParticleTypes.ELECTRIC_SPARK, a, b, 0.3);
        Fx.lijn(sl, Fx.stof(Fx.kleur(el), 1.0f), a, b, 0.4);
        Fx.geluid(sl, b, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.6f, 1.8f);
        treffer(p, beste, basis, el, s.schade(), false, "kettingbolt");
    }

    /** Doet schade aan een doel, met krit-effecten, en laadt de ult van de speler op. */
    public static Schade.Uitkomst treffer(ServerPlayer p, LivingEntity doel, double basis, Element el,
                                          Schade.Soort soort, boolean krit, String skill) {
        // The crit effects play before the damage is applied, whatever the outcome turns out to
        // be.
        if (krit && doel.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.CRIT, doel.getX(), doel.getY() + doel.getBbHeight() * 0.6,
                doel.getZ(), 14, 0.3, 0.3, 0.3, 0.3);
            sl.sendParticles(ParticleTypes.ENCHANTED_HIT, doel.getX(), doel.getY() + doel.getBbHeight() * 0.6,
                doel.getZ(), 8, 0.3, 0.3, 0.3, 0.2);
            Fx.geluid(sl, doel.position(), SoundEvents.PLAYER_ATTACK_CRIT, 0.9f, 1.1f);
        }
        Schade.Uitkomst u = Schade.doe(new Schade.Klap(p, doel, basis, el, soort, true, skill, krit));
        // The ult charges by the damage actually dealt, so a hit that deals 0 charges nothing.
        Spelers.laadUlt(p, u.schade());
        // Trefgeluid voor afstandsschade.
        if (u.schade() > 0 && doel.level() instanceof ServerLevel sl && soort == Schade.Soort.AFSTAND) {
            Fx.geluid(sl, doel.position(), SoundEvents.ARROW_HIT_PLAYER, 0.35f, 1.5f);
        }
        return u;
    }

    /**
     * Raakt alle mobs binnen straal {@code r} rond {@code c}; met {@code al} worden al geraakte doelen
     * overgeslagen. Geeft de totale schade terug.
     */
    public static double gebied(ServerPlayer p, Vec3 c, double r, double basis, Element el,
                                Schade.Soort soort, String skill, @Nullable Set<UUID> al) {
        double tot = 0;
        for (LivingEntity e : Fx.mobsBij(p.level(), c, r)) {
            // Set.add returns false for a target already in the set, so callers that share one set
            // hit each mob only once. The caller's set is filled here. With null, every mob in
            // range is hit.
            if (al == null || al.add(e.getUUID())) {
                tot += treffer(p, e, basis, el, soort, false, skill).schade();
            }
        }
        return tot;
    }
}

package nl.qualero.guhs.feature.bouwhulp.kern;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

import nl.qualero.guhs.feature.Protected;
import nl.qualero.guhs.feature.bouwhulp.BouwGeluid;
import nl.qualero.guhs.feature.wereld.Bescherming;

/**
 * Wat er met een spook gedaan kan worden, uitgevoerd op de server.
 */
public final class Spookbouw {

    /** Waarom {@link #start} "nee" zei. */
    public enum Nee {LEEG, TE_VEEL, BESCHERMD}

    /**
     * One value shared by every player and level; each start call overwrites it.
     */
    @Nullable private static Nee laatsteNee;

    /**
     * Zet een nieuw spook neer, eventueel al gedraaid en gespiegeld.
     *
     * <p>Geeft {@code null} terug als het niet mag; de speler krijgt een melding en de reden
     * staat in {@link #laatsteNee()}.</p>
     */
    @Nullable
    public static Spook start(ServerPlayer p, Ontwerp ontwerp, BlockPos oorsprong,
                              Rotation draai, Mirror spiegel) {
        ServerLevel level = p.level();
        Spoken spoken = Spoken.van(level);
        // Cleared first so a successful start leaves null.
        laatsteNee = null;

        if (ontwerp.isLeeg()) return nee(p, Nee.LEEG);
        // At most 10 spooks per player in this level.
        if (spoken.aantalVan(p.getUUID()) >= 10) return nee(p, Nee.TE_VEEL);
        if (beschermd(level, oorsprong)) return nee(p, Nee.BESCHERMD);

        Spook s = spoken.voegToe(level, p, ontwerp, oorsprong);
        // Rotation and mirroring are applied only when needed, and veranderd runs after zet so the
        // change is published.
        if (draai != Rotation.NONE || spiegel != Mirror.NONE) {
            s.zet(oorsprong, draai, spiegel);
            spoken.veranderd(level, s);
        }
        level.playSound(null, oorsprong, BouwGeluid.SPOOK.get(), SoundSource.PLAYERS, 0.5f,
                0.95f + level.getRandom().nextFloat() * 0.1f);
        return s;
    }

    /** Waarom de laatste {@link #start} mislukte, of {@code null}. */
    @Nullable
    public static Nee laatsteNee() {return laatsteNee;}

    @Nullable
    private static Spook nee(ServerPlayer p, Nee waarom) {
        laatsteNee = waarom;
        p.sendOverlayMessage(Component
                .translatable("gui.guhs.bouwhulp.spook.nee." + waarom.name().toLowerCase(Locale.ROOT)));
        return null;
    }

    /** Of {@code pos} beschermd is. */
    public static boolean beschermd(ServerLevel level, BlockPos pos) {
        return Protected.at(level, pos) || Bescherming.beschermd(level, pos);
    }

    @Nullable
    public static Spook get(ServerLevel level, UUID id) {
        return Spoken.van(level).get(id);
    }

    /** Koppelt het spook aan een bouwer, of maakt het los met {@code null}. */
    public static void koppel(ServerLevel level, Spook s, @Nullable BlockPos bouwer) {
        // Stored as an immutable copy so a mutable position passed in cannot shift the link later.
        s.bouwerPos = bouwer == null ? null : bouwer.immutable();
        Spoken.van(level).veranderd(level, s);
    }

    public static void zetBank(ServerLevel level, Spook s, @Nullable UUID bank) {
        s.bank = bank;
        Spoken.van(level).veranderd(level, s);
    }

    /** Zet het bouwtempo; minstens {@code 0.1}. */
    public static void zetTempo(ServerLevel level, Spook s, double tempo) {
        // The rate is floored at 0.1, so zero and negative values become 0.1.
        s.tempo = Math.max(0.1, tempo);
        Spoken.van(level).veranderd(level, s);
    }

    public static void zetNaam(ServerLevel level, Spook s, String naam) {
        s.naam = naam;
        Spoken.van(level).veranderd(level, s);
    }

    /** Vervangt het ontwerp; niet tijdens het bouwen en niet door een leeg ontwerp. */
    public static boolean vervang(ServerLevel level, Spook s, Ontwerp ontwerp) {
        if (s.status == Spook.Status.BOUWT || ontwerp.isLeeg()) return false;
        s.zetOntwerp(ontwerp);
        Spoken.van(level).veranderd(level, s);
        return true;
    }

    /** Draait het spook een kwartslag met de klok mee. */
    public static boolean draai(ServerLevel level, Spook s) {
        // Four calls bring the spook back to its starting rotation.
        return zet(level, s, s.oorsprong, s.draai.getRotated(Rotation.CLOCKWISE_90), s.spiegel);
    }

    /** Spiegelt het spook voor-achter, of zet de spiegeling terug. */
    public static boolean spiegel(ServerLevel level, Spook s) {
        // Toggles only between NONE and FRONT_BACK; LEFT_RIGHT is never set here.
        return zet(level, s, s.oorsprong, s.draai,
                s.spiegel == Mirror.NONE ? Mirror.FRONT_BACK : Mirror.NONE);
    }

    /** Schuift het spook {@code stappen} blokken in richting {@code d}. */
    public static boolean schuif(ServerLevel level, Spook s, Direction d, int stappen) {
        return zet(level, s, s.oorsprong.relative(d, stappen), s.draai, s.spiegel);
    }

    /** Verplaatst, roteert, spiegelt; niet tijdens het bouwen, op een beschermde plek of buiten de bouwhoogte. */
    public static boolean zet(ServerLevel level, Spook s, BlockPos oorsprong, Rotation draai, Mirror spiegel) {
        // The checks run before s.zet, so a refused move leaves the spook untouched.
        if (s.status == Spook.Status.BOUWT) return false;
        if (beschermd(level, oorsprong)) return false;
        if (level.isOutsideBuildHeight(oorsprong)) return false;
        s.zet(oorsprong, draai, spiegel);
        // een wachtend spook wordt weer een gewoon spook
        if (s.status == Spook.Status.WACHT) s.status = Spook.Status.SPOOK;
        Spoken.van(level).veranderd(level, s);
        return true;
    }

    public static Spoken.Bouwen bouw(ServerPlayer p, Spook s, boolean alsnog) {
        return Spoken.van(p.level()).bouw(p.level(), p, s, alsnog);
    }
    public static void pauzeer(ServerLevel level, Spook s) {
        Spoken.van(level).pauzeer(level, s);
    }
    public static void annuleer(ServerLevel level, Spook s) {
        Spoken.van(level).weg(level, s);
    }

    /** Maakt de laatste actie van de speler ongedaan; geeft terug of er iets was. */
    public static boolean ongedaan(ServerPlayer p) {
        return Spoken.van(p.level()).ongedaan(p.level(), p);
    }

    public static Map<Item, Integer> tekort(ServerPlayer p, Spook s) {
        return plan(p, s).tekort();
    }

    /** Het werkplan uit wat het spook nog nodig heeft en de bronnen van bouwer en speler. */
    public static Werkplan plan(ServerPlayer p, Spook s) {
        var spoken = Spoken.van(p.level());
        return Werkplan.maak(p.level(), spoken.nogNodig(p.level(), s),
                spoken.bronnen(p.level(), s, spoken.bouwer(p.level(), s), p));
    }

    /** Geeft de speler het verlanglijstje voor dit spook. */
    public static void lijstje(ServerPlayer p, Spook s) {
        Werkplan plan = plan(p, s);
        // An empty name falls back to the translated default project name.
        Lijstje.geef(p, s.naam.isEmpty() ? Component.translatable("gui.guhs.bouwhulp.project").getString() : s.naam, plan.tekort(),
                plan.gemaakt(), dekkingProcent(p, s, plan));
    }

    /**
     * De dekking in procenten, of {@code -1} als er niets tekort is, er geen bouwer is
     * of de bouwer geen tachtig procent kent.
     */
    public static int dekkingProcent(ServerPlayer p, Spook s, Werkplan plan) {
        var spoken = Spoken.van(p.level());
        Bouwer b = spoken.bouwer(p.level(), s);
        // Coverage is computed only when something is short and the builder supports the eighty
        // percent rule.
        return !plan.tekort().isEmpty() && b != null && b.tachtigProcent()
                ? spoken.dekking(p.level(), s, plan).procent() : -1;
    }

    public static void toonBediening(ServerPlayer p, Spook s) {
        SpookPayloads.bediening(p, s, tekort(p, s), false);
    }

    /** Voert een actie uit het bedieningsscherm uit en stuurt daarna de nieuwe stand terug. */
    static void bedien(ServerPlayer p, UUID id, int actie, int waarde, String tekst) {
        ServerLevel level = p.level();
        Spook s = get(level, id);
        if (s == null) return;
        // floorMod maps any incoming int onto an action, so out-of-range values wrap instead of
        // throwing.
        var a = SpookPayloads.Actie.values()[Math.floorMod(actie, SpookPayloads.Actie.values().length)];
        // verversen en terugdraaien mag iedereen; de rest alleen wie aan dit spook mag
        if (a != SpookPayloads.Actie.VERVERS && a != SpookPayloads.Actie.TERUG) {
            if (!s.mag(p)) {
                p.sendOverlayMessage(Component
                        .translatable("gui.guhs.bouwhulp.spook.niet_van_jou", s.eigenaarNaam));
                return;
            }
        }
        // The 96-block limit applies to every action, VERVERS included.
        if (!p.blockPosition().closerThan(s.oorsprong, 96.0)) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.bouwhulp.spook.te_ver"));
            return;
        }
        // Neither local is changed by any branch, so the final send always uses false and
        // recomputes the shortage.
        boolean vraag = false;
        Map<Item, Integer> tekort = null;
        switch (a) {
            case DRAAI -> draai(level, s);
            case SPIEGEL -> spiegel(level, s);
            // waarde selects the direction, and each action moves exactly one block.
            case SCHUIF -> schuif(level, s, SpookPayloads.richting(waarde), 1);
            case BOUW, ALSNOG -> {
                Spoken.Bouwen b = bouw(p, s, a == SpookPayloads.Actie.ALSNOG);
                // niet begonnen: het scherm vraagt of er toch gebouwd moet worden
                if (!b.begonnen()) {
                    SpookPayloads.bediening(p, s, b.tekort(), true, b);
                    return;
                }
            }
            case PAUZE -> pauzeer(level, s);
            // The spook is gone after cancelling, so no screen update is sent.
            case ANNULEER -> {annuleer(level, s); return;}
            case TERUG -> {
                if (!ongedaan(p))
                    p.sendOverlayMessage(Component.translatable("gui.guhs.bouwhulp.terug.niets"));
                // Undo can remove this very spook, and then there is nothing left to show.
                if (get(level, id) == null) return; // het spook is na het ongedaan maken verdwenen
            }
            case TOEVOEGEN -> {
                ServerPlayer wie = level.getServer().getPlayerList().getPlayerByName(tekst);
                if (wie == null) {
                    p.sendOverlayMessage(Component.translatable("gui.guhs.bouwhulp.spook.niemand", tekst));
                } else if (!wie.getUUID().equals(s.eigenaar)) {
                    s.helpers.add(wie.getUUID());
                    Spoken.van(level).veranderd(level, s);
                }
            }
            case LIJSTJE -> lijstje(p, s);
            case WEGHALEN -> {
                // online helpers op naam, offline helpers op het begin van hun id
                s.helpers.removeIf(u -> {
                    ServerPlayer hp = level.getServer().getPlayerList().getPlayer(u);
                    // Online helpers match by name, ignoring case; offline helpers match by UUID
                    // prefix, so an empty text matches every offline helper.
                    return hp != null ? hp.getGameProfile().name().equalsIgnoreCase(tekst)
                            : u.toString().startsWith(tekst);
                });
                Spoken.van(level).veranderd(level, s);
            }
            default -> {}
        }
        // Every branch that does not return ends here and sends the refreshed state.
        SpookPayloads.bediening(p, s, tekort != null ? tekort : tekort(p, s), vraag);
    }

    private Spookbouw() {}
}

package nl.qualero.guhs.feature.einde2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.castschurk.CastSchurk;
import nl.qualero.guhs.feature.einde2.castteam.CastTeam;
import nl.qualero.guhs.feature.einde2.castvolk.CastVolk;

/**
 * De tabellen van <b>alle gewone einde2-acteurs</b>: castteam, castvolk en
 * castschurk, achter een zelfde gezicht.
 *
 * <p>Een dispatch per groep die de acteurs van alle drie de casts herkent.
 *
 * <p>{@link #registreer()} vult {@link GuhNpcEntity#ANIMATIE_DUUR} voor alle
 * kinds.
 */
public final class CastTabellen {

    /** De drie gewone casts. */
    public enum Groep { TEAM, VOLK, SCHURK;
        /** De naam van de groep in kleine letters. */
        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    private CastTabellen() {}

    /** De kinds van een groep. */
    public static List<GuhNpcEntity.Kind> kinds(Groep groep) {
        // The switch covers every Groep, so a new group will not compile until it is added here.
        return switch (groep) {
            case TEAM -> CastTeam.kinds();
            case VOLK -> CastVolk.kinds();
            case SCHURK -> CastSchurk.kinds();
        };
    }

    /** Alle gewone kinds, castteam eerst. */
    public static List<GuhNpcEntity.Kind> kinds() {
        // Groep.values() order puts team first, then volk, then schurk. A kind listed by two casts
        // appears twice, because nothing removes duplicates.
        List<GuhNpcEntity.Kind> alle = new ArrayList<>();
        for (Groep g : Groep.values()) {
            alle.addAll(kinds(g));
        }
        return Collections.unmodifiableList(alle);
    }

    /** De groep van een kind, of {@code null} als het geen cast-kind is. */
    @Nullable
    public static Groep groep(GuhNpcEntity.Kind kind) {
        // The checks run in order team, volk, schurk, and the first match wins. Volk is found by
        // membership in its kinds list rather than through a rij lookup.
        if (CastTeam.rij(kind) != null) {
            return Groep.TEAM;
        }
        if (CastVolk.kinds().contains(kind)) {
            return Groep.VOLK;
        }
        if (CastSchurk.rij(kind) != null) {
            return Groep.SCHURK;
        }
        return null;
    }

    /** Of een kind bij een van de drie casts hoort. */
    public static boolean isCast(GuhNpcEntity.Kind kind) {
        return groep(kind) != null;
    }

    /** Het basis-kind van een cast-kind. */
    public static GuhNpcEntity.Kind basis(GuhNpcEntity.Kind kind) {
        // moet throws IllegalArgumentException for a non-cast kind, so basis and mix never return
        // a default.
        return switch (moet(kind)) {
            case TEAM -> CastTeam.basis(kind);
            case VOLK -> CastVolk.basis(kind);
            case SCHURK -> CastSchurk.basis(kind);
        };
    }

    /** De mix van een cast-kind. */
    public static int mix(GuhNpcEntity.Kind kind) {
        return switch (moet(kind)) {
            case TEAM -> CastTeam.mix(kind);
            case VOLK -> CastVolk.mix(kind);
            case SCHURK -> CastSchurk.mix(kind);
        };
    }

    /** Of het kind doorzichtig is; {@code false} als het geen cast-kind is. */
    public static boolean doorzichtig(GuhNpcEntity.Kind kind) {
        Groep g = groep(kind);
        // The && short-circuits on a null group, so the switch never sees null and non-cast kinds
        // give false.
        return g != null && switch (g) {
            case TEAM -> CastTeam.doorzichtig(kind);
            case VOLK -> CastVolk.doorzichtig(kind);
            case SCHURK -> CastSchurk.doorzichtig(kind);
        };
    }

    /** Of het kind gloeit; {@code false} als het geen cast-kind is. */
    public static boolean gloed(GuhNpcEntity.Kind kind) {
        Groep g = groep(kind);
        return g != null && switch (g) {
            case TEAM -> CastTeam.gloed(kind);
            case VOLK -> CastVolk.gloed(kind);
            case SCHURK -> CastSchurk.gloed(kind);
        };
    }

    /** Het animatietabel van een kind, leeg als het geen cast-kind is. */
    public static List<String> animaties(GuhNpcEntity.Kind kind) {
        Groep g = groep(kind);
        if (g == null) {
            return List.of();
        }
        return switch (g) {
            case TEAM -> CastTeam.animaties(kind);
            case VOLK -> CastVolk.animaties(kind);
            case SCHURK -> CastSchurk.animaties(kind);
        };
    }

    /** De duur van een animatie, -1 als het kind hem niet heeft. */
    public static int duur(GuhNpcEntity.Kind kind, String naam) {
        Groep g = groep(kind);
        // The per-cast duur is only asked about names that are in the kind's table. Any other
        // name, or a non-cast kind, gives -1.
        if (g == null || !animaties(kind).contains(naam)) {
            return -1;
        }
        return switch (g) {
            case TEAM -> CastTeam.duur(kind, naam);
            case VOLK -> CastVolk.duur(kind, naam);
            case SCHURK -> CastSchurk.duur(kind, naam);
        };
    }

    /** Vult {@link GuhNpcEntity#ANIMATIE_DUUR} met de tabellen van de drie casts. */
    static void registreer() {
        for (GuhNpcEntity.Kind kind : kinds()) {
            // Each entry captures its kind, and every lookup redoes the group and table checks
            // through duur. A second call replaces the entries for the same kinds.
            GuhNpcEntity.ANIMATIE_DUUR.put(kind, naam -> duur(kind, naam));
        }
    }

    private static Groep moet(GuhNpcEntity.Kind kind) {
        Groep g = groep(kind);
        if (g == null) {
            throw new IllegalArgumentException(kind + " is not a kind of the einde2 cast");
        }
        return g;
    }
}

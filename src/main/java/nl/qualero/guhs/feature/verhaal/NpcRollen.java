/*
 * Registry of story NPC roles and named actions. NPC roles are stored per kind and per
 * kind-and-place key; van looks up a place-specific role first and then asks Features for the
 * kind's role. Named actions are all stored as a BiPredicate, so doe can run any of them and learn
 * whether it did something. All maps are static and concurrent, filled by features as they
 * register.
 */
package nl.qualero.guhs.feature.verhaal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Features;
import nl.qualero.guhs.feature.NpcRole;

/**
 * De rollen van de verhaal-NPC's. Twee soorten: een {@link NpcRole} per soort NPC (en per plek,
 * die voorgaat), en rollen op naam: acties die een NPC met die rol voor een speler uitvoert.
 */
public final class NpcRollen {
    /** Sleutel in de roleData van een NPC met de plek waar hij staat. */
    public static final String PLEK = "guhs_plek";

    /**
     * Filled by zet(kind, rol) and read by rol(kind); van does not read it.
     */
    private static final Map<GuhNpcEntity.Kind, NpcRole> ROLLEN = new ConcurrentHashMap<>();
    /**
     * Keys have the form KIND@plek, built by plekSleutel.
     */
    private static final Map<String, NpcRole> OP_PLEK = new ConcurrentHashMap<>();
    /**
     * Every registration form ends up as a BiPredicate taking the player and a string argument.
     */
    private static final Map<String, BiPredicate<ServerPlayer, String>> ACTIES = new ConcurrentHashMap<>();

    private NpcRollen() {
    }

    /** De rol van elke NPC van deze soort. */
    public static void zet(GuhNpcEntity.Kind kind, NpcRole rol) {
        ROLLEN.put(kind, rol);
    }

    /** De rol van een NPC van deze soort die op {@code plek} staat; gaat voor de rol van de soort. */
    public static void zet(GuhNpcEntity.Kind kind, String plek, NpcRole rol) {
        OP_PLEK.put(plekSleutel(kind, plek), rol);
    }

    /** De rol van de soort, of null. */
    @Nullable
    public static NpcRole rol(GuhNpcEntity.Kind kind) {
        return ROLLEN.get(kind);
    }

    /** De rol van deze NPC: die van zijn plek als er een is, anders die van zijn soort. */
    @Nullable
    public static NpcRole van(GuhNpcEntity npc) {
        // A missing or empty place entry skips straight to the kind's role.
        String plek = npc.roleData.getStringOr(PLEK, "");
        if (!plek.isEmpty()) {
            // A place with no registered role also falls through to the kind's role.
            NpcRole r = OP_PLEK.get(plekSleutel(npc.getKind(), plek));
            if (r != null) return r;
        }
        return Features.role(npc.getKind());
    }

    /** Of de rol van deze soort hier vandaan komt: de verhaalsoorten staan na TIMMERGUH. */
    public static boolean isVerhaalKind(GuhNpcEntity.Kind kind) {
        // Depends on declaration order in the enum: any constant after TIMMERGUH counts, so
        // reordering constants changes the answer.
        return kind.ordinal() > GuhNpcEntity.Kind.TIMMERGUH.ordinal();
    }

    /** Rol op naam: een actie voor de speler. */
    public static void koppel(String rol, Consumer<ServerPlayer> actie) {
        // The argument is ignored, and this adapter always reports that it did something.
        ACTIES.put(rol, (p, arg) -> {
            actie.accept(p);
            return true;
        });
    }

    /** Rol op naam: een actie met een argument. */
    public static void koppelMet(String rol, BiConsumer<ServerPlayer, String> actie) {
        ACTIES.put(rol, (p, arg) -> {
            actie.accept(p, arg);
            return true;
        });
    }

    /** Rol op naam: een actie die zegt of ze iets deed. */
    public static void koppelAls(String rol, BiPredicate<ServerPlayer, String> actie) {
        // Registering under an existing name replaces the earlier action.
        ACTIES.put(rol, actie);
    }

    /** Of er een actie onder deze naam gekoppeld is. */
    public static boolean gekoppeld(@Nullable String rol) {
        return rol != null && ACTIES.containsKey(rol);
    }

    /** Of de rol bestaat: gekoppeld op naam, of als plek van een NPC-rol. */
    public static boolean bestaat(@Nullable String rol) {
        if (rol == null) return false;
        if (ACTIES.containsKey(rol)) return true;
        // A linear scan over place keys: a key such as KIND@molen makes the name molen exist.
        for (String k : OP_PLEK.keySet()) {
            if (k.endsWith("@" + rol)) return true;
        }
        return false;
    }

    /** Voert de rol uit; false als er geen is of ze niets deed. */
    public static boolean doe(String rol, ServerPlayer p) {
        return doe(rol, p, "");
    }

    public static boolean doe(String rol, ServerPlayer p, String arg) {
        BiPredicate<ServerPlayer, String> a = ACTIES.get(rol);
        // An unknown name gives false without running anything.
        return a != null && a.test(p, arg);
    }

    /**
     * Eenmaal bij de start van de server. Rollen worden gekoppeld zodra hun feature ze opgeeft,
     * dus hier blijft niets meer over om te koppelen.
     */
    public static void koppelAlles() {
    }

    private static String plekSleutel(GuhNpcEntity.Kind kind, String plek) {
        // The enum name keeps the same place name apart for different kinds.
        return kind.name() + "@" + plek;
    }
}

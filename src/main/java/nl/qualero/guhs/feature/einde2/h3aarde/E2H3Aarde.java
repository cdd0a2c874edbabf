/*
 * Defines the Earth chapter of the story: its step constants and names, its rewards, and the story
 * line registered with Verhaallijn, plus the Stad record, which turns the structure's place ids
 * from Plekken into world positions. For each step the line's goal comes from doel, which maps the
 * step to a place id with doelPlek, resolves it through Stad, and falls back to the whole
 * structure when the city or the place is unknown. Stad.van depends on the oorsprong function,
 * which gives a position only in the Guheinde dimension. The helpers at the end send chat lines,
 * and a hint for the next step after a step change.
 */
package nl.qualero.guhs.feature.einde2.h3aarde;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.kleding.KledingUnlocks;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.Doel;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Guhvatar in de Aarde (einde 2, h3): Ba Sing Guh.
 */
public final class E2H3Aarde {

    private E2H3Aarde() {
    }

    /** De stad Ba Sing Guh in de Guheinde-dimensie. */
    public static final String STRUCTUUR = "ba_sing_guh";

    public static final String KAART = "einde2_h3_aarde";
    public static final int KAART_REGELS = 5;

    // --- de stappen ---
    public static final int AANKOMST = 0;
    public static final int LOKET = 1;
    public static final int AARDROMMEL = 2;
    public static final int BLINDDOEK = 3;
    public static final int MONORAIL = 4;
    public static final int THEEHUIS = 5;
    public static final int THEE = 6;
    public static final int PAI_SHO = 7;
    public static final int JOO_DEE = 8;
    public static final int KAMP = 9;
    public static final int KONING = 10;
    public static final int LAOGAI = 11;
    public static final int LU_TEN = 12;
    public static final int VAL = 13;
    public static final int TOPH = 14;
    /**
     * STAPPEN is one past the last step. STAP_NAMEN has 16 entries, the extra klaar naming the
     * finished state, so index STAPPEN is valid in it.
     */
    public static final int STAPPEN = 15;

    public static final List<String> STAP_NAMEN = List.of(
            "aankomst", "loket", "aardrommel", "blinddoek", "monorail", "theehuis",
            "thee", "pai_sho", "joo_dee", "kamp", "koning", "laogai", "lu_ten", "val", "toph", "klaar");

    // --- vlaggen ---
    /** Geeft stap 3 een eigen doelsleutel ("3_baan"). */
    public static final String V_BAAN = "baan";
    public static final String V_KOOL = "kool_";

    // --- wat je hieraan verdient ---
    public static final List<GuhClothes> KLEDING = List.of(
            GuhClothes.AARDERIJK_HOED, GuhClothes.BLINDE_BANDIET_RIEM);
    public static final String KLEDINGBRON = "einde2_h3_aarde";

    /**
     * At BLINDDOEK with the baan flag set, the goal key becomes 3_baan instead of 3, and
     * extraSleutels declares that key; every other step uses its number. Rewards show as earned
     * once the step is past THEE or PAI_SHO, once a garment is unlocked, or once the koolkraam
     * flag is set.
     */
    public static final Verhaallijn LIJN = Verhaallijn.maak("guhvatar_aarde", "guheinde")
            .stappen(15)
            .na("guhvatar_water")
            .icoon("guhs:einde2_bouw_aarde_aardemunt")
            .doelregel(true)
            .sleutel((p, stap) -> stap == BLINDDOEK && lijn().vlag(p, V_BAAN) ? "3_baan" : String.valueOf(stap))
            .extraSleutels("3_baan")
            .doel(E2H3Aarde::doel)
            .beloningen(p -> List.of(
                    Verhaallijn.beloning("guhs:theeset", stap(p) > THEE),
                    Verhaallijn.beloning("guhs:pai_sho_tafel", stap(p) > PAI_SHO),
                    Verhaallijn.beloning("guhs:" + GuhClothes.AARDERIJK_HOED.id(),
                            KledingUnlocks.heeft(p, GuhClothes.AARDERIJK_HOED)),
                    Verhaallijn.beloning("guhs:" + GuhClothes.BLINDE_BANDIET_RIEM.id(),
                            KledingUnlocks.heeft(p, GuhClothes.BLINDE_BANDIET_RIEM)),
                    Verhaallijn.beloning("guhs:einde2_h3_aarde_koolkraam", "gui.guhs.verhalen.guhvatar_aarde.beloning.koolkraam",
                            lijn().vlag(p, "koolkraam"))))
            .registreer();

    /**
     * Waar Ba Sing Guh in de Guheinde-dimensie staat, of {@code null} als hij er niet is.
     */
    static Function<ServerLevel, BlockPos> oorsprong = level -> level.dimension() == GuheindeFeature.GUHEINDE
            ? Plekken.oorsprong(level, STRUCTUUR) : null;

    public static Verhaallijn lijn() { return LIJN; }

    public static int stap(ServerPlayer p) { return LIJN.stap(p); }

    @Nullable
    static ServerLevel guheinde(ServerPlayer p) {
        // Null when the level has no server; otherwise getLevel gives the Guheinde level, or null
        // if that dimension is absent.
        return p.level().getServer() == null ? null : p.level().getServer().getLevel(GuheindeFeature.GUHEINDE);
    }

    /**
     * De stad Ba Sing Guh, met alle plekken ten opzichte van haar oorsprong.
     */
    public record Stad(ServerLevel level, BlockPos o) {

        @Nullable
        public static Stad van(@Nullable ServerLevel level) {
            // A null level and a level outside Guheinde, where oorsprong returns null, both end in
            // null, so callers need only one check.
            BlockPos o = level == null ? null : oorsprong.apply(level);
            return o == null ? null : new Stad(level, o);
        }

        @Nullable
        public Plekken.Plek plek(String id) {
            // The lookup uses only the structure and the id, never the origin, so every Stad gives
            // the same place.
            return Plekken.plek(STRUCTUUR, id);
        }

        @Nullable
        public BlockPos pos(String id) {
            Plekken.Plek p = plek(id);
            // Place offsets are relative to the city origin: origin (100, 64, 200) with offset (3,
            // 0, -5) gives (103, 64, 195).
            return p == null ? null : o.offset(p.pos());
        }

        /** Voet-midden van een plek. */
        @Nullable
        public Vec3 voet(String id) {
            BlockPos b = pos(id);
            return b == null ? null : Vec3.atBottomCenterOf(b);
        }

        /** De ruimte van een {@code zone}-plek, vergroot met de marge. */
        @Nullable
        public AABB zone(String id, double marge) {
            Plekken.Plek p = plek(id);
            if (p == null) {
                return null;
            }
            BlockPos a = o.offset(p.pos());
            // A place without tot covers a single block. Min and max order the corners, and the +1
            // makes the box include the last block in full: corners (2, 0, 2) and (0, 1, 0) give X
            // 0 to 3, Y 0 to 2, Z 0 to 3. The margin then widens every side.
            BlockPos b = o.offset(p.tot() == null ? p.pos() : p.tot());
            return new AABB(
                    Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                    Math.max(a.getX(), b.getX()) + 1, Math.max(a.getY(), b.getY()) + 1, Math.max(a.getZ(), b.getZ()) + 1)
                    .inflate(marge);
        }

        public boolean in(ServerPlayer p, String zone, double marge) {
            AABB box = zone(zone, marge);
            // The player must be in the city's own level object, not just at matching coordinates
            // in some other dimension.
            return box != null && p.level() == level && box.contains(p.position());
        }

        public boolean bij(ServerPlayer p, String id, double r) {
            Vec3 v = voet(id);
            // Squared distances avoid a square root: with r 3, the player must be within squared
            // distance 9 of the place's foot centre.
            return v != null && p.level() == level && p.position().distanceToSqr(v) <= r * r;
        }

        /** De {@code pad}-plek als wereldposities. */
        public List<Vec3> pad(String id) {
            Plekken.Plek p = plek(id);
            // An unknown place gives an empty list rather than null.
            return p == null ? List.of() : p.punten().stream()
                    .map(q -> Vec3.atBottomCenterOf(o.offset(q))).toList();
        }

        /** De hele stad als doos. */
        public AABB doos(double marge) {
            // The box runs from the origin to the origin plus the structure's size, then grows by
            // marge on every side.
            var blad = Plekken.blad(STRUCTUUR);
            return new AABB(o.getX(), o.getY(), o.getZ(),
                    o.getX() + blad.grootte().getX(), o.getY() + blad.grootte().getY(), o.getZ() + blad.grootte().getZ())
                    .inflate(marge);
        }
    }

    @Nullable
    static String doelPlek(int stap) {
        // The place whose pin marks each step's goal. Any value outside 0 to 14, including the
        // finished value STAPPEN, gives null.
        return switch (stap) {
            case AANKOMST -> "aankomst_speler";
            case LOKET -> "loket";
            case AARDROMMEL -> "rustpunt_2";
            case BLINDDOEK -> "toph";
            case MONORAIL -> "monorail_wagen";
            case THEEHUIS -> "theehuis";
            case THEE -> "theeketel";
            case PAI_SHO -> "pai_sho";
            case JOO_DEE -> "joo_dee";
            case KAMP -> "appa_kamp";
            case KONING -> "aardekoning";
            case LAOGAI -> "basis_ingang";
            case LU_TEN -> "lu_ten_boom";
            case VAL -> "catacomben_ingang";
            case TOPH -> "team_toph";
            default -> null;
        };
    }

    private static Doel doel(ServerPlayer p, int stap) {
        // For the text key the step is capped at STAPPEN - 1, so the finished state reuses the
        // last step's text.
        Component naam = Component.translatable("gui.guhs.verhalen.guhvatar_aarde.doel." + Math.min(stap, STAPPEN - 1));
        Stad stad = Stad.van(guheinde(p));
        String plek = doelPlek(stap);
        // Null when the city is unknown or the step has no place.
        BlockPos pos = stad == null || plek == null ? null : stad.pos(plek);
        // Een zone krijgt haar pin in het midden, op de vloer.
        if (pos != null && stad.plek(plek).soort().equals("zone")) {
            AABB box = stad.zone(plek, 0);
            // The zone is taken without margin so the centre is the zone's own; containing floors
            // the doubles, so a zone spanning X 0 to 5 gets its pin at X 2.
            pos = BlockPos.containing(box.getCenter().x, box.minY, box.getCenter().z);
        }
        // Geen plek bekend: de hele stad als doel.
        return pos == null
                ? Doel.structuur(GuheindeFeature.GUHEINDE, STRUCTUUR, naam)
                : Doel.plek(GuheindeFeature.GUHEINDE, pos, naam);
    }

    static void zeg(ServerPlayer p, Entity spreker, String key, Object... args) {
        // Callers pass only the end of the key; the chapter's quest prefix is added here.
        GuhQuests.say(p, spreker, "quest.guhs.einde2_h3_aarde." + key, args);
    }

    /** Geen spreker: cursief en grijs. */
    static void verteller(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable("quest.guhs.einde2_h3_aarde." + key, args)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    static void volgende(ServerPlayer p, int stap) {
        GuhQuests.hint(p, "gui.guhs.verhalen.guhvatar_aarde.kort." + Math.min(stap, STAPPEN - 1));
    }

    static void naStap(ServerPlayer p, int oud, int nieuw) {
        // The view is refreshed on every step change, but a next-step hint goes out only while the
        // new step is below STAPPEN, so finishing the chapter sends none.
        Zicht.kijkOpnieuw(p);
        if (nieuw < STAPPEN) {
            volgende(p, nieuw);
        }
    }

}

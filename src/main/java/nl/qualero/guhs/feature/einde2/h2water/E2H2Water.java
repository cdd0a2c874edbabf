package nl.qualero.guhs.feature.einde2.h2water;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.appa.E2AppaFeature;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.reizen.E2Reizen;
import nl.qualero.guhs.feature.einde2.reizen.E2Team;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Duwtje;
import nl.qualero.guhs.feature.verhaal.Rustpunten;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.verhaal.Verteller;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;

/**
 * Hoofdstuk 2 in de Noordelijke Waterstam: de stappen van de aankomst tot de sneeuwstorm, daarna
 * de vlucht naar hoofdstuk 3.
 *
 * <p>De onderdelen staan in {@link Toneel}, {@link Geestreis} (+ {@link Geestnevel}),
 * {@link Sluipen}, {@link H2Hints} en {@link E2H2WaterKrachten}, alle via
 * {@link E2H2WaterFeature#LIJN}. {@link #oord} geeft de geplaatste stad.
 */
public final class E2H2Water {
    private E2H2Water() {}

    static Verhaallijn lijn() {
        return E2H2WaterFeature.LIJN;
    }

    /** Welk blad de oorsprong leest. */
    public static final String STRUCTUUR = "noordelijke_waterstam";

    /** Sleutel voor de verteller-intro van dit hoofdstuk. */
    public static final String KAART = "einde2_h2_water";

    /** Het rustpunt na de gevangenis. */
    public static final String RUST = "einde2_h2_water";

    // Stappen.
    public static final int AANKOMST = 0, PAKGUH = 1, ZWEEP = 2, GOLFOEFENING = 3, IJSBRUG = 4,
            SLEE = 5, GONDEL = 6, YUE = 7, HAVEN = 8, ONTSNAP = 9, MAANVIS = 10, MEDITEER = 11,
            KOH = 12, HEMELVIJVER = 13, VIS_HALEN = 14, VIS_TERUG = 15, GOLF = 16, STORM = 17,
            STAPPEN = 18;

    /**
     * Indexed by step number: 19 names for steps 0 to 18.
     */
    public static final List<String> STAPNAMEN = List.of("aankomst", "pakguh", "zweep",
            "golfoefening", "ijsbrug", "slee", "gondel", "yue", "haven",
            "ontsnap", "maanvis", "mediteer", "koh", "hemelvijver", "vis_halen", "vis_terug",
            "golf", "storm", "klaar");

    // Vlaggen + tellers.
    static final String V_DOEL = "doel_";       // per doel 1..5
    static final String V_BRUG = "brug";        // ijsbrug gemaakt in deze etappe
    /** Per halte 1..3 geraakt. */
    static final String V_HALTE = "halte_";
    /** De vis is gepakt. */
    static final String V_VIS = "vis";
    /** De vloot is weg. */
    static final String V_VLOOT_WEG = "vloot_weg";
    /** Aantal gemaakte golven in de golfoefening. */
    static final String T_GOLVEN = "golven";
    /** Het masker, één keer gegeven. */
    static final String E_MASKER = "masker";
    /** Het beloningspakket van het hoofdstuk, één keer gegeven. */
    static final String E_BELONING = "beloning";

    public static final int DOELEN = 5;
    public static final int GOLVEN = 3;
    public static final int HALTES = 3;
    /** Ticks stil hurken in de geestenoase voordat de geestreis begint (3 s). */
    public static final int MEDITEER_TICKS = 20 * 3;

    // Toestanden (sync-payload naar de client).
    public static final int GEWOON = 0, GRIJS = 1, STORMACHTIG = 2;

    /** Voor testen: een vervangend oord. {@code null} = gewoon het echte oord. */
    static volatile Oord TEST;

    /**
     * Het geplaatste oord: de wereld en de oorsprong van {@link #STRUCTUUR}.
     *
     * @param level     de wereld waarin het oord staat.
     * @param oorsprong blad-nul van de structuur {@link #STRUCTUUR}.
     */
    public record Oord(ServerLevel level, BlockPos oorsprong) {

        /** De wereldplek van {@link #STRUCTUUR} blad-positie {@code plek}, of {@code null}. */
        @Nullable
        public BlockPos wereld(String plek) {
            Plekken.Plek p = Plekken.plek(STRUCTUUR, plek);
            return p == null ? null : oorsprong.offset(p.pos());
        }

        /**
         * Het midden van de onderkant van blad-positie {@code plek}, of {@code null}.
         */
        @Nullable
        public Vec3 midden(String plek) {
            BlockPos b = wereld(plek);
            return b == null ? null : Vec3.atBottomCenterOf(b);
        }

        /** Alle losse punten van een plek op {@link #STRUCTUUR}. */
        public List<BlockPos> punten(String plek) {
            Plekken.Plek p = Plekken.plek(STRUCTUUR, plek);
            // An unknown place gives an empty list instead of null.
            return p == null ? List.of() : p.punten().stream().map(oorsprong::offset).toList();
        }

        /**
         * Zit {@code pos} binnen zone {@code zone} van {@link #STRUCTUUR}, met {@code rand} blokken marge?
         */
        public boolean in(Vec3 pos, String zone, double rand) {
            Plekken.Plek p = Plekken.plek(STRUCTUUR, zone);
            if (p == null) return false;
            BlockPos a = oorsprong.offset(p.pos());
            BlockPos b = oorsprong.offset(p.tot() == null ? p.pos() : p.tot());
            // Both corners are block positions, so the far edge gets +1 to cover that whole block.
            // With corners x 10 and 12 and rand 0, x from 10 up to just under 13 counts; rand 1
            // widens this to 9 up to 14. A zone without tot is one block.
            return pos.x >= Math.min(a.getX(), b.getX()) - rand && pos.x < Math.max(a.getX(), b.getX()) + 1 + rand
                    && pos.y >= Math.min(a.getY(), b.getY()) - rand && pos.y < Math.max(a.getY(), b.getY()) + 1 + rand
                    && pos.z >= Math.min(a.getZ(), b.getZ()) - rand && pos.z < Math.max(a.getZ(), b.getZ()) + 1 + rand;
        }

        /** Het door het {@link #STRUCTUUR}-blad omsloten gebied in de wereld. */
        public BoundingBox doos() {
            Vec3i g = Plekken.blad(STRUCTUUR).grootte();
            // BoundingBox max corners are inclusive, hence the -1. A size of 32 on x spans
            // oorsprong x + 0 to + 31.
            return new BoundingBox(oorsprong.getX(), oorsprong.getY(), oorsprong.getZ(),
                    oorsprong.getX() + g.getX() - 1, oorsprong.getY() + g.getY() - 1, oorsprong.getZ() + g.getZ() - 1);
        }

        /** Of {@code pos} binnen {@code afstand} blokken rond {@code plek} is. */
        public boolean bij(Vec3 pos, String plek, double afstand) {
            Vec3 m = midden(plek);
            return m != null && m.distanceToSqr(pos) <= afstand * afstand;
        }
    }

    /**
     * Het oord: het testoord als het er is, anders de oorsprong van {@link #STRUCTUUR} in de
     * Guheinde-wereld, of {@code null} als die er niet is.
     */
    @Nullable
    public static Oord oord(MinecraftServer server) {
        // A test oord, when set, always takes priority over the real one.
        Oord t = TEST;
        if (t != null) return t;
        ServerLevel guheinde = server.getLevel(GuheindeFeature.GUHEINDE);
        BlockPos o = guheinde == null ? null : Plekken.oorsprong(guheinde, STRUCTUUR);
        return o == null ? null : new Oord(guheinde, o);
    }

    /** Het oord, of {@code null} als de speler niet in de wereld van het oord is. */
    @Nullable
    static Oord oordVan(ServerPlayer p) {
        Oord o = oord(p.level().getServer());
        // Compares level identity: a player in another level gets null.
        return o != null && o.level() == p.level() ? o : null;
    }

    /** Zit deze speler in het oord (met marge)? */
    public static boolean binnen(ServerPlayer p) {
        Oord o = oordVan(p);
        // The area of the structure, widened by 4 blocks on every side.
        return o != null && o.doos().inflatedBy(4).isInside(p.blockPosition());
    }

    // ── Gedeelde spelersstaat ─────────────────────────────────────────────────────────────────

    /** Vluchtige staat per speler. */
    static final class Speler {
        /** Was je het vorige seconde-tikje in het oord? */
        boolean binnen;
        /** Meditatie-teller in ticks. */
        int hurk;
        /** Waar je stond bij het vorige tikje (bewegen breekt het mediteren). */
        @Nullable
        Vec3 hurkPlek;
        /** Laatste toestand die naar je client ging. */
        int toestand = -1;
        /** Tot wanneer de ijsbrug houdt (speeltijd). */
        long brugTot;
        /** Teller voor het brulgeluid bij de sneeuwstorm. */
        int stormGeluid;
    }

    private static final Map<UUID, Speler> SPELERS = new ConcurrentHashMap<>();

    static Speler speler(ServerPlayer p) {
        // Created on first use; vergeet drops the state again.
        return SPELERS.computeIfAbsent(p.getUUID(), u -> new Speler());
    }

    static void vergeet(UUID uuid) {
        SPELERS.remove(uuid);
    }

    // ── Spraak ────────────────────────────────────────────────────────────────────────────────

    static void zeg(ServerPlayer p, GuhNpcEntity.Kind wie, String key, Object... args) {
        p.sendSystemMessage(Component.literal("<").append(Component.translatable("entity.guhs.guh_npc." + wie.id()))
                .append("> ")
                .withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.translatable(key, args).withStyle(ChatFormatting.WHITE)));
    }

    /** Een regel namens een naam-sleutel in plaats van een NPC-soort. */
    static void zegAls(ServerPlayer p, String naamKey, String key, Object... args) {
        p.sendSystemMessage(Component.literal("<").append(Component.translatable(naamKey)).append("> ")
                .withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.translatable(key, args).withStyle(ChatFormatting.WHITE)));
    }

    /** Een regel van de verteller. */
    static void verteller(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable(key, args).withStyle(ChatFormatting.GOLD));
    }

    // ── Hulpjes ───────────────────────────────────────────────────────────────────────────────

    static void hint(ServerPlayer p, String key) {
        GuhQuests.hint(p, key);
    }

    static void balk(ServerPlayer p, String key, Object... args) {
        p.sendOverlayMessage(Component.translatable(key, args).withStyle(ChatFormatting.AQUA));
    }

    /** Of de speler aan de beurt is en precies op {@code stap} staat. */
    static boolean aanZet(ServerPlayer p, int stap) {
        Verhaallijn l = lijn();
        return l.aanDeBeurt(p) && l.stap(p) == stap;
    }

    /**
     * Speelt een cutscene bij plek {@code anker}. {@code false} als het oord of het anker ontbreekt
     * of de scene niet start.
     */
    static boolean speel(ServerPlayer p, Cutscene scene, String anker, @Nullable Consumer<ServerPlayer> daarna) {
        Oord o = oord(p.level().getServer());
        BlockPos a = o == null ? null : o.wereld(anker);
        if (a == null) return false;
        return Cutscenes.speel(p, scene, a, Rotation.NONE, daarna);
    }

    // ── Het tikje eens per seconde ────────────────────────────────────────────────────────────

    static void seconde(ServerPlayer p) {
        Verhaallijn lijn = lijn();
        // Spectators and players whose turn it is not always get the normal state.
        if (p.isSpectator() || !lijn.aanDeBeurt(p)) {
            stuurToestand(p, GEWOON);
            return;
        }
        int stap = lijn.stap(p);
        // In de geestenwereld neemt de geestreis het over.
        if (Geestenwereld.in(p)) {
            stuurToestand(p, GEWOON);
            // The spirit journey only runs while the chapter is not finished.
            if (!lijn.klaar(p)) Geestreis.seconde(p, stap);
            return;
        }
        Oord o = oordVan(p);
        // Same margin of 4 as binnen(). E2Team is only called when the player crosses the edge,
        // not every second.
        boolean binnen = o != null && o.doos().inflatedBy(4).isInside(p.blockPosition());
        Speler s = speler(p);
        if (binnen != s.binnen) {
            s.binnen = binnen;
            if (binnen) E2Team.zetInStructuur(p, STRUCTUUR);
            else E2Team.weg(p, STRUCTUUR);
        }

        stuurToestand(p, binnen ? gewensteToestand(p, o, stap) : GEWOON);
        // Outside the oord the stage is cleared every second. Once the chapter is finished,
        // nothing else runs here.
        if (!binnen || lijn.klaar(p)) {
            if (!binnen) Toneel.weg(p);
            return;
        }

        Toneel.seconde(p, o, stap);
        H2Hints.seconde(p, stap);

        switch (stap) {
            case AANKOMST -> {
                // Pas na de landing.
                if (!E2Reizen.landtNog(p)) aankomst(p);
            }
            case PAKGUH -> wijs(p, o, "pakguh");
            case ZWEEP -> E2H2WaterKrachten.toonDoelen(p, o);
            case GOLFOEFENING -> wijs(p, o, "golf_bassin");
            case IJSBRUG -> ijsbrugKlaar(p, o);
            case SLEE -> Toneel.slee(p, o);
            case GONDEL -> Toneel.gondel(p, o);
            case YUE -> wijs(p, o, "yue");
            case HAVEN -> {
                if (o.in(p.position(), "haven", 0) || o.in(p.position(), "zhao_schip", 0)) gevangen(p, o);
            }
            case ONTSNAP -> Sluipen.seconde(p, o, stap);
            case MAANVIS -> { if (o.in(p.position(), "geestenoase", 0)) maanvisGestolen(p); }
            case MEDITEER, KOH, HEMELVIJVER -> mediteer(p, o, s, stap);
            case VIS_HALEN -> { if (!visAanBoord(p, o)) Sluipen.seconde(p, o, stap); }
            case VIS_TERUG -> { if (o.bij(p.position(), "yue_maan", 8) && lijn.vlag(p, V_VIS)) yueMaan(p); }
            case GOLF -> { wijs(p, o, "golf_plek"); if (o.bij(p.position(), "golf_plek", 3.5)) golf(p); }
            case STORM -> storm(p, o, s);
            default -> { }
        }
        // Knipoog op het trainingsplein tijdens de oefenstappen.
        if (stap >= ZWEEP && stap <= GONDEL
                && o.in(p.position(), "trainingsplein", 0)) knipoogSjokkel(p, o);
    }

    /** Wijst een plek aan met glim-deeltjes; bij een zone boven het midden van de onderkant. */
    static void wijs(ServerPlayer p, Oord o, String plek) {
        Vec3 m = o.midden(plek);
        Plekken.Plek pl = Plekken.plek(STRUCTUUR, plek);
        if (pl != null && "zone".equals(pl.soort()) && pl.tot() != null) {
            BlockPos a = o.oorsprong().offset(pl.pos());
            BlockPos b = o.oorsprong().offset(pl.tot());
            // The middle of the span plus 0.5 gives the block centre; corners x 10 and 14 give
            // 12.5. For y the lowest layer is used, not the middle.
            m = new Vec3((a.getX() + b.getX()) / 2.0 + 0.5, Math.min(a.getY(), b.getY()) + 0.5,
                    (a.getZ() + b.getZ()) / 2.0 + 0.5);
        }
        // No particles when the place is 48 blocks away or more.
        if (m == null || m.distanceToSqr(p.position()) >= 48 * 48) return;
        Schijn.deeltjes(p, ParticleTypes.GLOW, m.add(0, 2.4, 0), 4, 0.25, 0.02);
    }

    // ── Aankomst: verteller-intro en aankomstscene ────────────────────────────────────────────

    static boolean aankomst(ServerPlayer p) {
        if (!aanZet(p, AANKOMST)) return false;
        if (!Verteller.gezien(p, KAART)) {
            // Before the intro has been seen, only the intro runs; its callback calls begin on the
            // line. The arrival scene comes on a later call, once the intro has been seen.
            return Verteller.toon(p, KAART, sp -> lijn().begin(sp));
        }
        return speel(p, E2H2WaterScenes.AANKOMST, "aankomst_speler", E2H2Water::naAankomst)
                || naZonderScene(p, E2H2Water::naAankomst);
    }

    /** Speelt een verhaalscene zonder vervolg. */
    static void verhaal(ServerPlayer p, Cutscene scene, String anker) {
        speel(p, scene, anker, null);
    }

    private static boolean naZonderScene(ServerPlayer p, Consumer<ServerPlayer> daarna) {
        // When the oord exists but the scene did not start, this returns false and the step does
        // not move on. The next once-a-second call tries again.
        if (oord(p.level().getServer()) != null) return false; // alleen zonder oord gaat het verhaal zonder scene door
        daarna.accept(p);
        return true;
    }

    static void naAankomst(ServerPlayer p) {
        if (lijn().verder(p, AANKOMST)) verhaal(p, E2H2WaterScenes.WELKOM, "aankomst_speler");
    }

    static boolean pakguh(ServerPlayer p) {
        if (!aanZet(p, PAKGUH)) return false;
        boolean gestart = speel(p, E2H2WaterScenes.PAKGUH, "pakguh", speler -> {
            // After the scene, the Balto wink plays first; if it does not start, the story goes on
            // at once.
            if (!Knipogen.na(speler, E2H2WaterScenes.KNIPOOG_BALTO, "knipoog_balto_camera", E2H2Water::naPakguh)) {
                naPakguh(speler);
            }
        });
        return gestart || naZonderScene(p, E2H2Water::naPakguh);
    }

    static void naPakguh(ServerPlayer p) {
        if (lijn().verder(p, PAKGUH)) verhaal(p, E2H2WaterScenes.LES_ZWEEP, "pakguh");
    }

    // ── Het doelenveld ────────────────────────────────────────────────────────────────────────

    /** Een doel geraakt; bij alle vijf gaat de stap verder. */
    static void doelGeraakt(ServerPlayer p, int nr) {
        Verhaallijn l = lijn();
        // A target that has already been hit is ignored, so each number counts only once.
        if (!aanZet(p, ZWEEP) || l.vlag(p, V_DOEL + nr)) return;
        l.vlag(p, V_DOEL + nr, true);
        int n = doelenGeraakt(p);
        balk(p, "quest.guhs.einde2_h2_water.zweep.teller", n, DOELEN);
        if (n >= DOELEN && l.verder(p, ZWEEP)) {
            H2Hints.gehaald(p, "zweep");
            verhaal(p, E2H2WaterScenes.LES_GOLF, "pakguh");
        }
    }

    static int doelenGeraakt(ServerPlayer p) {
        int n = 0;
        // Counting flags means that hitting the same target again does not raise the total.
        for (int i = 1; i <= DOELEN; i++) n += lijn().vlag(p, V_DOEL + i) ? 1 : 0;
        return n;
    }

    // ── De golfoefening ───────────────────────────────────────────────────────────────────────

    /** Een geslaagde golf in de oefening. */
    static void golfGemaakt(ServerPlayer p) {
        Verhaallijn l = lijn();
        if (!aanZet(p, GOLFOEFENING)) return;
        // Capped at GOLVEN, so waves after the third do not raise the counter or the bar beyond
        // 3/3.
        int n = Math.min(GOLVEN, l.teller(p, T_GOLVEN) + 1);
        l.teller(p, T_GOLVEN, n);
        balk(p, "quest.guhs.einde2_h2_water.golf.teller", n, GOLVEN);
        if (n >= GOLVEN && l.verder(p, GOLFOEFENING)) {
            H2Hints.gehaald(p, "golf");
            verhaal(p, E2H2WaterScenes.LES_IJSBRUG, "ijsbrug_a");
        }
    }

    // ── Ijsbrug-etappe ────────────────────────────────────────────────────────────────────────

    /**
     * Een ijsbrug is in deze etappe gezet.
     */
    static void brugGemaakt(ServerPlayer p) {
        if (!aanZet(p, IJSBRUG)) return;
        lijn().vlag(p, V_BRUG, true);
        // 20 * 60 = 1200 ticks of game time.
        speler(p).brugTot = p.level().getGameTime() + 20 * 60; // een minuut · speeltijd
        Schijn.straks(p);
        balk(p, "quest.guhs.einde2_h2_water.ijsbrug.staat");
    }

    /** Staat de ijsbrug van deze etappe nog? */
    static boolean brugStaat(ServerPlayer p) {
        // The bridge only counts while the step is still IJSBRUG; once the step moves on this is
        // always false.
        return lijn().stap(p) == IJSBRUG && lijn().vlag(p, V_BRUG) && p.level().getGameTime() < speler(p).brugTot;
    }

    static void ijsbrugKlaar(ServerPlayer p, Oord o) {
        BlockPos b = o.wereld("ijsbrug_b");
        // Brug gemaakt en aan de overkant aangekomen.
        if (b != null && lijn().vlag(p, V_BRUG)
                && Vec3.atBottomCenterOf(b.above()).distanceToSqr(p.position()) <= 2.2 * 2.2) {
            if (lijn().verder(p, IJSBRUG)) { H2Hints.gehaald(p, "ijsbrug"); verhaal(p, E2H2WaterScenes.OTTERS, "ijsbrug_b"); }
            return;
        }
        if (!brugStaat(p)) wijs(p, o, "ijsbrug_a");
    }

    // ── Slee-etappe ───────────────────────────────────────────────────────────────────────────

    static void sleeKlaar(ServerPlayer p) {
        if (lijn().verder(p, SLEE)) {
            H2Hints.gehaald(p, "slee");
            verhaal(p, E2H2WaterScenes.MAANFEEST, "slee_finish");
        }
    }

    // ── Gondeltocht ───────────────────────────────────────────────────────────────────────────

    /** Een halte geraakt; bij alle drie gaat de stap verder. */
    static void halte(ServerPlayer p, int nr) {
        Verhaallijn l = lijn();
        // As with the targets, a stop already reached is ignored.
        if (!aanZet(p, GONDEL) || l.vlag(p, V_HALTE + nr)) return;
        l.vlag(p, V_HALTE + nr, true);
        int n = 0;
        for (int i = 1; i <= HALTES; i++) n += l.vlag(p, V_HALTE + i) ? 1 : 0;
        p.level().playSound(null, p.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 0.5f, 1.6f);
        balk(p, "quest.guhs.einde2_h2_water.gondel.teller", n, HALTES);
        if (n >= HALTES && l.verder(p, GONDEL)) {
            H2Hints.gehaald(p, "gondel");
            zeg(p, GuhNpcEntity.Kind.SOKKA_GUH, "quest.guhs.einde2_h2_water.gondel.klaar");
        }
    }

    // ── Het paleis (Yue) ──────────────────────────────────────────────────────────────────────

    static boolean yue(ServerPlayer p) {
        if (!aanZet(p, YUE)) return false;
        return speel(p, E2H2WaterScenes.PALEIS, "yue", E2H2Water::naYue) || naZonderScene(p, E2H2Water::naYue);
    }

    static void naYue(ServerPlayer p) {
        if (lijn().verder(p, YUE)) Schijn.straks(p);
    }

    // ── De haven: gevangen bij het schip, wakker in de cel ────────────────────────────────────

    /** Bij de haven of het schip gevangen en naar de cel gebracht. */
    static boolean gevangen(ServerPlayer p, Oord o) {
        // No capture while a cutscene is running.
        if (!aanZet(p, HAVEN) || Cutscenes.bezig(p)) return false;
        Vec3 cel = Sluipen.cel(o);
        if (cel == null) return false;
        verteller(p, "quest.guhs.einde2_h2_water.haven.net");
        // The player is moved to the cell and the rest point is set there before the scene starts.
        Duwtje.terug(p, o.level().dimension(), cel, 0F);
        Rustpunten.zet(p, RUST, o.level().dimension(), cel, 0F);
        return speel(p, E2H2WaterScenes.BLAUWE_GEEST, "maanvis_kooi", E2H2Water::naBlauweGeest)
                || naZonderScene(p, E2H2Water::naBlauweGeest);
    }

    /** Na de scene van {@link #gevangen}. */
    static void naBlauweGeest(ServerPlayer p) {
        if (lijn().verder(p, HAVEN)) verteller(p, "quest.guhs.einde2_h2_water.sluip.uitleg");
    }

    // ── De ontsnapping ────────────────────────────────────────────────────────────────────────

    static void ontsnapt(ServerPlayer p) {
        Verhaallijn l = lijn();
        if (!l.verder(p, ONTSNAP)) return;
        // The rest point from the capture is dropped once the player has escaped.
        Rustpunten.wis(p, RUST);
        H2Hints.gehaald(p, "ontsnap");
        verteller(p, "quest.guhs.einde2_h2_water.ontsnap.klaar");
        if (l.eenmalig(p, E_MASKER)) {
            Minigames.give(p, new ItemStack(ModItems.clothingItem(GuhClothes.BLAUWE_GEEST_MASKER)));
            verteller(p, "quest.guhs.einde2_h2_water.ontsnap.masker");
        }
        verhaal(p, E2H2WaterScenes.KADE, "sluip_start");
    }

    // ── De maanvis ────────────────────────────────────────────────────────────────────────────

    /**
     * Speelt bij de haven één keer de scene van de vis aan boord; {@code true} zolang die scene nog
     * niet gezien is.
     */
    static boolean visAanBoord(ServerPlayer p, Oord o) {
        if (Cutscenes.gezien(p, E2H2WaterScenes.VIS_AAN_BOORD.id())) return false;
        if (!Cutscenes.bezig(p) && (o.in(p.position(), "haven", 0) || o.bij(p.position(), "rustpunt_2", 14))) {
            speel(p, E2H2WaterScenes.VIS_AAN_BOORD, "rustpunt_2", speler -> H2Hints.naScene(speler, 10, q -> StapHint.toon(q, "guhvatar_water")));
            return true;
        }
        // Returns true for as long as the scene is unseen, even away from the harbour, so at
        // VIS_HALEN the sneaking in Sluipen only runs once the scene has been seen.
        return true;
    }

    /**
     * Of de speler bij het vis halen nog op de scene van de vis aan boord wacht.
     */
    static boolean wachtOpVis(ServerPlayer p, int stap) {
        return stap == VIS_HALEN && !Cutscenes.gezien(p, E2H2WaterScenes.VIS_AAN_BOORD.id());
    }

    static boolean maanvisGestolen(ServerPlayer p) {
        if (!aanZet(p, MAANVIS)) return false;
        return speel(p, E2H2WaterScenes.MAANVIS, "yue_maan", E2H2Water::naMaanvis)
                || naZonderScene(p, E2H2Water::naMaanvis);
    }

    static void naMaanvis(ServerPlayer p) {
        if (lijn().verder(p, MAANVIS)) { stuurToestand(p, GRIJS); zeg(p, GuhNpcEntity.Kind.AANG_GUH, "quest.guhs.einde2_h2_water.maanvis.aang"); }
    }

    /**
     * Stil hurken in de geestenoase: na {@link #MEDITEER_TICKS} begint of hervat de geestreis.
     * Bewegen zet de teller terug.
     */
    static void mediteer(ServerPlayer p, Oord o, Speler s, int stap) {
        // Leaving the oasis resets the count, but hurkPlek is kept.
        if (!o.in(p.position(), "geestenoase", 0)) {
            s.hurk = 0;
            return;
        }
        Vec3 vorige = s.hurkPlek;
        s.hurkPlek = p.position();
        // 0.09 is 0.3 squared, because distances are compared squared.
        boolean bewogen = vorige != null && vorige.distanceToSqr(p.position()) > 0.09; // meer dan 0,3 blok sinds het vorige tikje
        if (p.isShiftKeyDown() && !bewogen) {
            // seconde runs once a second, so each call adds 20 ticks. With MEDITEER_TICKS 60, the
            // bar shows 2 and then 1, and the third still call starts the journey. The first call
            // counts because hurkPlek is still null.
            s.hurk += 20; // één seconde-tikje
            Schijn.deeltjes(p, ParticleTypes.END_ROD, p.position().add(0, 1, 0), 6, 0.6, 0.01);
            if (s.hurk < MEDITEER_TICKS) {
                balk(p, "quest.guhs.einde2_h2_water.mediteer.bezig", (MEDITEER_TICKS - s.hurk) / 20);
                return;
            }
            s.hurk = 0;
            // At MEDITEER the first journey starts; at KOH and HEMELVIJVER the player goes back
            // in.
            if (stap == MEDITEER) Geestreis.vertrek(p);
            else Geestreis.terugIn(p);
            return;
        }
        // The "moved away" bar appears only when a count had already begun.
        if (s.hurk > 0) balk(p, "quest.guhs.einde2_h2_water.mediteer.weg");
        s.hurk = 0;
        // Voor de eerste reis: wijs de plek en leg af en toe uit hoe het moet.
        if (stap == MEDITEER) {
            wijs(p, o, "yue_maan");
            // Shown only in seconds where tickCount / 20 is a multiple of 6, so about once every
            // six calls.
            if (!p.isShiftKeyDown() && (p.tickCount / 20) % 6 == 0)
                balk(p, "quest.guhs.einde2_h2_water.mediteer.hoe");
        }
    }

    // ── De vistocht ───────────────────────────────────────────────────────────────────────────

    /** De vis is gepakt. */
    static void visGepakt(ServerPlayer p) {
        Verhaallijn l = lijn();
        if (!aanZet(p, VIS_HALEN)) return;
        l.vlag(p, V_VIS, true);
        if (l.verder(p, VIS_HALEN)) {
            Rustpunten.wis(p, RUST);
            H2Hints.gehaald(p, "vis");
            verteller(p, "quest.guhs.einde2_h2_water.vis.gepakt");
            zeg(p, GuhNpcEntity.Kind.KATARA_GUH, "quest.guhs.einde2_h2_water.vis.katara");
        }
    }

    static boolean yueMaan(ServerPlayer p) {
        if (!aanZet(p, VIS_TERUG)) return false;
        E2Audio.moment(p, "yue_maan");
        // The audio moment starts before the scene. If the scene does not start it stops after 20
        // ticks, otherwise naYueMaan stops it after 40.
        boolean gestart = speel(p, E2H2WaterScenes.YUE_MAAN, "yue_maan", E2H2Water::naYueMaan);
        if (!gestart) {
            E2Audio.stopMoment(p, 20);
            return naZonderScene(p, E2H2Water::naYueMaan);
        }
        return true;
    }

    static void naYueMaan(ServerPlayer p) {
        E2Audio.stopMoment(p, 40);
        Verhaallijn l = lijn();
        if (!l.verder(p, VIS_TERUG)) return;
        // The fish flag is cleared once the fish has been returned.
        l.vlag(p, V_VIS, false);
        stuurToestand(p, GEWOON);
        verteller(p, "quest.guhs.einde2_h2_water.yue_maan.klaar");
        zeg(p, GuhNpcEntity.Kind.KATARA_GUH, "quest.guhs.einde2_h2_water.rol.katara.golf");
    }

    // ── De golf ───────────────────────────────────────────────────────────────────────────────

    static boolean golf(ServerPlayer p) {
        if (!aanZet(p, GOLF)) return false;
        E2Audio.moment(p, "golf");
        boolean gestart = speel(p, E2H2WaterScenes.GOLF, "golf_plek", E2H2Water::naGolf);
        if (gestart) {
            // The fleet flag is set only when the scene starts; the path without a scene leaves it
            // unset.
            lijn().vlag(p, V_VLOOT_WEG, true);
            Schijn.straks(p);
            return true;
        }
        E2Audio.stopMoment(p, 20);
        return naZonderScene(p, E2H2Water::naGolf);
    }

    static void naGolf(ServerPlayer p) {
        E2Audio.stopMoment(p, 40);
        if (!lijn().verder(p, GOLF)) return;
        Oord o = oord(p.level().getServer());
        Vec3 start = o == null ? null : o.midden("sneeuwstorm_start");
        // Without an oord or a storm start, the chapter ends straight away, skipping the
        // snowstorm.
        if (o == null || start == null) { klaar(p); return; }
        verteller(p, "quest.guhs.einde2_h2_water.storm.gegrepen");
        Duwtje.terug(p, o.level().dimension(), start, 90F);
    }

    // ── De sneeuwstorm ────────────────────────────────────────────────────────────────────────

    static void storm(ServerPlayer p, Oord o, Speler s) {
        Vec3 start = o.midden("sneeuwstorm_start"), vind = o.midden("sneeuwstorm_vind");
        // Missing places end the chapter here as well, so the step cannot get stuck.
        if (start == null || vind == null) { klaar(p); return; }
        // A player more than 6 blocks outside the snow plain is sent back to the start, but not
        // during a cutscene.
        if (!o.in(p.position(), "sneeuwvlakte", 6)) {
            if (Cutscenes.bezig(p)) return;
            verteller(p, "quest.guhs.einde2_h2_water.storm.terug");
            Duwtje.terug(p, o.level().dimension(), start, 90F);
            return;
        }
        // The storm scene plays only while unseen; that second ends without the signal and the
        // find check.
        if (!Cutscenes.gezien(p, E2H2WaterScenes.STORM.id())) {
            speel(p, E2H2WaterScenes.STORM, "sneeuwstorm_start", speler ->
                    H2Hints.naScene(speler, 10, q -> StapHint.toon(q, "guhvatar_water")));
            return;
        }
        Schijn.deeltjes(p, ParticleTypes.FLAME, vind.add(0, 2.2, 0), 6, 0.4, 0.01);
        Schijn.deeltjes(p, ParticleTypes.END_ROD, vind.add(0, 3, 0), 4, 0.6, 0.02);
        // Every fourth call, so about every four seconds while the storm is on.
        if (++s.stormGeluid % 4 == 0) {
            Schijn.geluid(p, E2AppaFeature.BRUL.get(), BlockPos.containing(vind), 1.6f, 0.9f);
        }
        // 16.0 is 4 blocks squared.
        if (vind.distanceToSqr(p.position()) <= 16.0) speel(p, E2H2WaterScenes.TEAM, "sneeuwstorm_vind", E2H2Water::klaar);
    }

    // ── Klaar ─────────────────────────────────────────────────────────────────────────────────

    static void klaar(ServerPlayer p) {
        Verhaallijn l = lijn();
        // This flag is set even when the move to STAPPEN fails; the rewards and the flight only
        // follow a successful move.
        l.vlag(p, "geleerd", true);
        // STAPPEN (18) is the finished state; its name in STAPNAMEN is "klaar".
        if (!l.zet(p, STAPPEN)) return;
        stuurToestand(p, GEWOON);
        Toneel.weg(p);
        if (l.eenmalig(p, E_BELONING)) {
            Minigames.give(p, new ItemStack(ModItems.clothingItem(GuhClothes.WATERSTAM_PARKA)));
            Minigames.give(p, new ItemStack(E2H2WaterFeature.BOEMERANG.get()));
            Minigames.give(p, new ItemStack(ModItems.KAAS_KNABBELS.get(), 16));
            // The mask comes through the same one-time key as at the escape, so it is given here
            // only if the escape has not given it yet.
            if (l.eenmalig(p, E_MASKER))
                Minigames.give(p, new ItemStack(ModItems.clothingItem(GuhClothes.BLAUWE_GEEST_MASKER)));
        }
        p.level().playSound(null, p.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.8f, 1f);
        verteller(p, "quest.guhs.einde2_h2_water.klaar.1");
        zeg(p, GuhNpcEntity.Kind.SOKKA_GUH, "quest.guhs.einde2_h2_water.klaar.boemerang");
        verteller(p, "quest.guhs.einde2_h2_water.klaar.2");
        if (!E2Reizen.vlieg(p, "ba_sing_guh", E2Reizen.Vlucht.H2_H3, null)) {
            verteller(p, "quest.guhs.einde2_h2_water.klaar.geen_vlucht");
        }
    }

    // ── Knipoog op het trainingsplein ─────────────────────────────────────────────────────────

    /** Toont de knipoog-scene op het trainingsplein zolang die nog niet gezien is. */
    static void knipoogSjokkel(ServerPlayer p, Oord o) {
        if (!Cutscenes.gezien(p, E2H2WaterScenes.KNIPOOG_SJOKKEL.id())) {
            Knipogen.toon(p, E2H2WaterScenes.KNIPOOG_SJOKKEL, "knipoog_sjokkel_camera", null);
        }
    }

    // ── Toestand ──────────────────────────────────────────────────────────────────────────────

    static int gewensteToestand(ServerPlayer p, Oord o, int stap) {
        // Steps MEDITEER to VIS_TERUG (11 to 15) all show grey.
        if (stap >= MEDITEER && stap <= VIS_TERUG) return GRIJS;
        // The margin of 10 is wider than the 6 at which storm() sends the player back, so the
        // stormy state holds on the whole allowed area.
        if (stap == STORM && o.in(p.position(), "sneeuwvlakte", 10)) return STORMACHTIG;
        return GEWOON;
    }

    static void stuurToestand(ServerPlayer p, int toestand) {
        Speler s = speler(p);
        // Nothing is sent when the client already has this state; a value of -1 makes the next
        // call always send.
        if (s.toestand == toestand) return;
        s.toestand = toestand;
        E2H2WaterPayloads.stuur(p, new E2H2WaterPayloads.Toestand(toestand));
    }

    static void toestandVergeten(ServerPlayer p) {
        // Makes the next stuurToestand send again, whatever the state is.
        speler(p).toestand = -1;
    }

    /**
     * Wist alles van dit hoofdstuk voor deze speler, ook de geziene cutscenes.
     */
    public static void wis(ServerPlayer p) {
        // Also forgets the intro, all scenes of this chapter and the rest point, so the chapter
        // can be played again from the start.
        lijn().wis(p);
        Verteller.vergeet(p, KAART);
        for (Cutscene s : E2H2WaterScenes.alle()) Cutscenes.vergeet(p, s.id());
        Rustpunten.wis(p, RUST);
        stuurToestand(p, GEWOON);
        Toneel.weg(p);
        Geestreis.vergeet(p);
        Geestnevel.vergeet(p.getUUID());
        H2Hints.vergeet(p.getUUID());
        Schijn.straks(p);
    }
}

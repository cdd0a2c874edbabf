/*
 * Runs a four-step story line in the guheinde dimension, stored per player as a step number in
 * LIJN. The Kapitein dialogue at step 0 saves a waiting spot in the player's saved data. Each call
 * to tick then adds waiting time in GEWACHT while the player hovers over an empty column near that
 * spot. Once enough time has built up, the whale cutscene plays and a whale is sent to the player.
 * At step 2, showing a Leegteparel starts the tavern cutscene and trades the pearl for the
 * Walvishoorn. At step 3, feeding callbacks count up until the whale is made the player's own.
 * register() must run first to hook up the NPC roles, the dialogue listener, the feeding callback
 * and the whale spawn gate.
 */
package nl.qualero.guhs.feature.einde2.reizen;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.zwevers.E2ZweversFeature;
import nl.qualero.guhs.feature.einde2.zwevers.LeegtewalvisguhEntity;
import nl.qualero.guhs.feature.einde2.zwevers.Leegtewalvissen;
import nl.qualero.guhs.feature.einde2.zwevers.Walviszicht;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Doel;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.VerhaalSync;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Het Leegtewalvis-verhaal.
 *
 * 0. De Kapitein in de Leegtehaven vertelt over de walvis; je gelooft hem en krijgt een wachtplek.
 * 1. Wachten: boven de Leegte bij de wachtplek loopt de wachttijd op; daarna verschijnt de walvis.
 * 2. Bewijs: met een Leegteparel speelt de kroegscène en krijg je de Walvishoorn.
 * 3. Temmen: de walvis voeren tot hij je vertrouwt.
 * 4. Getemd: de walvis is van jou.
 */
public final class Leegtewalvis {

    /**
     * Only holds static state and helpers, so it is never instantiated.
     */
    private Leegtewalvis() {
    }

    /**
     * Key that both cutscenes are attached to through bij(ID).
     */
    public static final String ID = "leegtewalvis";
    /**
     * Step values run from 0 to this number; 4 is the finished state that gevoerd sets with zet(p,
     * 4).
     */
    public static final int STAPPEN = 4;

    /** Afstand van de kapitein tot de wachtplek. */
    public static final int WACHT_AFSTAND = 220;
    /** Straal rond de wachtplek waarbinnen je wacht. */
    public static final int WACHT_BEREIK = 96;
    /** Opgetelde wachttijd waarna de walvis komt. */
    public static final int WACHT_TICKS = 200;
    /** Aantal keer voeren om hem te temmen. */
    public static final int VOER = 8;

    /** De wachtplek als blokpositie in de opgeslagen spelersdata. */
    public static final String WACHT = "guhs_einde2_reizen_wachtplek";

    /** Het gesprek met de kapitein. */
    static final String PRAAT = "einde2_reizen_kapitein";
    /** De haven-structuur en de NPC-rollen daarin. */
    static final String HAVEN = "leegtehaven";
    /**
     * Role keys are prefixed with the haven structure name, so each role belongs to an NPC in that
     * structure.
     */
    static final String KAPITEIN = "leegtehaven/kapitein";
    static final String KROEGBAAS = "leegtehaven/kroegbaas";

    /**
     * The lambdas call lijn() rather than LIJN because Java rejects a lambda that names a static
     * field by its simple name inside that field's own initializer; by the time they run, LIJN is
     * set. nodig reports progress against a target: at step 2 the pearls held against 1, and at
     * step 3 the "voer" counter against VOER. The horn reward counts as earned while the player
     * holds one or is past step 2, so handing it in later does not clear it.
     */
    public static final Verhaallijn LIJN = Verhaallijn
            .maak("leegtewalvis", "guheinde")
            .stappen(STAPPEN)
            .icoon("guhs:leegteparel")
            .doelregel(true)
            .nodig((p, stap) -> switch (stap) {
                case 2 -> List.of(Verhaallijn.nodig("guhs:leegteparel",
                        GuhQuests.count(p, E2ZweversFeature.LEEGTEPAREL.get()), 1));
                case 3 -> List.of(Verhaallijn.nodig("guhs:knabbelkoorvrucht",
                        "gui.guhs.einde2_reizen.walvis.gevoerd", lijn().teller(p, "voer"), VOER));
                default -> List.of();
            })
            .beloningen(p -> List.of(
                    Verhaallijn.beloning("guhs:einde2_reizen_walvishoorn",
                            GuhQuests.count(p, E2ReizenFeature.WALVISHOORN.get()) > 0
                                    || lijn().stap(p) >= 3),
                    Verhaallijn.beloning("guhs:leegteparel",
                            "gui.guhs.einde2_reizen.walvis.eigen", Walvis.heeft(p))))
            .doel((p, stap) -> switch (stap) {
                // Steps 0 and 2 both point to the haven, because the Kapitein is met there for the
                // story and again for the proof.
                case 0, 2 -> Doel.structuur(GuheindeFeature.GUHEINDE, HAVEN,
                        Component.translatable("gui.guhs.einde2_reizen.doel.kroeg"));
                // Without a saved waiting spot there is no target, so the marker is left out
                // rather than pointing at a missing position.
                case 1 -> wachtplek(p) == null ? null : Doel.plek(GuheindeFeature.GUHEINDE,
                        wachtplek(p), Component.translatable("gui.guhs.einde2_reizen.doel.wachten"));
                default -> null;
            })
            .registreer();

    /** Opgetelde wachttijd per speler. */
    private static final Map<UUID, Integer> GEWACHT = new ConcurrentHashMap<>();

    /** De walvis komt op uit de diepte en zingt. */
    public static final Cutscene WALVIS = walvisScene();
    /** In de kroeg: de parel als bewijs, daarna proosten de gasten. */
    public static final Cutscene KROEG = kroegScene();

    static Verhaallijn lijn() {
        return LIJN;
    }

    /**
     * Option 1 is the "ja" choice in the Kapitein scene and starts the story; option 2 only gets a
     * disbelieving line, and only when the speaker is known.
     */
    static void register() {
        NpcRollen.zet(GuhNpcEntity.Kind.KAPITEINGUH, KAPITEIN, new Kapitein());
        NpcRollen.zet(GuhNpcEntity.Kind.KROEGBAASGUH, KROEGBAAS, new Kroegbaas());
        Praat.luister(PRAAT, (p, spreker, optie) -> {
            if (optie == 1) neemAan(p, spreker);
            else if (optie == 2 && spreker != null)
                GuhQuests.say(p, spreker, "gui.guhs.einde2_reizen.kapitein.ongelovig");
        });
        // Voeren van een walvis telt mee voor het temmen.
        LeegtewalvisguhEntity.GEVOERD.add(Leegtewalvis::gevoerd);
        // Walvissen komen alleen als het verhaal nog niet begonnen is of het wachten voorbij is.
        Leegtewalvissen.MAG_KOMEN = p -> !LIJN.begonnen(p) || LIJN.stap(p) >= 2;
    }

    // === Stap 0 → 1: de Kapitein wijst de wachtplek ===

    static void neemAan(ServerPlayer p, @Nullable Entity kapitein) {
        // Guarded on step 0 so that repeated answers, or an answer after the story has moved on,
        // do not reset the spot.
        if (LIJN.stap(p) != 0) return;
        LIJN.begin(p);
        Walviszicht.zet(p, true);
        // The spot lies WACHT_AFSTAND blocks further out along the horizontal line from the world
        // origin through the Kapitein. Example: a Kapitein at x=300, z=400 gives the direction
        // (0.6, 0.8), which puts the spot at (432, 112, 576).
        Vec3 van = kapitein != null ? kapitein.position() : p.position();
        Vec3 uit = new Vec3(van.x, 0, van.z);
        // Close to the origin the direction cannot be normalised reliably, so the +x axis is used
        // instead.
        uit = uit.lengthSqr() < 1 ? new Vec3(1, 0, 0) : uit.normalize();
        BlockPos plek = BlockPos.containing(
                van.x + uit.x * WACHT_AFSTAND, 112, van.z + uit.z * WACHT_AFSTAND);
        // The spot is saved as a packed long so that it survives across sessions; wachtplek
        // decodes it.
        GuhQuests.saved(p).putLong(WACHT, plek.asLong());
        LIJN.zet(p, 1);
        if (kapitein != null)
            GuhQuests.say(p, kapitein, "gui.guhs.einde2_reizen.kapitein.geloof",
                    plek.getX(), plek.getZ());
        GuhQuests.hint(p, "gui.guhs.verhalen.leegtewalvis.kort.1");
    }

    /**
     * Long.MIN_VALUE marks "no spot saved"; any real packed position is taken as a valid spot.
     */
    @Nullable
    static BlockPos wachtplek(ServerPlayer p) {
        long l = GuhQuests.saved(p).getLongOr(WACHT, Long.MIN_VALUE);
        return l == Long.MIN_VALUE ? null : BlockPos.of(l);
    }

    /** Ligt er in deze kolom alleen de lege diepte eronder? Dan is het de Leegte, niet de wereld. */
    static boolean bovenLeegte(ServerLevel level, Vec3 pos) {
        // Checking the chunk first means an unloaded column counts as "not over the Leegte"
        // instead of being queried.
        int x = Mth.floor(pos.x);
        int z = Mth.floor(pos.z);
        // A motion-blocking height at or below the world floor plus one means nothing in the
        // column stops falling, so the player is above the empty depth.
        return level.hasChunkAt(BlockPos.containing(pos))
                && level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) <= level.getMinY() + 1;
    }

    // === Stap 1: het wachten ===

    static void tick(MinecraftServer server) {
        // Handles one player per loop pass; every condition that ends the wait also drops that
        // player's stored time.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Leaving step 1, leaving guheinde, or being in a cutscene all reset the wait. This
            // also keeps the whale scene from counting time while it plays.
            if (LIJN.stap(p) != 1 || !(p.level() instanceof ServerLevel level)
                    || !GuheindeFeature.isGuheinde(level) || Cutscenes.bezig(p)) {
                GEWACHT.remove(p.getUUID());
                continue;
            }
            BlockPos plek = wachtplek(p);
            // A player in step 1 without a saved spot is skipped without losing time; the Kapitein
            // assigns a new spot when talked to.
            if (plek == null) continue;
            // The distance is measured horizontally from the centre of the spot's block, in a
            // circle with a radius of WACHT_BEREIK blocks, so height does not matter.
            double dx = p.getX() - plek.getX() - 0.5;
            double dz = p.getZ() - plek.getZ() - 0.5;
            boolean daar = dx * dx + dz * dz <= (double) WACHT_BEREIK * WACHT_BEREIK
                    && bovenLeegte(level, p.position());
            if (!daar) {
                // Buiten het gebied: de opgebouwde wachttijd vervalt.
                if (GEWACHT.remove(p.getUUID()) != null)
                    p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_reizen.wacht_weg")
                            .withStyle(ChatFormatting.GRAY));
                continue;
            }
            // Each qualifying call adds 10, so 20 calls in a row inside the area reach
            // WACHT_TICKS.
            int t = GEWACHT.merge(p.getUUID(), 10, Integer::sum);
            if (t < WACHT_TICKS) {
                // Geen getal maar een van vijf fasen die op WACHT_TICKS eindigen.
                p.sendOverlayMessage(Component.translatable(
                                "gui.guhs.einde2_reizen.wachten." + Math.min(4, t * 5 / WACHT_TICKS))
                        .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
                continue;
            }
            // Cleared before the scene starts so that the next wait begins fresh; zie puts a value
            // back if the scene cannot play.
            GEWACHT.remove(p.getUUID());
            zie(p);
        }
    }

    /**
     * Appa's flight is stopped first so that the scene starts from a standstill; the anchor is the
     * player's own block.
     */
    static void zie(ServerPlayer p) {
        if (Appa.vliegt(p)) Appa.stop(p);
        BlockPos anker = p.blockPosition();
        // The step advances only in the callback that runs after the scene, so a scene that is cut
        // short does not skip the whale.
        boolean speelt = Cutscenes.speel(p, WALVIS, anker, Rotation.NONE, speler -> {
            stuurWalvis(speler);
            LIJN.verder(speler, 1);
            GuhQuests.hint(speler, "gui.guhs.verhalen.leegtewalvis.kort.2");
        });
        // If the scene does not start, the wait is set to 160 rather than 0, so four more
        // qualifying calls retry it.
        if (!speelt) GEWACHT.put(p.getUUID(), WACHT_TICKS - 40);
    }

    @Nullable
    static LeegtewalvisguhEntity stuurWalvis(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel level)) return null;
        // Places the whale 13 blocks below the player, clamped to 86..104. A player at y=112 gets
        // y=99, and one at y=130 gets 104.
        double y = Mth.clamp(p.getY() - 12 - 1, 86, 104);
        Vec3 voor = LeegtewalvisguhEntity.vooruit(p.getYRot());
        // Eerst de ene kant, dan de andere: de eerste plek waar een walvis kan komen wint.
        for (int kant : new int[]{1, -1}) {
            // (-z, x) is the forward vector turned a quarter turn in the horizontal plane; kant
            // picks the side, and each spot is 22 blocks to that side and 40 blocks behind the
            // player.
            Vec3 opzij = new Vec3(-voor.z, 0, voor.x).scale(kant * 22);
            Vec3 plek = new Vec3(p.getX(), y, p.getZ()).add(opzij).subtract(voor.scale(40));
            LeegtewalvisguhEntity w = Leegtewalvissen.op(level, plek, p.getYRot());
            if (w != null) {
                w.zing();
                return w;
            }
        }
        // Returns null when neither side allows a whale; the caller in zie ignores the result, so
        // the step still advances.
        return null;
    }

    // === Stap 2: het bewijs in de kroeg ===

    /**
     * Met een Leegteparel als bewijs speelt de kroegscène; daarna ruil je de parel voor de
     * Walvishoorn.
     */
    static void bewijs(ServerPlayer p, GuhNpcEntity kapitein) {
        // Without a pearl the Kapitein only asks for proof, and nothing changes.
        if (LIJN.stap(p) != 2) return;
        if (GuhQuests.count(p, E2ZweversFeature.LEEGTEPAREL.get()) <= 0) {
            GuhQuests.say(p, kapitein, "gui.guhs.einde2_reizen.kapitein.bewijs");
            return;
        }
        BlockPos anker = lessenaar(p.level(), kapitein);
        // The callback runs after the scene, so it checks the step and the pearl again. A player
        // who dropped the pearl or advanced during the scene gets no horn, and no horn can be
        // given twice.
        Cutscenes.speel(p, KROEG, anker, Rotation.NONE, speler -> {
            if (LIJN.stap(speler) != 2 || GuhQuests.count(speler,
                    E2ZweversFeature.LEEGTEPAREL.get()) <= 0) return;
            GuhQuests.take(speler, E2ZweversFeature.LEEGTEPAREL.get(), 1);
            LIJN.verder(speler, 2);
            Minigames.give(speler, new ItemStack(E2ReizenFeature.WALVISHOORN.get()));
            speler.sendSystemMessage(Component.translatable(
                    "gui.guhs.einde2_reizen.kapitein.hoorn").withStyle(ChatFormatting.GOLD));
            GuhQuests.hint(speler, "gui.guhs.verhalen.leegtewalvis.kort.3");
        });
    }

    /** De bewijsplek in de haven, of een plek naast de kapitein als die ontbreekt. */
    static BlockPos lessenaar(ServerLevel level, Entity kapitein) {
        // Searches for a haven structure within 32 blocks of the Kapitein and maps its named
        // "walvis_bewijs" spot to world coordinates.
        StructureStart start = Plekken.bij(level, HAVEN, kapitein.blockPosition(), 32);
        Plekken.Plek plek = Plekken.plek(HAVEN, "walvis_bewijs");
        if (start != null && plek != null) {
            BlockPos b = Plekken.wereld(start, plek);
            if (b != null) return b;
        }
        // Fallback when the structure, the named spot or its mapping is missing, so the scene
        // always has an anchor.
        return kapitein.blockPosition().offset(-3, 0, -2);
    }

    // === Stap 3: temmen door voeren ===

    static void gevoerd(LeegtewalvisguhEntity w, ServerPlayer p) {
        // Feeding only counts at step 3; any other feeding of a whale is ignored here.
        if (LIJN.stap(p) != 3) return;
        // A whale with no owner, or one owned by this player, counts; only a whale owned by
        // someone else is refused.
        if (w.eigenaar() != null && !w.eigenaar().equals(p.getUUID())) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_reizen.walvis.van_ander")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        // The counter is stored before the threshold check. Example: the 8th feed gives n=8, which
        // is not below VOER, so taming is tried.
        int n = LIJN.teller(p, "voer") + 1;
        LIJN.teller(p, "voer", n);
        if (n < VOER) {
            p.sendSystemMessage(Component.translatable(
                            "gui.guhs.einde2_reizen.walvis.vertrouwen", n, VOER)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            // Syncs so that the progress shown by nodig (n of VOER) updates without waiting for
            // another change.
            VerhaalSync.sync(p);
            return;
        }
        // If maakEigen fails, the step stays at 3 and the counter keeps its value, so the next
        // feed tries again.
        if (Walvis.maakEigen(p, w)) {
            LIJN.zet(p, 4);
            ServerLevel level = (ServerLevel) w.level();
            level.sendParticles(p, ParticleTypes.HEART, true, false,
                    w.getX(), w.rugY() + 2, w.getZ(), 30, 6.0, 2.0, 6.0, 0.0);
            level.playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                    SoundSource.PLAYERS, 1f, 0.8f);
            p.sendSystemMessage(Component.translatable("gui.guhs.einde2_reizen.walvis.getemd")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            p.sendSystemMessage(Component.translatable("gui.guhs.einde2_reizen.walvis.uitleg")
                    .withStyle(ChatFormatting.AQUA));
        }
    }

    // === Rollen ===

    /** De Kapitein in de Leegtehaven. */
    static final class Kapitein implements NpcRole {

        /**
         * Chooses the line from the player's step; at step 0 the chosen option comes back through
         * the Praat listener set in register.
         */
        @Override
        public void talk(GuhNpcEntity npc, ServerPlayer p) {
            npc.getLookControl().setLookAt(p);
            switch (LIJN.stap(p)) {
                case 0 -> Praat.scene(p, PRAAT, List.of(
                        new Praat.Regel(npc, "", "gui.guhs.einde2_reizen.kapitein.verhaal.1"),
                        new Praat.Regel(npc, "", "gui.guhs.einde2_reizen.kapitein.verhaal.2"),
                        new Praat.Regel(npc, "", "gui.guhs.einde2_reizen.kapitein.verhaal.3"),
                        new Praat.Regel(npc, "", "gui.guhs.einde2_reizen.kapitein.verhaal.4"),
                        new Praat.Regel(npc, "", "gui.guhs.einde2_reizen.kapitein.verhaal.5")),
                        new Praat.Optie(1, "gui.guhs.einde2_reizen.kapitein.ja"),
                        new Praat.Optie(2, "gui.guhs.einde2_reizen.kapitein.nee"));
                // Repeats the saved coordinates. If the saved spot is gone, it works out a new one
                // instead of leaving the player without a target.
                case 1 -> {
                    BlockPos plek = wachtplek(p);
                    if (plek == null) {
                        // plek verdwenen: opnieuw wijzen.
                        neemAanOpnieuw(p, npc);
                        return;
                    }
                    GuhQuests.say(p, npc, "gui.guhs.einde2_reizen.kapitein.wacht",
                            plek.getX(), plek.getZ());
                }
                case 2 -> bewijs(p, npc);
                case 3 -> GuhQuests.say(p, npc, "gui.guhs.einde2_reizen.kapitein.temmen",
                        LIJN.teller(p, "voer"), VOER);
                // From step 4 on, one of three closing lines is picked at random.
                default -> GuhQuests.say(p, npc, "gui.guhs.einde2_reizen.kapitein.klaar."
                        + (1 + npc.getRandom().nextInt(3)));
            }
        }

        /** De wachtplek is zoek: bepaalt hem opnieuw, met dezelfde logica. */
        private static void neemAanOpnieuw(ServerPlayer p, GuhNpcEntity npc) {
            Vec3 van = npc.position();
            Vec3 uit = new Vec3(van.x, 0, van.z);
            uit = uit.lengthSqr() < 1 ? new Vec3(1, 0, 0) : uit.normalize();
            BlockPos plek = BlockPos.containing(
                    van.x + uit.x * WACHT_AFSTAND, 112, van.z + uit.z * WACHT_AFSTAND);
            GuhQuests.saved(p).putLong(WACHT, plek.asLong());
            GuhQuests.say(p, npc, "gui.guhs.einde2_reizen.kapitein.wacht",
                    plek.getX(), plek.getZ());
        }
    }

    /** De kroegbaas: spot eerst, twijfelt bij het bewijs, heeft daarna spijt. */
    static final class Kroegbaas implements NpcRole {

        /**
         * Steps 0–1 mock, step 2 doubts, and later steps regret, each with one of two random
         * variants.
         */
        @Override
        public void talk(GuhNpcEntity npc, ServerPlayer p) {
            npc.getLookControl().setLookAt(p);
            int stap = LIJN.stap(p);
            String wat = stap < 2 ? "spot" : stap == 2 ? "twijfel" : "spijt";
            GuhQuests.say(p, npc, "gui.guhs.einde2_reizen.kroegbaas." + wat
                    + "." + (1 + npc.getRandom().nextInt(2)));
        }
    }

    /**
     * The whale starts deep below and ahead, rises towards the viewer, sings at 250, then swims
     * off the other way from 310 while the song's volume rises and falls. Camera cuts and particle
     * bursts follow the same times.
     */
    private static Cutscene walvisScene() {
        var zang = E2ZweversFeature.WALVIS_ZANG;
        return Cutscene.maak("einde2_reizen_walvis").duur(680).bij(ID)
                .acteur("walvis", E2ZweversFeature.LEEGTEWALVISGUH, new Vec3(0.5, -80, 36), 180)
                .camera(0, new Vec3(9, 2.5, -9), new Vec3(0.5, 1.0, 0.5))
                .camera(100, new Vec3(7, 1.5, -6), new Vec3(0.5, 0.0, 0.5))
                .geluid(10, zang, 2.0f, 0.5f).zeg(20, "", "stil", 60)
                // Het lied zwelt aan.
                .geluid(60, zang, 3.0f, 0.6f).zeg(70, "", "lied", 60)
                .geluid(95, zang, 4.0f, 0.75f)
                .deeltjes(95, ParticleTypes.NOTE, new Vec3(0.5, -12, 6), 14, 6.0)
                .cameraKnip(120, new Vec3(14, -30, -8), new Vec3(0.5, -6, 10))
                .loop("walvis", 110, 300, new Vec3(0.5, -17, 8))
                .geluid(150, zang, 6.0f, 0.67f).schud(150, 0.6f, 70)
                .deeltjes(170, ParticleTypes.NOTE, new Vec3(0.5, -6, 0), 20, 8.0)
                // De grote zang.
                .zeg(180, "", "omhoog", 60)
                .camera(230, new Vec3(26, 3, 2), new Vec3(0.5, -6, 4))
                .animatie("walvis", 250, "zing").geluid(250, zang, 8.0f, 0.5f)
                .deeltjes(260, ParticleTypes.NOTE, new Vec3(0.5, -4, -10), 24, 5.0)
                .zeg(270, "", "oogjes", 70)
                .loop("walvis", 310, 640, new Vec3(0.5, -17, -70))
                .cameraKnip(330, new Vec3(-12, 4, -6), new Vec3(0.5, -6, -6))
                .geluid(380, zang, 7.0f, 0.75f).zeg(400, "", "gelijk", 70)
                .camera(500, new Vec3(0.5, 22, 24), new Vec3(0.5, -10, -28))
                .geluid(520, zang, 6.0f, 0.6f).zeg(580, "", "gelooft", 70)
                .camera(680, new Vec3(0.5, 30, 34), new Vec3(0.5, -14, -50))
                .cameraOntwijkt().registreer();
    }

    /**
     * The player shows the pearl at 75–95 while the bystanders turn to look at 120. The kroegbaas
     * walks over from 150 to 215 and apologises at 270, everyone toasts at 310, and the Kapitein
     * turns to the player at 350.
     */
    private static Cutscene kroegScene() {
        return Cutscene.maak("einde2_reizen_walvis_kroeg").duur(400).bij(ID).verbergEcht(16)
                .speler(new Vec3(0.5, 0, 2.2), 180)
                .npc("kapitein", GuhNpcEntity.Kind.KAPITEINGUH, new Vec3(2.6, 0, 1.6), 100)
                .npc("kroegbaas", GuhNpcEntity.Kind.KROEGBAASGUH, new Vec3(-3.5, 0, 9.5), 180)
                .npc("veerguh", GuhNpcEntity.Kind.VEERGUH, new Vec3(-5.5, 0, 5), -60)
                .npc("bouwer", GuhNpcEntity.Kind.SCHEEPSBOUWERGUH, new Vec3(-6.5, 0, 7.5), -80)
                .npc("racer", GuhNpcEntity.Kind.RINGENRACEGUH, new Vec3(-4, 0, 7), -120)
                .camera(0, new Vec3(-7, 3, 11), new Vec3(0.5, 1.0, 2.0))
                .camera(100, new Vec3(-5.5, 2.6, 8), new Vec3(0.5, 1.0, 1.5))
                // De baas spot, de veerman lacht.
                .zeg(10, "kroegbaas", "spot", 60)
                .animatie("veerguh", 40, "zwaai").zeg(40, "veerguh", "lach", 60)
                // Jij bukt en laat de parel zien.
                .animatie("speler", 75, "buk").animatie("speler", 95, "sta")
                .geluid(80, () -> SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 0.7f)
                .deeltjes(80, ParticleTypes.END_ROD, new Vec3(0.5, 1.2, 0.5), 16, 0.3)
                .deeltjes(90, ParticleTypes.WITCH, new Vec3(0.5, 1.4, 0.5), 10, 0.3)
                .zeg(90, "", "parel", 70)
                .cameraKnip(120, new Vec3(1.9, 1.6, 3.0), new Vec3(0.5, 1.0, 0.5))
                .kijk("bouwer", 120, new Vec3(0.5, 1.0, 0.5))
                .kijk("racer", 120, new Vec3(0.5, 1.0, 0.5))
                .kijk("veerguh", 120, new Vec3(0.5, 1.0, 0.5))
                .zeg(130, "bouwer", "fluister", 60)
                .loop("kroegbaas", 150, 215, new Vec3(-1.5, 0, 3.5))
                // De baas komt erbij, de kapitein spreekt, de baas biedt excuses.
                .zeg(160, "kroegbaas", "stil", 50)
                .cameraKnip(220, new Vec3(-1.6, 1.8, 4.2), new Vec3(2.6, 1.4, 1.6))
                .kijk("kroegbaas", 220, new Vec3(2.6, 1.2, 1.6))
                .zeg(230, "kapitein", "zestig", 80)
                .zeg(270, "kroegbaas", "sorry", 70)
                // Een proost; daarna kijkt de kapitein naar jou.
                .camera(300, new Vec3(-7, 3, 11), new Vec3(0, 1.0, 3.0))
                .animatie("veerguh", 310, "zwaai").animatie("bouwer", 310, "zwaai")
                .animatie("racer", 310, "zwaai").animatie("kroegbaas", 312, "zwaai")
                .geluid(310, E2ReizenFeature.PROOST, 1.5f, 1.0f)
                .zeg(320, "veerguh", "proost", 50)
                .kijk("kapitein", 350, new Vec3(0.5, 1.6, 2.2))
                .zeg(355, "kapitein", "jij", 60)
                .registreer();
    }

    /** Vergeet alle opgebouwde wachttijd. */
    static void leeg() {
        // Drops every player's waiting time at once; tick rebuilds it from zero for anyone still
        // waiting.
        GEWACHT.clear();
    }
}

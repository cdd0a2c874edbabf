package nl.qualero.guhs.feature.einde2.verhaal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.verhaal.Verhaallijnen;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.world.TikWacht;

import org.slf4j.LoggerFactory;

/**
 * Voor einde 2: per verhaallijn en stap een hint waar je heen moet.
 *
 * <p>Belangrijkste regels:
 * <ul>
 *   <li>Een hint is een zin in je chat en een richting in je actiebalk, eventueel met een kort kijkje op de plek
 *       en een baken van end-staven.</li>
 *   <li>Een hint met {@code bijStart} verschijnt vanzelf als een lijn die stap bereikt (luistert op
 *       {@link nl.qualero.guhs.feature.verhaal.Verhaallijn#opStap}), na een korte vertraging.</li>
 *   <li>Speelt er al een cutscene, dan blijft de hint openstaan en komt hij zodra die weg is.</li>
 * </ul>
 */
public final class StapHint {

    /** Voorvoegsel van de vertaalsleutels van de hints. */
    public static final String P = "gui.guhs.einde2_verhaal.hint.";
    /** Duur van het kijkje, in ticks. */
    public static final int KIJK_DUUR = 64;
    /** Tot deze afstand van het doel wordt het kijkje gespeeld. */
    public static final double KIJK_BEREIK = 96.0;
    /** Tot deze afstand van het doel is een baken te zien. */
    public static final double BAKEN_BEREIK = 160.0;
    /** Standaardvertraging van een hint bij de start van een stap, in ticks. */
    public static final int START_VERTRAGING = 30;

    // ---------------------------------------------------------------------------------
    // Waar iets is
    // ---------------------------------------------------------------------------------

    public record Doel(ResourceKey<Level> dim, BiFunction<ServerPlayer, ServerLevel, BlockPos> waar) {
        /**
         * Waar dit doel op DIT moment ligt. Kan {@code null} zijn: de dimensie is er niet, of de plek is
         * (nog) niet bekend.
         */
        @Nullable
        public BlockPos blok(ServerPlayer p) {
            // Without a server or a loaded dimension there is no target.
            MinecraftServer server = p.level().getServer();
            ServerLevel level = server == null ? null : server.getLevel(dim);
            return level == null ? null : waar.apply(p, level);
        }
    }

    /** Een plek in een structuur in guheinde; {@code null} zolang die structuur niet bekend is. */
    public static Doel marker(String structuur, String plek) {
        // Resolves to null until the structure is known, so the hint falls back to E2Hervat.
        return new Doel(GuheindeFeature.GUHEINDE, (p, level) -> Plekken.bekend(level, structuur)
                ? Plekken.wereld(level, structuur, plek) : null);
    }

    public static Doel plek(ResourceKey<Level> dim, BiFunction<ServerPlayer, ServerLevel, BlockPos> waar) {
        return new Doel(dim, waar);
    }

    // ---------------------------------------------------------------------------------
    // De hints
    // ---------------------------------------------------------------------------------

    public static final class Hint {
        private final Doel doel;
        @Nullable
        private String tekst;
        @Nullable
        private Cutscene kijk;
        private boolean bijStart, baken, metKijk = true;
        /**
         * Only used when bijStart is set.
         */
        private int vertraging = 30;
        @Nullable
        private Doel terug;

        private Hint(Doel doel) {
            this.doel = doel;
        }

        /** Een andere zin, met als argument het woord voor de richting. Zonder: de standaardzin. */
        public Hint tekst(String key) {
            this.tekst = key;
            return this;
        }

        public Hint kijk(Cutscene scene) {
            this.kijk = scene;
            return this;
        }

        /** Geen kijkje; alleen de zin. */
        public Hint zonderKijk() {
            this.metKijk = false;
            return this;
        }

        /**
         * De hint komt vanzelf zodra de lijn die stap bereikt, ook als je er nog niet om hebt gevraagd.
         */
        public Hint bijStart() {
            return bijStart(30);
        }

        public Hint bijStart(int ticks) {
            this.bijStart = true;
            // At least 1 tick, so the hint never fires in the same tick as the step change.
            this.vertraging = Math.max(1, ticks);
            return this;
        }

        /** Een baken in de wereld (end-staven) boven het doel, zichtbaar in de dimensie van het doel, van ver. */
        public Hint baken() {
            this.baken = true;
            return this;
        }

        /** Een apart doel om naar terug te wijzen; zonder is dat het gewone doel. */
        public Hint terug(Doel waar) {
            this.terug = waar;
            return this;
        }

        public Hint terug(String structuur, String plek) {
            return terug(StapHint.marker(structuur, plek));
        }

        /** Zet deze hint op de gegeven stappen van {@code lijn}. */
        public Hint zet(String lijn, int... stappen) {
            Map<Integer, Hint> m = HINTS.computeIfAbsent(lijn, k -> new ConcurrentHashMap<>());
            for (int s : stappen) {
                // The same Hint instance is shared by all given steps, and a later zet on the same
                // step replaces it.
                m.put(s, this);
            }
            luister(lijn);
            return this;
        }

        public Doel doel() {
            return doel;
        }

        @Nullable
        public String tekst() {
            return tekst;
        }

        @Nullable
        public Cutscene kijk() {
            // zonderKijk wins over a set scene; without either, the standard KIJK is used.
            return !metKijk ? null : kijk != null ? kijk : KIJK;
        }

        public boolean bijStartAan() {
            return bijStart;
        }

        public int vertraging() {
            return vertraging;
        }

        public boolean bakenAan() {
            return baken;
        }

        public Doel terugDoel() {
            return terug != null ? terug : doel;
        }

    }

    private static final Map<String, Map<Integer, Hint>> HINTS = new ConcurrentHashMap<>();
    private static final Set<String> LUISTERT = ConcurrentHashMap.newKeySet();

    /** Id van het standaard-kijkje. */
    public static final String KIJK_ID = "einde2_verhaal_kijk";

    public static Hint naar(String structuur, String plek) {
        return new Hint(marker(structuur, plek));
    }

    public static Hint naar(Doel doel) {
        return new Hint(doel);
    }

    @Nullable
    public static Hint hint(String lijn, int stap) {
        Map<Integer, Hint> m = HINTS.get(lijn);
        return m == null ? null : m.get(stap);
    }

    public static Set<String> lijnen() {
        // A snapshot, so later zet calls do not change it.
        return Set.copyOf(HINTS.keySet());
    }

    /** De hint voor de stap waar de speler nu staat, of {@code null}. */
    @Nullable
    public static Hint nu(ServerPlayer p, String lijn) {
        Verhaallijn l = Verhaallijnen.van(lijn);
        // A finished line has no current hint.
        return l == null || l.klaar(p) ? null : hint(lijn, l.stap(p));
    }

    // ---------------------------------------------------------------------------------
    // Het kijkje
    // ---------------------------------------------------------------------------------

    /** Het standaard-kijkje, zonder tekst. */
    public static final Cutscene KIJK = kijkScene(KIJK_ID, false);

    /**
     * Het kijkje: de camera zakt van hoog en ver naar dichtbij het doel en kijkt daarbij naar beneden op de plek.
     */
    public static Cutscene kijkScene(String id, boolean metTekst) {
        // The duration equals KIJK_DUUR. The camera offsets are relative to the target: from 14 up
        // and 26 out at tick 0, to 6 up and 10 out at tick 40, ending at 5.5 up and 9 out at tick
        // 64.
        Cutscene.Builder b = Cutscene.maak(id).duur(64).cameraOntwijkt()
                .camera(0, new Vec3(0.5, 14, 26.5), new Vec3(0.5, 1.5, 0.5))
                .camera(40, new Vec3(0.5, 6, 10.5), new Vec3(0.5, 1.2, 0.5))
                .camera(64, new Vec3(0.5, 5.5, 9), new Vec3(0.5, 1.2, 0.5));
        if (metTekst) {
            // The text runs from tick 8 for 56 ticks, so it ends exactly with the scene at 64.
            b.lied(8, "tekst", 56);
        }
        return b.registreer();
    }

    /** In welke richting de speler staat ten opzichte van DOEL, als Rotation. */
    public static Rotation draaiVoor(Vec3 speler, BlockPos doel) {
        // The offsets are measured from the block centre, and the larger axis wins; a tie goes to
        // z. A player 10 blocks on the +z side gives NONE, on the -z side CLOCKWISE_180, on the -x
        // side CLOCKWISE_90, on the +x side COUNTERCLOCKWISE_90. NONE matches the +z side used by
        // the kijkScene camera offsets.
        double dx = speler.x - (doel.getX() + 0.5), dz = speler.z - (doel.getZ() + 0.5);
        if (Math.abs(dz) >= Math.abs(dx)) {
            return dz >= 0 ? Rotation.NONE : Rotation.CLOCKWISE_180;
        }
        return dx < 0 ? Rotation.CLOCKWISE_90 : Rotation.COUNTERCLOCKWISE_90;
    }

    /**
     * Speelt het kijkje als de speler leeft, dichtbij is en niet al in een cutscene zit, en markeert de scene als
     * gezien. {@code daarna} wordt aan de cutscene meegegeven.
     */
    public static boolean speelKijk(ServerPlayer p, Cutscene scene, BlockPos doel, @Nullable Consumer<ServerPlayer> daarna) {
        // On false the caller sends the sentence itself, without the kijkje.
        if (Cutscenes.bezig(p) || !p.isAlive() || p.position().distanceTo(Vec3.atCenterOf(doel)) > KIJK_BEREIK) {
            return false;
        }
        // Only the Gezien flag is changed on a copy of the stored compound, so the other keys
        // under this scene id are kept.
        CompoundTag t = GuhQuests.saved(p)
                .getCompoundOrEmpty("guhs_scene_" + scene.id()).copy();
        t.putBoolean("Gezien", true);
        GuhQuests.saved(p).put("guhs_scene_" + scene.id(), t);
        return Cutscenes.speel(p, scene, doel, draaiVoor(p.position(), doel), daarna);
    }

    // ---------------------------------------------------------------------------------
    // Tonen
    // ---------------------------------------------------------------------------------

    /** Met het kijkje. */
    public static boolean toon(ServerPlayer p, String lijn) {
        return toon(p, lijn, true);
    }

    /**
     * Toon de hint voor de stap waar {@code p} nu op staat van {@code lijn}.
     *
     * @return {@code true} als er een hint getoond of in de wacht gezet is; {@code false} als er niets te noemen was.
     */
    public static boolean toon(ServerPlayer p, String lijn, boolean kijken) {
        Verhaallijn l = Verhaallijnen.van(lijn);
        if (l == null || l.klaar(p)) {
            return false;
        }
        if (Cutscenes.bezig(p)) {
            // While a cutscene runs, the hint is queued, eligible at once but kept for at most
            // GEDULD_SCENE (6000 ticks). The tick loop shows it as soon as the cutscene has ended.
            wachtOp(p, new Wacht(lijn, l.stap(p), tijd, tijd + GEDULD_SCENE, kijken));
            return true;
        }
        // Showing the hint now removes any queued hint for this line, so it does not appear a
        // second time.
        haalWeg(p.getUUID(), lijn);
        // Recording the time here lets RUST hold back the next queued hint for 20 ticks.
        LAATST.put(p.getUUID(), tijd);

        Hint h = hint(lijn, l.stap(p));
        BlockPos doel = h == null ? null : h.doel().blok(p);
        // The kijkje is only attempted when the player is in the target's dimension.
        boolean hier = h != null && doel != null && p.level().dimension() == h.doel().dim();

        if (h != null && doel != null) {
            Cutscene scene = h.kijk();
            // De zin wijst vanaf waar de speler op dat moment staat: na het kijkje kan dat ergens anders zijn.
            Consumer<ServerPlayer> tekst = s -> regel(s, l, h, s.level().dimension() == h.doel().dim()
                    ? Richting.van(s.getEyePosition(), Vec3.atCenterOf(doel)) : null);
            // When the kijkje plays, the sentence is passed as its follow-up and arrives
            // afterwards. When it does not play (too far, other dimension, already in a cutscene,
            // no scene), the sentence is sent straight away.
            if (kijken && hier && scene != null && speelKijk(p, scene, doel, tekst)) {
                return true;
            }
            tekst.accept(p);
            return true;
        }

        // Geen hint of geen doel voor deze stap: wijs naar de plek die E2Hervat noemt.
        E2Hervat.Plek w = E2Hervat.waar(p, l);
        if (w == null || w.pos() == null) {
            return false;
        }
        boolean zelfde = p.level().dimension() == w.dim();
        regel(p, l, null, zelfde ? Richting.van(p.position(), w.pos()) : null);
        return true;
    }

    /** Je krijgt de hint als zin in je chat, en de richting in je actiebalk. */
    static void regel(ServerPlayer p, Verhaallijn l, @Nullable Hint h, @Nullable MutableComponent richting) {
        // Weten we geen richting? Dan zeggen we "elders" in plaats van een lege plek in de zin.
        Component waar = richting != null ? richting
                : Component.translatable("gui.guhs.einde2_verhaal.hint.elders");
        // A custom sentence gets one argument, the direction. The default sentence gets two: the
        // description of the current step and the direction.
        MutableComponent zin = h != null && h.tekst() != null
                ? Component.translatable(h.tekst(), waar)
                : Component.translatable("gui.guhs.einde2_verhaal.hint.standaard",
                Component.translatable("gui.guhs.verhalen." + l.id() + ".nu." + l.sleutel(p)),
                waar);
        p.sendSystemMessage(Component.literal("➜ ").withStyle(ChatFormatting.GOLD)
                .append(zin.withStyle(ChatFormatting.YELLOW)));
        // The action bar only gets a message when a direction is known; "elders" goes to chat
        // only.
        if (richting != null) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_verhaal.hint.balk", richting.copy())
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    // ---------------------------------------------------------------------------------
    // Wanneer we tonen (in de server-tick)
    // ---------------------------------------------------------------------------------

    private record Wacht(String lijn, int stap, long vanaf, long tot, boolean kijken) {}

    /**
     * Voer {@code wat} over {@code ticks} ticks (minstens 1) uit voor deze speler, zolang die online is.
     */
    public static void later(ServerPlayer p, int ticks, Consumer<ServerPlayer> wat) {
        LATER.computeIfAbsent(p.getUUID(), u -> new CopyOnWriteArrayList<>()).add(new Later(tijd + Math.max(1, ticks), wat));
    }

    /** Een uitgestelde taak, met de tick waarop die moet lopen. */
    private record Later(long op, Consumer<ServerPlayer> wat) {}

    /** Hoe lang een hint bij de start van een stap na zijn vertraging blijft wachten, in ticks. */
    public static final int GEDULD = 20 * 90;

    /** Hoe lang een hint op een lopende cutscene blijft wachten, in ticks. */
    public static final int GEDULD_SCENE = 20 * 60 * 5;
    /**
     * Na een hint zwijgt hij even: minimale tijd tot de volgende wachtende hint, in ticks.
     */
    public static final int RUST = 20;

    /** Per speler: de hints die op hun beurt wachten. */
    private static final Map<UUID, List<Wacht>> WACHT = new ConcurrentHashMap<>();

    /** Per speler: de tick waarop de laatste hint getoond is. */
    private static final Map<UUID, Long> LAATST = new ConcurrentHashMap<>();
    /** Per speler: de uitgestelde taken. */
    private static final Map<UUID, List<Later>> LATER = new ConcurrentHashMap<>();
    /** Teller van de server-ticks. */
    private static volatile long tijd;

    /**
     * Luister (één keer per lijn) naar stapwissels: zet een {@code bijStart}-hint in de wacht, of haal een oude weg.
     */
    private static void luister(String lijn) {
        Verhaallijn l = Verhaallijnen.van(lijn);
        // add() returns false when this line already has a listener, so each line registers opStap
        // at most once. If the line is not known yet, it is not recorded, and the call at server
        // start tries again.
        if (l == null || !LUISTERT.add(lijn)) {
            return;
        }
        l.opStap((p, oud, nieuw) -> {
            Hint h = hint(lijn, nieuw);
            // A step without a bijStart hint, or a step past the last one, clears whatever is
            // still queued for this line.
            if (h == null || !h.bijStartAan() || nieuw >= l.stappen()) {
                haalWeg(p.getUUID(), lijn);
                return;
            }
            // Niet meteen, maar na de vertraging van de hint; daarna wacht hij hooguit GEDULD ticks.
            wachtOp(p, new Wacht(lijn, nieuw, tijd + h.vertraging(),
                    tijd + h.vertraging() + GEDULD, true));
        });
    }

    static void register() {
        // Bij serverstart luisteren op alle lijnen die hints hebben.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> HINTS.keySet().forEach(StapHint::luister));
        TikWacht.post("StapHint.opTick", StapHint::opTick);
    }

    private static void opTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Every time stored in the maps below is counted on this tick counter.
        tijd++;
        // Eerst de uitgestelde taken.
        for (Map.Entry<UUID, List<Later>> e : LATER.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            List<Later> lijst = e.getValue();
            if (p == null) {
                // Two-argument remove only drops the entry while the key still maps to this same
                // list.
                LATER.remove(e.getKey(), lijst);
                continue;
            }
            // CopyOnWriteArrayList iterates over a snapshot, so removing a job here is allowed. A
            // job that adds another job for this player through later() is not seen in this pass.
            // Each job is removed before it runs, so one that throws is never retried.
            for (Later j : lijst) {
                if (j.op() <= tijd) {
                    lijst.remove(j);
                    try {
                        j.wat().accept(p);
                    } catch (RuntimeException ex) {
                        LoggerFactory.getLogger("guhs")
                                .warn("einde2 StapHint: a delayed job failed", ex);
                    }
                }
            }
            if (lijst.isEmpty()) {
                LATER.remove(e.getKey(), lijst);
            }
        }

        for (Map.Entry<UUID, List<Wacht>> e : WACHT.entrySet()) {
            List<Wacht> lijst = e.getValue();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p == null) {
                WACHT.remove(e.getKey(), lijst);
                continue;
            }
            // Verlopen? De stap is veranderd, de lijn is klaar of het geduld is op. Weg ermee.
            for (Wacht w : lijst) {
                Verhaallijn l = Verhaallijnen.van(w.lijn());
                // A queued hint is dropped once the player has left its step, the line is
                // finished, or tot has passed. A hint queued during a cutscene therefore never
                // shows for a step the player has already passed.
                if (l == null || l.klaar(p) || l.stap(p) != w.stap() || tijd > w.tot()) {
                    lijst.remove(w);
                }
            }
            if (lijst.isEmpty()) {
                WACHT.remove(e.getKey(), lijst);
                continue;
            }
            Long laatst = LAATST.get(e.getKey());
            // A queued hint only shows outside a cutscene, at least RUST ticks after the previous
            // one, and not while riding a vehicle that moves faster than 0.1 blocks per tick
            // (lengthSqr above 0.01).
            if (!Cutscenes.bezig(p) && (laatst == null || tijd - laatst >= RUST)
                    && !(p.isPassenger() && p.getVehicle() != null && p.getVehicle().getDeltaMovement().lengthSqr() > 0.01)) {
                // We tonen de EERSTE hint die aan de beurt is; de volgende wacht zijn beurt.
                for (Wacht w : lijst) {
                    // Only the first eligible hint in queue order is shown, so at most one per
                    // player per tick. toon() then updates LAATST, which holds back the next hint
                    // for RUST ticks.
                    if (tijd >= w.vanaf()) {
                        lijst.remove(w);
                        toon(p, w.lijn(), w.kijken());
                        break;
                    }
                }
            }
        }
        // De bakens, elke 10 ticks.
        if (tijd % 10 == 0) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                bakens(p);
            }
        }
    }

    /**
     * Toont de speler de bakens van zijn huidige stappen, als hij in de dimensie van het doel is, niet te ver weg
     * en er niet al bovenop staat.
     */
    private static void bakens(ServerPlayer p) {
        if (Cutscenes.bezig(p)) {
            return;
        }
        for (Map.Entry<String, Map<Integer, Hint>> e : HINTS.entrySet()) {
            Verhaallijn l = Verhaallijnen.van(e.getKey());
            if (l == null || l.klaar(p)) {
                continue;
            }
            Hint h = e.getValue().get(l.stap(p));
            if (h == null || !h.bakenAan() || p.level().dimension() != h.doel().dim()) {
                continue;
            }
            // The dimension already matches, so waar is applied to the player's own level without
            // the lookup in blok().
            BlockPos b = h.doel().waar().apply(p, p.level());
            if (b == null) {
                continue;
            }
            double d = p.position().distanceTo(Vec3.atCenterOf(b));
            // No beacon closer than 3 blocks, so it does not show while the player stands on the
            // target.
            if (d > BAKEN_BEREIK || d < 3) {
                continue;
            }
            ServerLevel level = p.level();
            double x = b.getX() + 0.5, y = b.getY() + 0.2, z = b.getZ() + 0.5;
            // Een staaf die de lucht in steekt, zichtbaar van ver, en een gloed onderaan.
            level.sendParticles(p, ParticleTypes.END_ROD, true, true, x, y + 5, z, 5, 0.04, 2.6, 0.04, 0);
            level.sendParticles(p, ParticleTypes.END_ROD, true, true, x, y + 0.3, z, 2, 0.3, 0.1, 0.3, 0.01);
        }
    }

    private static void wachtOp(ServerPlayer p, Wacht w) {
        List<Wacht> lijst = WACHT.computeIfAbsent(p.getUUID(), u -> new CopyOnWriteArrayList<>());
        // Per lijn staat er maar een te wachten.
        lijst.removeIf(o -> o.lijn().equals(w.lijn()));
        lijst.add(w);
    }

    private static void haalWeg(UUID speler, String lijn) {
        List<Wacht> lijst = WACHT.get(speler);
        if (lijst != null) {
            lijst.removeIf(o -> o.lijn().equals(lijn));
        }
    }

    /**
     * Vergeet alles wat er voor deze speler wacht.
     */
    public static void vergeet(UUID speler) {
        // Clears queued hints, pending jobs and the rest time together.
        WACHT.remove(speler);
        LATER.remove(speler);
        LAATST.remove(speler);
    }

    /**
     * De laatst in de wacht gezette hint als "lijn/stap", of {@code null}.
     */
    @Nullable
    public static String wacht(UUID speler) {
        List<Wacht> lijst = WACHT.get(speler);
        // wachtOp appends, so the last element is the most recently queued hint.
        Wacht w = lijst == null || lijst.isEmpty() ? null : lijst.get(lijst.size() - 1);
        return w == null ? null : w.lijn() + "/" + w.stap();
    }

    /**
     * Alle wachtende hints van deze speler als "lijn/stap".
     */
    public static List<String> wachtAlle(UUID speler) {
        List<Wacht> lijst = WACHT.get(speler);
        return lijst == null ? List.of()
                : lijst.stream().map(w -> w.lijn() + "/" + w.stap()).toList();
    }

    /**
     * Alle gezette hints als "lijn/stap".
     */
    public static List<String> alle() {
        List<String> uit = new ArrayList<>();
        HINTS.forEach((l, m) -> m.keySet().forEach(s -> uit.add(l + "/" + s)));
        return uit;
    }

    private StapHint() {
    }
}

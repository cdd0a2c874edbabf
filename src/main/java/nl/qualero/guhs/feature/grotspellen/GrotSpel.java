package nl.qualero.guhs.feature.grotspellen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.spelen.Niveau;
import nl.qualero.guhs.feature.spelen.SpelGroepen;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModSounds;

/**
 * Gedeelde basis van de grotspellen: schatgraven, glimwormvangen en lichtjespuzzel. Eén spel per
 * NPC; de grot wordt gescand, het gereedschap wordt geleend, het spel telt af, loopt op tijd en
 * eindigt met een uitslag. De subklassen leveren alleen de mechaniek.
 */
public abstract class GrotSpel {

    // ---- gedeelde balans ----

    public static final int AFTEL_TICKS = 61;   // 3 aftelsignalen + het startsein
    public static final int UITSLAG_TICKS = 60; // zo lang blijft de beoordeling staan

    /** Om de zoveel NPC-ticks wordt het puntenbord opnieuw getoond. */
    public static final int BORD_TICKS = 100;
    /** Halve breedte van de scan rond de NPC, hoogte omlaag/omhoog, en de loopgrens. */
    public static final int SCAN = 30, SCAN_ONDER = 4, SCAN_BOVEN = 10, WEG = 34, WEG_HOOGTE = 12;
    /** Hoe lang (ticks) de NPC zonder tick nog als gastheer in de buurt telt. */
    private static final int STALE_TICKS = 60;
    /** Tot deze wereldtijd wordt de balk niet ververst, zodat een flits leesbaar blijft. */
    protected long stilTot;

    public enum Fase { RUST, AFTEL, SPELEN, UITSLAG }

    /**
     * De drie spellen: welke NPC erbij hoort, welke munt hij uitdeelt, welke puntenborden en
     * welke structuur erbij horen, en hoe een spel voor een NPC gemaakt wordt.
     */
    public enum Soort {
        SCHATGRAVEN("schatgraven", "grotspel_schatgraven", Schatgraven::new),
        GLIMWORMVANGEN("glimwormvangen", "grotspel_glimwormen", Glimwormvangen::new),
        LICHTJESPUZZEL("lichtjespuzzel", "grotspel_lichtjes", Lichtjespuzzel::new);

        public final String id;        // ook voorvoegsel van de puntenborden
        public final String structuur;
        final java.util.function.Function<java.util.UUID, GrotSpel> maak;

        Soort(String id, String structuur, java.util.function.Function<java.util.UUID, GrotSpel> maak) {
            this.id = id;
            this.structuur = structuur;
            this.maak = maak;
        }

        /** Het puntenbord voor één moeilijkheid: <spel>_<moeilijkheid>. */
        public String bord(Niveau n) {
            return id + "_" + n.id();
        }

        /** Alle borden van dit spel, in niveauvolgorde. */
        public java.util.List<String> borden() {
            var borden = new java.util.ArrayList<String>();
            for (Niveau n : Niveau.values()) borden.add(bord(n));
            return borden;
        }

        public GuhNpcEntity.Kind npc() {
            return switch (this) {
                case SCHATGRAVEN -> GuhNpcEntity.Kind.SCHATGRAAFGUH;
                case GLIMWORMVANGEN -> GuhNpcEntity.Kind.GLIMWORMGUH;
                case LICHTJESPUZZEL -> GuhNpcEntity.Kind.LAMPJESGUH;
            };
        }

        public net.minecraft.world.item.Item munt() {
            return switch (this) {
                case SCHATGRAVEN -> GrotSpellenFeature.SCHATMUNTJE.get();
                case GLIMWORMVANGEN -> GrotSpellenFeature.GLIMMERTJE.get();
                case LICHTJESPUZZEL -> GrotSpellenFeature.LAMPJESMUNT.get();
            };
        }

        /** Het spel bij dit NPC-kind, of null als er geen spel bij hoort. */
        @javax.annotation.Nullable
        public static Soort van(GuhNpcEntity.Kind kind) {
            for (var s : values()) if (s.npc() == kind) return s;
            return null;
        }
    }

    /** Maximum aantal munten per moeilijkheid (makkelijk, medium, lastig); een persoonlijk
     *  record levert er RECORD_BONUS bovenop. */
    public static final int[] MAX_MUNTEN = { 25, 45, 70 };
    /**
     * The bonus comes on top of the cap, so the most per round is 30, 50 or 75 coins.
     */
    public static final int RECORD_BONUS = 5;

    // dialoogopties
    public static final int OPTIE_MAKKELIJK = 1, OPTIE_MEDIUM = 2, OPTIE_LASTIG = 3,
            OPTIE_WINKEL = 4, OPTIE_UITLEG = 5, OPTIE_STOP = 6, OPTIE_TERUG = 8, OPTIE_DOEI = 9;

    // ---- de registry: één spel per NPC, gevonden via z'n UUID ----

    private static final Map<UUID, GrotSpel> SPELLEN = new ConcurrentHashMap<>();
    /**
     * Each player is in at most one game at a time.
     */
    private static final Map<UUID, UUID> SPELERS = new ConcurrentHashMap<>(); // speler → npc

    // ---- het actieve spel ----

    protected final UUID npcId;
    @Nullable protected UUID speler;
    protected String spelerNaam = "";
    protected Niveau niveau = Niveau.MEDIUM;
    protected Fase fase = Fase.RUST;
    /** In UITSLAG: hoeveel ticks de beoordeling nog blijft staan. */
    protected int uitslagTimer;
    protected int aftel, over;
    /** Wereldtijd van de laatste NPC-tick. */
    protected long laatsteTick;
    protected boolean gescand;
    @Nullable protected BlockPos thuis; // waar de speler na afloop terugkomt

    /** De speler verliet het spel; de grot moet nog opgeruimd worden. */
    private boolean moetOpruimen;

    protected GrotSpel(UUID npcId) {
        this.npcId = npcId;
    }

    // ---- de soort-onderdelen ----

    public abstract Soort soort();

    /** Zoek de grot rond de NPC; false als er geen bruikbare grot is. */
    protected abstract boolean zoek(ServerLevel world, GuhNpcEntity npc);

    /** Is de grot nog zoals het zoeken 'm vond? */
    protected abstract boolean heel(ServerLevel world);

    /** Stap zolang er niet gespeeld wordt. */
    protected void rustTick(ServerLevel world, GuhNpcEntity npc) {}

    /** Spelduur in ticks. */
    protected abstract int speelTicks();

    /** Maak de grot spelklaar. */
    protected abstract void begin(ServerLevel world, ServerPlayer p, GuhNpcEntity npc);

    /** Elke spel-tick. */
    protected abstract void speelTick(ServerLevel world, ServerPlayer p, GuhNpcEntity npc);

    /** Is de ronde klaar? */
    protected abstract boolean klaar();

    /** De tekst voor de actiebalk. */
    protected abstract Component balk();

    /** De score van deze ronde. */
    protected abstract int punten();

    /** Munten voor deze ronde. */
    protected abstract int munten(boolean record);

    /** Extra regels bij de uitslag. */
    protected abstract List<Component> uitslagRegels();

    /** Zet de grot weer terug. */
    protected abstract void opruimen(ServerLevel world);

    /** Het gereedschap dat de speler leent. */
    protected abstract List<ItemStack> leen();

    // ---- opzoeken ----

    @Nullable
    public static GrotSpel van(GuhNpcEntity npc) {
        var soort = Soort.van(npc.getKind());
        if (soort == null) return null;
        var spel = SPELLEN.computeIfAbsent(npc.getUUID(), soort.maak);
        // Games are cached per NPC UUID. If the NPC's kind no longer matches the cached game's
        // kind, this returns null instead of replacing the stored game.
        return spel.soort() == soort ? spel : null;
    }

    public static boolean speelt(Player p) {
        return SPELERS.containsKey(p.getUUID());
    }

    public static boolean speelt(Player p, Soort soort) {
        var spel = spelVan(p);
        return spel != null && spel.soort() == soort;
    }

    @Nullable
    public static GrotSpel spelVan(Player p) {
        UUID npc = SPELERS.get(p.getUUID());
        GrotSpel spel = npc == null ? null : SPELLEN.get(npc);
        // The isPlayedBy check ignores a mapping that still exists while the game has moved on to
        // someone else.
        return spel != null && spel.isPlayedBy(p) ? spel : null;
    }

    public boolean isRunning() {
        return speler != null;
    }

    public boolean isPlayedBy(Player p) {
        return p.getUUID().equals(speler);
    }

    /** De huidige fase. */
    public Fase fase() {
        return fase;
    }

    /** Met welk niveau de huidige ronde is begonnen. */
    public Niveau niveau() {
        return niveau;
    }

    /** Resterende spel-ticks. */
    public int over() {
        return over;
    }

    // ---- de dialoogsleutels van dit spel ----

    private String sleutel(String rest) {
        return "gui.guhs." + soort().id + "." + rest;
    }

    // ---- de dialoog ----

    public static void talk(GuhNpcEntity npc, ServerPlayer p) {
        GrotSpel spel = van(npc);
        if (spel == null) return;
        npc.playSound(ModSounds.GUH_AMBIENT.get(), 1.0f, 0.95f);
        SpelGroepen.bezoek(p, spel.soort().id);
        GrotSpellenFeature.checkKleding(p);
        String g = "gui.guhs.grotspel.optie.";
        if (spel.isPlayedBy(p)) {
            Praat.open(p, npc, null, spel.sleutel("bezig_jij"),
                new Object[0],
                new Praat.Optie(OPTIE_STOP, g + "stop"),
                new Praat.Optie(OPTIE_DOEI, g + "verder"));
        } else if (spel.isRunning()) {
            Praat.open(p, npc, null, "gui.guhs.grotspel.bezig",
                new Object[]{ spel.spelerNaam },
                new Praat.Optie(OPTIE_WINKEL, g + "winkel"),
                new Praat.Optie(OPTIE_UITLEG, g + "uitleg"),
                new Praat.Optie(OPTIE_DOEI, g + "doei"));
        } else {
            // het persoonlijke record per niveau (of "-")
            Object[] records = { record(p, spel.soort(), Niveau.MAKKELIJK), record(p, spel.soort(), Niveau.MEDIUM), record(p, spel.soort(), Niveau.LASTIG) };
            // Picks one of the three greetings, hallo.0 to hallo.2.
            Praat.open(p, npc, null, spel.sleutel("hallo." + npc.getRandom().nextInt(3)),
                records,
                new Praat.Optie(OPTIE_MAKKELIJK, g + "makkelijk"),
                new Praat.Optie(OPTIE_MEDIUM, g + "medium"),
                new Praat.Optie(OPTIE_LASTIG, g + "lastig"),
                new Praat.Optie(OPTIE_WINKEL, g + "winkel"),
                new Praat.Optie(OPTIE_UITLEG, g + "uitleg"),
                new Praat.Optie(OPTIE_DOEI, g + "doei"));
        }
    }

    private static String record(ServerPlayer p, Soort soort, Niveau n) {
        int best = best(p, soort, n);
        return best < 0 ? "-" : String.valueOf(best);
    }

    public static void antwoord(GuhNpcEntity npc, ServerPlayer p, int optie) {
        GrotSpel spel = van(npc);
        // distanceToSqr above 100 means more than 10 blocks from the NPC.
        if (spel == null || p.distanceToSqr(npc) > 100.0) return;
        String g = "gui.guhs.grotspel.optie.";
        switch (optie) {
            case OPTIE_MAKKELIJK, OPTIE_MEDIUM, OPTIE_LASTIG -> {
                Praat.sluit(p);
                // Options 1–3 become level index 0–2.
                spel.start(npc, p, Niveau.of(optie - OPTIE_MAKKELIJK));
            }
            case OPTIE_WINKEL -> {
                Praat.sluit(p);
                npc.openShop(p);
            }
            case OPTIE_UITLEG -> Praat.open(p, npc, null, spel.sleutel("uitleg"),
                new Object[0],
                new Praat.Optie(OPTIE_TERUG, g + "terug"),
                new Praat.Optie(OPTIE_DOEI, g + "doei"));
            case OPTIE_TERUG -> talk(npc, p);
            case OPTIE_STOP -> {
                Praat.sluit(p);
                // Stopping only applies to the player actually playing, who is sent home.
                if (spel.isPlayedBy(p)) spel.einde(npc, p, "quest.guhs.grotspel.gestopt", true);
            }
            case OPTIE_DOEI -> Praat.sluit(p);
            default -> {}
        }
    }

    // ---- start ----

    public boolean start(GuhNpcEntity npc, ServerPlayer p, Niveau n) {
        ServerLevel world = (ServerLevel) npc.level();
        // Asking to start again while already playing here fails without a message.
        if (isPlayedBy(p)) return false;
        if (isRunning()) {
            GuhQuests.say(p, npc, "quest.guhs.grotspel.bezig", spelerNaam);
            return false;
        }
        if (speelt(p)) { // speelt al bij een andere NPC
            GuhQuests.say(p, npc, "quest.guhs.grotspel.elders");
            return false;
        }
        if (nl.qualero.guhs.feature.Minigames.refuse(p, npc, soort().id)) return false;
        // If the cave changed since the last scan, it is scanned again. If no usable cave is
        // found, the start is refused.
        if (gescand && !heel(world)) gescand = false; // grot veranderd: opnieuw scannen
        if (!gescand && !scan(world, npc)) {
            GuhQuests.say(p, npc, "quest.guhs.grotspel.kapot");
            return false;
        }
        int vrij = 0; // plek voor het gereedschap
        // Counts slots 0–35 that are empty or hold a borrowed item. Borrowed items count as free
        // because geefGereedschap removes them before handing out new tools.
        for (int i = 0; i < 36; i++) {
            var it = p.getInventory().getItem(i);
            vrij += it.isEmpty() || GrotSpellenFeature.geleend(p.getInventory().getItem(i)) ? 1 : 0;
        }
        if (vrij < leen().size()) {
            GuhQuests.say(p, npc, "quest.guhs.grotspel.vol");
            return false;
        }
        // Leftover cleanup from a player who left must run before begin() prepares the cave again.
        if (moetOpruimen) { opruimen(world); moetOpruimen = false; }
        speler = p.getUUID();
        spelerNaam = p.getGameProfile().name();
        niveau = n;
        // The player is registered before begin(), so speelt() and spelVan() already see this
        // game.
        SPELERS.put(speler, npcId);
        laatsteTick = world.getGameTime();
        nl.qualero.guhs.feature.Minigames.startKeeping(p);
        p.clearFire();
        begin(world, p, npc);
        geefGereedschap(p);
        fase = Fase.AFTEL;
        aftel = AFTEL_TICKS;
        over = speelTicks();
        GuhQuests.say(p, npc, "quest.guhs." + soort().id + ".start", n.naam());
        p.sendSystemMessage(Component.translatable("quest.guhs." + soort().id + ".hoe").withStyle(ChatFormatting.GRAY));
        return true;
    }

    // ---- de machine: de NPC-tick ----

    public void tick(GuhNpcEntity npc) {
        ServerLevel world = (ServerLevel) npc.level();
        laatsteTick = world.getGameTime();
        // Fires on ticks 1, 101, 201 and so on, so the first run comes without waiting a full
        // BORD_TICKS.
        if (npc.tickCount % BORD_TICKS == 1) {
            // pas scannen als er een speler in de buurt is
            if (!gescand && world.getNearestPlayer(npc, 40) != null) {
                scan(world, npc);
            }
            toonScores(npc);
        }
        // uitgestelde opruiming na een vertrokken speler
        if (moetOpruimen && speler == null && gescand) {
            opruimen(world);
            moetOpruimen = false;
        }
        // Every 40 ticks, players within 12 blocks of the NPC's bounding box are checked.
        if (npc.tickCount % 40 == 0) {
            for (var near : world.getEntitiesOfClass(ServerPlayer.class,
                    npc.getBoundingBox().inflate(12.0)))
                GrotSpellenFeature.checkKleding(near);
        }
        // This runs every tick, including while a game is in progress.
        rustTick(world, npc);
        if (speler == null) return;
        ServerPlayer p = world.getServer().getPlayerList().getPlayer(speler);
        // The player may be offline, dead, in another level, or beyond the walking limit. Only a
        // player still present and alive in this level gets the "weggelopen" message. All other
        // cases end silently, and none of them teleports home.
        if (p == null || !p.isAlive() || p.level() != world || weg(p, npc)) {
            if (p != null && p.isAlive() && p.level() == world) {
                einde(npc, p, "quest.guhs.grotspel.weggelopen", false);
            } else {
                // An offline player is null here, so only a dead player or one in another level
                // gets the tools taken back at this point.
                if (p != null) neemTerug(p);
                einde(npc, null, null, false);
            }
            return;
        }
        // Once per second: keep the player registered, put out fire, and hand back a lost tool. A
        // tool is matched by item type only, and is only given back when a slot is free.
        if (npc.tickCount % 20 == 0) {
            nl.qualero.guhs.feature.Minigames.keep(p);
            p.clearFire();
            // kwijtgeraakt gereedschap komt terug zolang er plek is
            if (fase == Fase.AFTEL || fase == Fase.SPELEN) {
                for (ItemStack tool : leen())
                    if (!p.getInventory().hasAnyMatching(s -> s.is(tool.getItem()))
                            && p.getInventory().getFreeSlot() >= 0)
                        p.getInventory().add(tool.copy());
            }
        }
        switch (fase) {
            case AFTEL -> {
                // AFTEL_TICKS is 61 and the decrement comes first, so the very first tick already
                // reaches 60 and shows "3". Then 40 shows "2", 20 shows "1", and 0 starts the
                // game.
                aftel--;
                if (aftel == 60 || aftel == 40 || aftel == 20) {
                    titel(p, Component.literal(String.valueOf(aftel / 20))
                                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                            Component.translatable("gui.guhs.grotspel.aftel_sub"), 0, 22, 0);
                    geluid(p, SoundEvents.NOTE_BLOCK_PLING.value(), 0.9f, 1.0f);
                }
                if (aftel <= 0) {
                    fase = Fase.SPELEN;
                    titel(p, Component.translatable("gui.guhs.grotspel.go")
                                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                            Component.translatable("gui.guhs." + soort().id + ".go_sub"), 0, 30, 10);
                    geluid(p, SoundEvents.NOTE_BLOCK_PLING.value(), 1.0f, 2.0f);
                    npc.playSound(ModSounds.GUH_HAPPY.get(), 1.0f, 1.0f);
                }
            }
            case SPELEN -> {
                over--;
                speelTick(world, p, npc);
                // speelTick may already have called einde, which clears speler. Continuing would
                // score a game that has ended.
                if (speler == null) return; // het spel is in speelTick al beëindigd
                // Returning here skips the action-bar update for the tick on which the result is
                // shown.
                if (klaar() || over <= 0) { uitslag(npc, p); return; }
                // A tick sound plays with 10 and with 5 seconds left.
                if (over == 200 || over == 100) geluid(p, SoundEvents.NOTE_BLOCK_HAT.value(), 1.0f, 1.4f);
            }
            case UITSLAG -> {
                // After 60 ticks (3 seconds) the game ends and the player is teleported home, with
                // no extra message.
                if (--uitslagTimer <= 0) { einde(npc, p, null, true); return; }
            }
            case RUST -> {}
        }
        // Updated every 10 ticks. It pauses until stilTot so a flash message stays readable.
        if (fase == Fase.SPELEN && npc.tickCount % 10 == 0 && world.getGameTime() >= stilTot)
            p.sendOverlayMessage(balk());
    }

    // ---- hulpjes voor de subklassen ----

    /** De resterende speltijd als m:ss. */
    protected Component klok() {
        // Seconds are rounded up and never negative. For example, over = 1,300 gives (1,319) / 20
        // = 65, shown as "1:05", and over = 1 still shows "0:01".
        int s = Math.max(0, (over + 19) / 20);
        return Component.literal((s / 60) + ":" + String.format(java.util.Locale.ROOT, "%02d", s % 60));
    }

    /** Toon een melding in de actiebalk en houd de balk even stil. */
    protected void flits(ServerPlayer p, Component tekst) {
        p.sendOverlayMessage(tekst);
        // The message stays for 30 ticks, or 1.5 seconds.
        stilTot = p.level().getGameTime() + 30;
    }

    /** Sluit de ronde af: record, munten, beoordeling en het gereedschap terug. */
    protected void uitslag(GuhNpcEntity npc, ServerPlayer p) {
        ServerLevel world = (ServerLevel) npc.level();
        int score = punten();
        CompoundTag saved = GuhQuests.saved(p);
        // het record staat per moeilijkheid
        int vorige = best(p, soort(), niveau);
        // A record needs an earlier best. A first-ever score gets the "eerste_record" message but
        // no RECORD_BONUS.
        boolean record = vorige >= 0 && score > vorige;
        // A score of 0 is never stored, so best() keeps returning -1 until a positive score is
        // reached.
        if (score > 0 && (vorige < 0 || score > vorige)) {
            saved.putInt(bestKey(soort(), niveau), score);
        }
        String potjes = "guhs_" + soort().id + "_potjes"; // aantal gespeelde rondes
        // Every finished round is counted, including rounds that score 0.
        saved.putInt(potjes, saved.getIntOr(potjes, 0) + 1);
        int munten = munten(record);
        p.sendSystemMessage(Component.translatable("quest.guhs.grotspel.uitslag",
                Component.translatable("gui.guhs.spelgroep." + soort().id), niveau.naam(), score)
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        for (Component regel : uitslagRegels())
            p.sendSystemMessage(regel.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
        if (record) {
            p.sendSystemMessage(Component.translatable("quest.guhs.grotspel.record",
                    score, vorige, RECORD_BONUS).withStyle(ChatFormatting.GOLD));
        } else if (vorige < 0 && score > 0) {
            p.sendSystemMessage(Component.translatable("quest.guhs.grotspel.eerste_record",
                    score).withStyle(ChatFormatting.GOLD));
        } else if (vorige >= 0) {
            p.sendSystemMessage(Component.translatable("quest.guhs.grotspel.geen_record",
                    vorige).withStyle(ChatFormatting.GRAY));
        }
        // The stack holds at least one item so the coin name can be shown even when no coins are
        // earned. The stack is only used for its name.
        ItemStack munt = new ItemStack(soort().munt(), Math.max(1, munten));
        p.sendSystemMessage(Component.translatable("quest.guhs.grotspel.munten", munten, munt.getHoverName())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        if (munten > 0) nl.qualero.guhs.feature.Minigames.give(p, new ItemStack(soort().munt(), munten));
        // de eerste ronde ooit levert een cadeautje op
        String eerste = "guhs_" + soort().id + "_eerste";
        // The gift is given once per game kind, on the first finished round ever.
        if (!saved.getBooleanOr(eerste, false)) {
            saved.putBoolean(eerste, true);
            nl.qualero.guhs.feature.Minigames.give(p, new ItemStack(
                    nl.qualero.guhs.registry.ModItems.KAAS_KNABBELS.get(), 16));
            nl.qualero.guhs.feature.Minigames.give(p, GrotSpellenFeature.cadeautje(soort()));
            p.sendSystemMessage(Component.translatable("quest.guhs.grotspel.cadeautje")
                    .withStyle(ChatFormatting.GOLD));
        }
        GrotSpellenFeature.advancement(p, soort().id + "_gespeeld");
        // nieuwe topscore op het gedeelde puntenbord
        if (score > 0 && nl.qualero.guhs.quest.Scorebord.submit(p, soort().bord(niveau), score, false) == 1)
            p.sendSystemMessage(Component.translatable("quest.guhs.grotspel.huis_record")
                    .withStyle(ChatFormatting.GOLD));
        toonScores(npc);
        // beoordeling naar het aandeel van het maximum aantal munten
        int max = MAX_MUNTEN[niveau.ordinal()];
        // Thresholds use integer division and the coin count already includes the record bonus.
        // For medium (max 45): 27 or more is "goed", 11 or more is "aardig", anything lower is
        // "oefenen".
        String oordeel = munten >= max * 6 / 10 ? "goed" : (munten >= max / 4 ? "aardig" : "oefenen");
        titel(p, Component.translatable("gui.guhs.grotspel.klaar_" + oordeel, score).withStyle(ChatFormatting.GOLD),
                Component.translatable("gui.guhs.grotspel.klaar_sub", munten, munt.getHoverName()), 5, 60, 15);
        geluid(p, oordeel.equals("goed") ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.PLAYER_LEVELUP, 0.8f, 1.1f);
        npc.playSound(ModSounds.GUH_HAPPY.get(), 1.0f, oordeel.equals("goed") ? 1.3f : 1.0f);
        world.sendParticles(oordeel.equals("goed") ? ParticleTypes.TOTEM_OF_UNDYING : ParticleTypes.HAPPY_VILLAGER,
                p.getX(), p.getY() + 1.0, p.getZ(), 24, 0.8, 0.6, 0.8, 0.1);
        GuhQuests.say(p, npc, "quest.guhs." + soort().id + ".oordeel_" + oordeel);
        // Tools are taken back before switching to UITSLAG. The re-lend loop in tick only runs in
        // AFTEL and SPELEN, so they do not come back during the result display.
        neemTerug(p);
        fase = Fase.UITSLAG;
        uitslagTimer = UITSLAG_TICKS;
    }

    /** Einde van het spel (afgelopen, gestopt of weggelopen). */
    protected void einde(GuhNpcEntity npc, @Nullable ServerPlayer p, @Nullable String bericht, boolean naarHuis) {
        ServerLevel world = (ServerLevel) npc.level();
        if (p != null) {
            neemTerug(p);
            if (bericht != null) p.sendSystemMessage(Component.translatable(bericht).withStyle(ChatFormatting.LIGHT_PURPLE));
            if (naarHuis && thuis != null && p.level() == world && p.isAlive()) {
                p.teleportTo(world, thuis.getX() + 0.5, thuis.getY(), thuis.getZ() + 0.5, Set.of(), p.getYRot(), 0, true);
            }
        }
        // The two-argument remove only drops the entry while it still points at this NPC, so a
        // mapping the player has since gained at another NPC survives.
        if (speler != null) SPELERS.remove(speler, npcId);
        speler = null;
        fase = Fase.RUST;
        // Without a scan there is no cave state to restore.
        if (gescand) opruimen(world);
    }

    /** De speler verlaat het spel buiten de NPC om; de grot wordt later opgeruimd. */
    public static void verlaat(ServerPlayer p) {
        // The mapping is removed even if the game no longer belongs to this player. The cave
        // itself is only marked and is cleaned up by the next NPC tick or the next start.
        UUID npc = SPELERS.remove(p.getUUID());
        neemTerug(p);
        GrotSpel spel = npc == null ? null : SPELLEN.get(npc);
        if (spel != null && spel.isPlayedBy(p)) {
            spel.speler = null;
            spel.fase = Fase.RUST;
            spel.moetOpruimen = true;
        }
    }

    /** Is de NPC van het spel van deze speler geladen en heeft hij onlangs nog getickt? */
    public static boolean hostInDeBuurt(ServerPlayer p) {
        UUID npc = SPELERS.get(p.getUUID());
        GrotSpel spel = npc == null ? null : SPELLEN.get(npc);
        // The host counts as nearby only while its entity is loaded in the player's level and its
        // last tick is at most STALE_TICKS (60) ticks old.
        return spel != null && p.level().getEntity(npc) instanceof GuhNpcEntity
                && p.level().getGameTime() - spel.laatsteTick <= STALE_TICKS;
    }

    /** Is de speler te ver van de NPC af? */
    private boolean weg(ServerPlayer p, GuhNpcEntity npc) {
        // Horizontal distance is measured per axis, like a square: more than 34 blocks on X or Z,
        // or more than 12 vertically, ends the game. WEG is a few blocks wider than the scanned
        // cave.
        return Math.max(Math.abs(p.getX() - npc.getX()), Math.abs(p.getZ() - npc.getZ())) > WEG
                || Math.abs(p.getY() - npc.getY()) > WEG_HOOGTE;
    }

    /** De lucht-zaal rond de NPC: alle open cellen die vanaf z'n plek bereikbaar zijn. */
    protected static Set<BlockPos> zaalLucht(ServerLevel world, GuhNpcEntity npc) {
        BlockPos c = npc.blockPosition();
        Set<BlockPos> gezien = new HashSet<>();
        ArrayDeque<BlockPos> rij = new ArrayDeque<>();
        rij.add(c);
        gezien.add(c);
        // The fill is capped at 40,000 cells. The full box is 61 × 61 columns (SCAN 30 each side)
        // by 12 layers (one below the NPC up to SCAN_BOVEN above), which is 44,652 cells, so a
        // very open cave can be cut off before it is fully explored.
        while (!rij.isEmpty() && gezien.size() < 40_000) {
            BlockPos p = rij.poll();
            for (Direction d : Direction.values()) {
                BlockPos q = p.relative(d);
                if (!gezien.contains(q)
                        && Math.abs(q.getX() - c.getX()) <= SCAN && Math.abs(q.getZ() - c.getZ()) <= SCAN
                        && q.getY() >= c.getY() - 1 && q.getY() <= c.getY() + SCAN_BOVEN
                        && world.isLoaded(q)
                        && world.getBlockState(q).getCollisionShape(world, q).isEmpty()) {
                    gezien.add(q);
                    rij.add(q);
                }
            }
        }
        return gezien;
    }

    /** De blokken van één soort direct onder de lucht-zaal. */
    protected static List<BlockPos> inDeVloer(ServerLevel world, Set<BlockPos> lucht, Block blok) {
        List<BlockPos> uit = new ArrayList<>();
        for (BlockPos p : lucht)
            if (world.getBlockState(p.below()).is(blok)) uit.add(p.below());
        return uit;
    }

    /** Zoek de grot en kies een vrije plek naast de NPC als thuis. */
    protected boolean scan(ServerLevel world, GuhNpcEntity npc) {
        if (!zoek(world, npc)) return false;
        BlockPos c = npc.blockPosition();

        // de eerste begaanbare plek rond de NPC
        thuis = null;
        // The order is the preference: two blocks out on the axes, then the diagonals at (±2, ±2),
        // then three blocks out on the axes. The first position that fits wins.
        int[][] kust = { { 0, 2 }, { 2, 0 }, { 0, -2 }, { -2, 0 },
                { 2, 2 }, { -2, 2 }, { 2, -2 }, { -2, -2 }, { 0, 3 }, { 3, 0 }, { 0, -3 }, { -3, 0 } };
        for (int[] d : kust) {
            BlockPos pos = c.offset(d[0], 0, d[1]);
            VoxelShape shape = world.getBlockState(pos).getCollisionShape(world, pos);
            // A spot fits when it has no collision or a collision at most 0.25 high, empty air
            // above, and a solid block below.
            if ((shape.isEmpty() || shape.max(Direction.Axis.Y) <= 0.25)
                    && world.isEmptyBlock(pos.above()) && world.getBlockState(pos.below()).isSolid()) {
                thuis = pos;
                break;
            }
        }
        // If no spot fits, the NPC's own position is used as home.
        if (thuis == null) thuis = c; // geen vrije plek: de plek van de NPC zelf
        gescand = true;
        return true;
    }

    /** Toon het puntenbord boven de NPC, met een kop per niveau. */
    public void toonScores(GuhNpcEntity npc) {
        ServerLevel world = (ServerLevel) npc.level();
        List<Component> koppen = new ArrayList<>();
        for (Niveau n : Niveau.values()) koppen.add(n.naam());
        Component tekst = nl.qualero.guhs.quest.Scorebord.text(world.getServer(),
                Component.translatable("gui.guhs.scorebord." + soort().id), soort().borden(), koppen, s -> s + " pt");
        nl.qualero.guhs.quest.Scorebord.show(world, npc.position().add(0, 2.6, 0), soort().id, tekst);
    }

    // ---- muntenbeloning ----

    /** Munten begrensd op het maximum van het niveau, plus de recordbonus. */
    public static int munten(Niveau n, int munten, boolean record) {
        // Example: easy level, 30 coins earned, with a record gives min(25, 30) + 5 = 30. Negative
        // input becomes 0 before the bonus is added.
        return Math.max(0, Math.min(MAX_MUNTEN[n.ordinal()], munten)) + (record ? RECORD_BONUS : 0);
    }

    /** De opslagsleutel van het persoonlijke record. */
    static String bestKey(Soort soort, Niveau n) {
        return "guhs_" + soort.bord(n) + "_best";
    }

    /** Het persoonlijke record op deze moeilijkheid, of -1 als er nog geen is. */
    public static int best(Player p, Soort soort, Niveau n) {
        CompoundTag saved = GuhQuests.saved(p);
        // Returns -1 when the key is absent, so callers can tell "no record" apart from a score.
        return saved.contains(bestKey(soort, n)) ? saved.getIntOr(bestKey(soort, n), 0) : -1;
    }

    // ---- gereedschap lenen & terugkrijgen ----

    /** Geef het gereedschap: het eerste in de lege hand, de rest in de inventaris. */
    private void geefGereedschap(ServerPlayer p) {
        // Leftovers from an earlier round are removed before new copies are handed out.
        neemTerug(p); // restanten van een eerdere ronde eerst weg
        boolean eerste = true;
        for (ItemStack tool : leen()) {
            // Only the first tool goes into the selected slot, and only if that slot is empty.
            // Every other tool is added to the inventory.
            if (eerste && p.getInventory().getSelectedItem().isEmpty())
                p.getInventory().setItem(p.getInventory().getSelectedSlot(), tool.copy());
            else
                p.getInventory().add(tool.copy());
            eerste = false;
        }
    }

    /** Neem alle geleende voorwerpen weg: uit de inventaris, het werkraam en de cursor. */
    public static void neemTerug(Player p) {
        // The check has to run before the inventory is cleared, because it looks for GLIMPOTJE_RUG
        // in that same inventory.
        if (p instanceof ServerPlayer sp
                && p.getInventory().hasAnyMatching(s -> s.is(GrotSpellenFeature.GLIMPOTJE_RUG.get())))
            GrotSpellenPayloads.stuur(sp, -1);
        // A count of -1 removes every matching stack, in the inventory and in the crafting grid.
        p.getInventory().clearOrCountMatchingItems(GrotSpellenFeature::geleend, -1, p.inventoryMenu.getCraftSlots());
        if (GrotSpellenFeature.geleend(p.containerMenu.getCarried())) p.containerMenu.setCarried(ItemStack.EMPTY);
    }

    // ---- testhulpjes ----

    /** Sla het aftellen over: de volgende tick begint het spel. */
    public void testAftelOver() {
        // The next tick counts down to 0 and starts the game, skipping the 3-2-1 titles.
        if (fase == Fase.AFTEL) aftel = 1;
    }

    /** Zet de resterende speltijd. */
    public void testTijd(int ticks) {
        this.over = ticks;
    }

    /** Vergeet alle spellen en spelers. */
    public static void testVergeet() {
        SPELLEN.clear();
        SPELERS.clear();
    }

    // ---- signalen & sfeer ----

    /** Stuur een titel met ondertitel naar de speler. */
    protected static void titel(ServerPlayer p, Component titel, Component sub, int in, int stay, int out) {
        // Nothing is sent to a player without a connection.
        if (p.connection == null) return;
        p.connection.send(new ClientboundSetTitlesAnimationPacket(in, stay, out));
        p.connection.send(new ClientboundSetSubtitleTextPacket(sub));
        p.connection.send(new ClientboundSetTitleTextPacket(titel));
    }

    protected static void geluid(ServerPlayer p, SoundEvent sound, float volume, float pitch) {
        if (p.connection == null) return;
        // The sound is sent only to this player, at their own position.
        p.connection.send(new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound),
                SoundSource.PLAYERS, p.getX(), p.getY(), p.getZ(), volume, pitch, p.getRandom().nextLong()));
    }

    /** Het midden van de bovenkant van een blok. */
    protected static Vec3 op(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5);
    }
}

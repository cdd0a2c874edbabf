package nl.qualero.guhs.feature.vadsrijk.imker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.wereld.Later;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * Het verhaal van de Mika-imker: wakker worden, de intro, spawnen op de plek, en
 * de scène na afloop.
 */
public final class ImkerVerhaal
{
    public static final String ARENA = "z3imker:mika_imker";
    public static final String SLEUTEL = "t_imker";
    public static final String SLEUTEL_NA = "t_imker_na";
    public static final String QUEST = "z3_geheim_imker";
    /** De vlag die het luik opent. */
    public static final String OPEN = "z3_imker_open";
    public static final String GEZIEN_INTRO = "t_imker:intro";
    public static final String GEZIEN_NA = "t_imker:na";
    public static final String NAAM = "vadsrijk.z3imker.naam";
    public static final String NPC_NAAM = "vadsrijk.z3npc.imker.naam";
    public static final String VERTELLER = "vadsrijk.npc.verteller";

    /** Straal van de arena rond de raatzaal. */
    public static final int STRAAL = 10;
    /** Hoe ver de arena onder en boven de zaal reikt. */
    public static final int ONDER = 2;
    public static final int BOVEN = 10;
    /** Respawntijd in seconden. */
    public static final int RESPAWN_S = 600;
    public static final int LV = 47;

    private static final Map<UUID, Long> IN_INTRO = new ConcurrentHashMap<>();
    /** Vraagt om een spawn, ook als er geen geschikte speler in de arena staat. */
    static volatile boolean aanvraag;

    private ImkerVerhaal()
    {
    }

    /** De raatzaal, met een vaste plek als terugval. */
    public static BlockPos zaal()
    {
        BlockPos plek = Z3WereldPlekken.plek("mika_imker_raatzaal");
        return plek != null ? plek : new BlockPos(1459, 145, -573);
    }

    /** Het luik; zonder opgegeven plek twaalf blokken boven de zaal. */
    public static BlockPos luik()
    {
        BlockPos plek = Z3WereldPlekken.plek("mika_imker_luik");
        return plek != null ? plek : zaal().above(12);
    }

    public static Arena arena()
    {
        BlockPos snapshot = zaal();
        // The hall is used as both centre and snapshot point. The arena reaches from ONDER below
        // to BOVEN above, e.g. hall y 145 gives 143 to 155. Respawn is 600 s, which is ten
        // minutes.
        return new Arena(ARENA, snapshot, STRAAL, luik(), RESPAWN_S, snapshot.below(ONDER),
            "vadsrijk.z3imker.titel", ONDER, BOVEN);
    }

    /**
     * Wie de quest klaar heeft, mag hem altijd. Anders moet de quest lopen, het
     * luik open zijn en de intro gezien.
     */
    public static boolean magVechten(ServerPlayer p)
    {
        if (Questlog.klaar(p, QUEST))
        {
            return true;
        }
        return Questlog.actief(p, QUEST)
            && Questlog.vlag(p, OPEN)
            && Spelers.data(p).gezien.contains(GEZIEN_INTRO);
    }

    public static boolean introNodig(ServerPlayer p)
    {
        return Questlog.actief(p, QUEST)
            && Questlog.vlag(p, OPEN)
            && !Spelers.data(p).gezien.contains(GEZIEN_INTRO);
    }

    public static boolean leestIntro(ServerPlayer p)
    {
        Long deadline = IN_INTRO.get(p.getUUID());
        if (deadline == null)
        {
            return false;
        }
        // An expired intro is marked as read here, lazily, the first time anyone asks after the
        // deadline.
        if (p.level().getGameTime() > deadline)
        {
            // De tijd is om: de intro geldt als gelezen.
            introGelezen(p);
            return false;
        }
        return true;
    }

    /**
     * Maakt een verse Mika-imker als erom gevraagd is of als er een speler in de
     * arena staat die mag vechten en de intro niet meer leest.
     */
    @javax.annotation.Nullable
    static MikaImker maak(ServerLevel wereld)
    {
        Arena arena = Arenas.van(ARENA);
        // Read the volatile flag once. It is cleared only when a spawn actually happens, so a
        // request survives a no-spawn tick.
        boolean vraag = aanvraag;
        if (!vraag && arena != null)
        {
            vraag = wereld.players().stream()
                .filter(p -> !p.isSpectator())
                .filter(p -> arena.binnen(p.getX(), p.getY(), p.getZ()))
                .anyMatch(p -> magVechten(p) && !leestIntro(p));
        }
        if (!vraag)
        {
            return null;
        }
        aanvraag = false;
        MikaImker m = ImkerRegistry.MIKA.get().create(wereld, EntitySpawnReason.SPAWNER);
        // create can return null; maak then returns null as well.
        if (m != null)
        {
            // 47 is the same level as LV.
            m.stelIn(47, null, false, Set.of());
        }
        return m;
    }

    /** Start de intro zodra een speler die hem nodig heeft bij de raatzaal komt. */
    public static void tik(ServerPlayer p)
    {
        // A running intro has an entry in IN_INTRO, so this keeps the scene from restarting on
        // every tick.
        if (!introNodig(p) || IN_INTRO.containsKey(p.getUUID()))
        {
            return;
        }
        if (NpcHaken.bij(p, zaal(), STRAAL - 1.0, 4.0))
        {
            intro(p);
        }
    }

    /** Speelt de intro-scène af in de raatzaal. */
    public static void intro(ServerPlayer p)
    {
        String b = "vadsrijk.z3imker.intro.";
        // The deadline is in game time: 2400 ticks, which is two minutes at 20 ticks per second.
        // After that leestIntro treats the intro as read.
        IN_INTRO.put(p.getUUID(), p.level().getGameTime() + 2400L);
        Praat.scene(p, SLEUTEL, List.of(
            new Praat.Regel(null, VERTELLER, b + "0"),
            new Praat.Regel(null, NAAM, b + "1"),
            new Praat.Regel(null, NAAM, b + "2"),
            new Praat.Regel(null, VERTELLER, b + "3"),
            new Praat.Regel(null, NAAM, b + "4"),
            new Praat.Regel(null, NAAM, b + "5")));
        if (p.level() instanceof ServerLevel sl)
        {
            Vec3 m = Vec3.atBottomCenterOf(zaal());
            sl.sendParticles(p, new DustParticleOptions(0x8A8A96, 1.6F), true, true,
                m.x, m.y + 1.5, m.z, 80, 4.0, 2.0, 4.0, 0.0);
            sl.playSound(null, zaal(), SoundEvents.BEEHIVE_WORK, SoundSource.PLAYERS, 1.5f, 0.7f);
        }
    }

    static void introGelezen(ServerPlayer p)
    {
        // Marks the intro as seen if an intro was running, or if the player still needed one.
        // Otherwise nothing changes.
        if (IN_INTRO.remove(p.getUUID()) != null || introNodig(p))
        {
            Spelers.data(p).gezien.add(GEZIEN_INTRO);
        }
    }

    // ----- de dood: de scène na afloop --------------------------------

    static void verslagen(MikaImker m, ServerLevel wereld)
    {
        // Wie meevocht en binnen 64 blokken staat, krijgt de scène na afloop.
        List<ServerPlayer> nabii = new ArrayList<>();
        // Players are collected first and the scenes scheduled afterwards. Only contributors
        // within 64 blocks qualify.
        for (ServerPlayer p : wereld.players())
        {
            if (m.bijdragen().spelers().contains(p.getUUID()) && p.distanceTo(m) < 64.0f)
            {
                nabii.add(p);
            }
        }
        for (ServerPlayer p : nabii)
        {
            // The scene is delayed via Later and skipped for a player who has been removed by
            // then.
            Later.na(60, () -> { if (!p.isRemoved()) na(p); });
        }
    }

    public static void na(ServerPlayer p)
    {
        // add returns false when the scene was already seen. In that case only a short message is
        // sent.
        if (!Spelers.data(p).gezien.add(GEZIEN_NA))
        {
            p.sendSystemMessage(Component.translatable("vadsrijk.z3imker.weer_weg")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            return;
        }
        String b = "vadsrijk.z3imker.na.";
        Praat.scene(p, SLEUTEL_NA, List.of(
            new Praat.Regel(null, VERTELLER, b + "0"),
            new Praat.Regel(null, NAAM, b + "1"),
            new Praat.Regel(null, VERTELLER, b + "2"),
            new Praat.Regel(null, VERTELLER, b + "3"),
            new Praat.Regel(null, VERTELLER, b + "4"),
            new Praat.Regel(null, VERTELLER, b + "5")));
        if (p.level() instanceof ServerLevel sl)
        {
            Vec3 m = Vec3.atBottomCenterOf(zaal());
            sl.sendParticles(p, new DustParticleOptions(0xE0B040, 2.0F), true, true,
                m.x, m.y + 2.0, m.z, 120, 5.0, 2.0, 5.0, 0.0);
            sl.playSound(null, zaal(), SoundEvents.BEEHIVE_ENTER, SoundSource.PLAYERS, 1.5f, 1.4f);
            sl.playSound(null, zaal(), SoundEvents.NOTE_BLOCK_FLUTE.value(),
                SoundSource.PLAYERS, 1.0f, 1.5f);
        }
    }

    // ----- wiring ------------------------------------------------------

    @Nullable
    public static CompoundTag portret(String key)
    {
        // Only the two imker name keys get a portrait. Every other key gets null.
        if (!NAAM.equals(key) && !ImkerVerhaal.NPC_NAAM.equals(key))
        {
            return null;
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("Type", BuiltInRegistries.ENTITY_TYPE
            .getKey(ImkerRegistry.MIKA.get()).toString());
        return tag;
    }

    static void init()
    {
        Praat.portretBron(ImkerVerhaal::portret);
        // Weglopen tijdens de intro mag: de praatjes gelden als gelezen.
        Praat.luister(SLEUTEL, (p, spreker, keuze) -> { if (keuze < 0) { introGelezen(p); } });
        Praat.luister(SLEUTEL_NA, (p, spreker, keuze) -> { });
    }

    // ----- klaarzetten voor het testen --------------------------------

    /**
     * De snelkoppeling: alle vijf de sporen, de quest, en het luik open.
     */
    static String klaarzetten(ServerPlayer p)
    {
        Quest quest = Quests.van(QUEST);
        if (quest == null)
        {
            return "Quest " + QUEST + " niet gevonden.";
        }
        // Forget the quest before accepting it again, so it starts fresh.
        Questlog.vergeet(p, QUEST);
        Questlog.neemAan(p, quest);
        var aanwijzingen = Questlog.map(p, "z3_aanwijzingen");
        for (String id : List.of("rookpotjes", "imkerpak", "koningin", "grauwe_honing", "luik"))
        {
            aanwijzingen.putBoolean(id, true);
        }
        Questlog.zetVlag(p, OPEN, true);
        // The scenes are forgotten as well, so the intro plays again in the hall.
        vergeetScenes(p);
        return "Quest '" + QUEST + "' loopt, 5/5 sporen, het luik is open. Klim door het luik naar beneden: de scène start in de raatzaal, daarna wordt hij wakker.";
    }

    static void vergeetScenes(ServerPlayer p)
    {
        Spelers.data(p).gezien.remove(GEZIEN_INTRO);
        Spelers.data(p).gezien.remove(GEZIEN_NA);
        // Dropping the deadline lets tik start a new intro.
        IN_INTRO.remove(p.getUUID());
    }
}

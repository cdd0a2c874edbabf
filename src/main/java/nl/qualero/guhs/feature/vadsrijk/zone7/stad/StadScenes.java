/*
 * Plays the city's big scripted moments for one player at a time: the drawbridge scene, the
 * awakening around the power station, and a light-up notice for each district. brug starts a
 * camera scene and sends the client the wait and lowering ticks. It also records in BRUG_KLAAR the
 * game time at which the bridge counts as done. tik must run every server tick to finish due
 * entries through brugKlaar, and uitgelogd finishes an entry at once when its player leaves.
 * Camera points come from world anchors with fixed fallback coordinates, and geluid sends sounds
 * to the affected player alone.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.stad;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7WereldPlekken;

/**
 * De grote momenten van de Industriestad.
 *
 * <ul>
 *   <li><b>De Brug</b> ({@link #brug}). De ophaalbrug zakt; na afloop wordt de brug als klaar
 *       gemeld.</li>
 *   <li><b>Ontwaken</b> ({@link #ontwaak}). De ontwaakgolf en de scene rond de centrale.</li>
 *   <li><b>Licht</b> ({@link #wijkLicht}). Per wijk een titel, een chatregel en een geluid.</li>
 * </ul>
 */
public final class StadScenes {

    private StadScenes() {}

    static final String K = "vadsrijk.z7stad.";

    // Tijden in servertikken (20 per seconde).
    static final int BRUG_DUUR = 240;        // 12 s
    static final int BRUG_WACHT = 40;        // 2 s stilte voordat de ketting beweegt
    /**
     * Tick at which lowering ends: 40 + 70 = 110. The later camera keys at BRUG_ZAKT + 40 = 150
     * and BRUG_ZAKT + 60 = 170 are timed from this point.
     */
    static final int BRUG_ZAKT = BRUG_WACHT + 70; // stilte + 3,5 s zakken
    static final int ONTWAAK_DUUR = 320;     // 16 s
    static final int GOLF = 240;             // 12 s

    /**
     * Spelers bij wie de brug aan het zakken is, met de speltijd waarop de scene klaar is.
     */
    private static final Map<UUID, Long> BRUG_KLAAR = new ConcurrentHashMap<>();

    /** Een anker uit de wereldplekken, of de opgegeven coördinaat als het anker ontbreekt. */
    static Vec3 plek(String id, double x, double y, double z) {
        BlockPos b = Z7WereldPlekken.plek(id);
        // Uses the bottom centre of the anchor block, so block (10, 64, 20) gives (10.5, 64,
        // 20.5). The fallback coordinates are used exactly as passed.
        return b == null ? new Vec3(x, y, z) : Vec3.atBottomCenterOf(b);
    }

    // ── De Brug ─────────────────────────────────────────────────────────────────────

    /**
     * Speelt de brugscene en laat de ophaalbrug zakken; na {@link #BRUG_DUUR} tikken volgt
     * {@link #brugKlaar}.
     */
    public static void brug(ServerPlayer p) {
        Vec3 deel = plek("anker_ophaalbrug_deel", 3840, 65, -1676);
        Vec3 poort = plek("zuidpoort", 3840, 64, -1694);
        Vec3 kern = plek("centrale_guhrad", 3840, 96, -1890);
        // Camera keys fall at ticks 0, 40, 150, 170 and 240. The scene length BRUG_DUUR is also
        // the last key, so the final shot ends with the scene.
        RijkScene s = RijkScene.maak("z7stad:brug", BRUG_DUUR)
            // open, van het zuiden
            .camera(0, new Vec3(deel.x + 16, deel.y + 9, deel.z + 40), poort.add(0, 14, 0))
            // naar de brug zelf
            .camera(BRUG_WACHT, new Vec3(deel.x + 18, deel.y + 6, deel.z + 22), deel.add(0, 4, -2))
            // het zakken
            .camera(BRUG_ZAKT + 40, new Vec3(deel.x + 12, deel.y + 4, deel.z + 14), deel)
            // omhoog, richting de centrale
            .camera(BRUG_ZAKT + 60, new Vec3(deel.x + 2, deel.y + 12, deel.z + 34), kern.add(0, 10, 0))
            .camera(BRUG_DUUR, new Vec3(deel.x, deel.y + 22, deel.z + 30), kern.add(0, 20, 0))
            .titel("vadsrijk.z7stad.brug.titel", "vadsrijk.z7stad.brug.onder", 165, 80, 0xC98A4A)
            .bouw();
        RijkScenes.speel(p, s);
        // De client krijgt de wacht- en zaktijd van de brug.
        StadPayloads.stuur(p, new StadPayloads.Brug(BRUG_WACHT, BRUG_ZAKT));
        geluid(p, SoundEvents.CHAIN_PLACE, 1.0F, 0.5F);
        // Na afloop van de scene meldt tik() de brug als klaar.
        BRUG_KLAAR.put(p.getUUID(), p.level().getGameTime() + BRUG_DUUR);
    }

    /**
     * Removes the pending entry first, so a later tik or uitgelogd finds nothing left to finish.
     * It then stores the bridge flag, sends the gold chat line and reports the event to the NPC
     * layer.
     */
    static void brugKlaar(ServerPlayer p) {
        BRUG_KLAAR.remove(p.getUUID());
        StadData.zetVlag(p, "brug", true);
        p.sendSystemMessage(Component.translatable("vadsrijk.z7stad.brug.chat").withStyle(ChatFormatting.GOLD));
        NpcApi.meld(p, "z7", "brug_omlaag");
    }

    static void tik(MinecraftServer server) {
        // Keeps the usual case, with no bridge lowering for anyone, to a single check per tick.
        if (BRUG_KLAAR.isEmpty()) return;
        for (Iterator<Map.Entry<UUID, Long>> it = BRUG_KLAAR.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Long> e = it.next();
            // A player missing from the player list is dropped without the flag. Only uitgelogd
            // grants the flag on leaving, so it must run while the entry still exists.
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p == null) {
                it.remove();
                continue;
            }
            // Compares against the game time of the player's current level. With a deadline of
            // 1000, the entry finishes on the first tick that level reads 1000 or more.
            if (p.level().getGameTime() >= e.getValue()) {
                // Removing through the iterator is allowed during iteration on a
                // ConcurrentHashMap. The removal inside brugKlaar is then a no-op.
                it.remove();
                brugKlaar(p);
            }
        }
    }

    static void uitgelogd(ServerPlayer p) {
        if (BRUG_KLAAR.containsKey(p.getUUID())) brugKlaar(p); // wie uitlogt tijdens het zakken, krijgt de brug toch
    }

    /** Of de brugscene voor deze speler nog loopt. */
    static boolean brugBezig(ServerPlayer p) {
        return BRUG_KLAAR.containsKey(p.getUUID());
    }

    // ── Ontwaken ────────────────────────────────────────────────────────────────────

    /**
     * Stuurt de ontwaakgolf naar de client, zet de vlag {@code vol} en speelt de ontwaakscene.
     */
    static void ontwaak(ServerPlayer p) {
        StadPayloads.stuur(p, new StadPayloads.Ontwaak(GOLF));
        // The vol flag is stored immediately rather than at the end of the 320-tick scene, so it
        // is kept even if the player leaves mid-scene. The client wave lasts GOLF, 240 ticks.
        StadData.zetVlag(p, "vol", true);

        Vec3 rad = plek("centrale_guhrad", 3840, 96, -1890);
        Vec3 plein = plek("centrale_plein", 3840, 64, -1866);
        Vec3 dak = plek("uitkijk_centrale_dak", 3840, 150, -1924);

        // Keys at ticks 0, 70, 130, 220 and 320 move from the square up to two shots above the
        // rooftop lookout, each looking down past it.
        RijkScene s = RijkScene.maak("z7stad:ontwaak", ONTWAAK_DUUR)
            .camera(0, plein.add(10, 4, 34), rad)
            .camera(70, plein.add(4, 8, 22), rad.add(0, -2, 0))
            .camera(130, plein.add(-26, 30, 40), rad.add(0, 8, 0))
            .camera(220, dak.add(60, 40, 120), dak.add(0, -70, -40))
            .camera(ONTWAAK_DUUR, dak.add(110, 70, 200), dak.add(0, -80, -60))
            .titel("vadsrijk.z7stad.ontwaak.titel", "vadsrijk.z7stad.ontwaak.onder", 150, 150, 0xFF5FC8)
            .bouw();
        RijkScenes.speel(p, s);
        geluid(p, SoundEvents.BEACON_ACTIVATE, 1.0F, 0.6F);
        geluid(p, SoundEvents.BELL_BLOCK, 1.0F, 0.5F);
    }

    // ── Licht, wijk voor wijk ───────────────────────────────────────────────────────

    /**
     * Een wijk gaat aan: titel, chatregel met het aantal verlichte wijken, en een geluid.
     */
    static void wijkLicht(ServerPlayer p, int w) {
        String n = Z7Wijken.naam(w);
        // An index that Z7Wijken.naam cannot name does nothing: no title, chat line or sound.
        if (n == null) return;
        RijkScenes.titel(p, Component.translatable("vadsrijk.z7stad.licht." + n + ".titel")
                .withStyle(ChatFormatting.LIGHT_PURPLE),
            Component.translatable("vadsrijk.z7stad.licht." + n + ".onder"), 80, 0xFF5FC8);
        // The arguments are the district name, the player's lit count from StadData and the total
        // size of Z7Wijken.WIJKEN, all read at call time.
        p.sendSystemMessage(Component.translatable("vadsrijk.z7stad.licht.chat",
                Component.translatable("vadsrijk.z7stad.wijk." + n), StadData.aantalWijken(p),
                Z7Wijken.WIJKEN.size())
            .withStyle(ChatFormatting.LIGHT_PURPLE));
        geluid(p, SoundEvents.BEACON_POWER_SELECT, 1.0F, 1.2F);
    }

    // ── Hulpjes ─────────────────────────────────────────────────────────────────────

    static void geluid(ServerPlayer p, SoundEvent s, float volume, float toon) {
        // Sends the sound only to this player's connection, at their own position in the AMBIENT
        // category, so nearby players hear nothing. A player without a connection is skipped, and
        // the sound seed comes from the player's random source.
        if (p.connection == null) return;
        Holder<SoundEvent> h =
            BuiltInRegistries.SOUND_EVENT.wrapAsHolder(s);
        p.connection.send(new ClientboundSoundPacket(h,
            SoundSource.AMBIENT, p.getX(), p.getY(), p.getZ(),
            volume, toon, p.getRandom().nextLong()));
    }

    /**
     * Same as the method above, for a sound already held as a Holder, so no registry wrap is
     * needed.
     */
    static void geluid(ServerPlayer p, Holder<SoundEvent> h, float volume, float toon) {
        if (p.connection == null) return;
        p.connection.send(new ClientboundSoundPacket(h,
            SoundSource.AMBIENT, p.getX(), p.getY(), p.getZ(),
            volume, toon, p.getRandom().nextLong()));
    }
}

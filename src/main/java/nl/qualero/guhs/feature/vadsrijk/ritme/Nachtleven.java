package nl.qualero.guhs.feature.vadsrijk.ritme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.Heightmap;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vogels.GuhUiltjeEntity;
import nl.qualero.guhs.feature.vogels.VogelsFeature;

/**
 * Nachtleven. 's Nachts komt er leven in de steden.
 *
 * <p>Twee soorten:
 *  · SLAPENDE GUHS — bij een deel van de bedden rond een speler ligt een Guh te
 *    slapen, met de `slapen`-emote erbij en een snurkje als je erop klikt.
 *  · UILEN — in elke stad met een speler erin een paar uiltjes op de daken
 *    (`GuhUiltjeEntity`).
 *
 * <p>Verdwijnt met de nacht of als er geen speler meer in de buurt is, en wordt
 * opgeruimd bij stoppen.
 */
public final class Nachtleven {
    private Nachtleven() {}

    /** Max slapers rond één speler. */
    static final int SLAPERS_PER_SPELER = 6;
    /** Max uilen per stad. */
    static final int UILEN_PER_STAD = 3;
    /** Straal vanaf de speler waar we bedden zoeken. */
    static final int STRAAL = 40;
    /** De gedeelde snurk-klank (event, met variabele reikwijdte). */
    static final SoundEvent SNURK = SoundEvent.createVariableRangeEvent(Guhs.id("onderwol.snurkje"));

    private static final GuhVariant[] KLEUREN = {
            GuhVariant.NORMAL, GuhVariant.NORMAL, GuhVariant.MINT, GuhVariant.CHOCO, GuhVariant.SNOW };
    /** Hoofd-positie van het bed → de slaper-Guh daar. */
    private static final Map<BlockPos, UUID> SLAPERS = new HashMap<>();
    /** Stad-id → de uilen die daar hangen. */
    private static final Map<String, List<UUID>> UILEN = new HashMap<>();

    static void tick(MinecraftServer server) {
        // Runs every 40 ticks (2 s at 20 ticks/s) at offset 21. That keeps it off the ticks used
        // by houSlapend (20-cycle, offset 3) and Nachtmarkt (offset 17).
        if (server.getTickCount() % 40 != 21) return;
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) return;
        boolean nacht = Rooster.nacht(sl);
        // Cleanup runs before the night check, so by day every sleeper and owl is removed and
        // nothing new spawns.
        opruimen(sl, nacht);
        if (!nacht) return;
        for (ServerPlayer p : sl.players()) {
            if (p.isSpectator()) continue;
            Steden.Stad stad = Steden.op(p.getX(), p.getY(), p.getZ());
            if (stad == null) continue;
            slapers(sl, p);
            // Called per player, so several players in one city can each add an owl in the same
            // pass. The cap is rechecked every time.
            uilen(sl, stad, p);
        }
    }

    /** Verwijder slapers die weg mogen (dag, verdwenen, of geen speler meer in de buurt)
     *  en haal de uilen van een stad weg als het dag is of er geen speler meer in is. */
    private static void opruimen(ServerLevel sl, boolean nacht) {
        Iterator<Map.Entry<BlockPos, UUID>> it = SLAPERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, UUID> e = it.next();
            Entity g = sl.getEntity(e.getValue());
            // A sleeper stays only while its entity exists, it is night and a player is within
            // 64.0 of the bed. That is wider than the 40 used for counting and spawning, so
            // sleepers near the edge don't vanish as soon as a player steps back.
            boolean houden = g != null && nacht && Ritme.spelerBij(sl, e.getKey(), 64.0);
            if (!houden) {
                if (g != null) g.discard();
                Rooster.SLAPEND.remove(e.getValue());
                // Releases the Bedden claim under the same "slaper@…" key used when claiming, so
                // the bed can be claimed again.
                Bedden.vrij(wie(e.getKey()));
                // Removing through the iterator avoids a ConcurrentModificationException on the
                // map.
                it.remove();
            }
        }
        for (Map.Entry<String, List<UUID>> e : UILEN.entrySet()) {
            Steden.Stad s = Steden.van(e.getKey());
            // Alleen houden als het nacht is én er nu ook echt iemand in die stad is.
            boolean houden = nacht && s != null && spelerIn(sl, s);
            if (!houden) Ritme.weg(sl, e.getValue());
            else e.getValue().removeIf(u -> sl.getEntity(u) == null);
        }
    }

    /** Is er een speler in deze stad? */
    private static boolean spelerIn(ServerLevel sl, Steden.Stad s) {
        for (ServerPlayer p : sl.players()) {
            if (s.bevat(p.getX(), p.getY(), p.getZ())) return true;
        }
        return false;
    }

    /**
     * asLong packs the bed position into one number, so each bed head gives a distinct id.
     * opruimen can rebuild that id from the map key alone.
     */
    private static String wie(BlockPos bed) { return "slaper@" + bed.asLong(); }

    /** Zijn er genoeg slapers rond de speler? Anders aanvullen. */
    private static void slapers(ServerLevel sl, ServerPlayer p) {
        // Tel de slapers al bij deze speler.
        int bij = 0;
        for (BlockPos b : SLAPERS.keySet()) {
            // Only horizontal distance counts because the bed's own y + 0.5 stands in for the
            // player's y. Sleepers on other floors within 40 blocks also count towards the cap.
            if (b.distToCenterSqr(p.getX(), b.getY() + 0.5, p.getZ()) < 40.0 * 40.0) bij++;
        }
        if (bij >= SLAPERS_PER_SPELER) return;
        RandomSource r = sl.getRandom();
        for (Bedden.Bed bed : Bedden.rond(sl, p.blockPosition(), STRAAL, 16)) {
            if (bij >= SLAPERS_PER_SPELER) break;
            if (SLAPERS.containsKey(bed.hoofd()) || Bedden.bezet(bed.hoofd())) continue;
            // Roughly one free bed in three is skipped per pass. Because the roll repeats every 2
            // s, beds keep filling until SLAPERS_PER_SPELER is reached.
            if (r.nextInt(3) == 0) continue; // niet bij ELK bed iemand
            if (p.distanceToSqr(bed.x(), bed.y(), bed.z()) < 6.0 * 6.0) continue; // niet vóór je neus
            RijkGuh g = slaper(sl, bed, r);
            // The Guh is already in the world before the claim. If the claim returns null, the Guh
            // is discarded so no sleeper is left on a bed it doesn't hold.
            if (g != null && Bedden.claim(sl, bed.hoofd(), 0, wie(bed.hoofd())) != null) {
                SLAPERS.put(bed.hoofd(), g.getUUID());
                bij++;
            } else if (g != null) {
                g.discard(); // claim mislukt → weg ermee
            }
        }
    }

    /** Maak één slaper-Guh op een bed. */
    static RijkGuh slaper(ServerLevel sl, Bedden.Bed bed, RandomSource r) {
        RijkGuh g = NpcRegistry.GUH.get().create(sl, EntitySpawnReason.EVENT);
        if (g == null) return null;
        // NORMAL appears twice, so it is picked 2 times in 5 and each other colour 1 in 5.
        g.setVariant(KLEUREN[r.nextInt(KLEUREN.length)]);
        // Independent rolls: nightcap 2 in 3, pyjama 1 in 3, so a sleeper can wear both, one or
        // neither.
        if (r.nextInt(3) > 0) g.wear(GuhClothes.SLAAPMUTSJE);
        if (r.nextInt(3) == 0) g.wear(GuhClothes.PYJAMA_PAKJE);
        g.setCustomName(Component.literal("z Z z").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        g.snapTo(bed.x(), bed.y(), bed.z(), bed.yaw(), 0.0f);
        g.setYBodyRot(bed.yaw());
        g.setYHeadRot(bed.yaw());
        g.addTag("guhs_vr_uritme");
        // klik recognises sleepers only by this tag. The shared "guhs_vr_uritme" tag also goes on
        // owls and market entities.
        g.addTag("guhs_vr_uritme_slaper");
        sl.addFreshEntity(g);
        Rooster.SLAPEND.add(g.getUUID());
        return g;
    }

    /** Houd de slapers aan het slapen: elke seconde de slaap-emote opnieuw starten
     *  als die niet meer loopt. */
    static void houSlapend(MinecraftServer server) {
        // Runs once per second (offset 3) and does nothing while there are no sleepers.
        if (server.getTickCount() % 20 != 3 || SLAPERS.isEmpty()) return;
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) return;
        for (Map.Entry<BlockPos, UUID> e : SLAPERS.entrySet()) {
            // Unloaded sleepers fail the instanceof check. The emote is only restarted when it
            // isn't already SLAPEN and GuhEmotes.canStart allows it.
            if (sl.getEntity(e.getValue()) instanceof RijkGuh g
                    && g.emotes.current() != Emote.SLAPEN && GuhEmotes.canStart(g)) {
                g.emotes.start(Emote.SLAPEN, true, GuhEmotes.Source.SELF);
            }
        }
    }

    /** Een klik op een slaper → zachte snurk + een woordje (geen praat-scherm). */
    static boolean klik(ServerPlayer p, Entity e) {
        if (e instanceof RijkGuh g && e.entityTags().contains("guhs_vr_uritme_slaper")) {
            p.sendOverlayMessage(Component.translatable(
                    "vadsrijk.uritme.slaper.klik." + (1 + p.getRandom().nextInt(3)))
                    .withStyle(ChatFormatting.GRAY));
            g.playSound(SNURK, 0.4f, 1.0f);
            return true;
        }
        return false;
    }

    /** Zet een uil neer in de stad als ze er nog te weinig zijn. */
    private static void uilen(ServerLevel sl, Steden.Stad stad, ServerPlayer p) {
        List<UUID> l = UILEN.computeIfAbsent(stad.id(), k -> new ArrayList<>());
        if (l.size() >= UILEN_PER_STAD) return;
        RandomSource r = sl.getRandom();
        // nextInt(49) - 24 gives an offset from -24 to 24 blocks around the player.
        int x = p.getBlockX() + r.nextInt(49) - 24;
        int z = p.getBlockZ() + r.nextInt(49) - 24;
        // Heights are only read in loaded chunks (block >> 4 gives the chunk coordinate). A miss
        // simply waits for the next pass.
        if (!sl.hasChunk(x >> 4, z >> 4) || !stad.bevatXZ(x, z)) return;
        // Top of the highest motion-blocking non-leaf block, so owls land on roofs rather than in
        // tree crowns.
        int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Rejected when the roof lies outside the city volume or more than 30 blocks above or
        // below the player.
        if (!stad.bevat(x, y, z) || Math.abs(y - p.getY()) > 30) return;
        if (p.distanceToSqr(x, y, z) < 10.0 * 10.0) return; // niet vóór je neus

        EntityType<GuhUiltjeEntity> type = VogelsFeature.GUH_UILTJE.get();
        GuhUiltjeEntity uil = type.create(sl, EntitySpawnReason.EVENT);
        if (uil == null) return;
        uil.snapTo(x + 0.5, y, z + 0.5, r.nextFloat() * 360.0f, 0.0f);
        uil.zetThuis(new BlockPos(x, y, z));
        uil.addTag("guhs_vr_uritme");
        sl.addFreshEntity(uil);
        l.add(uil.getUUID());
    }

    static int aantalSlapers() { return SLAPERS.size(); }
    static int aantalUilen() {
        int n = 0;
        for (List<UUID> l : UILEN.values()) n += l.size();
        return n;
    }
    /**
     * Clears bookkeeping only; no entities are discarded here.
     */
    static void wis() { SLAPERS.clear(); UILEN.clear(); }
}

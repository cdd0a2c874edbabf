/*
 * Runs a side quest as a per-player step machine: step 0 waits at the stairs, step 1 boards the
 * ship, step 2 collects three lanterns, step 3 returns to the deck for the reward. Each player
 * tick goes through tick, which chooses between the stair wait (wacht, then schipKomt) and the
 * step handler (hakker, lantaarns/pak, terug). The once-a-second serverTick places the ship layer
 * while some player still needs it and clears it once none does and nobody is aboard. The ship
 * state (staat, opgeruimd) is shared by all players, while WACHT and SCHIP_VOOR are kept per
 * player UUID.
 */
package nl.qualero.guhs.feature.einde2.spzij;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.sponsguh.Cast;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Zijverhaal van de Guhlander: wachten bij de trap, de vliegende Guhlander (laag in de Bikinibodem),
 * de spookkapitein, drie lantaarns en de spooklantaarn als beloning.
 */
public final class Guhlander {

    /**
     * Prefix for every translation key used here; suffixes such as "wacht" or "dank.1" are
     * appended to it.
     */
    static final String T = "gui.guhs.einde2_sp_zij.guhlander.";
    static final String LAAG = "vliegende_guhlander";
    static final String KAPITEIN = "kapitein";
    /**
     * Wait times are in seconds (wacht turns them into ticks); LANTAARNS is both the loop bound
     * for the lantern indexes 1..3 and the count that completes step 2.
     */
    static final int WACHT_EERST = 10, WACHT_TERUG = 5, LANTAARNS = 3;
    /**
     * PAK is the pickup radius around a lantern; NODIG_BEREIK is how close to the stairs a waiting
     * player must be for serverTick to keep the ship placed.
     */
    static final double PAK = 1.7, NODIG_BEREIK = 128;
    /**
     * Footprint in blocks relative to the area origin, with both ends inclusive; opVal cancels
     * fall damage inside it.
     */
    static final int VOET_X0 = 120, VOET_X1 = 152;
    static final int VOET_Z0 = 154, VOET_Z1 = 174;

    /** Spelers voor wie het schip is gekomen (alleen in het geheugen). */
    static final Set<UUID> SCHIP_VOOR = ConcurrentHashMap.newKeySet();
    /**
     * Game tick at which each player started standing on the stairs; it is removed when they step
     * off or the wait runs out.
     */
    private static final Map<UUID, Long> WACHT = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> AF_GEMELD = new ConcurrentHashMap<>();

    /**
     * True while the ship layer is in the world; plaats sets it and serverTick clears it, for all
     * players at once.
     */
    static volatile boolean staat;
    /**
     * Lets serverTick skip cleanup once the layer is known to be gone; reset sets it false so the
     * next idle pass calls ruimLaag even when staat is false.
     */
    static volatile boolean opgeruimd;
    static final String DANK = "einde2_sp_zij_guhlander_dank";

    private Guhlander() {}

    static Verhaallijn ln() {
        return SpZijLijnen.GUHLANDER_LIJN;
    }

    // ─── wachten op de trap: 10 s de eerste keer, 5 s bij terugkomst ─────────

    static int wacht(UUID id, boolean opTrap, long nu, int seconden) {
        if (!opTrap) {
            WACHT.remove(id);
            return -1;
        }
        long sinds = WACHT.computeIfAbsent(id, k -> nu);
        long over = seconden * 20L - (nu - sinds);
        if (over <= 0) {
            WACHT.remove(id);
            return 0;
        }
        return (int) ((over + 19) / 20);
    }

    // ─── de puls ──────────────────────────────────────────────────────────────

    static void tick(ServerPlayer p, ServerLevel level, long nu) {
        // Gives up without doing anything when either the stair or deck marker cannot be found.
        int stap = ln().stap(p);
        Vec3 trap = SpZij.voeten(level, "guhlander_trap");
        Vec3 dek = SpZij.voeten(level, "guhlander_dek");
        if (trap == null || dek == null) return;

        // Step 2 and steps from 4 on forget the ship, so a player coming back for step 3 has to
        // wait on the stairs again.
        if (stap == 2 || stap >= 4) SCHIP_VOOR.remove(p.getUUID());
        // The captain is shown only while the ship stands, the ship came for this player, they are
        // on step 1 or 3 and within 64 blocks of the deck.
        boolean kapitein = staat && SCHIP_VOOR.contains(p.getUUID())
                && (stap == 1 || stap == 3)
                && p.position().distanceTo(dek) < 64;
        Vec3 kp = SpZij.voeten(level, "spookkapitein");
        if (kapitein && kp != null) {
            SpZijEigen.wezen(level, p, KAPITEIN, Cast.SPOOKKAPITEIN, kp, -90);
        } else if (!Praat.bezig(p)) {
            SpZijEigen.weg(level, p, KAPITEIN);
        }
        // Lantern entities exist only on step 2; any other step removes every lantern_ entity for
        // this player.
        if (stap != 2) SpZijEigen.wegAlles(level, p, "lantaarn_");

        if (Cutscenes.bezig(p) || Praat.bezig(p)) return;
        if (!SpZij.open(p)) return;

        // A player already on a standing ship's deck counts as fetched and skips the stair wait.
        if (staat && (stap == 1 || stap == 3) && opDek(p.position(), dek)) SCHIP_VOOR.add(p.getUUID());

        boolean wachtNodig = stap == 0
                || ((stap == 1 || stap == 3) && (!staat || !SCHIP_VOOR.contains(p.getUUID())));
        if (wachtNodig) {
            boolean opTrap = SpZij.bij(p.position(), trap, 2.5);
            int over = wacht(p.getUUID(), opTrap, nu, stap == 0 ? WACHT_EERST : WACHT_TERUG);
            if (over > 0) {
                SpZij.balk(p, T + "wacht", over);
                // Sound and ash play during 5 of every 20 ticks; the bass pitch falls as the
                // countdown runs, e.g. 0.5+10*0.05=1.0 at ten seconds left.
                if (nu % 20 < 5) {
                    level.sendParticles(p, ParticleTypes.ASH, true, false,
                            trap.x, trap.y + 4, trap.z, 30, 4, 3, 4, 0);
                    SpZij.geluid(p, SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f, 0.5f + over * 0.05f);
                }
            } else if (over == 0) {
                schipKomt(p, level, stap);
            } else if (WACHT.containsKey(p.getUUID())) {
                WACHT.remove(p.getUUID());
            }
            // While a wait is needed the step handlers below never run.
            return;
        }

        switch (stap) {
            case 1 -> {
                if (opDek(p.position(), dek)) hakker(p, level);
            }
            case 2 -> lantaarns(p, level);
            case 3 -> {
                if (opDek(p.position(), dek)) terug(p, level);
            }
        }
    }

    /** Op het dek: binnen 4 blokken en niet lager dan een blok onder het dek. */
    static boolean opDek(Vec3 pos, Vec3 dek) {
        // Uses a 4-block radius, but only at most one block below deck height, so a player just
        // under the deck does not count.
        return SpZij.bij(pos, dek, 4) && pos.y >= dek.y - 1;
    }

    static void schipKomt(ServerPlayer p, ServerLevel level, int stap) {
        SCHIP_VOOR.add(p.getUUID());
        plaats(level);
        SpZij.geluid(p, SoundEvents.BELL_BLOCK, 0.8f, 0.5f);
        if (stap == 0) {
            BlockPos anker = SpZij.plek(level, "guhlander_trap");
            // When the anchor is missing or the cutscene does not start, the step advances at
            // once; otherwise it advances in the cutscene's callback.
            if (anker == null || !Cutscenes.speel(p, SpZijScenes.GUHLANDER, anker, Rotation.NONE,
                    s -> ln().verder(s, 0))) ln().verder(p, 0);
        } else {
            SpZij.titel(p, T + "terug.titel", T + "terug.onder");
        }
    }

    // ─── de hakker (stap 1) ───────────────────────────────────────────────────

    static void hakker(ServerPlayer p, ServerLevel level) {
        BlockPos anker = SpZij.plek(level, "guhlander_dek");
        if (anker == null) return;
        // Advancing and sending the player down happen together and only if verder accepts step 1,
        // so a repeated trigger does not teleport them again.
        if (!Cutscenes.speel(p, SpZijScenes.HAKKER, anker, Rotation.NONE,
                s -> { if (ln().verder(s, 1)) omlaag(s); })) {
            // Scene niet gestart: dezelfde stap zonder de film.
            if (!Cutscenes.bezig(p) && ln().verder(p, 1)) omlaag(p);
        }
    }

    // ─── de lantaarns (stap 2) ────────────────────────────────────────────────

    static void lantaarns(ServerPlayer p, ServerLevel level) {
        for (int i = 1; i <= LANTAARNS; i++) {
            String naam = "lantaarn_" + i;
            Vec3 plek = SpZij.voeten(level, "zij_lantaarn_" + i);
            // A lantern is hidden when its marker is missing, it was already collected, or the
            // player is more than 64 blocks away; the others are placed again on every tick.
            if (plek == null || ln().vlag(p, naam) || p.position().distanceTo(plek) > 64) {
                SpZijEigen.weg(level, p, naam);
                continue;
            }
            SpZijEigen.ding(level, p, naam, "guhs:spooklantaarn", plek.add(0, 0.5, 0), 1.2f);
            level.sendParticles(p, ParticleTypes.SOUL_FIRE_FLAME, true, true,
                    plek.x, plek.y + 1, plek.z, 2, 0.2, 0.3, 0.2, 0.01);
            if (SpZij.bij(p.position(), plek, PAK)) pak(p, level, i);
        }
    }

    /**
     * Checks step and flag again so repeated or late calls collect a lantern only once; level may
     * be null, and then only the entity removal is skipped.
     */
    static boolean pak(ServerPlayer p, @Nullable ServerLevel level, int i) {
        String naam = "lantaarn_" + i;
        if (ln().stap(p) != 2 || ln().vlag(p, naam)) return false;
        ln().vlag(p, naam, true);
        if (level != null) SpZijEigen.weg(level, p, naam);
        int n = gevonden(p);
        SpZij.geluid(p, SoundEvents.ITEM_PICKUP, 1f, 0.8f);
        // The chime rises with each find: n=1 gives 0.85, n=2 gives 1.0, n=3 gives 1.15.
        SpZij.geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 0.7f + n * 0.15f);
        SpZij.titel(p, T + "lantaarn.titel", T + "lantaarn.onder", n, LANTAARNS);
        // The third lantern advances the player to step 3.
        if (n >= LANTAARNS) {
            SpZij.merk(p, T + "lantaarn.alle");
            ln().verder(p, 2);
        }
        return true;
    }

    static int gevonden(ServerPlayer p) {
        int n = 0;
        for (int i = 1; i <= LANTAARNS; i++) if (ln().vlag(p, "lantaarn_" + i)) n++;
        return n;
    }

    // ─── terug (stap 3) ───────────────────────────────────────────────────────

    static void terug(ServerPlayer p, ServerLevel level) {
        // Looks up the captain before advancing; if verder refuses step 3 nothing else happens,
        // which keeps the reward from being given twice.
        Entity kapitein = SpZijEigen.get(level, p, KAPITEIN);
        if (!ln().verder(p, 3)) return;
        if (kapitein instanceof SponsguhWezen w) {
            w.zetAnimatie("juich");
            Praat.scene(p, "einde2_sp_zij_guhlander_dank", java.util.List.of(
                    new Praat.Regel(w, "", T + "dank.1"),
                    new Praat.Regel(w, "", T + "dank.2"),
                    new Praat.Regel(w, "", T + "dank.3")));
        } else {
            // Without a captain entity the first and last thank-you lines are sent as voice lines
            // under the captain's name.
            SpZij.stem(p, naam(), T + "dank.1");
            SpZij.stem(p, naam(), T + "dank.3");
        }
        beloon(p);
        // Later terug naar de trap, als de speler dan nog op het dek staat en niet praat.
        StapHint.later(p, 800, s -> {
            Vec3 dek = SpZij.voeten(s.level(), "guhlander_dek");
            if (dek != null && opDek(s.position(), dek) && !Praat.bezig(s)) omlaag(s);
        });
    }

    /** Eens per speler: de spooklantaarn en het bijbehorende recept. */
    static void beloon(ServerPlayer p) {
        // Once eenmalig reports the item was already given, neither the recipe nor the title and
        // sound are given again.
        if (!SpZij.eenmalig(ln(), p, "spooklantaarn",
                new ItemStack(E2SponsguhFeature.SPOOKLANTAARN.get().asItem()))) return;
        ResourceKey<Recipe<?>> recept = ResourceKey.create(Registries.RECIPE, Guhs.id("spooklantaarn"));
        p.awardRecipesByKey(java.util.List.of(recept));
        SpZij.titel(p, T + "klaar.titel", T + "klaar.onder");
        SpZij.geluid(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.7f, 0.9f);
    }

    /** Zet de speler van het dek terug bij de trap, met trage val. */
    static void omlaag(ServerPlayer p) {
        ServerLevel level = p.level();
        Vec3 trap = SpZij.voeten(level, "guhlander_trap");
        if (trap == null) return;
        level.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 0.5, p.getZ(), 20, 0.4, 0.4, 0.4, 0.05);
        // Lands one block along +z from the stair marker and 0.1 above it, facing yaw 180;
        // resetting the fall distance plus 40 ticks of slow falling keeps the jump from hurting.
        p.teleportTo(level, trap.x, trap.y + 0.1, trap.z + 1, Set.of(), 180, 0, true);
        p.resetFallDistance();
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, false, false, false));
        SpZij.geluid(p, SoundEvents.PHANTOM_FLAP, 0.8f, 0.7f);
        level.sendParticles(ParticleTypes.CLOUD, trap.x, trap.y + 0.5, trap.z + 1, 20, 0.4, 0.4, 0.4, 0.05);
    }

    /** Plaatst de laag van de Guhlander, tenzij hij er al staat. */
    static boolean plaats(ServerLevel level) {
        // A placed ship is never placed a second time; a failed placement leaves both flags as
        // they were and returns false.
        if (staat) return true;
        if (Plekken.plaatsLaag(level, "bikinibodem", LAAG)) {
            staat = true;
            opgeruimd = true;
            BlockPos dek = SpZij.plek(level, "guhlander_dek");
            if (dek != null) level.sendParticles(ParticleTypes.SOUL, dek.getX() + 0.5,
                    dek.getY() + 2, dek.getZ() + 0.5, 80, 8, 4, 3, 0.02);
        }
        return staat;
    }

    static boolean nodig(MinecraftServer server, Vec3 trap) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!SCHIP_VOOR.contains(p.getUUID())) continue;
            if (p.level().dimension() != GuheindeFeature.GUHEINDE) continue;
            int stap = ln().stap(p);
            // Counts players on step 0, 1 or 3, and any player still in a cutscene, as needing the
            // ship.
            if (stap > 1 && stap != 3 && !Cutscenes.bezig(p)) continue;
            if (p.position().distanceTo(trap) < NODIG_BEREIK) return true;
        }
        return false;
    }

    /** Elke seconde: de Guhlander plaatsen als iemand hem nodig heeft, anders opruimen. */
    static void serverTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once per 20 ticks, on the tick where the count modulo 20 is 7.
        if (server.getTickCount() % 20 != 7) return;
        ServerLevel level = SpZij.guheinde(server);
        Vec3 trap = level == null ? null : SpZij.voeten(level, "guhlander_trap");
        if (trap == null) return;
        boolean nodig = nodig(server, trap);
        if (nodig) {
            plaats(level);
            return;
        }
        if (!staat && opgeruimd) return;

        // Niet opruimen zolang er nog een speler aan boord staat.
        BlockPos o = SpZij.oorsprong(level);
        Plekken.Laag laag = Plekken.blad("bikinibodem").lagen().get(LAAG);
        // Does nothing while the layer's chunks are not loaded, so neither the aboard check nor
        // the removal runs on unloaded terrain.
        if (o == null || laag == null || !level.hasChunksAt(o.offset(laag.pos()), o.offset(laag.pos()).offset(laag.grootte()))) return;
        BlockPos a = o.offset(laag.pos());
        // Box spanning the layer, widened by 1 sideways and 2 up and down, then raised 4 blocks;
        // only players more than 6 blocks above the layer's corner count as aboard.
        AABB aanBoord = new AABB(Vec3.atLowerCornerOf(a), Vec3.atLowerCornerOf(a.offset(laag.grootte()))).inflate(1, 2, 1).move(0, 4, 0);
        if (!level.getEntitiesOfClass(ServerPlayer.class, aanBoord, speler -> speler.getY() > a.getY() + 6).isEmpty()) return;

        // Removes every player's captain before the ship itself goes.
        for (ServerPlayer q : server.getPlayerList().getPlayers()) SpZijEigen.weg(level, q, KAPITEIN);
        if (Plekken.ruimLaag(level, "bikinibodem", LAAG)) {
            staat = false;
            opgeruimd = true;
        }
    }

    // ─── val-opvang en klik op de spookkapitein ───────────────────────────────

    static void opVal(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (p.level().dimension() != GuheindeFeature.GUHEINDE) return;
        BlockPos o = SpZij.oorsprong(p.level());
        if (o == null) return;
        // Player position relative to the origin, e.g. origin x 1000 and player x 1130 gives
        // x=130, which lies in 120..152.
        int x = p.getBlockX() - o.getX(), z = p.getBlockZ() - o.getZ();
        if (x >= VOET_X0 && x <= VOET_X1 && z >= VOET_Z0 && z <= VOET_Z1)
            event.setDamageMultiplier(0f);
    }

    static boolean klik(SponsguhWezen w, ServerPlayer p) {
        // Returns false for other cast members or someone else's captain, so the click is left for
        // other handlers.
        if (w.cast() != Cast.SPOOKKAPITEIN || !Boomkoepel.isOnze(w, p, "spookkapitein")) return false;
        w.getLookControl().setLookAt(p);
        w.zetAnimatie("spook");
        int stap = ln().stap(p); ServerLevel level = p.level();
        Vec3 dek = SpZij.voeten(level, "guhlander_dek");
        // On step 1 or 3 a click on the deck does the same as reaching the deck in tick.
        if (stap == 1 && dek != null && opDek(p.position(), dek)) hakker(p, level);
        else if (stap == 3 && dek != null && opDek(p.position(), dek)) terug(p, level);
        else if (stap >= 4) {
            // Wisselt elke 40 ticks tussen twee afscheidsregels.
            GuhQuests.say(p, w, T + "na." + (1 + Math.floorMod(p.level().getGameTime() / 40, 2)));
        } else
            GuhQuests.say(p, w, T + "klik");
        return true;
    }

    static String naam() {
        return "entity.guhs.spookkapitein";
    }

    /**
     * Drops one player's wait, notice and fetched-ship entries.
     */
    static void vergeet(UUID id) {
        WACHT.remove(id);
        AF_GEMELD.remove(id);
        SCHIP_VOOR.remove(id);
    }

    /**
     * Clears the shared ship flags and the wait and fetched sets for every player.
     */
    static void reset() {
        staat = false;
        opgeruimd = false;
        SCHIP_VOOR.clear();
        WACHT.clear();
    }
}

/*
 * Runs the fire-temple side quest as a step machine on the Verhaallijn returned by ln(). At step 0
 * Shyu's dialogue starts the line. At step 1 a fire power used near each of five door slots sets a
 * per-player flag. At step 2 the player can pass through the doors, and entering the sanctuary
 * zone plays the Roku scene. At step 3 Roku's talk ends in an answer that closes the quest with a
 * one-time reward. register() hooks roles, the power callback, the per-player block appearance,
 * the visibility rule and the dialogue listener into shared registries, while two concurrent maps
 * hold per-player tick state that vergeet(UUID) clears.
 */
package nl.qualero.guhs.feature.einde2.zij;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Bewoners;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.deco.E2DecoFeature;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.wereld.QuestRol;
import nl.qualero.guhs.registry.ModItems;

public final class Vuurtempel {

    /**
     * Prefix for every translation key built in this file; keys are formed by plain concatenation,
     * so Q + "welkom" becomes "quest.guhs.einde2_zij.vuur.welkom".
     */
    static final String Q = "quest.guhs.einde2_zij.vuur.";
    /**
     * Place name used both for the element gate in Shyu's step 0 and for every ZijPlek.bij lookup
     * of the temple copy near the player.
     */
    static final String S = "vuurtempel_roku";
    /**
     * Door count used by every loop over slots "vuurdeur_1".."vuurdeur_5" and flags
     * "deur_1".."deur_5"; it also makes the total that completes step 1.
     */
    public static final int DEUREN = 5;

    /**
     * Shared by Praat.scene and Praat.luister, so the option picked in Roku's scene is routed back
     * to rokuAntwoord.
     */
    static final String SLEUTEL_ROKU = "einde2_zij_roku";

    /** Laatste deur-passage per speler — voorkomt heen-en-weer. */
    private static final Map<UUID, Long> DOOR = new ConcurrentHashMap<>();
    /** Of de speler bij de vorige tick in het heiligdom stond. */
    private static final Map<UUID, Boolean> IN_HEILIGDOM = new ConcurrentHashMap<>();

    private Vuurtempel() {
    }

    static Verhaallijn ln() {
        return ZijLijnen.VUUR;
    }

    /**
     * Binds the two NPC kinds to their place keys and adds this quest's handlers to shared hooks;
     * tick and vergeet are not hooked here.
     */
    static void register() {
        NpcRollen.zet(GuhNpcEntity.Kind.VUURWIJZE_SHYU, "vuurtempel_roku/shyu", new ShyuRol());
        NpcRollen.zet(GuhNpcEntity.Kind.ROKU_GUH, "vuurtempel_roku/roku", new RokuRol());
        Krachten.NA_GEBRUIK.add(Vuurtempel::kracht);
        Schijn.registreer(Vuurtempel::schijn);
        Bewoners.BIJ_MAKEN.add(Vuurtempel::zicht);
        Praat.luister(SLEUTEL_ROKU, Vuurtempel::rokuAntwoord);
    }

    /**
     * Only the Roku spawned at that exact place key is limited through Zicht to this line's id
     * with the bounds 3 and 99; other spawns are left untouched.
     */
    static void zicht(Entity e, String plek) {
        if (plek.equals("vuurtempel_roku/roku")) {
            Zicht.alleenBij(e, ln().id(), 3, 99);
        }
    }

    // --------------------------------------------------------------- Shyu

    static final class ShyuRol extends QuestRol {
        ShyuRol() {
            super(ZijLijnen.VUUR);
        }

        @Override
        protected void praat(GuhNpcEntity npc, ServerPlayer p, int stap) {
            npc.speel("wenk");
            switch (stap) {
                case 0 -> {
                    // Zij.element has already spoken the refusal when it returns false, so the
                    // line is only begun once the fire element is learned.
                    if (!Zij.element(p, S, npc)) return;
                    ln().begin(p);
                    scherm(p, npc, Q + "welkom",
                            new Praat.Optie(1, Q + "optie.ja"),
                            new Praat.Optie(2, Q + "optie.wie"));
                }
                case 1 -> {
                    // The remaining count is derived from the flags: with doors 1 and 4 lit, aan
                    // returns 2 and Shyu reports 5 - 2 = 3.
                    zeg(p, npc, Q + "deur_nog", DEUREN - aan(p));
                    hint(p, Q + "hint.deuren");
                }
                case 2 -> {
                    zeg(p, npc, Q + "open");
                    hint(p, Q + "hint.heiligdom");
                }
                case 3 -> {
                    zeg(p, npc, Q + "roku_wacht");
                    hint(p, Q + "hint.roku");
                }
                // Picks one of three thank-you keys, suffix 0, 1 or 2.
                default -> zeg(p, npc, Q + "shyu_dank."
                        + p.getRandom().nextInt(3));
            }
        }

        @Override
        protected void antwoord(GuhNpcEntity npc, ServerPlayer p, int stap, int optie) {
            // Options only matter in the opening dialogue; later steps use plain lines without
            // choices.
            if (stap != 0) {
                return;
            }
            // Option 2 shows the explanation with only the yes option, so the player always ends
            // on option 1.
            if (optie == 2) {
                scherm(p, npc, Q + "uitleg", new Praat.Optie(1, Q + "optie.ja"));
            } else if (optie == 1 && verder(p, 0)) {
                zeg(p, npc, Q + "deuren");
                hint(p, Q + "hint.deuren");
            }
        }
    }

    // --------------------------------------------------------------- Roku

    static final class RokuRol extends QuestRol {
        RokuRol() {
            super(ZijLijnen.VUUR);
        }

        @Override
        protected void praat(GuhNpcEntity npc, ServerPlayer p, int stap) {
            npc.speel("raad");
            // The five-line scene ends in one option whose answer arrives in rokuAntwoord through
            // SLEUTEL_ROKU.
            if (stap == 3) {
                Praat.scene(p, SLEUTEL_ROKU, List.of(
                        new Praat.Regel(npc, "", Q + "roku.1"),
                        new Praat.Regel(npc, "", Q + "roku.2"),
                        new Praat.Regel(npc, "", Q + "roku.3"),
                        new Praat.Regel(npc, "", Q + "roku.4"),
                        new Praat.Regel(npc, "", Q + "roku.5")),
                        new Praat.Optie(1, Q + "optie.dank_roku"));
            } else if (stap > 3) {
                zeg(p, npc, Q + "roku_later."
                        + p.getRandom().nextInt(3));
            } else {
                zeg(p, npc, Q + "roku_vroeg");
            }
        }
    }

    /** Na het gesprek met Roku: de quest rondt af en de beloning volgt. */
    private static void rokuAntwoord(ServerPlayer p, Entity spreker, int optie) {
        // All three conditions must hold: a non-negative option, the line still on step 3, and a
        // successful verder(p, 3); answering the scene again after completion therefore does
        // nothing.
        if (optie < 0 || ln().stap(p) != 3 || !ln().verder(p, 3)) {
            return;
        }
        Zij.stem(p, Q + "naam.roku", Q + "roku_klaar");
        // The named one-time grant "beloning" keeps the vlam item and 16 kaas knabbels from being
        // handed out twice, even if this path runs again.
        Zij.eenmalig(ln(), p, "beloning",
                new ItemStack(E2DecoFeature.EEUWIGE_VLAM_ITEM.get()),
                new ItemStack(ModItems.KAAS_KNABBELS.get(), 16));
        Zij.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.8f, 1.1f);
        // The listener may pass no speaker; the flame burst is then skipped while the reward still
        // follows.
        if (spreker != null) {
            p.level().sendParticles(ParticleTypes.FLAME,
                    spreker.getX(), spreker.getY() + 1.5, spreker.getZ(),
                    30, 0.5, 0.8, 0.5, 0.02);
        }
    }

    // --------------------------------------------------------------- de deuren

    static int aan(ServerPlayer p) {
        // Counts the set door flags, giving a value from 0 to DEUREN.
        int n = 0;
        for (int i = 1; i <= DEUREN; i++) {
            n += ln().vlag(p, "deur_" + i) ? 1 : 0;
        }
        return n;
    }

    /**
     * Een vuurkracht vlak bij een deur steekt die aan; branden alle vijf, dan gaat
     * de quest een stap verder.
     */
    static void kracht(ServerPlayer p, Krachten.Kracht k) {
        // Only fire-element powers count, and only while the line is on step 1.
        if (k.element() != Einde2Ids.Element.VUUR || ln().stap(p) != 1) {
            return;
        }
        // Without a temple copy within 8 of the player the power does nothing here.
        var kopie = ZijPlek.bij(p, S, 8);
        if (kopie == null) {
            return;
        }
        for (int i = 1; i <= DEUREN; i++) {
            var slot = kopie.pos("vuurdeur_" + i);
            // The squared distance is compared with 5.5 * 5.5 = 30.25, so a slot centre 5 blocks
            // from the eyes (25) counts and one 6 blocks away (36) does not.
            if (slot == null || Vec3.atCenterOf(slot).distanceToSqr(p.getEyePosition()) > 5.5 * 5.5) {
                continue;
            }
            // The first slot in range decides: if it is already lit the player is told so and the
            // loop ends, even when a higher-numbered unlit slot is also in range.
            if (ln().vlag(p, "deur_" + i)) {
                Zij.melding(p, Q + "deur_al");
                return;
            }
            // The flag is stored before the visuals and before aan(p) runs, so the count below
            // already includes this door.
            ln().vlag(p, "deur_" + i, true);
            ServerLevel level = p.level();
            // The lit look comes from lamp() applied to the block currently at the slot and is
            // shown through Schijn for this player.
            Schijn.toon(p, slot, lamp(level.getBlockState(slot)));
            level.sendParticles(p, ParticleTypes.FLAME, true, false,
                    slot.getX() + 0.5, slot.getY() + 0.5, slot.getZ() + 0.5, 30, 0.6, 0.6, 0.6, 0.03);
            Zij.geluid(p, SoundEvents.BLAZE_SHOOT, 0.6f, 1.2f);

            int n = aan(p);
            // If the count reaches five but verder(p, 1) fails, the else branch still reports the
            // tally, e.g. 5 of 5.
            if (n >= DEUREN && ln().verder(p, 1)) {
                // Title timings 4, 50 and 10 are the fade-in, stay and fade-out passed to
                // Zij.titel.
                Zij.titel(p, Component.translatable(Q + "deuren_titel").withStyle(ChatFormatting.GOLD),
                        Component.translatable(Q + "deuren_sub"), 4, 50, 10);
                Zij.geluid(p, SoundEvents.IRON_DOOR_OPEN, 1f, 0.5f);
                Zij.geluid(p, SoundEvents.BLAZE_AMBIENT, 0.7f, 0.6f);
                Schijn.straks(p);
                Zij.stem(p, Q + "naam.shyu", Q + "deuren_open");
                Zij.hint(p, Q + "hint.heiligdom");
            } else {
                Zij.melding(p, Q + "deur_een", n, DEUREN);
            }
            // One power use lights at most one door.
            return;
        }
    }

    /** Het blok aangestoken; zonder LIT-eigenschap wordt het een shroomlight. */
    private static BlockState lamp(BlockState slot) {
        // A block with a LIT property keeps its type and is switched on; any other block is shown
        // as a shroomlight instead.
        return slot.hasProperty(BlockStateProperties.LIT)
                ? slot.setValue(BlockStateProperties.LIT, true)
                : Blocks.SHROOMLIGHT.defaultBlockState();
    }

    /** Toont aangestoken deuren als lamp; vanaf stap 2 zijn de deuropeningen leeg. */
    private static void schijn(ServerPlayer p, java.util.Map<net.minecraft.core.BlockPos, BlockState> gewenst) {
        // Fills the caller's map of wanted block states for this player; positions not added keep
        // their real state.
        int stap = ln().stap(p);
        // Before the line is begun no doors change.
        if (stap < 1) {
            return;
        }
        // Uses a radius of 32 rather than the 8 of kracht and tick, so the changed doors are seen
        // from further away.
        var kopie = ZijPlek.bij(p, S, 32);
        if (kopie == null) {
            return;
        }
        ServerLevel level = p.level();
        for (int i = 1; i <= DEUREN; i++) {
            var slot = kopie.pos("vuurdeur_" + i);
            if (slot == null) {
                continue;
            }
            // From step 2 each slot is the centre of a 3-by-3 opening in the X-Y plane (dx and dy
            // from -1 to 1, Z fixed), so 9 positions per door, 45 in total, are shown as air.
            if (stap >= 2) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        gewenst.put(slot.offset(dx, dy, 0), Blocks.AIR.defaultBlockState());
                    }
                }
            } else if (ln().vlag(p, "deur_" + i)) {
                gewenst.put(slot, lamp(level.getBlockState(slot)));
            }
        }
    }

    // --------------------------------------------------------------- het heiligdom

    /**
     * Vanaf stap 2: laat de speler door de deuren heen en start de zonnestraal bij
     * het binnenkomen van het heiligdom.
     */
    static void tick(ServerPlayer p) {
        // Does nothing before step 2, when the doors have opened.
        int stap = ln().stap(p);
        if (stap < 2) {
            return;
        }
        var kopie = ZijPlek.bij(p, S, 8);
        if (kopie == null) {
            // Leaving the temple area clears the inside flag, so coming back later counts as a
            // fresh entry.
            IN_HEILIGDOM.remove(p.getUUID());
            return;
        }
        AABB heiligdom = kopie.zone("heiligdom");
        // Without a sanctuary zone neither doors nor entry are handled, and the inside flag is
        // left as it was.
        if (heiligdom == null) {
            return;
        }
        long nu = p.level().getGameTime();
        Long laatst = DOOR.get(p.getUUID());
        // A passage blocks further door checks for 15 ticks: after one at tick 100, tick 115 gives
        // 15 and is skipped, tick 116 gives 16 and checks again.
        if (laatst == null || nu - laatst > 15) {
            deur(p, kopie, heiligdom, nu);
        }
        // Alleen op het moment van binnenkomen, zolang de quest op stap 2 staat.
        boolean binnen = heiligdom.contains(p.position());
        // put returns the previous value; a null on the first tick counts as outside, so a player
        // already standing inside at that moment also triggers the scene.
        Boolean was = IN_HEILIGDOM.put(p.getUUID(), binnen);
        if (binnen && !Boolean.TRUE.equals(was) && stap == 2) {
            zonnestraal(p, kopie);
        }
    }

    private static void deur(ServerPlayer p, ZijPlek.Kopie kopie, AABB heiligdom, long nu) {
        // The doors are taken to sit in a wall across Z; the centre of the zone along Z tells
        // which side of each wall is inside.
        double midZ = (heiligdom.minZ + heiligdom.maxZ) / 2;
        for (int i = 1; i <= DEUREN; i++) {
            var slot = kopie.pos("vuurdeur_" + i);
            if (slot == null) {
                continue;
            }
            double muur = slot.getZ() + 0.5;
            // Van de muur naar het midden van het heiligdom.
            double richting = Math.signum(midZ - muur);
            // Offsets are measured from the slot centre in X and the wall plane in Z.
            double dx = p.getX() - (slot.getX() + 0.5);
            double dz = p.getZ() - muur;
            // The feet level is one below the slot, the bottom row of the 3-high opening that
            // schijn clears.
            double voet = slot.getY() - 1;
            // The player must stand within 1.3 of the door in X and 1.45 in Z, with feet between
            // 0.6 below and 1.2 above that level.
            if (Math.abs(dx) > 1.3 || Math.abs(dz) > 1.45
                    || p.getY() < voet - 0.6 || p.getY() > voet + 1.2) {
                continue;
            }
            // Wie voor de deur staat en erdoorheen kijkt, wordt naar de andere kant gezet.
            Vec3 kijk = p.getLookAngle();
            // Worked case: wall at Z 10.5, zone centre at Z 20, so richting is +1; a player at Z
            // 9.8 (dz -0.7) looking with Z component 0.6 goes inward and lands at 10.5 + 1.7 =
            // 12.2.
            boolean naarBinnen = dz * richting < 0 && kijk.z * richting > 0.35;
            boolean naarBuiten = dz * richting > 0 && kijk.z * richting < -0.35;
            if (naarBinnen || naarBuiten) {
                double doelZ = muur + richting * (naarBinnen ? 1.7 : -1.7);
                // The time is recorded so tick skips door checks for the next 15 ticks and the
                // player is not sent straight back.
                DOOR.put(p.getUUID(), nu);
                // X and facing are kept; only Z is moved and Y is set to the feet level.
                p.teleportTo(p.level(), p.getX(), voet, doelZ, Set.of(), p.getYRot(), p.getXRot(), false);
                p.level().sendParticles(p, ParticleTypes.FLAME, true, false,
                        slot.getX() + 0.5, slot.getY(), slot.getZ() + 0.5, 20, 0.6, 1.0, 0.3, 0.02);
                Zij.geluid(p, SoundEvents.FIRECHARGE_USE, 0.5f, 0.7f);
                Schijn.straks(p);
                // At most one door moves the player per tick.
                return;
            }
        }
    }

    /** Speelt de Roku-scene bij het beeld; daarna gaat de quest naar stap 3. */
    static void zonnestraal(ServerPlayer p, ZijPlek.Kopie kopie) {
        BlockPos anker = kopie.pos("roku_beeld");
        // The scene needs the statue anchor and does not start while another cutscene is playing
        // for the player.
        if (anker == null || Cutscenes.bezig(p)) {
            return;
        }
        Cutscenes.speel(p, ZijScenes.ROKU, anker, Rotation.NONE, speler -> {
            // The step only moves from 2 to 3 once the scene has finished; Zicht is then
            // re-evaluated for the player under the new step.
            if (ln().verder(speler, 2)) {
                Zicht.kijkOpnieuw(speler);
                Zij.hint(speler, Q + "hint.roku");
            }
        });
    }

    /**
     * Drops both per-player map entries; without this call they stay until overwritten.
     */
    static void vergeet(UUID id) {
        DOOR.remove(id);
        IN_HEILIGDOM.remove(id);
    }
}

/*
 * Runs a side quest through steps 0 to 3 of the zeemeerman story line. Tick checks move the player
 * on by distance, and klik sends clicks on the two heroes to the same step handlers. Step 0 plays
 * a cutscene, step 1 shows a floating lead to pick up, step 2 returns it with a dialogue, and step
 * 3 sets a "lunch" flag at the door marker and clears it at the merman, giving a cape once. While
 * on step 3, the player gets a particle boat outline and speed. Two per-player maps throttle the
 * bump and horn cues.
 */
package nl.qualero.guhs.feature.einde2.spzij;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.einde2.sponsguh.Cast;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.einde2.verhaal.Richting;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.VerhaalSync;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;

/**
 * Zijverhaal met Zeemeerman Guh en Mosselguh: de riem, de lunch en de heldencape.
 */
public final class Helden {

    private Helden() {}

    /**
     * Every step read, flag and advance in this class goes through this one shared line.
     */
    static Verhaallijn zeemeermanLijn() { return SpZijLijnen.ZEEMEERMAN_LIJN; }

    static void tick(ServerPlayer p, ServerLevel level, long nu) {
        // The step is read once, so an advance made during this call is only acted on in the next
        // call.
        int stap = zeemeermanLijn().stap(p);
        // Any step other than 1 removes the display lead, even during cutscenes or while the quest
        // is closed, so it vanishes after pickup.
        if (stap != 1) SpZijEigen.weg(level, p, RIEM);
        if (Cutscenes.bezig(p) || !SpZij.open(p)) return;
        Vec3 zeemeerman = SpZij.voeten(level, "zeemeerman");
        // The boat runs before the dialogue and null checks, so the outline keeps showing while
        // someone talks.
        if (stap == 3) bootmobiel(p, level, nu);
        if (Praat.bezig(p) || zeemeerman == null) return;
        switch (stap) {
            case 0 -> { if (SpZij.bij(p.position(), zeemeerman, 3.0)) bezoek(p, level); }
            case 1 -> riem(p, level, nu);
            case 2 -> { if (SpZij.bij(p.position(), zeemeerman, 3.0)) riemTerug(p, level); }
            case 3 -> {
                Vec3 deur = SpZij.voeten(level, "mobiel_start");
                // Without the flag, coming within 3.5 of the door marker picks up the lunch. With
                // it, reaching the merman delivers it.
                if (!zeemeermanLijn().vlag(p, "lunch") && SpZij.bij(p.position(), deur, 3.5)) lunchOpgehaald(p);
                else if (zeemeermanLijn().vlag(p, "lunch") && SpZij.bij(p.position(), zeemeerman, 3.5)) lunchTerug(p, level);
            }
            // Later steps do nothing here; klik handles chatter after the quest.
            default -> {}
        }
    }

    static void bezoek(ServerPlayer p, ServerLevel level) {
        BlockPos anker = SpZij.plek(level, "zeemeerman");
        if (anker == null) return;
        // If the cutscene starts, its end callback advances from step 0.
        if (Cutscenes.speel(p, SpZijScenes.HELDEN, anker, Rotation.NONE,
                s -> zeemeermanLijn().verder(s, 0))) return;
        // When no cutscene starts and none is running, the line advances directly so step 0 cannot
        // stall.
        if (!Cutscenes.bezig(p)) zeemeermanLijn().verder(p, 0);
    }

    /* ======================== DE RIEM ======================== */

    static void riem(ServerPlayer p, ServerLevel level, long nu) {
        Vec3 plek = SpZij.voeten(level, "riem");
        if (plek == null) return;
        // Beyond 48 blocks the display lead is removed and nothing else runs.
        if (p.position().distanceTo(plek) > 48) { SpZijEigen.weg(level, p, RIEM); return; }
        SpZijEigen.ding(level, p, RIEM, "minecraft:lead", plek.add(0, 0.45, 0), 1f);
        level.sendParticles(p, ParticleTypes.END_ROD, true, true,
                plek.x, plek.y + 0.8, plek.z, 2, 0.2, 0.2, 0.2, 0.01);

        // Inside the invisible boat zone, the bump cue fires at most once per gap of more than 200
        // in nu: after nu=1000, the next is at 1201.
        if (Boomkoepel.inZone(level, "onzichtbare_boot", p.position())) {
            Long laatst = BONK.get(p.getUUID());
            if (laatst == null || nu - laatst > 200) {
                BONK.put(p.getUUID(), nu);
                SpZij.geluid(p, SoundEvents.WOOD_HIT, 1f, 0.6f);
                SpZij.merk(p, TEXT_PREFIX + "bonk");
                Vec3 m = Boomkoepel.zoneMidden(level, "onzichtbare_boot");
                // Yaw 0 lays the outline lengthwise along z around the zone centre.
                if (m != null) omtrek(level, p, m, 0f);
            }
        }
        if (SpZij.bij(p.position(), plek, GRAB_RANGE)) pakRiem(p, level);
    }

    /** Pakt de riem op, alleen op stap 1; geeft terug of de lijn verder ging. */
    static boolean pakRiem(ServerPlayer p, @Nullable ServerLevel level) {
        // The step check makes repeat calls harmless: once on step 2, this returns false without
        // effects.
        if (zeemeermanLijn().stap(p) != 1) return false;
        // With no level the lead stays, and tick removes it on the next call since the step is no
        // longer 1.
        if (level != null) SpZijEigen.weg(level, p, RIEM);
        SpZij.geluid(p, SoundEvents.ITEM_PICKUP, 1f, 0.9f);
        SpZij.geluid(p, SoundEvents.NOTE_BLOCK_PLING.value(), 0.9f, 1.6f);
        SpZij.titel(p, TEXT_PREFIX + "riem.titel", TEXT_PREFIX + "riem.onder");
        return zeemeermanLijn().verder(p, 1);
    }

    static void riemTerug(ServerPlayer p, ServerLevel level) {
        // The dialogue plays only when advancing from step 2 succeeds, so a second call does
        // nothing.
        if (!zeemeermanLijn().verder(p, 2)) return;
        SponsguhWezen z = held(level, Cast.ZEEMEERMAN_GUH);
        SponsguhWezen m = held(level, Cast.MOSSELGUH);
        if (z != null) {
            z.zetAnimatie("held");
            z.getLookControl().setLookAt(p);
            // If Mosselguh is not found, the merman speaks its line too.
            Praat.scene(p, BAND, List.of(
                    new Praat.Regel(z, "", TEXT_PREFIX + "band.1"),
                    new Praat.Regel(m != null ? m : z, "", TEXT_PREFIX + "band.2"),
                    new Praat.Regel(z, "", TEXT_PREFIX + "band.3"),
                    new Praat.Regel(z, "", TEXT_PREFIX + "band.4")));
        } else {
            // Without the merman entity, only the last two lines are voiced.
            SpZij.stem(p, "entity.guhs.zeemeerman_guh", TEXT_PREFIX + "band.3");
            SpZij.stem(p, "entity.guhs.zeemeerman_guh", TEXT_PREFIX + "band.4");
        }
    }

    /* ======================== DE LUNCH ======================== */

    static void lunchOpgehaald(ServerPlayer p) {
        // Guarded so pickup effects fire once per trip and only on step 3.
        if (zeemeermanLijn().stap(p) != 3 || zeemeermanLijn().vlag(p, "lunch")) return;
        zeemeermanLijn().vlag(p, "lunch", true);
        // Runs after the flag is set, so the sync sees the new value.
        VerhaalSync.sync(p);
        SpZij.geluid(p, E2SponsguhFeature.BESTELBEL.get(), 1f, 1f);
        SpZij.titel(p, TEXT_PREFIX + "lunch.titel", TEXT_PREFIX + "lunch.onder");
        Vec3 thuis = SpZij.voeten(p.level(), "zeemeerman");
        // The chat hint gives the direction from the player's eyes to the merman. It is skipped
        // when that marker is missing.
        if (thuis != null) p.sendSystemMessage(Component.literal("➜ ").withStyle(ChatFormatting.GOLD)
                .append(Component.translatable(TEXT_PREFIX + "lunch.terug", Richting.van(p.getEyePosition(), thuis))
                        .withStyle(ChatFormatting.YELLOW)));
    }

    static void lunchTerug(ServerPlayer p, ServerLevel level) {
        // The flag is cleared only after the advance succeeds, so a failed advance keeps the lunch
        // carried.
        if (!zeemeermanLijn().vlag(p, "lunch")) return;
        if (!zeemeermanLijn().verder(p, 3)) return;
        zeemeermanLijn().vlag(p, "lunch", false);
        SponsguhWezen z = held(level, Cast.ZEEMEERMAN_GUH);
        SponsguhWezen m = held(level, Cast.MOSSELGUH);
        if (z != null) {
            z.zetAnimatie("juich");
            Praat.scene(p, DANK, List.of(
                    new Praat.Regel(z, "", TEXT_PREFIX + "dank.1"),
                    new Praat.Regel(m != null ? m : z, "", TEXT_PREFIX + "dank.2"),
                    new Praat.Regel(z, "", TEXT_PREFIX + "dank.3")));
        } else {
            SpZij.stem(p, "entity.guhs.zeemeerman_guh", TEXT_PREFIX + "dank.3");
        }
        // The title and sound play only when the once-only "heldencape" reward is given.
        if (SpZij.eenmalig(zeemeermanLijn(), p, "heldencape", new ItemStack(
                ModItems.clothingItem(GuhClothes.SPONSGUH_HELDENCAPE)))) {
            SpZij.titel(p, TEXT_PREFIX + "klaar.titel", TEXT_PREFIX + "klaar.onder");
            SpZij.geluid(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.7f, 1f);
        }
    }

    /* ======================== BOOTMOBIEL ======================== */

    static final String DANK = "einde2_sp_zij_helden_dank";

    /**
     * Last nu of the bump cue per player UUID.
     */
    private static final Map<UUID, Long> BONK = new ConcurrentHashMap<>();
    /**
     * Last nu of the horn cue per player UUID.
     */
    private static final Map<UUID, Long> TOET = new ConcurrentHashMap<>();

    /** Stap 3: toont de bootomtrek rond de speler, geeft snelheid en toetert af en toe. */
    static void bootmobiel(ServerPlayer p, ServerLevel level, long nu) {
        Vec3 thuis = SpZij.voeten(level, "zeemeerman");
        // Only within 96 blocks of the merman.
        if (thuis == null || p.position().distanceTo(thuis) > 96) return;
        // Skipped while airborne and falling faster than 0.6 blocks per tick.
        if (!p.onGround() && p.getDeltaMovement().y < -0.6) return;
        omtrek(level, p, p.position(), p.getYRot());
        p.addEffect(new MobEffectInstance(MobEffects.SPEED, 30, 0, false, false, false));

        Long laatst = TOET.get(p.getUUID());
        // The horn uses the same more-than-200 gap as the bump.
        if (laatst == null || nu - laatst > 200) {
            TOET.put(p.getUUID(), nu);
            SpZij.geluid(p, E2SponsguhFeature.MOBIEL_TOET.get(), 0.8f, 1.3f);
            SpZij.balk(p, TEXT_PREFIX + "toet");
        }
    }

    /**
     * De omtrek van 't bootje, neergelegd als deeltjes voor alleen deze speler.
     * `yaw` in Minecraft-graden; nul wijst naar +z.
     */
    static void omtrek(ServerLevel level, ServerPlayer p, Vec3 midden, float yaw) {
        // Yaw 0 gives forward (0, 1), which is +z. Yaw 90 gives (-1, 0), which is -x. The side
        // vector is forward turned a quarter.
        double r = Math.toRadians(yaw);
        double vx = -Math.sin(r), vz = Math.cos(r);     // `voor`
        double zx = vz, zz = -vx;                       // `zijwaarts`
        DustParticleOptions stip = new DustParticleOptions(0xF4F8FF, 0.9f);
        // a takes 11 values from -2.5 to 2.5, with a dot on each side, so 22 dots.
        for (double a = -2.5; a <= 2.5; a += 0.5) {
            for (int kant : new int[]{-1, 1}) {
                // Only a = ±2.0 and ±2.5 pass 1.8, so the ends narrow to half-width 0.9.
                double breed = Math.abs(a) > 1.8 ? 0.9 : 1.5;   // punt smaller
                double x = midden.x + vx * a + zx * breed * kant;
                double z = midden.z + vz * a + zz * breed * kant;
                // Sent only to p, one dot with zero spread.
                level.sendParticles(p, stip, true, false, x, midden.y + 0.3, z, 1, 0, 0, 0, 0);
            }
        }
        // A 23rd dot at 2.9 forward, past the last row, forms the bow point.
        level.sendParticles(p, stip, true, false, midden.x + vx * 2.9, midden.y + 0.3, midden.z + vz * 2.9, 1, 0, 0, 0, 0);
    }

    /* ======================== DE HELDEN ======================== */

    @Nullable
    static SponsguhWezen held(ServerLevel level, Cast cast) {
        // MOSSELGUH searches near "mosselguh"; every other cast searches near "zeemeerman".
        Vec3 plek = SpZij.voeten(level, cast == Cast.MOSSELGUH ? "mosselguh" : "zeemeerman");
        if (plek == null) return null;
        SponsguhWezen best = null;
        double bestD = Double.MAX_VALUE;
        // Living entities of that cast within 10 blocks of the marker. The nearest by squared
        // distance wins, and the result is null if none.
        for (SponsguhWezen w : level.getEntitiesOfClass(SponsguhWezen.class,
                new AABB(plek, plek).inflate(10), w -> w.cast() == cast && w.isAlive())) {
            double d = w.distanceToSqr(plek);
            if (d < bestD) { bestD = d; best = w; }
        }
        return best;
    }

    /**
     * Returns true when it handled the click, which requires one of the two heroes passing
     * Boomkoepel.isOnze.
     */
    static boolean klik(SponsguhWezen w, ServerPlayer p) {
        boolean zm = w.cast() == Cast.ZEEMEERMAN_GUH;
        boolean mg = w.cast() == Cast.MOSSELGUH;
        if (!zm && !mg) return false;
        if (!Boomkoepel.isOnze(w, p, zm ? "zeemeerman" : "mosselguh")) return false;
        w.getLookControl().setLookAt(p);
        if (!SpZij.open(p)) {
            w.zetAnimatie("held");
            GuhQuests.say(p, w, TEXT_PREFIX + "later." + (zm ? "zeemeerman" : "mosselguh"));
            return true;
        }
        ServerLevel level = p.level();
        // Same routing as tick but with no distance checks.
        switch (zeemeermanLijn().stap(p)) {
            case 0 -> bezoek(p, level);
            case 1 -> { w.zetAnimatie("praat");
                GuhQuests.say(p, w, TEXT_PREFIX + "klik.riem." + (zm ? "zeemeerman" : "mosselguh")); }
            case 2 -> riemTerug(p, level);
            case 3 -> {
                if (zeemeermanLijn().vlag(p, "lunch")) lunchTerug(p, level);
                else { w.zetAnimatie("praat");
                    GuhQuests.say(p, w, TEXT_PREFIX + "klik.lunch." + (zm ? "zeemeerman" : "mosselguh")); }
            }
            // Any step outside 0 to 3, such as after the quest, gets random chatter.
            default -> {
                w.zetAnimatie(p.getRandom().nextBoolean() ? "held" : "lach");
                // The suffix switches every 40 game ticks: time 0 to 39 gives 1, 40 to 79 gives 2,
                // and 80 gives 1 again.
                GuhQuests.say(p, w, TEXT_PREFIX + "na." + (zm ? "zeemeerman." : "mosselguh.")
                        + (1 + Math.floorMod(p.level().getGameTime() / 40, 2)));
            }
        }
        return true;
    }

    /**
     * Clearing both maps lets a returning player's cues fire at once.
     */
    static void vergeet(UUID id) { BONK.remove(id); TOET.remove(id); }

    static boolean isHeld(Entity e) {
        return e instanceof SponsguhWezen w && (w.cast() == Cast.ZEEMEERMAN_GUH || w.cast() == Cast.MOSSELGUH);
    }

    static final String TEXT_PREFIX = "gui.guhs.einde2_sp_zij.helden.";
    static final String RIEM = "riem";
    /**
     * Distance for picking up the lead, used with SpZij.bij.
     */
    static final double GRAB_RANGE = 1.7;
    /**
     * Scene id for the lead return dialogue.
     */
    static final String BAND = "einde2_sp_zij_helden_riem";
}

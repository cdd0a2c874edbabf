package nl.qualero.guhs.feature.einde2.h2water;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.verhaal.Duwtje;
import nl.qualero.guhs.feature.verhaal.Rustpunten;

/// Sluipen langs de wachten bij het schip van Zhao: wachtposten met een heen-en-weer
/// zwaaiende zichtkegel, rustpunten op de route en de check of de speler aankomt.
public final class Sluipen {

    /// Zichtbereik van een wacht (horizontaal, in blokken).
    public static final double ZICHT = 6.5;
    /// Zichtbereik als de speler sluipt.
    public static final double ZICHT_SLUIPEND = 3.6;
    /// Hoek rond hun richting waarbinnen ze opmerken.
    public static final double KEGEL = 36.0;
    /// Uitslag (graden) en periode (ticks) van het heen-en-weer kijken.
    public static final double ZWAAI = 42.0;
    /**
     * One full swing cycle is 140 ticks, which is 7 s.
     */
    public static final double ZWAAI_TICKS = 140.0;
    /// Routepunten die als rustpunt dienen zodra de speler erlangs komt.
    static final int[] CHECKPOINTS = {3, 6};

    private Sluipen() {}

    /// De cel: vijf blokken west en twee noord van het laatste routepunt.
    @Nullable
    static Vec3 cel(E2H2Water.Oord o) {
        BlockPos deur = laatste(o);
        // Offset -5 on x (west) and -2 on z (north), at the bottom center of that block.
        return deur == null ? null : Vec3.atBottomCenterOf(deur.offset(-5, 0, -2));
    }

    @Nullable
    static BlockPos laatste(E2H2Water.Oord o) {
        List<BlockPos> route = o.punten("sluip_route");
        return route.isEmpty() ? null : route.get(route.size() - 1);
    }

    /// Een wachtpost: oogpunt + huidige kijk-richting (YRot).
    record Wacht(int nr, Vec3 oog, float yaw) {}

    /// Kijkrichting: zwaait rond de marker-yaw, per wacht in fase verschoven.
    static float kijkt(float basis, int nr, long t) {
        // Each guard number shifts the phase by 0.37 of a cycle. Guards 1 and 2 are about 52 ticks
        // apart, and the swing stays within ±42° of the marker yaw.
        double fase = (t / ZWAAI_TICKS + nr * 0.37) * Math.PI * 2;
        return (float) (basis + ZWAAI * Math.sin(fase));
    }

    /// Pure wiskunde, geen wereld: ligt [doel] horizontaal binnen [bereik], verticaal binnen
    /// 3,5 blok en binnen de [KEGEL] rond [yaw] vanuit [oog]? Heel dichtbij telt altijd.
    /// Minecraft-yaw: 0 = +z (zuid), -90 = +x (oost).
    public static boolean inKegel(Vec3 oog, float yaw, Vec3 doel, double bereik) {
        Vec3 d = doel.subtract(oog);
        double vlak = Math.sqrt(d.x * d.x + d.z * d.z);
        if (vlak > bereik || Math.abs(d.y) > 3.5) return false; // te ver of te hoog/laag
        if (vlak < 0.8) return true;                            // vlak naast de wacht
        // atan2(-dx, dz) follows the yaw convention. A target due south (dz>0) gives 0, and due
        // east (dx>0) gives -90.
        float naar = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        // wrapDegrees brings the difference into [-180, 180), so yaw 170 and target -170 differ by
        // 20. The full cone is 72° wide.
        return Math.abs(Mth.wrapDegrees(naar - yaw)) <= KEGEL;
    }

    /// Alle wachtposten voor deze stap (met bewegende kijkrichtingen).
    static List<Wacht> wachten(E2H2Water.Oord o, int stap, long t) {
        ArrayList<Wacht> uit = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            // Guards 1 to 5; a guard whose marker is missing is skipped.
            if (stap == 9 && i == 5) continue; // bij stap 9 doet wacht 5 niet mee
            Plekken.Plek p = Plekken.plek("noordelijke_waterstam", "sluip_wacht_" + i);
            if (p == null) continue;
            // Eye point is 1.3 above the bottom center of the marker block.
            Vec3 oog = Vec3.atBottomCenterOf(o.oorsprong().offset(p.pos())).add(0, 1.3, 0);
            uit.add(new Wacht(i, oog, kijkt(p.yaw(), i, t)));
        }
        return uit;
    }

    /// Elke seconde: zet het rustpunt (begin of gepasseerd checkpoint) en kijkt of de
    /// speler zijn doel bereikt; anders wijst het de weg.
    static void seconde(ServerPlayer p, E2H2Water.Oord o, int stap) {
        List<BlockPos> route = o.punten("sluip_route");
        // The route needs a start and an end; other steps only need the branches below.
        if (route.size() < 2) return;
        ResourceKey<Level> dim = o.level().dimension();
        if (stap == 14) {
            // Maanvis halen: eerste rustpunt bij rustpunt_2.
            var vis = Rustpunten.van(p, "einde2_h2_water");
            // Set only when no rest point exists yet, so a later checkpoint is not replaced.
            if (vis == null) {
                Vec3 start = o.midden("rustpunt_2");
                if (start != null) Rustpunten.zet(p, "einde2_h2_water", dim, start, 180f);
            }
            for (int i : CHECKPOINTS) {
                // Re-set every second while within 2.2 blocks, each time with the player's current
                // facing.
                if (i < route.size() && Vec3.atBottomCenterOf(route.get(i))
                        .distanceToSqr(p.position()) < 2.2 * 2.2)
                    Rustpunten.zet(p, "einde2_h2_water", dim,
                            Vec3.atBottomCenterOf(route.get(i)), p.getYRot());
            }
            // Klaar aan het einde van de route of bij de kooi.
            if (Vec3.atBottomCenterOf(route.get(route.size() - 1)).distanceToSqr(p.position()) < 2.4 * 2.4
                    || (o.wereld("maanvis_kooi") != null
                    && Vec3.atBottomCenterOf(o.wereld("maanvis_kooi"))
                    .distanceToSqr(p.position()) < 2.6 * 2.6))
                E2H2Water.visGepakt(p);
            else E2H2Water.wijs(p, o, "maanvis_kooi");
            return;
        }
        if (stap == 9) {
            // Ontsnappen: eerste rustpunt is de cel.
            if (Rustpunten.van(p, "einde2_h2_water") == null) {
                Vec3 cel = cel(o);
                if (cel != null) Rustpunten.zet(p, "einde2_h2_water", dim, cel, 0);
            }
            for (int i : CHECKPOINTS) {
                if (i < route.size() && Vec3.atBottomCenterOf(route.get(i))
                        .distanceToSqr(p.position()) < 2.2 * 2.2)
                    Rustpunten.zet(p, "einde2_h2_water", dim,
                            Vec3.atBottomCenterOf(route.get(i)), p.getYRot());
            }
            // Ontsnapt bij het begin van de route, of laag in de haven maar niet op het schip.
            if (Vec3.atBottomCenterOf(route.get(0)).distanceToSqr(p.position()) < 3.0 * 3.0
                    || (o.in(p.position(), "haven", 0)
                        && !o.in(p.position(), "zhao_schip", 1)
                        && p.getY() < route.get(0).getY() + 2))
                E2H2Water.ontsnapt(p);
            else E2H2Water.wijs(p, o, "sluip_start");
        }
    }

    static void tick(ServerPlayer p, E2H2Water.Oord o, int stap) {
        // Only within 3 blocks of the ship area, and only while Duwtje allows it.
        if (!o.in(p.position(), "zhao_schip", 3) || !Duwtje.mag(p)) return; // alleen bij het schip
        long t = p.level().getGameTime();
        Vec3 doel = p.getEyePosition();
        double bereik = p.isShiftKeyDown() ? ZICHT_SLUIPEND : ZICHT;
        for (Wacht w : wachten(o, stap, t)) {
            // Guards more than 18 blocks away are skipped, beyond both sight ranges, which also
            // limits particles.
            if (w.oog().distanceToSqr(doel) > 18 * 18) continue;
            // Uses game time, so every nearby guard flashes in the same tick.
            if (t % 6 == 0) toonKegel(p, w); // kegel elke 6 ticks tonen
            if (inKegel(w.oog(), w.yaw(), doel, bereik) && zichtVrij(p, w.oog(), doel)) {
                gezien(p, w);
                // The first guard that sees the player handles it. The rest are not checked this
                // tick.
                return;
            }
        }
    }

    /// Vrij zicht van [oog] naar [doel]: geen blok ertussen, of de straal stopt vlak bij het doel.
    static boolean zichtVrij(ServerPlayer p, Vec3 oog, Vec3 doel) {
        BlockHitResult hit = p.level().clip(new ClipContext(
                oog, doel, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        // A hit within 0.5 block of the target still counts as clear, for example a block at the
        // player's eye.
        return hit.getType() == HitResult.Type.MISS
                || hit.getLocation().distanceToSqr(doel) < 0.5 * 0.5;
    }

    /// Toont de randen van de zichtkegel met vlammetjes.
    static void toonKegel(ServerPlayer p, Wacht w) {
        for (int kant = -1; kant <= 1; kant += 2) {
            double a = Math.toRadians(w.yaw() + kant * KEGEL);
            // Horizontal unit vector for the cone edge, using the same yaw convention as inKegel.
            Vec3 r = new Vec3(-Math.sin(a), 0, Math.cos(a));
            for (int i = 2; i <= 5; i++) {
                // Flames at 2.4 to 6.0 blocks along each edge, one block below the eye.
                Vec3 q = w.oog().add(r.scale(i * 1.2)).add(0, -1.0, 0);
                Schijn.deeltjes(p, ParticleTypes.SMALL_FLAME, q, 1, 0.02, 0);
            }
        }
    }

    static void gezien(ServerPlayer p, Wacht w) {
        p.level().playSound(null, p.blockPosition(), SoundEvents.VILLAGER_NO,
                SoundSource.HOSTILE, 1f, 0.7f);
        p.sendSystemMessage(Component.literal("<")
                .append(Component.translatable("entity.guhs.guh_npc." + GuhNpcEntity.Kind.VUURNATIE_MIKA.id()))
                .append("> ")
                .withStyle(ChatFormatting.RED)
                .append(Component.translatable("quest.guhs.einde2_h2_water.sluip.gezien." + (w.nr() % 3))
                        .withStyle(ChatFormatting.WHITE)));
        // Terug naar het rustpunt; zonder rustpunt een duw weg van de wacht.
        if (!Rustpunten.terug(p, "einde2_h2_water"))
            Duwtje.duw(p, p.position().subtract(w.oog()), 1.0);
        p.sendOverlayMessage(Component.translatable("quest.guhs.einde2_h2_water.sluip.terug")
                .withStyle(ChatFormatting.GOLD));
    }
}

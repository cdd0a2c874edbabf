package nl.qualero.guhs.feature.vadsrijk.zone8.beweging.client;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.contra.client.Z8FilmDecor;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.zone8.beweging.Z8Films;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.client.CutsceneSpeler;

/**
 * Speelt de films van zone 8 met acteurs aan de clientkant: zolang een cutscene
 * met een id op {@code vr_z8_} loopt, staan paarden, NPC's en een dubbel van de
 * speler in de clientwereld, worden ze elke tik volgens de tijd van de scène
 * geplaatst en daarna weer verwijderd.
 *
 * Levende entiteiten rond het anker die geen acteur zijn, worden tijdens de
 * film verborgen, net als de speler zelf.
 */
final class FilmSpeler {

    // Wat er is gespawnd voor de film die nu speelt.
    private static final Map<String, Entity> ACTEURS = new HashMap<>();
    /**
     * Ids of every actor, so verborgen never hides them. voeg and stop keep this in step with
     * ACTEURS.
     */
    private static final Set<Integer> IDS = new HashSet<>();
    private static @Nullable String film;
    private static @Nullable ClientLevel level;
    // Eigen, aflopende id's voor de acteurs.
    private static int volgendeId = -4_600_000;

    private FilmSpeler() {}

    static void init() {
        // CutsceneSpeler asks this test, in addition to its own, whether an entity is hidden.
        CutsceneSpeler.OOK_VERBORGEN.add(FilmSpeler::verborgen);
    }

    private static boolean verborgen(Entity e) {
        // Only living entities are hidden, and only while a film runs. The distance is compared
        // squared: 70 blocks gives 4900.
        return film != null && !IDS.contains(e.getId()) && e instanceof LivingEntity
                // De speler zelf, en alles binnen 70 blokken van het anker.
                && (e instanceof LocalPlayer || e.distanceToSqr(Vec3.atCenterOf(CutsceneSpeler.anker())) < 70 * 70);
    }

    /** Speelt er nu een film met acteurs? */
    static boolean actief() {
        return film != null;
    }

    /**
     * Elke client-tik: bij een andere scène of wereld de acteurs opnieuw
     * opbouwen, en ze daarna op de tijd van de scène plaatsen.
     */
    static void tik() {
        var mc = Minecraft.getInstance();
        var s = CutsceneSpeler.scene();
        // A scene without the vr_z8_ prefix counts as no film, which tears the actors down.
        var nu = s != null && s.id().startsWith("vr_z8_") ? s.id() : null;
        // A new scene, a lost level or a level switch always rebuilds from scratch. stop runs
        // first so the old actors leave the level they were spawned in.
        if (nu == null || mc.level == null || mc.level != level || !nu.equals(film)) {
            stop();
            // Without a player there is no one to double, so film stays null and nothing is
            // spawned.
            if (nu == null || mc.level == null || mc.player == null) {
                return;
            }
            film = nu;
            level = mc.level;
            begin(mc);
        }
        var a = Vec3.atLowerCornerOf(CutsceneSpeler.anker());
        try {
            switch (film) {
                case "vr_z8_finale" -> finale(a, CutsceneSpeler.tijd());
                case "vr_z8_burcht_schuift" -> schuift(a, CutsceneSpeler.tijd());
                // Other vr_z8_ films get no actors from begin and are not moved.
                default -> { }
            }
        } catch (RuntimeException ex) {
            // Een fout stopt de film; de tik zelf loopt door.
            LogUtils.getLogger().warn("z8 film {}", film, ex);
            // stop clears film, so on the next tick, with the scene still running, the actors are
            // rebuilt and the film is tried again.
            stop();
        }
    }

    private static void stop() {
        if (level != null) {
            for (var e : ACTEURS.values()) {
                e.stopRiding();
                level.removeEntity(e.getId(), Entity.RemovalReason.DISCARDED);
            }
        }
        // Cleared even when level is null, so the tables are always empty after stop.
        ACTEURS.clear();
        IDS.clear();
        film = null;
        level = null;
        // Ook de posities voor het decor wissen.
        Z8FilmDecor.brieO = null;
        Z8FilmDecor.brie = null;
        Z8FilmDecor.ridderO = null;
        Z8FilmDecor.ridder = null;
    }

    private static @Nullable Entity voeg(String naam, @Nullable Entity e, Vec3 p, float yaw) {
        if (e == null || level == null) {
            return null;
        }
        // Negative ids stay apart from the positive ones the game hands out. volgendeId is never
        // reset, so every actor gets a fresh id. It reaches the anchor's -4_700_000 only after
        // 100,000 actors.
        e.setId(volgendeId--);
        e.noPhysics = true;
        e.setNoGravity(true);
        e.setSilent(true);
        e.snapTo(p.x, p.y, p.z, yaw, 0);
        // Old position equals the new one, so the first frame does not interpolate from elsewhere.
        e.setOldPosAndRot();
        // Registered before addEntity, so the actor is never hidden.
        IDS.add(e.getId());
        ACTEURS.put(naam, e);
        level.addEntity(e);
        return e;
    }

    /** Maakt een entiteit van het eerste type uit de lijst dat bestaat. */
    private static @Nullable Entity maak(String... ids) {
        for (var id : ids) {
            EntityType<?> t = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(id)).orElse(null);
            if (t != null) {
                try {
                    // Creation errors are swallowed so that the next type in the list is tried.
                    var e = t.create(level, EntitySpawnReason.LOAD);
                    if (e instanceof Mob m) {
                        // No AI, so the actor only moves where zet puts it.
                        m.setNoAi(true);
                    }
                    if (e != null) {
                        return e;
                    }
                } catch (RuntimeException ignored) { }
            }
        }
        return null;
    }

    /** Een NPC met zijn eigen definitie, of anders de gegeven variant. */
    private static @Nullable Entity npc(String id, GuhVariant anders) {
        RijkGuh g = (RijkGuh) Npcs.type(id).create(level, EntitySpawnReason.LOAD);
        if (g == null) {
            return null;
        }
        var d = Npcs.van(id);
        if (d != null) {
            // A definition wins; the variant is only the fallback.
            g.stelIn(d);
        } else {
            g.setVariant(anders);
        }
        g.setCustomNameVisible(false);
        g.setNoAi(true);
        return g;
    }

    private static void begin(Minecraft mc) {
        var a = Vec3.atLowerCornerOf(CutsceneSpeler.anker());
        if (film.equals("vr_z8_burcht_schuift")) {
            voeg("tuinman", npc("z8_grasmat", GuhVariant.values()[1]), a.add(-40, 0, 14), 90);
            voeg("knecht", npc("z8_stijf", GuhVariant.values()[0]), a.add(-42, 0, 4), 90);
        } else if (film.equals("vr_z8_finale")) {
            var p1 = voeg("paard", maak("guhs:vr_eco_ridderpaard", "minecraft:horse"), a.add(Z8Films.baan(-38, 0, 2.5)), -45);
            var p2 = voeg("paard_brie", maak("guhs:vr_eco_ridderpaard", "minecraft:horse"), a.add(Z8Films.baan(38, 0, -2.5)), 135);
            rijdt(voeg("ridder", new Dubbel(level, mc.player), a, -90), p1);
            rijdt(voeg("brie", npc("z8_brie", GuhVariant.values()[0]), a, 90), p2);
            // Streng wacht 40 blokken onder zijn plek tot de ontmaskering
            // (zie finale).
            voeg("streng", maak("guhs:vr_z8raid_baas_streng"), streng(a).add(0, -40, 0), 180);
            // When no boss type exists, voeg stores nothing, and the NPC stands in for Streng.
            if (!ACTEURS.containsKey("streng")) {
                voeg("streng", npc("z8_streng", GuhVariant.values()[0]), streng(a).add(0, -40, 0), 180);
            }
            voeg("bram", npc("z8_bram", GuhVariant.values()[2]), a.add(Z8Films.BURCHT).add(-70, 0, 10), -90);
            // Het publiek: zestien toeschouwers in twee rijen langs de baan,
            // met wisselende varianten.
            var alle = GuhVariant.values();
            for (int i = 0; i < 16; i++) {
                // Eight spectators per row, from x = -30 to -30 + 7 * 8.5 = 29.5. Row one is at
                // negative z, row two at positive z, 9.5, 10.4 or 11.3 blocks out by i % 3.
                double x = -30 + (i % 8) * 8.5;
                double z = (i < 8 ? -1 : 1) * (9.5 + (i % 3) * 0.9);
                // Index (i * 5 + 3) mod at most 24 stays in range. With 24 or more variants, i = 0
                // gives 3, i = 1 gives 8 and i = 5 gives 28 % 24 = 4.
                voeg("publiek" + i, npc("z8_publiek", alle[(i * 5 + 3) % Math.min(alle.length, 24)]),
                        a.add(Z8Films.baan(x, 0, z)), (i < 8 ? 0 : 180) + 45);
            }
        }
    }

    /** De plek van Streng langs de baan uit {@code Z8Films}. */
    private static Vec3 streng(Vec3 a) {
        return a.add(Z8Films.baan(Z8Films.STRENG.x, 0, Z8Films.STRENG.z));
    }

    /** Zet de ruiter op zijn paard. */
    private static void rijdt(@Nullable Entity r, @Nullable Entity paard) {
        if (r != null && paard != null) {
            r.startRiding(paard, true, false);
        }
    }

    private static void zet(String naam, Vec3 p, float yaw, float loopt) {
        var e = ACTEURS.get(naam);
        if (e == null) {
            return;
        }
        e.setPos(p.x, p.y, p.z);
        e.setYRot(yaw);
        e.setDeltaMovement(Vec3.ZERO);
        e.setOnGround(true);
        if (e instanceof LivingEntity l) {
            l.setYBodyRot(yaw);
            l.setYHeadRot(yaw);
            // With loopt 0 the legs settle to rest.
            l.walkAnimation.update(loopt, 0.5f, 1);
        }
        for (var r : e.getPassengers()) {
            // The rider is placed after the mount has moved, so it does not lag a tick behind.
            e.positionRider(r);
            // Ruiters kijken dezelfde kant op als hun rijdier.
            r.setYRot(yaw);
            if (r instanceof LivingEntity l) {
                l.setYBodyRot(yaw);
                l.setYHeadRot(yaw);
            }
        }
    }

    /** Ticks sinds het moment in de film; negatief ervoor. */
    private static float sinds(String moment, int t) {
        return t - Z8Films.tijd(film, moment);
    }

    /**
     * De finale: drie ritten over de baan en daarna samen; Brie groeit bij elke
     * bluf en wordt bij {@code pop} ontmaskerd, Streng komt tevoorschijn, het
     * publiek springt tot dan, en bij de burcht trekt rook langs de weg.
     */
    private static void finale(Vec3 a, int t) {
        // Drie ritten heen en weer, zacht op gang en zacht tot stilstand.
        double x = -38;
        float draf = 0;
        for (int n = 1; n <= 3; n++) {
            // Each ride takes 72 ticks, with s running from 0 to 1.
            float s = sinds("rit" + n, t) / 72f;
            // A later ride overrides an earlier one once it has started, so x follows the latest
            // ride begun.
            if (s >= 0) {
                double f = Mth.clamp(s, 0f, 1f);
                double van = n % 2 == 1 ? -38 : 38;
                // Smoothstep f²(3 - 2f). At f = 0.25 it gives 0.15625, so ride 1 is at -38 + 76 *
                // 0.15625 = -26.125.
                x = Mth.lerp(f * f * (3 - 2 * f), van, -van);
                // Draven zolang de rit loopt.
                draf = s > 0.02f && s < 0.98f ? 1.2f : 0;
            }
        }
        boolean samen = sinds("samen", t) >= 0;
        // Facing the first way before ride 2 and from ride 3 on; during ride 2 the yaw is turned
        // 180.
        boolean heen = sinds("rit2", t) < 0 || sinds("rit3", t) >= 0;
        var pr = a.add(samen ? Z8Films.baan(-2.2, 0, 4.5) : Z8Films.baan(x, 0, 2.5));
        // Brie mirrors the knight in x and rides on the other side of the track.
        var pb = a.add(samen ? Z8Films.baan(2.2, 0, 4.5) : Z8Films.baan(-x, 0, -2.5));
        float yr = -45 + (samen || heen ? 0 : 180);
        float yb = yr + 180;
        zet("paard", pr, yr, draf);
        zet("paard_brie", pb, yb, draf);
        // Posities voor het decor; bij een sprong ook de vorige gelijkzetten.
        Z8FilmDecor.ridderO = Z8FilmDecor.ridder == null ? pr : Z8FilmDecor.ridder;
        Z8FilmDecor.brieO = Z8FilmDecor.brie == null ? pb : Z8FilmDecor.brie;
        Z8FilmDecor.ridder = pr;
        Z8FilmDecor.brie = pb;
        // A jump of over 10 blocks (100 squared), such as the switch to samen, resets the old
        // positions so the decor does not sweep across.
        if (Z8FilmDecor.ridderO.distanceToSqr(pr) > 100) {
            Z8FilmDecor.ridderO = pr;
            Z8FilmDecor.brieO = pb;
        }
        Z8FilmDecor.ridderYaw = yr;
        Z8FilmDecor.brieYaw = yb;
        // Brie groeit bij elke bluf; na de ontmaskering krimpt hij weer.
        float maat = 1f;
        for (int n = 1; n <= 3; n++) {
            // Each bluff adds 0.16 over 50 ticks, so after all three maat is 1.48.
            maat += 0.16f * Mth.clamp(sinds("bluf" + n, t) / 50f, 0f, 1f);
        }
        float pop = sinds("pop", t);
        if (pop >= 0) {
            // Always shrinks from 1.48, by 0.004 per tick, reaching 0.9 after (1.48 - 0.9) / 0.004
            // = 145 ticks.
            maat = Math.max(0.9f, 1.48f - pop * 0.004f);
            // pop takes whole values, so this runs on a single tick.
            if (pop == 1) {
                ontmasker();
            }
            if (pop < 160 && t % 3 == 0) {
                level.addParticle(ParticleTypes.CLOUD, pb.x, pb.y + 2.6, pb.z, 0, 0.05, 0.05);
            }
        }
        if (ACTEURS.get("brie") instanceof LivingEntity l && l.getAttribute(Attributes.SCALE) != null) {
            l.getAttribute(Attributes.SCALE).setBaseValue(maat);
        }
        // Streng komt omhoog zodra de ontmaskering begint.
        zet("streng", streng(a).add(0, pop >= 0 ? 0 : -40, 0), 180, 0);
        for (int i = 0; i < 16; i++) {
            var e = ACTEURS.get("publiek" + i);
            if (e != null) {
                // t / 4 is integer division. Each spectator hops for 12 of every 160 ticks, offset
                // by i * 7 so that they do not hop together. The hopping stops at the unmasking.
                double hop = (t / 4 + i * 7) % 40 < 3 && pop < 0 ? 0.35 : 0;
                zet("publiek" + i, new Vec3(e.getX(), a.y + hop, e.getZ()), (i < 8 ? 0 : 180) + 45, 0);
            }
        }
        // Bram bij de burcht, en rook zolang de burcht rijdt en nog niet remt.
        float wielen = sinds("wielen", t);
        float rijdt = sinds("rijdt", t);
        float rem = sinds("rem", t);
        if (wielen >= 0) {
            var b = a.add(Z8Films.BURCHT);
            zet("bram", b.add(-64, 0, 8), -90, 0);
            if (rijdt > 0 && rem < 0) {
                // dx shrinks from 62 to 0 over 130 ticks; at rijdt = 65 it is 31.
                double dx = 62 * (1 - Math.min(1f, rijdt / 130f));
                for (int k = 0; k < 6; k++) {
                    level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, true, true,
                            b.x + dx + 30 - level.getRandom().nextInt(64), b.y + 1,
                            b.z + (level.getRandom().nextBoolean() ? 32 : -32), 0.05, 0.03, 0);
                }
                for (int k = -1; k <= 1; k++) {
                    level.addParticle(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, true, true,
                            b.x + dx + 30, b.y + 84, b.z + k * 14, 0.08, 0.06, 0);
                }
            }
        }
    }

    /** Vervangt Brie door de baas; is die klein genoeg, dan rijdt hij mee op het paard. */
    private static void ontmasker() {
        var oud = ACTEURS.get("brie");
        var paard = ACTEURS.get("paard_brie");
        var nieuw = maak("guhs:vr_z8raid_baas_brie");
        if (nieuw == null || oud == null || paard == null || level == null) {
            return;
        }
        oud.stopRiding();
        // The old Brie goes first, since voeg stores the boss under the same name.
        level.removeEntity(oud.getId(), Entity.RemovalReason.DISCARDED);
        voeg("brie", nieuw, paard.position(), paard.getYRot());
        // A boss 2.2 blocks or taller stands where the horse is instead of riding it.
        if (nieuw.getBbHeight() < 2.2f) {
            nieuw.startRiding(paard, true, false);
        }
    }

    /** De burcht schuift: de tuinman loopt over het gras, de knecht draait zich om. */
    private static void schuift(Vec3 a, int t) {
        float gras = sinds("gras", t);
        double f = Mth.clamp(gras / 60.0, 0, 1);
        // Walks 8 blocks toward -x and 2 toward -z over 60 ticks.
        zet("tuinman", a.add(-40 - 8 * f, 0, 14 - 2 * f), 90, gras > 0 && f < 1 ? 1f : 0f);
        float rok = sinds("rok", t);
        // Yaw 30 until 60 ticks before rok, 150 in those 60 ticks, then 90.
        zet("knecht", a.add(-42, 0, 4), rok < -60 ? 30 : (rok < 0 ? 150 : 90), 0);
        // Muzieknoten zodra het gras klaar is.
        if (gras > 60 && t % 12 == 0 && level != null) {
            level.addParticle(ParticleTypes.NOTE, a.x - 48, a.y + 1.6, a.z + 12, 0.3, 0, 0);
        }
    }

    /** Een {@code RemotePlayer} met het uiterlijk van de speler — een dubbel. */
    private static final class Dubbel extends RemotePlayer {
        private final LocalPlayer echt;

        Dubbel(ClientLevel level, LocalPlayer echt) {
            // A random UUID keeps the double's profile apart from the real player's; only the name
            // is copied.
            super(level, new GameProfile(UUID.randomUUID(), echt.getGameProfile().name()));
            this.echt = echt;
        }

        @Override
        public PlayerSkin getSkin() {
            // Read from the real player on every call, so skin and model parts always match.
            return echt.getSkin();
        }

        @Override
        public boolean shouldShowName() {
            return false;
        }

        @Override
        public boolean isModelPartShown(PlayerModelPart part) {
            return echt.isModelPartShown(part);
        }
    }
}

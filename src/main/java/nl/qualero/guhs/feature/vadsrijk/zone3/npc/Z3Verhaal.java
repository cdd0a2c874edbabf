/*
 * Runs the zone 3 story as a chain of scenes, one running scene per player. Each public entry
 * method marks its scene in the player's gezien set, hands a camera path to RijkScenes, and stores
 * a Loopt with the start game time in LOOPT. tick compares the level's game time with each start
 * time, calls the matching effects method with the elapsed ticks, and removes the entry once the
 * scene's length is reached. It then calls einde, which starts the next scene, gives items or
 * reports progress through NpcApi.meld. Dragons spawned for nest, rit and finale are kept in
 * DRAAK, and weg discards them when the scene ends or the player drops out.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.npc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.wezens.WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.wezens.draak.DraakVlucht;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Scenes;

/** zone 3: het verhaal als keten van scènes in het spel. elke scène speelt een
 *  camerapad af, en een tikklok (server-ticks) per speler stuurt de deeltjes,
 *  geluiden en zinnen die erbij horen. als een scène eindigt, schakelt de keten
 *  door naar wat daarna komt. */
public final class Z3Verhaal {
    /** rol-id voor z3_npc.json. */
    public static final String SLEUTEL = "vr_z3_npc";
    public static final String VLAG_ZONE3 = "zone3_klaar";

    /**
     * zeg puts this prefix before every chat key, so "scene.schors" is looked up as
     * "vadsrijk.z3npc.scene.schors".
     */
    static final String Z = "vadsrijk.z3npc.";

    /* scène-lengten (ticks). */
    static final int OPENING_TICKS = 480;
    /**
     * tick also reads these lengths to decide when a scene ends, so changing one moves the moment
     * einde runs. The fixed tick numbers inside the effects methods must stay below the matching
     * length. At 20 ticks a second, 480 is 24 seconds.
     */
    static final int VLIEG_TICKS = 160;
    static final int BAM_TICKS = 200;
    static final int NEST_TICKS = 260;
    static final int F1_TICKS = 240;
    static final int EI_TICKS = 140;
    static final int RIT_TICKS = 400;
    static final int FINALE_TICKS = 520;
    static final int CLIFF_TICKS = 120;
    static final int F2_TICKS = 140;

    /** lopende scène per speler: soort + wanneer hij begon + optioneel argument. */
    private record Loopt(String soort, long begin, String arg) {
    }

    /**
     * Holds at most one entry per player UUID, because loopt uses put. Starting a scene while
     * another runs replaces the old entry, and einde never runs for the replaced one.
     */
    private static final Map<UUID, Loopt> LOOPT = new HashMap<>();
    /**
     * Holds the dragon entity spawned for the player's current scene. Entries leave only through
     * weg, which also discards the entity.
     */
    private static final Map<UUID, Entity> DRAAK = new HashMap<>();

    private Z3Verhaal() {
    }

    /** mag ze naar honingtak? zone 2 klaar en minstens level 30. */
    public static boolean magNaarHoningtak(ServerPlayer p) {
        // Both conditions must hold. A player at level 29 with the zone 2 flag set still gets
        // false.
        return Questlog.vlag(p, "zone2_klaar") && Spelers.level(p) >= 30;
    }

    public static boolean openingGezien(ServerPlayer p) {
        // opening adds this mark when the scene starts, not when it ends. A player who drops out
        // mid-opening therefore gets the dock flight on the next vlieg.
        return Spelers.data(p).gezien.contains("npc:z3_opening");
    }

    /**
     * Accepts the boom quest if it is still open, then tries three routes in order. The first
     * route that applies ends the method.
     */
    public static void vlieg(ServerPlayer p) {
        // is de quest nog niet aangenomen, dan nu.
        Quest q = Quests.van("z3_hq01_boom");
        // Quests.van can yield null, so the quest step is skipped rather than failing.
        if (q != null && Questlog.beschikbaar(p, q)) {
            Questlog.neemAan(p, q);
        }

        // A true result ends vlieg here, so neither the reflection route nor the scenes below run.
        if (NpcRollen.doe("z3_luchtlijn", p, "honingtak")) {
            return;
        }
        // When that class name resolves, travel goes through the reflected naarHoningtak call
        // instead of the scenes in this class.
        if (Z3Rollen.bestaat("zone3.wereld.Z3Reizen")) {
            Z3Rollen.reflectie(p, "honingtak", "zone3.wereld.Z3Reizen#naarHoningtak");
            return;
        }
        if (!openingGezien(p)) {
            opening(p);
        } else {
            // anders naar het dok en de vlucht.
            zet(p, Z3NpcPlekken.DOK, 270.0F);
            // VLUCHT is read as position/target pairs at ticks 0, 80 and VLIEG_TICKS, so it needs
            // at least six entries.
            Vec3[] k = Z3NpcPlekken.VLUCHT;
            RijkScenes.speel(p, RijkScene.maak("npc:z3_vlucht", VLIEG_TICKS)
                    .camera(0, k[0], k[1]).camera(80, k[2], k[3]).camera(VLIEG_TICKS, k[4], k[5])
                    .titel("vadsrijk.z3npc.scene.vlucht.titel", "vadsrijk.z3npc.scene.vlucht.onder", 100, 60, 0xFFD24A)
                    .bouw());
            geluid(p, SoundEvents.ELYTRA_FLYING, 0.5F, 0.8F);
            // vlucht has no effects method. tick only times its 160 ticks, and then einde reports
            // the arrival.
            loopt(p, "vlucht", "");
        }
    }

    /* ── opening ── */

    public static void opening(ServerPlayer p) {
        // The mark is set before the scene plays, so a later vlieg takes the dock route even if
        // this opening is cut short.
        Spelers.data(p).gezien.add("npc:z3_opening");
        // The player starts at the first of three anchors. openingTik moves them to the second at
        // tick 255 and the third at tick 330.
        zet(p, Z3NpcPlekken.OPENING_ANKER[0], 90.0F);
        Vec3[] k = Z3NpcPlekken.OPENING;
        int[] t = Z3NpcPlekken.OPENING_T;
        RijkScene.Builder b = RijkScene.maak("npc:z3_opening", OPENING_TICKS);
        // OPENING_T gives one key time per position/target pair. Key i uses k[2i] and k[2i+1], so
        // OPENING needs at least twice as many entries as OPENING_T.
        for (int i = 0; i < t.length; i++) {
            b.camera(t[i], k[2 * i], k[2 * i + 1]);
        }
        // k[k.length - 2] is the position of the last pair. The closing key lifts it one block and
        // moves it six along z.
        b.camera(OPENING_TICKS, k[k.length - 2].add(0, 1, 6), Z3NpcPlekken.OGEN); // eindigt op de ogen
        RijkScenes.speel(p, b.titel("vadsrijk.z3npc.scene.opening.titel", "vadsrijk.z3npc.scene.opening.onder", 210, 90, 0xFFD24A).bouw());
        geluid(p, SoundEvents.ELYTRA_FLYING, 0.7F, 0.6F);
        loopt(p, "opening", "");
    }

    private static void openingTik(ServerPlayer p, ServerLevel sl, int t) {
        // The same path and key times as the scene, through camera(), give the camera position at
        // tick t. The particles below are placed relative to it. Only positions are interpolated,
        // not targets.
        Vec3 cam = camera(Z3NpcPlekken.OPENING, Z3NpcPlekken.OPENING_T, t);
        // de speler schuift mee met de camera, zodat de omgeving geladen blijft
        if (t == 255) zet(p, Z3NpcPlekken.OPENING_ANKER[1], 90.0F);
        if (t == 330) zet(p, Z3NpcPlekken.OPENING_ANKER[2], 90.0F);
        // The phases by tick are: clouds before 200, gold dust and leaves from 200 to 339, hearts
        // from 270 to 339, darkness at 340, and the eyes from 430 until the end at 480.
        if (t < 200) {
            deeltjes(p, sl, ParticleTypes.CLOUD, cam.add(-4, 2, -4), 16, 10, 4, 0.02);
            if (t == 20) zeg(p, "scene.schors", ChatFormatting.GOLD);
        }
        if (t == 200) {
            geluid(p, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.5F, 1.2F);
            zeg(p, "scene.kruin", ChatFormatting.GOLD);
        }
        if (t >= 200 && t < 340) {
            deeltjes(p, sl, new DustParticleOptions(0xFFD24A, 1.8F), cam.add(0, -6, -10), 20, 16, 6, 0);
            deeltjes(p, sl, ParticleTypes.CHERRY_LEAVES, cam.add(0, 2, -8), 8, 10, 3, 0);
        }
        // hartjes boven het plein
        if (t >= 270 && t < 340 && t % 8 == 0) {
            // Only multiples of 8 fire, which gives nine bursts: 272, 280 and so on up to 336.
            deeltjes(p, sl, ParticleTypes.HEART, Vec3.atCenterOf(Z3NpcPlekken.PLEIN).add(0, 2, 0), 3, 6, 1, 0);
            deeltjes(p, sl, new DustParticleOptions(0xFFFFFF, 1.2F),
                    Vec3.atCenterOf(Z3NpcPlekken.PLEIN).add(0, 2.5, 0), 8, 6, 0.6, 0);
        }
        if (t == 280) zeg(p, "scene.zwaaien", ChatFormatting.LIGHT_PURPLE);
        // het wordt donker
        if (t == 340) {
            // Darkness lasts 120 ticks, from 340 to 460. The two false flags make it non-ambient
            // and hide its particles.
            p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 120, 0, false, false));
            geluid(p, SoundEvents.AMBIENT_CAVE.value(), 1.2F, 0.6F);
        }
        // twee gloeiende ogen kijken terug
        if (t >= 430) {
            // The two eye points sit 2.4 blocks apart along x around OGEN. They are re-sent every
            // tick from 430 onward.
            Vec3 o = Z3NpcPlekken.OGEN;
            deeltjes(p, sl, new DustParticleOptions(0x7F9FB8, 1.4F), o.add(-1.2, 0, 0), 3, 0.08, 0.05, 0);
            deeltjes(p, sl, new DustParticleOptions(0x7F9FB8, 1.4F), o.add(1.2, 0, 0), 3, 0.08, 0.05, 0);
            if (t == 440) {
                geluid(p, SoundEvents.WARDEN_HEARTBEAT, 2.0F, 0.5F);
                zeg(p, "scene.gekraak", ChatFormatting.DARK_AQUA);
            }
        }
    }

    /* ── bam komt binnen ── */

    public static void bam(ServerPlayer p) {
        // The mark is added at the start, like the other scenes. The zeppelin and the pamphlet
        // drop come from bamTik.
        Spelers.data(p).gezien.add("npc:z3_bam");
        Vec3[] k = Z3NpcPlekken.BAM;
        RijkScenes.speel(p, RijkScene.maak("npc:z3_bam", BAM_TICKS)
                .camera(0, k[0], k[1]).camera(BAM_TICKS, k[2], k[3])
                .titel("vadsrijk.z3npc.scene.bam.titel", "vadsrijk.z3npc.scene.bam.onder", 40, 70, 0x8A90A0)
                .bouw());
        geluid(p, SoundEvents.ENDER_DRAGON_FLAP, 1.0F, 1.6F);
        loopt(p, "bam", "");
    }

    private static void bamTik(ServerPlayer p, ServerLevel sl, int t) {
        // The fraction t/180 is capped at 1, so the zeppelin is halfway at t=90, reaches
        // ZEPPELIN_NAAR at 180, and stays there for the last 20 ticks.
        Vec3 z = Z3NpcPlekken.ZEPPELIN_VAN.lerp(Z3NpcPlekken.ZEPPELIN_NAAR, Math.min(1, t / 180.0));
        deeltjes(p, sl, new DustParticleOptions(0xE8C860, 3.0F), z, 30, 4, 1.5, 0);
        deeltjes(p, sl, ParticleTypes.LARGE_SMOKE, z.add(0, -2, 0), 6, 3, 1, 0.01);
        // Ash falls only on even ticks after 30.
        if (t > 30 && t % 2 == 0) {
            deeltjes(p, sl, ParticleTypes.WHITE_ASH, z.add(0, -6, 0), 40, 5, 3, 0);
        }
        if (t % 20 == 0) geluid(p, SoundEvents.MINECART_RIDING, 0.6F, 0.5F);
        if (t == 40) zeg(p, "scene.bam.verstop", ChatFormatting.YELLOW);
        if (t == 120) {
            zeg(p, "scene.bam.pamflet", ChatFormatting.GRAY);
            Vec3 c = Vec3.atBottomCenterOf(Z3NpcPlekken.PLEIN);
            // The handler gets "x,y,z,8" built from the truncated plein bottom centre. A plein at
            // (10,64,-5) gives centre (10.5,64,-4.5) and the text "10,64,-4,8", because the int
            // cast truncates toward zero. Only a false result spawns the eight here.
            if (!NpcRollen.doe("z3_bladrovers", p, ((int) c.x) + "," + ((int) c.y) + "," + ((int) c.z) + ",8")) {
                bladrovers(sl, c, 8);
            }
            geluid(p, SoundEvents.SLIME_SQUISH, 2.0F, 0.4F);
        }
    }

    /** spawnt klodders (tag z3_bladrover) in een kring rond de plek, tot er
     *  {@code n} in de buurt leven. */
    static void bladrovers(ServerLevel sl, Vec3 c, int n) {
        // A zero-size box inflated by 16, 8 and 16 covers 32 by 16 by 32 blocks. Only living mobs
        // with the tag count. Starting the loop at that count spawns just the missing number, so
        // nothing spawns when n or more are already there.
        int al = sl.getEntitiesOfClass(Mob.class, new AABB(c, c).inflate(16, 8, 16),
                x -> x.isAlive() && x.entityTags().contains("z3_bladrover")).size();
        for (int i = al; i < n; i++) {
            Mob m = WezensRegistry.KLODDER.get().create(sl, EntitySpawnReason.EVENT);
            // create can yield null. That slot is then skipped and not retried, so fewer than n
            // may result.
            if (m != null) {
                // The angle comes from the slot index, not from the spawn count. With n=8 and
                // three already alive, slots 3 to 7 fill the positions at 135°, 180°, 225°, 270°
                // and 315°, six blocks out and one block up.
                double a = i * Math.PI * 2 / n;
                m.snapTo(c.x + Math.cos(a) * 6, c.y + 1, c.z + Math.sin(a) * 6, (float) Math.toDegrees(a), 0);
                m.addTag("z3_bladrover");
                sl.addFreshEntity(m);
            }
        }
    }

    /* ── draak/nest ── */

    public static void nest(ServerPlayer p) {
        // The nest scene runs for 260 ticks. The dragon memory starts at 90 and the egg glow at
        // 170.
        Spelers.data(p).gezien.add("npc:z3_nest");
        Vec3[] k = Z3NpcPlekken.NEST_SCENE;
        RijkScenes.speel(p, RijkScene.maak("npc:z3_nest", NEST_TICKS)
                .camera(0, k[0], k[1]).camera(80, k[2], k[3]).camera(NEST_TICKS, k[4], k[5])
                .titel("vadsrijk.z3npc.scene.nest.titel", "vadsrijk.z3npc.scene.nest.onder", 100, 120, 0xFF8AD0)
                .bouw());
        geluid(p, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.5F, 0.7F);
        loopt(p, "nest", "");
    }

    private static void nestTik(ServerPlayer p, ServerLevel sl, int t) {
        Vec3 n = Z3NpcPlekken.NEST;
        // The early return keeps the dragon and egg code from running in the first 80 ticks. The
        // 20-tick blindness from tick 76 lasts past the switch at 80.
        if (t < 80) {
            // leeg nest: stof dwarrelt, dan even blind.
            deeltjes(p, sl, ParticleTypes.WHITE_ASH, n.add(0, 3, 0), 8, 10, 2, 0);
            if (t == 20) zeg(p, "scene.nest.leeg", ChatFormatting.GRAY);
            if (t == 76) {
                p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 20, 0, false, false));
                geluid(p, SoundEvents.BEACON_ACTIVATE, 1.5F, 1.4F);
            }
            return;
        }
        // herinnering: een draak vliegt rond het nest
        if (t == 90) {
            // The returned dragon is stored so later ticks can trail particles on it and einde can
            // discard it. A null result only skips those particles.
            Entity d = DraakVlucht.vlieg(sl, java.util.List.of(Z3NpcPlekken.NEST_DRAAK), 160, false);
            if (d != null) {
                DRAAK.put(p.getUUID(), d);
            }
            zeg(p, "scene.nest.vroeger", ChatFormatting.LIGHT_PURPLE);
        }
        Entity d = DRAAK.get(p.getUUID());
        // The lookup runs every tick. The isRemoved check stops the trail once the entity is gone.
        if (d != null && !d.isRemoved()) {
            Vec3 v = d.position();
            deeltjes(p, sl, new DustParticleOptions(0xFF8AD0, 3.0F), v.add(0, 2, 0), 40, 5, 2.5, 0);
            deeltjes(p, sl, ParticleTypes.CHERRY_LEAVES, v, 10, 6, 2, 0);
        }
        // het ei gloeit op
        if (t >= 170) {
            // The glow runs from 170 until the scene ends at 260. The line is sent only at 180.
            deeltjes(p, sl, new DustParticleOptions(0xFFB3E0, 2.0F), n.add(0, 1, 0), 10, 0.6, 0.6, 0);
            deeltjes(p, sl, ParticleTypes.END_ROD, n.add(0, 1.2, 0), 2, 0.4, 0.4, 0.01);
            if (t == 180) {
                geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, 2.0F, 0.6F);
                zeg(p, "scene.nest.ei", ChatFormatting.LIGHT_PURPLE);
            }
        }
    }

    /* ── flash 1 ── */

    public static void flashF1(ServerPlayer p) {
        Spelers.data(p).gezien.add("npc:z3_flash_f1");
        Vec3[] k = Z3NpcPlekken.FLASH_F1;
        // From tick 140 to 240 the camera keeps target k[5] while moving one block up and four
        // along z from k[4].
        RijkScenes.speel(p, RijkScene.maak("npc:z3_flash_f1", F1_TICKS)
                .camera(0, k[0], k[1]).camera(70, k[2], k[3]).camera(140, k[4], k[5])
                .camera(F1_TICKS, k[4].add(0, 1, 4), k[5])
                .bouw());
        loopt(p, "f1", "");
    }

    private static void f1Tik(ServerPlayer p, ServerLevel sl, int t) {
        Vec3 graaf = Z3NpcPlekken.PELSZAAL.add(0, 1, 0);
        Vec3 gat = Z3NpcPlekken.KWASTGAT;
        if (t == 5) zeg(p, "scene.f1.cape", ChatFormatting.GRAY);
        if (t == 50) {
            geluid(p, SoundEvents.POWDER_SNOW_STEP, 2.0F, 0.5F);
            zeg(p, "scene.f1.kraak", ChatFormatting.DARK_GRAY);
        }
        // iets schiet uit het gat naar de zaal en trekt weer terug
        if (t >= 70 && t < 150) {
            // f rises from 0 to 1 over ticks 70 to 110, then falls back over 110 to 150. Both t=90
            // and t=130 give 0.5, and t=149 gives 0.025.
            double f = t < 110 ? (t - 70) / 40.0 : 1.0 - (t - 110) / 40.0;
            Vec3 kop = gat.lerp(graaf, f);
            // de staart: een schaduwlijn vanaf het gat
            for (double s = 0; s <= f; s += 0.08) {
                deeltjes(p, sl, new DustParticleOptions(0x8A8A9A, 3.2F), gat.lerp(graaf, s), 3, 0.9, 0.6, 0);
            }
            deeltjes(p, sl, new DustParticleOptions(0x5A5A66, 3.8F), kop, 8, 1.4, 0.9, 0);
            if (t == 100) zeg(p, "scene.f1.nee", ChatFormatting.WHITE);
            if (t == 110) {
                geluid(p, SoundEvents.ENDERMAN_TELEPORT, 1.5F, 0.5F);
                zeg(p, "scene.f1.floep", ChatFormatting.GRAY);
            }
        }
        if (t == 170) zeg(p, "scene.f1.afdruk", ChatFormatting.DARK_PURPLE);
        if (t == 200) {
            deeltjes(p, sl, ParticleTypes.HEART, graaf, 4, 0.6, 0.4, 0);
            zeg(p, "scene.f1.piepje", ChatFormatting.LIGHT_PURPLE);
        }
    }

    /* ── het ei ── */

    public static void ei(ServerPlayer p) {
        Spelers.data(p).gezien.add("npc:z3_ei");
        Vec3 e = Z3NpcPlekken.EI;
        RijkScenes.speel(p, RijkScene.maak("npc:z3_ei", EI_TICKS)
                .camera(0, e.add(6, 4, 6), e.add(0, 0.6, 0))
                .camera(EI_TICKS, e.add(2, 1.6, 2), e.add(0, 0.6, 0))
                .titel("vadsrijk.z3npc.scene.ei.titel", "vadsrijk.z3npc.scene.ei.onder", 40, 90, 0xFF8AD0)
                .bouw());
        // The line is sent when the scene starts, so it arrives before any eiTik effect.
        zeg(p, "scene.ei.nep", ChatFormatting.LIGHT_PURPLE);
        loopt(p, "ei", "");
    }

    private static void eiTik(ServerPlayer p, ServerLevel sl, int t) {
        Vec3 e = Z3NpcPlekken.EI.add(0, 0.6, 0);
        deeltjes(p, sl, new DustParticleOptions(0xFF8AD0, 1.6F), e, 6, 0.4, 0.4, 0);
        // hartslag die na tick 80 versnelt
        int slag = t < 80 ? 30 : 12;
        if (t % slag == 0) {
            geluid(p, SoundEvents.WARDEN_HEARTBEAT, 1.2F, 1.8F);
            deeltjes(p, sl, ParticleTypes.HEART, e.add(0, 0.6, 0), 1, 0.2, 0.2, 0);
        }
        if (t == 80) zeg(p, "scene.ei.warm", ChatFormatting.LIGHT_PURPLE);
    }

    /* ── rit op de rug van de draak ── */

    public static void rit(ServerPlayer p) {
        Spelers.data(p).gezien.add("npc:z3_rit");
        Vec3[] k = Z3NpcPlekken.RIT;
        // sleutelshots gelijk verdeeld over de scène
        RijkScene.Builder b = RijkScene.maak("npc:z3_rit", RIT_TICKS);
        // k.length/2 pairs are spread with integer division. Five pairs give keys at 0, 100, 200,
        // 300 and 400. At least two pairs are needed, since one pair would divide by zero.
        for (int i = 0; i < k.length / 2; i++) {
            b.camera(i * RIT_TICKS / (k.length / 2 - 1), k[2 * i], k[2 * i + 1]);
        }
        RijkScenes.speel(p, b.titel("vadsrijk.z3npc.scene.rit.titel", "vadsrijk.z3npc.scene.rit.onder", 10, 70, 0xFF8AD0).bouw());
        // The dragon is spawned only when the player's level is a ServerLevel. The camera scene
        // plays either way.
        if (p.level() instanceof ServerLevel sl) {
            Entity d = DraakVlucht.vlieg(sl, java.util.List.of(Z3NpcPlekken.RIT_DRAAK), RIT_TICKS, true);
            if (d != null) {
                DRAAK.put(p.getUUID(), d);
            }
        }
        loopt(p, "rit", "");
    }

    private static void ritTik(ServerPlayer p, ServerLevel sl, int t) {
        // hout- en bladsplinters boven de camera
        Vec3 cam = camera(Z3NpcPlekken.RIT, null, t * 1.0 / RIT_TICKS);
        if (t % 4 == 0) {
            deeltjes(p, sl, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SPRUCE_LOG.defaultBlockState()),
                    cam.add(0, 8, 0), 20, 6, 4, 0.1);
            deeltjes(p, sl, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OAK_LEAVES.defaultBlockState()),
                    cam.add(0, 10, 0), 12, 8, 4, 0.1);
        }
        if (t % 40 == 0) geluid(p, SoundEvents.WOOD_BREAK, 1.6F, 0.4F);
        if (t == 30) zeg(p, "scene.rit.schudt", ChatFormatting.GOLD);
        if (t == 200) {
            zeg(p, "scene.rit.zweef", ChatFormatting.AQUA);
            geluid(p, SoundEvents.ELYTRA_FLYING, 1.0F, 1.2F);
        }
        if (t == 330) zeg(p, "scene.rit.nest", ChatFormatting.LIGHT_PURPLE);
    }

    /* ── draak-finale ── */

    public static void finale(ServerPlayer p) {
        Spelers.data(p).gezien.add("npc:z3_finale");
        Vec3[] k = Z3NpcPlekken.FINALE;
        // The camera reaches the second pair at 200, holds it until 360, then moves to the third
        // pair by 520.
        RijkScenes.speel(p, RijkScene.maak("npc:z3_finale", FINALE_TICKS)
                .camera(0, k[0], k[1]).camera(200, k[2], k[3])
                .camera(360, k[2], k[3])
                .camera(FINALE_TICKS, k[4], k[5])
                .titel("vadsrijk.z3npc.scene.finale.titel", "vadsrijk.z3npc.scene.finale.onder", 130, 100, 0xFF8AD0)
                .bouw());
        // de draak hangt vrijwel stil boven het nest
        if (p.level() instanceof ServerLevel sl) {
            Vec3 n = Z3NpcPlekken.NEST;
            // The dragon's path lasts 400 ticks, shorter than the 520-tick scene. Its entity is
            // stored in DRAAK like the others.
            Entity d = DraakVlucht.vlieg(sl, java.util.List.of(n.add(0, 7, -12), n.add(0.01, 7, -12.2)), 400, false);
            if (d != null) {
                DRAAK.put(p.getUUID(), d);
            }
        }
        loopt(p, "finale", "");
    }

    private static void finaleTik(ServerPlayer p, ServerLevel sl, int t) {
        Vec3 n = Z3NpcPlekken.NEST;
        // borst is a fixed offset from the nest and is not read from the dragon's position.
        Vec3 borst = n.add(0, 6, -9);
        if (t < 90) {
            // vijf spiralen kringelen van het nest naar de borst van de draak
            double f = t / 90.0;
            for (int i = 0; i < 5; i++) {
                double a = i * Math.PI * 2 / 5 + t * 0.08;
                Vec3 s = n.add(Math.cos(a) * 3 * (1 - f), 2 + f * 4, Math.sin(a) * 3 * (1 - f) - 9 * f);
                deeltjes(p, sl, new DustParticleOptions(0xFF5FB8, 1.8F), s, 3, 0.05, 0.05, 0);
            }
            if (t == 10) {
                zeg(p, "scene.finale.splinters", ChatFormatting.LIGHT_PURPLE);
                geluid(p, SoundEvents.AMETHYST_BLOCK_RESONATE, 2.0F, 1.0F);
            }
        }
        if (t >= 90 && t < 170) {
            deeltjes(p, sl, ParticleTypes.WHITE_ASH, borst.add(0, 2, 0), 40, 6, 3, 0.05);
            deeltjes(p, sl, new DustParticleOptions(0xFF8AD0, 3.0F), borst, 30, 5, 2.5, 0);
            if (t == 100) {
                geluid(p, SoundEvents.ENDER_DRAGON_GROWL, 1.2F, 1.4F);
                zeg(p, "scene.finale.roze", ChatFormatting.LIGHT_PURPLE);
            }
        }
        Entity d = DRAAK.get(p.getUUID());
        // From tick 100, dust also follows the dragon's real position, but only while it still
        // exists.
        if (t >= 100 && d != null && !d.isRemoved()) {
            deeltjes(p, sl, new DustParticleOptions(0xFF8AD0, 3.0F), d.position().add(0, 2, 0), 20, 5, 2.5, 0);
        }
        if (t == 200) zeg(p, "scene.finale.ei", ChatFormatting.LIGHT_PURPLE);
        // het ei komt uit
        if (t == 240) {
            deeltjes(p, sl, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PINK_TERRACOTTA.defaultBlockState()),
                    n.add(0, 1, 0), 60, 0.5, 0.4, 0.2);
            deeltjes(p, sl, ParticleTypes.HEART, n.add(0, 1.5, 0), 10, 0.6, 0.4, 0.05);
            geluid(p, SoundEvents.TURTLE_EGG_HATCH, 2.0F, 1.2F);
        }
        if (t == 255) {
            geluid(p, SoundEvents.PANDA_SNEEZE, 1.5F, 1.6F);
            deeltjes(p, sl, ParticleTypes.CLOUD, n.add(0, 1.2, 0.5), 6, 0.1, 0.1, 0.05);
            zeg(p, "scene.finale.nies", ChatFormatting.LIGHT_PURPLE);
        }
        if (t == 285) {
            geluid(p, SoundEvents.ENDER_DRAGON_AMBIENT, 1.5F, 1.8F);
            deeltjes(p, sl, ParticleTypes.CHERRY_LEAVES, n.add(0, 10, 0), 120, 20, 6, 0);
            zeg(p, "scene.finale.giechel", ChatFormatting.LIGHT_PURPLE);
        }
        // de speler krijgt het huisdier
        if (t == 320) {
            // bloei calls vahoegje again when the scene ends.
            vahoegje(p);
            zeg(p, "scene.finale.schouder", ChatFormatting.LIGHT_PURPLE);
        }
        // een straal groeit van de draak naar hoogvads
        if (t >= 360) {
            Vec3 bron = borst.add(0, 2, 0);
            // The beam is drawn in 1% steps up to f. At t=390, f is 0.5 and about 51 bursts are
            // sent. From 420 on, each tick sends about 101.
            double f = Math.min(1, (t - 360) / 60.0); // 60 ticks tot de straal aankomt
            for (double s = 0; s <= f; s += 0.01) {
                deeltjes(p, sl, new DustParticleOptions(0xFF8AD0, 2.6F), bron.lerp(Z3NpcPlekken.HOOGVADS, s), 1, 0.2, 0.2, 0);
            }
            if (t == 362) {
                geluid(p, SoundEvents.BEACON_POWER_SELECT, 2.0F, 0.8F);
                zeg(p, "scene.finale.straal", ChatFormatting.GOLD);
            }
        }
        if (t == 470) {
            zeg(p, "scene.finale.weg", ChatFormatting.LIGHT_PURPLE);
            geluid(p, SoundEvents.ENDER_DRAGON_FLAP, 2.0F, 0.9F);
        }
    }

    static void vahoegje(ServerPlayer p) {
        Huisdieren.geef(p, "vahoegje", 0);
    }

    /** zone 3 afgerond: huisdier, vlag, terugkleuring en titel. */
    static void bloei(ServerPlayer p) {
        // The order is: pet, zone-3 flag, recolour, title, sound, then the finale report to
        // NpcApi.
        vahoegje(p);
        Z3NpcApi.zetZone3Klaar(p);
        // The result is ignored here, unlike the other doe calls in this class.
        NpcRollen.doe("z3_terugkleur", p, "");
        RijkScenes.titel(p, Component.translatable("vadsrijk.z3npc.bloei.titel").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
                Component.translatable("vadsrijk.z3npc.bloei.onder"), 90, 0xFF8AD0);
        geluid(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 1.0F);
        NpcApi.meld(p, "z3", "finale");
    }

    /* ── cliffhanger ── */

    public static void cliffhanger(ServerPlayer p) {
        Spelers.data(p).gezien.add("npc:z3_cliffhanger");
        Vec3[] k = Z3NpcPlekken.CLIFFHANGER;
        // The scene ID here is "npc:z3_cliff", while the gezien mark is "npc:z3_cliffhanger".
        RijkScenes.speel(p, RijkScene.maak("npc:z3_cliff", CLIFF_TICKS)
                .camera(0, k[0], k[1]).camera(CLIFF_TICKS, k[2], k[3]).bouw());
        zeg(p, "scene.cliff.oosten", ChatFormatting.GOLD);
        loopt(p, "cliff", "");
    }

    /** flash 2: de blik naar het oosten, daarna de troonzaal. */
    static void flashF2(ServerPlayer p) {
        // This scene ends in einde's "f2" branch, which passes on to f2Zaal.
        Spelers.data(p).gezien.add("npc:z3_flash_f2");
        Vec3[] k = Z3NpcPlekken.F2_OOST;
        RijkScenes.speel(p, RijkScene.maak("npc:z3_flash_f2", F2_TICKS)
                .camera(0, k[0], k[1]).camera(F2_TICKS, k[2], k[3]).bouw());
        zeg(p, "scene.f2.oosten", ChatFormatting.GRAY);
        loopt(p, "f2", "");
    }

    private static void f2Zaal(ServerPlayer p) {
        // Outside the Vadsrijk level no throne room plays. einde then runs the "f2zaal" branch at
        // once, so the zone still closes.
        if (p.level() instanceof ServerLevel sl && Vadsrijk.in(sl)) {
            Spelers.data(p).gezien.add("z3:f2_troonzaal");
            Z3Scenes.troonzaal(sl, p);
            // "f2zaal" has no effects method and lasts the 410 ticks fixed in tick.
            loopt(p, "f2zaal", "");
        } else {
            einde(p, "f2zaal"); // niet in de wereld → meteen afsluiten
        }
    }

    /* ── de tikklok ── */

    /** elke servertick: per speler in een scène de effecten, en de keten bij het einde. */
    static void tick(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        // With no Vadsrijk level or no running scene, nothing advances.
        if (sl == null || LOOPT.isEmpty()) {
            return;
        }
        long nu = sl.getGameTime();
        List<Runnable> daarna = new ArrayList<>();
        Iterator<Map.Entry<UUID, Loopt>> it = LOOPT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Loopt> e = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            Loopt l = e.getValue();
            // A player who is offline or in another level loses the entry and the dragon without
            // einde, so their chain stops there.
            if (p == null || p.level() != sl) {
                it.remove();
                weg(e.getKey());
                continue;
            }
            // t is the number of ticks since loopt stored the start time.
            int t = (int) (nu - l.begin());
            int duur = switch (l.soort()) {
                case "opening" -> OPENING_TICKS;
                case "vlucht" -> VLIEG_TICKS;
                case "bam" -> BAM_TICKS;
                case "nest" -> NEST_TICKS;
                case "f1" -> F1_TICKS;
                case "ei" -> EI_TICKS;
                case "rit" -> RIT_TICKS;
                case "finale" -> FINALE_TICKS;
                case "cliff" -> CLIFF_TICKS;
                case "f2" -> F2_TICKS;
                // "f2zaal" has no constant; its 410 is set here. Unknown kinds get 0, so they end
                // on their first tick.
                case "f2zaal" -> 410;
                default -> 0;
            };
            // vlucht, cliff, f2 and f2zaal have no effects method; only their length matters.
            switch (l.soort()) {
                case "opening" -> openingTik(p, sl, t);
                case "bam" -> bamTik(p, sl, t);
                case "nest" -> nestTik(p, sl, t);
                case "f1" -> f1Tik(p, sl, t);
                case "ei" -> eiTik(p, sl, t);
                case "rit" -> ritTik(p, sl, t);
                case "finale" -> finaleTik(p, sl, t);
                default -> {
                }
            }
            // The effects method has already run for this tick, so it also sees t equal to the
            // length once.
            if (t >= duur) {
                it.remove();
                // einde is deferred because it can call loopt, which puts into LOOPT. Doing that
                // while the iterator is open would throw ConcurrentModificationException. The
                // lambda keeps p and the ended Loopt.
                daarna.add(() -> einde(p, l.soort()));
            }
        }
        daarna.forEach(Runnable::run); // eerst uit de loop, dan door de keten
    }

    /** scène-uitgang: de keten schakelt door. */
    static void einde(ServerPlayer p, String soort) {
        // Each branch handles the kind that just ended. Only "cliff" and "f2" start another scene
        // here, which gives the chain cliff, f2, f2zaal, and then the closing line.
        switch (soort) {
            case "opening" -> {
                zet(p, Z3NpcPlekken.PLEIN, 90.0F);
                NpcApi.meld(p, "z3", "aangekomen");
                zeg(p, "scene.aankomst", ChatFormatting.LIGHT_PURPLE);
            }
            case "vlucht" -> NpcApi.meld(p, "z3", "aangekomen");
            case "bam" -> zeg(p, "bam.aanval", ChatFormatting.RED);
            case "nest" -> {
                // The memory dragon is discarded before the report.
                weg(p.getUUID());
                NpcApi.meld(p, "z3", "nest_herinnering");
            }
            case "f1" -> NpcApi.meld(p, "z3", "flash_f1");
            case "ei" -> {
                // The egg item is handed over only when the ei scene ends, not when it starts.
                Questlog.geef(p, new ItemStack(Z3NpcRegistry.item("drakenei")));
                NpcApi.meld(p, "z3", "ei");
            }
            case "rit" -> {
                weg(p.getUUID());
                // After the ride, the player lands six blocks out on x and z from the nest, facing
                // yaw 225, before Z3Haken starts its next step.
                zet(p, BlockPos.containing(Z3NpcPlekken.NEST.add(6, 0, 6)), 225.0F);
                NpcApi.meld(p, "z3", "ontsnapt");
                Z3Haken.startVahoegnir(p);
            }
            case "finale" -> {
                weg(p.getUUID());
                bloei(p);
            }
            case "cliff" -> {
                // F2 al gezien: meteen afsluiten in plaats van de flash opnieuw
                if (Z3Koppelingen.f2Gezien(p)) {
                    zeg(p, "zone3.klaar", ChatFormatting.LIGHT_PURPLE);
                    NpcApi.meld(p, "z3", "cliffhanger");
                } else {
                    flashF2(p);
                }
            }
            case "f2" -> f2Zaal(p);
            case "f2zaal" -> {
                zeg(p, "zone3.klaar", ChatFormatting.LIGHT_PURPLE);
                NpcApi.meld(p, "z3", "cliffhanger");
            }
            default -> {
            }
        }
    }

    private static void loopt(ServerPlayer p, String soort, String arg) {
        // Any entry already there is replaced. The start time comes from the player's level.
        LOOPT.put(p.getUUID(), new Loopt(soort, p.level().getGameTime(), arg));
    }

    private static void weg(UUID id) {
        // The dragon is removed from DRAAK before it is discarded. With no dragon this does
        // nothing.
        Entity d = DRAAK.remove(id);
        if (d != null) {
            d.discard();
        }
    }

    /* ── hulpjes ── */

    /** interpoleert een camera-pad (paren positie/doel) op tijd {@code t}, aan de
     *  hand van de sleutel-{@code tijd}. {@code tijd} null = gelijk verdeeld, en
     *  dan is {@code t} een voortgang 0..1. */
    static Vec3 camera(Vec3[] k, int[] tijd, double t) {
        // The method finds the first segment whose end time is at or after t and blends the two
        // positions k[2i] and k[2i+2], skipping targets. Max(0, …) holds t at the first key, and a
        // t past the last key returns the last position. With key times {0,100,200}, t=150 gives
        // halfway between k[2] and k[4]. With null times and three pairs, t=0.25 gives halfway
        // between k[0] and k[2].
        int n = k.length / 2;
        for (int i = 0; i < n - 1; i++) {
            double a = tijd == null ? (double) i / (n - 1) : tijd[i];
            double b = tijd == null ? (double) (i + 1) / (n - 1) : tijd[i + 1];
            if (t <= b) {
                return k[2 * i].lerp(k[2 * i + 2], Math.max(0, (t - a) / (b - a)));
            }
        }
        return k[k.length - 2];
    }

    static void zeg(ServerPlayer p, String key, ChatFormatting kleur) {
        // Every scene line is italic in the given colour.
        p.sendSystemMessage(Component.translatable(Z + key).withStyle(kleur, ChatFormatting.ITALIC));
    }

    static void zet(ServerPlayer p, BlockPos b, float yaw) {
        // Outside the Vadsrijk level the player is not moved. Inside, x and z land on the block
        // centre and y comes from Npcs.vloer.
        if (p.level() instanceof ServerLevel sl && Vadsrijk.in(sl)) {
            double y = Npcs.vloer(sl, b);
            p.teleport(new TeleportTransition(sl, new Vec3(b.getX() + 0.5, y, b.getZ() + 0.5),
                    Vec3.ZERO, yaw, 0, TeleportTransition.DO_NOTHING));
            // Resetting the fall distance keeps height built up before the teleport from counting
            // as a fall on landing.
            p.resetFallDistance();
        }
    }

    static void deeltjes(ServerPlayer p, ServerLevel sl, ParticleOptions soort,
                         Vec3 v, int n, double spreid, double hoog, double snel) {
        // Particles go to p alone, so other players in the level do not see this scene. spreid is
        // used for both x and z, and hoog for y.
        sl.sendParticles(p, soort, true, true, v.x, v.y, v.z, n, spreid, hoog, spreid, snel);
    }

    static void geluid(ServerPlayer p, SoundEvent s, float volume, float toon) {
        // Wraps the raw event in a registry holder so both overloads send the same packet.
        geluid(p, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(s), volume, toon);
    }

    static void geluid(ServerPlayer p, Holder<SoundEvent> s, float volume, float toon) {
        // The sound plays at the player's own position in the AMBIENT category, with a fresh
        // random seed, and only this player hears it.
        p.connection.send(new ClientboundSoundPacket(
                s, SoundSource.AMBIENT,
                p.getX(), p.getY(), p.getZ(), volume, toon, p.getRandom().nextLong()));
    }

    /** vergeet de lopende scène en de draak van deze speler. */
    static void vergeet(ServerPlayer p) {
        // Drops the scene without einde, so no item, report or next scene follows.
        LOOPT.remove(p.getUUID());
        weg(p.getUUID());
    }

    /** staat deze speler nog in een scène? */
    static boolean bezig(ServerPlayer p) {
        return LOOPT.containsKey(p.getUUID());
    }

    /** staat deze speler nu in scène-soort {@code soort}? */
    static boolean speelt(ServerPlayer p, String soort) {
        Loopt l = LOOPT.get(p.getUUID());
        return l != null && l.soort().equals(soort);
    }

    /** drijft de lopende scènes meteen naar hun einde; hoogstens vier stappen,
     *  omdat een einde zelf een nieuwe scène kan starten. */
    static void spoel(ServerPlayer p, MinecraftServer server) {
        // The loop repeats because einde can start a new scene. If cliff runs and F2 has not been
        // seen, step one ends cliff and starts f2. Step two ends f2 and starts f2zaal, or ends it
        // at once. Step three ends f2zaal, and step four finds nothing.
        for (int i = 0; i < 4; i++) {
            Loopt l = LOOPT.remove(p.getUUID());
            if (l == null) {
                return;
            }
            einde(p, l.soort());
        }
    }

    private static Quest quest(String id) {
        return Quests.van(id);
    }
}

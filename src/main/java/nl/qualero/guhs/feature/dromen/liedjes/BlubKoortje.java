package nl.qualero.guhs.feature.dromen.liedjes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.blub.BlubKleding;
import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.feature.dromen.DroomVoortgang;
import nl.qualero.guhs.world.TikWacht;

import org.slf4j.Logger;

/**
 * Het Blubkoortje op het liedjes-eiland: vijf Blubs, elk met een eigen noot en
 * een strik in de kleur van die noot. Een sluipende speler kan een Blub laten
 * volgen en hem naar het heuveltje van zijn noot brengen. Staan alle vijf goed,
 * dan zingt het koortje en krijgen de spelers in de buurt en de helpers hun
 * stukje van het verhaal.
 */
public final class BlubKoortje {

    private static final Logger LOG = LogUtils.getLogger();

    /** Vijf noten, elk op een eigen heuveltje. */
    public static final List<String> NOTEN = List.of("do", "re", "mi", "fa", "sol");

    /**
     * Tag prefix that marks a koortje-Blub. The note is whatever follows it, so the tag
     * "guhs.koor.re" gives "re".
     */
    public static final String TAG = "guhs.koor.";

    /** Elke noot zijn strikkleur: do roze, re geel, mi licht-blauw, fa paars, sol blauw. */
    static final DyeColor[] KLEUR = {DyeColor.PINK, DyeColor.YELLOW, DyeColor.LIGHT_BLUE,
            DyeColor.PURPLE, DyeColor.BLUE};

    /** do re mi fa sol, in halve tonen vanaf do. */
    static final int[] HALVE_TONEN = {0, 2, 4, 5, 7};

    /** Poort voor de beloning van het koortje. Standaard altijd waar. */
    public static Predicate<ServerPlayer> VERHAAL_LOOPT = p -> true;

    /** Horizontale straal van een heuveltje. */
    static final double OP_HEUVEL = 2.6;
    /** Verticale speling op een heuveltje. */
    static final double OP_HEUVEL_Y = 2.5;
    /** Binnen deze afstand laat een sluipende speler een Blub volgen. */
    static final double SLUIP = 3.0;
    /** Binnen deze afstand schrikt een Blub van een speler. */
    static final double SCHUW = 4.5;
    /** Bepaalt hoe ver van het midden een nieuwe Blub neergezet wordt. */
    static final double LOS = 24.0;

    /** Rusttijd in ticks na een lied. */
    static final int RUST = 1200;
    /** Het koortje loopt elke zoveel ticks. */
    static final int ELKE = 5;

    /**
     * Cached only after a successful load. While it is null, every call to eilandKoor reads
     * liedjes.json again.
     */
    @Nullable
    private static Koor eiland;

    private BlubKoortje() {
    }

    public static void register() {
        // Runs once every ELKE ticks, and only while someone is in the dream dimension.
        // zorgVoorBlubs gates itself on gameTime % 100, so ELKE must divide 100 or Blubs are never
        // spawned.
        TikWacht.post("BlubKoortje:90", e -> {
            ServerLevel droom = e.getServer().getLevel(DromenFeature.DIM);
            if (droom == null || droom.players().isEmpty()) return;
            if (droom.getGameTime() % ELKE != 0) return;
            Koor koor = eilandKoor();
            if (koor == null) return;
            koor.zorgVoorBlubs(droom);
            koor.tick(droom);
        });

        // Een koortje-Blub laat zich niet temmen met voer.
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract e) -> {
            // Only untamed koortje-Blubs are shielded. Other Blubs, and a koortje-Blub that is
            // already tame, go through normal interaction.
            if (!(e.getTarget() instanceof BlubGuhEntity b) || noot(b) == null || b.isTame()) return;
            if (!b.isVoer(e.getItemStack())) return;
            if (e.getEntity() instanceof ServerPlayer sp) {
                sp.sendOverlayMessage(Component.translatable("gui.guhs.dromen.koortje.niet_temmen", b.getDisplayName())
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            // Cancelling with SUCCESS consumes the click, so the feeding and taming code never
            // sees it.
            e.setCancellationResult(InteractionResult.SUCCESS);
            e.setCanceled(true);
        });
    }

    /** De noot die op deze Blub staat, of null als 't geen koortje-Blub is. */
    @Nullable
    public static String noot(BlubGuhEntity b) {
        // The first matching tag wins. A Blub carrying two koor tags reports whichever one
        // entityTags yields first.
        for (String t : b.entityTags()) {
            if (t.startsWith(TAG)) return t.substring(TAG.length());
        }
        return null;
    }

    /** Zet een Blub op een noot: de tag en zijn strik erbij. */
    public static void maakKoorBlub(BlubGuhEntity b, String noot) {
        // The tag goes on before the strik lookup. An unknown noot gives indexOf -1 and throws on
        // KLEUR, which leaves the tag in place.
        b.addTag(TAG + noot);
        // Persistence keeps the Blub from despawning while the choir is being gathered.
        b.setPersistenceRequired();
        BlubKleding.Stuk strik = BlubKleding.stuk("strik_" + KLEUR[NOTEN.indexOf(noot)].getName());
        if (strik != null) b.kleedAan(BlubKleding.Plek.STRIK, strik);
    }

    /** De toonhoogte van een noot voor de bel. */
    static float toon(String noot) {
        // 0.75 × 2^(halve tonen / 12). Example: do = 0.75, mi ≈ 0.75 × 1.26 ≈ 0.945, sol ≈ 0.75 ×
        // 1.498 ≈ 1.124. The noot must be in NOTEN.
        return 0.75F * (float) Math.pow(2.0, HALVE_TONEN[NOTEN.indexOf(noot)] / 12.0);
    }

    /** Leest de heuvels één keer uit liedjes.json; null als dat bestand ontbreekt of stuk is. */
    @Nullable
    static synchronized Koor eilandKoor() {
        if (eiland != null) return eiland;
        Map<String, Vec3> heuvels = new LinkedHashMap<>();
        try (InputStream in = BlubKoortje.class.getResourceAsStream("/data/guhs/dromen/eiland/liedjes.json")) {
            if (in == null) return null;
            // A missing "koor" object or missing note array throws and lands in the catch. One bad
            // note fails the whole island.
            JsonObject koor = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("koor");
            for (String n : NOTEN) {
                JsonArray a = koor.getAsJsonArray(n);
                heuvels.put(n, DroomEilanden.wereld("liedjes",
                        new Vec3(a.get(0).getAsDouble() + 0.5, a.get(1).getAsDouble(), a.get(2).getAsDouble() + 0.5)));
            }
        } catch (Exception ex) {
            LOG.error("Guhdromenland: the Blub-koortje spots in liedjes.json are broken: {}", ex.toString());
            return null;
        }
        // Het midden komt van het eiland zelf, niet van de heuvels.
        BlockPos m = DroomEilanden.midden("liedjes");
        // A radius of 46 sets both the square search box in blubs() and the circle in spelers().
        eiland = new Koor(heuvels, new Vec3(m.getX() + 0.5, m.getY(), m.getZ() + 0.5), 46.0);
        return eiland;
    }

    /**
     * Het koortje op het eiland. Houdt bij wie welke Blub leidt en welke Blub al
     * op zijn heuveltje staat, zet Blubs neer die er nog niet zijn, en zingt
     * zodra alle noten zitten.
     */
    public static final class Koor {

        /** Per Blub: wie hem leidt, of hij al op zijn plek staat, en wanneer hij weer mag schrikken of melden. */
        static final class Staat {
            @Nullable UUID leider;
            boolean opPlek;
            long schuwTot;
            long meldTot;
        }

        final Map<String, Vec3> heuvels;
        final Vec3 midden;
        final double straal;
        /**
         * Kept until afronden, including entries for Blubs that were discarded in the meantime.
         */
        final Map<UUID, Staat> staten = new HashMap<>();
        final Set<UUID> helpers = new HashSet<>();
        /**
         * zingt and rust count ticks and drop by ELKE per pass. 480 ticks of singing take 96
         * passes.
         */
        int zingt;
        int rust;

        public Koor(Map<String, Vec3> heuvels, Vec3 midden, double straal) {
            this.heuvels = heuvels;
            this.midden = midden;
            this.straal = straal;
        }

        /** Hoeveel ticks het lied nog duurt; 0 als er niet gezongen wordt. */
        public int zingt() {
            return zingt;
        }

        /** Staat deze Blub al goed op z'n heuveltje? */
        public boolean opPlek(BlubGuhEntity b) {
            Staat s = staten.get(b.getUUID());
            return s != null && s.opPlek;
        }

        /** Laat een Blub deze speler volgen. */
        public void volg(BlubGuhEntity b, ServerPlayer p) {
            staat(b).leider = p.getUUID();
        }

        Staat staat(BlubGuhEntity b) {
            return staten.computeIfAbsent(b.getUUID(), u -> new Staat());
        }

        List<BlubGuhEntity> blubs(ServerLevel droom) {
            // Horizontally this is a square of ±straal, vertically ±40. Tamed Blubs fall out of
            // the choir.
            return droom.getEntitiesOfClass(BlubGuhEntity.class,
                    new AABB(midden, midden).inflate(straal, 40, straal),
                    b -> b.isAlive() && noot(b) != null && !b.isTame());
        }

        List<ServerPlayer> spelers(ServerLevel droom) {
            List<ServerPlayer> uit = new ArrayList<>();
            for (ServerPlayer p : droom.players()) {
                // Uses the player's own y, so only horizontal distance counts. This makes
                // spelers() a circle, unlike the square in blubs().
                if (p.position().distanceToSqr(midden.x, p.getY(), midden.z) < straal * straal) uit.add(p);
            }
            return uit;
        }

        public void tick(ServerLevel droom) {
            List<BlubGuhEntity> blubs = blubs(droom);

            // While singing, nothing else runs. From 480 in steps of 5, every other pass is a
            // multiple of 10, so notes show every 10 ticks.
            if (zingt > 0) {
                zingt -= ELKE;
                if (zingt % 10 == 0) {
                    for (BlubGuhEntity b : blubs) {
                        if (opPlek(b)) {
                            // With count 0 the x offset acts as the note colour. Example: sol,
                            // index 4, gives 4 / 24 × 4 ≈ 0.667.
                            droom.sendParticles(ParticleTypes.NOTE, b.getX(), b.getY() + 1.1, b.getZ(), 0,
                                    NOTEN.indexOf(noot(b)) / 24.0 * 4.0, 0, 0, 1);
                            b.emotie(0, 40);
                        }
                    }
                }
                if (zingt <= 0) afronden(droom);
                return;
            }
            if (rust > 0) {
                rust -= ELKE;
                return;
            }

            long t = droom.getGameTime();
            // Rebuilt every pass. zing fires only when all five notes are collected in one pass.
            Set<String> goed = new HashSet<>();
            for (BlubGuhEntity b : blubs) {
                String noot = noot(b);
                Staat s = staat(b);
                // Cannot be null here: blubs() keeps only tagged Blubs, and eilandKoor requires
                // every note in heuvels.
                Vec3 thuis = heuvels.get(noot);

                // Eenmaal goed: hij blijft op z'n heuveltje.
                if (s.opPlek) {
                    // This is a squared distance, so the Blub is sent home when more than about
                    // 1.22 blocks away.
                    if (b.position().distanceToSqr(thuis) > 1.5) {
                        b.getNavigation().moveTo(thuis.x, thuis.y, thuis.z, 1.0);
                    } else {
                        b.getNavigation().stop();
                    }
                    goed.add(noot);
                    continue;
                }

                // A leader not found in this level gives null, but s.leider is kept. The Blub
                // follows again once that player returns.
                ServerPlayer leider = s.leider == null ? null
                        : droom.getPlayerByUUID(s.leider) instanceof ServerPlayer sp ? sp : null;
                // Te ver weg of dood: de leider is hij kwijt.
                if (leider != null && (!leider.isAlive() || leider.distanceToSqr(b) > 24 * 24)) {
                    s.leider = null;
                    leider = null;
                }

                if (leider != null) {
                    String hier = heuvelVan(b.position());
                    if (noot.equals(hier)) {
                        s.opPlek = true;
                        // Helpers get the reward in afronden even when they are outside the circle
                        // at that moment.
                        helpers.add(leider.getUUID());
                        b.getNavigation().stop();
                        b.snapTo(thuis.x, thuis.y, thuis.z, b.getYRot(), b.getXRot());
                        b.emotie(0, 2400);
                        piep(droom, b, noot, 1.0f);
                        goed.add(noot);
                        // goed.size() counts notes gathered so far in this pass, this one
                        // included.
                        meld(droom, Component.translatable("gui.guhs.dromen.koortje.goed",
                                        b.getDisplayName(), Component.translatable("gui.guhs.dromen.koortje." + noot), goed.size()),
                                ChatFormatting.LIGHT_PURPLE);
                        continue;
                    }
                    // Verkeerd heuveltje: oortjes omlaag en een melding voor de leider.
                    if (hier != null && t >= s.meldTot) {
                        s.meldTot = t + 60;
                        b.oortjes(1);
                        leider.sendOverlayMessage(Component.translatable("gui.guhs.dromen.koortje.verkeerd",
                                        Component.translatable("gui.guhs.dromen.koortje." + noot))
                                .withStyle(ChatFormatting.GRAY));
                    }
                    // Volgt de leider tot op een paar blokken.
                    if (b.distanceToSqr(leider) > 2.5 * 2.5) {
                        b.getNavigation().moveTo(leider, 1.15);
                    } else {
                        b.getNavigation().stop();
                    }
                    continue;
                }

                // Only the single nearest player within SCHUW counts. If that player is a
                // spectator, the Blub does nothing this pass.
                Player p = droom.getNearestPlayer(b, SCHUW);
                if (p instanceof ServerPlayer sp && !sp.isSpectator()) {
                    // Sluipend en dichtbij: hij gaat volgen.
                    if (sp.isShiftKeyDown() && sp.distanceToSqr(b) <= SLUIP * SLUIP) {
                        s.leider = sp.getUUID();
                        b.oortjes(2);
                        piep(droom, b, noot, 0.8f);
                        sp.sendOverlayMessage(Component.translatable("gui.guhs.dromen.koortje.volgt",
                                        b.getDisplayName(), Component.translatable("gui.guhs.dromen.koortje." + noot))
                                .withStyle(ChatFormatting.LIGHT_PURPLE));
                    } else if (!sp.isShiftKeyDown() && t >= s.schuwTot) {
                        s.schuwTot = t + 40;
                        // Niet sluipend: hij schrikt en loopt zes blokken van de speler weg.
                        Vec3 weg = b.position().subtract(sp.position()).multiply(1, 0, 1).normalize().scale(6).add(b.position());
                        b.getNavigation().moveTo(weg.x, b.getY(), weg.z, 1.3);
                        b.oortjes(1);
                        if (t >= s.meldTot) {
                            s.meldTot = t + 200;
                            sp.sendOverlayMessage(Component.translatable("gui.guhs.dromen.koortje.schuw", b.getDisplayName())
                                    .withStyle(ChatFormatting.GRAY));
                        }
                    }
                }
            }

            if (goed.size() == NOTEN.size()) zing(droom, blubs);
        }

        /** Op welk heuveltje (zijn noot) staat deze positie, of null. */
        @Nullable
        String heuvelVan(Vec3 pos) {
            for (Map.Entry<String, Vec3> e : heuvels.entrySet()) {
                Vec3 h = e.getValue();
                // A hill is a 2.6-block circle with 2.5 blocks of vertical play. The first
                // matching hill in map order wins.
                if (Mth.square(pos.x - h.x) + Mth.square(pos.z - h.z) > OP_HEUVEL * OP_HEUVEL) continue;
                if (Math.abs(pos.y - h.y) > OP_HEUVEL_Y) continue;
                return e.getKey();
            }
            return null;
        }

        void zing(ServerLevel droom, List<BlubGuhEntity> blubs) {
            // 24 × 20 = 480 ticks, which is 24 seconds.
            zingt = 24 * 20;
            // De do-Blub zet het slaapliedje in.
            for (BlubGuhEntity b : blubs) {
                // Only a do-Blub already on its spot starts the lullaby. zingt is set either way.
                if ("do".equals(noot(b)) && opPlek(b)) {
                    b.slaapliedje(null);
                    break;
                }
            }
            meld(droom, Component.translatable("gui.guhs.dromen.koortje.zingt"), ChatFormatting.LIGHT_PURPLE);
        }

        public void afronden(ServerLevel droom) {
            zingt = 0;
            // The set merges players in the circle with helpers still in this level, so nobody is
            // rewarded twice.
            Set<ServerPlayer> krijgen = new HashSet<>(spelers(droom));
            for (UUID u : helpers) {
                if (droom.getPlayerByUUID(u) instanceof ServerPlayer sp) krijgen.add(sp);
            }
            for (ServerPlayer p : krijgen) {
                // The message is sent only when VERHAAL_LOOPT passes and geef returns true.
                if (VERHAAL_LOOPT.test(p) && DroomVoortgang.geef(p, DroomVoortgang.Stukje.LIEDJE)) {
                    p.sendSystemMessage(Component.translatable("gui.guhs.dromen.koortje.stukje")
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
            meld(droom, Component.translatable("gui.guhs.dromen.koortje.klaar"), ChatFormatting.GRAY);
            helpers.clear();
            // Clearing staten frees every Blub, so the next round starts from nothing.
            staten.clear();
            rust = RUST;
        }

        /** Vult ontbrekende noten aan met een verse Blub en ruimt dubbele op. */
        @SuppressWarnings("unchecked")
        void zorgVoorBlubs(ServerLevel droom) {
            // Called every ELKE ticks, but only acts every 100 ticks, and only with players in the
            // circle.
            if (droom.getGameTime() % 100 != 0 || spelers(droom).isEmpty()) return;
            Set<String> er = new HashSet<>();
            for (BlubGuhEntity b : blubs(droom)) {
                // A second Blub with the same note is discarded. Which one survives depends on the
                // entity list order.
                if (!er.add(noot(b))) b.discard(); // een noot, een Blub: een dubbele gaat weg
            }
            for (String n : NOTEN) {
                if (er.contains(n)) continue;
                // Zoek een los punt rond het midden.
                for (int poging = 0; poging < 12; poging++) {
                    double a = droom.getRandom().nextDouble() * Math.PI * 2;
                    // r runs from 6 up to 6 + (LOS − 2) = 28 blocks, well inside straal 46.
                    double r = 6 + droom.getRandom().nextDouble() * (LOS - 2);
                    int x = Mth.floor(midden.x + Math.cos(a) * r);
                    int z = Mth.floor(midden.z + Math.sin(a) * r);
                    int y = droom.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    // Only ground from 4 below to 20 above the middle is accepted.
                    if (y < midden.y - 4 || y > midden.y + 20) continue; // te laag of te hoog
                    if (heuvelVan(new Vec3(x + 0.5, y, z + 0.5)) != null) continue; // niet op een heuveltje
                    BlubGuhEntity b = BlubFeature.BLUBGUH.get().spawn(droom, new BlockPos(x, y, z), EntitySpawnReason.EVENT);
                    if (b != null) maakKoorBlub(b, n);
                    // Stops after the first acceptable spot, even if spawn returned null. After 12
                    // misses this note waits for the next 100-tick round.
                    break;
                }
            }
        }

        void piep(ServerLevel droom, BlubGuhEntity b, String noot, float volume) {
            droom.playSound(null, b.getX(), b.getY(), b.getZ(), SoundEvents.NOTE_BLOCK_BELL.value(),
                    SoundSource.NEUTRAL, volume, toon(noot));
            droom.sendParticles(ParticleTypes.NOTE, b.getX(), b.getY() + 1.0, b.getZ(), 0,
                    NOTEN.indexOf(noot) / 24.0 * 4.0, 0, 0, 1);
        }

        void meld(ServerLevel droom, Component c, ChatFormatting kleur) {
            // Copied per player so the style does not land on the shared component.
            for (ServerPlayer p : spelers(droom)) p.sendOverlayMessage(c.copy().withStyle(kleur));
        }
    }
}

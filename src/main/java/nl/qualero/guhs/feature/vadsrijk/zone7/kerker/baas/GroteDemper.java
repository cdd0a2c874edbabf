/*
 * A boss that alternates between ordinary attacks and blanket phases over the dungeon core. Each
 * health phase calls startDeken, which spawns 2 to 4 hook entities and sets dekenFase, making the
 * boss immune. While dekenFase is set, vecht runs hakenTick: players pull hooks loose, helper mobs
 * walk to loose hooks and close them again, and once every hook is loose at the same time
 * kwartEraf strips one quarter of the wool blanket, stuns the boss and ends the phase. The haken
 * list, dekenFase and kwartenEraf are shared state read and changed by these methods.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.kerker.baas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Z7KerkerPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Z7KerkerRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Z7Toegang;

public class GroteDemper extends Z7Baas {

    @Override public String baasId() { return "grote_demper"; }
    @Override public boolean eindbaas() { return true; }
    @Override protected String[] actieAnimaties() { return new String[]{"aanval", "klap", "stamp", "zwiep", "houd", "duizel"}; }
    /**
     * For n = 4 this gives 14,000 + 1,800 = 15,800.
     */
    @Override protected double hp(int n) { return 14_000 + 450 * n; }
    /**
     * For n = 4 this gives 24 + 10.4 = 34.4.
     */
    @Override protected double klap(int n) { return 24 + n * 2.6; }
    @Override public Element standaardElement() { return Element.ROZE; }
    @Override protected boolean automaat() { return false; }
    /**
     * Immune exactly while a blanket phase runs; kwartEraf and weg end that by setting dekenFase
     * back to -1.
     */
    @Override protected boolean immuun() { return dekenFase >= 0; }
    @Override protected String immuunKey() { return "vadsrijk.z7kerker.demper.immuun"; }
    @Override protected boolean bezig() { return dekenFase >= 0; }
    public boolean dekenBezig() { return dekenFase >= 0; }
    public int kwartenEraf() { return kwartenEraf; }
    public Dempzones zones() { return golf; }
    @Override protected double jaagSnelheid() { return 0.6; }
    @Override protected double[] fases() { return new double[]{0.75, 0.5, 0.25}; }

    /** Een haak die de deken vasthoudt; los zolang losTot in de toekomst ligt. */
    static final class Haak {
        /**
         * Index into Z7KerkerPlekken.HAKEN, giving the hook's fixed position.
         */
        final int nummer;
        /**
         * UUID of the spawned hook entity, matched in doelGebruikt and discarded in stopHaken.
         */
        UUID doel;
        /**
         * los(nu) is true only while losTot > nu, so -1 means closed; maakLos and a finished pull
         * set it to now plus openTijd.
         */
        long losTot = -1; // haak los tot deze speltijd
        /**
         * The player currently pulling; a new player replaces the old one and restarts trekT.
         */
        @Nullable UUID trekker;
        /**
         * trekT counts pulling ticks up to TREK_TICKS; dichtT counts helper ticks spent closing a
         * loose hook.
         */
        int trekT, dichtT;
        Haak(int nummer, UUID doel) { this.nummer = nummer; this.doel = doel; }
        boolean los(long nu) { return losTot > nu; }
    }

    /**
     * Zones laid by dempgolf, ticked in vecht and wiped in weg.
     */
    private final Dempzones golf = new Dempzones();
    private final List<Haak> haken = new ArrayList<>();

    /**
     * startDeken sets this to kwartenEraf, so the first phase has 0, the second 1, and so on.
     */
    private int dekenFase = -1;      // -1 = geen deken-fase; anders het kwart dat eraf moet
    /**
     * Quarters already removed; kwartEraf uses it as the next quarter index (capped at 3) before
     * incrementing it.
     */
    private int kwartenEraf;

    /**
     * Starting values delay the first attacks; vecht lowers all three by one per call.
     */
    private int golfCd = 120, stampCd = 80, zwiepCd = 160;
    /**
     * Fighter count frozen at blanket start (at least 1); it sets the hook count, open time and
     * closing time.
     */
    private int spelersFase = 1;
    public int kwartGelukt;
    public int haakDicht;

    /** Trektijd per haak in ticks. */
    public static int TREK_TICKS = 40;

    public GroteDemper(EntityType<? extends Monster> type, Level level) { super(type, level); }

    /* -- de deken over de kern -- */

    /** Blokken van de deken voor een kwart (0..3, -1 = alles) op y=33:
     *  een schijf met straal 3.6 om de kern. */
    static List<BlockPos> dekenCellen(int kwart) {
        List<BlockPos> l = new ArrayList<>();
        // R = 4, enough to cover the 3.6 radius.
        int R = (int) Math.ceil(3.6);
        for (int x = -R; x <= R; x++) for (int z = -R; z <= R; z++) {
            if (Math.hypot(x, z) > 3.6) continue;
            // Quarter index from the signs: x>=0,z>=0 gives 0; x<0,z>=0 gives 1; x>=0,z<0 gives 2;
            // both negative gives 3. For example (-2, 2) has distance 2.83 and lands in quarter 1,
            // while (-2, 3) has distance 3.61 and is skipped by the radius check.
            int k = (x >= 0 ? 0 : 1) + (z >= 0 ? 0 : 2);
            if (kwart >= 0 && k != kwart) continue;
            l.add(new BlockPos(Z7KerkerPlekken.KERN.getX() + x, 33, Z7KerkerPlekken.KERN.getZ() + z));
        }
        return l;
    }

    /** Legt de hele deken; alleen lucht en deken-wol worden vervangen. */
    public static void dekenOp(ServerLevel sl) {
        for (BlockPos p : dekenCellen(-1)) {
            // Loads the chunk before reading, so the blanket is laid even when the core is not
            // loaded yet.
            sl.getChunk(p);
            BlockState b = sl.getBlockState(p);
            // Other blocks at these spots are left alone; the checkered pattern uses Java's signed
            // remainder, so a sum of -3 gives light grey and -1 gives grey.
            if (b.isAir() || b.is(Blocks.GRAY_WOOL) || b.is(Blocks.LIGHT_GRAY_WOOL))
                sl.setBlock(p, (p.getX() + p.getZ()) % 3 == 0
                        ? Blocks.LIGHT_GRAY_WOOL.defaultBlockState() : Blocks.GRAY_WOOL.defaultBlockState(), 2);
        }
    }

    /** Haalt de deken van een kwart (-1 = alles) weg. */
    public static void dekenEraf(ServerLevel sl, int kwart) {
        for (BlockPos p : dekenCellen(kwart)) {
            BlockState b = sl.getBlockState(p);
            // Only blanket wool is cleared, so blocks that players placed there stay.
            if (!b.is(Blocks.GRAY_WOOL) && !b.is(Blocks.LIGHT_GRAY_WOOL)) continue;
            sl.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
            sl.sendParticles(new DustParticleOptions(0x8A8894, 1.5f), p.getX() + 0.5, p.getY() + 0.8,
                    p.getZ() + 0.5, 3, 0.3, 0.3, 0.3, 0.05);
        }
        // Effect point five blocks above the core, shifted half a block on x and z.
        Vec3 k = Vec3.atBottomCenterOf(Z7KerkerPlekken.KERN).add(0.5, 5, 0.5);
        sl.sendParticles(new DustParticleOptions(0xFF7AC8, 2.4f), k.x, k.y, k.z, 80, 2.5, 1.5, 2.5, 0.05);
        sl.playSound(null, k.x, k.y, k.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 2.0f, 1.2f);
    }

    /** Hoeveel deken-blokken er nog liggen. */
    public static int dekenOver(ServerLevel sl) {
        int n = 0;
        for (BlockPos p : dekenCellen(-1)) {
            BlockState b = sl.getBlockState(p);
            if (b.is(Blocks.GRAY_WOOL) || b.is(Blocks.LIGHT_GRAY_WOOL)) n++;
        }
        return n;
    }

    /* -- haken en tijden per aantal spelers -- */

    static int hakenVoor(int n) { return n <= 1 ? 2 : (n <= 3 ? 3 : 4); }

    /** Hoe lang een haak los blijft, per aantal spelers. */
    static int openTijd(int n) { return n <= 1 ? 500 : (n <= 3 ? 320 : 240); }

    /**
     * Ticks of helper work needed to close a loose hook: 100 solo, 60 otherwise.
     */
    static int dichtTijd(int n) { return n <= 1 ? 100 : 60; }

    @Override protected void opFase(int fase) {
        if (level() instanceof ServerLevel sl) startDeken(sl);
    }

    /** Legt 2 tot 4 haken en start de deken-fase. */
    public void startDeken(ServerLevel sl) {
        // Leftover hooks from an earlier phase are discarded first, so the list only holds this
        // phase's hooks.
        stopHaken(sl);
        spelersFase = Math.max(1, strijders().size());
        dekenFase = kwartenEraf;
        int h = hakenVoor(spelersFase);
        List<Integer> plekken = new ArrayList<>(List.of(0, 1, 2, 3));
        // Shuffling the four spots and taking the first h gives h distinct spots.
        Collections.shuffle(plekken, new Random(getRandom().nextLong()));
        for (int i = 0; i < h; i++) {
            Z3Doel d = Z7KerkerRegistry.HAAK.get().create(sl, EntitySpawnReason.SPAWNER);
            // A hook that fails to spawn is skipped, so fewer than h hooks can exist.
            if (d == null) continue;
            int plek = plekken.get(i);
            d.koppel(this, plek, 1000, Z7KerkerPlekken.HAKEN.get(plek));
            d.zetRaakbaar(false);
            sl.addFreshEntity(d);
            haken.add(new Haak(plek, d.getUUID()));
            Z6Vfx.zuil(sl, d.position(), 5, 0xFF7AC8, 60);
        }
        speel("houd");
        kaart("vadsrijk.z7kerker.demper.deken", 0xA040FF);
        zegAlle("vadsrijk.z7kerker.demper.haken", ChatFormatting.LIGHT_PURPLE, h);
        praat("demper.houvast");
        // roep returns how many dempers appeared; the message is only sent when at least one did.
        int n = roep(sl, "demper", Opperdemper.dempers(spelersFase),
                Vec3.atBottomCenterOf(Z7KerkerPlekken.KERN), 9);
        if (n > 0)
            zegAlle("vadsrijk.z7kerker.demper.dempers", ChatFormatting.GRAY, n);
        // Sends the boss to a spot 3 blocks along +z from the core centre.
        getNavigation().moveTo(Z7KerkerPlekken.KERN.getX() + 0.5, Z7KerkerPlekken.KERN.getY(),
                Z7KerkerPlekken.KERN.getZ() + 3.5, 0.8);
    }

    private void stopHaken(ServerLevel sl) {
        for (Haak h : haken)
            if (sl.getEntity(h.doel) != null) sl.getEntity(h.doel).discard();
        haken.clear();
    }

    /** Een speler begint aan een haak te trekken, tenzij die al los is. */
    @Override public void doelGebruikt(Z3Doel d, ServerPlayer p) {
        long nu = level().getGameTime();
        for (Haak h : haken) {
            // The hook is found by entity UUID; the method returns after the first match.
            if (!h.doel.equals(d.getUUID())) continue;
            if (h.los(nu)) {
                p.sendOverlayMessage(Component.translatable("vadsrijk.z7kerker.demper.haak.al")
                        .withStyle(ChatFormatting.GRAY));
            } else if (h.trekker == null || !h.trekker.equals(p.getUUID())) {
                h.trekker = p.getUUID();
                h.trekT = 0;
                d.speel("grijp");
                p.sendOverlayMessage(Component.translatable("vadsrijk.z7kerker.demper.haak.trek")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            return;
        }
    }

    /** Maakt haak i meteen los. */
    public void maakLos(ServerLevel sl, int i) {
        // i indexes spawn order in haken, not the spot number; an index that is too large is
        // ignored.
        if (i < haken.size()) {
            Haak h = haken.get(i);
            h.losTot = sl.getGameTime() + openTijd(spelersFase);
            h.trekker = null;
        }
    }

    public int hakenAantal() { return haken.size(); }
    public int hakenLos() { long nu = level().getGameTime(); return (int) haken.stream().filter(h -> h.los(nu)).count(); }

    /* -- de haken: trekken, losspringen, dichtmaken -- */

    private void hakenTick(ServerLevel sl) {
        long nu = sl.getGameTime();
        for (Haak h : haken) {
            Vec3 v = Z7KerkerPlekken.HAKEN.get(h.nummer);
            // trekker aan het werk
            if (h.trekker != null) {
                // The puller counts only as a living ServerPlayer; otherwise p is null and the
                // pull drops.
                ServerPlayer p = sl.getEntity(h.trekker) instanceof ServerPlayer sp && sp.isAlive() ? sp : null;
                // 9 is 3 squared, so the puller must stay within 3 blocks of the hook.
                if (p == null || p.position().distanceToSqr(v) > 9) {
                    if (p != null)
                        p.sendOverlayMessage(Component.translatable("vadsrijk.z7kerker.demper.haak.los_gelaten")
                                .withStyle(ChatFormatting.GRAY));
                    h.trekker = null;
                } else if (++h.trekT >= TREK_TICKS) {
                    h.trekker = null;
                    h.losTot = nu + openTijd(spelersFase);
                    h.dichtT = 0;
                    sl.playSound(null, v.x, v.y, v.z, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 1.6f, 0.8f);
                    sl.sendParticles(new DustParticleOptions(0xFF7AC8, 1.6f), v.x, v.y + 1.5, v.z, 30, 0.4, 1.0, 0.4, 0.05);
                    p.sendOverlayMessage(Component.translatable("vadsrijk.z7kerker.demper.haak.los")
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                } else if (h.trekT % 8 == 0) {
                    sl.playSound(null, v.x, v.y, v.z, SoundEvents.CHAIN_STEP, SoundSource.BLOCKS,
                            1.0f, 0.6f + h.trekT / 60f);
                }
            }
            // de ketting-lijn naar het midden
            if (nu % 5 == 0) {
                Vec3 k = Vec3.atBottomCenterOf(Z7KerkerPlekken.KERN).add(0.5, 5, 0.5);
                // de kleur toont of de haak los is
                int kleur = h.los(nu) ? 0xFF7AC8 : 0x7A7884;
                for (int s = 1; s < 8; s++) { // schakels naar de kern
                    Vec3 q = v.add(0, 2.5, 0).lerp(k, s / 8.0);
                    sl.sendParticles(new DustParticleOptions(kleur, 1.1f),
                            q.x, q.y, q.z, 1, 0, 0, 0, 0);
                }
            }
        }
        // de hulpjes lopen naar de dichtstbijzijnde losse haak en maken die weer dicht
        hulpOver(sl);
        // Each helper picks the nearest loose hook; closed hooks get MAX_VALUE, which never beats
        // best, so with nothing loose doel stays null.
        for (var u : hulpjes) {
            if (!(sl.getEntity(u) instanceof VadsrijkMob m)) continue;
            Haak doel = null;
            double best = Double.MAX_VALUE;
            for (Haak h : haken) {
                double d = h.los(nu) ? m.position().distanceToSqr(Z7KerkerPlekken.HAKEN.get(h.nummer)) : Double.MAX_VALUE;
                if (d < best) { best = d; doel = h; }
            }
            if (doel == null) continue;
            Vec3 v = Z7KerkerPlekken.HAKEN.get(doel.nummer);
            // 5.76 is 2.4 squared: farther helpers walk, repathing every 20 ticks, and closer ones
            // work on the hook.
            if (best > 5.76) {
                if (nu % 20 == 0) m.getNavigation().moveTo(v.x, v.y, v.z, 1.0);
                continue;
            }
            // Each helper in range adds one tick, so two helpers on one hook close it twice as
            // fast; closing sets losTot to -1.
            if (++doel.dichtT >= dichtTijd(spelersFase)) {
                doel.losTot = -1;
                doel.dichtT = 0;
                haakDicht++;
                sl.playSound(null, v.x, v.y, v.z, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.6f, 0.6f);
                zegAlle("vadsrijk.z7kerker.demper.haak.dicht", ChatFormatting.RED);
            } else if (doel.dichtT % 10 == 0) {
                sl.sendParticles(ParticleTypes.SMOKE,
                        v.x, v.y + 1.5, v.z, 6, 0.3, 0.5, 0.3, 0.01);
            }
        }
        // kwart eraf als alle haken tegelijk los zijn
        if (!haken.isEmpty() && haken.stream().allMatch(h -> h.los(nu))) kwartEraf(sl);
    }

    /** Het kwart gaat eraf: de demper duizelt en alle strijders krijgen
     *  een deel ware schade. */
    public void kwartEraf(ServerLevel sl) {
        kwartGelukt++;
        // Hooks are removed before kwartenEraf rises, so the quarter removed is the one this phase
        // was started for; from the fifth phase on, quarter 3 is cleared again.
        stopHaken(sl);
        dekenEraf(sl, Math.min(3, kwartenEraf));
        kwartenEraf++;
        dekenFase = -1;
        speel("duizel");
        // de demper verdooft
        Statussen.geef(this, Status.VERDOOFD, 100, 1.0, null);
        // de klap: roze schade aan allemaal
        for (ServerPlayer p : strijders())
            Schade.doe(new Schade.Klap(p, this,
                    maxVadsZonderZone() * 0.06 / Math.max(1, strijders().size()),
                    Element.ROZE, Schade.Soort.WAAR, false, "z7kerker_deken"));
        kaart("vadsrijk.z7kerker.demper.kwart", 0xFF7AC8);
        zegAlle("vadsrijk.z7kerker.demper.kwart.tekst",
                ChatFormatting.LIGHT_PURPLE, kwartenEraf);
        praat("demper.au");
    }

    /* -- de aanvallen -- */

    /** De Dempgolf: legt dempzones onder ongeveer de helft van de strijders. */
    public void dempgolf(ServerLevel sl) {
        List<ServerPlayer> l = strijders();
        // Half the fighters rounded up: 1 gives 1, 2 gives 1, 3 gives 2, 5 gives 3.
        int n = Math.max(1, (l.size() + 1) / 2);
        for (int i = 0; i < n && i < l.size(); i++) {
            // Each pick draws a new random offset, so one player can get more than one zone.
            ServerPlayer p = l.get((i + getRandom().nextInt(l.size())) % l.size());
            golf.leg(sl, voetVan(p), 4, tg(30), 160);
        }
        speel("klap");
        Z6Vfx.golf(sl, voetVan(position()), 10, 0x8A8894);
        praat("demper.sst");
    }

    @Override protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        if (l.isEmpty()) return;
        // tijdens de deken alleen de dempgolf
        if (dekenFase >= 0) {
            if (golfCd <= 0) { dempgolf(sl); golfCd = 220; }
            rustT = 20;
            return;
        }
        // Priority when several cooldowns are ready: dempgolf, then dekenzwiep, then stille_stamp.
        if (golfCd <= 0) {
            dempgolf(sl); golfCd = 240; rustT = 30; laatsteAanval = "dempgolf"; return;
        }
        if (zwiepCd <= 0) {
            ServerPlayer d = l.get(getRandom().nextInt(l.size()));
            Vec3 c = voetVan(position());
            // The direction is flattened to horizontal; when the target stands at the boss's feet
            // it falls back to +x.
            Vec3 r = voetVan(d).subtract(c).multiply(1, 0, 1);
            final Vec3 dir = r.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : r.normalize();
            Z6Vfx.kegel(sl, c, dir, 9, 90, tg(28), 0xFF2A2A);
            Z6Vfx.windup(this, tg(28));
            // c and dir are fixed at the windup, so the hit uses the shown cone even if the boss
            // moves; player positions are read when it lands.
            later(tg(28), () -> {
                speel("zwiep");
                sl.playSound(null, c.x, c.y, c.z, SoundEvents.WOOL_BREAK, SoundSource.HOSTILE, 2, 0.5f);
                for (ServerPlayer p : strijders()) {
                    Vec3 v = p.position().subtract(c).multiply(1, 0, 1);
                    // 81 is 9 squared, matching the cone radius 9; the dot test keeps players
                    // within 45 degrees of dir, and they must be within 3 blocks vertically.
                    if (v.lengthSqr() > 81) continue;
                    if (v.normalize().dot(dir) > Math.cos(Math.toRadians(45))
                            && Math.abs(p.getY() - c.y) < 3) {
                        mech(p, 0.25, "dekenzwiep");
                        duw(p, c, 1.0);
                    }
                }
            });
            // The rest covers the windup plus 15 ticks.
            zwiepCd = 200; rustT = tg(28) + 15;
            laatsteAanval = "dekenzwiep"; return;
        }
        if (stampCd <= 0) {
            ServerPlayer d = l.get(getRandom().nextInt(l.size()));
            inslag(voetVan(d), 3.5, 36, 0.3, "stille_stamp", null,
                    ParticleTypes.WHITE_ASH);
            later(tg(36), () -> speel("stamp"));
            stampCd = 130; rustT = 25; laatsteAanval = "stille_stamp"; return;
        }
        // No attack ready: a short 10-tick rest before checking again.
        rustT = 10;
    }

    @Override protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        // Cooldowns may go below zero; the checks only ask for <= 0.
        golfCd--; zwiepCd--; stampCd--;
        golf.tick(sl, this, 0.06);
        if (dekenFase >= 0) {
            // Hooks are only handled during a blanket phase; after kwartEraf clears the list this
            // stops until the next startDeken.
            hakenTick(sl);
        }
    }

    @Override public void tick() {
        super.tick();
        // Runs once, on the third tick of the entity's life.
        if (tickCount == 3 && level() instanceof ServerLevel sl && !geplofd()) {
            // te dicht bij de kern: naar de kernhal
            if (position().distanceToSqr(Vec3.atBottomCenterOf(Z7KerkerPlekken.KERN)) < 36) {
                BlockPos s = Z7KerkerPlekken.KERNHAL;
                teleportTo(s.getX() + 0.5, s.getY(), s.getZ() + 0.5);
                zetThuis(Vec3.atBottomCenterOf(s));
            }
            // The blanket is only laid while no quarter has been removed yet.
            if (kwartenEraf == 0) dekenOp(sl); // nog niets eraf: de deken ligt over de kern
        }
    }

    /**
     * Cleanup discards hooks, wipes zones and ends the phase; kwartenEraf is kept.
     */
    @Override protected void weg(ServerLevel sl) {
        super.weg(sl);
        stopHaken(sl);
        golf.wis();
        dekenFase = -1;
    }

    @Override protected void naVerslagenAlle(ServerLevel sl, List<ServerPlayer> wie) {
        // de hele deken eraf; zuil van licht
        dekenEraf(sl, -1);
        Vec3 k = Vec3.atBottomCenterOf(Z7KerkerPlekken.KERN).add(0.5, 4, 0.5);
        Z6Vfx.zuil(sl, k, 12, 0xFF7AC8, 120);
        for (ServerPlayer p : wie) {
            Z7Toegang.meld(p, "kerker_klaar");
            p.sendSystemMessage(Component.translatable("vadsrijk.z7kerker.demper.klaar")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
            RijkScenes.titel(p,
                    Component.translatable("vadsrijk.z7kerker.titel.klaar").withStyle(ChatFormatting.LIGHT_PURPLE),
                    Component.translatable("vadsrijk.z7kerker.titel.klaar.onder"), 80, 0xFF7AC8);
        }
    }
}

/*
 * Runs the floor-2 raid boss fight as a per-tick sequence driven by vecht. It hangs Toeter targets
 * once, then periodically starts broadcasts that pair silent Toeters with players who are not
 * muted. Each broadcast counts down until another player, the muted player or the timer switches
 * it off. From phase 2, volleUitzending makes the boss immune and spawns Kleppen that players
 * close by standing next to them: closing every one leads to oververhit, while running out the
 * clock mutes the whole group. Toeter, Klep and Dempertje entities are kept only as UUIDs and
 * resolved through the ServerLevel on each use. The maps zendtNaar, zendT and zelfT share the
 * Toeter UUID as key, and toeterUit clears all three together.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.raid;

import javax.annotation.Nullable;

/**
 * Raidbaas van verdieping 2: de Omroep. Toeters zenden naar strijders en dempen ze; wie gedempt is
 * zet een Toeter uit door er lang genoeg bij te staan, een ander door hem te gebruiken. In de laatste
 * fase begint de volle uitzending: de Kleppen moeten dicht voor die afloopt, anders wordt de hele
 * groep gedempt. Sluiten alle Kleppen, dan raakt de Omroep oververhit en krijgt hij extra schade.
 */
public class Omroep extends Z7RaidBaas {

    /** Ticks waarna een zendende Toeter de oorverdovende stilte geeft. */
    public static final int DEMP_TICKS = 400;
    /** Ticks dat een gedempte strijder bij zijn eigen Toeter moet staan om hem uit te zetten. */
    public static final int ZELF_TICKS = 60;

    /**
     * Spawned entities by UUID: hangToeters fills toeters, kleppen is rebuilt for each full
     * broadcast and emptied when it ends, and vecht prunes dempers every tick.
     */
    private final java.util.List<java.util.UUID> toeters = new java.util.ArrayList<>();
    private final java.util.List<java.util.UUID> kleppen = new java.util.ArrayList<>();
    private final java.util.List<java.util.UUID> dempers = new java.util.ArrayList<>();
    /** toeter → speler naar wie hij zendt. */
    private final java.util.Map<java.util.UUID, java.util.UUID> zendtNaar = new java.util.HashMap<>();
    /**
     * Toeter → ticks it has been sending; reaching DEMP_TICKS triggers the deafening silence.
     */
    private final java.util.Map<java.util.UUID, Integer> zendT = new java.util.HashMap<>();
    /** toeter → ticks dat de gedempte speler zelf bij de toeter staat. */
    private final java.util.Map<java.util.UUID, Integer> zelfT = new java.util.HashMap<>();
    /** klep → opgebouwde sluit-voortgang. */
    private final java.util.Map<java.util.UUID, Integer> klepT = new java.util.HashMap<>();
    /**
     * Ticks until the next regular broadcast. It only counts down while no full broadcast runs,
     * and uitzending resets it to 500, or to 360 from phase 2.
     */
    private int uitzendCd = 300;
    /**
     * -1 when no full broadcast runs, otherwise ticks since it started; immuun, vol and kiesAanval
     * treat 0 or more as active, and reaching 700 means failure.
     */
    private int volT = -1;
    /**
     * Ticks until the next row of Dempertjes during the full broadcast: 40 for the first row, then
     * 240.
     */
    private int demperCd;
    /**
     * Remaining overheat ticks, set to 300 by oververhit; while it is above 0, schadeFactor
     * returns 1.5.
     */
    private int heetT;

    /**
     * Event counters that this class only increments: players muted by a broadcast, Toeters
     * switched off, deafening silences, overheats and failed full broadcasts.
     */
    public int gedempt, uitgezet, verdovend, oververhit, mislukt;

    public Omroep(net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.monster.Monster> type,
                  net.minecraft.world.level.Level level) {
        super(type, level);
    }

    @Override public String baasId() { return "omroep"; }
    @Override public int verdieping() { return 2; }
    @Override protected double basisHp() { return 38000; }
    @Override protected double basisKlap() { return 210; }
    @Override protected double[] fases() { return new double[]{0.66, 0.33}; }
    @Override protected String[] actieAnimaties() { return new String[]{"toeter", "golf", "stamp", "kook"}; }
    @Override protected double jaagSnelheid() { return 0.7; }

    /** Onkwetsbaar zolang de volle uitzending loopt. */
    @Override protected boolean immuun() { return volT >= 0; }
    @Override protected String immuunKey() { return "vadsrijk.z7raid.omroep.immuun"; }
    /** Blootgelegde zwak na de oververhitting. */
    @Override protected double schadeFactor(@Nullable net.minecraft.world.entity.LivingEntity bron) {
        return heetT > 0 ? 1.5 : 1.0;
    }

    @Override
    protected void opFase(int fase) {
        // Only phase 2 and up start a full broadcast; a lower phase changes nothing here.
        if (level() instanceof net.minecraft.server.level.ServerLevel sl && fase >= 2) volleUitzending(sl);
    }

    public java.util.List<nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel> toeters() { return doelen(toeters); }
    public java.util.List<nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel> kleppen() { return doelen(kleppen); }
    public boolean vol() { return volT >= 0; }

    private java.util.List<nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel> doelen(
            java.util.List<java.util.UUID> ids) {
        java.util.List<nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel> l = new java.util.ArrayList<>();
        // On a client level UUIDs cannot be resolved, so an empty list comes back.
        if (!(level() instanceof net.minecraft.server.level.ServerLevel sl)) return l;
        // Keeps only UUIDs that still resolve to a Z3Doel, so removed targets are skipped while
        // their id stays in the list.
        for (java.util.UUID u : ids)
            if (sl.getEntity(u) instanceof nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel d) l.add(d);
        return l;
    }

    /** In een test hangen de Toeters in een cirkel van 12 blokken om het midden. */
    private net.minecraft.world.phys.Vec3 toeterPlek(int i) {
        // With testN above 0 they sit on a circle of radius 12, one block above zMidden; otherwise
        // at fixed positions from Z7RaidPlekken.
        if (testN > 0) {
            double a = nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7RaidPlekken.toeterHoek(i);
            return zMidden().add(Math.cos(a) * 12, 1, Math.sin(a) * 12);
        }
        return nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7RaidPlekken.toeter(i);
    }

    public void hangToeters(net.minecraft.server.level.ServerLevel sl) {
        // Called every tick from vecht and on each broadcast, but it spawns only once: as soon as
        // any Toeter id is stored it returns, even if those Toeters are gone later.
        if (!toeters.isEmpty()) return;
        // Up to eight Toeters, numbered 0..7 through koppel; a create that does not yield a Z3Doel
        // leaves that slot empty.
        for (int i = 0; i < 8; i++) {
            if (nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7RaidRegistry.TOETER.get()
                    .create(sl, net.minecraft.world.entity.EntitySpawnReason.MOB_SUMMONED)
                    instanceof nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel d) {
                var v = toeterPlek(i);
                d.koppel(this, i, 1000, v);
                d.zetRaakbaar(false); // schieten op een Toeter werkt niet
                d.zetStand(0);
                d.setNoGravity(true);
                // Turns the Toeter toward the arena centre: atan2 gives the XZ angle from the
                // Toeter to zMidden, and the 90 degree offset converts it to Minecraft yaw.
                d.kijk((float) Math.toDegrees(Math.atan2(zMidden().z - v.z, zMidden().x - v.x)) - 90f);
                sl.addFreshEntity(d);
                toeters.add(d.getUUID());
            }
        }
    }

    /** Zet stille Toeters aan, elk op een nog niet gedempte strijder. */
    public void uitzending(net.minecraft.server.level.ServerLevel sl,
                           java.util.List<net.minecraft.server.level.ServerPlayer> l) {
        hangToeters(sl);
        java.util.List<net.minecraft.server.level.ServerPlayer> vrij = new java.util.ArrayList<>(l);
        // Players who are already muted are not targeted again.
        vrij.removeIf(nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7Raid::gedempt);
        // Both lists are shuffled with seeds from the entity random, so the Toeter-player pairing
        // is random.
        java.util.Collections.shuffle(vrij, new java.util.Random(getRandom().nextLong()));
        java.util.List<nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel> stil = new java.util.ArrayList<>(toeters());
        stil.removeIf(d -> d.stand() != 0);
        java.util.Collections.shuffle(stil, new java.util.Random(getRandom().nextLong()));
        // The number of pairs is the smallest of m(), free players and silent Toeters; for
        // example, m() 3 with 2 free players and 5 silent Toeters gives k 2.
        int k = Math.min(m(), Math.min(vrij.size(), stil.size()));
        for (int i = 0; i < k; i++) {
            var t = stil.get(i);
            var p = vrij.get(i);
            t.zetStand(1);
            t.speel("schiet");
            zendtNaar.put(t.getUUID(), p.getUUID());
            zendT.put(t.getUUID(), 0);
            // 420 ticks outlasts the 400 DEMP_TICKS a Toeter can send; zendTick also renews the
            // mute for 30 ticks every 20 ticks.
            nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7Raid.demp(p, 420);
            gedempt++;
            meld(p, "vadsrijk.z7raid.omroep.jij_gedempt", net.minecraft.ChatFormatting.DARK_PURPLE);
            if (testN == 0) { // lampen bestaan alleen in het echte blok
                // Each Toeter owns two lamps in row 2: nummer 3 lights lamps 6 and 7, nummer 7
                // lights 14 and 15, and the modulo keeps indices below 16.
                nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7RaidBouw.lamp(sl, 2, t.nummer * 2 % 16, true);
                nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7RaidBouw.lamp(sl, 2, (t.nummer * 2 + 1) % 16, true);
            }
        }
        if (k > 0) {
            anim("toeter");
            regel("uitzending", 0xF0B8B8C0);
            zeg("vadsrijk.z7raid.omroep.uitzending", net.minecraft.ChatFormatting.GRAY, k);
        }
        // The cooldown is reset even when k is 0, so a broadcast that found no pair still waits
        // the full interval.
        uitzendCd = fase() >= 2 ? 360 : 500;
    }

    /** Een strijder gebruikt een Toeter of een Klep. */
    @Override
    public void doelGebruikt(nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel d,
                             net.minecraft.server.level.ServerPlayer p) {
        if (!(level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        // When another player uses a sending Toeter it switches off at once; when its own muted
        // target uses it, a stand-by counter starts that zendTick advances.
        if (toeters.contains(d.getUUID())) {
            java.util.UUID doel = zendtNaar.get(d.getUUID());
            if (doel == null) { meld(p, "vadsrijk.z7raid.omroep.toeter_al_uit", net.minecraft.ChatFormatting.GRAY); return; }
            if (!doel.equals(p.getUUID())) toeterUit(sl, d, p);
            else if (!zelfT.containsKey(d.getUUID())) {
                zelfT.put(d.getUUID(), 0);
                meld(p, "vadsrijk.z7raid.omroep.zelf", net.minecraft.ChatFormatting.LIGHT_PURPLE);
            }
        } else if (kleppen.contains(d.getUUID())) {
            // Kleppen close only when players stand near them during volTick, so using one just
            // shows a hint.
            meld(p, "vadsrijk.z7raid.omroep.klep_blijf", net.minecraft.ChatFormatting.AQUA);
        }
    }

    public void toeterUit(net.minecraft.server.level.ServerLevel sl,
                          nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel t,
                          @Nullable net.minecraft.server.level.ServerPlayer wie) {
        // Clears all three per-Toeter maps and sets stand 0, so zendTick stops treating it as
        // sending and a later broadcast can pick it again.
        java.util.UUID doel = zendtNaar.remove(t.getUUID());
        zendT.remove(t.getUUID());
        zelfT.remove(t.getUUID());
        t.zetStand(0);
        uitgezet++;
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                t.getX(), t.getY() + 0.8, t.getZ(), 10, 0.3, 0.3, 0.3, 0.02);
        if (testN == 0) {
            nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7RaidBouw.lamp(sl, 2, t.nummer * 2 % 16, false);
            nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7RaidBouw.lamp(sl, 2, (t.nummer * 2 + 1) % 16, false);
        }
        // The target is unmuted only if it still resolves to a ServerPlayer; wie is null when the
        // timer, a lost target or the boss's defeat ends the broadcast.
        if (doel != null && sl.getEntity(doel) instanceof net.minecraft.server.level.ServerPlayer p) {
            nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7Raid.ontdemp(p);
            meld(p, "vadsrijk.z7raid.omroep.weer_horen", net.minecraft.ChatFormatting.GREEN);
        }
        if (wie != null) meld(wie, "vadsrijk.z7raid.omroep.uitgezet", net.minecraft.ChatFormatting.GREEN);
        // Tijdens de volle uitzending blijft de regel daarvan staan.
        if (zendtNaar.isEmpty() && volT < 0) regel("rust", 0);
    }

    private void zendTick(net.minecraft.server.level.ServerLevel sl) {
        // toeterUit changes the maps but not the list being walked, so the loop can call it and
        // then continue.
        for (var t : toeters()) {
            java.util.UUID doel = zendtNaar.get(t.getUUID());
            if (doel == null) continue;
            var p = sl.getEntity(doel) instanceof net.minecraft.server.level.ServerPlayer sp ? sp : null;
            // A target that is gone, dead or protected by Flauwvallen ends the broadcast with no
            // player credited and no silence.
            if (p == null || !p.isAlive() || nl.qualero.guhs.feature.vadsrijk.kern.Flauwvallen.beschermd(p)) {
                toeterUit(sl, t, null); // ontkoppeld = stil
                continue;
            }
            // merge counts up from the 0 stored by uitzending; z is the total after this tick.
            int z = zendT.merge(t.getUUID(), 1, Integer::sum);
            if (z % 10 == 0) nl.qualero.guhs.feature.vadsrijk.vfx.Vfx.straal(sl, t.position().add(0, 0.6, 0),
                    p.position().add(0, 1.2, 0), 0.35, 0x6A6A80, 10);
            // Every 20 ticks there is a small hit and 30 more ticks of mute, so the mute lasts as
            // long as the Toeter sends.
            if (z % 20 == 0) {
                mech(p, 0.03, "gedempt");
                nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7Raid.demp(p, 30);
            }
            // Zelf uitzetten: de gedempte strijder staat bij zijn eigen Toeter.
            Integer zelf = zelfT.get(t.getUUID());
            if (zelf != null) {
                // Range is 3.2 blocks, compared squared (10.24). Stepping out removes the counter
                // entirely, so the player must use the Toeter again to restart it.
                if (p.distanceToSqr(t) < 3.2 * 3.2) {
                    zelfT.put(t.getUUID(), zelf + 1);
                    if (zelf % 10 == 0) sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
                            t.getX(), t.getY() + 0.6, t.getZ(), 4, 0.3, 0.3, 0.3, 0.05);
                    // zelf is the value before this tick, so with ZELF_TICKS 60 the switch-off
                    // comes on the 60th tick in range; continue skips the silence check below.
                    if (zelf + 1 >= ZELF_TICKS) { toeterUit(sl, t, p); continue; }
                } else {
                    zelfT.remove(t.getUUID());
                }
            }
            // Reached only if the player did not switch the Toeter off this tick; at 400 ticks the
            // target takes the heavy hit and the Toeter goes silent.
            if (z >= DEMP_TICKS) {
                verdovend++;
                mech(p, 0.45, "oorverdovende_stilte");
                nl.qualero.guhs.feature.vadsrijk.vfx.Vfx.flits(sl, p.position().add(0, 1, 0), 2.0, 0x6A6A80);
                toeterUit(sl, t, null);
            }
        }
    }

    // --- Kleppen → de volle uitzending → oververhitting --------------------
    public void volleUitzending(net.minecraft.server.level.ServerLevel sl) {
        // volT 0 makes the boss immune at once and stops regular broadcasts in vecht.
        volT = 0;
        klepT.clear();
        // Kleppen left from an earlier run are removed before the new ones spawn.
        for (var d : kleppen()) d.discard();
        kleppen.clear();
        int m = m();
        double start = getRandom().nextDouble() * Math.PI * 2;
        for (int i = 0; i < m; i++) {
            if (nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7RaidRegistry.KLEP.get()
                    .create(sl, net.minecraft.world.entity.EntitySpawnReason.MOB_SUMMONED)
                    instanceof nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel d) {
                // Kleppen are spread evenly from a random start angle; with m 4 they sit at start,
                // +90, +180 and +270 degrees, at radius 14 (10 in a test).
                double a = start + i * Math.PI * 2 / m;
                // In een test dichter bij het midden.
                var v = zMidden().add(Math.cos(a) * (testN > 0 ? 10 : 14), 0, Math.sin(a) * (testN > 0 ? 10 : 14));
                d.koppel(this, i, 1000, v);
                d.zetRaakbaar(false);
                d.zetStand(0);
                sl.addFreshEntity(d);
                kleppen.add(d.getUUID());
                // Each new Klep starts at 0 progress; klepStand and volTick read this value.
                klepT.put(d.getUUID(), 0);
                nl.qualero.guhs.feature.vadsrijk.vfx.Vfx.zuil(sl, v, 5, 0xFF9AD8, 40);
            }
        }
        demperCd = 40; // eerste dempers al na 2 sec
        anim("kook");
        licht(true);
        regel("volle_uitzending", 0xF0F0B0A8);
        kaartAlle("vadsrijk.z7raid.omroep.vol", 0xA040FF);
        zegGroep("vadsrijk.z7raid.omroep.zeg.vol");
    }

    /** Sluitvoortgang van een Klep, 0..1. */
    public double klepStand(nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel d) {
        // Capped at 1 because volTick can add 2 in one tick and overshoot klepTicks.
        return Math.min(1, klepT.getOrDefault(d.getUUID(), 0)
                / (double) nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7Schaal.klepTicks(n()));
    }

    public void sluit(net.minecraft.server.level.ServerLevel sl,
                      nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel d) {
        // Forces full progress so klepStand reads 1, then closes through the same path as volTick,
        // including the all-closed check.
        klepT.put(d.getUUID(), nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7Schaal.klepTicks(n()));
        klepDicht(sl, d);
    }

    private void klepDicht(net.minecraft.server.level.ServerLevel sl,
                           nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel d) {
        // A Klep that is already closed is ignored, so each counts only once toward the total.
        if (d.stand() == 1) return;
        d.zetStand(1);
        d.speel("klop");
        sl.playSound(null, d.blockPosition(), net.minecraft.sounds.SoundEvents.IRON_DOOR_CLOSE,
                net.minecraft.sounds.SoundSource.BLOCKS, 1.5f, 0.7f);
        nl.qualero.guhs.feature.vadsrijk.vfx.Vfx.deeltjes(sl, nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje.ROOK,
                d.position().add(0, 1, 0), 10, 0xDDDDDD, 0.4, 0.05);
        // Counts closed Kleppen among those that still resolve, against the number of stored ids;
        // once dicht reaches that number the boss overheats.
        long dicht = kleppen().stream().filter(k -> k.stand() == 1).count();
        zeg("vadsrijk.z7raid.omroep.klep_dicht", net.minecraft.ChatFormatting.AQUA, dicht, kleppen.size());
        if (dicht >= kleppen.size()) oververhit(sl);
    }

    private void oververhit(net.minecraft.server.level.ServerLevel sl) {
        // Ends the full broadcast, which lifts immunity, and opens a 300-tick window of 1.5 times
        // damage.
        volT = -1;
        oververhit++;
        heetT = 300;
        // Verdoofd 10 s: de baas staat stil.
        nl.qualero.guhs.feature.vadsrijk.kern.Statussen.geef(this,
                nl.qualero.guhs.feature.vadsrijk.kern.Status.VERDOOFD, 200, 1.0, null);
        for (var d : kleppen()) d.discard();
        kleppen.clear();
        nl.qualero.guhs.feature.vadsrijk.vfx.Vfx.zuil(sl, position(), 8, 0xFFFFFF, 60);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                getX(), getY() + getBbHeight(), getZ(), 60, 1.2, 1.0, 1.2, 0.1);
        licht(false);
        regel("rust", 0);
        kaartAlle("vadsrijk.z7raid.omroep.heet", 0xFFD62A);
        zegGroep("vadsrijk.z7raid.omroep.zeg.heet");
    }

    /**
     * Called every tick from vecht but does nothing unless volT is 0 or more.
     */
    private void volTick(net.minecraft.server.level.ServerLevel sl) {
        if (volT < 0) return;
        volT++;
        int nodig = nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7Schaal.klepTicks(n());
        for (var d : kleppen()) {
            if (d.stand() == 1) continue;
            // At most two nearby entities count, so one adds 1 per tick and two or more add 2; if
            // klepTicks were 200, one player would need 200 ticks and two would need 100.
            int bij = Math.min(2, inCirkel(d.position(), 2.6).size());
            if (bij > 0) {
                int t = klepT.merge(d.getUUID(), bij, Integer::sum);
                if (volT % 10 == 0) sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                        d.getX(), d.getY() + 1.2, d.getZ(), 3, 0.2, 0.2, 0.2, 0.02);
                if (t >= nodig) {
                    klepDicht(sl, d);
                    // klepDicht may have called oververhit, which sets volT to -1; returning skips
                    // the demper spawn and the failure check for a broadcast that has already
                    // ended.
                    if (volT < 0) return; // oververhit — meteen klaar
                }
            } else if (volT % 10 == 0) {
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                        d.getX(), d.getY() + 1.4, d.getZ(), 2, 0.1, 0.3, 0.1, 0.05);
            }
        }
        // The first row comes after the 40 ticks set in volleUitzending, then one every 240 ticks.
        if (--demperCd <= 0) { demperCd = 240; dempers(sl); } // 12 sec, een rij dempers
        // At 700 ticks without every Klep closed, each strijder is hit and muted for 160 ticks,
        // the Kleppen vanish and immunity ends; Dempertjes already spawned stay.
        if (volT >= 700) { // mislukking: aanval + hele groep gedempt
            mislukt++;
            volT = -1;
            for (var p : strijders()) {
                mech(p, 0.5, "volle_uitzending");
                nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7Raid.demp(p, 160);
            }
            for (var d : kleppen()) d.discard();
            kleppen.clear();
            nl.qualero.guhs.feature.vadsrijk.vfx.Vfx.golf(sl, zMidden(), 22, 0x6A6A80, 20);
            licht(false);
            regel("rust", 0);
            kaartAlle("vadsrijk.z7raid.omroep.te_laat", 0xFF2A2A);
        }
    }

    /** Roept een rij Dempertjes op aan de rand van de arena. */
    public void dempers(net.minecraft.server.level.ServerLevel sl) {
        // The count comes from Z7Schaal.adds(n()), passed through adds.
        int n = adds(nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7Schaal.adds(n()));
        for (int i = 0; i < n; i++) {
            double a = getRandom().nextDouble() * Math.PI * 2;
            // Random points on a ring of radius 16 around zMidden.
            var v = zMidden().add(Math.cos(a) * 16, 0, Math.sin(a) * 16);
            if (nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7RaidRegistry.DEMPERTJE.get()
                    .create(sl, net.minecraft.world.entity.EntitySpawnReason.MOB_SUMMONED)
                    instanceof nl.qualero.guhs.feature.vadsrijk.zone7.raid.Dempertje d) {
                // Copies the test settings so the Dempertje runs in the same test context as the
                // boss.
                d.testN = testN; d.testFilter = testFilter;
                d.stelIn(mobLevel(), element(), false, java.util.Set.of());
                d.schaal(0);
                d.snapTo(v.x, v.y, v.z, 0, 0);
                d.zetThuis(zMidden());
                sl.addFreshEntity(d);
                // Tracked so dempersOver can report how many remain; vecht drops ids that are gone
                // or geplofd.
                dempers.add(d.getUUID());
                nl.qualero.guhs.feature.vadsrijk.vfx.Vfx.deeltjes(sl, nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje.ROOK,
                        v.add(0, 1, 0), 14, 0x9A9AA6, 0.5, 0.05);
            }
        }
    }

    public int dempersOver() { return dempers.size(); }

    // --- Aanvalspatronen ---------------------------------------------------
    @Override
    protected void kiesAanval(net.minecraft.server.level.ServerLevel sl,
                              java.util.List<net.minecraft.server.level.ServerPlayer> l) {
        // No new attack with no players, during a pour or during the full broadcast; the boss
        // tries again after 10 ticks.
        if (l.isEmpty() || giet() || volT >= 0) { rustT = 10; return; } // geen doel, bezig met gieten of volle uitzending
        net.minecraft.world.phys.Vec3 m = position();
        // Aims at zDoel when one is set, otherwise at the first listed player.
        var d = zDoel() != null ? zDoel() : l.get(0);
        switch (getRandom().nextInt(4)) {
            case 0 -> { // Geluidsgolf: kegel die duwt, na een waarschuwing
                // Direction from the boss to the target in radians, fixed when the telegraph
                // starts.
                double richting = Math.atan2(d.getZ() - m.z, d.getX() - m.x);
                int w = tg(40);
                nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf
                        .kegel(sl, m, richting, 16, 70, w, 0xFF2A2A);
                sector(d.position(), 0.6);
                regel("golf", 0xF0F0B0A8);
                anim("golf");
                // The hit lands after the w-tick warning, measured from position m captured at
                // cast time even if the boss has moved since.
                later(w, () -> {
                    nl.qualero.guhs.feature.vadsrijk.vfx.Vfx.golf(sl, m, 16, 0xF2C25A, 10);
                    for (var p : strijders()) {
                        double a = Math.atan2(p.getZ() - m.z, p.getX() - m.x);
                        // atan2 of sine and cosine folds the angle difference into -π..π; for
                        // example, richting 170° and a player at -170° give 340° raw but 20°
                        // folded, which is inside the 35° limit.
                        double verschil = Math.abs(Math.atan2(Math.sin(a - richting), Math.cos(a - richting)));
                        // 256 is 16 squared, matching the range of 16 passed to the telegraph.
                        if (verschil <= Math.toRadians(35) && p.distanceToSqr(m) <= 256) {
                            mech(p, 0.35, "geluidsgolf");
                            duw(p, m, 1.2);
                        }
                    }
                    licht(false);
                    regel("rust", 0);
                });
                laatsteAanval = "geluidsgolf";
                // The rest covers the warning plus 30 ticks.
                rustT = w + 30;
            }
            case 1 -> { // Ruis: inslag onder elke strijder, na de waarschuwing
                for (var p : l)
                    inslag(voetVan(p), 2.6, 40, 0.15, "ruis", null, net.minecraft.core.particles.ParticleTypes.ASH);
                licht(true);
                regel("afstand", 0xF0F0B0A8);
                // Light and rule are reset two ticks after the impact warning ends.
                later(tg(40) + 2, () -> {
                    licht(false);
                    regel("rust", 0);
                });
                laatsteAanval = "ruis";
                rustT = 70;
            }
            case 2 -> { // Ontvanger: gedeelde inslag op de plek van het doel
                var v = voetVan(d);
                sector(d.position(), 0.4);
                regel("rij", 0xF0FFC8E8);
                // The count passed to stapel is capped at 3 and never exceeds n().
                stapel(v, 3.2, 60, 0.9, 0.35, Math.min(3, n()), "ontvanger", ok -> {
                    licht(false);
                    regel("rust", 0);
                });
                laatsteAanval = "ontvanger";
                rustT = 90;
            }
            default -> { // Volume naar nul: gieten, daarna wordt iedereen gedempt
                anim("kook");
                // The callback runs when the pour completes: every strijder is hit and muted for
                // 100 ticks.
                giet(tg(50), 0.04, () -> {
                    for (var p : strijders()) {
                        mech(p, 0.3, "volume_nul");
                        nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7Raid.demp(p, 100);
                    }
                    nl.qualero.guhs.feature.vadsrijk.vfx.Vfx.golf(sl, zMidden(), 22, 0x6A6A80, 18);
                }, null);
                laatsteAanval = "volume_nul";
                rustT = 90;
            }
        }
    }

    @Override
    protected void vecht(net.minecraft.server.level.ServerLevel sl,
                         java.util.List<net.minecraft.server.level.ServerPlayer> l) {
        // Broadcasts and the full-broadcast timer advance before the early return below, so they
        // keep ticking during a pour, during the intro and with no players near.
        hangToeters(sl);
        zendTick(sl);
        volTick(sl);
        // Drops Dempertjes that no longer resolve, were removed or are geplofd, so dempersOver
        // counts only live ones.
        dempers.removeIf(u -> !(sl.getEntity(u) instanceof nl.qualero.guhs.feature.vadsrijk.zone7.raid.Dempertje d)
                || d.isRemoved() || d.geplofd());
        // Pre-decrement: particles appear when the new value is a multiple of 10, so from 300 they
        // come at 290, 280 and so on down to 0.
        if (heetT > 0 && --heetT % 10 == 0)
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                    getX(), getY() + getBbHeight(), getZ(), 4, 0.6, 0.3, 0.6, 0.05);
        if (gietTick() || inIntro() || l.isEmpty()) return;
        // A regular broadcast waits for its cooldown and never starts during the full broadcast.
        if (volT < 0 && --uitzendCd <= 0) uitzending(sl, l);
    }

    @Override
    public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
        // Before removal, every player a Toeter targets is unmuted, and all tracked Toeters,
        // Kleppen and Dempertjes are discarded so none outlive the boss.
        if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
            for (java.util.UUID u : zendtNaar.values())
                if (sl.getEntity(u) instanceof net.minecraft.server.level.ServerPlayer p)
                    nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7Raid.ontdemp(p);
            for (var l : java.util.List.of(toeters, kleppen, dempers))
                for (java.util.UUID u : l)
                    if (sl.getEntity(u) instanceof net.minecraft.world.entity.LivingEntity e) e.discard();
        }
        super.remove(reason);
    }

    @Override
    public void verslagen(@Nullable net.minecraft.world.entity.LivingEntity laatste) {
        // Reading geplofd before the super call shows whether this is the first defeat; only then
        // are sending Toeters switched off, which unmutes their targets.
        boolean was = geplofd();
        if (!was && level() instanceof net.minecraft.server.level.ServerLevel sl) {
            for (var t : toeters()) if (zendtNaar.containsKey(t.getUUID())) toeterUit(sl, t, null);
            zegGroep("vadsrijk.z7raid.omroep.zeg.einde");
        }
        super.verslagen(laatste);
    }
}

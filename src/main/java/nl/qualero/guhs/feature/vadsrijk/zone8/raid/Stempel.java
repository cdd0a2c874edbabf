/*
 * Runs the raid boss at stop 4 around a ring of eight plates about zMidden. vecht counts down
 * three cooldowns: klang sequences, a medal for every fighter, and adds in phase 2. klang
 * schedules a telegraph and then a stamp on each plate, and stamp hits players inside the circle
 * and gives them a medal. medailleTick runs before any early return in vecht: it pulls each holder
 * toward a target plate, lets medals expire, and takes them away for hugging or crouching. The
 * medailles map links stamp, geefMedaille, medailleTick, trekAf, hudExtra and verslagen.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;

/** De Stempel, raidbaas bij halte 4. Stampt reeksen plaatjes rond het midden en deelt medailles uit die de speler
 *  naar een volgend plaatje trekken. Te lang bij een vriend zonder medaille staan (knuffel) of bukken trekt de
 *  medaille weer af. */
public class Stempel extends Z8RaidBaas {

    @Override public String baasId() { return "stempel"; }
    @Override public int halte() { return 4; }
    @Override protected boolean isMika() { return false; }
    @Override protected double basisHp() { return 30000; }
    @Override protected double basisKlap() { return 250; }
    @Override protected double[] fases() { return new double[]{0.5}; }
    @Override protected double jaagSnelheid() { return 0; }
    @Override protected String[] actieAnimaties() { return new String[]{"klang", "schud", "hartje"}; }

    /**
     * Medal lifetime in medailleTick calls.
     */
    static final int MEDAILLE_TICKS = 180;                  // 9 s
    /**
     * Each new medal replaces the old array, which resets its timer and both counters.
     */
    private final Map<UUID, int[]> medailles = new HashMap<>(); // uuid → {ticks, plaat, bij-vriend, bukken}

    public Vec3 plaat(int i) {                              // acht plaatjes in een cirkel rond het midden
        // floorMod wraps any index, so 9 gives plate 1 and −1 gives plate 7, at 45-degree steps on
        // a 10-block radius.
        double a = Math.floorMod(i, 8) * Math.PI * 2 / 8;
        return zMidden().add(Math.cos(a) * 10, 0, Math.sin(a) * 10);
    }
    public boolean heeftMedaille(ServerPlayer p) { return medailles.containsKey(p.getUUID()); }

    /**
     * Entering phase 2 cuts the klang cooldown to 30 ticks, so a sequence follows soon after the
     * phase change.
     */
    @Override protected void opFase(int f) { kaartAlle("vadsrijk.z8raid.stempel.fase2", 0xFFD62A); zegGroep("vadsrijk.z8raid.stempel.zeg.fase2"); klangCd = 30; }

    /**
     * Starting cooldowns, counted down once per vecht call.
     */
    private int klangCd = 60, allenCd = 440, knechtCd = 320;
    /**
     * Plates of the current sequence that are still waiting for their stamp.
     */
    private final List<Integer> rij = new ArrayList<>();
    public int klangen, gegeven, afgetrokken;

    public Stempel(EntityType<? extends Monster> t, Level l) { super(t, l); }

    // ── klang-reeks ──

    /** Een reeks stampen op de gegeven plaatjes, elk eerst met een telegraaf aangekondigd. */
    public void klang(ServerLevel sl, List<Integer> platen) {
        klangen++; rij.clear(); rij.addAll(platen);
        zegGroep("vadsrijk.z8raid.stempel.klang." + getRandom().nextInt(6));
        // Example in phase 1 with 4 plates: telegraphs start at 0, 14, 28 and 42 ticks, each stamp
        // follows w ticks after its telegraph, and rustT becomes w + 56.
        int w = tg(fase() >= 2 ? 34 : 42), tussen = fase() >= 2 ? 10 : 14;
        for (int i = 0; i < platen.size(); i++) {
            int plaat = platen.get(i);
            // plaat is a fresh local for each pass, so each lambda keeps its own plate.
            later(i * tussen, () -> { Telegraaf.cirkel(sl, plaat(plaat), 3.1999999999999997, w, 0xFF2A2A); anim("klang"); });
            later(i * tussen + w, () -> stamp(sl, plaat));
        }
        rustT = w + platen.size() * tussen;
    }

    void stamp(ServerLevel sl, int plaat) {
        // Casting to Integer removes by value, not by index, so one occurrence is removed per
        // stamp.
        Vec3 v = plaat(plaat); rij.remove((Integer) plaat);
        sl.sendParticles(ParticleTypes.CRIT, v.x, v.y + 0.5, v.z, 24, 0.9, 0.3, 0.9, 0.1);
        Vfx.golf(sl, v, 3.4, 0xF2C25A, 8);
        sl.playSound(null, v.x, v.y, v.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.8f, 1.3f);
        // Uses the same 3.2 radius as the telegraph circle.
        for (ServerPlayer p : inCirkel(v, 3.1999999999999997)) {
            boolean had = heeftMedaille(p);
            mech(p, had ? 0.3 : 0.18, "stempel");            // zwaarder voor wie al een medaille had
            // The medal is given after the hit, so `had` reflects the state before this stamp.
            geefMedaille(sl, p);
        }
    }

    /** Geeft de speler een medaille met een nieuw doelplaatje. */
    public void geefMedaille(ServerLevel sl, ServerPlayer p) {
        gegeven++;
        medailles.put(p.getUUID(), new int[]{MEDAILLE_TICKS, volgendePlaat(p), 0, 0});
        meld(p, n() == 1 ? "vadsrijk.z8raid.stempel.nogeentje.solo" : "vadsrijk.z8raid.stempel.nogeentje", ChatFormatting.GOLD);
        Vfx.deeltjes(sl, Deeltje.STER, p.position().add(0, 1.6, 0), 8, 0xF2C25A, 0.4, 0.04);
    }

    /** Het dichtstbijzijnde plaatje dat meer dan 3 blokken van de speler af ligt. */
    private int volgendePlaat(ServerPlayer p) {
        // Distance squared above 9 means more than 3 blocks away, so the current plate is skipped;
        // if no plate qualifies, plate 0 is returned.
        int best = 0; double bd = Double.MAX_VALUE;
        for (int i = 0; i < 8; i++) { double d = plaat(i).distanceToSqr(p.position());
            if (d > 9 && d < bd) { bd = d; best = i; } }
        return best;
    }

    /** Per medaillehouder: aftellen, naar het doelplaatje trekken, en afnemen na 20 ticks bij een vriend zonder
     *  medaille of 40 ticks bukken. */
    private void medailleTick(ServerLevel sl) {
        if (medailles.isEmpty()) return;
        List<ServerPlayer> leden = strijders();
        // Iterates over a copy because entries are removed inside the loop.
        for (UUID id : List.copyOf(medailles.keySet())) {
            int[] m = medailles.get(id);
            ServerPlayer p = null;
            for (ServerPlayer s : leden) if (s.getUUID().equals(id)) p = s;
            // A holder who is no longer among the fighters loses the medal. The pre-decrement
            // makes a 180-tick medal last 180 calls.
            if (p == null || --m[0] <= 0) { medailles.remove(id); continue; }
            Vec3 dan = plaat(m[1]).subtract(p.position()).multiply(1, 0, 1);
            if (dan.length() < 1.2) m[1] = volgendePlaat(p);                  // plaatje bereikt: volgende kiezen
            else if (tickCount % 4 == 0 && p.onGround()) {
                Vec3 zet = dan.normalize().scale(0.17);
                p.setDeltaMovement(p.getDeltaMovement().add(zet.x, 0, zet.z)); p.hurtMarked = true;
            }
            if (tickCount % 10 == 0)
                sl.sendParticles(ParticleTypes.WAX_ON, p.getX(), p.getY() + 1.3, p.getZ(), 4, 0.3, 0.2, 0.3, 0);
            boolean vriend = false; // een medaillehouder telt niet als vriend
            // 3.61 is 1.9 squared: any other fighter within 1.9 blocks who has no medal counts as
            // a friend.
            for (ServerPlayer s : leden) vriend |= s != p && s.distanceToSqr(p) < 3.61 && !heeftMedaille(s);
            // Both counters count consecutive ticks and drop back to 0 as soon as the condition
            // breaks.
            m[2] = vriend ? m[2] + 1 : 0;
            m[3] = p.isShiftKeyDown() ? m[3] + 1 : 0;
            if (m[2] >= 20 || m[3] >= 40) {
                // When both limits are reached in the same tick, the hug is reported.
                trekAf(sl, p, m[2] >= 20);
            }
        }
    }

    void trekAf(ServerLevel sl, ServerPlayer p, boolean knuffel) {
        medailles.remove(p.getUUID()); afgetrokken++;
        Vfx.deeltjes(sl, knuffel ? Deeltje.HART : Deeltje.PLUIS, p.position().add(0, 1.4, 0), 8, 0xFF8AC0, 0.5, 0.05);
        meld(p, knuffel ? "vadsrijk.z8raid.stempel.knuffel" : "vadsrijk.z8raid.stempel.bukken", ChatFormatting.LIGHT_PURPLE);
    }

    // ── attack-selectie ────────────────────────────────────────────────────

    @Override protected void kiesAanval(ServerLevel sl, List<ServerPlayer> strijders) {
        // With no fighters, or while giet() is true, it only waits 10 ticks.
        if (strijders.isEmpty() || giet()) { rustT = 10; return; }
        ServerPlayer d = strijders.get(getRandom().nextInt(strijders.size()));
        // A player standing on the midpoint falls back to the +x direction, which avoids
        // normalizing a zero vector.
        Vec3 r = d.position().subtract(zMidden()).multiply(1, 0, 1);
        r = r.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : r.normalize();
        // The roll runs 30 blocks through the midpoint along the line toward the chosen player.
        Vec3 a = zMidden().subtract(r.scale(15)), b = zMidden().add(r.scale(15));
        anim("schud");
        rol(a, b, 3.2, 34, 26, 0.18, "lintrol", ParticleTypes.CHERRY_LEAVES, null);
        laatsteAanval = "lintrol";
        rustT = 80;
    }

    @Override
    protected void bijt(ServerLevel sl, ServerPlayer d) { anim("klang"); zRaak(d, 1.0, "stempelklap"); }

    // ── de cyclus ──────────────────────────────────────────────────────────

    @Override protected void vecht(ServerLevel sl, List<ServerPlayer> strijders) {
        medailleTick(sl);                                                       // medailles lopen altijd door
        if (gietTick() || inIntro() || strijders.isEmpty()) return;

        if (--klangCd <= 0) {
            // m() + 2 plates, plus one in phase 2, never more than 6.
            int aantal = Math.min(6, m() + 2 + (fase() >= 2 ? 1 : 0));
            List<Integer> pl = new ArrayList<>();
            int s0 = getRandom().nextInt(8), oversl = getRandom().nextBoolean() ? 1 : 3;
            // Step 3 shares no factor with 8, so the plates stay distinct but are spread out: for
            // example s0 = 6 with 4 plates gives 6, 1, 4, 7.
            for (int i = 0; i < aantal; i++) pl.add((s0 + i * oversl) % 8);   // óver de 8, niet blokgewijs
            klang(sl, pl);
            klangCd = fase() >= 2 ? 140 : 200;
        }

        // The first one comes after 440 ticks and then one every 600.
        if (--allenCd <= 0) {                                                   // iedereen krijgt een medaille
            allenCd = 600;
            zegGroep("vadsrijk.z8raid.stempel.zeg.allen");
            anim("schud");
            giet("iedereen", tg(70), 0.035, () -> {
                // strijders() is read when the callback runs, so it covers whoever is fighting at
                // that moment.
                for (ServerPlayer p : strijders()) { mech(p, 0.14, "voor_iedereen"); geefMedaille(sl, p); }
            }, null);
        }

        // Because of the short-circuit, knechtCd only counts down in phase 2.
        if (fase() >= 2 && --knechtCd <= 0) {
            knechtCd = 520;
            roepKnechten(sl, adds(Z8Schaal.adds(n())));
        }
    }

    @Override public List<Object[]> hudExtra() {
        return medailles.isEmpty() ? List.of()
                : List.of(new Object[][]{{"vadsrijk.z8raid.hud.nogeentje",
                        (float) Math.min(1, medailles.size() / (double) n()), false}});
    }

    @Override public void verslagen(@Nullable LivingEntity laatste) {
        // `was` is taken before super, so the ending effects run only on the call where geplofd()
        // turns true.
        boolean was = geplofd(); super.verslagen(laatste);
        if (!was && geplofd()) {
            medailles.clear(); anim("hartje");
            zegGroep("vadsrijk.z8raid.stempel.zeg.einde");
            if (level() instanceof ServerLevel sl)
                Vfx.deeltjes(sl, Deeltje.HART, position().add(0, 2, 0), 20, 0xFF6AB0, 1.5, 0.06);
        }
    }
}

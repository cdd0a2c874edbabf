package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.taal.Tekst;

/**
 * Eén lopend potje van één spelsoort: inschrijven, aftellen, spelen en
 * afsluiten.
 *
 * Een spelsoort vult deze klasse aan:
 * [plaats] zet spelers op hun startposities, [tik] draait het spel,
 * [klik]/[klikDing] horen wat ze aanraken en [hud] vult het scherm.
 */
public abstract class Potje {

    /** Ticks dat er ingeschreven kan worden vóór het belletje. */
    public static final int INSCHRIJF_TICKS = 300;
    /** Ticks aftellen (3.. 2.. 1.. LOS). */
    public static final int AFTEL_TICKS = 60;

    public enum Fase { INSCHRIJVEN, AFTELLEN, BEZIG, KLAAR }

    public final SpelSoort soort;
    public final ServerLevel level;
    /** Seed van dit potje. */
    public final long seed;
    final List<Deelnemer> deelnemers = new ArrayList<>();
    /** Entities die bij dit potje horen; worden bij het opruimen weggehaald. */
    private final List<Entity> dingen = new ArrayList<>();

    private Fase fase = Fase.INSCHRIJVEN;
    private int tik;

    public boolean verhaal;
    /** Krijgt de uitslag van elke deelnemer die stopt. */
    @Nullable
    public Consumer<Uitslag> vierkamp;

    protected Potje(SpelSoort soort, ServerLevel level, long seed) {
        this.soort = soort;
        this.level = level;
        this.seed = seed;
    }

    // ----- Wat een spelsoort doet --------------------------------------

    /** Voorbereiding vóór het plaatsen van de deelnemers. */
    protected void klaarzetten() {}

    /** Zet deze speler op zijn startpositie; false als dat niet lukt. */
    protected abstract boolean plaats(Deelnemer d, ServerPlayer p);

    /**
     * Wat een aftellende speler doet: als [houdVast] dat vraagt, wordt hij
     * teruggezet op zijn startplek zodra hij ervan af stapt.
     */
    protected void aftellen(Deelnemer d, ServerPlayer p) {
        // 0.36 is 0.6 squared. Stepping more than 0.6 blocks from the start spot sends him back,
        // but a rider is left alone.
        if (houdVast() && d.vorige != null && p.position().distanceToSqr(d.vorige) > 0.36 && !p.isPassenger()) {
            naar(d, p, d.vorige, p.getYRot(), p.getXRot());
        }
    }

    /** Wordt de speler tijdens het aftellen op zijn startplek gehouden? */
    protected boolean houdVast() { return true; }

    /** Het spel gaat los. */
    protected void start() {}

    /** Elke server-tik in [Fase.BEZIG]. */
    protected abstract void tik(int huidige);

    /** Na hoeveel BEZIG-ticks het spel zichzelf afsluit. */
    protected abstract int duur();

    /** Wat er gebeurt als de tijd om is; standaard wordt het potje afgesloten. */
    protected void eind() {
        klaar();
    }

    /** Een deelnemer stopt; hier ruimt de spelsoort zijn deel op. */
    protected void verlaat(Deelnemer d, @Nullable ServerPlayer p, Stopreden reden) {}

    /** Na het bepalen van de uitslag, vóór het stoppen van de deelnemer. */
    protected void naUitslag(Deelnemer d, @Nullable ServerPlayer p, @Nullable Uitslag u) {}

    /** Gebruik van een leenitem. */
    protected void gebruik(Deelnemer d, ServerPlayer p, LeenItem item) {}

    /** Een leenitem is losgelaten na [ticks] ticks. */
    protected void losgelaten(Deelnemer d, ServerPlayer p, LeenItem item, int ticks) {}

    /** Een spelknop (0 of 1). */
    protected void klik(Deelnemer d, ServerPlayer p, int knop) {}

    /** Een raakklik op jouw spelprop. */
    protected void klikDing(Deelnemer d, ServerPlayer p, SpelProp ding) {}

    // ----- Het scherm: regel voor regel --------------------------------

    /** Een regel onderin het HUD. */
    protected static void regel(CompoundTag hud, Component tekst) {
        ListTag l = hud.getListOrEmpty("Regels");
        CompoundTag t = new CompoundTag();
        Tekst.put(t, "T", tekst);
        l.add(t);
        hud.put("Regels", l);
    }

    /** Vult de HUD-tag aan met spelspecifieke gegevens. */
    protected void hud(Deelnemer d, CompoundTag t) {}

    /** Hoort dit voertuig bij het spel? Zo ja, dan stapt de speler bij het stoppen af. */
    protected boolean magOp(Entity voertuig) { return false; }

    /** Het aantal sterren voor zijn score. */
    protected int sterren(Deelnemer d) { return soort.sterren(d.score); }

    /** Zijn uitslag als tekst. */
    protected Component uitslagTekst(Deelnemer d) {
        return Component.translatable("vadsrijk.z8spelen." + (soort.lagerIsBeter() ? "tijd" : "punten"),
                soort.lagerIsBeter() ? Z8SpelKern.tijd(d.score) : String.valueOf(d.score));
    }

    /** Lintjes voor dit aantal sterren. */
    protected int lintjes(Deelnemer d, ServerPlayer p, int sterren) {
        return Lintjes.verdien(p, soort.id(), sterren);
    }

    /** Komt de uitslag op het bord? */
    protected boolean opBord() { return true; }

    /** Meldt de uitslag. */
    protected void meld(Deelnemer d, ServerPlayer p, int sterren) {
        Z8SpelKern.meld(p, soort.id(), sterren);
    }

    /** Waar de speler na het stoppen wordt neergezet. */
    protected Vec3 veilig(Deelnemer d) { return soort.veilig().get(); }

    // ----- Levenscyclus: de kern noemt de spelsoort ---------------------

    /** Deze deelnemer is klaar; als iedereen klaar is, wordt het potje afgesloten. */
    protected void klaar(Deelnemer d) {
        d.klaar = true;
        if (actief().stream().allMatch(x -> x.klaar)) klaar();
    }

    /**
     * Sluit het potje af: bepaalt per deelnemer de uitslag, stopt iedereen en
     * ruimt op.
     */
    protected final void klaar() {
        // Closing happens only once, although eind(), klaar(Deelnemer) and a subclass may all
        // reach this.
        if (fase == Fase.KLAAR) return;
        // Taken before the phase changes. In BEZIG this is the number of BEZIG ticks, because
        // aftellen reset the counter.
        int duur = tik;
        fase = Fase.KLAAR;
        for (Deelnemer d : new ArrayList<>(actief())) {
            Uitslag u = null;
            ServerPlayer p = speler(d);
            try {
                // A failing result is logged and the participant is still stopped. His null result
                // becomes the fallback Uitslag in stop.
                u = p == null ? null : Z8SpelKern.uitslag(this, d, p, duur);
            } catch (RuntimeException ex) {
                Z8SpelKern.LOG.error("z8 spelen: result of {} failed", soort.id(), ex);
            }
            naUitslag(d, p, u);
            stop(d, Stopreden.KLAAR, u);
        }
        ruim();
    }

    // ----- Voor de kern ------------------------------------------------

    boolean voegToe(ServerPlayer p) {
        if (fase != Fase.INSCHRIJVEN || deelnemers.size() >= soort.max()) return false;
        deelnemers.add(new Deelnemer(p, deelnemers.size()));
        return true;
    }

    /** Het belletje: naar aftellen, baanindeling, plaatsing. */
    public void begin() {
        if (fase != Fase.INSCHRIJVEN) return;
        fase = Fase.AFTELLEN;
        tik = 0;
        // Those who left during signup are dropped and the lanes renumbered without gaps. With
        // three entrants of whom the second left, the other two get lanes 0 and 1.
        deelnemers.removeIf(d -> d.weg);
        for (int i = 0; i < deelnemers.size(); i++) deelnemers.get(i).baan = i;
        klaarzetten();
        for (Deelnemer d : new ArrayList<>(actief())) {
            ServerPlayer p = speler(d);
            if (p == null) { stop(d, Stopreden.UITGELOGD, null); continue; }
            // Dismounted first, so plaats always starts from a player on foot.
            if (p.isPassenger()) p.stopRiding();
            if (!plaats(d, p)) {
                p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.vol").withStyle(ChatFormatting.GOLD));
                stop(d, Stopreden.ZELF, null);
                continue;
            }
            // plaats may already have set vorige through naar; otherwise his current spot becomes
            // the start spot. verplaatst keeps the placement jump from counting as teleport or
            // weglopen.
            if (d.vorige == null) d.vorige = p.position();
            d.verplaatst = true;
        }
        // If nobody could be placed, the match ends here without a countdown.
        if (actief().isEmpty()) { fase = Fase.KLAAR; ruim(); }
    }

    /** Eén server-tik: eerst de deelnemers controleren, dan de fase spelen. */
    boolean stap() {
        if (fase == Fase.KLAAR) return false;
        try {
            for (Deelnemer d : new ArrayList<>(actief())) {
                Stopreden r = kijk(d);
                if (r != null) stop(d, r, null);
            }
            // A verlaat override may have closed the match while the players were being checked.
            if (fase == Fase.KLAAR) return false;
            if (actief().isEmpty()) { fase = Fase.KLAAR; ruim(); return false; }
            // The counter rises before the phase runs, so the first tick of a phase sees 1.
            tik++;
            switch (fase) {
                case INSCHRIJVEN -> inschrijven();
                case AFTELLEN -> aftellen();
                case BEZIG -> {
                    for (Deelnemer d : actief()) {
                        ServerPlayer p = speler(d);
                        // Once set, invoer stays true for the rest of the match.
                        if (p != null && Spelinvoer.iets(p)) d.invoer = true;
                    }
                    tik(tik);
                    // tik(int) may already have closed the match itself.
                    if (fase == Fase.BEZIG && tik >= duur()) eind();
                }
                default -> {}
            }
            // The HUD goes out every fourth tick of the current phase.
            if (fase != Fase.KLAAR && tik % 4 == 0) stuurHud();
        } catch (RuntimeException ex) {
            Z8SpelKern.LOG.error("z8 spelen: {} broke, the match is dropped", soort.id(), ex);
            // Any runtime error in a phase drops the whole match with FOUT rather than leaving it
            // half run.
            stopAlles(Stopreden.FOUT);
        }
        return fase != Fase.KLAAR;
    }

    private void inschrijven() {
        if (tik % 20 == 0) {
            // Seconds left, once a second. At tik 20 that is (300 - 20) / 20 = 14.
            int s = (INSCHRIJF_TICKS - tik) / 20;
            for (Deelnemer d : actief()) {
                balk(d, Component.translatable("vadsrijk.z8spelen.wacht",
                        s, actief().size(), soort.max()).withStyle(ChatFormatting.GOLD));
            }
        }
        // A full match starts without waiting out the signup time.
        if (tik >= INSCHRIJF_TICKS || actief().size() >= soort.max()) begin();
    }

    private void aftellen() {
        elk(this::aftellen);
        if (tik % 20 == 1 && tik < AFTEL_TICKS) {
            // Shows 3 at tik 1, 2 at tik 21 and 1 at tik 41; LOS follows at tik 60.
            int s = 3 - tik / 20;
            elk((d, p) -> {
                p.sendOverlayMessage(Component.literal(String.valueOf(s))
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
                geluid(p, SoundEvents.NOTE_BLOCK_HAT, 0.9f, 1.2f);
            });
        }
        if (tik >= AFTEL_TICKS) {
            fase = Fase.BEZIG;
            // Restarts the counter so that duur() and the HUD time count BEZIG ticks only.
            tik = 0;
            elk((d, p) -> {
                p.sendOverlayMessage(Component.translatable("vadsrijk.z8spelen.los")
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
                geluid(p, SoundEvents.NOTE_BLOCK_BELL, 1.0f, 1.4f);
            });
            start();
        }
    }

    /** Waarom moet hij stoppen? Null voor een gewone speler binnen het potje. */
    @Nullable
    private Stopreden kijk(Deelnemer d) {
        ServerPlayer p = d.speler(level.getServer());
        // Order matters: an offline player is UITGELOGD before his level, health or position are
        // looked at.
        if (p == null || p.hasDisconnected()) return Stopreden.UITGELOGD;
        if (p.level() != level) return Stopreden.DIMENSIE;
        if (!p.isAlive()) return Stopreden.FLAUW;
        if (RijkScenes.bezig(p)) return Stopreden.SCENE;
        Vec3 nu = p.position();
        if (fase == Fase.AFTELLEN || fase == Fase.BEZIG) {
            // The verplaatst flag covers exactly one check: it is read and cleared here. A move
            // through naar or verplaatst therefore exempts only the next check.
            boolean zelf = d.verplaatst;
            d.verplaatst = false;
            // During BEZIG, a jump of more than 12 blocks (144 is 12 squared) between two checks
            // counts as a teleport. The exception is when the game moved him itself in the
            // previous tick.
            if (!zelf && d.vorige != null && fase == Fase.BEZIG
                    && nu.distanceToSqr(d.vorige) > 144.0) return Stopreden.TELEPORT;
            if (!zelf && ver(nu)) return Stopreden.WEGGELOPEN;
            // Only BEZIG moves vorige along. During AFTELLEN it stays the start spot, which
            // aftellen(Deelnemer, ServerPlayer) pulls the player back to.
            if (fase == Fase.BEZIG) d.vorige = nu;
        }
        return null;
    }

    /** Buiten de straal rond het midden, of te ver erboven of eronder. */
    private boolean ver(Vec3 nu) {
        // A cylinder: out means a horizontal distance beyond straal, or more than 80 blocks above
        // or below the centre.
        Vec3 m = soort.midden().get();
        double dx = nu.x - m.x, dz = nu.z - m.z;
        return dx * dx + dz * dz > soort.straal() * soort.straal()
                || Math.abs(nu.y - m.y) > 80.0;
    }

    /** Haalt een deelnemer uit het potje en geeft zijn uitslag door aan de vierkamp. */
    void stop(Deelnemer d, Stopreden r, @Nullable Uitslag u) {
        // Repeated stops are ignored, so the vierkamp receives one result per participant.
        if (d.weg) return;
        ServerPlayer p = d.speler(level.getServer());
        // Someone who leaves during signup was never moved, so he is not put back at veilig.
        boolean speelde = fase != Fase.INSCHRIJVEN;
        try {
            // Called while weg is still false, so speler(d) still finds him inside verlaat. A
            // failure is logged and stopping goes on.
            verlaat(d, p, r);
        } catch (RuntimeException ex) {
            Z8SpelKern.LOG.error("z8 spelen: leaving {} failed", soort.id(), ex);
        }
        d.weg = true;
        Z8SpelKern.einde(d.id);
        Spelinvoer.vergeet(d.id);
        if (p != null) {
            LeenItem.terug(p, d);
            // An empty tag clears his overlay.
            SpelPayloads.stuur(p, new SpelPayloads.Hud(new CompoundTag()));
            if (p.isPassenger() && magOp(p.getVehicle())) p.stopRiding();
            if (speelde && r.terugzetten() && p.level() == level && p.isAlive()) {
                zet(p, level, veilig(d), p.getYRot(), 0f);
            }
            // A normal finish, a logout or a server stop gets no chat message.
            if (r != Stopreden.KLAAR && r != Stopreden.UITGELOGD && r != Stopreden.SERVER) {
                p.sendSystemMessage(Component.translatable(r.sleutel(),
                        Component.translatable(soort.naamKey())).withStyle(ChatFormatting.GRAY));
            }
        }
        // Without a result, the vierkamp gets score -1 with zero stars and zero lintjes.
        if (vierkamp != null) vierkamp.accept(u != null ? u : new Uitslag(d, r, -1, 0, 0));
    }

    void stopAlles(Stopreden r) {
        // KLAAR is set before anyone is stopped. A klaar() reached from a verlaat override then
        // returns at once instead of stopping everyone a second time.
        fase = Fase.KLAAR;
        for (Deelnemer d : new ArrayList<>(actief())) stop(d, r, null);
        ruim();
    }

    private void ruim() {
        for (Entity e : dingen) {
            // Riders are set down before the entity is removed.
            e.ejectPassengers();
            e.discard();
        }
        dingen.clear();
        Z8SpelKern.vergeet(this);
        try {
            opgeruimd();
        } catch (RuntimeException ex) {
            Z8SpelKern.LOG.error("z8 spelen: cleaning up {} failed", soort.id(), ex);
        }
    }

    /** Na het opruimen van de dingen van dit potje. */
    protected void opgeruimd() {}

    private void stuurHud() {
        elk((d, p) -> {
            CompoundTag t = new CompoundTag();
            t.putString("Spel", soort.id());
            t.putString("Fase", fase.name());
            // Remaining BEZIG ticks: duur 1200 at tik 300 gives 900. Outside BEZIG this is -1.
            t.putInt("Tijd", fase == Fase.BEZIG ? Math.max(0, duur() - tik) : -1);
            t.putInt("Duur", duur());
            t.putInt("Score", d.score);
            t.putBoolean("Klok", soort.lagerIsBeter());
            t.putInt("Tik", fase == Fase.BEZIG ? tik : 0);
            hud(d, t);
            SpelPayloads.stuur(p, new SpelPayloads.Hud(t));
        });
    }

    // ----- Vierkamp en tests -------------------------------------------

    /** Eén server-tik verder. */
    public boolean stapVoorTest() { return stap(); }

    /** Het belletje luiden en meteen beginnen, zonder aftellen. */
    public void meteen() {
        begin();
        if (fase == Fase.AFTELLEN) {
            tik = AFTEL_TICKS;
            fase = Fase.BEZIG;
            tik = 0;
            start();
        }
    }

    /** Geeft alle nog actieve deelnemers score [score] en sluit het potje af. */
    public void winVoorTest(int score) {
        for (Deelnemer d : actief()) {
            d.score = score;
            d.invoer = true;
        }
        // Raises the counter to at least soort.minTicks() before closing.
        tik = Math.max(tik, soort.minTicks());
        fase = Fase.BEZIG; // anders keert klaar() meteen terug
        klaar();
    }

    /** De uitslag van één deelnemer. */
    public record Uitslag(Deelnemer d, Stopreden reden, int score, int sterren, int lintjes) {}

    // ----- Handige helpers ---------------------------------------------

    public Fase fase() { return fase; }

    /** Hoeveel ticks de huidige fase al loopt. */
    public int tikken() { return tik; }

    /** Alle deelnemers, ook die al weggegaan zijn. */
    public List<Deelnemer> deelnemers() { return List.copyOf(deelnemers); }

    public List<Deelnemer> actief() {
        List<Deelnemer> l = new ArrayList<>();
        for (Deelnemer d : deelnemers) if (!d.weg) l.add(d);
        return l;
    }

    @Nullable
    public Deelnemer deelnemer(ServerPlayer p) {
        for (Deelnemer d : deelnemers) {
            // Participants who left are skipped, so a player who stopped is no longer found.
            if (!d.weg && d.id.equals(p.getUUID())) return d;
        }
        return null;
    }

    @Nullable
    public ServerPlayer speler(Deelnemer d) {
        // A departed participant yields null even while he is still online.
        return d.weg ? null : d.speler(level.getServer());
    }

    protected void elk(BiConsumer<Deelnemer, ServerPlayer> doe) {
        for (Deelnemer d : actief()) {
            ServerPlayer p = speler(d);
            if (p != null) doe.accept(d, p);
        }
    }

    // ----- Dingen die het spel dragen ----------------------------------

    /** Zet een ding in de wereld en hang het aan dit potje; een [SpelProp] krijgt dit potje. */
    @Nullable
    protected <E extends Entity> E maak(@Nullable E e) {
        if (e == null) return null;
        if (e instanceof SpelProp s) s.potje = this;
        dingen.add(e);
        // Listed before spawning. If the level refuses the entity, it is taken off the list and
        // null is returned.
        if (!level.addFreshEntity(e)) {
            dingen.remove(e);
            return null;
        }
        return e;
    }

    /** Haal een ding weg. */
    protected void weg(@Nullable Entity e) {
        if (e != null) { dingen.remove(e); e.discard(); }
    }

    /** Het aantal nog aanwezige dingen van dit potje. */
    public int dingen() {
        // Drops entities that were removed elsewhere before counting.
        dingen.removeIf(Entity::isRemoved);
        return dingen.size();
    }

    // ----- Bewegen -----------------------------------------------------

    /** Zet deze speler ergens neer, zonder dat het als teleport of weglopen telt. */
    public void naar(Deelnemer d, ServerPlayer p, Vec3 waar, float yaw, float pitch) {
        // Marks the move and makes the target the new reference point, so the next check sees
        // neither a teleport nor a walk-off.
        d.verplaatst = true;
        d.vorige = waar;
        zet(p, level, waar, yaw, pitch);
    }

    /** Markeer deze tik als door het spel verplaatst (telt niet als teleport of weglopen). */
    public void verplaatst(Deelnemer d) { d.verplaatst = true; }

    static void zet(ServerPlayer p, ServerLevel level, Vec3 waar, float yaw, float pitch) {
        // Fake players, players without a connection and those in another level are only
        // repositioned. A failing teleportTo falls back to the same.
        if (p instanceof FakePlayer || p.connection == null || p.level() != level) {
            p.snapTo(waar.x, waar.y, waar.z, yaw, pitch);
            return;
        }
        try {
            p.teleportTo(level, waar.x, waar.y, waar.z, Set.of(), yaw, pitch, true);
        } catch (RuntimeException ex) {
            p.snapTo(waar.x, waar.y, waar.z, yaw, pitch);
        }
    }

    // ----- Uitdelen ----------------------------------------------------

    /** Geeft het leenitem, tenzij hij het al heeft. */
    protected boolean leen(Deelnemer d, ServerPlayer p, LeenItem item) {
        // Gives the item only when he does not already hold it.
        return LeenItem.heeft(p, item) || LeenItem.geef(p, d, new ItemStack(item));
    }

    /** Een chatbericht naar alle actieve spelers. */
    protected void zeg(Component tekst) {
        elk((d, p) -> p.sendSystemMessage(tekst));
    }

    protected void balk(Deelnemer d, Component tekst) {
        ServerPlayer p = speler(d);
        if (p != null) p.sendOverlayMessage(tekst);
    }

    /** Speelt een geluid op de positie van de speler, alleen voor hem. */
    public static void geluid(ServerPlayer p, Holder<SoundEvent> s, float volume, float toon) {
        try {
            // Sent to this player alone; send errors are ignored.
            if (p.connection != null) p.connection.send(new ClientboundSoundPacket(s, SoundSource.RECORDS,
                    p.getX(), p.getY(), p.getZ(), volume, toon, p.getRandom().nextLong()));
        } catch (RuntimeException ignored) {
        }
    }
}

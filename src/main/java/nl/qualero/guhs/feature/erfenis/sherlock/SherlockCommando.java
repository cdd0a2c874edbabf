/*
 * Builds the developer command tree under /guhs erfenis sherlock. "bureau" is open to any player,
 * and every other subcommand requires gamemaster permission. Each handler first resolves the
 * calling player, then reads or edits that player's Voortgang through SherlockData and hands the
 * work to Sherlock, Cast, Rechtbank or ErfenisMomenten. Handlers return 1 when they act and 0 when
 * a lookup fails. Where a handler writes to Voortgang fields itself, it follows up with
 * SherlockData.veranderd so the change is saved.
 */
package nl.qualero.guhs.feature.erfenis.sherlock;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.erfenis.Erfenis;
import nl.qualero.guhs.feature.erfenis.ErfenisMomenten;

/** <code>/guhs erfenis sherlock …</code> — dev-commando, zet een zaak op of verschuift een stap. */
final class SherlockCommando {
    private SherlockCommando() {}

    /**
     * Runs on RegisterCommandsEvent, the listener that SherlockFeature adds. Every subcommand
     * hangs off the single "sherlock" literal, and that literal is only attached to the dispatcher
     * at the end.
     */
    static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> dev = Commands.literal("sherlock");

        // het bureau openen - voor iedereen
        dev.then(Commands.literal("bureau")
                .executes(c -> {
                    // getPlayerOrException throws a command exception when the source is not a
                    // player, so the console cannot run this or any other handler here.
                    Sherlock.openBureau(c.getSource().getPlayerOrException());
                    return 1;
                }));

        // een zaak opzetten
        dev.then(Commands.literal("zaak").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                Zaken.ALLE.stream().map(Zaak::id), b))
                        .executes(c -> {
                            ServerPlayer speler = c.getSource().getPlayerOrException();
                            String id = StringArgumentType.getString(c, "id");
                            // Suggestions come from the ids in Zaken.ALLE, but any word can still
                            // be typed. An id that Zaken.van does not know gives null and is
                            // reported below.
                            Zaak zaak = Zaken.van(id);
                            if (zaak == null) {
                                c.getSource().sendFailure(Component.translatable("sherlock.cmd.onbekend"));
                                return 0;
                            }
                            Sherlock.forceer(speler, zaak);
                            return 1;
                        })));

        // de huidige zaak oplossen en zo mogelijk de volgende starten
        dev.then(Commands.literal("volgende").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> {
                    ServerPlayer speler = c.getSource().getPlayerOrException();
                    // A false result from losHuidigeOp is reported with the alles_klaar message,
                    // and nothing else is done.
                    if (!Sherlock.losHuidigeOp(speler)) {
                        c.getSource().sendFailure(Component.translatable("sherlock.cmd.alles_klaar"));
                        return 0;
                    }
                    // The progress is read again after solving, because losHuidigeOp may have
                    // moved what huidige() returns.
                    Voortgang v = SherlockData.van(speler.level().getServer(), speler.getUUID());
                    Zaak huidige = v.huidige();
                    // Sherlock.start runs only when the case now returned by huidige() has status
                    // KLAAR and is not the finale. The case passed to start is that same case id.
                    if (huidige != null && v.status(huidige) == Voortgang.Status.KLAAR && !huidige.finale()) {
                        Sherlock.start(speler, huidige.id());
                    }
                    return 1;
                }));

        // het eigen Sherlock-verhaal leegmaken
        dev.then(Commands.literal("reset").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> {
                    Sherlock.reset(c.getSource().getPlayerOrException());
                    c.getSource().sendSuccess(() -> Component.translatable("sherlock.cmd.reset"), false);
                    return 1;
                }));

        // wat je eigen dossier nu weet
        dev.then(Commands.literal("info").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> {
                    ServerPlayer speler = c.getSource().getPlayerOrException();
                    Voortgang v = SherlockData.van(speler.level().getServer(), speler.getUUID());
                    // Builds one line per case, in Zaken.ALLE order, as "nr id: status". A final
                    // line then lists the raw counters and collections of the dossier.
                    StringBuilder s = new StringBuilder();
                    for (Zaak z : Zaken.ALLE) {
                        s.append(z.nr()).append(' ').append(z.id()).append(": ").append(v.status(z)).append('\n');
                    }
                    s.append("hoeve ").append(v.hoeve).append(", bestellingen ").append(v.bestellingen)
                            .append(", gebouwd ").append(v.gebouwd).append(", actief ").append(v.actief)
                            .append(", gevonden ").append(v.gevonden)
                            .append(", ronde ").append(v.ronde);
                    c.getSource().sendSuccess(() -> Component.literal(s.toString()), false);
                    return 1;
                }));

        // alle kaarten van de actieve zaak vinden; een verzamelzaak is daarmee opgelost
        dev.then(Commands.literal("vind").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> {
                    ServerPlayer speler = c.getSource().getPlayerOrException();
                    Voortgang v = SherlockData.van(speler.level().getServer(), speler.getUUID());
                    // actief holds a case id, or null when no case is running. An id that
                    // Zaken.van does not recognise is treated the same as no case.
                    Zaak zaak = v.actief == null ? null : Zaken.van(v.actief);
                    if (zaak == null) {
                        c.getSource().sendFailure(Component.translatable("sherlock.cmd.geen_zaak"));
                        return 0;
                    }
                    // gevonden is changed directly, so veranderd must follow or the change would
                    // not be marked for saving.
                    zaak.kaarten().forEach(k -> v.gevonden.add(k.id()));
                    SherlockData.veranderd(speler.level().getServer());
                    // For a verzamelZaak, finding every card is itself the solution, so losOp is
                    // called. Other cases stay open after this.
                    if (zaak.verzamelZaak()) Sherlock.losOp(speler, zaak);
                    return 1;
                }));

        // de actieve zaak klaarzetten: alle kaarten gevonden, draadjes gelegd, direct naar het bord
        dev.then(Commands.literal("demo").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> {
                    ServerPlayer speler = c.getSource().getPlayerOrException();
                    Voortgang v = SherlockData.van(speler.level().getServer(), speler.getUUID());
                    Zaak zaak = v.actief == null ? null : Zaken.van(v.actief);
                    // Unlike "vind", this subcommand also refuses a case without a dader, because
                    // the threads below point to it.
                    if (zaak == null || zaak.dader() == null) {
                        c.getSource().sendFailure(Component.translatable("sherlock.cmd.geen_zaak"));
                        return 0;
                    }
                    // hooguit drie juiste kaarten naar de dader
                    int n = 0;
                    // Every card is marked found. Example with cards good, good, good, good,
                    // false: the first three good cards get a thread to the dader, the fourth good
                    // card gets no new thread, and the false card gets a thread to its own
                    // wijstNaar target.
                    for (Zaak.Kaart k : zaak.kaarten()) {
                        v.gevonden.add(k.id());
                        if (k.goed() && n < 3) { v.draadjes.put(k.id(), zaak.dader()); n++; }
                        else if (!k.goed()) v.draadjes.put(k.id(), k.wijstNaar()); // de valse blijven trekken
                    }
                    SherlockData.veranderd(speler.level().getServer());
                    // The board is sent only after veranderd, so it shows the cards and threads
                    // just written.
                    Sherlock.stuurBord(speler, zaak);
                    return 1;
                }));

        // een dorpsmoment handmatig afvuren (dev)
        dev.then(Commands.literal("moment").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("id", StringArgumentType.greedyString())
                        .executes(c -> {
                            ServerPlayer speler = c.getSource().getPlayerOrException();
                            // The id is read with greedyString, so it takes the whole rest of the
                            // command line, spaces included.
                            ErfenisMomenten.melding(speler.level().getServer(), speler.getUUID(),
                                    StringArgumentType.getString(c, "id"));
                            return 1;
                        })));

        // de hele cast op een rij voor de speler zetten, naar hem toe kijkend
        dev.then(Commands.literal("cast").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> {
                    ServerPlayer speler = c.getSource().getPlayerOrException();
                    // cast and rollen are parallel arrays: rollen[i] is the role for cast[i], so
                    // both must keep the same length and order. Both Guhrrit kinds use "guhrrit".
                    GuhNpcEntity.Kind[] cast = {
                            GuhNpcEntity.Kind.MAKELAAR_GUHRRIT,
                            GuhNpcEntity.Kind.DOKTER_VADSON,
                            GuhNpcEntity.Kind.SHERLOCK_GUH,
                            GuhNpcEntity.Kind.OEHOE,
                            GuhNpcEntity.Kind.KNABBELHAMER,
                            GuhNpcEntity.Kind.MORRIS_MIKA,
                            GuhNpcEntity.Kind.PIM_MIKA,
                            GuhNpcEntity.Kind.GUHRRIT_VAKANTIE};
                    String[] rollen = {"guhrrit", "vadson", "sherlock", "oehoe", "knabbelhamer",
                            "morris", "pim", "guhrrit"};
                    // Pitch 0 gives a horizontal unit vector along the player's yaw, so the row is
                    // not tilted when the player looks up or down.
                    Vec3 kijk = Vec3.directionFromRotation(0, speler.getYRot());
                    // Swapping x and z and negating one turns the look vector 90 degrees around
                    // the vertical axis. The result is the direction along the row.
                    Vec3 zij = new Vec3(-kijk.z, 0, kijk.x);
                    // The middle of the row sits five blocks in front of the player.
                    Vec3 midden = speler.position().add(kijk.scale(5));
                    for (int i = 0; i < cast.length; i++) {
                        // Centres the row on midden. With 8 members, (8 - 1) / 2.0 = 3.5, so
                        // afstand runs from -3.5 to 3.5. Times 1.6 this spreads the NPCs from -5.6
                        // to 5.6 blocks along zij.
                        double afstand = i - (cast.length - 1) / 2.0;
                        // Passes the player's Y together with the computed x and z. The resulting
                        // position is used both for placing the NPC and for its facing.
                        var pos = Cast.opGrond(speler.level(),
                                midden.x + zij.x * afstand * 1.6,
                                speler.getY(),
                                midden.z + zij.z * afstand * 1.6);
                        // Each NPC gets the key "cast:" plus its index and the matching role, and
                        // is turned to face the player's position.
                        Cast.zet(speler.level(), speler.getUUID(), "cast:" + i, rollen[i],
                                cast[i], pos, Cast.kijkNaar(pos, speler.position()), null, true);
                    }
                    return 1;
                }));

        // de rechtbank bouwen, de NPC's zetten en de speler naar binnen brengen
        dev.then(Commands.literal("rechtbank").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> {
                    ServerPlayer speler = c.getSource().getPlayerOrException();
                    // When Erfenis.level returns null, the command returns 0 without any message.
                    ServerLevel level = Erfenis.level(speler.level().getServer());
                    if (level == null) return 0;
                    // The steps run in this order: build the courtroom, place the NPCs, then move
                    // the player inside, all in the level from Erfenis.level.
                    Rechtbank.bouw(level);
                    Rechtbank.zetNpcs(level);
                    Rechtbank.naarBinnen(speler, level);
                    return 1;
                }));

        // Only the root literal is registered, so the full path is /guhs erfenis sherlock followed
        // by the subcommand.
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("erfenis").then(dev)));
    }
}

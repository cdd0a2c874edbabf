// Stand-in for NeoForge's CommandEvent: only the members that the mod calls.
package net.neoforged.neoforge.event;

import com.mojang.brigadier.ParseResults;

import net.minecraft.commands.CommandSourceStack;

/** A parsed command is about to run; cancelling stops it. */
public class CommandEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
    private ParseResults<CommandSourceStack> parse;

    public CommandEvent(ParseResults<CommandSourceStack> parse) {
        this.parse = parse;
    }

    public ParseResults<CommandSourceStack> getParseResults() { return parse; }

    public void setParseResults(ParseResults<CommandSourceStack> parse) { this.parse = parse; }
}

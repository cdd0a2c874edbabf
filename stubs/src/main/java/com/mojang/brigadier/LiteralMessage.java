// Stand-in for Brigadier's LiteralMessage: a plain text message.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
    @Override
    public String toString() {
        return getString;
    }
}

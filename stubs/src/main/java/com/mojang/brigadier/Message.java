// Stand-in for Brigadier's Message: a text shown to the user.
package com.mojang.brigadier;

public interface Message {
    String getString();
}

// Stand-in for Minecraft's GameProfile: only the members that the mod calls.
package com.mojang.authlib;

public class GameProfile {
}

// Stand-in for authlib's GameProfile: only the members that the mod calls.
package com.mojang.authlib;

import java.util.UUID;

/** Who a player is: the account id and name. */
public record GameProfile(UUID id, String name) {
}

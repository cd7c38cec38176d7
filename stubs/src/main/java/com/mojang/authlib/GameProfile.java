package com.mojang.authlib;

import java.util.UUID;

/** Stand-in for the game's player profile (see README): id and name, no sign-in. */
public record GameProfile(UUID id, String name) {
}

package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/** Stand-in for one tab-list entry (see README): profile, shown name and skin. */
public final class PlayerInfo {
    private final GameProfile profile;
    private final Component tabListDisplayName;

    public PlayerInfo(GameProfile profile, Component tabListDisplayName) {
        this.profile = profile;
        this.tabListDisplayName = tabListDisplayName;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public Component getTabListDisplayName() {
        return tabListDisplayName;
    }

    /**
     * Derives the skin id from the lowercased name; the game loads the profile's actual skin.
     */
    public PlayerSkin getSkin() {
        return new PlayerSkin(new PlayerSkin.Texture(Identifier.fromNamespaceAndPath("minecraft", "skins/" + profile.name().toLowerCase(java.util.Locale.ROOT))));
    }
}

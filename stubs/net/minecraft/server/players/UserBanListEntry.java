// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.server.players;

import java.util.Date;

public record UserBanListEntry(NameAndId user, Date created, String source, Date expires, String reason) {
}

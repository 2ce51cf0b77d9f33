// Stand-in for the easyminecraftgoals helper library (relocated), no part of the plug-in.
package com.lanvitra.freeminecraftmodels.easyminecraftgoals.thirdparty;

import org.bukkit.entity.Player;

public final class BedrockChecker {

    /** The Bedrock proxy gives its players UUIDs whose most significant 64 bits are 0. */
    public static boolean isBedrock(Player player) {
        return player.getUniqueId().getMostSignificantBits() == 0;
    }
}

// Stand-in for Minecraft's UUIDUtil: a UUID as four ints, most significant first.
package net.minecraft.core;

import java.util.UUID;

public final class UUIDUtil {
    private UUIDUtil() {}

    public static int[] uuidToIntArray(UUID u) {
        long hi = u.getMostSignificantBits(), lo = u.getLeastSignificantBits();
        return new int[] { (int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo };
    }
}

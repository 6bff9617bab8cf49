/*
 * Tests the byte encoding of SeedShare's three messages. Each message written and read back must
 * equal the original, except that null strings come back as empty ones. Reading must refuse bytes
 * whose leading format byte is not SeedShare.FORMAT, and bytes whose mod count cannot be met by
 * what follows.
 */
package mobius.voxyseedgen.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import mobius.voxyseedgen.net.SeedShare.ClientMods;
import mobius.voxyseedgen.net.SeedShare.Mod;
import mobius.voxyseedgen.net.SeedShare.Refusal;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** The seed-sharing messages (J10, J11). */
class SeedShareTest {
    @Test
    void messagesRoundTripThroughTheirBytes() {
        // Several mods, one with a dotted version, plus a fingerprint and a pack list, so every
        // part of the message is covered.
        var mods = new ClientMods(List.of(new Mod("terralith", "2.5.4"), new Mod("tectonic", "2.4")),
                "sha256:abc", List.of("file/mountains.zip"));
        assertEquals(mods, SeedShare.readClientMods(SeedShare.write(mods)));

        var world = new SeedShare.World(Level.f_46429_, -4172144997902289642L, new ResourceLocation("nether"));
        assertEquals(world, SeedShare.readWorld(SeedShare.write(world)));

        // A missing version and a missing note travel as empty strings.
        var refusal = new Refusal(List.of(new Mod("terralith", null)), List.of("tectonic"), List.of(), null);
        assertEquals(new Refusal(List.of(new Mod("terralith", "")), List.of("tectonic"), List.of(), ""),
                SeedShare.readRefusal(SeedShare.write(refusal)));
    }

    @Test
    void otherFormatsAndImpossibleCountsAreRefused() {
        byte[] bytes = SeedShare.write(new Refusal(List.of(), List.of(), List.of(), "note"));
        // The first byte written is the format tag; lowering it by one is enough for the reader to
        // throw IllegalStateException.
        assertEquals(SeedShare.FORMAT, bytes[0]);
        bytes[0] = (byte) (SeedShare.FORMAT - 1);
        assertThrows(IllegalStateException.class, () -> SeedShare.readRefusal(bytes));

        // Format, then a mod count as a VarInt (Integer.MAX_VALUE, then -1), then a few bytes.
        byte[] huge = {(byte) SeedShare.FORMAT, -1, -1, -1, -1, 0x07, 1, 'a', 1, 'b'};
        // Both arrays end after a couple of short strings, far fewer entries than the count
        // claims; the reader throws IllegalStateException for a count that is too large and for
        // one that is negative.
        assertThrows(IllegalStateException.class, () -> SeedShare.readClientMods(huge));
        byte[] negative = {(byte) SeedShare.FORMAT, -1, -1, -1, -1, 0x0F, 1, 'a', 1, 'b'};
        assertThrows(IllegalStateException.class, () -> SeedShare.readRefusal(negative));
    }
}

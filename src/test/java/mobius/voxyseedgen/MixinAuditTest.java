package mobius.voxyseedgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.MixinEnvironment;

/** The mod's mixin configuration on the stand-ins, as the game loads it. */
class MixinAuditTest {
    @Test
    void mixinsAuditFindsEveryMixinInTheConfigApplied() throws Exception {
        ClassLoader mixed = WithMixins.loader();
        // The first class the game loads has Mixin select its configurations. The audit then loads every target,
        // and throws what failed where a mixin does not apply or an injector finds nothing.
        Class.forName(VoxySeedGen.class.getName(), false, mixed);
        MixinEnvironment.getCurrentEnvironment().audit();
        Set<String> applied = new TreeSet<>();
        for (String mixin : WithMixins.applying()) {
            // As "voxyseedgen.mixins.json:CameraViewMixin from mod (unknown)".
            applied.add(mixin.replaceAll(".*:|\\s.*", ""));
        }
        Set<String> listed = new TreeSet<>();
        try (Reader json = new InputStreamReader(ClassLoader.getSystemResourceAsStream("voxyseedgen.mixins.json"),
                StandardCharsets.UTF_8)) {
            for (JsonElement name : JsonParser.parseReader(json).getAsJsonObject().getAsJsonArray("client")) {
                listed.add(name.getAsString());
            }
        }
        assertEquals(21, listed.size());
        assertEquals(listed, applied);
    }
}

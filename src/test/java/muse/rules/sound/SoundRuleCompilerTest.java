/*
 * Writes rule files into a temporary directory, compiles them with SoundRuleCompiler.compileAll
 * into three caller-owned tables, and checks the SoundRule values found under each name. The first
 * case reads one file holding a rule of each type. The second shows that compileAll reports
 * failure yet still fills the tables with the rules it could read.
 */
package muse.rules.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sound rules written as the client reads them from rules/sound/<world>/*.rule: CLASS rules are
 * named as MediaManager.findSoundRules looks them up (PlayerBody gives "Player"), SKIN rules by skin
 * id, INSTANCE rules by entity name.
 */
class SoundRuleCompilerTest {

    @Test
    void compilesClassSkinAndInstanceRules(@TempDir Path dir) throws Exception {
        // Each rule is a name, then a braced header giving its type, then a nested braced body; a
        // body key holds either one file or a braced block of sub-keys.
        Files.writeString(dir.resolve("world.rule"), String.join("\n",
            "Player",
            "{",
            "  type CLASS",
            "{",
            "  run run.wav",
            "  walk",
            "  {",
            "    wood step_wood.wav",
            "    STONE step_stone.wav",
            "  }",
            "}",
            "}",
            "robot",
            "{",
            "  type SKIN",
            "{",
            "  walk clank.wav",
            "}",
            "}",
            "door1",
            "{",
            "  type INSTANCE",
            "{",
            "  open creak.wav",
            "}",
            "}", ""));
        Hashtable classRules = new Hashtable();
        Hashtable skinRules = new Hashtable();
        Hashtable instanceRules = new Hashtable();
        // compileAll puts each rule into the table of its type, keyed by the rule's name.
        assertTrue(new SoundRuleCompiler(dir.toString()).compileAll(classRules, skinRules, instanceRules));

        SoundRule player = (SoundRule) classRules.get("Player");
        assertEquals("run.wav", player.getProperty("run"));
        // The file writes STONE but the lookup uses stone, so sub-keys are expected to match
        // regardless of case. walk has no single value of its own, hence null below, while its two
        // sub-keys make its count 2; an absent key counts 0.
        assertEquals("step_stone.wav", player.getProperty("walk", "stone"));
        assertNull(player.getProperty("walk"));
        assertEquals(2, player.countValues("walk"));
        assertEquals(0, player.countValues("jump"));
        assertEquals("clank.wav", ((SoundRule) skinRules.get("robot")).getProperty("walk"));
        assertEquals("creak.wav", ((SoundRule) instanceRules.get("door1")).getProperty("open"));
    }

    @Test
    void malformedFilesFailTheCompileButGoodRulesStay(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("bad.rule"), "Player\nnot a bracket\n");
        // A rule whose header closes before its body is dropped; the rule after it is read.
        Files.writeString(dir.resolve("header.rule"), String.join("\n",
            "empty", "{", "}", "door1", "{", "type INSTANCE", "{", "open creak.wav", "}", "}", ""));
        Hashtable instanceRules = new Hashtable();
        SoundRuleCompiler compiler = new SoundRuleCompiler(dir.toString());
        // bad.rule fails, yet door1 from header.rule is still compiled, so one failing file or
        // rule does not stop the others.
        assertFalse(compiler.compileAll(new Hashtable(), new Hashtable(), instanceRules));
        assertEquals("creak.wav", ((SoundRule) instanceRules.get("door1")).getProperty("open"));

        Files.delete(dir.resolve("bad.rule"));
        // With bad.rule gone, the dropped empty rule alone still makes the compile return false.
        assertFalse(compiler.compileAll(new Hashtable(), new Hashtable(), new Hashtable()));
    }
}

/*
 * Writes inventory rule files into a temporary directory and runs
 * InventoryRuleCompiler.compileAll. It fills one table of class rules and one of instance rules,
 * keyed by the name written before each rule's braces, and returns false when a file fails. A
 * rule's header line gives its type, CLASS or INSTANCE, and nested blocks typed NEW, ALWAYS or
 * OPTIONS hold item lines or options such as never_exit with a position, rotation and cell. The
 * tests cover the full syntax, an empty property list, a sub-rule without a type, a header that
 * closes early, and a directory that does not exist.
 */
package muse.rules.inventory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Inventory rules written as the server reads them from rules/inventory/<server>/*.rule: class rules
 * are named by the entity type (class name without "Mind"), instance rules by the entity name.
 */
class InventoryRuleCompilerTest {

    @Test
    void compilesClassAndInstanceRules(@TempDir Path dir) throws Exception {
        // Player is typed CLASS and goes to classRules, while chest1 is typed INSTANCE and goes to
        // instanceRules; the leading // line does not break the parse.
        Files.writeString(dir.resolve("players.rule"), String.join("\n",
            "// items every player starts with",
            "Player",
            "{",
            "  type CLASS",
            "{",
            "  type NEW",
            "  item 2 KeyMind key [keycode=7, label=\"front, back\"]",
            "  item 1 CameraMind camera",
            "}",
            "{",
            "  type ALWAYS",
            "  item 1 NightVisionMind goggles",
            "}",
            "{",
            "  type OPTIONS",
            "  never_exit true [ pos ( 1, 2, 3 ) rot = ( 0.5, 1, 2 ) cell = hall ]",
            "}",
            "}",
            "chest1",
            "{",
            "  type INSTANCE",
            "{",
            "  type NEW",
            "  item 1 KeyMind chestkey",
            "}",
            "}", ""));
        // A file without the .rule extension sits beside the rule file and must not make
        // compileAll fail.
        Files.writeString(dir.resolve("notes.txt"), "not a rule\n");

        Hashtable classRules = new Hashtable();
        Hashtable instanceRules = new Hashtable();
        assertTrue(new InventoryRuleCompiler(dir.toString()).compileAll(classRules, instanceRules));

        InventoryRule player = (InventoryRule) classRules.get("Player");
        // Only the two item lines of the NEW block count here, and the ALWAYS item is kept in its
        // own list.
        assertEquals(2, player.getNewItems().size());
        InventoryItem key = (InventoryItem) player.getNewItems().elementAt(0);
        // The item keeps the entity type without "Mind", as CoreCommands.createEntity takes it.
        assertEquals("Key", key.className);
        // The quantity is the first number on the item line, here 2 keys.
        assertEquals(2, key.quantity);
        // keycode and label make two properties, and the quoted label keeps its comma and space,
        // so a comma inside quotes does not split the bracket list.
        assertEquals(2, key.propertyCount);
        assertTrue(java.util.Arrays.asList(key.propertyValues).contains("front, back"));
        assertEquals("NightVision",
            ((InventoryItem) player.getAlwaysItems().elementAt(0)).className);
        assertTrue(player.neverExit);
        // pos ( 1, 2, 3 ) is read as ints and rot ( 0.5, 1, 2 ) as floats; rot is written with =
        // and pos without, and both forms are read.
        assertArrayEquals(new int[] {1, 2, 3}, player.position);
        assertArrayEquals(new float[] {0.5f, 1f, 2f}, player.rotation);
        // cell = hall inside the same option brackets sets the starting cell name.
        assertEquals("hall", player.cell);
        // The instance rule is keyed by its name, chest1, and its one NEW item is read.
        assertEquals(1, ((InventoryRule) instanceRules.get("chest1")).getNewItems().size());
    }

    @Test
    void anEmptyPropertyListKeepsTheRestOfTheFile(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("players.rule"), String.join("\n",
            "Player", "{", "type CLASS", "{", "type NEW", "item 1 CameraMind camera []", "}", "}",
            "chest1", "{", "type INSTANCE", "{", "type NEW", "item 1 KeyMind chestkey", "}", "}", ""));
        Hashtable classRules = new Hashtable();
        Hashtable instanceRules = new Hashtable();
        assertTrue(new InventoryRuleCompiler(dir.toString()).compileAll(classRules, instanceRules));
        InventoryItem camera =
            (InventoryItem) ((InventoryRule) classRules.get("Player")).getNewItems().elementAt(0);
        // Empty brackets give zero properties, and the chest1 rule that follows is still read.
        assertEquals(0, camera.propertyCount);
        assertTrue(instanceRules.containsKey("chest1"));
    }

    @Test
    void badSubRuleAndMissingDirectory(@TempDir Path dir) throws Exception {
        // The second rule's sub-block has an item line but no type line.
        Files.writeString(dir.resolve("bad.rule"), String.join("\n",
            "good", "{", "type INSTANCE", "{", "type NEW", "item 1 a.BMind b", "}", "}",
            "bad", "{", "type INSTANCE", "{", "item 1 a.BMind b", "}", "}", ""));
        Hashtable classRules = new Hashtable();
        Hashtable instanceRules = new Hashtable();
        // A sub-rule without a type abandons the rest of the file and fails it; earlier rules stay.
        assertFalse(new InventoryRuleCompiler(dir.toString()).compileAll(classRules, instanceRules));
        // The rule read before the faulty one stays in the table, and the faulty rule is not
        // added.
        assertTrue(instanceRules.containsKey("good"));
        assertFalse(instanceRules.containsKey("bad"));

        // A rule whose header closes before its body is dropped and fails the file; the next is read.
        Path header = Files.createDirectory(dir.resolve("header"));
        // empty { } closes the header before any type or body.
        Files.writeString(header.resolve("empty.rule"), String.join("\n",
            "empty", "{", "}", "chest1", "{", "type INSTANCE", "{", "type NEW", "item 1 KeyMind k", "}", "}", ""));
        // Cleared so the check below sees only what this second directory adds.
        instanceRules.clear();
        assertFalse(new InventoryRuleCompiler(header.toString()).compileAll(classRules, instanceRules));
        assertTrue(instanceRules.containsKey("chest1"));

        // A path that does not exist makes compileAll return false.
        assertFalse(new InventoryRuleCompiler(new File(dir.toFile(), "none").getPath())
            .compileAll(classRules, instanceRules));
    }
}

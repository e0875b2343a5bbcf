/*
 * Exercises the shader script compiler three ways: through main with its console verdict captured,
 * through compile on a file holding two shaders, and through a layer's blendFunc parser. validate
 * writes the script to test.shader and swaps System.out for a buffer while main runs, so the
 * verdict text can be searched. The broken script lacks the opening brace after the shader name.
 */
package muse.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shader validator run from its main on a good and a broken script. */
class ShaderCompilerTest {

    @TempDir
    Path dir;

    private String validate(String script) throws Exception {
        Path file = dir.resolve("test.shader");
        Files.writeString(file, script);
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            ShaderCompiler.main(new String[] { file.toString() });
        } finally {
            // Restored in finally so that a throwing main does not leave later output captured.
            System.setOut(saved);
        }
        return out.toString();
    }

    @Test
    void tellsAGoodScriptFromABrokenOne() throws Exception {
        String good = validate("test/wall\n{\nsurfaceparam nolightmaps\n{\nmap test/wall\nblendFunc GL_ONE GL_SRC_ALPHA\n}\n}\n");
        assertTrue(good.contains("is valid!"), good);
        String broken = validate("test/wall\nsurfaceparam nolightmaps\n{\nmap test/wall\n}\n}\n");
        assertTrue(broken.contains("is NOT valid!"), broken);
    }

    @Test
    void aLayerThatFailsToParseLeavesTheNextShaderWhole() throws Exception {
        Path file = dir.resolve("two.shader");
        Files.writeString(file, "test/first\n{\n{\nblendFunc GL_ONE GL_ONE\n}\n}\n"
            + "test/second\n{\n{\nmap test/second\n}\n}\n");
        Vector shaders = new Vector();
        // The first shader's only layer has a blendFunc and no map line; compile still reports two
        // shaders, and the second keeps test/second as its texture.
        assertEquals(2, new ShaderCompiler(null, null).compile(file.toFile(), shaders, false));
        assertEquals("test/second", ((Shader) shaders.elementAt(1)).getTexture());
    }

    @Test
    void blendNamesResolveOnTheGlConstants() {
        ShaderLayer layer = new ShaderLayer(new CustomShader(), null, null);
        assertTrue(layer.parseBlendFunc("blendFunc GL_SRC_ALPHA GL_ONE_MINUS_SRC_ALPHA", 0));
        // Names match regardless of case, and GL.DST_COLOR is accepted as well as the underscore
        // form.
        assertTrue(layer.parseBlendFunc("blendfunc GL.DST_COLOR gl_zero", 1));
        // An unknown GL name makes the parse return false.
        assertFalse(layer.parseBlendFunc("blendFunc GL_NONSENSE GL_ONE", 2));
    }
}

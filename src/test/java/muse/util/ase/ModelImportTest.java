/*
 * Checks the three model importers against small fixtures: ASE and dotXSI text held in string
 * constants, and a binary 3DS file built in memory from nested chunks by the chunk, le and cstring
 * helpers. Each test parses its input into MeshObject values and checks names, vertices, faces,
 * texture coordinates and the first SubMaterial's bitmap. The XSI test also reads bones and
 * envelope weights from the same MeshLoader once readModels has run. Two tests derive variants by
 * string replacement on the constants, so the replaced fragments must stay in them word for word.
 */
package muse.util.ase;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Models for the skin editor are imported from ASE, 3DS and dotXSI files. */
class ModelImportTest {

    /**
     * One material whose diffuse map has U offset 0.5 and U tiling 2.0, and one mesh of four
     * vertices where vertex 3 sits at the same position as vertex 0; face 1 uses both, so two of
     * its corners coincide, while faces 0 and 2 are whole triangles.
     */
    private static final String ASE = String.join("\n",
            "*3DSMAX_ASCIIEXPORT\t200",
            "*SCENE {",
            "\t*SCENE_TICKSPERFRAME 160",
            "}",
            "*MATERIAL_LIST {",
            "\t*MATERIAL_COUNT 1",
            "\t*MATERIAL 0 {",
            "\t\t*MATERIAL_NAME \"Skin 01\"",
            "\t\t*MATERIAL_CLASS \"Standard\"",
            "\t\t*MAP_DIFFUSE {",
            "\t\t\t*MAP_NAME \"Map #1\"",
            "\t\t\t*BITMAP \"C:\\maps\\zombie.jpg\"",
            "\t\t\t*UVW_U_OFFSET 0.5",
            "\t\t\t*UVW_V_OFFSET 0.0",
            "\t\t\t*UVW_U_TILING 2.0",
            "\t\t\t*UVW_V_TILING 1.0",
            "\t\t}",
            "\t}",
            "}",
            "*GEOMOBJECT {",
            "\t*NODE_NAME \"Box 01\"",
            "\t*MESH {",
            "\t\t*MESH_NUMVERTEX 4",
            "\t\t*MESH_NUMFACES 3",
            "\t\t*MESH_VERTEX_LIST {",
            "\t\t\t*MESH_VERTEX    0\t0.0\t0.0\t0.0",
            "\t\t\t*MESH_VERTEX    1\t1.0\t0.0\t0.0",
            "\t\t\t*MESH_VERTEX    2\t1.0\t1.0\t0.0",
            "\t\t\t*MESH_VERTEX    3\t0.0\t0.0\t0.0",
            "\t\t}",
            "\t\t*MESH_FACE_LIST {",
            "\t\t\t*MESH_FACE    0:    A:    0 B:    1 C:    2 AB:    1 BC:    1 CA:    0\t *MESH_SMOOTHING 1 \t*MESH_MTLID 0",
            "\t\t\t*MESH_FACE    1:    A:    0 B:    3 C:    2 AB:    1 BC:    1 CA:    0\t *MESH_SMOOTHING 1 \t*MESH_MTLID 0",
            "\t\t\t*MESH_FACE    2:    A:    2 B:    1 C:    0 AB:    1 BC:    1 CA:    0\t *MESH_SMOOTHING 1 \t*MESH_MTLID 0",
            "\t\t}",
            "\t\t*MESH_NUMTVERTEX 3",
            "\t\t*MESH_TVERTLIST {",
            "\t\t\t*MESH_TVERT 0\t0.0\t0.0\t0.0",
            "\t\t\t*MESH_TVERT 1\t1.0\t0.0\t0.0",
            "\t\t\t*MESH_TVERT 2\t1.0\t1.0\t0.0",
            "\t\t}",
            "\t\t*MESH_NUMTVFACES 3",
            "\t\t*MESH_TFACELIST {",
            "\t\t\t*MESH_TFACE 0\t0\t1\t2",
            "\t\t\t*MESH_TFACE 1\t0\t1\t2",
            "\t\t\t*MESH_TFACE 2\t2\t1\t0",
            "\t\t}",
            "\t}",
            "\t*MATERIAL_REF 0",
            "}",
            "");

    @Test
    void aseMeshDropsDegenerateFacesAndAppliesTheMaterialMapping() throws Exception {
        AseReader reader = new AseReader();
        Vector meshes = reader.parseAse(new DataInputStream(new ByteArrayInputStream(ASE.getBytes())));
        assertEquals(1, meshes.size());
        MeshObject mesh = (MeshObject) meshes.get(0);
        assertEquals("Box 01", mesh.name);
        // face 1 runs from vertex 0 to vertex 3 at the same place, so it is dropped
        assertEquals(2, mesh.faceCount);
        // Original face 2, with vertices 2, 1, 0, moves up to index 1 once face 1 is gone; the
        // fourth slot holds 0 here.
        assertArrayEquals(new int[] { 2, 1, 0, 0 }, mesh.faces[1]);
        SubMaterial skin = (SubMaterial) mesh.materialGroup.materials.get(0);
        // Only the file name of the Windows path C:\maps\zombie.jpg is kept.
        assertEquals("zombie.jpg", skin.bitmapPath);
        // u = u * 2 + 0.5 for every corner of a kept face
        assertArrayEquals(new double[] { 2.5, 1.0 }, mesh.texCoords[mesh.faceMaterials[0][2]]);
        // The kept face at index 1 came from texture face 2 (2, 1, 0), whose third corner is
        // texture vertex 0 at (0, 0): u = 0 * 2 + 0.5 = 0.5.
        assertArrayEquals(new double[] { 0.5, 0.0 }, mesh.texCoords[mesh.faceMaterials[1][2]]);
    }

    @Test
    void aseCameraAndShininessMapLeaveTheMeshAndItsDiffuseTexture() throws Exception {
        // Replacement text that adds a MAP_SHINE block with its own bitmap after the diffuse map,
        // closes the material and the list as before, and puts a camera object between the
        // material list and the mesh.
        String shine = String.join("\n",
                "\t\t*MAP_SHINE {",
                "\t\t\t*MAP_NAME \"Map #2\"",
                "\t\t\t*BITMAP \"C:\\maps\\shine.jpg\"",
                "\t\t}",
                "\t}",
                "}",
                "*CAMERAOBJECT {",
                "\t*NODE_NAME \"Camera01\"",
                "\t*NODE_TM {",
                "\t\t*TM_POS 0.0\t0.0\t10.0",
                "\t}",
                "\t*CAMERA_SETTINGS {",
                "\t\t*CAMERA_FOV 0.7854",
                "\t}",
                "}",
                "*GEOMOBJECT {");
        // The target is the material's closing brace, the list's closing brace and the GEOMOBJECT
        // line, which occur together once in ASE; if that text changes, replace finds nothing and
        // the test runs on the unchanged fixture.
        String ase = ASE.replace("\t}\n}\n*GEOMOBJECT {", shine);
        Vector meshes = new AseReader().parseAse(new DataInputStream(new ByteArrayInputStream(ase.getBytes())));
        assertEquals(1, meshes.size());
        MeshObject mesh = (MeshObject) meshes.get(0);
        assertEquals("zombie.jpg", ((SubMaterial) mesh.materialGroup.materials.get(0)).bitmapPath);
    }

    /**
     * A material Skin textured with zombie.pic; a Box model whose transform's third row is 10, 0,
     * 0, with three positions, three UVs and one triangle; a Bone_Root model with an x-translation
     * curve keyed at frames 0 and 2 and a nested Bone_Arm; and an envelope binding Box vertices 0
     * and 2 to Bone_Arm with weights 100 and 50.
     */
    private static final String XSI = String.join("\n",
            "xsi 0300txt 0032",
            "",
            "SI_MaterialLibrary lib {",
            " 1,",
            " SI_Material Skin {",
            "  1.0,1.0,1.0,1.0,",
            "  0.5,",
            "  1.0,1.0,1.0,",
            "  0.0,0.0,0.0,",
            "  10,",
            "  0.0,0.0,0.0,",
            "  SI_Texture2D {",
            "   \"zombie.pic\",",
            "   1,",
            "   0,255,",
            "   0,255,0,255,",
            "   0,",
            "   1,1,",
            "   1,1,",
            "   1.0,1.0,",
            "   1.0,1.0,",
            "   1.0,0.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,0.0,1.0,",
            "   3,",
            "   1.0,1.0,0.0,0.0,0.0,0.0,0.0,",
            "  }",
            " }",
            "}",
            "",
            "SI_Model Box {",
            " SI_Transform SRT-Box {",
            "  1.0,1.0,1.0,",
            "  0.0,0.0,0.0,",
            "  10.0,0.0,0.0,",
            " }",
            " SI_Mesh MSH-Box {",
            "  SI_Shape SHP-Box {",
            "   2,",
            "   \"ORDERED\",",
            "   3,",
            "   \"POSITION\",",
            "   0.0,0.0,0.0,",
            "   1.0,0.0,0.0,",
            "   0.0,1.0,0.0,",
            "   3,",
            "   \"TEX_COORD_UV\",",
            "   0.0,0.0,",
            "   1.0,0.0,",
            "   0.0,1.0,",
            "  }",
            "  SI_TriangleList Tris {",
            "   1,",
            "   \"TEX_COORD_UV\",",
            "   \"Skin\",",
            "   0,1,2,",
            "   2,1,0,",
            "  }",
            " }",
            "}",
            "",
            "SI_Model Bone_Root {",
            " SI_Null Bone_Root {",
            " }",
            " SI_Transform SRT-Bone_Root {",
            "  1.0,1.0,1.0,",
            "  0.0,0.0,0.0,",
            "  0.0,0.0,0.0,",
            " }",
            " SI_FCurve Bone_Root-POS-X {",
            "  \"Bone_Root\",",
            "  \"TRANSLATION-X\",",
            "  \"LINEAR\",",
            "  1,",
            "  1,",
            "  2,",
            "  0.0,1.0,",
            "  2.0,5.0,",
            " }",
            " SI_Model Bone_Arm {",
            "  SI_Null Bone_Arm {",
            "  }",
            " }",
            "}",
            "",
            "SI_EnvelopeList {",
            " 1,",
            " SI_Envelope {",
            "  \"Box\",",
            "  \"Bone_Arm\",",
            "  2,",
            "  0,100.0,",
            "  2,50.0,",
            " }",
            "}",
            "");

    @Test
    void xsiModelsGiveMeshesInModelSpaceAndAnAnimatedSkeleton() throws Exception {
        MeshLoader loader = new MeshLoader(new ByteArrayInputStream(XSI.getBytes()));
        List meshes = loader.readModels();
        assertEquals(1, meshes.size());
        MeshObject box = (MeshObject) meshes.get(0);
        assertEquals(3, box.vertexCount);
        // Vertex 1 at (1, 0, 0) plus the translation (10, 0, 0) gives (11, 0, 0).
        assertArrayEquals(new double[] { 11.0, 0.0, 0.0 }, box.vertices[1], 1e-6);
        // Face corners come from the triangle list's first row, 0,1,2, with 0 in the fourth slot;
        // faceMaterials comes from its second row, 2,1,0, the TEX_COORD_UV indices.
        assertArrayEquals(new int[] { 0, 1, 2, 0 }, box.faces[0]);
        assertArrayEquals(new int[] { 2, 1, 0 }, box.faceMaterials[0]);
        assertEquals("zombie.pic", ((SubMaterial) box.materialGroup.materials.get(0)).bitmapPath);

        Bone2 root = loader.getSkeleton().find("Bone_Root");
        assertEquals(1, root.children.size());
        assertArrayEquals(new float[] { 1.0f, 1.0f, 5.0f }, new float[] { root.translations[0][0], root.translations[1][0], root.translations[2][0] });
        Bone2 arm = loader.getSkeleton().find("Bone_Arm");
        assertArrayEquals(new int[] { 0, 2 }, arm.vertexIndices);
        // Envelope weights are divided by 100: 100.0 becomes 1.0 and 50.0 becomes 0.5, paired with
        // vertex indices 0 and 2.
        assertArrayEquals(new float[] { 1.0f, 0.5f }, arm.weights);
    }

    @Test
    void xsiFileOfAnotherVersionIsRefused() {
        // The header's version field differs from the fixture's 0300, and readModels must fail
        // with an IOException instead of parsing on.
        MeshLoader loader = new MeshLoader(new ByteArrayInputStream("xsi 0101txt 0032\n".getBytes()));
        assertThrows(java.io.IOException.class, loader::readModels);
    }

    @Test
    void xsiStrayBraceAndBareCommentLineArePassedOver() {
        // Puts an unmatched closing brace and a line holding only // before the Box model; the
        // preemptive timeout runs readModels on another thread and fails after 20 seconds, so a
        // reader that loops on these lines fails instead of hanging the build.
        String xsi = XSI.replace("\nSI_Model Box {", "\n}\n//\nSI_Model Box {");
        MeshLoader loader = new MeshLoader(new ByteArrayInputStream(xsi.getBytes()));
        List meshes = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> loader.readModels());
        assertEquals(1, meshes.size());
        assertEquals(3, ((MeshObject) meshes.get(0)).vertexCount);
    }

    /** A 3DS chunk: id, length including the 6-byte header, body. */
    private static byte[] chunk(int id, byte[]... parts) {
        // The body is the parts concatenated in order, so nesting is just passing chunk results as
        // parts; chunk(0xA000, cstring("wood")) gives a 2-byte id, a 4-byte length of 11 and the 5
        // name bytes.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.writeBytes(part);
        }
        ByteBuffer b = ByteBuffer.allocate(6 + body.size()).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) id).putInt(6 + body.size()).put(body.toByteArray());
        return b.array();
    }

    /**
     * Floats take four bytes and any other value is cast to Integer and written as a two-byte
     * short; the buffer is sized for four bytes per value and cut at the written position, so
     * le(3) is 2 bytes and le(1, 0, 1, 2, 0) is 10.
     */
    private static byte[] le(Object... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (Object v : values) {
            if (v instanceof Float) {
                b.putFloat((Float) v);
            } else {
                b.putShort(((Integer) v).shortValue());
            }
        }
        byte[] out = new byte[b.position()];
        System.arraycopy(b.array(), 0, out, 0, out.length);
        return out;
    }

    private static byte[] cstring(String s) {
        return (s + "\0").getBytes();
    }

    @Test
    void threeDsMeshCarriesItsVerticesFacesAndTexture() throws Exception {
        // A material named wood whose map holds the file name MAPS\Wood.BMP and two float
        // subchunks, read back below as uTiling 2.0 and uOffset 0.25.
        byte[] material = chunk(0xAFFF,
                chunk(0xA000, cstring("wood")),
                chunk(0xA200, chunk(0xA300, cstring("MAPS\\Wood.BMP")), chunk(0xA354, le(2.0f)), chunk(0xA358, le(0.25f))));
        // The Plank object: a short count of 3 and nine floats of positions, one face 0,1,2 with a
        // trailing 0 and a subchunk naming wood for face 0, then three texture coordinate pairs.
        byte[] object = chunk(0x4000, cstring("Plank"),
                chunk(0x4100,
                        chunk(0x4110, le(3), le(0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f)),
                        chunk(0x4120, le(1, 0, 1, 2, 0), chunk(0x4130, cstring("wood"), le(1, 0))),
                        chunk(0x4140, le(3), le(0f, 0f, 1f, 0f, 0f, 1f))));
        byte[] file = chunk(0x4D4D, chunk(0x3D3D, material, object));

        Loader3ds loader = new Loader3ds();
        Vector meshes = loader.parse(new BufferedInputStream(new ByteArrayInputStream(file)));
        assertEquals(1, meshes.size());
        MeshObject plank = (MeshObject) meshes.get(0);
        assertEquals("Plank", plank.name.trim());
        assertArrayEquals(new double[] { 1.0, 0.0, 0.0 }, plank.vertices[1], 1e-6);
        assertArrayEquals(new int[] { 0, 1, 2, 0 }, plank.faces[0]);
        // The expected value is the raw third pair, without the material's tiling and offset
        // folded in.
        assertArrayEquals(new double[] { 0.0, 1.0 }, plank.texCoords[2], 1e-6);
        SubMaterial wood = (SubMaterial) plank.materialGroup.materials.get(0);
        // Only the last path element is compared, and it is expected in lower case: Wood.BMP comes
        // back as wood.bmp.
        assertEquals("wood.bmp", new java.io.File(wood.bitmapPath.trim()).getName());
        assertEquals(2.0, wood.uTiling, 1e-6);
        assertEquals(0.25, wood.uOffset, 1e-6);
    }
}

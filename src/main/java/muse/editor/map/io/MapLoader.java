/*
 * Reads a text map file made of brace-delimited entities, each holding quoted key/value lines and
 * possibly brush blocks, and turns it into one triangle group under a ROOT scene node, plus lists
 * of lights and start positions. write drives the process. readEntity parses one entity at a time,
 * passing brush blocks to the group parser and vertex finder and flattening their faces into
 * polygons through buildBrushes and convertFace. processEntity then routes each entity by
 * classname. Once the file is exhausted, the collected polygons are scaled, rotated and
 * fan-triangulated. getNode returns null until write has got that far.
 */
package muse.editor.map.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.editor.block.EntryInfo;
import muse.editor.block.LightObject;
import muse.editor.block.LocaleInfo;
import muse.editor.block.Polygon;
import muse.editor.block.SceneNode;
import muse.editor.block.SceneObject;
import muse.editor.block.TriGroup;
import muse.editor.block.Triangle;
import muse.math.Matrix42;
import muse.util.DebugLog;

public class MapLoader implements SceneObject {


    /**
     * Locale header filled by initHeader near the end of write and handed out by getBounds.
     */
    private LocaleInfo header = new LocaleInfo();
    /**
     * Maps the raw texture token from a face line to its TextureInfo, so faces sharing a texture
     * share one instance and each name is resolved once.
     */
    private Hashtable textureCache;
    private File mapFile;
    private GroupParser brushReader;
    private BrushVertexFinder brushBuilder;
    /**
     * Every face polygon gathered so far: set by the worldspawn entity and grown by each
     * func_group; slots are null where convertFace dropped a face.
     */
    private Polygon[] brushes;
    /**
     * LightObjects built by processEntity, in file order.
     */
    private Vector lights;
    /**
     * EntryInfo start positions built by processEntity, in file order.
     */
    private Vector startPositions;
    private SceneNode rootGroup;

    public MapLoader(String mapFile) {
        this.mapFile = new File(mapFile);

        // The group parser is handed this loader; brushBuilder.convertBrushes is run on each
        // parsed brush list before buildBrushes reads the planes' vertexCount and vertices.
        brushReader = new GroupParser(this);
        brushBuilder = new BrushVertexFinder();

        textureCache = new Hashtable();
        lights = new Vector(50);
        startPositions = new Vector(10);
    }

    /**
     * All entities are read and processed first, because scaling, rotation and triangulation act
     * on the combined brushes array only once every entity has contributed to it. Any exception is
     * logged and leaves rootGroup unset.
     */
    public void write() {
        if (!mapFile.exists()) {
            DebugLog.warn("No such file: " + mapFile);
            return;
        }

        TriGroup testGroup = new TriGroup();
        testGroup.setName("cell");

        int counter=0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(mapFile));
            MapData data = readEntity(reader);
            // readEntity returns null both at end of file and on a parse error, so an error stops
            // reading but keeps every entity processed before it.
            while (data != null) {
                processEntity(data);

                data = readEntity(reader);
            }

            initHeader(2);

            // Vertices are scaled by 3 before triangulate rotates them, the same scale-then-rotate
            // order processEntity uses for origins.
            scaleBrushes(brushes);
            Triangle[] tris = triangulate(brushes);
            for (int i = 0; i < tris.length; i++) {
                testGroup.triangles.add(tris[i]);
            }

            // The scene has a single ROOT node holding the one "cell" group with every triangle.
            rootGroup = new SceneNode("ROOT");
            rootGroup.groups = new TriGroup[1];
            rootGroup.groups[0] = testGroup;

            reader.close();
            
        } catch (Exception e) {
            DebugLog.warnWithException("Error opening file: ", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    DebugLog.warnWithException("Error closing file: ", e);
                }
            }
        }
    }

    public SceneNode getNode() {
        return rootGroup;
    }

    /**
     * Parses one entity: an opening "{", key/value lines, and then either the closing "}" or a
     * nested brush block. A nested "{" is only handled as brushes for worldspawn and func_group,
     * whose classname line must come before the brushes.
     */
    private MapData readEntity(BufferedReader reader) {
        MapData data = new MapData();
        try {
            String token = readToken(reader);
            if (token == null) {
                return null;
            }
            if (!token.equals("{")) {
                DebugLog.warn("Expecting a '{' for the first part of an object");
                return null;
            }

            token = readToken(reader);
            while (!token.equals("}")) {

                if (token.equals("{")) {
                    String className = (String) data.byName.get("classname");
                    if (className.equals("worldspawn")) { // worldspawn block
                        // Returns straight after the group parser, so this method reads nothing
                        // that follows the worldspawn brushes.
                        BrushList[] tmpBrushes = brushReader.parseGroups(reader, token);
                        brushBuilder.convertBrushes(tmpBrushes);
                        data.entities = buildBrushes(tmpBrushes);
                        return data;
                    } else if (className.equals("func_group")) {
                        Vector tmpBrush = new Vector(10);
                        // Each pass reads one brush up to its own "}"; the next line is then "{"
                        // for another brush or the entity's closing "}", which ends the loop and
                        // is consumed here.
                        while (!token.equals("}")) {
                            tmpBrush.addElement(readFaceGroup(reader));
                            token = readToken(reader);
                        }
                        BrushList tmpBrushes[] = new BrushList[tmpBrush.size()];
                        for (int i = 0; i < tmpBrushes.length; i++) {
                            tmpBrushes[i] = (BrushList) tmpBrush.elementAt(i);
                        }

                        brushBuilder.convertBrushes(tmpBrushes);
                        data.entities = buildBrushes(tmpBrushes);
                        return data;
                    }
                }

                // For the line "classname" "worldspawn" the name runs from after the first quote
                // to before the character preceding the first space (classname), and the value
                // from two past that space to before the last character (worldspawn).
                String name = token.substring(1, token.indexOf(' ') - 1);
                String value = token.substring(token.indexOf(' ') + 2, token.length() - 1);
                data.byName.put(name, value);
                System.out.println(name + " : " + value);
                token = readToken(reader);
            }

            return data;
        } catch (Exception e) {
            DebugLog.warnWithException("Error reading object: ", e);
        }
        return null;
    }

    /**
     * Routes an entity by classname: worldspawn brushes replace the polygon array, func_group
     * brushes are appended to it, player starts and lights become scene objects, and anything else
     * is only logged.
     */
    private void processEntity(MapData data) {
        String className = (String) data.byName.get("classname");

        if (className.equals("worldspawn")) { // worldspawn block
            System.out.println("Entity className: " + className);
            brushes = data.entities;
            return;
        } else if (className.equals("func_group")) {
            System.out.println("Entity: func_group");
            // Appending relies on a worldspawn entity earlier in the file having already set
            // brushes.
            Polygon[] tmp = new Polygon[brushes.length + data.entities.length];
            System.arraycopy(brushes, 0, tmp, 0, brushes.length);
            System.arraycopy(data.entities, 0, tmp, brushes.length,
                    data.entities.length);
            brushes = tmp;
            System.gc();
            return;
        } else if (className.equals("info_player_start")
                || className.equals("info_player_deathmatch")) {
            // converting start positions
            String tmpStr = (String) data.byName.get("origin");
            System.out.println("Entity className: " + className + "  origin: "
                    + tmpStr);
            // origin holds three space-separated integers; each is scaled by 3 and then rotated
            // with the same rotation applyTransform gives brush vertices, so start points match
            // the geometry.
            StringTokenizer tokenizer = new StringTokenizer(tmpStr);
            int x = Integer.parseInt(tokenizer.nextToken());
            int y = Integer.parseInt(tokenizer.nextToken());
            int z = Integer.parseInt(tokenizer.nextToken());

            int[] vec = new int[3];
            vec[0] = x * 3; // scale
            vec[1] = y * 3; // scale
            vec[2] = z * 3; // scale

            Matrix42 transform = new Matrix42();
            int[] result = new int[3];
            transform.setRotationXYZ(-1.5707963705062866f, 0.0f, 0.0f);
            transform.transformInts(vec, result);

            EntryInfo startPos = new EntryInfo("StartPosition");
            startPos.position[0] = result[0];
            startPos.position[1] = result[1];
            startPos.position[2] = result[2];

            tmpStr = (String) data.byName.get("angle");
            if (tmpStr != null) {
                // Yaw is offset by 90 degrees and any sum of 360 or more becomes 0: angle 90 gives
                // 180, angle 270 gives 0.
                startPos.rotation[1] = 90 + Integer.parseInt(tmpStr);
                if (startPos.rotation[1] >= 360) {
                    startPos.rotation[1] = 0;
                }
            }

            startPositions.add(startPos);

        } else if (className.equals("light")) {
            LightObject lo = new LightObject();
            String tmpStr = (String) data.byName.get("origin");
            StringTokenizer tokenizer = new StringTokenizer(tmpStr);
            int x = Integer.parseInt(tokenizer.nextToken());
            int y = Integer.parseInt(tokenizer.nextToken());
            int z = Integer.parseInt(tokenizer.nextToken());

            int[] vec = new int[3];
            vec[0] = x * 3; // scale
            vec[1] = y * 3; // scale
            vec[2] = z * 3; // scale

            Matrix42 transform = new Matrix42();
            int[] result = new int[3];
            transform.setRotationXYZ(-1.5707963705062866f, 0.0f, 0.0f);
            transform.transformInts(vec, result);

            lo.position[0] = result[0];
            lo.position[1] = result[1];
            lo.position[2] = result[2];

            lo.near = 0;
            lo.far *= 300 * 3;
            // The light key sets the far range, scaled by 3 like positions: light 300 gives far
            // 900.
            if ((tmpStr = (String) data.byName.get("light")) != null) {
                lo.far = Integer.parseInt(tmpStr);
                lo.far *= 3;
            }
            lo.name = "light";
            lo.type = 1;
            lo.intensity = 1.0f;

            // _color holds three space-separated floats; without it the light is white.
            tmpStr = (String) data.byName.get("_color");
            if (tmpStr != null) {
                StringTokenizer st = new StringTokenizer(tmpStr);
                lo.colour[0] = Float.parseFloat(st.nextToken());
                lo.colour[1] = Float.parseFloat(st.nextToken());
                lo.colour[2] = Float.parseFloat(st.nextToken());
            } else {
                lo.colour[0] = 1.0f;
                lo.colour[1] = 1.0f;
                lo.colour[2] = 1.0f;
            }


            lo.falloff = 1;
            // A spawnflags value of exactly 1 turns falloff off; any other value, or none, keeps
            // falloff at 1.
            tmpStr = (String) data.byName.get("spawnflags");
            if (tmpStr != null && Integer.parseInt(tmpStr) == 1) {
                lo.falloff = 0;
            }


            lights.addElement(lo);

        } else { // We are another object
            System.out.println("UNKNOWN BLOCK Block className: " + className);
        }
    }

    /**
     * Flattens every face of every brush into one array in brush-then-face order, sized by a first
     * counting pass. Faces that convertFace rejects remain as null slots, which scaleBrushes and
     * triangulate skip.
     */
    private Polygon[] buildBrushes(BrushList[] tmpBrushes) {
        int count = 0;
        for (int i = 0; i < tmpBrushes.length; i++) {
            count += tmpBrushes[i].brushes.size();
        }

        Polygon[] results = new Polygon[count];
        count = 0;
        for (int i = 0; i < tmpBrushes.length; i++) {
            for (int j = 0; j < tmpBrushes[i].brushes.size(); j++) {
                BrushPlane plane = (BrushPlane) tmpBrushes[i].brushes.elementAt(j);
                results[count++] = convertFace(plane);
            }
        }
        return results;
    }

    /**
     * Returns null for faces whose original texture name ends in delpoly or caulk, and for faces
     * with fewer than 3 vertices. Otherwise it copies the vertices and texture coordinates into a
     * Polygon named after the resolved texture file.
     */
    private Polygon convertFace(BrushPlane plane) {

        if (plane.texture.originalName.endsWith("delpoly")
                || plane.texture.originalName.endsWith("caulk")) {
            return null;
        }

        if (plane.vertexCount <= 4 && plane.vertexCount < 3) {
            return null;
        }

        Polygon polygon = new Polygon();
        polygon.setVertices(plane.vertexCount, plane.vertices);
        polygon.setTexCoords(plane.vertexCount, plane.uvPoints);
        polygon.name = plane.texture.getTextureName();
        return polygon;
    }

    private void initHeader(int localeId) {
        header.localeId = localeId;
        header.channelName = "test";
        header.banMask = "";
        header.channelTopic = "qradiant import";
        header.maxIrcUsers = 34;
        header.privateChannel = false;
        header.secretChannel = false;
        header.inviteOnlyChannel = false;
        header.quietChannel = false;
    }

    /**
     * Multiplies every vertex coordinate of each non-null polygon by 3, in place.
     */
    private void scaleBrushes(Polygon[] brushes) {
        for (int i = 0; i < brushes.length; i++) {
            Polygon b = brushes[i];
            if (b == null)
                continue;
            for (int j = 0; j < b.numVertices; j++) {
                b.vertices[j][0] *= 3;
                b.vertices[j][1] *= 3;
                b.vertices[j][2] *= 3;
            }
        }
    }

    /**
     * Rotates each non-null polygon through applyTransform and fan-triangulates it from its first
     * vertex, walking the array from the end. A polygon of n vertices yields n - 2 triangles: with
     * 5 vertices the fans are (0,1,2), (0,2,3) and (0,3,4). Polygons of 3 or fewer vertices become
     * one triangle as they are.
     */
    private Triangle[] triangulate(Polygon[] brushes) {
        Vector tris = new Vector(1000, 100);
        for (int i = brushes.length - 1; i >= 0; i--) {
            Polygon b = brushes[i];
            if (b == null)
                continue;

            applyTransform(b);

            if (b.numVertices > 3) {
                for (int j = 0; j < b.numVertices - 2; j++) {
                    Triangle t = new Triangle();
                    t.setVertexIndices(new int[][]{b.vertices[0],
                        b.vertices[j + 1], b.vertices[j + 2]});
                    t.setTexCoords(new float[][]{b.texCoords[0],
                        b.texCoords[j + 1], b.texCoords[j + 2]});
                    t.textureName = b.name;
                    tris.addElement(t);
                }
            } else {
                Triangle t = new Triangle();
                t.setVertexIndices(b.vertices);
                t.setTexCoords(b.texCoords);
                t.textureName = b.name;
                tris.addElement(t);
            }
        }
        Triangle[] results = new Triangle[tris.size()];
        for (int i = 0; i < results.length; i++) {
            results[i] = (Triangle) tris.elementAt(i);
        }
        return results;
    }

    /**
     * Reads the faces of one brush, one "(" line each, up to the brush's closing "}". Any other
     * line is reported to the caller as a parse error, and end of file makes charAt fail on null.
     */
    BrushList readFaceGroup(BufferedReader reader) throws IOException {
        BrushList group = new BrushList();
        String current = readToken(reader);
        while (true) {
            if (current.charAt(0) == '(') {
                BrushPlane plane = parseFace(current);
                group.addBrush(plane);
                current = readToken(reader);
            } else if (current.charAt(0) == '}') {
                return group;
            } else {
                DebugLog.warn("Expecting either '(' or '}'.  Got his instead: " + current);
                throw new IOException("Expecting either '(' or '}'.  Got this instead: " + current);
            }
        }
    }

    /**
     * Parses a face line such as ( 0 0 0 ) ( 64 0 0 ) ( 0 64 0 ) wall 0 0 0 1 1: three bracketed
     * points, then texture, shiftX, shiftY, rotation, scaleX and scaleY. The tokenizer splits only
     * on whitespace, so brackets must stand apart from the numbers, and the shifts must be
     * integers. A malformed number throws NumberFormatException, which readEntity catches.
     */
    private BrushPlane parseFace(String exp) {
        BrushPlane plane = new BrushPlane();
        StringTokenizer tokenizer = new StringTokenizer(exp);

        int[][] vertices = new int[3][3];

        for (int i = 0; i < 3; i++) {
            // remove the first "("
            tokenizer.nextToken();
            vertices[i][0] = Integer.parseInt(tokenizer.nextToken());
            vertices[i][1] = Integer.parseInt(tokenizer.nextToken());
            vertices[i][2] = Integer.parseInt(tokenizer.nextToken());
            tokenizer.nextToken();
        }
        // swap the second and third points
        int[] tmp = vertices[1];
        // This reverses the winding order of the three points as setPoints receives them.
        vertices[1] = vertices[2];
        vertices[2] = tmp;

        plane.setPoints(vertices);

        plane.texture = loadTexture(tokenizer.nextToken());
        plane.shiftX = Integer.parseInt(tokenizer.nextToken());
        plane.shiftY = Integer.parseInt(tokenizer.nextToken());
        plane.rotation = Float.parseFloat(tokenizer.nextToken());
        plane.setScaleX(Float.parseFloat(tokenizer.nextToken()));
        plane.setScaleY(Float.parseFloat(tokenizer.nextToken()));
        return plane;
    }

    /**
     * Caches by the raw name from the face line. An exception from the TextureInfo constructor
     * ends the whole process with status -10.
     */
    private TextureInfo loadTexture(String fileName) {
        TextureInfo texture = (TextureInfo) textureCache.get(fileName);
        if (texture != null) {
            return texture;
        }

        try {
            texture = new TextureInfo(fileName);
        } catch (Exception e) {
            System.out.println("There is no such texture called: " + fileName);
            System.exit(-10);
        }

        textureCache.put(fileName, texture);
        return texture;
    }

    /**
     * Returns the next line trimmed, or null at end of file. Each whole line is one token, which
     * readEntity, readFaceGroup and parseFace split further.
     */
    String readToken(BufferedReader reader) throws IOException {
        String token = reader.readLine();
        if (token == null) {
            // End of File
            return null;
        }
        token = token.trim();
        // blank lines and comment lines are skipped
        while ((token.length() == 0) || token.startsWith("//")) {
            token = reader.readLine();
            if (token == null) {
                return null;
            }
            token = token.trim();
        }
        return token;
    }

    public Vector getLights() {
        return new Vector();
    }

    public Vector getPolygons() {
        return new Vector();
    }

    /**
     * Applies the same fixed rotation used for start positions and lights to every vertex, writing
     * into a new array that is stored back through setVertices.
     */
    private void applyTransform(Polygon b) {
        int[][] points2D = new int[b.vertices.length][3];
        Matrix42 transform = new Matrix42();
        transform.setRotationXYZ(-1.5707963705062866f, 0.0f, 0.0f);
        transform.transformIntPointArrays(b.vertices, points2D);
        b.setVertices(b.numVertices, points2D);
    }

    public String getName() {
        return "Qeradiant:FIX-ME";
    }

    public Vector getTriGroups() {
        return lights;
    }

    public Vector getMaterials() {
        return startPositions;
    }

    public int getTypeCode() {
        return 0;
    }

    public LocaleInfo getBounds() {
        return header;
    }

    /**
     * Loads the given .map file, or test.map when no argument is given.
     */
    public static final void main(String[] args) {
        if (args.length == 0) {
            args = new String[1];
            args[0] = "test.map";
        }
        MapLoader ml = new MapLoader(args[0]);
        ml.write();
    }

    public void setMaterialIndex(int newIndex) {
    }
}

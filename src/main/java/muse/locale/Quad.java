/*
 * A node of a binary space partition over triangles: it splits space at an integer position along
 * one coordinate axis, keeps lists of faces on its front and back sides, and may hold one front
 * and one back child. insert classifies a triangle by its vertices, pushes it down to the child on
 * its side or appends it to this node's list, and clips triangles that cross the plane into pieces
 * stored through QBTree.addFace. Every node shares the vertex and triangle-data arrays handed down
 * by attach, both indexed by the same face index, and these must be set before insert or traverse.
 * traverse walks a ray segment near to far and keeps the closest hit in the RayQuery. writeTo and
 * readFrom store a whole subtree in pre-order.
 */
package muse.locale;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import muse.util.DebugLog;

/**
 * Node of a tree that splits space with axis-aligned planes and stores the
 * triangle faces lying in front of and behind its plane.
 */
public class Quad {

  /**
   * Scratch values for intersectFaces, overwritten for every face it tests; nothing in them
   * carries over between calls.
   */
  private float denom;
  private float hitDist;
  private float hitSide;
  private float hitDistSq;
  private float offX;
  private float offY;
  private float offZ;
  private int curIndex;
  private int axisU;
  private int axisV;
  private float edgeU0;
  private float edgeU1;
  private float edgeV0;
  private float edgeU2;
  private float edgeV1;
  private float edgeV2;
  private float baryV;
  private float baryU;

  /**
   * writeTo puts this first; readFrom rejects any stream whose first byte is below it.
   */
  private static final byte QUAD_VERSION = 2;

  public static final byte NODE_EMPTY = 0;
  public static final byte NODE_FRONT = 1;
  public static final byte NODE_BACK = 2;

  public static final int SIDE_FRONT = 0;
  public static final int SIDE_BACK = 1;

  private static final int AXIS_X = 0;
  private static final int AXIS_Y = 1;
  private static final int AXIS_Z = 2;

  private static final float MAX_TRI_AREA = 4.0f;

  /**
   * Indexed by the path value passed to addFrontFace and addBackFace, so that value must lie in
   * 0..7 when a face list is first created.
   */
  private static final byte[] CHILD_ORDER =
  {
    0, 4, 2, 6, 1, 5, 3, 7
  };

  /**
   * Coordinate index (0..2) that the plane is perpendicular to, used directly to index
   * three-element points.
   */
  private byte axis;
  /**
   * Negated plane position, so point[axis] + offset is zero on the plane, positive in front and
   * negative behind.
   */
  private int offset;

  private byte depth;
  private int faceId;
  private int tag;
  private int count;

  /**
   * Own copy of the three offsets given at construction; only the entry at axis places the plane.
   */
  private int[] offsets;

  private QBTree scene;
  private Quad frontChild;
  private Quad backChild;

  /**
   * Stays -1 until the back list is first created, then takes the CHILD_ORDER entry for the path
   * value of that first face; later adds leave it alone.
   */
  private byte backOrder = -1;
  /**
   * Parallel to backFaceFlags and backFaceIds: per face, the index into vertices and triangleData,
   * its flags and its face id.
   */
  private int[] backFaces;

  private short[] backFaceFlags;
  private int[] backFaceIds;
  private byte frontOrder = -1;
  private int[] frontFaces;
  private short[] frontFaceFlags;
  private int[] frontFaceIds;

  /**
   * Nine floats per face from its index: three vertices of x, y, z. triangleData at the same index
   * holds the plane coefficients in 0..3 and the two projection axes, stored as floats, in 4 and
   * 5.
   */
  private float[] vertices;
  private float[] triangleData;
  private float[] hitPoint = new float[3];

  public Quad() {
  }

  /**
   * Copies the plane, ids and offsets only; the copy has no faces, no children and no vertex
   * arrays until attach supplies them.
   */
  Quad(final Quad q)
  {
    this.axis = q.axis;
    this.offset = q.offset;
    this.faceId = q.faceId;
    this.tag = q.tag;
    this.count = q.count;
    this.depth = q.depth;

    offsets = new int[3];
    offsets[0] = q.offsets[0];
    offsets[1] = q.offsets[1];
    offsets[2] = q.offsets[2];
  }

  /**
   * The plane sits at offsets[dir] on axis dir: for dir 1 and offsets {0, 5, 0}, offset is -5, so
   * a point with y = 7 gives 2 and lies in front. The count argument goes into the depth byte,
   * quadCount into the count field.
   */
  public Quad(final int count, final byte dir, final int[] offsets,
    final int faceId, final int tag, final int quadCount) {
    axis = dir;
    offset = -offsets[dir];
    this.faceId = faceId;
    this.tag = tag;
    this.count = quadCount;
    depth = (byte) count;
    this.offsets = new int[3];
    this.offsets[0] = offsets[0];
    this.offsets[1] = offsets[1];
    this.offsets[2] = offsets[2];
  }

  final int getChildSlot() {
    return 0;
  }

  /**
   * -1 means the list was never created, which differs from the empty list readFrom leaves behind.
   */
  public final int faceCount(final int i) {
    if (i == SIDE_FRONT && frontFaces != null) {
      return frontFaces.length;
    }
    if (i == SIDE_BACK && backFaces != null) {
      return backFaces.length;
    }
    return -1;
  }

  /**
   * Pre-order search (this node, then the front subtree, then the back subtree) for the first node
   * whose depth byte is below parentCount and whose front or back list holds more than level
   * faces; null if none.
   */
  public final Quad findLeaf(final int parentCount, final int level) {
    if (frontFaces != null && parentCount > depth && frontFaces.length > level) {
      return this;
    }
    if (backFaces != null && backFaces.length > level && parentCount > depth) {
      return this;
    }
    if (frontChild != null) {
      final Quad q = frontChild.findLeaf(parentCount, level);
      if (q != null) {
        return q;
      }
    }
    if (backChild != null) {
      return backChild.findLeaf(parentCount, level);
    }
    return null;
  }

  /**
   * A point exactly on the plane counts as in front.
   */
  final boolean isInFront(final float[] point) {
    if (point[axis] + offset >= 0.0f) {
      return true;
    }
    return false;
  }

  // Follows the point down the tree and tells whether it ends in the given node
  final boolean leafContains(final float[] point, final Quad leaf) {
    if (point[axis] + offset >= 0.0f) {
      if (frontChild != null) {
        return frontChild.leafContains(point, leaf);
      }
      if (leaf == this) {
        return true;
      }
      return false;
    }
    // A point behind a node with no back child yields false even when leaf is this node; only the
    // front branch compares against leaf.
    if (backChild != null) {
      return backChild.leafContains(point, leaf);
    }
    return false;
  }

  /**
   * Needs origin, endpoint, direction and distance set in the query. Children and lists are
   * visited near to far along the segment, so once a close hit lowers distance, farther faces fail
   * the distance test in intersectFaces.
   */
  final void traverse(final QBTree.RayQuery rayQuery) {
    final float originAxisOffset = rayQuery.origin[axis] + offset;
    final float endpointAxisOffset = rayQuery.endpoint[axis] + offset;

    // Origin on or in front and end on or behind: the front side is nearer. When both values are 0
    // this branch runs.
    if (originAxisOffset >= 0 && endpointAxisOffset <= 0) {
      if (frontChild != null) {
        frontChild.traverse(rayQuery);
      }
      if (frontFaces != null) {
        intersectFaces(rayQuery, frontFaces, SIDE_FRONT);
      }
      if (backFaces != null) {
        intersectFaces(rayQuery, backFaces, SIDE_BACK);
      }
      if (backChild != null) {
        backChild.traverse(rayQuery);
      }
      return;
    } else if (originAxisOffset <= 0 && endpointAxisOffset >= 0) {
      if (backChild != null) {
        backChild.traverse(rayQuery);
      }
      if (backFaces != null) {
        intersectFaces(rayQuery, backFaces, SIDE_BACK);
      }
      if (frontFaces != null) {
        intersectFaces(rayQuery, frontFaces, SIDE_FRONT);
      }
      if (frontChild != null) {
        frontChild.traverse(rayQuery);
        return;
      }
    } else {
      // Both ends lie strictly on one side, so only that side's child and list can be crossed.
      if (originAxisOffset > 0) {
        if (frontChild != null) {
          frontChild.traverse(rayQuery);
        }
        if (frontFaces != null) {
          intersectFaces(rayQuery, frontFaces, SIDE_FRONT);
        }
      } else {
        if (backChild != null) {
          backChild.traverse(rayQuery);
        }
        if (backFaces != null) {
          intersectFaces(rayQuery, backFaces, SIDE_BACK);
        }
      }
    }
  }

  /**
   * Tests the list from last to first. Each face is stamped with the query's hits value, so a face
   * index reached through several nodes is tested once per query. On a hit closer than distance it
   * stores the squared distance, the hit point in normalA, the plane coefficients in normalB and
   * the face's flags in hitIndex.
   */
  private final void intersectFaces(final QBTree.RayQuery rayQuery, final int[] faces,
    final int type) {
    for (int i = faces.length - 1; i >= 0; i--) {
      curIndex = faces[i];
      if (rayQuery.flags[curIndex] == rayQuery.hits) {
        continue;
      }

      rayQuery.flags[curIndex] = rayQuery.hits;

      hitDist = rayQuery.origin[0] * triangleData[curIndex] + rayQuery.origin[1] *
        triangleData[curIndex + 1] + rayQuery.origin[2] * triangleData[curIndex + 2] +
        triangleData[curIndex + 3];
      // The origin must be on or in front of the triangle's plane; the negated form also rejects
      // NaN.
      if (!(hitDist >= 0)) {
        continue;
      }

      hitSide = rayQuery.endpoint[0] * triangleData[curIndex] + rayQuery.endpoint[1] *
        triangleData[curIndex + 1] + rayQuery.endpoint[2] * triangleData[curIndex + 2] +
        triangleData[curIndex + 3];
      // The endpoint must be on or behind the plane, or the segment never reaches it.
      if (!(hitSide <= 0)) {
        continue;
      }

      denom = rayQuery.direction[0] * triangleData[curIndex] + rayQuery.direction[1] *
        triangleData[curIndex + 1] + rayQuery.direction[2] * triangleData[curIndex + 2];
      // Direction must point against the plane's coefficient vector, which also keeps the division
      // below away from zero.
      if (!(denom < 0)) {
        continue;
      }

      // Turns plane distance into a multiple of direction: a value of 2 at the origin with denom
      // -4 puts the hit at origin + 0.5 * direction.
      hitDist /= -denom;

      offX = rayQuery.direction[0] * hitDist;
      offY = rayQuery.direction[1] * hitDist;
      offZ = rayQuery.direction[2] * hitDist;

      hitPoint[0] = rayQuery.origin[0] + offX;
      hitPoint[1] = rayQuery.origin[1] + offY;
      hitPoint[2] = rayQuery.origin[2] + offZ;

      hitDistSq = offX * offX + offY * offY + offZ * offZ;

      // distance holds the squared length to the nearest hit so far, so only closer hits go on.
      if (hitDistSq > rayQuery.distance) {
        continue;
      }

      // Projects onto the two stored axes and solves hitPoint - A = baryV * (B - A) + baryU * (C -
      // A) in that plane, where A, B and C are the face's three vertices.
      axisU = (int) triangleData[curIndex + 4];
      axisV = (int) triangleData[curIndex + 5];

      edgeU0 = hitPoint[axisU] - vertices[curIndex + axisU];
      edgeU2 = hitPoint[axisV] - vertices[curIndex + axisV];

      edgeU1 = vertices[curIndex + 3 + axisU] - vertices[curIndex + axisU];

      edgeV0 = vertices[curIndex + 6 + axisU] - vertices[curIndex + axisU];

      edgeV1 = vertices[curIndex + 3 + axisV] - vertices[curIndex + axisV];

      edgeV2 = vertices[curIndex + 6 + axisV] - vertices[curIndex + axisV];

      // When B - A has no component on axisU, the first equation gives baryU alone; otherwise
      // baryU comes from eliminating baryV between both equations.
      if (edgeU1 == 0.0f) {
        baryU = edgeU0 / edgeV0;
        if (baryU < 0.0f || baryU > 1.0f) {
          continue;
        }
        baryV = (edgeU2 - baryU * edgeV2) / edgeV1;
      } else {
        baryU = (edgeU2 * edgeU1 - edgeU0 * edgeV1) /
          (edgeV2 * edgeU1 - edgeV0 * edgeV1);
        if (baryU < 0.0f || baryU > 1.0f) {
          continue;
        }
        baryV = (edgeU0 - baryU * edgeV0) / edgeU1;
      }

      // Inside when both weights are non-negative and sum to at most 1, so edges and corners count
      // as hits.
      if (baryV < 0.0f || baryV + baryU > 1.0f) {
        continue;
      }

      rayQuery.distance = hitDistSq;
      rayQuery.normalA[0] = hitPoint[0];
      rayQuery.normalA[1] = hitPoint[1];
      rayQuery.normalA[2] = hitPoint[2];

      rayQuery.normalB[0] = triangleData[curIndex];
      rayQuery.normalB[1] = triangleData[curIndex + 1];
      rayQuery.normalB[2] = triangleData[curIndex + 2];

      // type 0 is SIDE_FRONT; i indexes the flag array of the same list.
      if (type == 0) {
        rayQuery.hitIndex = frontFaceFlags[i];
      } else {
        rayQuery.hitIndex = backFaceFlags[i];
      }
   }
  }

  private final int roundedAxisValue(final int[] ai) {
    return Math.round(ai[axis] + offset);
  }

  /**
   * Signed float distance along the axis from the plane.
   */
  private final float axisValue(final float[] af) {
    return af[axis] + offset;
  }

  public final int[] getOffsets()
  {
    return offsets;
  }

  public final int getFaceId()
  {
    return faceId;
  }

  public final int getTag()
  {
    return tag;
  }

  /**
   * Returns the count field, which holds the constructor's quadCount, not the depth byte.
   */
  public final int getDepth()
  {
    return count;
  }

  /**
   * Returns the depth byte, set from the constructor's count argument.
   */
  public final byte getFaceOrder()
  {
    return depth;
  }

  public final byte getFaceOrderAt(final int i)
  {
    // Any value other than SIDE_FRONT selects the back side, here and in the getters below.
    if (i == SIDE_FRONT) {
      return frontOrder;
    }

    return backOrder;
  }

  public final int[] getFaces(final int i)
  {
    if (i == SIDE_FRONT) {
      return frontFaces;
    }
    return backFaces;
  }

  public final int[] getFaceIds(final int i)
  {
    if (i == SIDE_FRONT) {
      return frontFaceIds;
    }
    return backFaceIds;
  }

  public final short[] getFaceFlags(final int i)
  {
    if (i == SIDE_FRONT) {
      return frontFaceFlags;
    }
    return backFaceFlags;
  }

  /**
   * The int cast applies before offset is added, so the coordinate truncates toward zero: 5.7 with
   * offset -5 gives 0, and 4.9 gives -1.
   */
  private final int vertexSide(final int i) {
    return (int) vertices[i + axis] + offset;
  }

  /**
   * Needs vertices set by attach. count is a path value: each front step shifts it left and adds
   * 1, each back step adds 0, so starting at 1 a front step gives 3 and a following back step
   * gives 6. A triangle not crossing the plane goes to the child on its side or, without one, to
   * this node's list.
   */
  public final void insert(final QBTree scene, final int index, final int flags,
    final int count, final int faceId)
  {
    this.scene = scene;

    switch (classifyTriangle(index)) {
      case 0:
        if (frontChild == null) {
          addFrontFace(index, flags, count << 1 | 1, faceId);
        } else {
          frontChild.insert(scene, index, flags, count << 1 | 1, faceId);
        }
        return;

      case 1:
        if (backChild == null) {
          addBackFace(index, flags, count << 1 | 0, faceId);
        } else {
          backChild.insert(scene, index, flags, count << 1 | 0, faceId);
        }
        return;

      case 2:

        // Split triangle
        final int[] cnt = new int[2];
        // Each side can get up to two triangles of nine floats, packed from index 0: f1 holds the
        // front pieces and f2 the back ones.
        final float[][] f1 = new float[2][15];
        final float[][] f2 = new float[2][15];
        final int d = splitTriangle(index, cnt, f1, f2);

        if (d == 0) {
          // No piece large enough to keep
          break;
        }
        if (d == 1) {
          // Only one piece kept: insert the original triangle on that side
          if (cnt[0] > 0) {
            insertInto(scene, index, flags, count, 0, faceId);
          } else {
            insertInto(scene, index, flags, count, 1, faceId);
          }
          break;
        }
        if (d == 1) {
          DebugLog.fatal("Quad: Invalid triangle");
        }

        final int facePtr = index;

        // Add front side triangles
        for (int j = 0; j < cnt[0]; ++j) {
          // Read before addFace, so newIndex is the scene's float count at the moment the piece is
          // added; the piece is then inserted on its side under that index.
          final int newIndex = scene.floatCount;
          scene.addFace(facePtr, f1[j]);
          insertInto(scene, newIndex, flags, count, 0, faceId);
        }

        // Add back side triangles
        for (int j = 0; j < cnt[1]; ++j) {
          final int newIndex = scene.floatCount;
          scene.addFace(facePtr, f2[j]);
          insertInto(scene, newIndex, flags, count, 1, faceId);
        }
        return;

      // classifyTriangle returns only 0, 1 or 2.
      default:
        break;
    }
  }

  /**
   * side 0 is front; the path value grows the same way as in insert.
   */
  private final void insertInto(QBTree scene, int index, int flags, int count, int side,
    int faceId) {
    if (side == 0) {
      if (frontChild == null) {
        addFrontFace(index, flags, count << 1 | 1, faceId);
      }
      else {
        frontChild.insert(scene, index, flags, count << 1 | 1, faceId);
      }
    } else if (backChild == null) {
      addBackFace(index, flags, count << 1 | 0, faceId);
    }
    else {
      backChild.insert(scene, index, flags, count << 1 | 0, faceId);
    }
  }

  // Returns 0 when the triangle lies in front of the plane, 1 when behind it,
  // 2 when it crosses the plane
  private final int classifyTriangle(final int i) {

    final int ao = vertexSide(i);
    final int bo = vertexSide(i + 3);
    final int co = vertexSide(i + 6);

    // All three truncated sides are 0: the triangle goes front when its first vertex lies on or in
    // front of the plane, else back.
    if (ao == 0 && bo == 0 && co == 0) {
      if (vertices[axis + i] + offset >= 0.0f) {
        return 0;
      }
      return 1;
    }
    // Any vertex at or behind together with any at or in front means crossing, so truncated sides
    // (0, 3, 4) count as crossing while (-1, -2, -3) go back.
    if (ao <= 0 || bo <= 0 || co <= 0) {
      if (ao >= 0 || bo >= 0 || co >= 0) {
        return 2;
      }
      return 1;
    }
    return 0;
  }

  /**
   * Each call copies the three arrays into ones a slot longer and writes the new face at the end,
   * keeping them the same length. CHILD_ORDER is read only on the first add: a path value of 3
   * gives frontOrder 6.
   */
  private final void addFrontFace(final int index, final int flags, final int count,
    final int faceId)
  {
    if (frontFaces == null) {
      frontOrder = CHILD_ORDER[count];
      frontFaces = new int[1];
      frontFaceFlags = new short[1];
      frontFaceIds = new int[1];
    }
    else {
      final int[] temp0 = new int[frontFaces.length + 1];
      final int[] temp1 = new int[frontFaces.length + 1];
      final short[] temp2 = new short[frontFaceFlags.length + 1];

      System.arraycopy(frontFaces, 0, temp0, 0, frontFaces.length);
      System.arraycopy(frontFaceIds, 0, temp1, 0, frontFaces.length);
      System.arraycopy(frontFaceFlags, 0, temp2, 0, frontFaceFlags.length);

      frontFaces = temp0;
      frontFaceIds = temp1;
      frontFaceFlags = temp2;
    }


    frontFaces[frontFaces.length - 1] = index;
    frontFaceIds[frontFaces.length - 1] = faceId;
    frontFaceFlags[frontFaceFlags.length - 1] = (short) flags;
  }

  private final void addBackFace(final int index, final int flags, final int count,
    final int faceId)
  {
    if (backFaces == null) {
      backOrder = CHILD_ORDER[count];
      backFaces = new int[1];
      backFaceIds = new int[1];
      backFaceFlags = new short[1];
    }
    else {
      final int[] temp0 = new int[backFaces.length + 1];
      final int[] temp1 = new int[backFaces.length + 1];
      final short[] temp2 = new short[backFaceFlags.length + 1];

      System.arraycopy(backFaces, 0, temp0, 0, backFaces.length);
      System.arraycopy(backFaceIds, 0, temp1, 0, backFaces.length);
      System.arraycopy(backFaceFlags, 0, temp2, 0, backFaceFlags.length);

      backFaces = temp0;
      backFaceIds = temp1;
      backFaceFlags = temp2;
    }

    backFaces[backFaces.length - 1] = index;
    backFaceIds[backFaceIds.length - 1] = faceId;
    backFaceFlags[backFaceFlags.length - 1] = (short) flags;
  }

  /**
   * Replaces each face list with its face id list, then removes every later repeat of an id
   * together with the flag at that position, keeping the first: ids {7, 3, 7, 7} become {7, 3}.
   * The scan index steps back so the element shifted into the freed slot is checked too.
   */
  final void removeDuplicateFaces()
  {
    if (backFaces != null) {
      backFaces = backFaceIds;

      for (int count = 0; count < backFaces.length; count++) {
        int face = backFaces[count];

        for (int scan = count + 1; scan < backFaces.length; scan++) {
          if (backFaces[scan] != face) {
            continue;
          }
          final int[] temp0 = new int[backFaces.length - 1];
          final short[] temp1 = new short[backFaces.length - 1];

          System.arraycopy(backFaces, 0, temp0, 0, scan);
          System.arraycopy(backFaceFlags, 0, temp1, 0, scan);
          System.arraycopy(backFaces, scan + 1, temp0, scan, temp0.length - scan);
          System.arraycopy(backFaceFlags, scan + 1, temp1, scan, temp0.length - scan);

          backFaces = temp0;
          backFaceFlags = temp1;
          --scan;
        }

      }

    }

    if (frontFaces != null) {
      frontFaces = frontFaceIds;

      for (int count = 0; count < frontFaces.length; count++) {
        int face = frontFaces[count];

        for (int scan = count + 1; scan < frontFaces.length; scan++) {
          if (frontFaces[scan] != face) {
            continue;
          }
          final int[] temp0 = new int[frontFaces.length - 1];
          final short[] temp1 = new short[frontFaces.length - 1];

          System.arraycopy(frontFaces, 0, temp0, 0, scan);
          System.arraycopy(frontFaceFlags, 0, temp1, 0, scan);
          System.arraycopy(frontFaces, scan + 1, temp0, scan, temp0.length - scan);
          System.arraycopy(frontFaceFlags, scan + 1, temp1, scan, temp0.length - scan);

          frontFaces = temp0;
          frontFaceFlags = temp1;
          --scan;
        }

      }

    }

    if (frontChild != null) {
      frontChild.removeDuplicateFaces();
    }

    if (backChild != null) {
      backChild.removeDuplicateFaces();
    }
  }

  /**
   * source must hold no faces. Follows all existing children and puts a copy of source into every
   * empty child slot of the subtree, so each former leaf gets two face-free children with source's
   * plane.
   */
  public final void copyFrom(final Quad source)
  {
    if (source.frontFaces != null || source.backFaces != null) {
      DebugLog.fatal("Quad must contain NO faces");
    }

    if (frontChild == null) {
      frontChild = new Quad(source);
    }
    else {
      frontChild.copyFrom(source);
    }

    if (backChild == null) {
      backChild = new Quad(source);
    }
    else {
      backChild.copyFrom(source);
    }
  }

  /**
   * Fills an empty slot only; an occupied slot or a type other than SIDE_FRONT or SIDE_BACK is
   * reported through DebugLog.fatal.
   */
  public final void setChild(final int type, final Quad quad) {
    if (type == SIDE_FRONT) {
      if (frontChild == null) {
        frontChild = quad;
        return;
      }
      
      DebugLog.fatal("Quad[setQuad]: front quad is NOT null!");
    }

    if (type == SIDE_BACK) {
      if (backChild == null) {
        backChild = quad;
        return;
      }

      DebugLog.fatal("Quad[setQuad]: back quad is NOT null!");
    }

    DebugLog.fatal("Quad[setQuad]: invalid quad type");
  }

  /**
   * Drops faces and flags but leaves the ids and order byte; faceCount then returns -1. Any type
   * other than SIDE_FRONT clears the back side.
   */
  public final void clearFaces(final int type) {
    if (type == SIDE_FRONT) {
      frontFaces = null;
      frontFaceFlags = null;
    }
    else {
      backFaces = null;
      backFaceFlags = null;
    }
  }

  /**
   * Hands the same arrays to every node of the subtree. insert, splitting and traverse read them,
   * so this runs first and again after readFrom, copyFrom or setChild add nodes.
   */
  final void attach(final QBTree tree, final float[] verts, final float[] tris) {
    this.scene = tree;
    this.vertices = verts;
    this.triangleData = tris;

    if (frontChild != null) {
      frontChild.attach(tree, verts, tris);
    }

    if (backChild != null) {
      backChild.attach(tree, verts, tris);
    }
  }

  /**
   * Pre-order layout: version, axis, offset, the three offsets, faceId, tag and count; then per
   * side a 16-bit length and, last face first, an int index and short flags per face; then a
   * presence boolean and subtree for front, then back. Face ids, order bytes and the depth byte
   * are not written.
   */
  public final void writeTo(final DataOutputStream byteStream) throws IOException {
    byteStream.write(QUAD_VERSION);
    byteStream.write(axis);
    byteStream.writeInt(offset);
    byteStream.writeInt(offsets[0]);
    byteStream.writeInt(offsets[1]);
    byteStream.writeInt(offsets[2]);
    byteStream.writeInt(faceId);
    byteStream.writeInt(tag);
    byteStream.writeInt(count);

    if (frontFaces == null) {
      byteStream.writeShort(0);
    }
    else {
      byteStream.writeShort(frontFaces.length);
      for (int i = frontFaces.length - 1; i >= 0; i--) {
        byteStream.writeInt(frontFaces[i]);
        byteStream.writeShort(frontFaceFlags[i]);
      }
      
    }

    if (backFaces == null) {
      byteStream.writeShort(0);
    }
    else {
      byteStream.writeShort(backFaces.length);
      for (int i = backFaces.length - 1; i >= 0; i--) {
        byteStream.writeInt(backFaces[i]);
        byteStream.writeShort(backFaceFlags[i]);
      }
      
    }

    if (frontChild != null) {
      byteStream.writeBoolean(true);
      frontChild.writeTo(byteStream);
    } else {
      byteStream.writeBoolean(false);
    }

    if (backChild != null) {
      byteStream.writeBoolean(true);
      backChild.writeTo(byteStream);
    } else {
      byteStream.writeBoolean(false);
    }
  }

  /**
   * Mirrors writeTo and fills from the last slot down, so list order survives a round trip. Face
   * lists always come back as arrays, empty for length 0, so faceCount returns 0 instead of -1.
   */
  public final void readFrom(final DataInputStream byteStream) throws IOException {
    if ((byte) byteStream.read() < QUAD_VERSION) {
      DebugLog.fatal("Quad: Invalid Quad version!  Aborting...");
    }

    axis = (byte) byteStream.read();
    offset = byteStream.readInt();
    offsets = new int[3];
    offsets[0] = byteStream.readInt();
    offsets[1] = byteStream.readInt();
    offsets[2] = byteStream.readInt();
    faceId = byteStream.readInt();
    tag = byteStream.readInt();
    count = byteStream.readInt();

    frontFaces = new int[byteStream.readShort()];
    frontFaceFlags = new short[frontFaces.length];
    for (int i = frontFaces.length - 1; i >= 0; i--) {
      frontFaces[i] = byteStream.readInt();
      frontFaceFlags[i] = byteStream.readShort();
    }

    backFaces = new int[byteStream.readShort()];
    backFaceFlags = new short[backFaces.length];
    for (int i = backFaces.length - 1; i >= 0; i--) {
      backFaces[i] = byteStream.readInt();
      backFaceFlags[i] = byteStream.readShort();
    }
    
    if (byteStream.readBoolean()) {
      frontChild = new Quad();
      frontChild.readFrom(byteStream);
    }

    if (byteStream.readBoolean()) {
      backChild = new Quad();
      backChild.readFrom(byteStream);
    }
  }

  final int countNodes() {
    int n = 1;
    if (frontChild != null) {
      n += frontChild.countNodes();
    }
    if (backChild != null) {
      n += backChild.countNodes();
    }
    return n;
  }

  /**
   * Sums list lengths over the subtree; an index listed in several nodes counts once per listing.
   */
  final int countFaces() {
    int n = 0;
    if (frontFaces != null) {
      n = frontFaces.length;
    }
    if (backFaces != null) {
      n += backFaces.length;
    }
    if (frontChild != null) {
      n += frontChild.countFaces();
    }
    if (backChild != null) {
      n += backChild.countFaces();
    }
    return n;
  }

  /**
   * Clips the face at index i into a front polygon and a back polygon and triangulates both; count
   * gets the kept pieces per side and the sum is returned. With A in front and B, C behind, the
   * front polygon is A, P1, P2 and the back one P1, B, C, P2, split into P1, B, C and P1, C, P2,
   * where P1 and P2 are the plane crossings on AB and CA.
   */
  private int splitTriangle(final int i, final int[] count, final float[][] a,
    final float[][] b) {
    final float[][] f = new float[3][3];
    for (int j = 0; j < 3; ++j) {
      f[j][0] = vertices[i + j * 3];
      f[j][1] = vertices[i + j * 3 + 1];
      f[j][2] = vertices[i + j * 3 + 2];
    }

    // Six slots per side; Float.MAX_VALUE in x marks a free slot and ends the vertex list.
    final float[][] apoly = new float[6][3];
    final float[][] bpoly = new float[6][3];
    for (int j = 0; j < 6; ++j) {
      apoly[j][0] = Float.MAX_VALUE;
      bpoly[j][0] = Float.MAX_VALUE;
    }

    splitEdge(f[0], f[1], apoly, bpoly);
    splitEdge(f[1], f[2], apoly, bpoly);
    splitEdge(f[2], f[0], apoly, bpoly);

    count[0] = triangulateQuad(apoly, a);
    count[1] = triangulateQuad(bpoly, b);

    return count[0] + count[1];
  }

  private void splitEdge(final float[] f1, final float[] f2, final float[][] apoly,
    final float[][] bpoly) {
    final float t1 = axisValue(f1);
    final float t2 = axisValue(f2);

    // Within 0.2 of the plane an endpoint counts as on either side, so an edge inside that band
    // goes wholly to the front polygon.
    if (t1 >= -0.2 && t2 > -0.2) {
      addClipVertex(f1, f2, apoly);
    } else if (t1 < 0.2 && t2 <= 0.2) {
      addClipVertex(f1, f2, bpoly);
    } else {
      // Reached only when one end is at least 0.2 in front and the other at least 0.2 behind, so d
      // is never zero. For axis values 3 and -1, d is -4 and d2 is 0.75, giving a point whose axis
      // value is 3 + 0.75 * -4 = 0.
      final float[] deltas = new float[5];
      deltas[0] = f2[0] - f1[0];
      deltas[1] = f2[1] - f1[1];
      deltas[2] = f2[2] - f1[2];

      final float d = deltas[axis];

      final float d2 = -((f1[axis] + offset) / d);

      final float[] f0 = new float[3];
      f0[0] = f1[0] + deltas[0] * d2;
      f0[1] = f1[1] + deltas[1] * d2;
      f0[2] = f1[2] + deltas[2] * d2;

      if (t1 > 0.0f) {
        addClipVertex(f1, f0, apoly);
        addClipVertex(f0, f2, bpoly);
      } else {
        addClipVertex(f1, f0, bpoly);
        addClipVertex(f0, f2, apoly);
      }
    }
  }

  /**
   * The first call on an empty polygon stores both ends. Later calls append one vertex: f2 when
   * the last stored vertex equals f1, since the edge continues from it, otherwise f1. When all six
   * slots are used nothing is added.
   */
  private void addClipVertex(final float[] f1, final float[] f2, final float[][] poly) {
    if (poly[0][0] == Float.MAX_VALUE) {
      poly[0][0] = f1[0];
      poly[0][1] = f1[1];
      poly[0][2] = f1[2];
      poly[1][0] = f2[0];
      poly[1][1] = f2[1];
      poly[1][2] = f2[2];
      return;
    }

    for (int i = 0; i < 6; ++i) {
      if (poly[i][0] == Float.MAX_VALUE) {
        if (poly[i - 1][0] == f1[0] && poly[i - 1][1] == f1[1] &&
          poly[i - 1][2] == f1[2]) {
          poly[i][0] = f2[0];
          poly[i][1] = f2[1];
          poly[i][2] = f2[2];
        } else {
          poly[i][0] = f1[0];
          poly[i][1] = f1[1];
          poly[i][2] = f1[2];
        }
        return;
      }
    }
  }

  /**
   * Returns how many triangles exceed MAX_TRI_AREA and keeps them packed from f[0]. Three vertices
   * make one triangle; four are fanned into (0, 1, 2) and (0, 2, 3). Any other count gives 0.
   */
  private int triangulateQuad(final float[][] poly, final float[][] f) {
    int numVerts;
    for (numVerts = 0; poly[numVerts][0] != Float.MAX_VALUE; ++numVerts) {
    }

    if (numVerts == 3) {
      for (int i = 0; i < 3; ++i) {
        f[0][i * 3] = poly[i][0];
        f[0][i * 3 + 1] = poly[i][1];
        f[0][i * 3 + 2] = poly[i][2];
      }

      // Marks the second output triangle as unused.
      f[1][0] = Float.MAX_VALUE;
      if (triangleArea(f[0]) <= MAX_TRI_AREA) {
        return 0;
      } else {
        return 1;
      }
    }
    else if (numVerts == 4) {
      for (int i = 0; i < 3; ++i) {
        f[0][i * 3] = poly[i][0];
        f[0][i * 3 + 1] = poly[i][1];
        f[0][i * 3 + 2] = poly[i][2];
      }

      f[1][0] = poly[0][0];
      f[1][1] = poly[0][1];
      f[1][2] = poly[0][2];

      f[1][3] = poly[2][0];
      f[1][4] = poly[2][1];
      f[1][5] = poly[2][2];

      f[1][6] = poly[3][0];
      f[1][7] = poly[3][1];
      f[1][8] = poly[3][2];

      final float ta = triangleArea(f[0]);
      final float tb = triangleArea(f[1]);

      if (ta <= MAX_TRI_AREA) {
        if (tb <= MAX_TRI_AREA) {
          return 0;
        }

        // Only the second triangle is kept, so it moves into f[0], where insert starts reading.
        for (int i = 0; i < 9; ++i) {
          f[0][i] = f[1][i];
        }

        return 1;
      }

      if (tb <= MAX_TRI_AREA) {
        return 1;
      }

      return 2;
    }

    return 0;
  }

  /**
   * Half the product of the lengths of the two edges leaving the first vertex: edges of length 3
   * and 4 give 6. This equals the area when those edges are perpendicular and exceeds it
   * otherwise.
   */
  private final float triangleArea(final float[] f) {
    final float dx1 = f[3] - f[0];
    final float dy1 = f[4] - f[1];
    final float dz1 = f[5] - f[2];
    final float dx2 = f[6] - f[0];
    final float dy2 = f[7] - f[1];
    final float dz2 = f[8] - f[2];

    return (float) Math.sqrt(dx1 * dx1 + dy1 * dy1 + dz1 * dz1) *
      (float) Math.sqrt(dx2 * dx2 + dy2 * dy2 + dz2 * dz2) / 2.0f;
  }
}

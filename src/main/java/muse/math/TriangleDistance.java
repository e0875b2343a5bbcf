/*
 * Computes the distance from a point to a 3D triangle by minimizing a quadratic over the
 * triangle's (s, t) parameters. setTriangle must be called first: it stores one vertex and two
 * edge vectors, which squaredDistance reads on every query. distance takes the square root of that
 * result, and isWithinRadius compares it with the squared radius. The difference vector and the
 * integer-point buffer are reused by every call, so one instance serves one caller at a time.
 */
package muse.math;

public class TriangleDistance {
    private Vector3 origin = new Vector3();
    private Vector3 edge0 = new Vector3();
    private Vector3 edge1 = new Vector3();
    private Vector3 difference = new Vector3();
    /**
     * Holds an integer query point converted to floats, so the float overload can be reused
     * without allocating.
     */
    private float[] scratchPoint = new float[3];
    
    /**
     * The first vertex becomes the corner where s = t = 0; edge0 pairs with s and edge1 with t in
     * squaredDistance.
     */
    public void setTriangle(final float[] origin, final float[] point1, final float[] point2) {
        this.origin.set(origin);
        this.edge0.setBetween(origin, point1);
        this.edge1.setBetween(origin, point2);
    }
    
    public void setTriangle(final int[] origin, final int[] point1, final int[] point2) {
        this.origin.set(origin);
        this.edge0.setBetween(origin, point1);
        this.edge1.setBetween(origin, point2);
    }
    
    public boolean isWithinRadius(final float[] point, final float radius) {
        final float squareDistance = this.squaredDistance(point);
        // Squaring the radius avoids a square root; a negative radius squares to the same value,
        // so -r behaves as r. Example: radius 7 tests squared distance ≤ 49.
        final float squareRadius = radius * radius;
        if (squareDistance <= squareRadius) {
            return true;
        }
        return false;
    }
    
    public boolean isWithinRadius(final int[] point, final float radius) {
        // Each int widens to float, so coordinates beyond 2^24 in magnitude lose precision.
        this.scratchPoint[0] = point[0];
        this.scratchPoint[1] = point[1];
        this.scratchPoint[2] = point[2];
        return this.isWithinRadius(this.scratchPoint, radius);
    }
    
    public float distance(final float[] point) {
        final float squareDistance = this.squaredDistance(point);
        return (float)Math.sqrt(squareDistance);
    }
    
    // Squared distance from the point to the triangle, chosen by the region of the (s, t) parameter plane.
    public float squaredDistance(final float[] point) {
        // The products of difference with the edges and with itself give the coefficients of Q(s,
        // t) = a00·s² + 2·a01·s·t + a11·t² + 2·b0·s + 2·b1·t + c, the quadratic every branch below
        // evaluates or minimizes.
        this.difference.copyTo(this.origin);
        this.difference.subtract(point);
        final float a00 = this.edge0.lengthSquared();
        final float a01 = this.edge0.dot(this.edge1);
        final float a11 = this.edge1.lengthSquared();
        final float b0 = this.difference.dot(this.edge0);
        final float b1 = this.difference.dot(this.edge1);
        final float c = this.difference.lengthSquared();
        // s and t are the unconstrained minimizer of Q scaled by det, which keeps the region tests
        // free of division; in these units the triangle is s ≥ 0, t ≥ 0, s + t ≤ det.
        float s = a01 * b1 - a11 * b0;
        float t = a01 * b0 - a00 * b1;
        // det equals |edge0 × edge1|², four times the squared area; collinear vertices make it 0,
        // and then the interior branch divides by zero and yields infinity or NaN.
        final float det = Math.abs(a00 * a11 - a01 * a01);
        float squaredDistance;
        if (s + t <= det) {
            if (s < 0.0f) {
                // Both parameters negative: the nearest point is on the t = 0 edge when b0 < 0,
                // otherwise on the s = 0 edge or at the shared corner.
                if (t < 0.0f) {
                    float tMin = 0.0f;
                    float sMin = 0.0f;
                    if (b0 < 0.0f) {
                        sMin = 0.0f;
                        // When -b0 ≥ a00 the minimum along t = 0 lies past s = 1, so it clamps to
                        // the far end of edge0, where Q = a00 + 2·b0 + c.
                        if (-b0 >= a00) {
                            tMin = 1.0f;
                            squaredDistance = a00 + 2.0f * b0 + c;
                        }
                        else {
                            // Along t = 0 the minimum is at s = -b0/a00, giving c − b0²/a00.
                            // Example: a00 = 4, b0 = -2 and c = 5 give s = 0.5 and 4.
                            squaredDistance = b0 * (-b0 / a00) + c;
                        }
                    }
                    else {
                        sMin = 0.0f;
                        if (b1 >= 0.0f) {
                            tMin = 0.0f;
                            squaredDistance = c;
                        }
                        else if (-b1 > a11) {
                            tMin = 1.0f;
                            squaredDistance = a11 + 2.0f * b1 + c;
                        }
                        else {
                            squaredDistance = b1 * (-b1 / a11) + c;
                        }
                    }
                }
                else {
                    // Only s is negative: the nearest point is on the s = 0 edge, with t clamped
                    // to [0, 1].
                    float sMin = 0.0f;
                    float tMin = 0.0f;
                    if (b1 >= 0.0f) {
                        tMin = 0.0f;
                        squaredDistance = c;
                    }
                    else if (-b1 >= a11) {
                        tMin = 1.0f;
                        squaredDistance = a11 + 2.0f * b1 + c;
                    }
                    else {
                        squaredDistance = b1 * (-b1 / a11) + c;
                    }
                }
            }
            else if (t < 0.0f) {
                // Only t is negative: the same clamp on the t = 0 edge, with s in [0, 1].
                float tMin = 0.0f;
                float sMin = 0.0f;
                if (b0 >= 0.0f) {
                    sMin = 0.0f;
                    squaredDistance = c;
                }
                else if (-b0 >= a00) {
                    sMin = 1.0f;
                    squaredDistance = a00 + 2.0f * b0 + c;
                }
                else {
                    squaredDistance = b0 * (-b0 / a00) + c;
                }
            }
            else {
                // Inside the triangle the scaled values are divided back by det, and Q is
                // evaluated at the interior minimizer.
                final float invDet = 1.0f / det;
                s *= invDet;
                t *= invDet;
                squaredDistance = s * (a00 * s + a01 * t + 2.0f * b0) + t * (a01 * s + a11 * t + 2.0f * b1) + c;
            }
        }
        else if (s < 0.0f) {
            float tMin = 0.0f;
            float sMin = 0.0f;
            // Beyond the s + t = 1 edge with s negative: tmp1 > tmp0 means Q still falls when
            // moving from the corner t = 1 along that edge, so the minimum is on it; otherwise it
            // is on the s = 0 edge.
            final float tmp0 = a01 + b0;
            final float tmp1 = a11 + b1;
            if (tmp1 > tmp0) {
                final float numer = tmp1 - tmp0;
                // denom is |edge0 − edge1|², the squared length of the third edge, and numer/denom
                // is the minimizing s along it; numer ≥ denom clamps to s = 1.
                final float denom = a00 - 2.0f * a01 + a11;
                if (numer >= denom) {
                    sMin = 1.0f;
                    squaredDistance = a00 + 2.0f * b0 + c;
                }
                else {
                    sMin = numer / denom;
                    tMin = 1.0f - sMin;
                    squaredDistance = sMin * (a00 * sMin + a01 * tMin + 2.0f * b0) + tMin * (a01 * sMin + a11 * tMin + 2.0f * b1) + c;
                }
            }
            else {
                sMin = 0.0f;
                // On the s = 0 edge: tmp1 < 0 clamps to t = 1, b1 > 0 clamps to t = 0, and
                // otherwise t = -b1/a11.
                if (tmp1 < 0.0f) {
                    tMin = 1.0f;
                    squaredDistance = a11 + 2.0f * b1 + c;
                }
                else if (b1 > 0.0f) {
                    tMin = 0.0f;
                    squaredDistance = c;
                }
                else {
                    squaredDistance = b1 * (-b1 / a11) + c;
                }
            }
        }
        else if (t < 0.0f) {
            float sMin = 0.0f;
            float tMin = 0.0f;
            // Mirror of the previous case with the roles of s and t swapped.
            final float tmp0 = a01 + b1;
            final float tmp1 = a00 + b0;
            if (tmp1 > tmp0) {
                final float numer = tmp1 - tmp0;
                final float denom = a00 - 2.0f * a01 + a11;
                if (numer >= denom) {
                    tMin = 1.0f;
                    squaredDistance = a11 + 2.0f * b1 + c;
                }
                else {
                    tMin = numer / denom;
                    sMin = 1.0f - tMin;
                    squaredDistance = sMin * (a00 * sMin + a01 * tMin + 2.0f * b0) + tMin * (a01 * sMin + a11 * tMin + 2.0f * b1) + c;
                }
            }
            else {
                tMin = 0.0f;
                if (tmp1 < 0.0f) {
                    sMin = 1.0f;
                    squaredDistance = a00 + 2.0f * b0 + c;
                }
                else if (b0 > 0.0f) {
                    sMin = 0.0f;
                    squaredDistance = c;
                }
                else {
                    squaredDistance = b0 * (-b0 / a00) + c;
                }
            }
        }
        else {
            // Beyond the s + t = 1 edge with both parameters non-negative: substituting t = 1 − s,
            // Q is minimized at s = (a11 + b1 − a01 − b0)/(a00 − 2·a01 + a11), clamped to [0, 1].
            final float numer = a11 + b1 - a01 - b0;
            if (numer < 0.0f) {
                float sMin = 0.0f;
                final float tMin = 1.0f;
                squaredDistance = a11 + 2.0f * b1 + c;
            }
            else {
                final float denom = a00 - 2.0f * a01 + a11;
                if (numer >= denom) {
                    final float sMin = 1.0f;
                    final float tMin = 0.0f;
                    squaredDistance = a00 + 2.0f * b0 + c;
                }
                else {
                    s = numer / denom;
                    final float sMin = s;
                    t = 1.0f - s;
                    final float tMin = t;
                    squaredDistance = s * (a00 * s + a01 * t + 2.0f * b0) + t * (a01 * s + a11 * t + 2.0f * b1) + c;
                }
            }
        }
        // Rounding can leave the sum slightly below zero; abs keeps the square root in distance
        // from returning NaN.
        return Math.abs(squaredDistance);
    }
    
    /**
     * The triangle lies in the y = 0 plane, so the points fall in different regions around it;
     * point7 sits 12 above an interior point and point8 10 below one.
     */
    private static void runDemo() {
        final float[] vertex0 = { 1.0f, 0.0f, 6.0f };
        final float[] vertex1 = { 11.0f, 0.0f, -4.0f };
        final float[] vertex2 = { -5.0f, 0.0f, -4.0f };
        final float[] point1 = { 1.0f, 0.0f, 14.0f };
        final float[] point2 = { 10.0f, 0.0f, 6.0f };
        final float[] point3 = { 16.0f, 0.0f, -5.0f };
        final float[] point4 = { 6.0f, 0.0f, -8.0f };
        final float[] point5 = { -8.0f, 0.0f, -6.0f };
        final float[] point6 = { -8.0f, 0.0f, 4.0f };
        final float[] point7 = { 1.0f, 12.0f, 2.0f };
        final float[] point8 = { 4.0f, -10.0f, -2.0f };
        final float[] point9 = { 7.0f, 0.0f, 16.0f };
        final TriangleDistance tri = new TriangleDistance();
        tri.setTriangle(vertex0, vertex1, vertex2);
        // d2's nearest point is on the edge from vertex0 to vertex1, which lies on x + z = 7 in
        // that plane, so d2 = (10 + 6 − 7)/√2 ≈ 6.36.
        System.out.println(new StringBuffer().append("d1 = ").append(tri.distance(point1)).toString());
        System.out.println(new StringBuffer().append("d2 = ").append(tri.distance(point2)).toString());
        System.out.println(new StringBuffer().append("d3 = ").append(tri.distance(point3)).toString());
        System.out.println(new StringBuffer().append("d4 = ").append(tri.distance(point4)).toString());
        System.out.println(new StringBuffer().append("d5 = ").append(tri.distance(point5)).toString());
        System.out.println(new StringBuffer().append("d6 = ").append(tri.distance(point6)).toString());
        System.out.println(new StringBuffer().append("d7 = ").append(tri.distance(point7)).toString());
        System.out.println(new StringBuffer().append("d8 = ").append(tri.distance(point8)).toString());
        System.out.println(new StringBuffer().append("d9 = ").append(tri.distance(point9)).toString());
        final Matrix42 m = new Matrix42();
        m.setRotationXYZ(30.0f, 47.0f, -33.0f);
        // Every vertex and point goes through the rotation built from 30, 47 and -33; then the
        // triangle is set again and the nine queries are repeated.
        m.transformPoints(vertex0);
        m.transformPoints(vertex1);
        m.transformPoints(vertex2);
        m.transformPoints(point1);
        m.transformPoints(point2);
        m.transformPoints(point3);
        m.transformPoints(point4);
        m.transformPoints(point5);
        m.transformPoints(point6);
        m.transformPoints(point7);
        m.transformPoints(point8);
        m.transformPoints(point9);
        tri.setTriangle(vertex0, vertex1, vertex2);
        System.out.println(new StringBuffer().append("d1 = ").append(tri.distance(point1)).toString());
        System.out.println(new StringBuffer().append("d2 = ").append(tri.distance(point2)).toString());
        System.out.println(new StringBuffer().append("d3 = ").append(tri.distance(point3)).toString());
        System.out.println(new StringBuffer().append("d4 = ").append(tri.distance(point4)).toString());
        System.out.println(new StringBuffer().append("d5 = ").append(tri.distance(point5)).toString());
        System.out.println(new StringBuffer().append("d6 = ").append(tri.distance(point6)).toString());
        System.out.println(new StringBuffer().append("d7 = ").append(tri.distance(point7)).toString());
        System.out.println(new StringBuffer().append("d8 = ").append(tri.distance(point8)).toString());
        System.out.println(new StringBuffer().append("d9 = ").append(tri.distance(point9)).toString());
        // The radii 7, 8.1 and 7.98 bracket 8, point1's distance before the transform from
        // vertex0, its nearest triangle point.
        System.out.println(new StringBuffer().append("sphere1 = ").append(tri.isWithinRadius(point1, 7.0f)).toString());
        System.out.println(new StringBuffer().append("sphere2 = ").append(tri.isWithinRadius(point1, 8.1f)).toString());
        System.out.println(new StringBuffer().append("sphere3 = ").append(tri.isWithinRadius(point1, 7.98f)).toString());
    }
    
    public static void demo(final String[] args) {
        // args is ignored.
        runDemo();
    }
}

/*
 * Holds a bind number starting at -2 and a two-element picture size starting at zero.
 */
package muse.entity;

public class Picture {

    int bindNumber;
    int[] pictureSize;

    public Picture() {
        bindNumber = -2;
        pictureSize = new int[]{0, 0};
    }

}

/*
 * Single-method callback that receives one string value.
 */
package muse.util;

public interface StringCallback {
    public void accept(String sval);
}

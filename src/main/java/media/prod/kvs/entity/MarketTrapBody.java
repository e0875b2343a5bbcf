/*
 * Adds nothing to ObjectBody; all body behavior is inherited.
 */
package media.prod.kvs.entity;

public class MarketTrapBody extends muse.entity.ObjectBody {
}

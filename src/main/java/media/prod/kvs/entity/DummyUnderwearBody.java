/*
 * Animated body that adds nothing to AnimatedBody.
 */
package media.prod.kvs.entity;

import muse.entity.AnimatedBody;

public class DummyUnderwearBody extends AnimatedBody {

}

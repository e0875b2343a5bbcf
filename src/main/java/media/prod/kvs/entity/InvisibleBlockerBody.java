/*
 * Volume detector body with no behaviour beyond its superclass.
 */
package media.prod.kvs.entity;

import muse.entity.VolumeDetectorBody;

public class InvisibleBlockerBody extends VolumeDetectorBody {
	
}

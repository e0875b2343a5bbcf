/*
 * Empty subclass of TeleporterObjectBody that adds no fields or behaviour.
 */
package media.prod.kvs.entity;

import muse.entity.TeleporterObjectBody;

public class TeleporterBody extends TeleporterObjectBody 
{

}

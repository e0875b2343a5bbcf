/*
 * Adds nothing to the pressure sensor body; the puddle behaviour is in ChemicalPuddleMind.
 */
package media.prod.kvs.entity;

import muse.entity.PressureSensorBody;

public class ChemicalPuddleBody extends PressureSensorBody {

} // class

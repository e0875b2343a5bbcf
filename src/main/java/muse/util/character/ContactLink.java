/*
 * Pairs the entities and names found at both ends of a contact.
 */
package muse.util.character;

import muse.entity.Entity;

public class ContactLink {
  Entity startEntity;

  String startName;

  Entity endEntity;

  String endName;
}

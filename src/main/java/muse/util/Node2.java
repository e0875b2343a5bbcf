/*
 * A singly linked node that carries an int index and an Entity.
 */
package muse.util;

import muse.entity.Entity;

class Node2
{
  Node2 next;
  int index;
  Entity entity;
}

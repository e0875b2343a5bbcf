package muse.editor.assembler.model;

/** ModelChangeListener: Interface for classes who need to be notified when
 *  the underlying model data has changed.
 */
//----- START ------------------------------------------------------------------
public interface ModelChangeListener {

   // | INSTANCE
   // +-------------------------------------------------------------------+

   void onModelChanged(ModelChangeEvent evt);

} // end of ModelChangeListener interface
//----- END --------------------------------------------------------------------

package muse.editor.assembler;

import muse.editor.assembler.gui.Assembler;

/**
 *  Main: Assembler main entry point
 */
//----- START ------------------------------------------------------------------
public class Main {

   // | STATIC
   // +-----------------------------------------------------------------------

   /** WorldAssembler Main() method
    */
   public static void main(String[] argv) {

        // Start up the Assembler using any provided arguments
        new Assembler(argv);

   } // end of main(String[]) method

} // end of Main class
//----- END --------------------------------------------------------------------

/*
 * Fetches and reads a locale's world data on its own thread, started by ClientCDUHandler after
 * setup. run is a state machine. It reads the locale file, fetching it through ResourceBroker if
 * the broker lacks it. It then goes through the cell files in order, fetching missing ones and
 * reading each into the cells array. It saves the result if anything was downloaded, and finally
 * binds the locale through the server. Fetches are asynchronous: the loader blocks in
 * waitForDownload until resourceReceived or fetchFileCanceled signals on downloadLock. Any failure
 * goes through fail, which ends the loop and pends a WORLD_GEOMETRY_UNAVAILABLE message.
 */
package muse.client;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.GZIPInputStream;

import muse.client.fsm.MuseCodes;
import muse.client.protocol.ProtocolCodes;
import muse.entity.LocaleBody;
import muse.locale.Cell;
import muse.locale.LocaleData;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.localeio.LocaleCellIO;

class LocaleLoader implements Runnable, ClientCallbacks, ResourceListener
{         
   private MuseClientServer server;
   private int              clientEID;
   private int              worldPort;
   
   private int              localeID;
   private LocaleBody       locale;
   private int              cellIDs[];

   /**
    * Cells read so far, each stored at its own cellID; STATE_START creates one slot per cell ID.
    */
   private Cell             cells[];

   private LocaleData       localeData;
   private LocaleCellIO     dataSaver = new LocaleCellIO();

   /**
    * Chooses how STATE_APPLY binds the result. When true (the default), the locale is set directly
    * and the login moves to state 86. When false, it is loaded as a new locale at the start
    * placement.
    */
   public  boolean standAlone = true;
   public  String startCellName;
   public  int startCellID;
   private float startPosition[] = new float[3];
   private float startRotation[] = new float[3];

   /**
    * LocaleData being built; STATE_SAVE moves it to localeData.
    */
   private LocaleData       loadingLocaleData;

   private Object           downloadLock = new Object();
   /**
    * Set by the resource callbacks and cleared by waitForDownload, so a notification that arrives
    * before the wait starts is not lost.
    */
   private boolean          downloadDone;

   private final String DMG_EXTENSION = ".dmg";
   /**
    * Tags passed with each fetch and handed back to the callbacks, which here do not read them.
    */
   private final Byte   TYPE_LOCALE_FILE = new Byte((byte) 1);
   private final Byte   TYPE_CELL_FILE = new Byte((byte) 2);

   /**
    * Becomes true once any file arrives in this run; STATE_SAVE writes the data to disk only when
    * it is set.
    */
   private boolean downloadSucceeded;

   /**
    * Current step of run. STATE_FINISHED, set by the last step or by fail, ends the loop and any
    * pending wait.
    */
   private int   state;
   private final int STATE_START           = 1;
   private final int STATE_CHECK_LOCAL     = 2;
   private final int STATE_DOWNLOAD_LOCALE = 3;
   private final int STATE_READ_LOCALE     = 4;
   private final int STATE_DOWNLOAD_CELL   = 5;
   private final int STATE_READ_CELL       = 6;
   private final int STATE_PROCESS_CELL    = 7;
   private final int STATE_SAVE            = 8;
   private final int STATE_APPLY           = 9;
   private final int STATE_FINISHED        = 10;

        
   LocaleLoader(MuseClientServer server)  
   {
      this.server = server;
   }

   /**
    * Must be called before the thread starts; it captures the player ID and client port at this
    * moment.
    */
   void setup(int localeID, LocaleBody locale, int[] cellIDs)
   {
      this.localeID = localeID;
      this.clientEID = server.getPlayerId();
      this.worldPort = server.clientPort;

      this.locale = locale;
      this.cellIDs = cellIDs;
   }

   /**
    * Drops the loader's references to the locale and its data; the handler calls it when it sets
    * or unloads its locale.
    */
   void unload()
   {
      DebugLog.debugPrint("LocaleLoader: unloading locale");

      locale = null;
      localeData = null;
   }
   
   /**
    * Runs the state machine to completion on the calling thread. A localeID of 0 means no locale
    * was set up, so nothing is done. Only Errors are caught here, and they end the client with
    * exit code 1.
    */
   public void run()
   {
      String cellPrefix = null;
      String cellPath   = null;
      String statusMsg[]= new String[1];
      String localePath = null;
      int    i          = 0;
      float  progress   = 0.2f;

      if (localeID == 0)
         return;      
      DebugLog.debugPrint("LocaleLoader started");
      try 
      {
         downloadSucceeded = false;

         // Example: localeID 42 gives "locales/42/42.dmg", and cell files "locales/42/c0.dmg",
         // "locales/42/c1.dmg" and so on.
         localePath = "locales/"+localeID+"/"+localeID+DMG_EXTENSION;
         cellPrefix = "locales/"+localeID+"/c";
         setState(STATE_START);

         while (state != STATE_FINISHED)
         {                 
            switch(state)
            {
               case STATE_START:
                  cells = new Cell[cellIDs.length];

                  setState(STATE_CHECK_LOCAL);
                  break;

               case STATE_CHECK_LOCAL:
                  // A locale file the ResourceBroker already has is read without downloading.
                  if (ResourceBroker.getInstance().getFile(localePath)==null)
                     setState(STATE_DOWNLOAD_LOCALE);
                  else
                     setState(STATE_READ_LOCALE);
                  break;

               case STATE_DOWNLOAD_LOCALE:
                  statusMsg[0] = "world data";
                  server.onMessage("LOGIN_DOWNLOAD_WORLD",statusMsg,progress);

                  // If the fetch cannot be started, fail sets STATE_FINISHED, so the wait below
                  // returns at once.
                  if (!ResourceBroker.getInstance().fetchFile(localePath,this,TYPE_LOCALE_FILE,(byte) 3))
                     fail();
                  
                  waitForDownload();
                  
                  if (state!=STATE_FINISHED)
                     setState(STATE_READ_LOCALE);
                  else
                     DebugLog.warn("LocaleLoader: process stopped during download of locale data...");
                  break;

               case STATE_READ_LOCALE:
                  // Files are read from the same relative path under the media directory.
                  readLocaleData(MediaLocation.getMediaDir() + "/" + localePath);
                  i = 0;
                  if (state != STATE_FINISHED)
                     setState(STATE_DOWNLOAD_CELL);
                  break;
               
               case STATE_DOWNLOAD_CELL:
                  cellPath = cellPrefix+i+DMG_EXTENSION;

                  // A cell the broker lacks goes to STATE_READ_CELL, which fetches it; a cell it
                  // has goes straight to STATE_PROCESS_CELL.
                  if (ResourceBroker.getInstance().getFile(cellPath)==null)
                     setState(STATE_READ_CELL);
                  else
                     setState(STATE_PROCESS_CELL);
                  break;
               
               case STATE_READ_CELL:
                  // Once i reaches the number of cell IDs, the data is saved. With no cell IDs and
                  // no c0 file present, the loader goes straight to saving.
                  if (i<cellIDs.length)
                  {
                     cellPath = cellPrefix+i+DMG_EXTENSION;

                     // download locale cell data
                     if (!ResourceBroker.getInstance().fetchFile(cellPath,this,TYPE_CELL_FILE,(byte) 3))
                        fail();

                     waitForDownload();
                     
                     if (state!=STATE_FINISHED)
                        setState(STATE_PROCESS_CELL);
                     else
                     {
                        DebugLog.warn("LocaleLoader: process stopped during download of cell data...");
                        // i is pushed past the end; the loop ends anyway because the state is
                        // finished.
                        i = cellIDs.length + 1; // kick out of loop
                     }
                  }
                  else
                     setState(STATE_SAVE);
                  break;
               
               case STATE_PROCESS_CELL:
                  readCell(MediaLocation.getMediaDir()+"/"+cellPath);
                  if (state == STATE_FINISHED)
                     break;
                  statusMsg[0] = "cell " +i;
                  // Progress starts at 0.2, and each cell adds 0.1 divided by the cell count; with
                  // 4 cells it reaches 0.3 after the last one.
                  progress += 0.1f/cellIDs.length;
                  server.onMessage("LOGIN_DOWNLOAD_WORLD",statusMsg,progress);
                  i++;
                                    
                  if (i<cellIDs.length)
                     setState(STATE_DOWNLOAD_CELL);
                  else
                     setState(STATE_SAVE);
                  break;
               
               case STATE_SAVE:
                  // cell array should be complete now
                  loadingLocaleData.cellList = cells;
                  localeData = loadingLocaleData;
                  loadingLocaleData = null;
                  cells = null;

                  // Data read entirely from files that were already present is not written again.
                  if (downloadSucceeded)
                  {
                     try { 
                        // save the data
                        dataSaver.saveLocale(localeData,true);                        
                        DebugLog.debugPrint("LocaleLoader: saved new LocaleData structure");
                     } 
                     catch(Exception e) {
                        // A failed save is only logged; the locale is still applied.
                        DebugLog.fatalWithException("Error saving new LocaleData info",e);
                     }
                  }
                  setState(STATE_APPLY);
                  break;

               case STATE_APPLY:
                  // The system interface receives the locale data before the locale is bound.
                  server.getSystemInterface().setLocaleData(locale,localeData);

                  // bind locale with new terrain
                  if (standAlone == true)
                  {
                     server.setLocale(locale,localeData);
                     // first locale of the login: go on with the renderer (state 86)
                     server.getScores().pendTransition(ProtocolCodes.codeBox86, null);
                  }
                  else
                     server.loadNewLocale(locale,localeData,startCellName,startCellID,startPosition,startRotation);
                  
                  setState(STATE_FINISHED);
                  break;

               case STATE_FINISHED:
                  break;

               default:
               {
                  if (state != STATE_FINISHED )
                  {
                     DebugLog.warn("LocaleLoader.run: Illegal state - "+state+"\nShutting down...");
                     fail ();
                  }
               }
            }
         }
      }
      catch( Error err )
      {
         Log.logFatalExceptionExit("LocaleLoader:Unhandled exception", err, 1);
      }
      DebugLog.debugPrint("LocaleLoader finished");
   }

   /**
    * Blocks until resourceReceived or fetchFileCanceled notifies, unless loading has already
    * finished. An interruption is only logged, and loading continues.
    */
   private void waitForDownload()
   {
      try{ 
         // The flag is cleared after the wait, so the next download blocks again.
         synchronized(downloadLock) {
            while (!downloadDone && state != STATE_FINISHED)
               downloadLock.wait();
            downloadDone = false;
         } 
      }
      catch(Exception e){
         DebugLog.warnWithException("oppsss...",e);
      }
   }

   /**
    * Marks the pending download done and wakes the waiting loader thread; the resource callbacks
    * call it.
    */
   void notifyDownload()
   {
      synchronized(downloadLock) {
         downloadDone = true;
         downloadLock.notify();
      }    
   }

   public void resourceReceived(String resourceName, File file, Object tag)
   {
      // A null file counts as a failure and ends loading; either way the waiting loader is woken.
      if(file!=null)
         downloadSucceeded = true;
      else
         fail();
      notifyDownload();
   }

   public void fetchFileCanceled(String resource,Object tag)
   {       
      // A cancelled fetch clears the success flag and ends loading with the geometry-unavailable
      // message.
      downloadSucceeded = false;

      fail();
      notifyDownload();
   }

   private void setState(int state)
   {
      this.state = state;
   }

   /***************************************************
   * readLocaleData
   *         read the locale files from disk  
   ***************************************************/
   private void readLocaleData(String path)
   {
      // Reads the gzip-compressed locale file into loadingLocaleData; any exception ends loading
      // through fail.
      DataInputStream dis = null;

      try {
         dis = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(path))));
         loadingLocaleData = new LocaleData();
         // saveCells is static, so this affects every LocaleData; it is set back to true once the
         // read ends.
         LocaleData.saveCells = false;
         loadingLocaleData.read(dis);
         dis.close();
      }
      catch(Exception e)
      {
         DebugLog.warnWithException("LocaleLoader: Error reading new LocaleData "+path, e);
         fail();
      }
      finally
      {
         LocaleData.saveCells = true;
         if (dis != null)
            try { dis.close(); } catch(Exception e) {}
      }
   }

   /***************************************************
   * readCell
   *         read the cell from disk  
   ***************************************************/
   private void readCell(String path)
   {
      // Stores each cell at its own cellID rather than the loop index, so file order does not
      // decide its slot; an ID outside the array throws and ends loading through fail.
      Cell          l_cell  = null;
      DataInputStream dis   = null;

      try {
         l_cell = new Cell();
         dis = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(path))));
         l_cell.read(dis);
         dis.close();
         cells[l_cell.cellID] = l_cell;
      }
      catch(Exception e) {
         DebugLog.warnWithException("Error reading new Cell" + path, e);
         fail();
      }
      finally {
         if (dis != null)
            try { dis.close(); } catch(Exception e) {}
      }
   }

   final void setStartPlacement(float startPosition[], float startRotation[])
   {
      // Copies the first three values of each array, so later changes by the caller do not move
      // the placement; each array needs at least three elements.
      this.startPosition[0] = startPosition[0];
      this.startPosition[1] = startPosition[1];
      this.startPosition[2] = startPosition[2];
      
      this.startRotation[0] = startRotation[0];
      this.startRotation[1] = startRotation[1];
      this.startRotation[2] = startRotation[2];
   }

   private void fail()
   {
      // Ends the state machine and pends a SHOW_MESSAGE transition; each call within one run pends
      // the message again.
      setState(STATE_FINISHED);
         
      ClientMessage msg = new ClientMessage(ClientMessage.SEVERITY_INFO, 0, "WORLD_GEOMETRY_UNAVAILABLE", null, "");
      server.getScores().pendTransition(MuseCodes.SHOW_MESSAGE, msg);
   }   
}

package muse.editor.assembler.model2;

import muse.util.Log;
import muse.util.ObjectRing;

/**
* The CellDataFactory creates CellData objects to be used in a CellTableModel.
* Use create() to get a new CellData object, and if you no longer need the
* CellData object... release() it ( will be reused by the factory. ).
* 
* A factory method called releaseAll() (use sparingly) will flush the cache and
* make every CellData available again.
*/
public class CellDataFactory {
	/**
	 * Every cell is allocated here up front, so create() only recycles and never allocates.
	 */
	private ObjectRing pool;
	private Object lock;
	private int cellCount = 200;
	
	public CellDataFactory( int maxCellCount ) {
		lock = new Object();
		cellCount = maxCellCount;
		pool = new ObjectRing( cellCount );
		for ( int i = 0; i < cellCount; i++ ) {
			pool.add( new CellData( null, false ) );
		}
	}
	
	public CellData create( Object value, boolean readOnly ) {
		// iterate through the pool and look for a free cdata, giving up
		// after one full round
		synchronized( lock ) {
			CellData data = null;
			int iteration = 0;
			// && binds before ||: keep drawing until a non-ready cell turns up or capacity draws
			// are made. If every cell is ready, the last one drawn is handed out again.
			while ( data == null || data.isReady() && iteration < pool.getCapacity() ) {
				data = (CellData)pool.next();
				iteration++;
			}
			if ( data != null ) {
				data.setValue( value, readOnly );
				data.setReady( true );
			}
			else {
				Log.logFatalTaggedException( "assembler",
					"Ran out of room in CellDataFactory!", new Throwable() );
			}
			return data;
		}
	}
	
	public void release( CellData data ) {
		synchronized( lock ) {
			data.setReady( false );
		}
	}

	public void releaseAll() {
		synchronized( lock ) {
			// One pass of cellCount draws frees every pooled cell; release() re-enters the same
			// lock, which Java monitors allow.
			for( int i = 0; i < cellCount; i++ ) {
				release( (CellData)pool.next() );
			}
		}
	}
}

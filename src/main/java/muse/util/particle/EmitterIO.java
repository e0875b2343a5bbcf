/*
 * Saves and loads emitter settings as a binary record: a leading short version, then big-endian
 * values in one fixed field order. writeEmitter pushes every Emitter field through a
 * DataOutputStream, and readEmitter pulls them back in the same order, skipping slots that older
 * versions lack and filling in defaults for them. loadEmitter puts a cache keyed by file name in
 * front of readEmitter. Results come back as negative int status codes instead of exceptions, and
 * one shared three-float buffer carries each vector between the streams and the emitter's
 * accessors.
 */
package muse.util.particle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import muse.client.ResourceBroker;
import muse.util.Log;
import muse.util.MediaLocation;

public class EmitterIO {

	/**
	 * A file whose leading short is below 6 is rejected with -15 before any other field is read.
	 */
	final short MINIMUN_SUPPORTED_VERSION = 6;
	
	/**
	 * Set once in the constructor. Writes always use it; reads use it only when resourceLoader is
	 * null.
	 */
	private String emitterDir;
	
	/**
	 * Scratch array of length three reused for every vector. Emitter copies values element by
	 * element, so no emitter keeps a reference to it.
	 */
	private float[] forceBuffer = new float[3];
	
	// hold loaded emitters to improve load time
	private Hashtable loadedEmitters = new Hashtable();
	
	/**
	 * When non-null, readEmitter resolves files through it under the relative path emitter/name
	 * instead of emitterDir.
	 */
	private ResourceBroker resourceLoader;
	
	public EmitterIO () {
		// The path keeps its case, as the particle editor's media location does, and uses forward
		// slashes, e.g. "C:\Game" becomes "C:/Game/emitter/".
		emitterDir = MediaLocation.getMediaDir().replace('\\','/') + "/emitter/";
		resourceLoader = ResourceBroker.getInstance();
	}

	public String getEmitterDir() {
		return emitterDir;
	}

	/** writes emitter parameters to file
	 * 
	 * @param e
	 * @param emitterFileName
	 * @param ctx
	 * @return
	 */
	public int writeEmitter(Emitter e, String emitterFileName,String ctx) {
		FileOutputStream saveFileStream = null;
		try {
			// check for file existing
			File emitterFile = new File(emitterDir + emitterFileName);

			// A missing file passes this check and is created by the FileOutputStream below. An
			// existing read-only file yields -16 before it is truncated.
			if(emitterFile.exists()) {
				if(!emitterFile.canWrite()) {
					// indicate write permission error
					return -16;
				}
			}

			saveFileStream = new FileOutputStream(emitterFile);
			DataOutputStream writeStream 	= new DataOutputStream(new BufferedOutputStream(saveFileStream));

			// save file version
			writeStream.writeShort(Math.max(e.getVersion(), 9));

			writeStream.writeBoolean(e.getBurstMode());
			writeStream.writeInt(e.getSphereRadius());
			writeStream.writeInt(e.getMode());
			writeStream.writeUTF(e.getAnimation());

			writeStream.writeInt(e.getSize());
			writeStream.writeFloat(e.getPolygonGrowth());
			writeStream.writeUTF(e.getResourceName());
			writeStream.writeInt(e.getSourceType());

			writeStream.writeFloat(e.getSourceSize());
			writeStream.writeInt(e.getNbrParticles());
			writeStream.writeFloat(e.getYaw());
			writeStream.writeFloat(e.getYawVar());

			writeStream.writeFloat(e.getPitch());

			writeStream.writeFloat(e.getPitchVar());

			// pitchVar fills two consecutive float slots. readEmitter reads both, so the two
			// methods must change together or every later field shifts.
			writeStream.writeFloat(e.getPitchVar());
			writeStream.writeFloat(e.getSpeed());
			writeStream.writeFloat(e.getSpeedVar());

			writeStream.writeInt(e.getLife());
			writeStream.writeInt(e.getLifeVar());
			writeStream.writeInt(e.getEmitsPerSec());
			writeStream.writeInt(e.getEmitsPerSecVar());

			e.getForceXYZ(forceBuffer);
			writeFloats(writeStream,forceBuffer);

			e.getExternalForces(forceBuffer);

			writeFloats(writeStream,forceBuffer);


			e.getStartColor(forceBuffer);
			writeFloats(writeStream,forceBuffer);

			e.getStartRVar(forceBuffer);
			writeFloats(writeStream,forceBuffer);

			e.getEndColor(forceBuffer);
			writeFloats(writeStream,forceBuffer);

			e.getEndRVar(forceBuffer);
			writeFloats(writeStream,forceBuffer);


			writeStream.writeFloat(e.getTransparency());
			writeStream.writeInt(e.getSparkleDuration());
			writeStream.writeInt(e.getSparkleDurationVar());

			// read back only for file version >= 8
			writeStream.writeUTF(e.getSpawnedEmitter());


			writeStream.writeUTF(e.getSoundFile());
			writeStream.writeInt(e.getSoundRange());
			writeStream.writeByte(e.getSoundType());

			writeStream.writeInt(e.getBlendSource());
			writeStream.writeInt(e.getBlendDst());
			writeStream.writeInt(e.getTexMode());
			writeStream.writeBoolean(e.getAlphaFunc());
			writeStream.writeInt(e.getAlphaMode());
			writeStream.writeFloat(e.getAlphaRef());


			// Closing writeStream flushes the buffered bytes to the file before the status is
			// returned.
			writeStream.close();
			saveFileStream.close();

			// indicate OK state
			return -14;
		}
		catch(IOException ife) {
			Log.logWarningTaggedException(ctx,"EmitterIO Error while saving emitter to file",ife);
			
			// emitter file creation error
			return -13;
		}
		finally {
			// Runs on every path, including an early -16 return, where saveFileStream is still
			// null.
			if(saveFileStream != null) {
				try { saveFileStream.close(); } catch(IOException ce) {}
			}
		}
	}
	
	/** Load given emitter file into the first slot of the given array
	 * 
	 * @param emitters
	 * @param emitterFileName
	 * @return
	 */
	public int loadEmitter(Emitter[] emitters,final String emitterFileName) {
		// return loaded emitter from hashtable if it exists
		if(loadedEmitters.containsKey(emitterFileName)) {
			// A hit hands out the same Emitter instance as earlier calls without rereading the
			// file, so changes made to it show up in every later load of that name.
			emitters[0] = (Emitter) loadedEmitters.get(emitterFileName);
			
			return -10;
		}
		else {
			Emitter newEmitter = new Emitter();
			
			int resultState = readEmitter(newEmitter,emitterFileName);
			
			// Only a fully read emitter is cached. On any other status, emitters[0] is left as it
			// was.
			if(resultState == -10) {
				emitters[0] = newEmitter;
				loadedEmitters.put(emitterFileName,newEmitter);
			}
			
			return resultState;
		}
	}

	/** read emitter parameters from file
	 * 
	 * @param e
	 * @param emitterFileName
	 * @return
	 */
	public int readEmitter(Emitter e, String emitterFileName) {

		FileInputStream readFromFileStream = null;
		try {
			File emitterFile = null;
			
			if(resourceLoader == null) {
				// load from file system
				emitterFile = new File(emitterDir + emitterFileName);

				if(!emitterFile.exists()) {
					return -1;
				}
			}
			else {
				emitterFile = resourceLoader.getFile("emitter/" + emitterFileName);
				
				if(emitterFile == null) {
					// -1 means the file was not found, by either lookup path.
					return -1;
				}
			}

			readFromFileStream = new FileInputStream(emitterFile);
			DataInputStream readStream = new DataInputStream(new BufferedInputStream(readFromFileStream));

			// get file version
			short version = readStream.readShort();

			if(version < MINIMUN_SUPPORTED_VERSION) {
				readStream.close();
				readFromFileStream.close();
				// inappropriate version
				return -15;
			}

			e.setVersion(version);

			e.setBurstMode(readStream.readBoolean());

			// Version 6 files have no sphereRadius slot and their next int is mode, so the default
			// 100 is applied instead.
			if(version >= 7) {
				e.setSphereRadius(readStream.readInt());
			}
			else {
				e.setSphereRadius(100);
			}
			e.setMode(readStream.readInt());

			e.setAnimation(readStream.readUTF());
			e.setSize(readStream.readInt());
			e.setPolygonGrowth(readStream.readFloat());
			e.setResourceName(readStream.readUTF());
			e.setSourceType(readStream.readInt());
			e.setSourceSize(readStream.readFloat());
			e.setNbrParticles(readStream.readInt());
			e.setYaw(readStream.readFloat());
			e.setYawVar(readStream.readFloat());
			e.setPitch(readStream.readFloat());
			e.setPitchVar(readStream.readFloat());

			// Reads the second pitchVar slot, which replaces the value just set.
			e.setPitchVar(readStream.readFloat());
			e.setSpeed(readStream.readFloat());
			e.setSpeedVar(readStream.readFloat());
			e.setLife(readStream.readInt());
			e.setLifeVar(readStream.readInt());
			e.setEmitsPerSec(readStream.readInt());
			e.setEmitsPerSecVar(readStream.readInt());

			readFloats(readStream,forceBuffer);
			
			// set force vector
			e.setForceXYZ(forceBuffer);
			

			// Before version 9 there is no external-force slot, so the emitter keeps its current
			// externalForces, which are zeros for a fresh Emitter.
			if(version >= 9) {
				readFloats(readStream,forceBuffer);
				// set external forces vector
				e.setExternalForces(forceBuffer);
			}
			

			readFloats(readStream,forceBuffer);
			e.setStartColor(forceBuffer);


			readFloats(readStream,forceBuffer);
			e.setStartRVar(forceBuffer);


			readFloats(readStream,forceBuffer);
			e.setEndColor(forceBuffer);


			readFloats(readStream,forceBuffer);
			e.setEndRVar(forceBuffer);


			e.setTransparency(readStream.readFloat());

			e.setSparkleDuration(readStream.readInt());
			e.setSparkleDurationVar(readStream.readInt());

			// Version 6 and 7 files go straight from sparkleDurationVar to soundFile.
			if(version >= 8) {
				e.setSpawnedEmitter(readStream.readUTF());
			}
			else {
				e.setSpawnedEmitter("");
			}
			e.setSoundFile(readStream.readUTF());
			e.setSoundRange(readStream.readInt());
			e.setSoundType(readStream.readByte());

			e.setBlendSource(readStream.readInt());
			e.setBlendDst(readStream.readInt());
			e.setTexMode(readStream.readInt());
			e.setAlphaFunc(readStream.readBoolean());
			e.setAlphaMode(readStream.readInt());
			e.setAlphaRef(readStream.readFloat());


			readStream.close();
			readFromFileStream.close();

			// emitter file loaded
			return -10;
		}
		catch(IOException ife) {
			// EOFException is an IOException, so a file shorter than its version's layout also
			// ends here with -8.
			Log.logWarning("EmitterIO Error while reading-in emitter: " + ife);

			// error while reading-in emitter file
			return -8;
		}
		finally {
			if(readFromFileStream != null) {
				try { readFromFileStream.close(); } catch(IOException ce) {}
			}
		}
	}
	
	/**
	 * Writes floats.length values in index order, three for each vector in writeEmitter.
	 */
	private void writeFloats(DataOutputStream stream, float[] floats) {
		try {
			for(int c = 0; c < floats.length; c++) {
				stream.writeFloat(floats[c]);
			}
		}
		catch(IOException ife) {}
	}
	
	/**
	 * Fills the array in index order, mirroring writeFloats.
	 */
	private void readFloats(DataInputStream stream, float[] floats) {
		try {
			for(int c = 0; c < floats.length; c++) {
				floats[c] = stream.readFloat();
			}
		}
		catch(IOException ife) {}
	}

} // end class

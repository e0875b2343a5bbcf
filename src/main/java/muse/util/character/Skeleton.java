/*
 * Holds a skeleton's top-level bones and passes most operations to each of them in list order.
 * Names resolve through boneLookup, a cache filled lazily by find; boneNames maps a flat bone
 * index to its name and is built by setupLookup, which read calls once the bones are loaded.
 */
package muse.util.character;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import muse.util.DebugLog;

public class Skeleton {

	/**
	 * Top-level bones only; sub-bones are reached through each bone's own methods.
	 */
	private final List bones = new ArrayList();
	private final Map boneLookup = new HashMap();
	private String[] boneNames;

	List getBones() {
		return bones;
	}

	public void add(Bone bone) {
		bones.add(bone);
	}

	void updateBones() {
		for(int x = 0;x<bones.size();x++) ((Bone)bones.get(x)).resetPose();
	}

	void initBones() {
		for(int x = 0;x<bones.size();x++) ((Bone)bones.get(x)).resetRestPose();
	}

	/**
	 * Top-level bones plus each one's sub-bone count: two roots with 3 and 4 sub-bones give 9.
	 */
	public int getNumBones() {
		int nb = bones.size();
		for(int i=0;i<bones.size();i++){
			nb += ((Bone)bones.get(i)).getNbSubBones();
		}
		return nb;
	}

	/**
	 * Checks the cache, then searches each root in order and caches the first match; a miss is not
	 * cached, so it searches again next time.
	 */
	public Bone find(String name) {
		Bone res = (Bone)boneLookup.get(name);
		if(res!=null) return res;
		for(int i=0;i<bones.size();i++){
			res = ((Bone)bones.get(i)).find(name);
			if(res!=null){
				boneLookup.put(name,res);
				return res;
			}
		}
		return null;
	}

	/**
	 * Needs boneNames allocated. During setupLookup its entries are still null, so the cache
	 * lookup misses and the tree search runs.
	 */
	public Bone find(int boneIdx) {
		Bone res = (Bone)boneLookup.get(boneNames[boneIdx]);
		if(res!=null) return res;
		for(int i=0;i<bones.size();i++){
			res = ((Bone)bones.get(i)).find(boneIdx);
			if(res!=null){
				boneLookup.put(res.getName(),res);
				return res;
			}
		}
		return null;
	}

	/**
	 * Every index below getNumBones must resolve to a bone, since each found bone's name is read.
	 */
	public void setupLookup(){
		int nbBones = getNumBones();
		boneNames = new String[nbBones];
		Bone b;
		for(int i=0;i<nbBones;i++){
			b = find(i);
			boneNames[i] = b.getName();
		}
	}

	public String toString() {
		StringBuffer txt = new StringBuffer();
		Iterator boneIt = bones.iterator();
		while (boneIt.hasNext()) {
			Bone bone = (Bone) boneIt.next();
			txt.append("main bone "+bone+"\n");
		}
		return txt.toString();
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeShort(bones.size());
		for(int i=0;i<bones.size();i++){
			((Bone)bones.get(i)).write(out);
		}
	}

	/**
	 * Appends to any bones already held instead of replacing them, then rebuilds the index table.
	 */
	public void read(DataInputStream in) throws IOException {
		short nbBones = in.readShort();
		for(int i=0;i<nbBones;i++){
			Bone b = new Bone(null);
			b.read(in);
			bones.add(b);
		}
		setupLookup();
	}

	/**
	 * Largest getMaxFrameCount among the roots, -1 with no bones.
	 */
	int getLastFrameIndex() {
		int nb;
		int lastFrameIdx = -1;
		int boneNum = bones.size();

		for(int i=0;i<boneNum;i++){
			nb = ((Bone)bones.get(i)).getMaxFrameCount();
			if(nb>lastFrameIdx) lastFrameIdx = nb;
		}
		return lastFrameIdx;
	}

	void advance(float fps) {
		int boneNum = bones.size();
		for(int i=0;i<boneNum;i++){
			((Bone)bones.get(i)).scale(fps);
		}
	}

	public void rotate(float x, float y, float z) {
		int boneNum = bones.size();
		for(int i=0;i<boneNum;i++){
			((Bone)bones.get(i)).rotate(x, y, z);
		}
	}

	void rotateBones(float x, float y, float z) {
		int boneNum = bones.size();
		for(int i=0;i<boneNum;i++){
			((Bone)bones.get(i)).translate(x, y, z);
		}
	}

	void setFrame(int frame) {
		int boneNum = bones.size();
		for(int i=0;i<boneNum;i++){
			((Bone)bones.get(i)).clearFrame(frame);
		}
	}

	/**
	 * Proceeds only when the current last frame index exceeds nbFrames; otherwise it logs and
	 * leaves the bones as they are.
	 */
	void reduceFrames(int nbFrames) {
		if(getLastFrameIndex()<=nbFrames){
			DebugLog.debugPrint("Cannot reduce the number of frames to "+nbFrames+" current nb frames="+getLastFrameIndex());
			return;
		}
		int boneNum = bones.size();
		for(int i=0;i<boneNum;i++){
			((Bone)bones.get(i)).reduceFrames(nbFrames);
		}
	}
}

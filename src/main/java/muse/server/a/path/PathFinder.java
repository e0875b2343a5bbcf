/*
 * Finds a route through a locale's waypoint network for one entity and reports it through finish.
 * execute stores the PathRequest as input and the output List as options, then runs computePath,
 * which tries a direct two-point path by ray cast before falling back to searchPath, an A* search.
 * searchPath links both endpoints to the network with getClosestWaypoint and keeps costs, parent
 * links and open, closed and path flags on the Waypoint objects themselves. Scratch arrays, lists
 * and comparators are instance fields reused by each call, so one instance must not run two
 * searches at once.
 */
package muse.server.a.path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.locale.Collision;
import muse.locale.Waypoint;
import muse.math.Vector3;
import muse.server.ai.AIEvent;
import muse.server.ai.AIEventListener;
import muse.server.ai.AIManager;
import muse.util.DebugLog;
import muse.util.TimeKeeper;
import muse.util.character.Skin;

public class PathFinder extends PathTask
{
	private float[] departPos=new float[3];
	private float[] destPos=new float[3];
	private Waypoint departWP;
	private Waypoint destWP;
	private List openList=new ArrayList();
	private HashMap closedList=new HashMap(50);
	private float[] startPosLog=new float[3];
	private float[] sweepPos=new float[3];
	private Collision traceState=new Collision();
	private float[] midPos=new float[3];
	private float[] tmpPosB=new float[3];
	private Vector3 scratchVector=new Vector3();
	private float[] departPosRaised=new float[3];
	private float[] destPosRaised=new float[3];
	private float[] rayOrigin=new float[3];
	private float[] candidatePos=new float[3];
	private float[] scratchPosA=new float[3];
	private float[] scratchPosB=new float[3];
	private Vector visibleEntities=new Vector();
	private List candidates=new ArrayList();
	private WaypointComparator waypointComparator=new WaypointComparator();
	private HeuristicComparator heuristicComparator=new HeuristicComparator();
	/**
	 * Overwritten at the start of each search with the square of the waypoint count, e.g. 100
	 * waypoints allow 10000 expansions.
	 */
	private int iterationLimit=200000;

	public PathFinder(final Entity entity,final LocaleCore locale,final AIEventListener listener)
	{
		this.entity=entity;
		this.listener=listener;
		event=new AIEvent();
		initialize(locale);
	}

	public void execute(final Object input,final Object options,final CompletionListener callback)
	{
		super.execute(input,options,callback);
		computePath();
	}

	private boolean searchPath(final List out,final Entity pathEntity)
	{
		Waypoint tmpWP=null;
		Waypoint currentWP=null;
		Waypoint startWP=null;
		Waypoint endWP=null;
		boolean found=false;
		long startTime=TimeKeeper.getGameTime();
		int iterations=0;
		int openMax=0;
		int openSum=0;
		try
		{
			// Reset parent links and search flags on all waypoints
			final List waypoints=locale.getLocaleData().getWaypointList();
			iterationLimit=waypoints.size()*waypoints.size();
			for(int i=0;i<waypoints.size();i++)
			{
				tmpWP=(Waypoint)waypoints.get(i);
				tmpWP.setParent(null);
				// 1906 is 1024+512+256+64+32+16+2, so each flag bit this method sets is cleared
				// before a new search.
				tmpWP.setTypeFlag(1906L,false);
			}
			if(out!=null)
			{
				out.clear();
			}

			// Link startWP
			startWP=getClosestWaypoint(departWP,entity);
			if(startWP==null)
			{
				DebugLog.debugPrint("("+entity.getEntityName()+") "+getName()
						+".getPath: could not link departWP to network");
				return false;
			}
			// The destination is linked using the request's entity. If that entity is null and
			// destWP matches no waypoint position, no cells are found and the search fails here.
			endWP=getClosestWaypoint(destWP,pathEntity);
			if(endWP==null)
			{
				DebugLog.debugPrint("("+entity.getEntityName()+") "+getName()
						+".getPath: could not link destWP to network");
				return false;
			}
			// Costs are Manhattan distances. Offset X holds the total estimate, Y the cost so far
			// and the third value the heuristic, so the start gets a cost so far of 0 and a total
			// equal to its heuristic.
			float cost=distance(startWP,endWP);
			startWP.setOffset(cost,0,cost);

			// Put startWP into the open list (flag 256)
			openList.clear();
			openList.add(startWP);
			startWP.setTypeFlag(256L,true);
			closedList.clear();
			startWP.setParent(null);
			endWP.setParent(null);

			// Loop until the end point is found, the list is empty or the iteration limit is reached
			while(!found&&iterations<iterationLimit)
			{
				// stop sets the state to 10002, so this check ends a running search with false.
				if(state!=10001)
				{
					return false;
				}
				currentWP=null;
				if(!openList.isEmpty())
				{
					openSum+=openList.size();
					if(openList.size()>openMax)
					{
						openMax=openList.size();
					}
					currentWP=getBestWaypoint(openList,waypointComparator);
					currentWP.setTypeFlag(64L,true);
				}
				// An empty open list means the end is unreachable, and this returns false without
				// the iteration warning.
				if(currentWP==null)
				{
					return false;
				}

				// Found the end point
				if(currentWP==endWP)
				{
					found=true;
				} else
				{
					// Otherwise keep searching...
					// Loop through each link
					int i=0;
					final int LINK_COUNT=currentWP.getLinkCount();
					while(i<LINK_COUNT)
					{
						if(state!=10001)
						{
							return false;
						}
						tmpWP=currentWP.getLink(i++);
						// Example: a current cost so far of 5, a link at distance 3 and 4 left to
						// the end give movement 8, heuristic 4 and total 12.
						float movement=currentWP.getOffsetY()+distance(currentWP,tmpWP);
						float heuristic=distance(tmpWP,endWP);
						float total=movement+heuristic;
						int indexList=-1;

						// Already in the open or closed list and costlier than the current waypoint - skip
						if(tmpWP.hasTypeFlag(768L)
								&&total>tmpWP.getOffsetX())
						{
							continue;
						}

						// Set the parent to the current waypoint on the cheaper route
						tmpWP.setParent(currentWP);

						// Store total, movement and heuristic costs
						tmpWP.setOffset(total,movement,heuristic);

						// Remove from other lists if found in one of them
						if(tmpWP.hasTypeFlag(256L))
						{
							openList.remove(tmpWP);
						}
						if(tmpWP.hasTypeFlag(512L))
						{
							closedList.remove(tmpWP);
						}

						// Place into the open list
						openList.add(tmpWP);
						currentWP.setTypeFlag(1536L,false);
						tmpWP.setTypeFlag(256L,true);
					}

					// Add waypoint to the closed list (flag 512)
					closedList.put(currentWP,currentWP);
					currentWP.setTypeFlag(1280L,false);
					currentWP.setTypeFlag(512L,true);

					// Increment the loop counter
					iterations++;
				}
			}
			if(found)
			{
				// Walks parent links back from the end, inserting each entry at the front so the
				// list runs toward the end. The end is included and the start is not, and if start
				// and end are the same waypoint the list stays empty.
				tmpWP=endWP;
				int count=0;
				while(tmpWP!=null&&tmpWP!=startWP)
				{
					if(state!=10001)
					{
						return false;
					}
					if(tmpWP!=endWP)
					{
						tmpWP.setTypeFlag(2L,true);
					}
					if(out!=null)
					{
						out.add(0,tmpWP);
					}
					currentWP=tmpWP.getParent();
					count++;
					// n waypoints allow at most n-1 parent steps without repeating one, so
					// reaching n steps means a parent cycle and ends the walk.
					if(count<waypoints.size())
					{
						tmpWP=currentWP;
					} else
					{
						// Guard against parent cycles
						DebugLog.debugPrint("("+entity.getEntityName()+") "+getName()
								+" AStar regenerating path - reached endless loop!");
						tmpWP=null;
					}
				}
				startWP.setTypeFlag(16L,true);
				endWP.setTypeFlag(32L,true);
			} else
			{
				// Reached only when the loop ended by hitting the iteration cap.
				DebugLog.warn("Please report the following to JPX:\n("+entity.
						getEntityName()+") "+getName()+
						" AStar iterations maxed out! - NO PATH!\ndepartWP: "+
						departWP.toString()+"\ndestWP:"+
						destWP.toString());
			}
		} catch(final NullPointerException e)
		{
			// Interrupted by terminate or unloadLocale
			DebugLog.warnWithException(getName()+
					".getPath: interrupted by terminate or unloadLocale - shutting down",e);
		} catch(final Exception e)
		{
			// An exception raised after unloadLocale has nulled the locale is logged as a normal
			// stop.
			if(locale==null)
			{
				DebugLog.debugPrint(getName()+
						".getPath: stopping/interrupted because of unloadLocale");
			} else
			{
				DebugLog.warnWithException(getName()+
						".getPath: unexpected error",e);
			}
		}
		long dtime=TimeKeeper.getGameTime()-startTime;
		// Only searches that get past the try block and take more than 200 of TimeKeeper's
		// game-time units are logged, and the early returns above skip this.
		if(entity!=null&&dtime>200)
		{
			departWP.getPosition(startPosLog);
			destWP.getPosition(candidatePos);
			int openAvg=0;
			if(iterations>0) openAvg=roundCoord(((float)openSum)/iterations);
			DebugLog.debugPrint(getName()+
					" LONG PATH between points - startWP: "+startPosLog
					[0]+", "+startPosLog[1]+", "+startPosLog[2]+" destWP: "+
					candidatePos[0]+", "+candidatePos[1]+", "+candidatePos[2]+" iterations: "+iterations+" openList.maxSize: "+
					openMax+" avgSize: "+openAvg+" time: "+dtime+" ms");
		}

		// Return whether we finished
		return found;
	}

	private void computePath()
	{
		PathRequest pathRequest;
		List totalPath;
		pathRequest=(PathRequest)input;

		// Depart and dest Waypoints are already selected
		departWP=pathRequest.getDepartWP();
		destWP=pathRequest.getDestWP();
		totalPath=(List)options;
		boolean found=false;
		departWP.getPosition(departPos);
		departWP.getPosition(departPosRaised);
		// Both endpoints are raised by 20 on the second axis before the direct cast, as the
		// candidate rays in getClosestWaypoint are.
		departPosRaised[1]+=20;
		destWP.getPosition(destPos);
		destWP.getPosition(destPosRaised);
		destPosRaised[1]+=20;
		// When a skin exists, its cylinder radius replaces the entity radius for the cast.
		float radius=entity.getRadius();
		final Skin skin=entity.getSkin();
		if(skin!=null)
		{
			radius=skin.getCylRadius();
		}

		// See if we can just do a trace between the endpoints
		visibleEntities.clear();
		visibleEntities.add(entity);
		if(pathRequest.getEntity()!=null)
		{
			visibleEntities.add(pathRequest.getEntity());
		}
		// The direct path is used only when the request allows it and rayCast returns
		// Float.MAX_VALUE, and the output then holds just the two endpoints.
		if(pathRequest.isAllowDetour()&&AIManager.getInstance().rayCast(locale,
				radius,traceState,entity.getCellID(),departPosRaised,destPosRaised,
				visibleEntities)==Float.MAX_VALUE)
		{
			found=true;
			if(totalPath!=null)
			{
				totalPath.clear();
				totalPath.add(departWP);
				totalPath.add(destWP);
			}
		}

		// Search the waypoint network
		if(!found&&state==10001)
		{
			found=searchPath(totalPath,pathRequest.getEntity());
		}
		if(found&&totalPath!=null)
		{
			// Do a sanity check on the path
			if(totalPath.size()>0)
			{
				// searchPath never puts the linked start waypoint in the list, and its ends may be
				// waypoints other than departWP and destWP, so those two are added by position
				// when missing.
				if(!((Waypoint)totalPath.get(0)).isSamePosition(departWP))
				{
					totalPath.add(0,departWP);
				}
				if(!((Waypoint)totalPath.get(totalPath.size()-1)).isSamePosition(
						destWP))
				{
					totalPath.add(destWP);
				}
			} else
			{
				// Empty path - use just the endpoints
				totalPath.add(departWP);
				totalPath.add(destWP);
			}
		}
		// Reports the result to the listener and the callback, and the state stays 10001.
		finish(found);
	}

	private float distance(final Waypoint p1,final Waypoint p2)
	{
		p1.getPosition(scratchPosA);
		p2.getPosition(scratchPosB);
		// Manhattan distance, e.g. (0,0,0) to (3,4,0) is 7.
		return Math.abs(scratchPosA[0]-scratchPosB[0])+Math.abs(scratchPosA[1]-
				scratchPosB[1])+Math.abs(scratchPosA[2]-scratchPosB[2]);
	}

	private int roundCoord(final float c)
	{
		// Rounds half away from zero: 2.5 gives 3, -2.5 gives -3 and 0.4 gives 0.
		if(c>0)
		{
			return(int)(c+0.5f);
		}
		if(c<0)
		{
			return(int)(c-0.5f);
		}
		return 0;
	}

	private int indexOf2(final Waypoint tmpWP)
	{
		return locale.getLocaleData().getWaypointList().indexOf(tmpWP);
	}

	private Waypoint getClosestWaypoint(final Waypoint goal,final Entity entity)
	{
		// Scan the list for a waypoint that's already equal to the goal
		final List wplist=locale.getLocaleData().getWaypointList();
		for(int i=0;i<wplist.size();i++)
		{
			final Waypoint wp=(Waypoint)wplist.get(i);
			// The first waypoint in list order at the goal's exact position wins, with no cell or
			// ray test.
			if(wp.isSamePosition(goal))
			{
				return wp;
			}
		}

		// Collect type 5 entities in the visible cells as ray obstacles
		visibleEntities.clear();
		Entity tmpEntity;
		// Ray obstacles are type-5 entities in cells visible from this task's own entity, while
		// candidates come from cells visible from the entity passed in.
		final Vector ents=locale.getVisibleCellEntitys(
				this.entity.getCellID(),true);
		for(int i=0;i<ents.size();i++)
		{
			tmpEntity=(Entity)ents.get(i);
			if(tmpEntity.isType(5))
			{
				visibleEntities.add(tmpEntity);
			}
		}
		int[] cells;
		if(entity!=null)
		{
			cells=locale.getCellVisibilityList(entity.getCellID());
		} else
		{
			cells=null;
		}
		candidates.clear();
		// No entity means no cell list, so this logs a fatal message and returns null.
		if(cells==null)
		{
			DebugLog.fatalWithException(getName()+
					".getClosestWaypoint: there are no visible cells for entity: "+
					entity,new Throwable());
			return null;
		}

		// Get all waypoints in visible cells off the goal point
		final List waypoints=locale.getLocaleData().getWaypointList();
		for(int i=0;i<waypoints.size();i++)
		{
			final Waypoint tmpWP=(Waypoint)waypoints.get(i);
			if(isInCells(tmpWP.getCellID(),cells))
			{
				candidates.add(tmpWP);
			}
		}
		heuristicComparator.setTarget(goal);
		// Sorts by rounded Manhattan distance to the goal, nearest first.
		Collections.sort(candidates,heuristicComparator);

		// Pick the first of the ten closest candidates with a clear line of sight
		goal.getPosition(rayOrigin);
		rayOrigin[1]+=20;
		Waypoint candidate=null;
		int i=0;
		int size=candidates.size();
		if(size>10)
		{
			size=10;
		}
		// Tries at most the ten nearest and picks the first for which checkRay returns false.
		// Otherwise it takes the nearest overall, or returns null if no waypoint lies in a visible
		// cell.
		while(i<size&&candidate==null)
		{
			final Waypoint tmpWP=(Waypoint)candidates.get(i);
			tmpWP.getPosition(candidatePos);
			candidatePos[1]+=20;
			if(!locale.checkRay(traceState,tmpWP.getCellID(),candidatePos,rayOrigin,
					visibleEntities)) candidate=tmpWP;
			i++;
		}
		if(candidate==null&&candidates.size()>0) candidate=(Waypoint)candidates.get(0);
		return candidate;
	}

	private boolean isInCells(final int cellID,final int[] cellIDs)
	{
		boolean found=false;
		int i=0;
		while(i<cellIDs.length&&!found)
		{
			if(cellID==cellIDs[i])
			{
				found=true;
			} else
			{
				i++;
			}
		}
		return found;
	}

	public String getName()
	{
		return PathTypes.TYPE_GET_PATH;
	}

	private Waypoint getBestWaypoint(final List pathList,final Comparator comparator)
	{
		int count=-1;
		int bestCount=-1;
		Waypoint tmpWP;
		Waypoint bestWP=null;
		final ListIterator itr=pathList.listIterator();

		// Seek waypoint with the lowest offset first (close ones)
		while(itr.hasNext())
		{
			count++;
			tmpWP=(Waypoint)itr.next();
			// Replaces the best only on a strictly positive comparison, so ties keep the earliest
			// entry, e.g. totals 7.4 and 6.6 both round to 7 and the first is taken.
			if(bestWP==null)
			{
				bestWP=tmpWP;
				bestCount=0;
			} else if(comparator.compare(bestWP,tmpWP)>0)
			{
				bestWP=tmpWP;
				bestCount=count;
			}
		}

		// Remove best Waypoint from open list
		if(bestWP!=null&&(Waypoint)pathList.remove(bestCount)!=bestWP)
		{
			DebugLog.warn(
					"getBestWaypoint: deleted WRONG waypoint from open list !!!!");
		}
		return bestWP;
	}
	private class HeuristicComparator implements Comparator
	{
		private float[] posA;
		private float[] posB;
		private float[] posTarget;
		private int[] targetCell;
		private Waypoint target;

		private HeuristicComparator()
		{
			posA=new float[3];
			posB=new float[3];
			posTarget=new float[3];
			targetCell=new int[3];
		}

		public void setTarget(final Waypoint wp)
		{
			target=wp;
			if(wp!=null)
			{
				wp.getPosition(posTarget);
				targetCell[0]=roundCoord(posTarget[0]);
				targetCell[1]=roundCoord(posTarget[1]);
				targetCell[2]=roundCoord(posTarget[2]);
			}
		}

		public int compare(final Object o1,final Object o2) throws ClassCastException
		{
			final Waypoint wp1=(Waypoint)o1;
			final Waypoint wp2=(Waypoint)o2;
			wp1.getPosition(posA);
			int rating1=Math.abs(targetCell[0]-roundCoord(posA[0]))+Math.abs(targetCell[1]-
					roundCoord(posA[1]))+Math.abs(targetCell[2]-roundCoord(posA[2]));
			wp2.getPosition(posB);
			int rating2=Math.abs(targetCell[0]-roundCoord(posB[0]))+Math.abs(targetCell[1]-
					roundCoord(posB[1]))+Math.abs(targetCell[2]-roundCoord(posB[2]));
			return rating1-rating2;
		}

		public boolean equals(final Object obj)
		{
			final Waypoint wp=(Waypoint)obj;
			wp.getPosition(posA);
			if(roundCoord(posA[0])==targetCell[0]&&roundCoord(posA[1])==targetCell[1]&&roundCoord(posA[2])==
					targetCell[2])
			{
				return true;
			}
			return false;
		}
	}
	private class WaypointComparator implements Comparator
	{
		public int compare(final Object o1,final Object o2) throws ClassCastException
		{
			final Waypoint wp1=(Waypoint)o1;
			final Waypoint wp2=(Waypoint)o2;
			// Orders by the rounded total estimate, so 6.4 and 6.6 compare as 6 and 7.
			return roundCoord(wp1.getOffsetX())-roundCoord(wp2.getOffsetX());
		}

		public boolean equals(final Object obj)
		{
			DebugLog.warnWithException(
					"WaypointComparator.equals: called on "+obj,new Throwable());
			return false;
		}
	}

	public boolean executeInCurrentThread()
	{
		return false;
	}
}

/*
 * Holds the app-wide appointment state behind one lazily created instance: one TimerTask per epgNo
 * on a single shared Timer, a list of appointment maps and a counter. Callers book with
 * addTimerTask and cancel with removeTimerTask, passing the entry's list position.
 * isAlreadyAppointment consults only the task map.
 */
package com.fenvofen.sm.tv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class EpgScheduleController{
	private static EpgScheduleController instance;
	private Map<String, TimerTask> map = new HashMap<String, TimerTask>();
	/**
	 * Appointment maps in booking order. Their positions are the indices that removeTimerTask
	 * takes.
	 */
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Raised and lowered together with each list add and remove.
	 */
	public static int idx = 0;
	private Timer timer = new Timer("scheControlerTimer");
	public String isSelectedCategoryName = "All";
	public static synchronized EpgScheduleController getInstance(){
		if(instance == null){
			instance = new EpgScheduleController();
		}
		return instance;
	}
	
	/**
	 * when is a delay in milliseconds from now. A second booking with the same epgNo replaces the
	 * map entry but still adds a list entry.
	 */
	public synchronized void addTimerTask(TimerTask timerTask,long when,String epgNo,Map<String, Object> m){
		map.put(epgNo, timerTask);
		timer.schedule(timerTask, when);
		list.add(m);
		idx++;
	}
	
	/**
	 * Cancels the task only if one is registered under epgNo, but always removes the list entry at
	 * pos.
	 */
	public synchronized void removeTimerTask(String epgNo,int pos){
		TimerTask taskSchedule = map.get(epgNo);
		if(taskSchedule != null){
			taskSchedule.cancel();
			map.remove(epgNo);
		}
		list.remove(pos);
		idx--;
	}
	
	public synchronized boolean isAlreadyAppointment(String epgNo){
		boolean isAppointment = false;
		TimerTask taskSchedule = map.get(epgNo);
		if(taskSchedule != null){
			isAppointment = true;
		}
		return isAppointment;
	}
}

/*
 * Base for background tasks that produce an integer result code and hand it, with the task id and
 * the extras map, to a TaskResultListener on the UI thread. Subclasses override compute.
 * postResult records the code so deliver can send the same result again later.
 */
package com.ralverio.mobile2ndscreen.signin.task;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

public abstract class TaskBase extends AsyncTask<Void, Integer, Integer> {

	protected TaskResultListener listener;
	
	/**
	 * Subclasses fill this map, and the same map object goes to the listener on every delivery.
	 */
	protected Map<String, Object> extras;
	
	private int taskId;
	private int resultCode;
	
	TaskBase(TaskResultListener listener, int taskId) {
		this.listener = listener;
		this.taskId = taskId;
		extras = new HashMap<String, Object>();
	}
	
	@Override
	protected Integer doInBackground(Void... params) {

		return compute(params);
	}

	@Override
	protected void onPostExecute(Integer resultCode) {

		postResult(resultCode);
	}
	
	protected Integer compute(Void... params) 
	{
		return null;
	}
	
	protected final void postResult(Integer resultCode) {
		
		super.onPostExecute(resultCode);
		this.resultCode = resultCode;
		listener.onTaskResult(taskId, resultCode, extras);
	}

	public void deliver(){
        listener.onTaskResult(taskId, resultCode, extras);
    }
}

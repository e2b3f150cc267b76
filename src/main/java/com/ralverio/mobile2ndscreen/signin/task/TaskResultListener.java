/*
 * Receives a finished task's id, result code and extras map.
 */
package com.ralverio.mobile2ndscreen.signin.task;

import java.util.Map;

public interface TaskResultListener {

	void onTaskResult(int taskId, int resultCode, Map<String, Object> payload);
}

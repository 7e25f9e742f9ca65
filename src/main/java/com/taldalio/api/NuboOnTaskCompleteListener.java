package com.taldalio.api;

/**
 * Callback for the result of an asynchronous task.
 */
public interface NuboOnTaskCompleteListener {
	
	/**
	 * This function will be called when validate task will be completed
	 * @param o the task result
	 */
	public void onTaskComplete(Object o);

}

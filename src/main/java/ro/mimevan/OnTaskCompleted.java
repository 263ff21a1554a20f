/*
 * Callbacks that requesters implement; each call carries the id the requester chose.
 */
package ro.mimevan;

public interface OnTaskCompleted {
	void onTaskCompleted(int callbackId, Object result);
	void onPreExecuteTask(int callbackId);
}

package ro.mimevan;

/**
 * Callback pair for uploads, keyed by the caller's request id, with the uploaded file path.
 */
public interface OnUploadCompleted {
	void onUploadCompleted(int callbackId, String path, Object result);
	void onPreExecuteUpload(int callbackId);
}

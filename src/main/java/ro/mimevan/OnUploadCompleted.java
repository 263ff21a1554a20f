package ro.mimevan;

/**
 * Callback pair for uploads, keyed by id, with the uploaded file path.
 */
public interface OnUploadCompleted {
	void onUploadCompleted(int id, String path, Object result);
	void onPreExecuteUpload(int callbackId);
}

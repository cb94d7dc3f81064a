package teldedor.classicalradio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its callback, on the main thread, whether they are
 * all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	/**
	 * deleted is false when any of the files is still there.
	 */
	public interface DeleteCallback {
		void onDeleteResult(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists() && !file.delete()) {
					deleted = false;
				}
			}
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null) {
			callback.onDeleteResult(deleted);
		}
	}
}

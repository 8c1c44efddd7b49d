/*
 * Compares the version number in a remote landscape's server manifest with the version of the
 * locally held manifest, and marks the landscape info as pending reload when the server copy is
 * newer. Initialisation rejects ids that are not remote, then adds a JSON download of the manifest
 * file to this group. Its finish callback passes the parsed JSON on only when the download
 * succeeded, so a failed download leaves the info untouched.
 */
package yo.lib.gl.stage.landscape;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

import rs.lib.mp.task.TaskGroup;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;

import yo.lib.model.server.LandscapeServer;

public class CheckLandscapeServerVersionTask extends TaskGroup {
	private String landscapeId;

	public CheckLandscapeServerVersionTask(String landscapeId) {
		this.landscapeId = landscapeId;
	}

	@Override
	protected void doInit() {
		super.doInit();
		// The id is recorded in Crashlytics before throwing, so the crash report shows which
		// landscape was passed.
		if (!LandscapeInfo.isRemote(this.landscapeId)) {
			Crashlytics.setString("landscapeId", this.landscapeId);
			throw new IllegalStateException("Only remote landscapes expected");
		}
		loadManifest();
	}

	private void loadManifest() {
		String shortId = LandscapeServer.getShortId(this.landscapeId);
		String url = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj");
		JsonDownloadTask manifestTask = new JsonDownloadTask(url);
		manifestTask.onFinishCallback = event -> {
			if (!manifestTask.isSuccess()) {
				return;
			}
			onManifestJsonReady(manifestTask.getJson());
			return;
		};
		add(manifestTask, false, "successive");
	}

	private void onManifestJsonReady(JSONObject json) {
		// A server manifest without a "version" key counts as version 1, so a local version of 1
		// stays as it is.
		int serverVersion = JsonUtil.getInt(json, "version", 1);
		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();

		LandscapeInfo info = collection.get(this.landscapeId);
		LandscapeManifest manifest = info.getManifest();
		
		if(manifest == null && info.getManifest() == null) {
			Crashlytics.setString("landscapeId", this.landscapeId);
			Crashlytics.logException(new IllegalStateException("CheckLandscapeServerVersionTask, info.getManifest() is null"));
			return;
		}
		
		int clientVersion = manifest.getVersion();
		// Only a strictly older local copy triggers a reload: local 2 against server 3 does, while
		// local 3 against server 3 does not.
		if (clientVersion < serverVersion) {
			info.setReloadPending(true);
			info.apply();
		}
	}

	public String getLandscapeId() {
		return this.landscapeId;
	}
}

package stub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the apps portal (www.apps-portal.example): the audio course index, each course's
 * lecture list, the lecture mp3s (whole or by byte range) and the apps' apk files. Courses and
 * lectures come from stubs/data/portal/portal.json; each lecture's "size" is that of its mp3 under
 * stubs/data/portal/audio/<course dir>/.
 */
public class PortalSite {
	public static final String HOST = "www.apps-portal.example";
	static final String BASE = "http://" + HOST;
	static final Path DIR = StubServer.DATA.resolve("portal");

	public static void register(StubServer s) {
		s.register(HOST, PortalSite::handle);
	}

	static void handle(StubServer.Request req) throws IOException {
		try {
			JSONArray courses = new JSONObject(Files.readString(DIR.resolve("portal.json"))).getJSONArray("courses");
			if (req.path.equals("/apps/palm/index.php")) {
				JSONArray names = new JSONArray();
				for (int i = 0; i < courses.length(); i++)
					names.put(new JSONObject().put("name", courses.getJSONObject(i).getString("name")));
				req.json(200, new JSONObject().put("audio",
						new JSONObject().put("url", BASE + "/apps/palm/audio.php").put("data", names)).toString());
				return;
			}
			if (req.path.equals("/apps/palm/audio.php")) {
				for (int i = 0; i < courses.length(); i++) {
					JSONObject c = courses.getJSONObject(i);
					if (!c.getString("name").equals(req.param("forum", "")))
						continue;
					String dir = c.getString("dir");
					JSONArray lectures = c.getJSONArray("lectures");
					for (int j = 0; j < lectures.length(); j++) {
						JSONObject lec = lectures.getJSONObject(j);
						lec.put("size", Files.size(DIR.resolve("audio").resolve(dir).resolve(lec.getString("name"))));
					}
					req.json(200, new JSONObject().put("url", BASE + "/audio/" + dir + "/").put("data", lectures).toString());
					return;
				}
				req.json(404, "{\"error\":\"no such course\"}");
				return;
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		if (req.path.startsWith("/audio/"))
			req.file(DIR.resolve("audio"), req.path.substring("/audio/".length()), "audio/mpeg");
		else if (req.path.startsWith("/mdl/"))
			req.file(DIR.resolve("mdl"), req.path.substring("/mdl/".length()), StubServer.APK);
		else
			req.notFound();
	}
}

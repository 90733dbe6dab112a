package stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.ForumSite.Json;

/**
 * The apps portal (www.apps-portal.example): the audio course index, each course's lecture list,
 * the lecture mp3s (whole or by byte range) and the apps' apk files. Courses and lectures come from
 * stubs/data/portal/portal.json; each lecture's "size" (bytes) and "duration" (whole minutes,
 * rounded up, at least 1, sent as a string) are computed from its mp3 under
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
		List<Object> courses = Json.list(Json.obj(Json.parse(Files.readString(DIR.resolve("portal.json")))).get("courses"));
		if (req.path.equals("/apps/palm/index.php")) {
			List<Object> names = new ArrayList<>();
			for (Object c : courses)
				names.add(ForumSite.map("name", Json.obj(c).get("name")));
			req.json(200, Json.write(ForumSite.map("audio", ForumSite.map("url", BASE + "/apps/palm/audio.php", "data", names))));
			return;
		}
		if (req.path.equals("/apps/palm/audio.php")) {
			String name = req.param("forum", "");
			for (Object o : courses) {
				Map<String, Object> c = Json.obj(o);
				if (!name.equals(c.get("name")))
					continue;
				String dir = (String) c.get("dir");
				List<Object> out = new ArrayList<>();
				for (Object l : Json.list(c.get("lectures"))) {
					Map<String, Object> lec = new LinkedHashMap<>(Json.obj(l));
					Path f = DIR.resolve("audio").resolve(dir).resolve((String) lec.get("name"));
					lec.put("size", Files.size(f));
					lec.put("duration", String.valueOf(Math.max(1, (int) Math.ceil(seconds(Files.readAllBytes(f)) / 60))));
					out.add(lec);
				}
				req.json(200, Json.write(ForumSite.map("url", BASE + "/audio/" + dir + "/", "data", out)));
				return;
			}
			req.json(404, Json.write(ForumSite.map("error", "no such course")));
			return;
		}
		String[] parts = req.path.split("/");
		if (parts.length == 4 && parts[1].equals("audio") && parts[3].endsWith(".mp3") && safe(parts[2]) && safe(parts[3])) {
			req.file(DIR.resolve("audio").resolve(parts[2]).resolve(parts[3]), "audio/mpeg");
			return;
		}
		if (parts.length == 3 && parts[1].equals("mdl") && parts[2].endsWith(".apk") && safe(parts[2])) {
			req.file(DIR.resolve("mdl").resolve(parts[2]), "application/vnd.android.package-archive");
			return;
		}
		req.send(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	static boolean safe(String segment) {
		return !segment.isEmpty() && !segment.startsWith(".");
	}

	private static final int[] KBPS_V1 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
	private static final int[] KBPS_V2 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
	private static final int[] RATES_V1 = { 44100, 48000, 32000 };

	/** Playing time of an MPEG layer III stream, summed over its frames (after any ID3v2 tag). */
	static double seconds(byte[] b) {
		int p = 0;
		if (b.length >= 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3')
			p = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f)) + ((b[5] & 0x10) != 0 ? 10 : 0);
		double secs = 0;
		while (p + 4 <= b.length) {
			int h = (b[p] & 0xff) << 24 | (b[p + 1] & 0xff) << 16 | (b[p + 2] & 0xff) << 8 | (b[p + 3] & 0xff);
			int version = (h >>> 19) & 3, layer = (h >>> 17) & 3, br = (h >>> 12) & 15, sr = (h >>> 10) & 3;
			if ((h >>> 21) != 0x7ff || version == 1 || layer != 1 || br == 0 || br == 15 || sr == 3)
				break;
			boolean v1 = version == 3;
			int rate = RATES_V1[sr] >> (v1 ? 0 : version == 2 ? 1 : 2);
			int kbps = (v1 ? KBPS_V1 : KBPS_V2)[br];
			p += (v1 ? 144 : 72) * kbps * 1000 / rate + ((h >>> 9) & 1);
			secs += (v1 ? 1152.0 : 576.0) / rate;
		}
		return secs;
	}
}

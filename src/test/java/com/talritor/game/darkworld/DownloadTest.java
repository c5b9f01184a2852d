/*
 * Tests of resource downloading against a local HTTP server. For any path, the server answers with
 * a zip holding one 3000-byte entry named by entry, or with 404 when entry is null, and it records
 * each requested path. downloadFile and downloadAllResource get a temporary folder as root and a
 * URL pattern whose %s takes the relative path. The tests then idle until Lua is told the outcome
 * and check the unpacked files, the ".chk" marker files, progress reports, retries and refused
 * entries.
 */
package com.talritor.game.darkworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** The entry that each served archive holds; null answers 404. */
	private String entry = "hero/hero.png";
	private HttpServer server;
	private String root;
	private String pattern;

	@Before
	public void startResourceServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when building the pattern.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The leading slash is dropped, so a recorded request equals the relative path passed
			// to downloadFile.
			requests.add(exchange.getRequestURI().getPath().substring(1));
			byte[] body = entry == null ? new byte[0] : zip(entry);
			// A length of -1 tells the server there is no body, which is how the 404 is sent.
			exchange.sendResponseHeaders(entry == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		root = folder.getRoot().getPath();
		pattern = "http://127.0.0.1:" + server.getAddress().getPort() + "/%s";
		Launch.game();
	}

	@After
	public void stopResourceServer() {
		server.stop(0);
	}

	private static byte[] zip(String name) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(new byte[3000]);
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	private List<String> download(String path, float sync) throws InterruptedException {
		Darkworld.downloadFile(path, root, pattern, sync);
		// The wait ends on onFileDownLoadSucc or onFileDownLoadFail only. Progress calls spell
		// "onFileDownload" with a lower-case l, so they do not match.
		Launch.idleUntil(() -> Launch.lua().stream().anyMatch(call -> call.startsWith("onFileDownLoad")));
		return Launch.lua();
	}

	@Test
	public void downloadFetchesUnpacksAndMarksTheArchiveWithProgress() throws Exception {
		List<String> lua = download("ui/hero.zip", 1);

		assertEquals(Arrays.asList("ui/hero.zip"), requests);
		assertTrue(new File(root, "ui/hero/hero.png").isFile());
		assertFalse(new File(root, "ui/hero.zip").exists());
		// The archive is deleted once it is unpacked, and a marker named after the asked path plus
		// ".chk" is left in its place.
		assertTrue(new File(root, "ui/hero.zip.chk").exists());
		assertTrue(lua.get(0).startsWith("onFileDownloadProgress "));
		// With sync 1, the last progress report is 1, just before the success call.
		assertEquals("onFileDownloadProgress 1", lua.get(lua.size() - 2));
		assertEquals("onFileDownLoadSucc ui/hero.zip", lua.get(lua.size() - 1));

		// Clearing the log keeps the second call's Lua list to its own calls.
		ShadowLog.clear();
		assertEquals(Arrays.asList("onFileDownLoadSucc ui/hero.zip"), download("ui/hero.zip", 1));
		// With the marker present, the second call answers success without a new request.
		assertEquals(1, requests.size());
	}

	@Test
	public void downloadWithoutSyncReportsNoProgress() throws Exception {
		assertEquals(Arrays.asList("onFileDownLoadSucc ui/hero.zip"), download("ui/hero.zip", 0));
	}

	@Test
	public void exportJsonFetchesTheZipOfItsFolder() throws Exception {
		assertEquals(Arrays.asList("onFileDownLoadSucc ui/hero/hero.ExportJson"), download("ui/hero/hero.ExportJson", 0));
		// An .ExportJson path fetches the zip of its parent folder, here ui/hero.zip for
		// ui/hero/hero.ExportJson, but the marker is named after the asked path.
		assertEquals(Arrays.asList("ui/hero.zip"), requests);
		assertTrue(new File(root, "ui/hero/hero.ExportJson.chk").exists());
	}

	@Test
	public void aPlainFileIsKeptWhereItWasFetched() throws Exception {
		assertEquals(Arrays.asList("onFileDownLoadSucc media/theme.mp3"), download("media/theme.mp3", 0));
		// The fetched bytes are stored unchanged under the asked name, so the file is exactly as
		// long as the served zip.
		assertEquals(zip(entry).length, new File(root, "media/theme.mp3").length());
		assertTrue(new File(root, "media/theme.mp3.chk").exists());
	}

	@Test
	public void aMissingArchiveIsTriedFiveTimesThenFails() throws Exception {
		entry = null;

		assertEquals(Arrays.asList("onFileDownLoadFail ui/hero.zip"), download("ui/hero.zip", 0));
		// A 404 is asked for five times in all before Lua hears of the failure, and no marker is
		// written.
		assertEquals(5, requests.size());
		assertFalse(new File(root, "ui/hero.zip.chk").exists());
	}

	@Test
	public void anEntryOutsideTheFolderIsRefused() throws Exception {
		entry = "../evil.txt";

		// An entry whose name climbs out of the target folder fails the whole archive, so no file
		// is written outside it and no marker is left.
		assertEquals(Arrays.asList("onFileDownLoadFail ui/hero.zip"), download("ui/hero.zip", 0));
		assertFalse(new File(root, "evil.txt").exists());
		assertFalse(new File(root, "ui/hero.zip.chk").exists());
	}

	@Test
	public void downloadAllFetchesAndMarksEveryPathOfTheThreeLists() throws Exception {
		List<String> paths = new ArrayList<>();
		paths.addAll(Arrays.asList(ResourcePre.RES_UI));
		paths.addAll(Arrays.asList(ResourcePre.RES_EFFECT_UI_SK));
		paths.addAll(Arrays.asList(ResourcePre.RES_EFFECT_ROLES));
		entry = "content.bin";

		Darkworld.downloadAllResource(root, pattern);
		// Only the last path's marker is awaited, and the loop below then checks that every path
		// has one.
		Launch.idleUntil(() -> requests.size() == paths.size() && new File(root, paths.get(paths.size() - 1) + ".chk").exists());

		// 419 is the combined length of the three lists. The set comparison shows each path was
		// requested and nothing else was.
		assertEquals(419, requests.size());
		assertEquals(new HashSet<>(paths), new HashSet<>(requests));
		for (String path : paths) {
			assertTrue(path, new File(root, path + ".chk").exists());
		}
	}
}

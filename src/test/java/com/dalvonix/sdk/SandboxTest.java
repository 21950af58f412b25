/*
 * Runs the public Sandbox API end to end against a StubServer started once for the whole class.
 * Two shared sandboxes are created up front: a python one for code, files, commands, env, cache
 * and processes, and an ubuntu-desktop one for the desktop calls. Because every test shares them,
 * each test writes under its own paths. Tests that need a fresh sandbox create and close their
 * own. The last two tests check that errors from the public API and from the agent arrive as the
 * matching exception classes with their status codes.
 */
package com.dalvonix.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvonix.sdk.exceptions.ApiException;
import com.dalvonix.sdk.exceptions.AuthenticationException;
import com.dalvonix.sdk.exceptions.CodeExecutionException;
import com.dalvonix.sdk.exceptions.CommandExecutionException;
import com.dalvonix.sdk.exceptions.DesktopNotAvailableException;
import com.dalvonix.sdk.exceptions.FileOperationException;
import com.dalvonix.sdk.models.CacheStats;
import com.dalvonix.sdk.models.CommandResult;
import com.dalvonix.sdk.models.ExecutionResult;
import com.dalvonix.sdk.models.FileInfo;
import com.dalvonix.sdk.models.MetricsSnapshot;
import com.dalvonix.sdk.models.ProcessInfo;
import com.dalvonix.sdk.models.ResourceInfo;
import com.dalvonix.sdk.models.SandboxInfo;
import com.dalvonix.sdk.models.VNCInfo;
import com.dalvonix.sdk.models.WindowInfo;
import com.dalvonix.stubs.StubServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job of the SDK, and the errors the stand-in sends, through Sandbox as a caller uses it.
 */
class SandboxTest {
    /**
     * The same key is given to the stub and to Sandbox. publicApiErrors uses a different key to
     * provoke the 401.
     */
    private static final String KEY = "test-key";
    private static StubServer stub;
    private static Sandbox sandbox;
    private static Sandbox desktopSandbox;

    @BeforeAll
    static void start() throws Exception {
        stub = new StubServer(0, KEY);
        // Set before the two sandboxes are created, since every Sandbox call below relies on it to
        // reach the stub.
        System.setProperty("dalvonix.api.url", stub.url());
        // Created once and shared by all tests, so state written by one test, such as env
        // variables or files, is visible to the others.
        sandbox = Sandbox.create("python", KEY);
        desktopSandbox = Sandbox.create("ubuntu-desktop", KEY);
    }

    @AfterAll
    static void stop() throws Exception {
        // The sandboxes are closed before the stub stops, because closing a sandbox kills it
        // through the API.
        sandbox.close();
        desktopSandbox.close();
        stub.stop();
        System.clearProperty("dalvonix.api.url");
    }

    @Test
    void createAppliesDefaultsOrGivenResources() throws Exception {
        ResourceInfo defaults = sandbox.getInfo().getResources();
        assertEquals(2, defaults.getVcpu());
        assertEquals(2048, defaults.getMemoryMb());
        // With no sizes given, the expected defaults are 2 vCPUs, 2048 MB of memory and 0 GB of
        // disk.
        assertEquals(0, defaults.getDiskGb());
        // The assertions below pin 4, 1024 and 10 to vcpu, memoryMb and diskGb by position.
        try (Sandbox sized = Sandbox.create("python", KEY, 4, 1024, 10, 60)) {
            ResourceInfo given = sized.getInfo().getResources();
            assertEquals(4, given.getVcpu());
            assertEquals(1024, given.getMemoryMb());
            assertEquals(10, given.getDiskGb());
        }
    }

    @Test
    void connectReachesTheSameAgent() throws Exception {
        sandbox.files().write("/workspace/connect.txt", "seen");
        // The connected handle is deliberately not closed: closing kills the sandbox, as
        // closeKillsTheSandbox shows, and that would break the shared sandbox.
        Sandbox connected = Sandbox.connect(sandbox.getSandboxId(), KEY);
        assertEquals("seen", connected.files().read("/workspace/connect.txt"));
    }

    @Test
    void listHoldsEachSandbox() throws Exception {
        List<String> ids = Sandbox.list(KEY).stream().map(SandboxInfo::getSandboxId).collect(Collectors.toList());
        assertTrue(ids.contains(sandbox.getSandboxId()));
        assertTrue(ids.contains(desktopSandbox.getSandboxId()));
    }

    @Test
    void infoDescribesTheSandbox() throws Exception {
        SandboxInfo info = desktopSandbox.getInfo();
        assertEquals(desktopSandbox.getSandboxId(), info.getSandboxId());
        assertEquals("ubuntu-desktop", info.getTemplate());
        assertEquals("running", info.getStatus());
        assertEquals(desktopSandbox.getAgentUrl(), info.getAgentUrl());
        assertEquals("running", info.getAgent().getStatus());
    }

    @Test
    void closeKillsTheSandbox() throws Exception {
        String id;
        try (Sandbox killed = Sandbox.create("python", KEY)) {
            id = killed.getSandboxId();
        }
        // Once a sandbox has been killed, connecting to its id fails with a 404 ApiException.
        ApiException e = assertThrows(ApiException.class, () -> Sandbox.connect(id, KEY));
        assertEquals(404, e.getStatusCode());
    }

    @Test
    void healthIsReported() throws Exception {
        assertTrue(sandbox.getHealth().isHealthy());
        assertEquals("healthy", sandbox.getHealth().getStatus());
    }

    @Test
    void metricsAreReadFromTheMachine() throws Exception {
        MetricsSnapshot metrics = sandbox.getMetrics();
        assertTrue(metrics.getMemoryMb() > 0);
        assertTrue(metrics.getCpuPercent() >= 0);
    }

    @Test
    void runCodeReportsOutputsValueAndErrors() throws Exception {
        // Only the last expression, [1, 2], becomes a text/plain rich output. The print calls land
        // in stdout and stderr instead.
        ExecutionResult result = sandbox.runCode("import sys\nprint(6 * 7)\nprint('warn', file=sys.stderr)\n[1, 2]");
        assertTrue(result.isSuccess());
        assertEquals("42\n", result.getStdout());
        assertEquals("warn\n", result.getStderr());
        assertNull(result.getError());
        assertEquals(0, result.getExitCode());
        assertEquals("text/plain", result.getRichOutputs().get(0).getFormat());
        assertEquals("[1, 2]", result.getRichOutputs().get(0).getData());
        assertTrue(result.getExecutionTimeMs() > 0);

        // A failing run reports the traceback's last line as its error, exit code 1, and null
        // rather than an empty list for rich outputs.
        ExecutionResult failed = sandbox.runCode("1 / 0");
        assertFalse(failed.isSuccess());
        assertEquals("ZeroDivisionError: division by zero", failed.getError());
        assertEquals(1, failed.getExitCode());
        assertNull(failed.getRichOutputs());

        // With language bash, the script's own exit status of 4 comes back as the exit code.
        ExecutionResult bash = sandbox.runCode("echo $((2 + 3)); exit 4", "bash");
        assertEquals("5\n", bash.getStdout());
        assertEquals(4, bash.getExitCode());
    }

    @Test
    void runCodeAsyncThenFetchTheResult() throws Exception {
        // There is no polling here: fetching by id is expected to return only once the run has
        // finished.
        String id = sandbox.runCodeAsync("import time\ntime.sleep(0.3)\nprint('done')");
        assertEquals("done\n", sandbox.getExecutionResult(id).getStdout());
    }

    @Test
    void writeThenRead() throws Exception {
        // The space, the plus and the accented letter check that the path is encoded in the query
        // without a + turning into a space, and that content round-trips as UTF-8.
        sandbox.files().write("/workspace/notes a+b.txt", "héllo\nworld");
        assertEquals("héllo\nworld", sandbox.files().read("/workspace/notes a+b.txt"));
    }

    @Test
    void listAFolder() throws Exception {
        sandbox.files().mkdir("/workspace/listed/sub");
        sandbox.files().write("/workspace/listed/a.txt", "abc");
        // Entries come back sorted by name, so a.txt comes before the sub folder. Its size of 3 is
        // the byte count of abc.
        List<FileInfo> files = sandbox.files().list("/workspace/listed");
        assertEquals(2, files.size());
        assertEquals("a.txt", files.get(0).getName());
        assertEquals("/workspace/listed/a.txt", files.get(0).getPath());
        assertEquals(3, files.get(0).getSize());
        assertFalse(files.get(0).isDir());
        assertTrue(files.get(1).isDir());
    }

    @Test
    void uploadThenDownload(@TempDir Path dir) throws Exception {
        // Mixes zero, 0xff and other bytes so that any text conversion on the upload or download
        // path would change the copy.
        byte[] bytes = {0, 1, (byte) 0xff, 13, 10, 45, 45};
        Files.write(dir.resolve("in.bin"), bytes);
        sandbox.files().upload(dir.resolve("in.bin").toString(), "/workspace/up.bin");
        sandbox.files().download("/workspace/up.bin", dir.resolve("out.bin").toString());
        assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("out.bin")));
    }

    @Test
    void mkdirExistsDelete() throws Exception {
        // mkdir creates the missing parent folders, and delete removes a folder together with its
        // contents.
        sandbox.files().mkdir("/workspace/made/deep");
        assertTrue(sandbox.files().exists("/workspace/made/deep"));
        sandbox.files().delete("/workspace/made");
        assertFalse(sandbox.files().exists("/workspace/made"));
    }

    @Test
    void runACommandInWorkspaceOrAGivenFolder() throws Exception {
        sandbox.files().write("/workspace/here.txt", "x");
        CommandResult inWorkspace = sandbox.commands().run("ls here.txt");
        assertTrue(inWorkspace.isSuccess());
        assertEquals("here.txt\n", inWorkspace.getStdout());

        sandbox.files().mkdir("/elsewhere");
        sandbox.files().write("/elsewhere/there.txt", "y");
        // Runs outside /workspace. stdout and stderr stay separate, and exit 2 makes isSuccess
        // false.
        CommandResult elsewhere = sandbox.commands().run("ls; echo oops >&2; exit 2", "/elsewhere");
        assertEquals("there.txt\n", elsewhere.getStdout());
        assertFalse(elsewhere.isSuccess());
        assertEquals(2, elsewhere.getExitCode());
        assertEquals("oops\n", elsewhere.getStderr());
    }

    @Test
    void runACommandAsyncThenFetchTheResult() throws Exception {
        String id = sandbox.commands().runAsync("sleep 0.3; echo later");
        assertEquals("later\n", sandbox.commands().getResult(id).getStdout());
    }

    @Test
    void environmentVariablesAreKeptAndSeen() throws Exception {
        sandbox.env().set("GREETING", "hi there");
        // Variables set one at a time and in a batch are both seen by shell commands and by Python
        // code.
        sandbox.env().setMany(Map.of("ONE", "1", "TWO", "2"));
        assertEquals("hi there", sandbox.env().get("GREETING"));
        assertEquals("hi there 1 2\n", sandbox.commands().run("echo $GREETING $ONE $TWO").getStdout());
        assertEquals("2\n", sandbox.runCode("import os\nprint(os.environ['TWO'])").getStdout());
        sandbox.env().delete("GREETING");
        // A deleted variable reads back as null rather than an empty string.
        assertNull(sandbox.env().get("GREETING"));
    }

    @Test
    void vncInfo() throws Exception {
        VNCInfo vnc = desktopSandbox.desktop().getVNCInfo();
        assertEquals(5900, vnc.getPort());
        assertFalse(vnc.getPassword().isEmpty());
    }

    @Test
    void screenshotIsAPng() throws Exception {
        BufferedImage image = screenshot();
        assertEquals(1024, image.getWidth());
        assertEquals(768, image.getHeight());
    }

    @Test
    void clickAndTypeReachTheDesktop() throws Exception {
        desktopSandbox.desktop().mouseClick(300, 200, "left");
        // Expects the click to turn the pixel at that spot black in the next screenshot. The mask
        // drops the alpha byte that getRGB includes in its ARGB value.
        assertEquals(0x000000, screenshot().getRGB(300, 200) & 0xffffff);
        desktopSandbox.desktop().keyboardType("typed");
        // Typed text is expected to show up at the end of the first window's title.
        assertTrue(desktopSandbox.desktop().listWindows().get(0).getTitle().endsWith("typed"));
    }

    @Test
    void listWindows() throws Exception {
        List<WindowInfo> windows = desktopSandbox.desktop().listWindows();
        assertEquals(1, windows.size());
        assertEquals(1024, windows.get(0).getWidth());
        assertEquals(768, windows.get(0).getHeight());
    }

    @Test
    void cacheStatsListClear() throws Exception {
        // The 20 ms pause makes the two files' modification times differ, so old.bin and new.bin
        // have a fixed order for the oldest and newest checks.
        sandbox.files().write("/cache/old.bin", "a");
        Thread.sleep(20);
        sandbox.files().write("/cache/new.bin", "bb");
        CacheStats stats = sandbox.cache().getStats();
        assertEquals(2, stats.getFileCount());
        assertEquals("old.bin", stats.getOldestFile());
        assertEquals("new.bin", stats.getNewestFile());
        assertEquals(2, sandbox.cache().listFiles().size());
        sandbox.cache().clear();
        assertEquals(0, sandbox.cache().getStats().getFileCount());
    }

    @Test
    void listAndKillAProcess() throws Exception {
        String id = sandbox.commands().runAsync("sleep 30");
        ProcessInfo sleep = null;
        // Polls up to 50 times, 100 ms apart, about 5 seconds, until the sleep 30 process shows up
        // in the list.
        for (int i = 0; i < 50 && sleep == null; i++) {
            Thread.sleep(100);
            sleep = sandbox.processes().list().stream().filter(p -> p.getCmdline().contains("sleep 30"))
                    .findFirst().orElse(null);
        }
        // If the process never appeared, sleep is still null here and the test fails with a
        // NullPointerException.
        sandbox.processes().kill(sleep.getPid());
        // A killed process ends with a non-zero status, so its fetched result reports failure.
        assertFalse(sandbox.commands().getResult(id).isSuccess());
    }

    @Test
    void publicApiErrors() {
        AuthenticationException auth = assertThrows(AuthenticationException.class, () -> Sandbox.list("wrong-key"));
        assertEquals(401, auth.getStatusCode());
        // A null template is rejected by the public API with 400.
        ApiException noTemplate = assertThrows(ApiException.class, () -> Sandbox.create(null, KEY));
        assertEquals(400, noTemplate.getStatusCode());
    }

    @Test
    void agentErrorsAsTheirClasses() {
        assertEquals(404, assertThrows(FileOperationException.class,
                () -> sandbox.files().read("/workspace/missing.txt")).getStatusCode());
        // A path that normalizes to somewhere above the sandbox root gets a 400
        // FileOperationException, not a 404.
        assertEquals(400, assertThrows(FileOperationException.class,
                () -> sandbox.files().read("/../outside.txt")).getStatusCode());
        // ruby is not a supported language, so the agent error arrives as CodeExecutionException.
        assertThrows(CodeExecutionException.class, () -> sandbox.runCode("puts 1", "ruby"));
        assertThrows(CommandExecutionException.class, () -> sandbox.commands().run("ls", "/no/such/dir"));
        // The python sandbox has no desktop, so desktop calls on it fail with 503.
        assertEquals(503, assertThrows(DesktopNotAvailableException.class,
                () -> sandbox.desktop().screenshot()).getStatusCode());
    }

    private static BufferedImage screenshot() throws Exception {
        // The screenshot arrives as Base64 text. Decoding it and handing the bytes to ImageIO
        // checks that it really is a readable image.
        byte[] png = Base64.getDecoder().decode(desktopSandbox.desktop().screenshot());
        return ImageIO.read(new ByteArrayInputStream(png));
    }
}

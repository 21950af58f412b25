/*
 * Serves one sandbox's agent routes on this machine. handle dispatches each Call by method and
 * path: desktop routes go to a DesktopStub, with 503 when there is none, result routes block on a
 * stored Future, and /env/<name> and a method-plus-path switch cover the rest. Sandbox paths map
 * under root through file, which answers 400 for any path that normalizes outside it. Code and
 * commands both go through run, which adds the env map, records the Process so liveProcesses can
 * list and kill it, and times it. Async jobs go to a shared cached pool under a random id, and
 * close kills live processes and deletes root.
 */
package com.dalvonix.stubs;

import com.dalvonix.stubs.StubServer.Call;
import com.dalvonix.stubs.StubServer.StubError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Working replacement for a sandbox's agent: it does the real work on this machine inside the
 * sandbox's own folder, where sandbox paths such as /workspace and /cache map. Code runs with
 * python3 or bash, commands with sh, and both see the sandbox's environment variables.
 */
class AgentStub {
    private static final long MB = 1024 * 1024;
    private static final ExecutorService RUNS = Executors.newCachedThreadPool();
    /**
     * Runs the code read from stdin, as a notebook cell: the repr of a last expression that is not
     * None is written to the file named by the first argument.
     */
    private static final String PYTHON_DRIVER = String.join("\n",
            "import ast, sys",
            "tree = ast.parse(sys.stdin.read())",
            "last = tree.body.pop() if tree.body and isinstance(tree.body[-1], ast.Expr) else None",
            "scope = {'__name__': '__main__'}",
            "exec(compile(tree, '<code>', 'exec'), scope)",
            "if last is not None:",
            "    value = eval(compile(ast.Expression(last.value), '<code>', 'eval'), scope)",
            "    if value is not None:",
            "        open(sys.argv[1], 'w').write(repr(value))");

    private final Path root;
    private final DesktopStub desktop;
    private final Map<String, String> env = new ConcurrentHashMap<>();
    private final Map<String, Future<JsonObject>> runs = new ConcurrentHashMap<>();
    private final Set<Process> processes = ConcurrentHashMap.newKeySet();

    AgentStub(Path root, boolean hasDesktop) throws IOException {
        this.root = root;
        this.desktop = hasDesktop ? new DesktopStub() : null;
        Files.createDirectories(root.resolve("workspace"));
        Files.createDirectories(root.resolve("cache"));
    }

    /**
     * Ends the sandbox's processes and removes its folder.
     */
    void close() throws IOException {
        for (ProcessHandle process : liveProcesses()) {
            process.destroyForcibly();
        }
        deleteTree(root);
    }

    Object handle(Call call) throws Exception {
        if (call.path.startsWith("/desktop/")) {
            if (desktop == null) {
                throw new StubError(503, "Desktop not available: this sandbox's template has no desktop");
            }
            return desktop.handle(call);
        }
        if (call.path.startsWith("/execute/result/") || call.path.startsWith("/commands/result/")) {
            Future<JsonObject> run = runs.get(call.path.substring(call.path.lastIndexOf('/') + 1));
            if (run == null) {
                throw new StubError(404, "Unknown execution id");
            }
            return run.get();
        }
        if (call.path.startsWith("/env/") && !call.path.equals("/env/batch")) {
            return variable(call, call.path.substring("/env/".length()));
        }
        JsonObject reply = new JsonObject();
        switch (call.method + " " + call.path) {
            case "GET /health":
                reply.addProperty("status", "healthy");
                reply.addProperty("healthy", true);
                reply.addProperty("message", "Agent is running");
                return reply;
            case "GET /metrics":
                return metrics();
            case "POST /execute":
                return execute(call.json());
            case "POST /commands/run":
                return command(call.json());
            case "POST /env/batch":
                for (Map.Entry<String, JsonElement> variable : call.json().getAsJsonObject("variables").entrySet()) {
                    env.put(variable.getKey(), variable.getValue().getAsString());
                }
                return null;
            case "GET /files/read":
            case "GET /files/download":
                return Files.readAllBytes(file(call.query.get("path")));
            case "POST /files/write":
                JsonObject body = call.json();
                Files.write(file(StubServer.text(body, "path")), StubServer.text(body, "content").getBytes(StandardCharsets.UTF_8));
                return null;
            case "GET /files/list":
                reply.add("files", describe(list(file(call.query.get("path"))), true));
                return reply;
            case "POST /files/upload":
                Map<String, String> parts = multipart(call);
                Files.write(file(parts.get("path")), parts.get("file").getBytes(StandardCharsets.ISO_8859_1));
                return null;
            case "DELETE /files/delete":
                deleteTree(file(call.query.get("path")));
                return null;
            case "POST /files/mkdir":
                Files.createDirectories(file(StubServer.text(call.json(), "path")));
                return null;
            case "GET /files/exists":
                reply.addProperty("exists", Files.exists(file(call.query.get("path"))));
                return reply;
            case "GET /cache/stats":
                return cacheStats();
            case "GET /cache/list":
                reply.add("files", describe(cacheFiles(), false));
                return reply;
            case "POST /cache/clear":
                for (Path entry : list(root.resolve("cache"))) {
                    deleteTree(entry);
                }
                return null;
            case "GET /processes":
                JsonArray list = new JsonArray();
                for (ProcessHandle process : liveProcesses()) {
                    list.add(describe(process));
                }
                reply.add("processes", list);
                return reply;
            case "POST /processes/kill":
                long pid = call.json().get("pid").getAsLong();
                ProcessHandle process = liveProcesses().stream().filter(p -> p.pid() == pid).findFirst()
                        .orElseThrow(() -> new StubError(404, "No process " + pid + " in this sandbox"));
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
                return null;
            default:
                throw new StubError(404, "No route for " + call.method + " " + call.path);
        }
    }

    /**
     * Maps a sandbox path into the sandbox's folder, refusing one that leaves it.
     */
    private Path file(String sandboxPath) {
        if (sandboxPath == null) {
            throw new StubError(400, "path is required");
        }
        Path path = root.resolve(sandboxPath.replaceFirst("^/+", "")).normalize();
        if (!path.startsWith(root)) {
            throw new StubError(400, "Path outside the sandbox: " + sandboxPath);
        }
        return path;
    }

    private Object variable(Call call, String name) {
        switch (call.method) {
            case "POST":
                env.put(name, StubServer.text(call.json(), "value"));
                return null;
            case "DELETE":
                env.remove(name);
                return null;
            default:
                JsonObject reply = new JsonObject();
                if (env.containsKey(name)) {
                    reply.addProperty("value", env.get(name));
                }
                return reply;
        }
    }

    private Object execute(JsonObject body) throws Exception {
        String language = StubServer.text(body, "language");
        String code = StubServer.text(body, "code");
        if (!"python".equals(language) && !"bash".equals(language)) {
            throw new StubError(400, "Unsupported language: " + language);
        }
        return maybeAsync(body, () -> {
            File value = File.createTempFile("value", ".txt");
            try {
                JsonObject result = "python".equals(language)
                        ? run(new ProcessBuilder("python3", "-c", PYTHON_DRIVER, value.getPath()), code)
                        : run(new ProcessBuilder("bash", "-c", code), null);
                if (!result.get("success").getAsBoolean()) {
                    String[] lines = result.get("stderr").getAsString().trim().split("\n");
                    result.addProperty("error", lines[lines.length - 1]);
                }
                if (value.length() > 0) {
                    JsonObject output = new JsonObject();
                    output.addProperty("format", "text/plain");
                    output.addProperty("data", Files.readString(value.toPath()));
                    JsonArray outputs = new JsonArray();
                    outputs.add(output);
                    result.add("rich_outputs", outputs);
                }
                return result;
            } finally {
                value.delete();
            }
        });
    }

    private Object command(JsonObject body) throws Exception {
        String cwd = StubServer.text(body, "cwd");
        Path directory = file(cwd != null ? cwd : "/workspace");
        if (!Files.isDirectory(directory)) {
            throw new StubError(400, "No such directory: " + cwd);
        }
        ProcessBuilder builder = new ProcessBuilder("sh", "-c", StubServer.text(body, "command"))
                .directory(directory.toFile());
        return maybeAsync(body, () -> run(builder, null));
    }

    /**
     * Runs the job now, or, when the body asks for async, in the background under a new
     * execution id.
     */
    private Object maybeAsync(JsonObject body, Callable<JsonObject> job) throws Exception {
        if (!body.has("async") || !body.get("async").getAsBoolean()) {
            return job.call();
        }
        String id = UUID.randomUUID().toString();
        runs.put(id, RUNS.submit(job));
        JsonObject reply = new JsonObject();
        reply.addProperty("execution_id", id);
        return reply;
    }

    /**
     * Runs the process with the sandbox's environment, in /workspace unless the builder has its
     * own directory, and measures its output, exit code and time.
     */
    private JsonObject run(ProcessBuilder builder, String input) throws IOException, InterruptedException {
        File stdout = File.createTempFile("stdout", ".txt");
        File stderr = File.createTempFile("stderr", ".txt");
        try {
            if (builder.directory() == null) {
                builder.directory(root.resolve("workspace").toFile());
            }
            builder.environment().putAll(env);
            long start = System.nanoTime();
            Process process = builder.redirectOutput(stdout).redirectError(stderr).start();
            processes.add(process);
            try (OutputStream in = process.getOutputStream()) {
                if (input != null) {
                    in.write(input.getBytes(StandardCharsets.UTF_8));
                }
            }
            int exitCode = process.waitFor();
            processes.remove(process);
            JsonObject result = new JsonObject();
            result.addProperty("stdout", Files.readString(stdout.toPath()));
            result.addProperty("stderr", Files.readString(stderr.toPath()));
            result.addProperty("exit_code", exitCode);
            result.addProperty("success", exitCode == 0);
            result.addProperty("execution_time_ms", (System.nanoTime() - start) / 1_000_000);
            return result;
        } finally {
            stdout.delete();
            stderr.delete();
        }
    }

    /**
     * The live processes that this sandbox's code and commands started, with their children.
     */
    private List<ProcessHandle> liveProcesses() {
        List<ProcessHandle> live = new ArrayList<>();
        for (Process process : processes) {
            if (process.isAlive()) {
                live.add(process.toHandle());
                process.descendants().forEach(live::add);
            }
        }
        return live;
    }

    private static JsonObject describe(ProcessHandle process) {
        ProcessHandle.Info info = process.info();
        JsonObject json = new JsonObject();
        json.addProperty("pid", process.pid());
        info.command().ifPresent(command -> json.addProperty("name", Paths.get(command).getFileName().toString()));
        info.commandLine().ifPresent(commandLine -> json.addProperty("cmdline", commandLine));
        if (info.totalCpuDuration().isPresent() && info.startInstant().isPresent()) {
            long elapsed = Math.max(1, Duration.between(info.startInstant().get(), Instant.now()).toMillis());
            json.addProperty("cpu_percent", 100.0 * info.totalCpuDuration().get().toMillis() / elapsed);
        }
        try {
            for (String line : Files.readAllLines(Paths.get("/proc", String.valueOf(process.pid()), "status"))) {
                if (line.startsWith("VmRSS:")) {
                    json.addProperty("memory_mb", Long.parseLong(line.replaceAll("\\D", "")) / 1024);
                }
            }
        } catch (IOException e) {
            // No /proc on this machine, or the process has just ended: memory is left out.
        }
        json.addProperty("status", "running");
        info.user().ifPresent(user -> json.addProperty("username", user));
        return json;
    }

    private JsonObject metrics() throws IOException {
        com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        JsonObject reply = new JsonObject();
        reply.addProperty("cpu_percent", Math.max(0, os.getSystemCpuLoad()) * 100);
        reply.addProperty("memory_mb", (os.getTotalPhysicalMemorySize() - os.getFreePhysicalMemorySize()) / MB);
        reply.addProperty("disk_mb", size(files(root)) / MB);
        Path netDev = Paths.get("/proc/net/dev");
        if (Files.exists(netDev)) {
            long received = 0;
            long sent = 0;
            for (String line : Files.readAllLines(netDev)) {
                if (line.contains(":")) {
                    String[] counters = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
                    received += Long.parseLong(counters[0]);
                    sent += Long.parseLong(counters[8]);
                }
            }
            reply.addProperty("network_rx_mb", received / MB);
            reply.addProperty("network_tx_mb", sent / MB);
        }
        return reply;
    }

    private List<Path> cacheFiles() throws IOException {
        List<Path> cached = files(root.resolve("cache"));
        cached.sort(Comparator.comparing(path -> path.toFile().lastModified()));
        return cached;
    }

    private JsonObject cacheStats() throws IOException {
        List<Path> cached = cacheFiles();
        JsonObject reply = new JsonObject();
        reply.addProperty("total_size_mb", size(cached) / MB);
        reply.addProperty("file_count", cached.size());
        if (!cached.isEmpty()) {
            reply.addProperty("oldest_file", cached.get(0).getFileName().toString());
            reply.addProperty("newest_file", cached.get(cached.size() - 1).getFileName().toString());
        }
        return reply;
    }

    /**
     * name, sandbox path, size and modified time of each entry, with is_dir and mode when asked.
     */
    private JsonArray describe(List<Path> entries, boolean withKind) throws IOException {
        JsonArray list = new JsonArray();
        for (Path entry : entries) {
            JsonObject json = new JsonObject();
            json.addProperty("name", entry.getFileName().toString());
            json.addProperty("path", "/" + root.relativize(entry));
            json.addProperty("size", Files.size(entry));
            json.addProperty("modified", Files.getLastModifiedTime(entry).toString());
            if (withKind) {
                json.addProperty("is_dir", Files.isDirectory(entry));
                json.addProperty("mode", PosixFilePermissions.toString(Files.getPosixFilePermissions(entry)));
            }
            list.add(json);
        }
        return list;
    }

    private static List<Path> list(Path directory) throws IOException {
        try (Stream<Path> entries = Files.list(directory)) {
            return entries.sorted().collect(Collectors.toList());
        }
    }

    private static List<Path> files(Path directory) throws IOException {
        try (Stream<Path> tree = Files.walk(directory)) {
            return tree.filter(Files::isRegularFile).collect(Collectors.toList());
        }
    }

    private static long size(List<Path> files) {
        return files.stream().mapToLong(path -> path.toFile().length()).sum();
    }

    private static void deleteTree(Path path) throws IOException {
        try (Stream<Path> tree = Files.walk(path)) {
            for (Path entry : tree.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(entry);
            }
        }
    }

    /**
     * The parts of a multipart/form-data body by name, each as ISO-8859-1 text so that its bytes
     * come back unchanged.
     */
    private static Map<String, String> multipart(Call call) {
        String contentType = call.header("Content-Type");
        String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String body = "\r\n" + new String(call.body, StandardCharsets.ISO_8859_1);
        Map<String, String> parts = new HashMap<>();
        Pattern name = Pattern.compile("; name=\"([^\"]*)\"");
        int start = body.indexOf(boundary);
        int next;
        while (start >= 0 && (next = body.indexOf(boundary, start + boundary.length())) >= 0) {
            String part = body.substring(start + boundary.length() + 2, next);
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher matcher = name.matcher(part.substring(0, headersEnd));
            if (matcher.find()) {
                parts.put(matcher.group(1), part.substring(headersEnd + 4));
            }
            start = next;
        }
        return parts;
    }
}

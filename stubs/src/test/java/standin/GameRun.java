package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: starts the stand-in game as its own program (the README's start command) on a mod
 * jar, in a fresh game directory, with a script, and returns what it printed.
 */
public final class GameRun {
    private final String loader;
    private final Path modJar;
    public final Path dir;

    /** A game for the jar the build just packaged (system property mod.jar). */
    public GameRun(String loader) throws IOException {
        this.loader = loader;
        this.modJar = Path.of(System.getProperty("mod.jar"));
        this.dir = Files.createTempDirectory("bingo-game");
    }

    public Path write(String name, String text) throws IOException {
        return write(name, text.getBytes(StandardCharsets.UTF_8));
    }

    public Path write(String name, byte[] bytes) throws IOException {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.write(file, bytes);
    }

    /** Plays the start of a script, then the rest. */
    public List<String> play(List<String> start, String... rest) throws IOException, InterruptedException {
        List<String> script = new ArrayList<>(start);
        script.addAll(List.of(rest));
        return play(script.toArray(String[]::new));
    }

    /** Plays the script and returns the lines the game printed; a crash fails the test. */
    public List<String> play(String... script) throws IOException, InterruptedException {
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        Process process = new ProcessBuilder(java.toString(), "-jar", System.getProperty("standin.jar"), loader, modJar.toString())
                .directory(dir.toFile())
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        process.getOutputStream().write((String.join("\n", script) + "\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        List<String> lines = new ArrayList<>(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList());
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new AssertionError("the game stopped with a failure:\n" + String.join("\n", lines));
        }
        return lines;
    }
}

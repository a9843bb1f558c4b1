/*
 * Runs the simulated reader of stubs/reader/LectorSimulado.java as a separate java process,
 * connected to the program through a pair of linked ptys made by socat. The constructor creates
 * the pair, waits for its links, starts the reader and waits for its startup line in the log.
 * orden sends the reader commands on stdin, and texto reads its log. parar must end both processes
 * before another instance creates a new pair.
 */
package com.bravoto.fingerprint.auxiliar.protocolo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The stand-in reader (stubs/reader/LectorSimulado.java) on one end of a socat pty pair; the
 * program opens the other end, PUERTO. gnu.io lists only the ports named in
 * gnu.io.rxtx.SerialPorts, read once when gnu.io loads, so a test class names this class before
 * it touches gnu.io, and every test class of the JVM uses the same PUERTO.
 */
class LectorEnPty {

    /**
     * The process id in the path keeps JVMs running at the same time from sharing one port.
     */
    static final String PUERTO = "/tmp/lectores-test-" + ProcessHandle.current().pid();

    static {
        // Runs once, when the class is first initialised, and limits gnu.io's port list to PUERTO.
        System.setProperty("gnu.io.rxtx.SerialPorts", PUERTO);
    }

    private final Process socat;
    private final Process lector;
    private final File log;

    /**
     * @param args arguments of the stand-in after its port: [-v1] ADDR [ADDR...]
     */
    LectorEnPty(String... args) throws Exception {
        String otroExtremo = PUERTO + "-lector";
        // Removes links left by an earlier run, so the wait below sees only the new ones.
        new File(PUERTO).delete();
        new File(otroExtremo).delete();
        // Both ends are raw and without echo so bytes pass through unchanged; socat's own output
        // is discarded.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PUERTO, "pty,raw,echo=0,link=" + otroExtremo)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        esperar(() -> new File(PUERTO).exists() && new File(otroExtremo).exists(), "socat");

        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/reader/LectorSimulado.java"));
        // -v1 must come before the port: arguments -v1 1 2 make the command end in -v1
        // PUERTO-lector 1 2, and argument 1 makes it end in PUERTO-lector 1.
        int i = args.length > 0 && args[0].equals("-v1") ? 1 : 0;
        cmd.addAll(Arrays.asList(args).subList(0, i));
        cmd.add(otroExtremo);
        cmd.addAll(Arrays.asList(args).subList(i, args.length));
        log = File.createTempFile("lector-simulado", ".log");
        lector = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        // The reader's output goes to the log file, and the reader is ready once that log contains
        // lector simulado.
        esperar(() -> texto().contains("lector simulado"), "el lector simulado");
    }

    /** One stdin command of the stand-in (dedo, local, abrir, boton...). */
    void orden(String linea) throws IOException {
        OutputStream consola = lector.getOutputStream();
        consola.write((linea + "\n").getBytes(StandardCharsets.UTF_8));
        // Flushing sends the line at once instead of leaving it in the buffer.
        consola.flush();
    }

    /** What the stand-in has logged so far. */
    String texto() {
        try {
            return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An unreadable log counts as empty, so esperar keeps polling instead of failing.
            return "";
        }
    }

    void parar() throws InterruptedException {
        lector.destroy();
        socat.destroy();
        socat.waitFor();   // so it cannot remove the links of the next pair
        log.delete();
    }

    /**
     * Lets a waited condition throw any exception, which esperar passes on to its caller.
     */
    interface Condicion {

        boolean cumplida() throws Exception;
    }

    /** Waits up to 20 s for the condition. */
    static void esperar(Condicion c, String que) throws Exception {
        // Polls every 50 ms and, once 20000 ms pass without the condition, throws an
        // AssertionError that fails the calling test and names what was awaited.
        long fin = System.currentTimeMillis() + 20000;
        while (!c.cumplida()) {
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("no llega: " + que);
            }
            Thread.sleep(50);
        }
    }
}
